// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client;

import com.fitbit.api.model.APIResourceCredentials;

import java.util.HashMap;
import java.util.Map;

/** Keyed by the user id, so a new LocalUserDetail for the same user finds the saved credentials. */
public class FitbitApiCredentialsCacheMapImpl implements FitbitApiCredentialsCache {
    private final Map<String, APIResourceCredentials> credentials = new HashMap<String, APIResourceCredentials>();

    @Override
    public synchronized APIResourceCredentials getResourceCredentials(LocalUserDetail user) {
        return credentials.get(user.getUserId());
    }

    @Override
    public synchronized void saveResourceCredentials(LocalUserDetail user, APIResourceCredentials resourceCredentials) {
        credentials.put(user.getUserId(), resourceCredentials);
    }
}

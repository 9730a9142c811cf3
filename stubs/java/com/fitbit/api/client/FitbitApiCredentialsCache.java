// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client;

import com.fitbit.api.model.APIResourceCredentials;

public interface FitbitApiCredentialsCache {
    APIResourceCredentials getResourceCredentials(LocalUserDetail user);

    void saveResourceCredentials(LocalUserDetail user, APIResourceCredentials credentials);
}

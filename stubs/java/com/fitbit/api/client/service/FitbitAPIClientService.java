// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client.service;

import com.fitbit.api.client.FitbitAPIEntityCache;
import com.fitbit.api.client.FitbitApiClientAgent;
import com.fitbit.api.client.FitbitApiCredentialsCache;
import com.fitbit.api.client.FitbitApiSubscriptionStorage;
import com.fitbit.api.client.LocalUserDetail;
import com.fitbit.api.model.APIResourceCredentials;

/** Gives the agent the consumer key and secret, and saves each user's tokens where the agent reads them. */
public class FitbitAPIClientService<C extends FitbitApiClientAgent> {
    private final C client;
    private final FitbitApiCredentialsCache credentialsCache;

    public FitbitAPIClientService(C client, String consumerKey, String consumerSecret,
                                  FitbitApiCredentialsCache credentialsCache, FitbitAPIEntityCache entityCache,
                                  FitbitApiSubscriptionStorage subscriptionStore) {
        this.client = client;
        this.credentialsCache = credentialsCache;
        client.setOAuthConsumer(consumerKey, consumerSecret);
    }

    public C getClient() {
        return client;
    }

    public void saveResourceCredentials(LocalUserDetail user, APIResourceCredentials resourceCredentials) {
        credentialsCache.saveResourceCredentials(user, resourceCredentials);
    }
}

// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client;

public class FitbitApiSubscriptionStorageInMemoryImpl implements FitbitApiSubscriptionStorage {
}

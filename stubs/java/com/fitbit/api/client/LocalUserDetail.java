// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client;

public class LocalUserDetail {
    private final String userId;

    public LocalUserDetail(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}

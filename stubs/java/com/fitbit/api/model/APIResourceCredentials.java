// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.model;

/** The OAuth token pair saved for one local user; the agent signs that user's calls with it. */
public class APIResourceCredentials {
    /**
     * This stub stores localUserId and resourceId but has no getter for either, unlike fitbit4j,
     * which provides both.
     */
    private final String localUserId;
    private String accessToken;
    private String accessTokenSecret;
    private String resourceId;

    public APIResourceCredentials(String localUserId, String accessToken, String accessTokenSecret) {
        this.localUserId = localUserId;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        this.accessTokenSecret = accessTokenSecret;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}

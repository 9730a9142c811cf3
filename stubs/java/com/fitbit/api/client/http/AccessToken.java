// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client.http;

/** An OAuth token and its secret; from the access-token call it also holds the user's encoded id. */
public class AccessToken {
    private final String token;
    private final String tokenSecret;
    private final String encodedUserId;

    public AccessToken(String token, String tokenSecret) {
        this(token, tokenSecret, null);
    }

    public AccessToken(String token, String tokenSecret, String encodedUserId) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.encodedUserId = encodedUserId;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getEncodedUserId() {
        return encodedUserId;
    }
}

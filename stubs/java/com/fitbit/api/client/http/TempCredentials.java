// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client.http;

/** The request token of the PIN sign-in and the page where the user authorizes it. */
public class TempCredentials {
    private final String token;
    private final String tokenSecret;
    private final String authorizationURL;

    public TempCredentials(String token, String tokenSecret, String authorizationURL) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.authorizationURL = authorizationURL;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getAuthorizationURL() {
        return authorizationURL;
    }
}

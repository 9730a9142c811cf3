// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.model;

/** The user whose data a call reads; its id goes into the URL ("-" is the signed-in user). */
public class FitbitUser {
    public static final FitbitUser CURRENT_AUTHORIZED_USER = new FitbitUser("-");

    private final String id;

    public FitbitUser(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

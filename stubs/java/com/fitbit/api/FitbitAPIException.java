// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api;

public class FitbitAPIException extends Exception {
    public FitbitAPIException(String message) {
        super(message);
    }
}

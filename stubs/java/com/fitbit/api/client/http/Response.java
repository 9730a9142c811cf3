// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client.http;

import com.fitbit.api.FitbitAPIException;

import org.json.JSONException;
import org.json.JSONObject;

/** The status and the whole body of one HTTP response. */
public class Response {
    private final int statusCode;
    private final String body;

    Response(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public boolean isError() {
        return statusCode >= 300;
    }

    public String asString() {
        return body;
    }

    /** An error response's body is the server's error message, not data: it throws. */
    public JSONObject asJSONObject() throws FitbitAPIException {
        if (isError()) {
            throw new FitbitAPIException(body);
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new FitbitAPIException("The response body is not a JSON object: " + e.getMessage());
        }
    }
}

// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.common.model.activities;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDistance {
    private final String activity;
    private final double distance;

    public ActivityDistance(JSONObject json) throws JSONException {
        activity = json.getString("activity");
        distance = json.getDouble("distance");
    }

    public String getActivity() {
        return activity;
    }

    public double getDistance() {
        return distance;
    }
}

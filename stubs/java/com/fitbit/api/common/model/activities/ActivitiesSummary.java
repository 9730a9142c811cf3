// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.common.model.activities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Floors and elevation are absent for trackers without an altimeter; they read as 0 then. */
public class ActivitiesSummary {
    private final int steps;
    private final int floors;
    private final double elevation;
    private final int caloriesOut;
    private final int veryActiveMinutes;
    private final int sedentaryMinutes;
    private final List<ActivityDistance> distances = new ArrayList<ActivityDistance>();

    public ActivitiesSummary(JSONObject json) throws JSONException {
        steps = json.optInt("steps");
        floors = json.optInt("floors");
        elevation = json.optDouble("elevation", 0);
        caloriesOut = json.optInt("caloriesOut");
        veryActiveMinutes = json.optInt("veryActiveMinutes");
        sedentaryMinutes = json.optInt("sedentaryMinutes");
        JSONArray array = json.optJSONArray("distances");
        for (int i = 0; array != null && i < array.length(); i++) {
            distances.add(new ActivityDistance(array.getJSONObject(i)));
        }
    }

    public int getSteps() {
        return steps;
    }

    public int getFloors() {
        return floors;
    }

    public double getElevation() {
        return elevation;
    }

    public int getCaloriesOut() {
        return caloriesOut;
    }

    public int getVeryActiveMinutes() {
        return veryActiveMinutes;
    }

    public int getSedentaryMinutes() {
        return sedentaryMinutes;
    }

    public List<ActivityDistance> getDistances() {
        return distances;
    }
}

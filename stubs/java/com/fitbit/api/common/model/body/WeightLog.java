// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.common.model.body;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/** One entry of the "weight" array of the weight log response. */
public class WeightLog {
    private final LocalDate date;
    private final String time;
    private final double weight;
    private final double bmi;

    public WeightLog(JSONObject json) throws JSONException {
        try {
            date = LocalDate.parse(json.getString("date"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Bad weight log date: " + json.getString("date"));
        }
        time = json.optString("time");
        weight = json.getDouble("weight");
        bmi = json.optDouble("bmi", 0);
    }

    public LocalDate getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public double getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }
}

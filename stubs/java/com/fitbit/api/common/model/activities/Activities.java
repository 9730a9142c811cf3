// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.common.model.activities;

import org.json.JSONException;
import org.json.JSONObject;

/** The day's activities response; the callers read its "summary". */
public class Activities {
    private final ActivitiesSummary summary;

    public Activities(JSONObject json) throws JSONException {
        summary = new ActivitiesSummary(json.getJSONObject("summary"));
    }

    public ActivitiesSummary getSummary() {
        return summary;
    }
}

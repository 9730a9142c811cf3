// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.common.model.sleep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The day's sleep response; the callers read its "sleep" logs. */
public class Sleep {
    private final List<SleepLog> sleepLogs = new ArrayList<SleepLog>();

    public Sleep(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("sleep");
        for (int i = 0; i < array.length(); i++) {
            sleepLogs.add(new SleepLog(array.getJSONObject(i)));
        }
    }

    public List<SleepLog> getSleepLogs() {
        return sleepLogs;
    }
}

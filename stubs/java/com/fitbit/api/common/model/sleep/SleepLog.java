// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.common.model.sleep;

import org.json.JSONException;
import org.json.JSONObject;

/** One sleep log; startTime is yyyy-MM-dd'T'HH:mm:ss.SSS, duration in milliseconds. */
public class SleepLog {
    private final String startTime;
    private final long duration;
    private final int minutesAsleep;
    private final int minutesAwake;
    private final int minutesToFallAsleep;
    private final int minutesAfterWakeup;
    private final int awakeningsCount;
    private final int timeInBed;
    private final int efficiency;

    public SleepLog(JSONObject json) throws JSONException {
        startTime = json.getString("startTime");
        duration = json.optLong("duration");
        minutesAsleep = json.optInt("minutesAsleep");
        minutesAwake = json.optInt("minutesAwake");
        minutesToFallAsleep = json.optInt("minutesToFallAsleep");
        minutesAfterWakeup = json.optInt("minutesAfterWakeup");
        awakeningsCount = json.optInt("awakeningsCount");
        timeInBed = json.optInt("timeInBed");
        efficiency = json.optInt("efficiency");
    }

    public String getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public int getMinutesAsleep() {
        return minutesAsleep;
    }

    public int getMinutesAwake() {
        return minutesAwake;
    }

    public int getMinutesToFallAsleep() {
        return minutesToFallAsleep;
    }

    public int getMinutesAfterWakeup() {
        return minutesAfterWakeup;
    }

    public int getAwakeningsCount() {
        return awakeningsCount;
    }

    public int getTimeInBed() {
        return timeInBed;
    }

    public int getEfficiency() {
        return efficiency;
    }
}

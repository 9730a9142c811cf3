// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.common.model.devices;

import org.json.JSONException;
import org.json.JSONObject;

/** One entry of the devices response; lastSyncTime is yyyy-MM-dd'T'HH:mm:ss.SSS. */
public class Device {
    private final String id;
    private final String type;
    private final String battery;
    private final String deviceVersion;
    private final String lastSyncTime;

    public Device(JSONObject json) throws JSONException {
        id = json.getString("id");
        type = json.getString("type");
        battery = json.optString("battery");
        deviceVersion = json.optString("deviceVersion");
        lastSyncTime = json.optString("lastSyncTime");
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getBattery() {
        return battery;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }
}

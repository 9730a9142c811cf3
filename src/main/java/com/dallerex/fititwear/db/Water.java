/*
 * Holds the day's water total, read from an optional "summary.water" value, and a fixed goal. Both
 * are returned as Double strings, "0.0" and "48.0" by default.
 */
package com.dallerex.fititwear.db;

import com.dallerex.fititwear.utils.FitItErrorLog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Water 
{
	private String TAG = Water.class.getSimpleName();
	
	private Double mSummary_Water = 0d;
	/**
	 * The goal is not read from the JSON; the constructor leaves it at 48, so goal() always
	 * returns "48.0".
	 */
	private Double mGoal = 48d;
	
	public Water(JSONObject waterObj) throws JSONException {

		FitItErrorLog.Log_db(TAG, "Water jsonObject[" + waterObj.length() + "] = " + waterObj.toString());

		if (StringUtils.isNotBlank(waterObj.optString("summary"))) {
			JSONObject summary = waterObj.getJSONObject("summary");
		
			FitItErrorLog.Log_db(TAG, "summary = " + waterObj.optString("summary"));

			if (StringUtils.isNotBlank(summary.optString("water")))
				mSummary_Water = summary.getDouble("water");
		}

	}
	
	public String summary_water() {
		return mSummary_Water.toString();	
	}
	
	public String goal() {
		return mGoal.toString();	
	}
	
}

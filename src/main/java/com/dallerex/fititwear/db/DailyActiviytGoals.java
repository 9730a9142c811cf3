/*
 * Parses the goals object of a JSON response and returns each daily goal as text, or the infinity
 * sign when that goal was not supplied. Each goal has a blank flag, which the constructor clears
 * only after the value is read without error. Every getter checks that flag before using the
 * value.
 */
package com.dallerex.fititwear.db;

import com.dallerex.fititwear.utils.FitItErrorLog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyActiviytGoals {
    private String TAG = "DailyActiviytGoals";

    private Boolean mBlankActiveMinutes    = true;
    private Boolean mBlankCaloriesOut      = true;
    private Boolean mBlankDistance         = true;
    private Boolean mBlankFloors           = true;
    private Boolean mBlankSteps            = true;

    /**
     * These defaults of 1 are never returned. A goal keeps its default only while its blank flag
     * is true, and in that case the getter returns the infinity sign instead.
     */
    private Integer mActiveMinutes  = 1;
    private Integer mCaloriesOut    = 1;
    private Double  mDistance       = 1.0;
    private Integer mFloors         = 1;
    private Integer mSteps          = 1;

    public DailyActiviytGoals(JSONObject jsonObject) throws JSONException{
        FitItErrorLog.Log_db(TAG, "DailyActiviytGoals jsonObject[" + jsonObject.length() + "] = " + jsonObject.toString());


        // Without a goals key, every flag stays true and all five getters return the infinity
        // sign.
        if(StringUtils.isNotBlank(jsonObject.optString("goals"))) {
            JSONObject goalsObject  = jsonObject.getJSONObject("goals");
            FitItErrorLog.Log_db(TAG, "calout = " + goalsObject.optString("caloriesOut"));

            if(StringUtils.isNotBlank(goalsObject.optString("caloriesOut"))) {
                mCaloriesOut = goalsObject.getInt("caloriesOut");
                mBlankCaloriesOut = false;
            }
            if(StringUtils.isNotBlank(goalsObject.optString("steps"))) {
                mSteps = goalsObject.getInt("steps");
                mBlankSteps = false;
            }
            if(StringUtils.isNotBlank(goalsObject.optString("distance"))) {
                mDistance = goalsObject.getDouble("distance");
                mBlankDistance = false;
            }
            if(StringUtils.isNotBlank(goalsObject.optString("floors"))) {
                mFloors = goalsObject.getInt("floors");
                mBlankFloors = false;
            }
            if(StringUtils.isNotBlank(goalsObject.optString("activeMinutes"))) {
                mActiveMinutes = goalsObject.getInt("activeMinutes");
                mBlankActiveMinutes = false;
            }

        }

    }
    /**
     * For example, steps 10000 gives "10000" and distance 8.05 gives "8.05"; a missing steps key
     * gives the infinity sign.
     */
    public String activeMinutes()   { return (mBlankActiveMinutes) ? "\u221E" : mActiveMinutes.toString(); }
    public String caloriesOut()     { return (mBlankCaloriesOut) ? "\u221E" : mCaloriesOut.toString(); }
    public String distance()        { return (mBlankDistance) ? "\u221E" : mDistance.toString(); }
    public String floors()          { return (mBlankFloors) ? "\u221E" : mFloors.toString(); }
    public String steps()           { return (mBlankSteps) ? "\u221E" : mSteps.toString(); }
}

/*
 * Reads body measurements and a weight goal from a JSON object into doubles and returns each as
 * decimal text. The constructor copies every non-blank key under body, plus the weight under
 * goals. Missing keys keep their initial values, so each measurement defaults to 0.0 and the goal
 * weight to 75.0. The getters only read the fields, so the values are fixed after construction.
 */
package com.dallerex.fititwear.db;

import com.dallerex.fititwear.utils.FitItErrorLog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BodyMeasurements {
    private String TAG = "BodyMeasurements";

    private Double  mBicep  = 0.0;
    private Double  mBMI    = 0.0;
    private Double  mCalf   = 0.0;
    private Double  mChest  = 0.0;
    private Double  mFat    = 0.0;
    private Double  mForearm    = 0.0;
    private Double  mHips    = 0.0;
    private Double  mNeck    = 0.0;
    private Double  mThigh    = 0.0;
    private Double  mWaist    = 0.0;
    private Double  mWeight    = 0.0;
    /**
     * The goal weight starts at 75.0 rather than zero, so goals_weight() returns "75.0" whenever
     * the goals object or its weight key is missing.
     */
    private Double  mGoals_Weight    = 75.0;



    /**
     * The body and goals sections are each optional and independent. A value that is present but
     * not numeric makes getDouble throw JSONException, so the whole constructor fails.
     */
    public BodyMeasurements(JSONObject jsonObject) throws JSONException{
        FitItErrorLog.Log_db(TAG, "BodyMeasurements jsonObject[" + jsonObject.length() + "] = " + jsonObject.toString());

        if(StringUtils.isNotBlank(jsonObject.optString("body"))) {
            JSONObject bodyObject = jsonObject.getJSONObject("body");
            // Logs the raw JSON text of the body section on its own, apart from the full object
            // logged above.
            FitItErrorLog.Log_db(TAG, "body = " + jsonObject.optString("body"));

            if(StringUtils.isNotBlank(bodyObject.optString("bicep"))) {
                mBicep = bodyObject.getDouble("bicep");
            }
            if(StringUtils.isNotBlank(bodyObject.optString("bmi"))) {
                mBMI = bodyObject.getDouble("bmi");
            }
            if(StringUtils.isNotBlank(bodyObject.optString("calf"))) {
                mCalf = bodyObject.getDouble("calf");
            }
            if(StringUtils.isNotBlank(bodyObject.optString("chest"))) {
                mChest = bodyObject.getDouble("chest");
            }
            if(StringUtils.isNotBlank(bodyObject.optString("fat"))) {
                mFat = bodyObject.getDouble("fat");
            }
            if(StringUtils.isNotBlank(bodyObject.optString("forearm"))) {
                mForearm = bodyObject.getDouble("forearm");
            }
            if(StringUtils.isNotBlank(bodyObject.optString("hips"))) {
                mHips= bodyObject.getDouble("hips");
            }
            if(StringUtils.isNotBlank(bodyObject.optString("neck"))) {
                mNeck = bodyObject.getDouble("neck");
            }
            if(StringUtils.isNotBlank(bodyObject.optString("thigh"))) {
                mThigh = bodyObject.getDouble("thigh");
            }

            if(StringUtils.isNotBlank(bodyObject.optString("waist"))) {
                mWaist = bodyObject.getDouble("waist");
            }

            if(StringUtils.isNotBlank(bodyObject.optString("weight"))) {
                mWeight= bodyObject.getDouble("weight");
            }
        }
        if(StringUtils.isNotBlank(jsonObject.optString("goals"))) {
            JSONObject goalsObject = jsonObject.getJSONObject("goals");
            FitItErrorLog.Log_db(TAG, "goals = " + jsonObject.optString("goals"));
            if(StringUtils.isNotBlank(goalsObject.optString("weight"))) {
                mGoals_Weight = goalsObject.getDouble("weight");
            }

        }

    }

    /**
     * Getters use Double.toString: 72.5 gives "72.5", 0.0 gives "0.0", and values of 10,000,000 or
     * more switch to exponent form such as "1.0E7".
     */
    public String bicep()       {   return mBicep.toString(); }
    public String bmi()         {   return mBMI.toString(); }
    public String calf()        {   return mCalf.toString(); }
    public String chest()       {   return mChest.toString(); }
    public String fat()         {   return mFat.toString(); }
    public String forearm()     {   return mForearm.toString(); }
    public String hips()        {   return mHips.toString(); }
    public String neck()        {   return mNeck.toString(); }
    public String thigh()       {   return mThigh.toString(); }
    public String waist()       {   return mWaist.toString(); }
    public String weight()      {   return mWeight.toString(); }

    public String goals_weight()      {   return mGoals_Weight.toString(); }

}

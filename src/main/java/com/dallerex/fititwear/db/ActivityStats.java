/*
 * Parses an activity-statistics JSON object into best-day and lifetime totals, which string
 * getters then expose. All parsing happens once in the constructor, and the getters only read the
 * fields afterwards. Each key is read only when optString gives non-blank text, so a missing key
 * leaves the field at its initial value. A key that is present but has the wrong type makes
 * getJSONObject, getInt or getDouble throw JSONException out of the constructor.
 */
package com.dallerex.fititwear.db;

import com.dallerex.fititwear.utils.FitItErrorLog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStats {
    /**
     * Log tag passed to FitItErrorLog.Log_db by the constructor.
     */
    private String TAG = "ActivityStats";

    //Best
    private String mBest_total_caloriesOut_date = null;
    /**
     * Best-day fields come in date/value pairs. Dates stay null and values stay zero until the
     * matching best.total entry supplies them, so for missing data the getters return null, "0" or
     * "0.0".
     */
    private Integer mBest_total_caloriesOut_value = 0;
    private String mBest_total_distance_date = null;
    private Double mBest_total_distance_value = 0.0;
    private String mBest_total_floors_date = null;
    private Integer mBest_total_floors_value = 0;
    private String mBest_total_steps_date = null;
    private Integer mBest_total_steps_value = 0;

    //Lifetime
    private String mLifeTime_total_caloriesOut_date = null;
    /**
     * The constructor assigns only the distance and steps values in this group; the other lifetime
     * fields, including all lifetime dates, keep these initial values.
     */
    private Integer mLifeTime_total_caloriesOut_value = 0;
    private String mLifeTime_total_distance_date = null;
    private Double mLifeTime_total_distance_value = 0.0;
    private String mLifeTime_total_floors_date = null;
    private Integer mLifeTime_total_floors_value = 0;
    private String mLifeTime_total_steps_date = null;
    private Integer mLifeTime_total_steps_value = 0;


    /**
     * Expects a non-null parsed object; a null argument fails at the first log call. It walks
     * best.total.caloriesOut, distance, floors and steps, each an object with date and value, then
     * lifetime.total.
     */
    public ActivityStats(JSONObject jsonObject) throws JSONException{
        FitItErrorLog.Log_db(TAG, "ActivityStats jsonObject[" + jsonObject.length() + "] = " + jsonObject.toString());

        // optString renders a nested object as its JSON text, so even an empty object {} counts as
        // not blank and the branch is entered; only a missing key or blank text skips it.
        if(StringUtils.isNotBlank(jsonObject.optString("best"))) {
            JSONObject bestObject = jsonObject.getJSONObject("best");

            if(StringUtils.isNotBlank(bestObject.optString("total"))) {
                JSONObject totalObject = bestObject.getJSONObject("total");

                if(StringUtils.isNotBlank(totalObject.optString("caloriesOut"))) {
                    JSONObject totcalObject = totalObject.getJSONObject("caloriesOut");

                    if(StringUtils.isNotBlank(totcalObject.optString("date"))) {
                        mBest_total_caloriesOut_date = totcalObject.getString("date");
                    }

                    if(StringUtils.isNotBlank(totcalObject.optString("value"))) {
                        // getInt accepts a number or numeric text. Text such as "n/a" throws
                        // JSONException, so no instance is built.
                        mBest_total_caloriesOut_value = totcalObject.getInt("value");
                    }
                }

                if(StringUtils.isNotBlank(totalObject.optString("distance"))) {
                    JSONObject totdisObject = totalObject.getJSONObject("distance");

                    if(StringUtils.isNotBlank(totdisObject.optString("date"))) {
                        mBest_total_distance_date = totdisObject.getString("date");
                    }
                    if(StringUtils.isNotBlank(totdisObject.optString("value"))) {
                        // Distance is kept as a double, so 12.34 stays 12.34; the other best
                        // values are ints.
                        mBest_total_distance_value = totdisObject.getDouble("value");
                    }
                }

                if(StringUtils.isNotBlank(totalObject.optString("floors"))) {
                    JSONObject totfloObject = totalObject.getJSONObject("floors");

                    if(StringUtils.isNotBlank(totfloObject.optString("date"))) {
                        mBest_total_floors_date = totfloObject.getString("date");
                    }

                    if(StringUtils.isNotBlank(totfloObject.optString("value"))) {
                        mBest_total_floors_value = totfloObject.getInt("value");
                    }
                }


                if(StringUtils.isNotBlank(totalObject.optString("steps"))) {
                    JSONObject totStpObject = totalObject.getJSONObject("steps");

                    if(StringUtils.isNotBlank(totStpObject.optString("date"))) {
                        mBest_total_steps_date = totStpObject.getString("date");
                    }

                    if(StringUtils.isNotBlank(totStpObject.optString("value"))) {
                        mBest_total_steps_value = totStpObject.getInt("value");
                    }
                }

            }
        }

        if(StringUtils.isNotBlank(jsonObject.optString("lifetime"))) {
            JSONObject lifetimeObject = jsonObject.getJSONObject("lifetime");

            if(StringUtils.isNotBlank(lifetimeObject.optString("total"))) {
                JSONObject totalObject = lifetimeObject.getJSONObject("total");

                if(StringUtils.isNotBlank(totalObject.optString("distance"))) {
                    // Unlike best.total, lifetime.total holds distance and steps as plain numbers,
                    // read straight off the total object rather than through a date/value object.
                    mLifeTime_total_distance_value = totalObject.getDouble("distance");
                }
                if(StringUtils.isNotBlank(totalObject.optString("steps"))) {
                    mLifeTime_total_steps_value = totalObject.getInt("steps");
                }
            }
        }

    }

    public String best_total_caloriesOut_date()     {   return mBest_total_caloriesOut_date; }
    /**
     * Value getters return the boxed number's toString: Integer 0 gives "0" and Double 0.0 gives
     * "0.0". Date getters return null when no date was parsed.
     */
    public String best_total_caloriesOut_value()    {   return mBest_total_caloriesOut_value.toString(); }
    public String best_total_distance_date()        {   return mBest_total_distance_date; }
    public String best_total_distance_value()       {   return mBest_total_distance_value.toString(); }
    public String best_total_floors_date()          {   return mBest_total_floors_date; }
    public String best_total_floors_value()         {   return mBest_total_floors_value.toString(); }
    public String best_total_steps_date()           {   return mBest_total_steps_date; }
    public String best_total_steps_value()          {   return mBest_total_steps_value.toString(); }

    public String lifeTime_total_caloriesOut_date()     {   return mLifeTime_total_caloriesOut_date; }
    public String lifeTime_total_caloriesOut_value()    {   return mLifeTime_total_caloriesOut_value.toString(); }
    public String lifeTime_total_distance_date()        {   return mLifeTime_total_distance_date; }
    public String lifeTime_total_distance_value()       {   return mLifeTime_total_distance_value.toString(); }
    public String lifeTime_total_floors_date()          {   return mLifeTime_total_floors_date; }
    public String lifeTime_total_floors_value()         {   return mLifeTime_total_floors_value.toString(); }
    public String lifeTime_total_steps_date()           {   return mLifeTime_total_steps_date; }
    public String lifeTime_total_steps_value()          {   return mLifeTime_total_steps_value.toString(); }

}

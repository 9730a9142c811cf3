/*
 * Reads calorie goals and food plan fields out of a JSON object in the constructor and keeps them
 * for later reads through plain getters. Each value is taken only when its text is not blank, so
 * absent or empty fields keep their defaults: 1 for calories and null for the three food plan
 * strings.
 */
package com.dallerex.fititwear.db;

import com.dallerex.fititwear.utils.FitItErrorLog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodGoals {

   private String TAG = "FoodGoals";

   // food goals = goals
   private Integer mCalories = 1;

   // food plan = foodPlan
   private String mIntensity = null;
   private String mEstimatedDate = null;
   private String mPersonalized = null;

   /**
    * jsonData must not be null, since its length is read for logging first; a goals or foodPlan
    * value that is present but not a JSON object makes getJSONObject throw a JSONException out of
    * the constructor.
    */
   public FoodGoals(JSONObject jsonData) throws JSONException {

      FitItErrorLog.Log_db(TAG, "FoodGoals jsonObject[" + jsonData.length() + "] = " + jsonData.toString());

      // Get goal calories
      if (StringUtils.isNotBlank(jsonData.optString("goals"))) {
         JSONObject jsonObjectGoals = jsonData.getJSONObject("goals");

         FitItErrorLog.Log_db(TAG, "calories = " + jsonObjectGoals.optString("calories"));
         if (StringUtils.isNotBlank(jsonObjectGoals.optString("calories"))) {
            // getInt takes numeric strings as well as numbers, so {"goals":{"calories":"2200"}}
            // gives 2200, while a non-numeric value such as "abc" throws a JSONException.
            mCalories = jsonObjectGoals.getInt("calories");
         }
      }

      if (StringUtils.isNotBlank(jsonData.optString("foodPlan"))) {
         // optString returns the object's text, which is not blank, so the check above lets a
         // nested object through to getJSONObject.
         JSONObject jsonObjectFoodPlan = jsonData.getJSONObject("foodPlan");

         FitItErrorLog.Log_db(TAG, "intensity = " + jsonObjectFoodPlan.optString("intensity"));
         if (StringUtils.isNotBlank(jsonObjectFoodPlan.optString("intensity"))) {
            mIntensity = jsonObjectFoodPlan.getString("intensity");
         }

         if (StringUtils.isNotBlank(jsonObjectFoodPlan.optString("estimatedDate"))) {
            mEstimatedDate = jsonObjectFoodPlan.getString("estimatedDate");
         }

         if (StringUtils.isNotBlank(jsonObjectFoodPlan.optString("personalized"))) {
            mPersonalized = jsonObjectFoodPlan.getString("personalized");
         }
      }
   }

   /**
    * Returns "1" when the JSON had no usable calories value, since the field starts at 1 and is
    * only overwritten by a non-blank entry.
    */
   public String calories() {
      return mCalories.toString();
   }

   /**
    * Returns null unless foodPlan carried a non-blank intensity; the two getters below follow the
    * same rule.
    */
   public String foodplanIntensity() {
      return mIntensity;
   }

   public String foodplanEstimatedDate() {
      return mEstimatedDate;
   }

   public String foodplanPersonalized() {
      return mPersonalized;
   }
}

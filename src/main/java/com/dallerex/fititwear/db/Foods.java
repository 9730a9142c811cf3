/*
 * Parses one day's food log JSON into flat fields and returns each field as a string for display.
 * The constructor is the only place that fills the fields. It reads the optional "summary" and
 * "goals" objects, then walks the required "foods" array and copies each entry's "loggedFood" and
 * "nutritionalValues" keys into matching fields. A key that is absent or blank keeps the field's
 * default, so getters return "0", "0.0", "true" or "" rather than null. All entries in the array
 * write into one shared set of fields, so when several entries carry a key, the last one wins.
 */
package com.dallerex.fititwear.db;

import com.dallerex.fititwear.utils.FitItErrorLog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Foods 
{
	private String TAG = Foods.class.getSimpleName();

	/**
	 * These defaults are what the getters report when the JSON lacks a key: true for favorite,
	 * zero for numbers, and null for strings, which the getters turn into "".
	 */
	private Boolean mIsFavorite = true;
	private String 	mlogDate = null;
	private Integer mlogID = 0;
	private String 	mloggedFood_AccessLevel = null;
	private Double 	mloggedFood_Amount = 0d;
	private String 	mloggedFood_Brand = null;
	private Integer mloggedFood_Calories = 0;
	private Integer mloggedFood_FoodID = 0;
	private Integer mloggedFood_MealTypeId = 0;
	private String 	mloggedFood_Locale = null;
	private String 	mloggedFood_Name = null;

	/**
	 * Unlike the other numeric fields, these start as null, and their getters map null to 0 or "".
	 */
	private Integer mfoodID_Calories = null;
	private String 	mfoodID_Brand = null;
	private String 	mfoodID_Name = null;
	private Integer mfoodID_MealTypeId = null;
	private String 	mfoodID_AccessLevel = null;

	/**
	 * Carbs, fiber and protein are Double while the rest are Integer, matching the get calls in
	 * the constructor. Their strings therefore differ: 5 carbs reads "5.0", but 5 fat reads "5".
	 */
	private Integer mNutritionalValues_Calories = 0;
	private Double 	mNutritionalValues_Carbs = 0d;
	private Integer mNutritionalValues_Fat = 0;
	private Double 	mNutritionalValues_Fiber = 0d;
	private Double 	mNutritionalValues_Protein = 0d;
	private Integer mNutritionalValues_Sodium = 0;

	/**
	 * Day totals are all read with getInt, which truncates a fractional number, so a total of 12.7
	 * is stored and shown as 12.
	 */
	private Integer mSummary_Calories = 0;
	private Integer mSummary_Carbs = 0;
	private Integer mSummary_Fat = 0;
	private Integer mSummary_Fiber = 0;
	private Integer mSummary_Protein = 0;
	private Integer mSummary_Sodium = 0;
	private Integer mSummary_Water = 0;

	private Integer mGoals_Calories = 0;
	private Integer mGoals_EstimatedCaloriesOut = 0;

	
	/**
	 * Each key is tested with isNotBlank(optString(...)). optString yields "" for a missing key,
	 * so that field keeps its default. Throws JSONException when "foods" is missing or not an
	 * array, or when a present key holds a value its get call can't convert, for example "summary"
	 * holding plain text.
	 */
	public Foods(JSONObject foodsObj) throws JSONException {

		// Logs the whole incoming object, with its key count in brackets, before any parsing, so a
		// payload that later throws is still recorded.
		FitItErrorLog.Log_db(TAG, "Foods jsonObject[" + foodsObj.length() + "] = " + foodsObj.toString());

		if (StringUtils.isNotBlank(foodsObj.optString("summary"))) {
			JSONObject summary = foodsObj.getJSONObject("summary");
			if (StringUtils.isNotBlank(summary.optString("calories")))
				mSummary_Calories = summary.getInt("calories");
			if (StringUtils.isNotBlank(summary.optString("carbs")))
				mSummary_Carbs = summary.getInt("carbs");
			if (StringUtils.isNotBlank(summary.optString("fat")))
				mSummary_Fat = summary.getInt("fat");
			if (StringUtils.isNotBlank(summary.optString("fiber")))
				mSummary_Fiber = summary.getInt("fiber");
			if (StringUtils.isNotBlank(summary.optString("protein")))
				mSummary_Protein = summary.getInt("protein");
			if (StringUtils.isNotBlank(summary.optString("sodium")))
				mSummary_Sodium = summary.getInt("sodium");
			if (StringUtils.isNotBlank(summary.optString("water")))
				mSummary_Water = summary.getInt("water");
		}

		// "goals" is optional like "summary"; without it, both goal getters return "0".
		if (StringUtils.isNotBlank(foodsObj.optString("goals"))) {
			JSONObject goals = foodsObj.getJSONObject("goals");
			if (StringUtils.isNotBlank(goals.optString("calories")))
				mGoals_Calories = goals.getInt("calories");
			if (StringUtils.isNotBlank(goals.optString("estimatedCaloriesOut")))
				mGoals_EstimatedCaloriesOut = goals.getInt("estimatedCaloriesOut");
		}

		
		// This is the only required part of the payload: getJSONArray throws if "foods" is
		// missing, which aborts the constructor. An empty array leaves every per-food field at its
		// default.
		JSONArray foods = foodsObj.getJSONArray("foods");
		// Every entry writes into the same fields, so after the loop each field holds the value
		// from the last entry that had that key. For example, entries with calories 100 and then
		// 250 leave loggedFood_Calories() as "250". If the second entry lacks calories, it stays
		// "100".
		for (int i = 0; i < foods.length(); i++) {
			JSONObject jsonObj = foods.getJSONObject(i);

			if (StringUtils.isNotBlank(jsonObj.optString("loggedFood"))) {
				JSONObject loggedFood = jsonObj.getJSONObject("loggedFood");
				// getBoolean also accepts the strings "true" and "false"; any other value throws.
				if (StringUtils.isNotBlank(loggedFood.optString("isFavorite")))
					mIsFavorite =  loggedFood.getBoolean("isFavorite");
				if (StringUtils.isNotBlank(loggedFood.optString("logDate")))
					mlogDate =  loggedFood.getString("logDate");
				if (StringUtils.isNotBlank(loggedFood.optString("logId")))
					mlogID =  loggedFood.getInt("logId");
				if (StringUtils.isNotBlank(loggedFood.optString("accessLevel")))
					mloggedFood_AccessLevel =  loggedFood.getString("accessLevel");
				// "amount" goes through getDouble, so an amount of 2 is later shown as "2.0".
				if (StringUtils.isNotBlank(loggedFood.optString("amount")))
					mloggedFood_Amount =  loggedFood.getDouble("amount");
				if (StringUtils.isNotBlank(loggedFood.optString("brand")))
					mloggedFood_Brand =  loggedFood.getString("brand");
				if (StringUtils.isNotBlank(loggedFood.optString("calories")))
					mloggedFood_Calories =  loggedFood.getInt("calories");
				if (StringUtils.isNotBlank(loggedFood.optString("foodId")))
					mloggedFood_FoodID =  loggedFood.getInt("foodId");
				if (StringUtils.isNotBlank(loggedFood.optString("mealTypeId")))
					mloggedFood_MealTypeId =  loggedFood.getInt("mealTypeId");
				if (StringUtils.isNotBlank(loggedFood.optString("locale")))
					mloggedFood_Locale =  loggedFood.getString("locale");
				if (StringUtils.isNotBlank(loggedFood.optString("name")))
					mloggedFood_Name =  loggedFood.getString("name");
			}

			if (StringUtils.isNotBlank(jsonObj.optString("nutritionalValues"))) {
				JSONObject nutritionalValues = jsonObj.getJSONObject("nutritionalValues");
				if (StringUtils.isNotBlank(nutritionalValues.optString("calories")))
					mNutritionalValues_Calories =  nutritionalValues.getInt("calories");
				if (StringUtils.isNotBlank(nutritionalValues.optString("carbs")))
					mNutritionalValues_Carbs =  nutritionalValues.getDouble("carbs");
				if (StringUtils.isNotBlank(nutritionalValues.optString("fat")))
					mNutritionalValues_Fat =  nutritionalValues.getInt("fat");
				if (StringUtils.isNotBlank(nutritionalValues.optString("fiber")))
					mNutritionalValues_Fiber =  nutritionalValues.getDouble("fiber");
				if (StringUtils.isNotBlank(nutritionalValues.optString("protein")))
					mNutritionalValues_Protein =  nutritionalValues.getDouble("protein");
				if (StringUtils.isNotBlank(nutritionalValues.optString("sodium")))
					mNutritionalValues_Sodium =  nutritionalValues.getInt("sodium");
			}

		}
	}
	

	/**
	 * Returns "true" or "false", and "true" when no entry had isFavorite.
	 */
	public String isFavorite() {
		return mIsFavorite.toString();	
	}
	/**
	 * String getters return "" instead of null, so callers can display the result directly.
	 */
	public String logDate() {
		return mlogDate != null ? mlogDate.toString() : "";	
	}
	public String logID() {
		return mlogID.toString();	
	}
	public String loggedFood_AccessLevel() {
		return mloggedFood_AccessLevel != null ? mloggedFood_AccessLevel.toString() : "";	
	}
	public String loggedFood_Amount() {
		return mloggedFood_Amount.toString();	
	}
	public String loggedFood_Brand() {
		return mloggedFood_Brand != null ? mloggedFood_Brand.toString() : "";	
	}
	public String loggedFood_Calories() {
		return mloggedFood_Calories.toString();	
	}
	public String loggedFood_FoodID() {
		return mloggedFood_FoodID.toString();	
	}
	public String loggedFood_MealTypeId() {
		return mloggedFood_MealTypeId.toString();	
	}
	public String loggedFood_Locale() {
		return mloggedFood_Locale != null ? mloggedFood_Locale.toString() : "";	
	}
	public String loggedFood_Name() {
		return mloggedFood_Name != null ? mloggedFood_Name.toString() : "";	
	}
	
    /**
     * This is the one getter here that returns a number rather than text; a null field gives 0.
     */
    public Integer foodID_Calories() {
        return mfoodID_Calories != null ? mfoodID_Calories.intValue() : 0; 
	}
	public String foodID_Brand() {
		return mfoodID_Brand != null ? mfoodID_Brand.toString() : "";	
	}
	public String foodID_Name() {
		return mfoodID_Name != null ? mfoodID_Name.toString() : "";	
	}
	public String foodID_MealTypeId() {
		return mfoodID_MealTypeId != null ? mfoodID_MealTypeId.toString() : "";	
	}
	public String foodID_AccessLevel() {
		return mfoodID_AccessLevel != null ? mfoodID_AccessLevel : "";	
	}

	public String nutritionalValues_Calories() {
		return mNutritionalValues_Calories.toString();	
	}
	public String nutritionalValues_Carbs() {
		return mNutritionalValues_Carbs.toString();	
	}
	public String nutritionalValues_Fat() {
		return mNutritionalValues_Fat.toString();	
	}
	public String nutritionalValues_Fiber() {
		return mNutritionalValues_Fiber.toString();	
	}
	public String nutritionalValues_Protein() {
		return mNutritionalValues_Protein.toString();	
	}
	public String nutritionalValues_Sodium() {
		return mNutritionalValues_Sodium.toString();	
	}
	
	/**
	 * Summary getters print the Integer as is, so a missing total reads "0".
	 */
	public String summary_Calories() {
		return mSummary_Calories.toString();	
	}
	public String summary_Carbs() {
		return mSummary_Carbs.toString();	
	}
	public String summary_Fat() {
		return mSummary_Fat.toString();	
	}
	public String summary_Fiber() {
		return mSummary_Fiber.toString();	
	}
	public String summary_Protein() {
		return mSummary_Protein.toString();	
	}
	public String summary_Sodium() {
		return mSummary_Sodium.toString();	
	}
	public String summary_Water() {
		return mSummary_Water.toString();	
	}
	
	public String Goals_Calories() {
		return mGoals_Calories.toString();	
	}
	public String goals_EstimatedCaloriesOut() {
		return mGoals_EstimatedCaloriesOut.toString();	
	}
	
 }

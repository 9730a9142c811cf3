/*
 * Parses a JSON object's badges array into a list of Badge records, one per element in array
 * order, and exposes each field by position along with the count. All parsing runs in the
 * constructor. Each key is copied only when its optString text is non-blank, so missing keys keep
 * the record's defaults.
 */
package com.dallerex.fititwear.db;

import com.dallerex.fititwear.utils.FitItErrorLog;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Badges {
    private String TAG = "Badges";

    /**
     * Inner record with no accessors of its own; its fields are read only through the enclosing
     * positional getters.
     */
    class Badge {
        String mBadgeType       = null;
        String mDateTime        = null;
        String mImage50px       = null;
        String mImage75px       = null;
        Integer mTimesAchieved  = 0;
        String mValue           = null;
    }

    ArrayList<Badge> mbadgeList = null;

    /**
     * A missing or blank badges key leaves the list empty, so countBadges returns 0. A non-object
     * element or a non-numeric timesAchieved throws JSONException out of the constructor.
     */
    public Badges(JSONObject jsonObject) throws JSONException{
        FitItErrorLog.Log_db(TAG, "Badges jsonObject[" + jsonObject.length() + "] = " + jsonObject.toString());

        mbadgeList = new ArrayList<Badge>();

        if(StringUtils.isNotBlank(jsonObject.optString("badges"))) {
            JSONArray badgesArray = jsonObject.getJSONArray("badges");
                for(int objPos = 0; objPos < badgesArray.length(); objPos++) {
                    Badge badge = new Badge();

                    JSONObject jObject = badgesArray.getJSONObject(objPos);

                    if(StringUtils.isNotBlank(jObject.optString("badgeType"))) {
                        badge.mBadgeType = jObject.getString("badgeType");
                    }

                    if(StringUtils.isNotBlank(jObject.optString("dateTime"))) {
                        badge.mDateTime = jObject.getString("dateTime");
                    }

                    if(StringUtils.isNotBlank(jObject.optString("image50px"))) {
                        badge.mImage50px = jObject.getString("image50px");
                    }

                    if(StringUtils.isNotBlank(jObject.optString("image75px"))) {
                        badge.mImage75px = jObject.getString("image75px");
                    }

                    if(StringUtils.isNotBlank(jObject.optString("timesAchieved"))) {
                        badge.mTimesAchieved = jObject.getInt("timesAchieved");
                    }

                    if(StringUtils.isNotBlank(jObject.optString("value"))) {
                        badge.mValue = jObject.getString("value");
                    }

                    mbadgeList.add(badge);

            }


        }
    }

    /**
     * Each getter returns the badge's field at badgePos. When badgePos is at or past
     * countBadges(), it returns null, or 0 for timesAchieved. A negative position makes
     * ArrayList.get throw IndexOutOfBoundsException.
     */
    public String badgeType(int badgePos)        {   return (badgePos >= mbadgeList.size()) ? null : mbadgeList.get(badgePos).mBadgeType; }
    public String dateTime(int badgePos)         {   return (badgePos >= mbadgeList.size()) ? null : mbadgeList.get(badgePos).mDateTime; }
    public String image50px(int badgePos)        {   return (badgePos >= mbadgeList.size()) ? null : mbadgeList.get(badgePos).mImage50px; }
    public String image75px(int badgePos)        {   return (badgePos >= mbadgeList.size()) ? null : mbadgeList.get(badgePos).mImage75px; }
    public Integer timesAchieved(int badgePos)   {   return (badgePos >= mbadgeList.size()) ? 0 : mbadgeList.get(badgePos).mTimesAchieved; }
    public String value(int badgePos)            {   return (badgePos >= mbadgeList.size()) ? null : mbadgeList.get(badgePos).mValue; }

    public int countBadges()   {   return mbadgeList.size(); }
}

/*
 * Turns a JSON object's trackerAlarms array into a list of Alarm records, one per element in array
 * order, and answers questions about each alarm by position. The constructor does all the parsing.
 * Each positional accessor checks the index against the list size and returns a fixed fallback
 * when it is too large. Weekdays arrive as a list of day names and are folded into an int bitmask
 * built from the day constants, which the isX accessors then test one bit at a time.
 */
package com.dallerex.fititwear.db;

import com.dallerex.fititwear.utils.FitItErrorLog;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarms {
    private String TAG = "Alarms";


    /**
     * One bit per day, with Sunday in the lowest bit up to Saturday at 0x40, so a set of days fits
     * in seven bits and combines with |; for example MONDAY | FRIDAY = 0x22.
     */
    public static final int SUNDAY      = 0x00000001;
    public static final int MONDAY      = 0x00000002;
    public static final int TUESDAY     = 0x00000004;
    public static final int WEDNESDAY   = 0x00000008;
    public static final int THURSDAY    = 0x00000010;
    public static final int FRIDAY      = 0x00000020;
    public static final int SATURDAY    = 0x00000040;


    /**
     * Inner record whose fields are package-private, so the enclosing constructor fills them
     * directly. Defaults apply to any key the JSON leaves out; recurring and syncedToDevice
     * default to true, not false.
     */
    public class Alarm{
        Integer mAlarmId            = 0;
        Boolean mDeleted            = false;
        Boolean mEnabled            = false;
        String  mLabel              = null;
        Boolean mRecurring          = true;
        Integer mSnoozeCount        = 0;
        Integer mSnoozeLength       = 0;
        Boolean mSyncedToDevice     = true;
        String  mTime               = null;
        String  mVibe               = null;
        Integer mWeekdays           = 0;

        public Integer alarmId()        {   return mAlarmId; }
        public Boolean deleted()        {   return mDeleted; }
        public Boolean enabled()        {   return mEnabled; }
        public String label()        {   return mLabel; }
        public Boolean recurring()        {   return mRecurring; }
        public Integer snoozeCount()       {   return mSnoozeCount; }
        public Integer snoozeLength()      {   return mSnoozeLength; }
        public Boolean syncedToDevice()        {   return mSyncedToDevice; }
        public String time()        {   return mTime; }
        public String vibe()        {   return mVibe; }
        public Integer weekDays()  {   return mWeekdays; }

    }
    /**
     * Non-null once the constructor has run. Because it is public, outside code can read its size
     * or change it, and the positional accessors reflect any such change.
     */
    public ArrayList<Alarm> mAlarmList = null;

    /**
     * Alarms flagged deleted are still added; the flag is stored, not acted on. A missing
     * trackerAlarms key leaves the list empty. A non-object element or a mistyped value throws
     * JSONException.
     */
    public Alarms(JSONObject jsonObject) throws JSONException{
        FitItErrorLog.Log_db(TAG, "Alarms jsonObject[" + jsonObject.length() + "] = " + jsonObject.toString());

        mAlarmList = new ArrayList<Alarm>();

        if(StringUtils.isNotBlank(jsonObject.optString("trackerAlarms"))) {
            JSONArray trackerArray = jsonObject.getJSONArray("trackerAlarms");
            for(int objPos = 0; objPos < trackerArray.length(); objPos++) {
                Alarm alarm = new Alarm();

                JSONObject jObject = trackerArray.getJSONObject(objPos);

                if(StringUtils.isNotBlank(jObject.optString("alarmId"))) {
                    alarm.mAlarmId = jObject.getInt("alarmId");
                }

                if(StringUtils.isNotBlank(jObject.optString("deleted"))) {
                    alarm.mDeleted = jObject.getBoolean("deleted");
                }

                if(StringUtils.isNotBlank(jObject.optString("enabled"))) {
                    alarm.mEnabled = jObject.getBoolean("enabled");
                }

                if(StringUtils.isNotBlank(jObject.optString("label"))) {
                    alarm.mLabel = jObject.getString("label");
                }

                if(StringUtils.isNotBlank(jObject.optString("recurring"))) {
                    alarm.mRecurring = jObject.getBoolean("recurring");

                }

                if(StringUtils.isNotBlank(jObject.optString("snoozeCount"))) {
                    alarm.mSnoozeCount = jObject.getInt("snoozeCount");
                }

                if(StringUtils.isNotBlank(jObject.optString("snoozeLength"))) {
                    alarm.mSnoozeLength = jObject.getInt("snoozeLength");
                }
                if(StringUtils.isNotBlank(jObject.optString("syncedToDevice"))) {
                    alarm.mSyncedToDevice = jObject.getBoolean("syncedToDevice");
                }
                if(StringUtils.isNotBlank(jObject.optString("time"))) {
                    alarm.mTime = jObject.getString("time");
                }
                if(StringUtils.isNotBlank(jObject.optString("vibe"))) {
                    alarm.mVibe = jObject.getString("vibe");
                }

                if(StringUtils.isNotBlank(jObject.optString("weekDays"))) {
                    // getString gives the value's text, so an array such as ["MONDAY","FRIDAY"]
                    // arrives as that bracketed text. Brackets and quotes become spaces, which
                    // keeps the commas in place for the split.
                    String weekDaystr = jObject.getString("weekDays");
                    weekDaystr = weekDaystr.replace('[', ' ');
                    weekDaystr = weekDaystr.replace(']', ' ');
                    weekDaystr = weekDaystr.replace('\"', ' ');

                    String[] arrstr = weekDaystr.split(",");

                    // Each token is trimmed and matched case-insensitively. For example, " MONDAY
                    // , friday " yields MONDAY and friday, giving 0x02 | 0x20 = 0x22. Unknown
                    // names are ignored, and repeated names do no harm because OR-ing the same bit
                    // twice changes nothing.
                    for(String dayOfWeek : arrstr){
                        dayOfWeek = dayOfWeek.trim();
                        if(dayOfWeek.equalsIgnoreCase("SUNDAY")){
                            alarm.mWeekdays |= SUNDAY;
                        }
                        if(dayOfWeek.equalsIgnoreCase("MONDAY")){
                            alarm.mWeekdays |= MONDAY;
                        }
                        if(dayOfWeek.equalsIgnoreCase("TUESDAY")){
                            alarm.mWeekdays |= TUESDAY;
                        }

                        if(dayOfWeek.equalsIgnoreCase("WEDNESDAY")){
                            alarm.mWeekdays |= WEDNESDAY;
                        }
                        if(dayOfWeek.equalsIgnoreCase("THURSDAY")){
                            alarm.mWeekdays |= THURSDAY;
                        }
                        if(dayOfWeek.equalsIgnoreCase("FRIDAY")){
                            alarm.mWeekdays |= FRIDAY;
                        }
                        if(dayOfWeek.equalsIgnoreCase("SATURDAY")){
                            alarm.mWeekdays |= SATURDAY;
                        }

                    }
                }

                mAlarmList.add(alarm);

            }


        }
    }
    /**
     * Each accessor returns the alarm's field at alarmPos, or a fallback when alarmPos is at or
     * past the end. The fallback is 0, false or true for some fields and null for enabled, label,
     * the snooze fields, time, vibe and weekdays, so callers that unbox those must check for null.
     * A negative position is not caught, and ArrayList.get throws IndexOutOfBoundsException.
     */
    public Integer alarmId(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? 0 : mAlarmList.get(alarmPos).mAlarmId; }
    public Boolean deleted(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? false : mAlarmList.get(alarmPos).mDeleted; }
    public Boolean enabled(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? null : mAlarmList.get(alarmPos).mEnabled; }
    public String label(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? null : mAlarmList.get(alarmPos).mLabel; }
    public Boolean recurring(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? true : mAlarmList.get(alarmPos).mRecurring; }
    public Integer snoozeCount(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? null : mAlarmList.get(alarmPos).mSnoozeCount; }
    public Integer snoozeLength(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? null : mAlarmList.get(alarmPos).mSnoozeLength; }
    public Boolean syncToDevice(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? true : mAlarmList.get(alarmPos).mSyncedToDevice; }
    public String time(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? null : mAlarmList.get(alarmPos).mTime; }
    public String vibe(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? null : mAlarmList.get(alarmPos).mVibe; }
    public Integer weekdays(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? null : mAlarmList.get(alarmPos).mWeekdays; }
    /**
     * Each day test masks the bitmask with one constant; for example, weekdays 0x22 makes isMonday
     * and isFriday true and the others false. An out-of-range position gives false.
     */
    public Boolean isSunday(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? false : ((mAlarmList.get(alarmPos).mWeekdays & SUNDAY) == SUNDAY) ? true : false; }
    public Boolean isMonday(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? false :  ((mAlarmList.get(alarmPos).mWeekdays & MONDAY) == MONDAY) ? true : false; }
    public Boolean isTuesday(int alarmPos)        {   return (alarmPos >= mAlarmList.size()) ? false :  ((mAlarmList.get(alarmPos).mWeekdays & TUESDAY) == TUESDAY) ? true : false; }
    public Boolean isWednesday(int alarmPos)      {   return (alarmPos >= mAlarmList.size()) ? false :  ((mAlarmList.get(alarmPos).mWeekdays&WEDNESDAY) == WEDNESDAY) ? true : false; }
    public Boolean isThursday(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? false : ((mAlarmList.get(alarmPos).mWeekdays&THURSDAY )== THURSDAY ) ? true : false; }
    public Boolean isFriday(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? false :  ((mAlarmList.get(alarmPos).mWeekdays&FRIDAY   )== FRIDAY   ) ? true : false; }
    public Boolean isSaturday(int alarmPos)         {   return (alarmPos >= mAlarmList.size()) ? false :     ((mAlarmList.get(alarmPos).mWeekdays&SATURDAY )== SATURDAY ) ? true : false; }
}

/*
 * Turns stored text into display strings: locale-formatted numbers, distance and weight in the
 * unit chosen in preferences, millilitres and ounces, sleep durations and times, sync times and
 * the nearer of two alarms. Most methods map null to an empty string and the blank marker to
 * itself before parsing, and a NumberFormatException from a parse call is not caught. The time
 * methods go through getDeviceTime, which turns a sync timestamp into epoch millis for DateUtils.
 * Nothing is kept between calls.
 */
package com.dallerex.fititwear.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.dallerex.fititwear.R;
import com.dallerex.fititwear.preferences.FitItProPreference;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FitItFormats {

	private static String TAG = "FitItFormats";

	/* Marker for a field without a value; it is passed through unchanged */
	private static final String UI_FIELDBLANK = "\u221e";

	/**
	 * The pattern has no zone field, so SimpleDateFormat reads the text as wall-clock time in the
	 * device's default zone.
	 */
	private static final String SYNCTIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	/*
	 * Formatting based on the locale of the device
	 */
	public static String getFormatInt(String value)
	{
		String val = "";
		if (value == null)
		{
			val = "";
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
			val = value;
		}
		else
		{
			// parseInt accepts only whole-number text, so "12.5" or an empty string throws
			// NumberFormatException; NumberFormat adds locale grouping, so 12345 becomes "12,345"
			// in an English locale.
			val = NumberFormat.getInstance(Locale.getDefault()).format(Integer.parseInt(value));					
		}   
		return val;
	}

	/*
	 * Formatting based on the locale of the device
	 */
	public static String getFormatDouble(String value)
	{
		String val = "";
		if (value == null)
		{
			val = "";
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
			val = value;
		}
		else
		{
			// The default NumberFormat keeps at most three fraction digits, so "1234.5678" shows
			// as "1,234.568" in an English locale.
			val = NumberFormat.getInstance(Locale.getDefault()).format(Double.parseDouble(value));					
		}   
		return val;
	}

	public static String getFormatDoubleForOz(String value)
	{
		String val = "";
		if (value == null)
		{
			val = "";
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
			val = value;
		}
		else
		{
			double num_ml = Double.parseDouble(value);
			// Dividing by 0.0295735296875 and then by 1000 is the same as dividing by
			// 29.5735296875 millilitres per US fluid ounce: 500 ml gives about 16.907 oz.
			double num_oz = num_ml/0.0295735296875/1000;
			val = NumberFormat.getInstance(Locale.getDefault()).format(num_oz);					
		}   
		return val;
	}

	/*
	 * Formatting based on the unit of distance 
	 */
	public static String getFormatDistanceDouble(Context ctx, String value, int min_fraction, int max_faction)
	{
		String val = "";

		if (value == null)
		{
			val = "";
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
			val = value;
		}
		else
		{
			FitItProPreference pref = new FitItProPreference(ctx);
			if (pref.distanceInKm(ctx))
			{
				val = getFormatDouble(value, min_fraction, max_faction);
			}
			else
			{
				// The text is parsed as a float and widened to double only for the multiply, so
				// the input has float precision; 10 km times 0.6214 gives 6.214 miles.
				float f = Float.parseFloat(value);
				double ff = f*0.6214;
				FitItErrorLog.Log_d(TAG, "distanceInMiles = " + ff);
				NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
				nf.setMinimumFractionDigits(min_fraction);
				nf.setMaximumFractionDigits(max_faction);
				val = nf.format(ff);
			}
		}   
		return val;
	}


	/*
	 * Formatting based on the unit of weight
	 */
	public static String getFormatWeightDouble(Context ctx, String value, int min_fraction, int max_faction)
	{
		String val = "";

		if (value == null)
		{
			val = "";
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
			val = value;
		}
		else
		{
			FitItProPreference pref = new FitItProPreference(ctx);
			if (pref.weightInKg(ctx))
			{
				val = getFormatDouble(value, min_fraction, max_faction);
			}
			else
			{
				// Kilograms become pounds at 2.20462, again from a float-parsed value: 70 kg gives
				// about 154.32 lb before rounding to max_faction digits.
				float f = Float.parseFloat(value);
				double ff = f*2.20462;
				NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
				nf.setMinimumFractionDigits(min_fraction);
				nf.setMaximumFractionDigits(max_faction);
				val = nf.format(ff);
			}
		}   
		return val;
	}

	/*
	 * Formatting based on and minimum and maximum fraction digits
	 */
	public static String getFormatDouble(String value, int min_fraction, int max_faction)
	{
		String val = "";
		if (value == null)
		{
			val = "";
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
			val = value;
		}
		else
		{
			// min_fraction pads and max_faction rounds: with 1 and 2, "3" shows as "3.0" and
			// "3.456" as "3.46".
			NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
			nf.setMinimumFractionDigits(min_fraction);
			nf.setMaximumFractionDigits(max_faction);
			val = nf.format(Double.parseDouble(value));					
		}   
		return val;
	}

	/*
	 * Formatting based on the locale of the device
	 */
	public static String getFormatDoubleToMl(String value, int min_fraction, int max_faction)
	{
		String val = "";
		if (value == null)
		{
			val = "";
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
			val = value;
		}
		else
		{
			double num_oz = Double.parseDouble(value);
			// Ounces become millilitres, the inverse of getFormatDoubleForOz: 8 oz times 1000
			// times 0.0295735296875 gives about 236.59 ml.
			double num_ml = num_oz * 1000 * 0.0295735296875;
			NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
			nf.setMinimumFractionDigits(min_fraction);
			nf.setMaximumFractionDigits(max_faction);
			val = nf.format(num_ml);
		}   
		return val;
	}

	/*
	 * Formatting based on the locale of the device
	 */

	public static String getFormatDoubleForMl(String value, int min_fraction, int max_faction)
	{
		String val = "";
		if (value == null)
		{
			val = "";
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
			val = value;
		}
		else
		{
			double num_ml = Double.parseDouble(value);
			NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
			nf.setMinimumFractionDigits(min_fraction);
			nf.setMaximumFractionDigits(max_faction);
			val = nf.format(num_ml);
		}   
		return val;
	}

	public static String getFormatDoubleForOz(String value, int min_fraction, int max_faction)
	{
		String val = "";
		if (value == null)
		{
			val = "";
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
			val = value;
		}
		else
		{
			double num_ml = Double.parseDouble(value);
			// Same conversion as the one-argument overload, but with fraction digits chosen by the
			// caller instead of the default maximum of three.
			double num_oz = num_ml/0.0295735296875/1000;
			NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
			nf.setMinimumFractionDigits(min_fraction);
			nf.setMaximumFractionDigits(max_faction);
			val = nf.format(num_oz);
		}   
		return val;
	}

	public static String getSleepStartTime(Context ctx, String startTime)
	{
		String time = "";
		if (startTime == null)
		{
            time = "";
		}
		else if (startTime.equalsIgnoreCase(UI_FIELDBLANK))
		{
            time = startTime;
		}
		else
		{
			/* For some sleep sessions startTime is empty -
			 * hence, showing "?" in that case
			 */
			if (startTime.isEmpty())
			{
                time = "?";
			}
			else
			{
				// The start text must match SYNCTIME_FORMAT; only the time of day is shown, in the
				// device's 12- or 24-hour style.
				time = DateUtils.formatDateTime(ctx, getDeviceTime(ctx, startTime), DateUtils.FORMAT_SHOW_TIME);
			}
		}
		return time;
	}

	public static String getSleepFinishTime(Context ctx, String startTime, String totalTimeInBedMin)
	{
		String time = "";
		if (startTime == null)
		{
            time = "";
		}
		else if (startTime.equalsIgnoreCase(UI_FIELDBLANK))
		{
            time = startTime;
		}
		else
		{
			/* For some sleep sessions startTime is empty -
			 * hence, showing "?" in that case
			 */
			if (startTime.isEmpty())
			{
                time = "?";
			}
			else
			{
				// These debug lines build their strings, calling getDeviceTime and parseInt, even
				// when logging is off, because arguments are evaluated before Log_d checks its
				// switch; a null or non-numeric totalTimeInBedMin throws here.
				FitItErrorLog.Log_d(TAG, "getDeviceTime(startTime) = " + getDeviceTime(ctx, startTime)
						+ " Integer.parseInt(totalTimeInBedMin) = " + Integer.parseInt(totalTimeInBedMin));
				FitItErrorLog.Log_d(TAG, "getDeviceTime(startTime) + Integer.parseInt(totalTimeInBedMin) * 60000 = " 
						+ getDeviceTime(ctx, startTime) + Integer.parseInt(totalTimeInBedMin) * 1000);
				// Finish time is start millis plus minutes in bed times 60000: 480 minutes adds
				// 28,800,000 ms, eight hours. The product is computed as an int, so it is exact
				// only up to 35,791 minutes.
				long fin_time = getDeviceTime(ctx, startTime) + Integer.parseInt(totalTimeInBedMin) * 60000;
				time = DateUtils.formatDateTime(ctx, fin_time, DateUtils.FORMAT_SHOW_TIME);
			}
		}
		return time;
	}

	public static String formatSleepTimeSW2(Context ctx, String sleep_time)
	{
		String sleep_time_formatted = "";
		if (sleep_time == null)
		{
            sleep_time_formatted = "";
		}
		else if (sleep_time.equalsIgnoreCase(UI_FIELDBLANK))
		{
            sleep_time_formatted = sleep_time;
		}
		else
		{
			/* For some sleep sessions the time is empty -
			 * hence, showing "?" in that case
			 */
			if (sleep_time.isEmpty())
			{
                sleep_time_formatted = "?";
			}
			else
			{
				// Minutes are split into whole hours and leftover minutes for the two format
				// arguments: 135 gives 2 and 15.
				int min = Integer.parseInt(sleep_time);
				int hour = min/60;
				int resid_min = min - (hour * 60);
				String timeStr = String.format(ctx.getString(R.string.format_sleep_time_sw2), hour, resid_min);
				// timeStr only feeds the debug line; the returned text is formatted again from the
				// same resource.
				FitItErrorLog.Log_d(TAG, "formatSleepTimeSW2() time = " + timeStr);
				sleep_time_formatted = String.format(ctx.getString(R.string.format_sleep_time_sw2), hour, resid_min);
			}
		}
		return sleep_time_formatted;
	}


	public static String formatSleepTime(Context ctx, String sleep_time)
	{
		String sleep_time_formatted = "";
		if (sleep_time == null)
		{
            sleep_time_formatted = "";
		}
		else if (sleep_time.equalsIgnoreCase(UI_FIELDBLANK))
		{
            sleep_time_formatted = sleep_time;
		}
		else
		{
			/* For some sleep sessions the time is empty -
			 * hence, showing "?" in that case
			 */
			if (sleep_time.isEmpty())
			{
                sleep_time_formatted = "?";
			}
			else
			{
				// Same split as formatSleepTimeSW2 but with the format_sleep_time pattern: 95
				// minutes gives 1 and 35.
				int min = Integer.parseInt(sleep_time);
				int hour = min/60;
				int resid_min = min - (hour * 60);
				sleep_time_formatted = String.format(ctx.getString(R.string.format_sleep_time), hour, resid_min);
			}
		}
		return sleep_time_formatted;
	}


	/*
	 * Parses a sync time such as "2015-03-17T04:00:00.000" into milliseconds
	 */
	public static long getDeviceTime(Context ctx, String synctime)
	{
		// Null and the blank marker both give 0 instead of a parsed time.
		long time = 0;

		if (synctime == null)
		{
            time = 0;
		}
		else if (synctime.equalsIgnoreCase(UI_FIELDBLANK))
		{
            time = 0;
		}
		else
		{
			Date dateSync = null;

			FitItProPreference pref = new FitItProPreference(ctx);
			// The stored UTC offset and the zone's raw and DST offsets appear only in the debug
			// log below; they do not change the returned value.
			int _offsetUTCMills = pref.offsetFromUTCMillis(ctx);
			int gmtOffset = TimeZone.getDefault().getRawOffset();
			int gmtOffsetDSTSaving = TimeZone.getDefault().getDSTSavings();
			Boolean inDST = TimeZone.getDefault().inDaylightTime(new Date());

			SimpleDateFormat sdf = new SimpleDateFormat(SYNCTIME_FORMAT);// e.g. "2015-03-17T04:00:00.000"
			try {
				dateSync = sdf.parse(synctime);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
			// The result is the instant at which that wall-clock time falls in the default zone,
			// so the same text gives different millis on devices in different zones.
			time = dateSync.getTime();
			FitItErrorLog.Log_d(TAG, "timezone = " + pref.timezone(ctx) + " offsetUTCMills = " + _offsetUTCMills + " gmtOffset = " + gmtOffset );
			FitItErrorLog.Log_d(TAG, "gmtOffsetDSTSaving = " + gmtOffsetDSTSaving + " inDST = " + inDST );
		}   
		return time;
	}

	/*
	 * Used to convert a "String" value of "time" into a formatted DateTime field
	 */
	public static String formatTime(Context ctx, String value)
	{
		// Null passes through as null here, while the other formatters return an empty string.
		String val = value;
		if (value != null)
		{
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			Date date = null;
			// %tF writes today's date as yyyy-MM-dd, so value must hold only the time and offset,
			// such as "14:00-0400", to complete the pattern below.
			String yyyymmdd = String.format("%tF", calendar);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");// 2014-08-07T14:00-0400
			try {
				date = sdf.parse(yyyymmdd+"T"+value);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
			FitItErrorLog.Log_d(TAG, "formatTime() date = " + date);

			// A value that does not parse is shown as it is.
			if (date != null)
				val = DateUtils.formatDateTime(ctx, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
		}
		return val;
	}

	/*
	 * Used to compare two "String" values of "time" and fetches the nearest "time" if they differ
	 */
	public static String nearestAlarm(Context ctx, String alarmNext, String new_alarm_time, String alarm_weekdays)
	{
		// With a null alarmNext there is nothing to compare, so the new alarm time is returned
		// unchanged.
		String val = new_alarm_time;

		if (alarmNext != null)
		{
			// All three Dates start at the current instant; a Date that keeps that value after
			// parsing shows that its parse failed, and the catch block relies on this.
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			Date now = calendar.getTime();
			Date nextAlarmDate = calendar.getTime();
			Date newAlarmDate = calendar.getTime();

			// Both alarm texts are pinned to today's date, so they are compared only by time of
			// day, each with its own offset.
			String yyyymmdd = String.format("%tF", calendar);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
			try {
				FitItErrorLog.Log_d(TAG, "yyyymmdd+T+new_alarm_time = " + yyyymmdd+"T"+new_alarm_time);
				FitItErrorLog.Log_d(TAG, "yyyymmdd+T+alarmNext = " + yyyymmdd+"T"+alarmNext);
				newAlarmDate = sdf.parse(yyyymmdd+"T"+new_alarm_time);
				nextAlarmDate = sdf.parse(yyyymmdd+"T"+alarmNext);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
				// Only an alarm that parses is compared: keep alarmNext if the new time failed.
				return newAlarmDate.equals(now) ? alarmNext : new_alarm_time;
			}
			FitItErrorLog.Log_d(TAG, "now = " + now + " nextAlarmDate = " + nextAlarmDate + " newAlarmDate = " + newAlarmDate);

			ArrayList<Date> arrayDate = new ArrayList<Date>();
			int indexNow = 0;
			int indexNewAlarm = 0;

			arrayDate.add(now);
			arrayDate.add(nextAlarmDate);
			arrayDate.add(newAlarmDate);

			// Sorting places now between the alarms that fall earlier and later today; the entry
			// right after now is the next alarm to ring.
			Collections.sort(arrayDate);

			// Only when general debug logging is on, the dates and their sorted order are appended
			// piece by piece to a debug string held in preferences.
			if (FitItErrorLog.Log_show_in_Pref())
			{
				FitItProPreference pref = new FitItProPreference(ctx);
				pref.showDebug(ctx, "now = " + now + " nextAlarmDate = " + nextAlarmDate + " newAlarmDate = " + newAlarmDate + " [ ");

				String s;
				for (Date date : arrayDate)
				{
					s = pref.showDebug(ctx);	
					s = s + date + " ";
					pref.showDebug(ctx, s);	

				}
				s = pref.showDebug(ctx);	
				s = s + "]";
				pref.showDebug(ctx, s);	

			}


			// If now sorts last, indexNewAlarm stays 0: both alarms are earlier today, so the
			// earliest one rings next. Example: now 09:00, alarmNext 07:00 and new 10:00 sort to
			// 07, 09, 10; now is at 1, slot 2 is the new alarm, and new_alarm_time wins.
			indexNow = arrayDate.indexOf(now);
			if (indexNow == 0)
			{
				indexNewAlarm = 1;
			}
			else if (indexNow == 1)
			{
				indexNewAlarm = 2;
			}

			if (arrayDate.get(indexNewAlarm).equals(newAlarmDate))
			{
				val = new_alarm_time;
			}
			else
			{
				val = alarmNext;
			}

		}
		return val;
	}

	/*
	 * Used to convert a "String" value of "synctime" into a formatted DateTime field
	 */
	public static String getSyncTime(Context ctx, String value)
	{
		String val = "";
		if (value == null)
		{
            val = ""; 
		}
		else if (value.equalsIgnoreCase(UI_FIELDBLANK))
		{
            val = value;
		}
		else
		{
			// The sync text is parsed as local time and then shown with date and time in numeric
			// form for the device locale.
			long date = getDeviceTime(ctx, value);
			val = DateUtils.formatDateTime(ctx, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
		}
		return val;
	}
}

/*
 * Supplies the ten rows of a stack-view home-screen widget, each showing one fitness category read
 * from FitItProDataContentProvider, and can also copy the same figures into preferences for a wear
 * notification. onDataSetChanged closes the previous cursors and queries seven provider URIs into
 * the cursor fields. When wear sync is on, it also writes formatted values through
 * FitItProPreference setters and then posts a grouped notification built from them in
 * showNotification. For one position, getViewAt reads the first row of the cursors it needs,
 * stores the text in shared static fields and fills a RemoteViews with a picture, a description, a
 * progress bar, legends and theme colours. The static fields start as the infinity sign and change
 * only when a cursor yields a row, so a category keeps its last known value across calls and
 * across instances.
 */
package com.dallerex.fititwear;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dallerex.fititwear.preferences.FitItProPreference;
import com.dallerex.fititwear.utils.FitItErrorLog;
import com.dallerex.fititwear.utils.FitItFormats;

/**
 * getViewAt depends on onDataSetChanged having opened every cursor; until that has happened, each
 * view is returned with only its click fill-in intents set and no content or colours.
 */
class FitItRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	/**
	 * Log tag shared by every log call here, including the error lines that name a missing cursor.
	 */
	static final String TAG = "FitItWidgetService";

	/**
	 * Widget id taken from the launching intent in the constructor.
	 */
	private int mAppWidgetId;

	/**
	 * Context used for resources, the content resolver, preferences and the notification manager.
	 */
	private Context mContext;

	/**
	 * Device values written by getViewAt position 0. Every static string below starts as the
	 * infinity sign, which doubles as the unknown marker that later checks compare against with
	 * equalsIgnoreCase. Because the fields are static, their values are shared by all instances
	 * and survive between calls.
	 */
	static String device_battery = "\u221e";
	static String device_id = "\u221e";
	static String device_lastsynctime = "\u221e";
	static String device_type = "\u221e";
	static String device_deviceversion = "\u221e";

	/**
	 * Today's activity values, written by items 1, 2, 3 and 9 from the daily cursor; a column that
	 * reads null is stored as the infinity sign.
	 */
	static String daily_activity_calories = "\u221e";
	static String daily_activity_elevation = "\u221e";
	static String daily_activity_floors = "\u221e";
	static String daily_activity_sedentary_min = "\u221e";
	static String daily_activity_active_min = "\u221e";
	static String daily_activity_steps = "\u221e";
	static String daily_activity_distance = "\u221e";

	/**
	 * Sleep values, written by item 4 from the daily cursor columns minasleep, awakecount,
	 * efficiency, startime and timebed.
	 */
	static String daily_sleep_minasleep = "\u221e";
	static String daily_sleep_starttime = "\u221e";
	static String daily_sleep_mintofallsleep = "\u221e";
	static String daily_sleep_awakecount = "\u221e";
	static String daily_sleep_timeinbed = "\u221e";
	static String daily_sleep_efficiency = "\u221e";
	static String daily_sleep_duation = "\u221e";
	static String daily_sleep_minafterwakeup = "\u221e";
	static String daily_sleep_awakemin = "\u221e";

	/**
	 * daily_weight_bmi is written by item 8 from the daily cursor's weightbmi column and shown in
	 * the left legend.
	 */
	static String daily_weight_date = "\u221e";
	static String daily_weight_time = "\u221e";
	static String daily_weight_weight = "\u221e";
	static String daily_weight_bmi = "\u221e";

	/**
	 * Goal values from mCursorDailyActivityGoals; each one serves as the divisor of its category's
	 * progress percentage.
	 */
	static String daily_activity_goals_steps = "\u221e";
	static String daily_activity_goals_distance = "\u221e";
	static String daily_activity_goals_caloriesout = "\u221e";
	static String daily_activity_goals_floors = "\u221e";

	/**
	 * Calories eaten and the calorie goal for item 5, read from the foods cursor columns
	 * summary_calories and goals_calories.
	 */
	static String food_calories = "\u221e";
	static String food_goal_calories = "\u221e";

	/**
	 * Water total and water goal for item 6, read from the water cursor columns summary and goal.
	 */
	static String water = "\u221e";
	static String water_goal = "\u221e";

	/**
	 * Active minutes for item 7; the daily cursor names this column activemin and the goals cursor
	 * names it activeMinutes.
	 */
	static String daily_activity_activemin = "\u221e";
	static String daily_activity_goals_activemin = "\u221e";

	/**
	 * Weight and weight goal for item 8; weight_weight can be written from either the
	 * body-measurements cursor or the daily cursor, and the daily cursor's value is written last.
	 */
	static String weight_weight = "\u221e";
	static String weight_goals_weight = "\u221e";

	static String alarm_next ="\u221e";


	/**
	 * Cursors
	 */
	private Cursor mCursorDevice = null;
	/**
	 * Like mCursorDevice above, each cursor is opened by onDataSetChanged, one per provider URI,
	 * and stays open so that getViewAt can re-read its first row on every call; onDestroy closes
	 * them.
	 */
	private Cursor mCursorDaily = null;
	private Cursor mCursorDailyActivityGoals = null;
	private Cursor mCursorFoods = null;
	private Cursor mCursorWater = null;
	private Cursor mCursorBodyMeasurements = null;
	private Cursor mCursorAlarms = null;

	int progress = 60;
	
	
	/**
	 * Stores the context and widget id only; no query runs until onDataSetChanged.
	 */
	public FitItRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		// Falls back to INVALID_APPWIDGET_ID when the intent lacks the widget id extra.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

	}

	/**
	 * Nothing is set up here; all cursors are opened in onDataSetChanged.
	 */
	@Override
	public void onCreate() {

	}

	/**
	 * Closes each cursor that is open. The fields are not reset to null, so they keep pointing at
	 * closed cursors until onDataSetChanged assigns new ones. onDataSetChanged calls this method
	 * to release the previous pass's cursors before querying again.
	 */
	@Override
	public void onDestroy() {
		if (mCursorDevice != null) {
			mCursorDevice.close();
		}
		if (mCursorDaily != null) {
			mCursorDaily.close();
		}
		if (mCursorDailyActivityGoals != null) {
			mCursorDailyActivityGoals.close();
		}
		if (mCursorFoods != null) {
			mCursorFoods.close();
		}
		if (mCursorWater != null) {
			mCursorWater.close();
		}
		if (mCursorBodyMeasurements != null) {
			mCursorBodyMeasurements.close();
		}
		if (mCursorAlarms != null) {
			mCursorAlarms.close();
		}
	}

	/**
	 * Fixed at ten, matching positions 0 to 9 in getViewAt; any other position would get only the
	 * shared styling.
	 */
	@Override
	public int getCount() {
		return 10;
	}

	/**
	 * Attaches the click fill-in intent, returns early with a log line if any cursor is null, and
	 * otherwise fills the category views for this position. The theme backgrounds and text colours
	 * from preferences are applied last. Every progress bar uses a maximum of 100, so each value
	 * is an integer percentage.
	 */
	@Override
	public RemoteViews getViewAt(int position) {
		FitItErrorLog.Log_d(TAG, "RemoteViews: getViewAt position = [" + position + "]");
		
		// A new RemoteViews is built on each call, so an item carries only the changes made in
		// this pass on top of the inflated layout.
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item_stackview);

		// Stays 0, which leaves the bar empty, whenever a value or goal is the infinity sign, or
		// when a branch that tests for a zero goal finds one.
		int current_progress = 0;

		Bundle extrasItem = new Bundle();
		// RemoteViews merges this fill-in intent into the collection's pending intent template, so
		// a tap on the picture, description, bar or either legend delivers this position under
		// this key.
		extrasItem.putInt("com.dallerex.fititwear.stackview.CONFIGURE_ITEM", position);

		Intent fillInConfigIntent = new Intent();
		fillInConfigIntent.putExtras(extrasItem);
		rv.setOnClickFillInIntent(R.id.stackWidgetItemPicture, fillInConfigIntent);
		rv.setOnClickFillInIntent(R.id.stackWidgetItemDescription, fillInConfigIntent);
		rv.setOnClickFillInIntent(R.id.stackWidgetItemProgressBar, fillInConfigIntent);
		rv.setOnClickFillInIntent(R.id.stackWidgetItemProgressBarLegend_0, fillInConfigIntent);
		rv.setOnClickFillInIntent(R.id.stackWidgetItemProgressBarLegend_100, fillInConfigIntent);

		// The cursors are checked in this order, and only the first null one is logged; the view
		// then returns with its click intents but no content or colours.
		if (mCursorDevice == null) {
			Log.e(FitItRemoteViewsFactory.TAG, "mCursorDevice == null");
		} else if (mCursorDaily == null) {
			Log.e(FitItRemoteViewsFactory.TAG, "mCursorDaily == null");
		} else if (mCursorDailyActivityGoals == null) {
			Log.e(FitItRemoteViewsFactory.TAG, "mCursorDailyActivityGoals == null");
		} else if (mCursorFoods == null) {
			Log.e(FitItRemoteViewsFactory.TAG, "mCursorFoods == null");
		} else if (mCursorWater == null) {
			Log.e(FitItRemoteViewsFactory.TAG, "mCursorWater == null");
		} else if (mCursorBodyMeasurements == null) {
			Log.e(FitItRemoteViewsFactory.TAG, "mCursorBodyMeasurements == null");
		} else if (mCursorAlarms == null) {
			Log.e(FitItRemoteViewsFactory.TAG, "mCursorAlarms == null");
		} else {

			// A new preferences object is created on each call and supplies images, unit choices
			// and theme resources.
			FitItProPreference pref = new FitItProPreference(mContext);
			
				// Device
				if (position == 0) {
					
					// Only the first row is read. With no row, the values from an earlier call, or
					// the infinity sign, stay in place.
					if (mCursorDevice.moveToFirst()) {
						// Get the index
						int battery = mCursorDevice.getColumnIndex("battery");
						device_battery = mCursorDevice.getString(battery);
						int id = mCursorDevice.getColumnIndex("id");
						device_id = mCursorDevice.getString(id);
						int lastsynctime = mCursorDevice.getColumnIndex("lastsynctime");
						device_lastsynctime = mCursorDevice.getString(lastsynctime);
						int type = mCursorDevice.getColumnIndex("type");
						device_type = mCursorDevice.getString(type);
						int deviceversion = mCursorDevice.getColumnIndex("deviceversion");
						device_deviceversion = mCursorDevice.getString(deviceversion);
					
					}
					FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.DEVICE device_lastsynctime = " + device_lastsynctime
							+ " device_deviceversion = " + device_deviceversion);

					// The picture comes from pref.deviceVersionImage for the stored device
					// version, and the description is the last sync time formatted by
					// FitItFormats.getSyncTime.
					rv.setImageViewResource(R.id.stackWidgetItemPicture,
							pref.deviceVersionImage(device_deviceversion));
					rv.setTextViewText(R.id.stackWidgetItemDescription,
							FitItFormats.getSyncTime(mContext, device_lastsynctime));
					// The device item hides the progress bar and shows a battery icon instead. One
					// of four level icons becomes visible: Medium, High and Low are matched
					// case-insensitively, and any other text, including the infinity sign, shows
					// the empty icon.
					rv.setViewVisibility(R.id.stackWidgetItemProgressBar, View.GONE);
					rv.setViewVisibility(R.id.battery, View.VISIBLE);
					if (device_battery.equalsIgnoreCase("Medium")) {
						rv.setViewVisibility(R.id.battery_med, View.VISIBLE);
					} else if (device_battery.equalsIgnoreCase("High")) {
						rv.setViewVisibility(R.id.battery_full, View.VISIBLE);
					} else if (device_battery.equalsIgnoreCase("Low")) {
						rv.setViewVisibility(R.id.battery_low, View.VISIBLE);
					} else {
						rv.setViewVisibility(R.id.battery_empty, View.VISIBLE);
					}
					// Together these record whether any alarm qualifies and which time the alarm
					// helper settled on.
					Boolean alarmEnabled = false;
					String alarmNext = null;

					// Walks every alarm row. A row counts only when both its enabled and
					// syncedtodevice columns equal 1. The time and weekdays of each counting row
					// go to FitItFormats.nearestAlarm together with the running result, which
					// starts at null, and that call's return value becomes the new running result.
					if (mCursorAlarms.moveToFirst()) {
						do {
							String alarm_enabled = mCursorAlarms
									.getString(mCursorAlarms.getColumnIndex("enabled"));
							String alarm_syncedToDevice = mCursorAlarms.getString(
									mCursorAlarms.getColumnIndex("syncedtodevice"));
							String alarm_time = mCursorAlarms
									.getString(mCursorAlarms.getColumnIndex("time"));
							String alarm_weekdays = mCursorAlarms
									.getString(mCursorAlarms.getColumnIndex("weekdays"));
							if (alarm_enabled.equalsIgnoreCase("1") && alarm_syncedToDevice.equalsIgnoreCase("1")) {
								alarmEnabled = true;
								alarmNext = FitItFormats.nearestAlarm(mContext, alarmNext, alarm_time, alarm_weekdays);
							}
						} while (mCursorAlarms.moveToNext());
					}
					rv.setViewVisibility(R.id.alarm_on, View.VISIBLE);
					
					// The alarm_time text is made visible and filled only when at least one alarm
					// qualified; otherwise only the alarm_none image is set.
					if (alarmEnabled) {
						rv.setImageViewResource(R.id.alarm_on, R.drawable.alarm);
						rv.setViewVisibility(R.id.alarm_time, View.VISIBLE);
						rv.setTextViewText(R.id.alarm_time, FitItFormats.formatTime(mContext, alarmNext));
					} else {
						rv.setImageViewResource(R.id.alarm_on, R.drawable.alarm_none);
					}
					// Both legends are hidden because the device item has no progress bar to
					// label.
					rv.setViewVisibility(R.id.stackWidgetItemProgressBarLegend_0, View.GONE);
					rv.setViewVisibility(R.id.stackWidgetItemProgressBarLegend_100, View.GONE);

			// Steps
			} else if (position == 1) {
					// The current value comes from the daily cursor and the target from the goals
					// cursor, each from its first row only.
					if (mCursorDaily.moveToFirst()) {
						FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.STEPS mCursorDaily.moveToFirst()");
						int ci = mCursorDaily.getColumnIndex("steps");
						daily_activity_steps = mCursorDaily.getString(ci) == null ? "\u221e"
								: mCursorDaily.getString(ci);
					}
					if (mCursorDailyActivityGoals.moveToFirst()) {
						FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.STEPS mCursorDailyActivityGoals.moveToFirst()");
						int ci = mCursorDailyActivityGoals.getColumnIndex("steps");
						daily_activity_goals_steps = mCursorDailyActivityGoals.getString(ci) == null ? "\u221e"
								: mCursorDailyActivityGoals.getString(ci);
					}
					FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.STEPS daily_activity_steps = "
							+ daily_activity_steps + " daily_activity_goals_steps = " + daily_activity_goals_steps);

					rv.setImageViewResource(R.id.stackWidgetItemPicture,
							pref.categoriesImages().get(position));
					// The right legend shows the step goal; the description with today's steps is
					// set after the bar.
					rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
							String.format(mContext.getString(R.string.format_step,
									FitItFormats.getFormatInt(daily_activity_goals_steps))));
					// Example: 7500 steps against a goal of 10000 gives 7500 * 100 / 10000 = 75.
					// Integer division truncates, so 9999 of 10000 gives 99. A total above the
					// goal yields a value over 100, which is passed to the bar unchanged.
					if (!daily_activity_steps.equalsIgnoreCase("\u221e")
							&& !daily_activity_goals_steps.equalsIgnoreCase("\u221e")
							&& Integer.parseInt(daily_activity_goals_steps) != 0) {
						current_progress = Integer.parseInt(daily_activity_steps) * 100
								/ Integer.parseInt(daily_activity_goals_steps);
					}
					rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);
					rv.setTextViewText(R.id.stackWidgetItemDescription,
							String.format(mContext.getString(R.string.format_step,
									FitItFormats.getFormatInt(daily_activity_steps))));			

			// Distance
			} else if (position == 2) {
					// Distance is read as text and formatted with one to two fraction digits by
					// getFormatDistanceDouble.
					if (mCursorDaily.moveToFirst()) {
						int di = mCursorDaily.getColumnIndex("distance");
						daily_activity_distance = mCursorDaily.getString(di) == null ? "\u221e"
								: mCursorDaily.getString(di);
					}
					if (mCursorDailyActivityGoals.moveToFirst()) {
						int di = mCursorDailyActivityGoals.getColumnIndex("distance");
						daily_activity_goals_distance = mCursorDailyActivityGoals
								.getString(di) == null ? "\u221e"
										: mCursorDailyActivityGoals.getString(di);
					}
					FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.DISTANCE daily_activity_distance = "
							+ daily_activity_distance + " daily_activity_goals_distance = "
							+ daily_activity_goals_distance);

					rv.setImageViewResource(R.id.stackWidgetItemPicture,
							pref.categoriesImages().get(position));
					// The description and the goal legend both take their unit label from
					// pref.distanceInKm: km when it is true, otherwise the unit_ml string.
					rv.setTextViewText(R.id.stackWidgetItemDescription,
							String.format(mContext.getString(R.string.format_distance,
									FitItFormats.getFormatDistanceDouble(mContext, daily_activity_distance, 1, 2),
									pref.distanceInKm(mContext) ? mContext.getString(R.string.unit_km)
											: mContext.getString(R.string.unit_ml))));
					rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
							String.format(mContext.getString(R.string.format_distance_unit,
									FitItFormats.getFormatDistanceDouble(mContext, daily_activity_goals_distance, 1, 2),
									pref.distanceInKm(mContext) ? mContext.getString(R.string.unit_km)
											: mContext.getString(R.string.unit_ml))));
					// The ratio is computed in doubles and cast to int, which truncates: 3.2
					// against a goal of 8.0 gives 40.
					if (!daily_activity_distance.equalsIgnoreCase("\u221e")
							&& !daily_activity_goals_distance.equalsIgnoreCase("\u221e")) {
						current_progress = (int) ((Double.parseDouble(daily_activity_distance) * 100
								/ Double.parseDouble(daily_activity_goals_distance)));
					}

					rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);

			// Calories
			} else if (position == 3) {
					// The calorie goal is read from the goals cursor's caloriesOut column.
					if (mCursorDaily.moveToFirst()) {
						int ci = mCursorDaily.getColumnIndex("calories");
						daily_activity_calories = mCursorDaily.getString(ci) == null ? "\u221e"
								: mCursorDaily.getString(ci);
					}
					if (mCursorDailyActivityGoals.moveToFirst()) {
						int ci = mCursorDailyActivityGoals.getColumnIndex("caloriesOut");
						daily_activity_goals_caloriesout = mCursorDailyActivityGoals
								.getString(ci) == null ? "\u221e"
										: mCursorDailyActivityGoals.getString(ci);
					}
					FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.CALORIES daily_activity_calories = "
							+ daily_activity_calories + " daily_activity_goals_caloriesout = "
							+ daily_activity_goals_caloriesout);

					rv.setImageViewResource(R.id.stackWidgetItemPicture,
							pref.categoriesImages().get(position));


					rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
							String.format(mContext.getString(R.string.format_calories_unit,
									FitItFormats.getFormatDouble(daily_activity_goals_caloriesout))));

					// Both values are parsed as whole numbers here, while the texts are formatted
					// with getFormatDouble. Example: 1800 of 2500 gives 1800 * 100 / 2500 = 72.
					if (!daily_activity_calories.equalsIgnoreCase("\u221e")
							&& !daily_activity_goals_caloriesout.equalsIgnoreCase("\u221e")
							&& Integer.parseInt(daily_activity_goals_caloriesout) != 0) {
						current_progress = Integer.parseInt(daily_activity_calories) * 100
								/ Integer.parseInt(daily_activity_goals_caloriesout);
					}
					rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);
					rv.setTextViewText(R.id.stackWidgetItemDescription,
							String.format(mContext.getString(R.string.format_calories,
									FitItFormats.getFormatDouble(daily_activity_calories))));

			// Sleep
			} else if (position == 4) {

					// All five sleep values come from the same first daily row; each null column
					// becomes the infinity sign.
					if (mCursorDaily.moveToFirst()) {
						int ci = mCursorDaily.getColumnIndex("minasleep");
						daily_sleep_minasleep = mCursorDaily.getString(ci) == null ? "\u221e"
								: mCursorDaily.getString(ci);
						ci = mCursorDaily.getColumnIndex("awakecount");
						daily_sleep_awakecount = mCursorDaily.getString(ci) == null ? "\u221e"
								: mCursorDaily.getString(ci);
						ci = mCursorDaily.getColumnIndex("efficiency");
						daily_sleep_efficiency = mCursorDaily.getString(ci) == null ? "\u221e"
								: mCursorDaily.getString(ci);
						ci = mCursorDaily.getColumnIndex("startime");
						daily_sleep_starttime = mCursorDaily.getString(ci) == null ? "\u221e"
								: mCursorDaily.getString(ci);
						ci = mCursorDaily.getColumnIndex("timebed");
						daily_sleep_timeinbed = mCursorDaily.getString(ci) == null ? "\u221e"
								: mCursorDaily.getString(ci);
					}

					rv.setImageViewResource(R.id.stackWidgetItemPicture,
							pref.categoriesImages().get(position));
					// The description is the formatted minutes asleep, followed by the unit_awake
					// string filled with the awake count.
					rv.setTextViewText(R.id.stackWidgetItemDescription,
							FitItFormats.formatSleepTime(mContext, daily_sleep_minasleep) + " " + String.format(mContext.getString(R.string.unit_awake),
									daily_sleep_awakecount));
					// The bar shows sleep efficiency directly as its percentage. When efficiency
					// is unknown, setProgressBar is not called for this item.
					if (!daily_sleep_efficiency.equalsIgnoreCase("\u221e")) {
						rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100,
								Integer.parseInt(daily_sleep_efficiency), false);
					}
					// The left legend is the sleep start time. The right legend is computed by
					// getSleepFinishTime from the start time and the time in bed.
					rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_0,
							FitItFormats.getSleepStartTime(mContext, daily_sleep_starttime));
					rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, FitItFormats
							.getSleepFinishTime(mContext, daily_sleep_starttime, daily_sleep_timeinbed));

			// Food
			} else if (position == 5) {

					// Both food values come from the first row of the foods cursor.
					if (mCursorFoods.moveToFirst()) {
						FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.FOOD mCursorFoods.moveToFirst()");

						int ci = mCursorFoods.getColumnIndex("summary_calories");
						food_calories = mCursorFoods.getString(ci) == null ? "\u221e"
								: mCursorFoods.getString(ci);

						ci = mCursorFoods.getColumnIndex("goals_calories");
						food_goal_calories = mCursorFoods.getString(ci) == null ? "\u221e"
								: mCursorFoods.getString(ci);

					}
					FitItErrorLog.Log_d(TAG,
							"FitItDatabaseHelper.FOOD food_calories = " + food_calories
									+ " food_goal_calories = " + food_goal_calories);

					rv.setImageViewResource(R.id.stackWidgetItemPicture,
							pref.categoriesImages().get(position));

					// A value unknown here is shown as the sentinel itself, in the text or the
					// legend.
					if ((food_calories.equalsIgnoreCase("\u221e") || food_goal_calories
							.equalsIgnoreCase("\u221e"))) {
						rv.setTextViewText(R.id.stackWidgetItemDescription,
								String.format(mContext.getString(R.string.food_goals_calories_ok,
										FitItFormats.getFormatInt(food_calories))));
						rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
								FitItFormats.getFormatInt(food_goal_calories));
						rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, 0, false);
					} else {

						// Example: a goal of 2000 with 2300 eaten leaves -300, so the over text
						// shows -300 formatted and the bar is full. A goal of 2000 with 1500 eaten
						// leaves 500, so the ok text is shown and the bar is 1500 * 100 / 2000 =
						// 75.
						Integer total_cal_left = (Integer.parseInt(food_goal_calories)
								- Integer.parseInt(food_calories));
						if (total_cal_left < 0) {
							// Over
							rv.setTextViewText(R.id.stackWidgetItemDescription,
									String.format(mContext.getString(R.string.food_goals_calories_over,
											FitItFormats.getFormatInt(total_cal_left.toString()))));

							// In the over branch, a zero goal shows the infinity sign in the right
							// legend instead of 0.
							if (Integer.parseInt(food_goal_calories) == 0) {
								rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, "\u221e");
							} else {
								rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
										FitItFormats.getFormatInt(food_goal_calories));
							}
							rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, 100, false);
						} else {
							rv.setTextViewText(R.id.stackWidgetItemDescription,
									String.format(mContext.getString(R.string.food_goals_calories_ok,
											FitItFormats.getFormatInt(food_calories))));
							rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
									String.format(mContext.getString(R.string.format_calories_unit,
											FitItFormats.getFormatInt(food_goal_calories))));

							// Guards the division. With a goal of 0 this branch is reached only
							// when the calories eaten are at most 0, and the bar is then set to 0.
							if (Integer.parseInt(food_goal_calories) != 0) {
								rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100,
										(Integer.parseInt(food_calories) * 100) / Integer.parseInt(food_goal_calories),
										false);
							} else {
								rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, 0, false);
							}
						}
					}

			// Water
			} else if (position == 6) {

					// Both water values come from the first row of the water cursor.
					if (mCursorWater.moveToFirst()) {
						FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.WATER mCursorWater.moveToFirst()");

						int ci = mCursorWater.getColumnIndex("summary");
						water = mCursorWater.getString(ci) == null ? "\u221e" : mCursorWater.getString(ci);

						ci = mCursorWater.getColumnIndex("goal");
						water_goal = mCursorWater.getString(ci) == null ? "\u221e"
								: mCursorWater.getString(ci);

					}
					FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.WATER water = " + water + " water_goal = " + water_goal);

					rv.setImageViewResource(R.id.stackWidgetItemPicture, pref.categoriesImages().get(position));
					// pref.volumeInOz picks the unit for the description. The oz legend shows the
					// goal string unformatted, while the ml legend converts the goal with
					// getFormatDoubleToMl.
					if (pref.volumeInOz(mContext)) {
						rv.setTextViewText(R.id.stackWidgetItemDescription, String.format(mContext.getString(R.string.format_water_oz,
								FitItFormats.getFormatDoubleForOz(water, 0, 1))));
					} else {
						rv.setTextViewText(R.id.stackWidgetItemDescription, String.format(mContext.getString(R.string.format_water_ml,
								FitItFormats.getFormatDoubleForMl(water, 0, 1))));
					}

					if (pref.volumeInOz(mContext)) {
						rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
								String.format(mContext.getString(R.string.format_water_oz, water_goal)));
					} else {
						rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
								String.format(mContext.getString(R.string.format_water_ml,
										FitItFormats.getFormatDoubleToMl(water_goal, 0, 1))));
					}

					// In doubles, the total is divided by the fixed constant and then by 1000,
					// multiplied by 100, divided by the goal and truncated to int. The oz or ml
					// preference plays no part in this percentage.
					if (!water.equalsIgnoreCase("\u221e") && !water_goal.equalsIgnoreCase("\u221e")) {
						current_progress = (int) (Double.parseDouble(water) / 0.0295735296875 / 1000 * 100
								/ Double.parseDouble(water_goal));
					}
					rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);

			// Active minutes
			} else if (position == 7) {

					// Item 7 reads activemin from the daily row and activeMinutes from the goals
					// row.
					if (mCursorDaily.moveToFirst()) {
						int ci = mCursorDaily.getColumnIndex("activemin");
						daily_activity_activemin = mCursorDaily.getString(ci) == null ? "\u221e"
								: mCursorDaily.getString(ci);
					}
					if (mCursorDailyActivityGoals.moveToFirst()) {
						int ci = mCursorDailyActivityGoals.getColumnIndex("activeMinutes");
						daily_activity_goals_activemin = mCursorDailyActivityGoals
								.getString(ci) == null ? "\u221e"
										: mCursorDailyActivityGoals.getString(ci);
					}
					FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.ACTIVITY daily_activity_activemin = "
							+ daily_activity_activemin + " daily_activity_goals_activemin = "
							+ daily_activity_goals_activemin);

					rv.setImageViewResource(R.id.stackWidgetItemPicture,
							pref.categoriesImages().get(position));

					// The description and legend pass the raw column text into format_activemin
					// without number formatting.
					rv.setTextViewText(R.id.stackWidgetItemDescription,
							String.format(mContext.getString(R.string.format_activemin, daily_activity_activemin)));
					rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
							String.format(mContext.getString(R.string.format_activemin,
									daily_activity_goals_activemin)));
					// Example: 45 active minutes against a goal of 60 gives 45 * 100 / 60 = 75.
					if (!daily_activity_activemin.equalsIgnoreCase("\u221e")
							&& !daily_activity_goals_activemin.equalsIgnoreCase("\u221e")
							&& Integer.parseInt(daily_activity_goals_activemin) != 0) {
						current_progress = Integer.parseInt(daily_activity_activemin) * 100
								/ Integer.parseInt(daily_activity_goals_activemin);
					}
					rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);

			// Weight
			} else if (position == 8) {

					// The weight and its goal are read first from the body-measurements row.
					if (mCursorBodyMeasurements.moveToFirst()) {
						FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.WEIGHT mCursorBodyMeasurements.moveToFirst()");
						int ci = mCursorBodyMeasurements.getColumnIndex("weight");
						weight_weight = mCursorBodyMeasurements.getString(ci) == null ? "\u221e"
								: mCursorBodyMeasurements.getString(ci);
						ci = mCursorBodyMeasurements.getColumnIndex("goals_weight");
						weight_goals_weight = mCursorBodyMeasurements.getString(ci) == null ? "\u221e"
								: mCursorBodyMeasurements.getString(ci);
					}
					// When the daily cursor has a row, its weight replaces the one just read, and
					// becomes the infinity sign if that column is null. The goal still comes from
					// body measurements.
					if (mCursorDaily.moveToFirst()) {
						int bmi = mCursorDaily.getColumnIndex("weightbmi");
						daily_weight_bmi = mCursorDaily.getString(bmi) == null ? "\u221e"
								: mCursorDaily.getString(bmi);
						int ci = mCursorDaily.getColumnIndex("weight");
						weight_weight = mCursorDaily.getString(ci) == null ? "\u221e"
								: mCursorDaily.getString(ci);
					}
					FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.WEIGHT weight_weight = " + weight_weight
							+ " weight_goals_weight = " + weight_goals_weight + "pref.weightUnit(mContext) = "
							+ pref.weightUnit(mContext));

					rv.setImageViewResource(R.id.stackWidgetItemPicture,
							pref.categoriesImages().get(position));
					// pref.weightInKg chooses the kg or lb format for both the description and the
					// goal legend, and the left legend shows the BMI with one fraction digit.
					rv.setTextViewText(R.id.stackWidgetItemDescription,
							String.format(
									pref.weightInKg(mContext)
											? mContext.getString(R.string.format_weight_kg)
											: mContext.getString(R.string.format_weight_lb),
									FitItFormats.getFormatWeightDouble(mContext, weight_weight, 1, 1)));
					rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_0,
							String.format(mContext.getString(R.string.format_weight_bmi,
									FitItFormats.getFormatDouble(daily_weight_bmi, 1, 1))));
					rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
							String.format(
									pref.weightInKg(mContext)
											? mContext.getString(R.string.format_weight_kg)
											: mContext.getString(R.string.format_weight_lb),
									FitItFormats.getFormatWeightDouble(mContext, weight_goals_weight, 1, 1)));
					// Progress measures closeness to the goal in either direction: the goal minus
					// the absolute distance to it, as a percentage of the goal. Example: a goal of
					// 70 with a weight of 75 gives (70 - 5) * 100 / 70 = 92.86, truncated to 92. A
					// weight of 65 gives the same 92.
					if (!weight_weight.equalsIgnoreCase("\u221e")
							&& !weight_goals_weight.equalsIgnoreCase("\u221e")) {
						current_progress = (int) (((Float.parseFloat(weight_goals_weight)
								- Math.abs(Float.parseFloat(weight_weight) - Float.parseFloat(weight_goals_weight)))
								* 100) / Float.parseFloat(weight_goals_weight));
					}
					rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);

			// Stairs
			} else if (position == 9) {
					// Floors come from the first daily row and the floor goal from the first goals
					// row.
					if (mCursorDaily.moveToFirst()) {
						int floors = mCursorDaily.getColumnIndex("floors");
						daily_activity_floors = mCursorDaily.getString(floors) == null ? "\u221e"
								: mCursorDaily.getString(floors);
					}
					if (mCursorDailyActivityGoals.moveToFirst()) {
						int floors = mCursorDailyActivityGoals.getColumnIndex("floors");
						daily_activity_goals_floors = mCursorDailyActivityGoals
								.getString(floors) == null ? "\u221e"
										: mCursorDailyActivityGoals.getString(floors);
					}
					FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.STAIRS daily_activity_floors = "
							+ daily_activity_floors + " daily_activity_goals_floors = "
							+ daily_activity_goals_floors);

					rv.setImageViewResource(R.id.stackWidgetItemPicture,
							pref.categoriesImages().get(position));
					rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
							String.format(mContext.getString(R.string.format_floors,
									FitItFormats.getFormatInt(daily_activity_goals_floors))));
					// Example: 8 floors against a goal of 10 gives 80. A zero goal leaves the bar
					// at 0.
					if (!daily_activity_floors.equalsIgnoreCase("\u221e")
							&& !daily_activity_goals_floors.equalsIgnoreCase("\u221e")) {
						if (Integer.parseInt(daily_activity_goals_floors) != 0) {
							current_progress = Integer.parseInt(daily_activity_floors) * 100
									/ Integer.parseInt(daily_activity_goals_floors);
						}
					}
					rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);
					rv.setTextViewText(R.id.stackWidgetItemDescription,
							String.format(mContext.getString(R.string.format_floors,
									FitItFormats.getFormatInt(daily_activity_floors))));

			}

			
			FitItErrorLog.Log_d(TAG, "current_progress = " + current_progress);


			// Theme resources come from preferences and are applied after the category branch, so
			// every item built in one pass shares the same backgrounds and text colour.
			int widgetItem_group = pref.getWidgetItemGroupId();
			int widgetItem_groupDescription = pref.getWidgetItemGroupDescriptionId();
			int widget_text_color = pref.getWidgetTextColorId();

			FitItErrorLog.Log_d(TAG,
					"pref.colorScheme(mContext) = " + pref.colorScheme(mContext) + " widget_text_color = "+  widget_text_color );

			rv.setInt(R.id.stackWidgetItem, "setBackgroundResource",
					widgetItem_group);
			rv.setInt(R.id.stackWidgetItem_Group, "setBackgroundResource",
					widgetItem_group);
			rv.setInt(R.id.stackWidgetItem_GroupDescription, "setBackgroundResource",
					widgetItem_groupDescription);
			// The same colour is set on the description, the alarm time and both legends, whether
			// or not they are visible for this item.
			rv.setTextColor(R.id.stackWidgetItemDescription,
					mContext.getResources().getColor(widget_text_color));
			rv.setTextColor(R.id.alarm_time,
					mContext.getResources().getColor(widget_text_color));
			rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_0,
					mContext.getResources().getColor(widget_text_color));
			rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_100,
					mContext.getResources().getColor(widget_text_color));
		}

		return rv;
	}

	/**
	 * Returning null makes the widget host use its default loading view.
	 */
	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	/**
	 * A single view type, because every item inflates widget_item_stackview.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Each position always shows the same category, so the position itself serves as a stable id.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Re-opens all cursors for getViewAt. When wear sync is on, it also pushes formatted summaries
	 * into preferences and then posts the notification.
	 */
	@Override
	public void onDataSetChanged() {

		// The sync flag is only logged here; the wear block below is gated by syncWear instead.
		FitItProPreference pref = new FitItProPreference(mContext);

		FitItErrorLog.Log_d(TAG, "FitItWidgetService: onDataSetChanged pref.sync(mContext) = " + pref.sync(mContext));
		// The cursors of the last pass are closed before they are replaced.
		onDestroy();


			// Each category is a numeric id appended to the provider's base URI, and each query
			// requests all columns with no selection or sort order. A query that returns null
			// leaves its field null, which makes getViewAt log that cursor and skip content for
			// every position.
			Uri uriDevice = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
			100L);
			mCursorDevice = mContext.getContentResolver().query(uriDevice, null, null, null, null);

			Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
					200L);
			mCursorDaily = mContext.getContentResolver().query(uriDaily, null, null, null, null);

			Uri uriDailyActivityGoals = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
					300L);
			mCursorDailyActivityGoals = mContext.getContentResolver().query(uriDailyActivityGoals, null, null, null,
					null);

			Uri uriFoods = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
					500L);
			mCursorFoods = mContext.getContentResolver().query(uriFoods, null, null, null, null);
			Uri uriWater = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
					600L);
			mCursorWater = mContext.getContentResolver().query(uriWater, null, null, null, null);

			Uri uriBodyMeasurements = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
					700L);
			mCursorBodyMeasurements = mContext.getContentResolver().query(uriBodyMeasurements, null, null, null, null);

			Uri uriAlarms = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
					1000L);
			mCursorAlarms = mContext.getContentResolver().query(uriAlarms, null, null, null, null);

		// The wear block reads the same first rows into local variables that shadow the static
		// fields, so nothing here changes what getViewAt displays. Each block runs only when its
		// cursor is non-null and has a row.
		if (pref.syncWear(mContext)) {
			if (mCursorWater != null && mCursorWater.moveToFirst()) {
				int ci = mCursorWater.getColumnIndex("summary");
				String summary = mCursorWater.getString(ci) == null ? "\u221e"
						: mCursorWater.getString(ci);
					
					// The water total is formatted for ounces or millilitres in the same way as
					// item 6.
					if (pref.volumeInOz(mContext)) {
						pref.wearWater(mContext, String.format(mContext.getString(R.string.format_water_oz,
								FitItFormats.getFormatDoubleForOz(summary, 0, 1))));
					} else {
						pref.wearWater(mContext, String.format(mContext.getString(R.string.format_water_ml,
								FitItFormats.getFormatDoubleForMl(summary, 0, 1))));
					}

				int goal = mCursorWater.getColumnIndex("goal");
				String summary_goal = mCursorWater.getString(goal) == null ? "\u221e"
						: mCursorWater.getString(goal);
				if (pref.volumeInOz(mContext)) {
					pref.wearWaterGoal(mContext,
							String.format(mContext.getString(R.string.format_water_oz, summary_goal)));
				} else {
					pref.wearWaterGoal(mContext, String.format(mContext.getString(R.string.format_water_ml,
							FitItFormats.getFormatDoubleToMl(summary_goal, 0, 1))));
				}
			}
			// wearScaleBattery and wearBattery receive the same battery column value. The device
			// version is also stored, because showNotification derives its small icon from it.
			if (mCursorDevice != null && mCursorDevice.moveToFirst()) {
				// Get the index
				int scalebattery = mCursorDevice.getColumnIndex("battery");
				String device_scale_battery = mCursorDevice.getString(scalebattery);
				pref.wearScaleBattery(mContext, device_scale_battery);

				int battery = mCursorDevice.getColumnIndex("battery");
				String device_battery = mCursorDevice.getString(battery);
				pref.wearBattery(mContext, device_battery);

				int deviceversion = mCursorDevice.getColumnIndex("deviceversion");
				String device_deviceversion = mCursorDevice.getString(deviceversion);
				pref.wearDevice(mContext, device_deviceversion);

			}
			// Each daily column becomes the infinity sign when null, before it is formatted into
			// its wear preference.
			if (mCursorDaily != null && mCursorDaily.moveToFirst()) {
				int ci = mCursorDaily.getColumnIndex("activemin");
				String summary = mCursorDaily.getString(ci) == null ? "\u221e"
						: mCursorDaily.getString(ci);
					pref.wearActivity(mContext,
							String.format(mContext.getString(R.string.format_activemin, summary)));

				// The wear weight comes from the daily row only; its goal is taken from the
				// body-measurements block below.
				int weight = mCursorDaily.getColumnIndex("weight");
				String weight_weight = mCursorDaily.getString(weight) == null ? "\u221e"
						: mCursorDaily.getString(weight);
					pref.wearWeight(mContext,
							String.format(
									pref.weightInKg(mContext)
											? mContext.getString(R.string.format_weight_kg)
											: mContext.getString(R.string.format_weight_lb),
									FitItFormats.getFormatWeightDouble(mContext, weight_weight, 1, 1)));

				int calories = mCursorDaily.getColumnIndex("calories");
				String daily_activity_calories = mCursorDaily.getString(calories) == null ? "\u221e"
						: mCursorDaily.getString(calories);
					pref.wearCalories(mContext, String.format(mContext.getString(R.string.format_calories2,
							FitItFormats.getFormatDouble(daily_activity_calories))));

				int di = mCursorDaily.getColumnIndex("distance");
				String daily_activity_distance = mCursorDaily.getString(di) == null ? "\u221e"
						: mCursorDaily.getString(di);
					pref.wearDistance(mContext, String.format(mContext.getString(R.string.format_distance2,
							FitItFormats.getFormatDistanceDouble(mContext, daily_activity_distance, 1, 2),
							pref.distanceInKm(mContext) ? mContext.getString(R.string.unit_km)
									: mContext.getString(R.string.unit_ml))));

				int ci_minasleep = mCursorDaily.getColumnIndex("minasleep");
				String daily_sleep_minasleep = mCursorDaily.getString(ci_minasleep) == null ? "\u221e"
						: mCursorDaily.getString(ci_minasleep);
				
					pref.wearSleep(mContext,
							FitItFormats.formatSleepTimeSW2(mContext, daily_sleep_minasleep));

				int ci_awakecount = mCursorDaily.getColumnIndex("awakecount");
				String daily_sleep_awakecount = mCursorDaily.getString(ci_awakecount) == null ? "\u221e"
						: mCursorDaily.getString(ci_awakecount);
					pref.wearSleepWakeTimes(mContext,
							String.format(mContext.getString(R.string.unit_awake), daily_sleep_awakecount));

				int steps = mCursorDaily.getColumnIndex("steps");
				String daily_activity_steps = mCursorDaily.getString(steps) == null ? "\u221e"
						: mCursorDaily.getString(steps);
					pref.wearSteps(mContext, String.format(mContext.getString(R.string.format_step_short,
							FitItFormats.getFormatInt(daily_activity_steps))));

				int floors = mCursorDaily.getColumnIndex("floors");
				String daily_activity_floors = mCursorDaily.getString(floors) == null ? "\u221e"
						: mCursorDaily.getString(floors);
					pref.wearFloors(mContext, String.format(mContext.getString(R.string.format_floors,
							FitItFormats.getFormatInt(daily_activity_floors))));

			}
			// Goal texts use the same formats and units as the widget legends for active minutes,
			// calories, distance and steps.
			if (mCursorDailyActivityGoals != null && mCursorDailyActivityGoals.moveToFirst()) {
				int ci = mCursorDailyActivityGoals.getColumnIndex("activeMinutes");
				String summary = mCursorDailyActivityGoals.getString(ci) == null ? "\u221e"
						: mCursorDailyActivityGoals.getString(ci);
					pref.wearActivityGoal(mContext,
							String.format(mContext.getString(R.string.format_activemin, summary)));

				int calories = mCursorDailyActivityGoals.getColumnIndex("caloriesOut");
				String daily_activity_goals_caloriesout = mCursorDailyActivityGoals
						.getString(calories) == null ? "\u221e"
								: mCursorDailyActivityGoals.getString(calories);
					pref.wearCaloriesGoal(mContext,
							String.format(mContext.getString(R.string.format_calories_unit,
									FitItFormats.getFormatDouble(daily_activity_goals_caloriesout))));

				int di = mCursorDailyActivityGoals.getColumnIndex("distance");
				String daily_activity_goals_distance = mCursorDailyActivityGoals
						.getString(di) == null ? "\u221e"
								: mCursorDailyActivityGoals.getString(di);
					pref.wearDistanceGoal(mContext,
							String.format(mContext.getString(R.string.format_distance_unit,
									FitItFormats.getFormatDistanceDouble(mContext, daily_activity_goals_distance, 1,
											2),
									pref.distanceInKm(mContext) ? mContext.getString(R.string.unit_km)
											: mContext.getString(R.string.unit_ml))));

				int steps = mCursorDailyActivityGoals.getColumnIndex("steps");
				String daily_activity_goals_steps = mCursorDailyActivityGoals.getString(steps) == null ? "\u221e"
						: mCursorDailyActivityGoals.getString(steps);
					pref.wearStepsGoal(mContext, String.format(mContext.getString(R.string.format_step_short,
							FitItFormats.getFormatInt(daily_activity_goals_steps))));

			}
			// Calories eaten and the calorie goal are stored as whole-number texts formatted by
			// getFormatInt.
			if (mCursorFoods != null && mCursorFoods.moveToFirst()) {
				int ci = mCursorFoods.getColumnIndex("summary_calories");
				String summary = mCursorFoods.getString(ci) == null ? "\u221e"
						: mCursorFoods.getString(ci);
					pref.wearCaloriesIn(mContext, String.format(mContext.getString(R.string.food_goals_calories2,
							FitItFormats.getFormatInt(summary))));

				int goal = mCursorFoods.getColumnIndex("goals_calories");
				String summary_goal = mCursorFoods.getString(goal) == null ? "\u221e"
						: mCursorFoods.getString(goal);
					pref.wearCaloriesInGoal(mContext,
							String.format(mContext.getString(R.string.format_calories_unit,
									FitItFormats.getFormatInt(summary_goal))));

			}
			// The weight goal uses the same kg or lb format as the weight values above.
			if (mCursorBodyMeasurements != null && mCursorBodyMeasurements.moveToFirst()) {
				int ci = mCursorBodyMeasurements.getColumnIndex("goals_weight");
				String summary = mCursorBodyMeasurements.getString(ci) == null ? "\u221e"
						: mCursorBodyMeasurements.getString(ci);
					pref.wearWeightGoal(mContext,
							String.format(
									pref.weightInKg(mContext)
											? mContext.getString(R.string.format_weight_kg)
											: mContext.getString(R.string.format_weight_lb),
									FitItFormats.getFormatWeightDouble(mContext, summary, 1, 1)));
			}

			// Called last, after every wear setter above, because showNotification reads the
			// device, battery and steps texts back from preferences.
			showNotification();
		}

	}

	/**
	 * Builds a group-summary notification with a fixed id of 1, so each call replaces the previous
	 * notification rather than adding another.
	 */
	void showNotification() {
		
		FitItProPreference pref = new FitItProPreference(mContext);

        String GROUP_KEY_FITITPRO = "group_key_fititpro";
        int notificationId = 1;

        // The large icon is decoded from an app drawable on every call.
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fititwear_lg);

        // Two format_wear strings joined by " / ": one pairs a device label with the stored device
        // text, the other a battery label with the stored battery text.
        String contentText =
                String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.device1_image),pref.wearDevice(mContext)) + " / " +
                        String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.battery1_image),pref.wearBattery(mContext));

        // The small icon is the device image for Medium or High battery, battery_low for Low, and
        // battery_empty for any other text.
        int smallIcon = pref.deviceVersionImage(pref.wearDevice(mContext));
        if(pref.wearBattery(mContext).equalsIgnoreCase("Medium")){
            smallIcon = pref.deviceVersionImage(pref.wearDevice(mContext));
        } else if (pref.wearBattery(mContext).equalsIgnoreCase("High")) {
            smallIcon = pref.deviceVersionImage(pref.wearDevice(mContext));
        } else if (pref.wearBattery(mContext).equalsIgnoreCase("Low")) {
            smallIcon = R.drawable.battery_low;
        }  else {
            smallIcon = R.drawable.battery_empty;
        }

        // The expanded inbox style carries the title and the same summary text; extra lines are
        // appended below.
        NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle()
                .setBigContentTitle(mContext.getString(R.string.wear_title))
                .setSummaryText(contentText);
        
		        // A steps line is added only when the stack view or steps display is enabled and
		        // pref.wearStepsChanged reports a change; otherwise the expanded view shows only
		        // the title and summary.
		        if (pref.StackViewShown(mContext) || pref.StepsShown(mContext)) {
                    if (pref.wearStepsChanged(mContext)) {
                        st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.steps), pref.wearSteps(mContext)));
                    }
                }


        // Build the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setContentTitle(mContext.getString(R.string.wear_title))
                .setContentText(contentText)
                .setStyle(st)
                .setGroup(GROUP_KEY_FITITPRO)
                .setGroupSummary(true);

        // NotificationManagerCompat posts the notification through the platform's notification
        // service.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // Issue the notification
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}

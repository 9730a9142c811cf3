/*
 * Builds the widget's collection rows from two content-provider queries, one for device rows and
 * one for alarm rows, and, when wear sync is on, posts a notification from values it stores in
 * preferences. onDataSetChanged closes the old cursors through onDestroy and queries both again.
 * getViewAt then reads the device cursor by position and scans the whole alarm cursor for each
 * TRACKER row. getCount can open the device cursor on its own if no refresh has run yet. The two
 * cursors are the shared state, and onDestroy closes them.
 */
package com.dallerex.fititwear;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.appwidget.AppWidgetManager.INVALID_APPWIDGET_ID;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
 * StackRemoteViewsFactory.
 * Provides remote views to be put into a collectionView from a RemoteViewsService.RemoteViewsFactory.
 */
class StackRemoteDeviceViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "FitItProWidgetServiceDevice";

    private Context mContext = null;
    /**
     * Filled either by onDataSetChanged, with a TRACKER filter, or lazily by getCount, without
     * one; getViewAt reads it by row position.
     */
    private Cursor mCursorDevice = null;
    /**
     * Only onDataSetChanged fills this; getViewAt scans all of its rows for every TRACKER device
     * row, whatever the position.
     */
    private Cursor mCursorAlarms = null;
    private int mAppWidgetId = INVALID_APPWIDGET_ID;

    /**
     * Constructor.
     * Stores the context and the widget id passed in the intent.
     */
    public StackRemoteDeviceViewsFactory(Context context, Intent intent) {
        mContext = context;
        // When the intent lacks the extra, the id stays INVALID_APPWIDGET_ID.
        mAppWidgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, INVALID_APPWIDGET_ID);
    }

    public void onCreate() {
    }

    /**
     * onDestroy
     * Closes the open cursors.
     */
    public void onDestroy() {
        if (mCursorDevice != null) {
            // The fields still point at the closed cursors afterwards, and getViewAt checks
            // isClosed to detect this state.
            mCursorDevice.close();
        }
        if (mCursorAlarms != null) {
            mCursorAlarms.close();
        }
    }

    /**
     * getCount
     * @return the number of devices, or 1 if the device query failed
     */
    public int getCount() {
        // Runs only if getCount comes before any refresh; this query has no type selection, so it
        // can count non-TRACKER rows that a refreshed cursor would exclude.
        if (mCursorDevice == null) {
            final Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 100L);
            mCursorDevice = mContext.getContentResolver().query(uri, null, null, null, null);
        }
        // A failed query (null) still reports one row, which getViewAt then returns as the bare
        // layout because its cursor is null.
        return (mCursorDevice == null) ? 1 : mCursorDevice.getCount();
    }

    /**
     * getViewAt
     * Constructs the  remote views object based on a position in the database.
     *
     * @param position to the item in the collection view
     * @return the appropriate remote view object
     */
    public RemoteViews getViewAt(int position) {
        FitItErrorLog.Log_d(TAG, "getViewAt() mContext.getPackageName() = " + mContext.getPackageName() + " position = " + position);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
        final FitItProPreference pref = new FitItProPreference(mContext);

        // With no cursor, everything below is skipped, including colors and the click fill-in
        // intent, so the row keeps only its layout defaults.
        if (mCursorDevice == null) {
            Log.e(TAG, "mCursorDevice == null");
        } else {
            // A closed cursor is replaced by a full refresh, which also requeries alarms and may
            // post the wear notification.
            if (mCursorDevice.isClosed()) {
                onDataSetChanged();
            }
            // A position past the last row skips the device fields, but the colors and click
            // intent below are still applied.
            if (mCursorDevice.moveToPosition(position)) {

                final String device_battery = mCursorDevice.getString(mCursorDevice.getColumnIndex("battery"));
                mCursorDevice.getString(mCursorDevice.getColumnIndex("id"));
                final String device_lastsynctime = mCursorDevice.getString(mCursorDevice.getColumnIndex("lastsynctime"));
                String device_type = mCursorDevice.getString(mCursorDevice.getColumnIndex("type"));
                final String device_deviceversion = mCursorDevice.getString(mCursorDevice.getColumnIndex("deviceversion"));
                FitItErrorLog.Log_d(TAG, "device_deviceversion = " + device_deviceversion + " mCursorDevice.Count() = " + mCursorDevice.getCount() + " device_lastsynctime = " + device_lastsynctime + " device_type = " + device_type);

                rv.setImageViewResource(R.id.stackWidgetItemPicture, pref.deviceVersionImage(device_deviceversion));
                rv.setTextViewText(R.id.stackWidgetItemDescription, FitItFormats.getSyncTime(mContext, device_lastsynctime));
                // Device rows show no progress bar, so it is hidden along with its legends further
                // down.
                rv.setViewVisibility(R.id.stackWidgetItemProgressBar, View.GONE);

                rv.setViewVisibility(R.id.battery, View.VISIBLE);

                // Case-insensitive matching: "HIGH" shows the full icon, while any other text,
                // such as "Empty", falls to the empty icon; only one indicator is made visible
                // here.
                if (device_battery.equalsIgnoreCase("Medium")) {
                    rv.setViewVisibility(R.id.battery_med, View.VISIBLE);
                } else if (device_battery.equalsIgnoreCase("High")) {
                    rv.setViewVisibility(R.id.battery_full, View.VISIBLE);
                } else if (device_battery.equalsIgnoreCase("Low")) {
                    rv.setViewVisibility(R.id.battery_low, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.battery_empty, View.VISIBLE);
                }

                // A null type counts as a tracker, so such rows still get the alarm section.
                if (device_type == null) {
                    device_type = "TRACKER";
                }

                // Both alarm views start hidden, so a row whose type is not TRACKER shows no alarm
                // at all.
                rv.setViewVisibility(R.id.alarm_on, View.GONE);
                rv.setViewVisibility(R.id.alarm_time, View.GONE);

                if (device_type.equalsIgnoreCase("TRACKER")) {
                    Boolean alarmEnabled = false;
                    String alarmNext = null;

                    // An alarm counts only when both enabled and syncedtodevice equal "1";
                    // nearestAlarm receives the best time so far (null on the first match) and the
                    // candidate, and its result is carried forward, so with two matches the second
                    // call compares against the first result.
                    if (mCursorAlarms.moveToFirst()) {
                        do {
                            final String alarm_enabled = mCursorAlarms.getString(mCursorAlarms.getColumnIndex("enabled"));
                            final String alarm_syncedToDevice = mCursorAlarms.getString(mCursorAlarms.getColumnIndex("syncedtodevice"));
                            final String alarm_time = mCursorAlarms.getString(mCursorAlarms.getColumnIndex("time"));

                            final String alarm_weekdays = mCursorAlarms.getString(mCursorAlarms.getColumnIndex("weekdays"));
                            if ((alarm_enabled.equalsIgnoreCase("1")) && (alarm_syncedToDevice.equalsIgnoreCase("1"))) {
                                alarmEnabled = true;
                                alarmNext = FitItFormats.nearestAlarm(mContext, alarmNext, alarm_time, alarm_weekdays);
                            }

                        } while (mCursorAlarms.moveToNext());
                    }
                    // For trackers the icon is always shown; whether any alarm qualified picks the
                    // image and whether the time text appears.
                    rv.setViewVisibility(R.id.alarm_on, View.VISIBLE);
                    if (alarmEnabled) {
                        rv.setImageViewResource(R.id.alarm_on, R.drawable.alarm);
                        rv.setViewVisibility(R.id.alarm_time, View.VISIBLE);
                        rv.setTextViewText(R.id.alarm_time, FitItFormats.formatTime(mContext, alarmNext));
                    } else {
                        rv.setImageViewResource(R.id.alarm_on, R.drawable.alarm_none);
                    }
                }

                rv.setViewVisibility(R.id.stackWidgetItemProgressBarLegend_0, View.GONE);
                rv.setViewVisibility(R.id.stackWidgetItemProgressBarLegend_100, View.GONE);

            }
            // These are resource ids from preferences; the colors are resolved from them below
            // with getColor.
            int widgetItem_group = pref.getWidgetItemGroupId();
            int widgetItem_groupDescription = pref.getWidgetItemGroupDescriptionId();
            int widget_text_color = pref.getWidgetTextColorId();
            FitItErrorLog.Log_d(TAG, "pref.colorScheme(mContext) = " + pref.colorScheme(mContext) + " widget_text_color = " + widget_text_color);

            rv.setInt(R.id.WidgetItem, "setBackgroundResource", widgetItem_group);
            rv.setInt(R.id.widgetItem_Group, "setBackgroundResource", widgetItem_group);
            rv.setInt(R.id.widgetItem_GroupDescription, "setBackgroundResource", widgetItem_groupDescription);
            rv.setTextColor(R.id.stackWidgetItemDescription, mContext.getResources().getColor(widget_text_color));
            rv.setTextColor(R.id.alarm_time, mContext.getResources().getColor(widget_text_color));
            rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_0, mContext.getResources().getColor(widget_text_color));
            rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_100, mContext.getResources().getColor(widget_text_color));

            // Set the click intents so widget items will launch the app/intent
            Intent fillInIntent = new Intent();
            rv.setOnClickFillInIntent(R.id.WidgetItem, fillInIntent);
        }
        return rv;
    }

    /**
     * getLoadingView
     * Can work as placeholder while fetching data from database, by default, framework will
     * provide a default loading view.
     *
     * @return Remote View representing the loading view
     */
    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the framework use its default loading view.
        return null;
    }

    /**
     * Returns the number of types of views, which will always be 1.
     */
    @Override
    public int getViewTypeCount() {
        // Every row inflates the same widget_item layout, matching this count of 1.
        return 1;
    }

    /**
     * Returns the position as the ID of the item.
     */
    @Override
    public long getItemId(int position) {

        // The position itself serves as the item id.
        return position;
    }

    /**
     * Since IDs are stable, sets this true to avoid a unnecessary reload of the widget.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * onDataSetChanged
     * Triggered every time some data bound to the  widget changes. Bound data includes
     * things like the position of the appwidget on the screen (which is width and height aware),
     * and the actual contents to be put in the widget items' views.
     */
    public void onDataSetChanged() {

        final FitItProPreference pref = new FitItProPreference(mContext);
        FitItErrorLog.Log_d(TAG, "onDataSetChanged  pref.sync(mContext) = " + pref.sync(mContext));
        // The cursors of the last pass are closed before they are replaced.
        onDestroy();

        // Restricts the device cursor to TRACKER rows, so positions in getViewAt index trackers
        // only.
        final String selection = "type = 'TRACKER'";
        Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 100L);
        mCursorDevice = mContext.getContentResolver().query(uri, null, selection, null, null);

        uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 1000L);
        mCursorAlarms = mContext.getContentResolver().query(uri, null, null, null, null);


        // Battery and version come from the first tracker row and are written to preferences
        // before showNotification runs, because the notification reads them back from preferences
        // rather than from the cursor.
        if (pref.syncWear(mContext)) {
            if (mCursorDevice != null && mCursorDevice.moveToFirst()) {
                final String device_battery = mCursorDevice.getString(mCursorDevice.getColumnIndex("battery"));
                pref.wearBattery(mContext, device_battery);
                final String device_deviceversion = mCursorDevice.getString(mCursorDevice.getColumnIndex("deviceversion"));
                pref.wearDevice(mContext, device_deviceversion);
            }

            showNotification();
        }
    }

    /**
     * Builds one grouped summary notification from stored wear values: a content line with device
     * and battery, an inbox line for each shown metric that changed, and a small icon chosen by
     * battery level.
     */
    void showNotification() {
        final FitItProPreference pref = new FitItProPreference(mContext);
        final String GROUP_KEY_FITITPRO = "group_key_fititpro";
        // A fixed id means each call replaces the previous notification instead of adding another.
        int notificationId = 1;
        int smallIcon;

        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.fititwear_lg);
        // Two format_wear pieces joined by " / ", the first for the stored device version and the
        // second for the stored battery text.
        String contentText = String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.device1_image), pref.wearDevice(mContext)) + " / "
                + String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.battery1_image), pref.wearBattery(mContext));


        pref.deviceVersionImage(pref.wearDevice(mContext));

        // Medium and High battery use the device image as the small icon; Low uses the low-battery
        // drawable and any other value the empty one, mirroring the widget's battery mapping.
        if (pref.wearBattery(mContext).equalsIgnoreCase("Medium")) {
            smallIcon = pref.deviceVersionImage(pref.wearDevice(mContext));
        } else if (pref.wearBattery(mContext).equalsIgnoreCase("High")) {
            smallIcon = pref.deviceVersionImage(pref.wearDevice(mContext));
        } else if (pref.wearBattery(mContext).equalsIgnoreCase("Low")) {
            smallIcon = R.drawable.battery_low;
        } else {
            smallIcon = R.drawable.battery_empty;
        }

        // Inbox style: one line per changed value that is shown, with the summary text for the expanded notification.
        NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle()
                .setBigContentTitle(mContext.getString(R.string.wear_title))
                .setSummaryText(contentText);

        // Each metric line is added only when its stored value changed and either the stack view
        // or that metric is shown, so an unchanged metric leaves no line.
        if ((pref.StackViewShown(mContext) || pref.StepsShown(mContext)) && pref.wearStepsChanged(mContext))
            st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.steps), pref.wearSteps(mContext)));
        if ((pref.StackViewShown(mContext) || pref.DistanceShown(mContext)) && pref.wearDistanceChanged(mContext))
            st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.distance), pref.wearDistance(mContext)));
        if ((pref.StackViewShown(mContext) || pref.CaloriesShown(mContext)) && pref.wearCaloriesChanged(mContext))
            st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.calories), pref.wearCalories(mContext)));
        if ((pref.StackViewShown(mContext) || pref.ActivityShown(mContext)) && pref.wearActivityChanged(mContext))
            st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.active), pref.wearActivity(mContext)));
        if ((pref.StackViewShown(mContext) || pref.WaterShown(mContext)) && pref.wearWaterChanged(mContext))
            st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.water), pref.wearWater(mContext)));
        if ((pref.StackViewShown(mContext) || pref.StairsShown(mContext)) && pref.wearFloorsChanged(mContext))
            st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.stairs), pref.wearFloors(mContext)));

        // With setGroup and setGroupSummary(true), this notification acts as the summary of its
        // group.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(mContext.getString(R.string.wear_title))
                        .setContentText(contentText)
                        .setStyle(st)
                        .setGroup(GROUP_KEY_FITITPRO)
                        .setGroupSummary(true);
        // NotificationManagerCompat wraps the platform notification service for this context.
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(mContext);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}

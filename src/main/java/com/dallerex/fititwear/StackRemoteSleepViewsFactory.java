/*
 * Supplies the rows of a home-screen collection widget from the daily table of the app's content
 * provider. Each row is drawn as a sleep summary: minutes asleep, awake count, an efficiency bar,
 * and start and finish legends. getCount opens the cursor lazily, and getViewAt always reads the
 * first row whatever the position. onDataSetChanged closes and re-queries the cursor. When wear
 * sync is on, it stores the formatted sleep time and wake count in the preferences before
 * showNotification posts the grouped summary. onDestroy closes the shared cursor, and getViewAt
 * re-queries when it finds it closed.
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
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dallerex.fititwear.preferences.FitItProPreference;
import com.dallerex.fititwear.utils.FitItErrorLog;
import com.dallerex.fititwear.utils.FitItFormats;

class StackRemoteSleepViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "FitItProWidgetServiceSleep";

    private Context mContext = null;
    /**
     * Shared by every view call: getCount opens it on first use, onDataSetChanged replaces it, and
     * onDestroy closes it.
     */
    private Cursor mCursorDaily = null;

    /**
     * Read from the launching intent; it stays INVALID_APPWIDGET_ID when the extra is absent.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public StackRemoteSleepViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // The cursor is closed but the field keeps its reference, so getViewAt finds a closed
        // cursor and re-queries through onDataSetChanged.
        if (mCursorDaily != null) {
            mCursorDaily.close();
        }
    }

    @Override
    public int getCount() {
        // The query has no selection, so the count is the number of rows in the whole daily table,
        // the same set onDataSetChanged later opens.
        if(mCursorDaily == null){
            // 200 selects the daily table in the content provider
            Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
            mCursorDaily = mContext.getContentResolver().query(uriDaily, null, null, null, null);
        }
        // A failed query still reports one row, which getViewAt returns as the bare widget_item
        // layout.
        return (mCursorDaily == null ? 1 : mCursorDaily.getCount());
    }

    @Override
    public RemoteViews getViewAt(int position) {
        FitItProPreference pref = new FitItProPreference(mContext);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);

            // Each field starts as the infinity sign, which marks a missing value both when no row
            // exists and when a column is null; efficiency is compared against it below.
            String daily_sleep_minasleep = "\u221e";
            String daily_sleep_awakecount = "\u221e";
            String daily_sleep_efficiency = "\u221e";
            String daily_sleep_starttime = "\u221e";
            String daily_sleep_timeinbed = "\u221e";

            if (mCursorDaily == null) {
                Log.e(TAG, "mCursorDaily == null");
            } else {
                // A closed cursor is replaced before it is read; onDataSetChanged also reruns the
                // wear sync and may post the notification again.
                if (mCursorDaily.isClosed()) {
                    onDataSetChanged();
                }
                // Every position is drawn from the first row, so with several daily rows each item
                // shows the same values; an empty table leaves the infinity placeholders in place.
                if (mCursorDaily.moveToFirst()) {
                    int index = mCursorDaily.getColumnIndex("minasleep");
                    // The column is read twice, once for the null check and once for the value; a
                    // null column becomes the infinity sign.
                    daily_sleep_minasleep = (mCursorDaily.getString(index) == null) ? "\u221e" : mCursorDaily.getString(index);

                    index = mCursorDaily.getColumnIndex("awakecount");
                    daily_sleep_awakecount = (mCursorDaily.getString(index) == null) ? "\u221e" : mCursorDaily.getString(index);

                    index = mCursorDaily.getColumnIndex("efficiency");
                    daily_sleep_efficiency = (mCursorDaily.getString(index) == null) ? "\u221e" : mCursorDaily.getString(index);

                    index = mCursorDaily.getColumnIndex("startime");
                    daily_sleep_starttime = (mCursorDaily.getString(index) == null) ? "\u221e" : mCursorDaily.getString(index);

                    index = mCursorDaily.getColumnIndex("timebed");
                    daily_sleep_timeinbed = (mCursorDaily.getString(index) == null) ? "\u221e" : mCursorDaily.getString(index);
                }
                // The picture is the fifth entry of the preference helper's category image list
                // and is set even when no row was found.
                rv.setImageViewResource(R.id.stackWidgetItemPicture, pref.categoriesImages().get(4));
                // The description joins the formatted sleep time with the awake count placed into
                // the unit_awake format string.
                rv.setTextViewText(R.id.stackWidgetItemDescription, FitItFormats.formatSleepTime(mContext, daily_sleep_minasleep) + " " + String.format(mContext.getString(R.string.unit_awake), daily_sleep_awakecount));
                // Efficiency is parsed as a whole percentage of a 100 maximum, so "85" fills the
                // bar to 85 of 100; the placeholder gives an empty bar.
                if (!daily_sleep_efficiency.equalsIgnoreCase("\u221e")) {
                    rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, Integer.parseInt(daily_sleep_efficiency), false);
                }else{
                    rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, 0, false);
                }

                // Both legends are computed by FitItFormats: the start from the startime column,
                // and the finish from startime together with timebed.
                rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_0, FitItFormats.getSleepStartTime(mContext, daily_sleep_starttime));
                rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, FitItFormats.getSleepFinishTime(mContext, daily_sleep_starttime, daily_sleep_timeinbed));

                    // Background and colour resource ids come from the preference helper's current
                    // scheme; getColor turns the colour id into the value used for all four texts.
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

            // An empty fill-in intent makes the whole item clickable while adding no extras to the
            // click.
            Intent fillInIntent = new Intent();

            rv.setOnClickFillInIntent(R.id.WidgetItem, fillInIntent);
            }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view while rows are built.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as item ids, and hasStableIds reports them as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        FitItProPreference pref = new FitItProPreference(mContext);

        FitItErrorLog.Log_d(TAG, "onDataSetChanged " + " pref.sync(mContext) = " + pref.sync(mContext));
        // The cursors of the last pass are closed before they are replaced.
        onDestroy();

        String daily_sleep_minasleep;
        String daily_sleep_awakecount;
        Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
        // With no selection, the cursor again covers the whole daily table, matching what getCount
        // opened.
        mCursorDaily = mContext.getContentResolver().query(uriDaily, null, null, null, null);
        // With wear sync off, the cursor is still refreshed for the widget, but no preference is
        // written and no notification is posted.
        if (pref.syncWear(mContext)) {
            // An empty result keeps the previously stored wear sleep values, and the notification
            // below is still posted.
            if (mCursorDaily != null && mCursorDaily.moveToFirst()) {
                int index;
                    index = mCursorDaily.getColumnIndex("minasleep");
                    daily_sleep_minasleep = (mCursorDaily.getString(index) == null) ? "\u221e" : mCursorDaily.getString(index);
                    // The result of formatSleepTimeSW2 is stored for wear use; the log line below
                    // formats it a second time only to print it.
                    pref.wearSleep(mContext, FitItFormats.formatSleepTimeSW2(mContext, daily_sleep_minasleep));
                    FitItErrorLog.Log_d(TAG, "onDataSetChanged() FitItFormats formatSleepTimeSW2(mContext, daily_sleep_minasleep) = " + FitItFormats.formatSleepTimeSW2(mContext, daily_sleep_minasleep));

                    index = mCursorDaily.getColumnIndex("awakecount");
                    daily_sleep_awakecount = (mCursorDaily.getString(index) == null) ? "\u221e" : mCursorDaily.getString(index);
                    // The awake count is stored already placed into the unit_awake format, for
                    // example with a count of 3 in place of its argument.
                    pref.wearSleepWakeTimes(mContext, String.format(mContext.getString(R.string.unit_awake), daily_sleep_awakecount));

            }
            // The notification is posted only after both sleep values are stored, and it is posted
            // even when the cursor was empty.
            showNotification();
        }
    }

    /**
     * Builds the same summary notification as the scale factory's showNotification, reading only
     * stored preference values and posting under id 1 with the same group key, so a post from
     * either factory replaces the last one.
     */
    void showNotification() {
        FitItProPreference pref = new FitItProPreference(mContext);

        int notificationId = 1;
        String GROUP_KEY_FITITPRO = "group_key_fititpro";

        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fititwear_lg);

        String contentText = String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.device1_image), pref.wearDevice(mContext))
                + " / " + String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.battery1_image), pref.wearBattery(mContext));
        // For Medium and High the connected device's image is kept; for Low, or any other level, a
        // battery warning icon (battery_low or battery_empty) replaces it.
        int smallIcon = pref.deviceVersionImage(pref.wearDevice(mContext));
        if (pref.wearBattery(mContext).equalsIgnoreCase("Medium")) {
            smallIcon = pref.deviceVersionImage(pref.wearDevice(mContext));
        } else if (pref.wearBattery(mContext).equalsIgnoreCase("High")) {
            smallIcon = pref.deviceVersionImage(pref.wearDevice(mContext));
        } else if (pref.wearBattery(mContext).equalsIgnoreCase("Low")) {
            smallIcon = R.drawable.battery_low;
        } else {
            smallIcon = R.drawable.battery_empty;
        }

        NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle()
                .setBigContentTitle(mContext.getString(R.string.wear_title))
                .setSummaryText(contentText);

        // A metric line is added only when that metric, or the stack view, is shown and its stored
        // value is flagged as changed. Lines keep the order steps, distance, calories, active,
        // water, stairs.
        if (pref.StackViewShown(mContext) || pref.StepsShown(mContext)) {
            if (pref.wearStepsChanged(mContext)) {
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.steps), pref.wearSteps(mContext)));
            }
        }
        if (pref.StackViewShown(mContext) || pref.DistanceShown(mContext)) {
            if (pref.wearDistanceChanged(mContext)) {
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.distance), pref.wearDistance(mContext)));
            }
        }
        if (pref.StackViewShown(mContext) || pref.CaloriesShown(mContext)) {
            if (pref.wearCaloriesChanged(mContext)) {
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.calories), pref.wearCalories(mContext)));
            }
        }
        if (pref.StackViewShown(mContext) || pref.ActivityShown(mContext)) {
            if (pref.wearActivityChanged(mContext)) {
            st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.active), pref.wearActivity(mContext)));
        }
        }
        if (pref.StackViewShown(mContext) || pref.WaterShown(mContext)) {
            if (pref.wearWaterChanged(mContext)) {
            st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.water), pref.wearWater(mContext)));
        }
        }
        if (pref.StackViewShown(mContext) || pref.StairsShown(mContext)) {
            if (pref.wearFloorsChanged(mContext)) {
            st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.stairs), pref.wearFloors(mContext)));
        }
        }

        // Build the grouped summary notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(smallIcon)
                .setLargeIcon(bitmap)
                .setContentTitle(mContext.getString(R.string.wear_title))
                .setContentText(contentText)
                .setStyle(st)
                .setGroup(GROUP_KEY_FITITPRO)
                .setGroupSummary(true);

        // Issue the notification with notification manager.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // Posting under an existing id updates that notification in place instead of adding
        // another.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}

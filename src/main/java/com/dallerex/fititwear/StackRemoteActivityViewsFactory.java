/*
 * Supplies a stack widget with item views for the day's active minutes and, on each refresh, posts
 * the latest wear figures in a notification. The widget host calls onDataSetChanged, which reopens
 * two cursors from FitItProDataContentProvider: the daily row (id 200) and the daily goals row (id
 * 300). getCount and getViewAt then read the first row of each. The two cursors are the shared
 * state, and onDataSetChanged calls onDestroy first so only the newest pair stays open. When wear
 * sync is on in preferences, the refresh also stores formatted values there, and showNotification
 * builds a grouped summary notification from them.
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

// Widget service data provider class
class StackRemoteActivityViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Log tag for both the Log.e and the FitItErrorLog.Log_d calls in this class.
     */
    private static final String TAG = "FitItProWidgetServiceActivity";
    /**
     * Context handed in by the service; used for the content resolver, resources, preferences and
     * the notification manager.
     */
    private Context mContext = null;
    /**
     * Cursor on the daily row (provider id 200); the value shown comes from the "activemin" column
     * of its first row. It stays null until getCount or onDataSetChanged runs a query, and it also
     * stays null if the query returns null.
     */
    private Cursor mCursorDaily = null;
    /**
     * Cursor on the daily goals row (provider id 300); the goal comes from the "activeMinutes"
     * column of its first row. Only onDataSetChanged opens it, so it is null before the first
     * refresh.
     */
    private Cursor mCursorDailyActivityGoals = null;
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;


    /**
     * Keeps the context and reads the widget id. When the extra is absent, the id falls back to
     * INVALID_APPWIDGET_ID. No query runs here, so both cursors start null.
     */
    public StackRemoteActivityViewsFactory(Context context, Intent intent) {

        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

    }

    /**
     * Nothing to set up, because the cursors are opened lazily in getCount and onDataSetChanged.
     */
    @Override
    public void onCreate() {

    }

    /**
     * Closes whichever cursors are open but leaves the fields set. Later code can therefore find
     * closed cursors, which getViewAt detects with isClosed and reopens through onDataSetChanged.
     */
    @Override
    public void onDestroy() {

        if (mCursorDaily != null) {
            mCursorDaily.close();
        }
        if (mCursorDailyActivityGoals != null) {
            mCursorDailyActivityGoals.close();
        }
    }


    /**
     * Opens the daily cursor if no query has run yet and returns its row count. If the provider
     * returns a null cursor, the count is 1, so the widget still shows one item, which getViewAt
     * renders without data.
     */
    @Override
    public int getCount() {
        if (mCursorDaily == null) {
            Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
                    200L);
            mCursorDaily = mContext.getContentResolver().query(
                    uriDaily, null, null, null, null);
        }
        return (mCursorDaily == null ? 1 : mCursorDaily.getCount());

    }


    /**
     * Builds the item from the first row of both cursors. The position is not used, so every index
     * shows the same values. If either cursor is null, the error is logged and the bare layout is
     * returned with no text, colours or click intent set.
     */
    @Override
    public RemoteViews getViewAt(int position) {

        // The infinity sign stands for "no value". It stays when a cursor has no rows or the
        // column is null, and it stops the progress calculation below.
        String daily_activity_activemin = "\u221e";
        String daily_activity_goals_activemin = "\u221e";

        int current_progress = 0;

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);

        FitItProPreference pref = new FitItProPreference((mContext));

        if (mCursorDaily == null) {
            Log.e(TAG, "mCursorDaily == null");
        } else if (mCursorDailyActivityGoals == null) {
            Log.e(TAG, "mCursorDailyActivityGoals == null");
        } else {
            // A cursor closed by onDestroy is replaced by a fresh query. Because onDataSetChanged
            // reopens both cursors, the second check normally finds an open one.
            if (mCursorDaily.isClosed()) {
                onDataSetChanged();
            }
            if (mCursorDailyActivityGoals.isClosed()) {
                onDataSetChanged();
            }
            // Only the first row is read; an empty cursor leaves the infinity sign in place.
            if (mCursorDaily.moveToFirst()) {
                int index = mCursorDaily.getColumnIndex("activemin");
                daily_activity_activemin = (mCursorDaily.getString(index) == null ? "\u221e" :
                        mCursorDaily.getString(index));
            }
            if (mCursorDailyActivityGoals.moveToFirst()) {
                int index = mCursorDailyActivityGoals.getColumnIndex("activeMinutes");
                FitItErrorLog.Log_d(TAG, "index = " + index);
                daily_activity_goals_activemin = (mCursorDailyActivityGoals.getString(index) == null ? "\u221e" :
                        mCursorDailyActivityGoals.getString(index));

            }

            FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.ACTIVITY daily_activity_activemin = " + daily_activity_activemin
                    + " daily_activity_goals_activemin = " + daily_activity_goals_activemin);

            // Index 7 of the category image list is the picture for this item.
            rv.setImageViewResource(R.id.stackWidgetItemPicture,
                    pref.categoriesImages().get(7));
            rv.setTextViewText(R.id.stackWidgetItemDescription,
                    String.format(mContext.getString(R.string.format_activemin, daily_activity_activemin)));
            rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100,
                    String.format(mContext.getString(R.string.format_activemin, daily_activity_goals_activemin)));

            if (!daily_activity_activemin.equalsIgnoreCase("\u221e") &&
                    !daily_activity_goals_activemin.equalsIgnoreCase("\u221e") &&
                    Integer.parseInt(daily_activity_goals_activemin) != 0) {
                // This is the integer percentage of the goal, truncated. For example, 45 active
                // minutes against a goal of 60 gives 45*100/60 = 75. A value above the goal gives
                // more than 100. If either string is still the infinity sign, or the goal is 0,
                // progress stays 0.
                current_progress = Integer.parseInt(daily_activity_activemin) * 100 /
                        Integer.parseInt(daily_activity_goals_activemin);
            }

            // The bar's maximum is 100, so a progress above the goal, such as 150, shows as a full
            // bar.
            rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);

            // Background and text colour resource ids come from preferences, so the item follows
            // the chosen colour scheme.
            int widgetItem_group = pref.getWidgetItemGroupId();
            int widgetItem_groupDescription = pref.getWidgetItemGroupDescriptionId();
            int widget_text_color = pref.getWidgetTextColorId();

            FitItErrorLog.Log_d(TAG, "pref.colorScheme(mContext) = " + pref.colorScheme(mContext) +
                    " widget_text_color = " + widget_text_color);

            rv.setInt(R.id.WidgetItem, "setBackgroundResource", widgetItem_group);
            rv.setInt(R.id.widgetItem_Group, "setBackgroundResource", widgetItem_group);
            rv.setInt(R.id.widgetItem_GroupDescription, "setBackgroundResource", widgetItem_groupDescription);
            // The same text colour goes to the description, the alarm_time view and both progress
            // legends.
            rv.setTextColor(R.id.stackWidgetItemDescription, mContext.getResources()
                    .getColor(widget_text_color));
            rv.setTextColor(R.id.alarm_time, mContext.getResources()
                    .getColor(widget_text_color));
            rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_0, mContext.getResources()
                    .getColor(widget_text_color));
            rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_100, mContext.getResources()
                    .getColor(widget_text_color));

            // An empty fill-in intent adds no extras, so a click on the item carries only what the
            // collection's pending intent template holds.
            Intent fillInIntent = new Intent();
            rv.setOnClickFillInIntent(R.id.WidgetItem, fillInIntent);

        }

        return rv;
    }


    /**
     * Returning null makes the host use its default loading view.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }


    /**
     * One view type, because every item uses R.layout.widget_item.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }


    /**
     * The position doubles as the id, which hasStableIds declares stable.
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
     * Called by the host when the widget data must be refreshed. It closes the old cursors and
     * requeries rows 200 and 300. When wear sync is enabled, it also saves the formatted active
     * minutes and goal and reposts the notification.
     */
    @Override
    public void onDataSetChanged() {
        FitItProPreference pref = new FitItProPreference((mContext));

        // pref.sync is read here only for the log message.
        FitItErrorLog.Log_d(TAG, "onDataSetChanged  pref.sync(mContext) = " + pref.sync(mContext));
        // The cursors of the last pass are closed before they are replaced.
        onDestroy();

        Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
                200L);
        mCursorDaily = mContext.getContentResolver().query(
                uriDaily, null, null, null, null);

        Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
                300L);
        mCursorDailyActivityGoals = mContext.getContentResolver().query(
                uri, null, null, null, null);

        // Without wear sync, the method ends after the queries, with no preference write and no
        // notification.
        if(pref.syncWear(mContext)) {

            String daily_activity_activemin;

            // A null or empty cursor leaves the stored wear value unchanged.
            if (mCursorDaily != null && mCursorDaily.moveToFirst()) {

                int index = mCursorDaily.getColumnIndex("activemin");

                daily_activity_activemin = (mCursorDaily.getString(index) == null ? "\u221e" :
                        mCursorDaily.getString(index));

                // showNotification reads this saved text back through pref.wearActivity for its
                // active line.
                pref.wearActivity(mContext,
                        String.format(mContext.getString(R.string.format_activemin, daily_activity_activemin)));

            }

            if (mCursorDailyActivityGoals != null && mCursorDailyActivityGoals.moveToFirst()) {

                int index = mCursorDailyActivityGoals.getColumnIndex("activeMinutes");

                String daily_activity_goals_activemin = (mCursorDailyActivityGoals.getString(index) == null ? "\u221e" :
                        mCursorDailyActivityGoals.getString(index));

                pref.wearActivityGoal(mContext,
                        String.format(mContext.getString(R.string.format_activemin, daily_activity_goals_activemin)));

            }

            // Runs after both preference writes, so the notification sees the values just saved.
            showNotification();

        }
    }

    /**
     * Posts one group-summary notification. Its summary text joins the device and battery values
     * from preferences. Each of six categories adds an inbox line only when its value changed and
     * either the stack view or that category is set to be shown.
     */
    void showNotification() {
        FitItProPreference pref = new FitItProPreference((mContext));

        String GROUP_KEY_FITITPRO = "group_key_fititpro";
        // A fixed id means each call replaces the previous notification instead of adding one. The
        // calories factory posts under the same id and group.
        int notificationId = 1;
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.fititwear_lg);

        String contentText = String.format(mContext.getString(R.string.format_wear),
                mContext.getString(R.string.device1_image), pref.wearDevice(mContext)) + " / " +
                String.format(mContext.getString(R.string.format_wear),
                        mContext.getString(R.string.battery1_image), pref.wearBattery(mContext));

        // Example: a battery of "High" or "medium" (case is ignored) keeps the device image, "Low"
        // uses battery_low, and any other string uses battery_empty.
        int small_icon = pref.deviceVersionImage(pref.wearDevice(mContext));

        if (pref.wearBattery(mContext).equalsIgnoreCase("Medium"))
            small_icon = pref.deviceVersionImage(pref.wearDevice(mContext));
        else if (pref.wearBattery(mContext).equalsIgnoreCase("High"))
            small_icon = pref.deviceVersionImage(pref.wearDevice(mContext));
        else if (pref.wearBattery(mContext).equalsIgnoreCase("Low"))
            small_icon = R.drawable.battery_low;
        else
            small_icon = R.drawable.battery_empty;

        NotificationCompat.Builder notificationBuilder;
        // The inbox style carries the title and the device/battery summary, and the category lines
        // below fill its body.
        NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle();
        st.setBigContentTitle(mContext.getString(R.string.wear_title))
                .setSummaryText(contentText);

        // Example: with the stack view hidden but steps shown, the steps line appears only while
        // wearStepsChanged is true.
        if ((pref.StackViewShown(mContext) || pref.StepsShown(mContext)) && pref.wearStepsChanged(mContext)) {
            st.addLine(String.format(mContext.getString(R.string.format_wear),
                    mContext.getString(R.string.steps), (pref.wearSteps(mContext))));
        }
        if ((pref.StackViewShown(mContext) || pref.DistanceShown(mContext)) && pref.wearDistanceChanged(mContext)) {
            st.addLine(String.format(mContext.getString(R.string.format_wear),
                    mContext.getString(R.string.distance), (pref.wearDistance(mContext))));
        }
        if ((pref.StackViewShown(mContext) || pref.CaloriesShown(mContext)) && pref.wearCaloriesChanged(mContext)) {
            st.addLine(String.format(mContext.getString(R.string.format_wear),
                    mContext.getString(R.string.calories), (pref.wearCalories(mContext))));
        }
        if ((pref.StackViewShown(mContext) || pref.ActivityShown(mContext)) && pref.wearActivityChanged(mContext)) {
            st.addLine(String.format(mContext.getString(R.string.format_wear),
                    mContext.getString(R.string.active), (pref.wearActivity(mContext))));
        }
        if ((pref.StackViewShown(mContext) || pref.WaterShown(mContext)) && pref.wearWaterChanged(mContext)) {
            st.addLine(String.format(mContext.getString(R.string.format_wear),
                    mContext.getString(R.string.water), (pref.wearWater(mContext))));
        }
        if ((pref.StackViewShown(mContext) || pref.StairsShown(mContext)) && pref.wearFloorsChanged(mContext)) {
            st.addLine(String.format(mContext.getString(R.string.format_wear),
                    mContext.getString(R.string.stairs), (pref.wearFloors(mContext))));
        }

        // setGroupSummary(true) posts this as the summary of the "group_key_fititpro" group, with
        // the battery-based small icon and the app's large icon.
        notificationBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(small_icon)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(mContext.getString(R.string.wear_title))
                        .setContentText(contentText)
                        .setStyle(st)
                        .setGroup(GROUP_KEY_FITITPRO)
                        .setGroupSummary(true);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(mContext);

        // notificationId allows you to update the notification later on.
        notificationManager.notify(notificationId, notificationBuilder.build());

    }

}

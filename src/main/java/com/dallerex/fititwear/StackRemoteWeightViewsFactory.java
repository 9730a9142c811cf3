/*
 * Shows a single weight item in a home-screen collection widget and, when wear sync is on, copies
 * the formatted weight and goal into preferences and posts a phone notification. Two cursors hold
 * state: a daily row addressed by id 200, which supplies weight and BMI, and a body measurement
 * row addressed by id 700, which supplies the goal and a fallback weight. onDataSetChanged closes
 * and re-opens both, getCount opens only the daily one, and getViewAt reads both to build label,
 * legend and progress-bar views. The notification is built from preferences, so the preference
 * writes must come first.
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

class StackRemoteWeightViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "FitItProWidgetServiceWeight";

    private Context mContext = null;
    /**
     * Opened by getCount or by onDataSetChanged; its row count is the item count.
     */
    private Cursor mCursorDaily = null;
    /**
     * Only onDataSetChanged opens this one, so until that runs getViewAt logs an error and returns
     * the bare layout.
     */
    private Cursor mCursorBodyMeasurements = null;

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public StackRemoteWeightViewsFactory(Context context, Intent intent) {

        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // Do nothing
    }

    @Override
    public void onDestroy() {
        // Both cursors are closed but the fields keep their references, which is what the isClosed
        // checks in getViewAt rely on.
        if (mCursorDaily != null) {
            mCursorDaily.close();
        }

        if (mCursorBodyMeasurements != null) {
            mCursorBodyMeasurements.close();

        }
    }

    @Override
    public int getCount() {
        // The count comes from the daily cursor alone; the body measurement cursor plays no part
        // in it.
        if (mCursorDaily == null) {
            Uri uri;
            uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200);
            mCursorDaily = mContext.getContentResolver().query(uri, null, null, null, null);
        }

        // With no daily cursor one item is still reported.
        return (mCursorDaily == null) ? 1 : mCursorDaily.getCount();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        FitItProPreference pref = new FitItProPreference(mContext);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);

        int index = 0;
        // ∞ marks a missing value, is shown through the formatters, and keeps the progress
        // computation from running.
        String weight_weight = "∞";
        String weight_goals_weight = "∞";
        String daily_weight_bmi = "∞";
        // Either null cursor leaves the item without text, image or colours.
        if (mCursorDaily == null) {
            Log.e(TAG, "mCursorDaily == null");
        } else if (mCursorBodyMeasurements == null) {
            Log.e(TAG, "mCursorBodyMeasurements == null");

        } else {
            // onDataSetChanged replaces both cursors together, so whichever one is found closed
            // causes both to be re-queried.
            if (mCursorBodyMeasurements.isClosed()) {
                onDataSetChanged();
            }
            if (mCursorDaily.isClosed()) {
                onDataSetChanged();
            }

            // Only the first row of each cursor is read, whatever the position.
            if (mCursorBodyMeasurements.moveToFirst()) {
                FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.WEIGHT "
                        + "mCursorBodyMeasurements.moveToFirst()");

                index = mCursorBodyMeasurements
                        .getColumnIndex("weight");
                // This weight is a fallback: it is overwritten below whenever the daily cursor has
                // a row.
                weight_weight = mCursorBodyMeasurements.getString(index) == null ? "∞"
                        : mCursorBodyMeasurements.getString(index);

                index = mCursorBodyMeasurements
                        .getColumnIndex("goals_weight");
                weight_goals_weight = mCursorBodyMeasurements.getString(index) == null ? "∞"
                        : mCursorBodyMeasurements.getString(index);
            }
            if (mCursorDaily.moveToFirst()) {
                index = mCursorDaily.getColumnIndex("weightbmi");
                // BMI comes only from the daily row; with no daily row the left legend shows ∞
                // through getFormatDouble.
                daily_weight_bmi = mCursorDaily.getString(index) == null ? "∞"
                        : mCursorDaily.getString(index);

                index = mCursorDaily.getColumnIndex("weight");
                // The daily weight wins over the body measurement weight read above.
                weight_weight = mCursorDaily.getString(index) == null ? "∞"
                        : mCursorDaily.getString(index);
            }

            FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.WEIGHT weight_weight = " + weight_weight + " weight_goals_weight = " + weight_goals_weight + "pref.weightUnit(mContext) = " + pref.weightUnit(mContext));


            // Index 8 of the category image list is the picture for this item.
            rv.setImageViewResource(R.id.stackWidgetItemPicture, pref.categoriesImages().get(8));


            // weightInKg picks the kg or lb pattern; the number itself comes from
            // getFormatWeightDouble, which also takes the context.
            rv.setTextViewText(
                    R.id.stackWidgetItemDescription, String.format(pref.weightInKg(mContext) ? mContext
                            .getString(R.string.format_weight_kg) : mContext
                            .getString(R.string.format_weight_lb), FitItFormats
                            .getFormatWeightDouble(mContext, weight_weight, 1, 1)));


            // The left end of the bar is labelled with BMI, not with a zero value.
            rv.setTextViewText(
                    R.id.stackWidgetItemProgressBarLegend_0, String.format(mContext
                            .getString(R.string.format_weight_bmi, FitItFormats
                            .getFormatDouble(daily_weight_bmi, 1, 1))));

            // The right end of the bar is labelled with the goal, in the same unit pattern as the
            // current weight.
            rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, String.format(pref.weightInKg(mContext) ? mContext
                    .getString(R.string.format_weight_kg) : mContext
                    .getString(R.string.format_weight_lb), FitItFormats
                    .getFormatWeightDouble(mContext, weight_goals_weight, 1, 1)));

            int current_progress = 0;
            // Both values must be numbers; a single ∞ leaves the bar at 0.
            if (!weight_weight.equalsIgnoreCase("∞") && !weight_goals_weight.equalsIgnoreCase("∞")) {
                float weight_double_value_in_goal = Float.parseFloat(weight_goals_weight);
                float weight_double_value_in_weight = Float.parseFloat(weight_weight);
                // Distance from the goal is subtracted from the goal, so the bar is full at the
                // goal and falls off equally above and below it.
                float progress = weight_double_value_in_goal - Math.abs(weight_double_value_in_weight - weight_double_value_in_goal);
                // Worked example: goal 70 and weight 77 give 70 − 7 = 63, then 63 × 100 / 70 = 90;
                // a weight of 63 gives the same 90, and a weight of 70 gives 100.
                current_progress = (int) (progress * 100.0F / weight_double_value_in_goal);
            }
            // The bar is set with a max of 100 and is determinate.
            rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);

            int widgetItem_group = pref.getWidgetItemGroupId();
            int widgetItem_groupDescription = pref.getWidgetItemGroupDescriptionId();
            int widget_text_color = pref.getWidgetTextColorId();

            FitItErrorLog.Log_d(TAG, "pref.colorScheme(mContext) = " + pref.colorScheme(mContext) + " " + "widget_text_color = " + widget_text_color);


            // The same group background goes on the whole item and on the group view; the
            // description area gets its own background.
            rv.setInt(R.id.WidgetItem, "setBackgroundResource", widgetItem_group);
            rv.setInt(R.id.widgetItem_Group, "setBackgroundResource", widgetItem_group);
            rv.setInt(R.id.widgetItem_GroupDescription, "setBackgroundResource", widgetItem_groupDescription);
            // Every text view in the item gets the one colour chosen by the preference colour
            // scheme.
            rv.setTextColor(R.id.stackWidgetItemDescription, mContext.getResources().getColor(widget_text_color));
            rv.setTextColor(R.id.alarm_time, mContext.getResources().getColor(widget_text_color));


            rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_0, mContext.getResources().getColor(widget_text_color));
            rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_100, mContext.getResources().getColor(widget_text_color));

            Intent fillInIntent = new Intent();
            // An empty fill-in intent is merged with the collection's pending-intent template,
            // which is what lets a tap on the item fire.
            rv.setOnClickFillInIntent(R.id.WidgetItem, fillInIntent);
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {

        // Returning null makes the widget host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {

        // One type is enough because every item is inflated from widget_item.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which hasStableIds declares stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {


        // Refreshes both cursors and, when wear sync is on, stores the weight and goal text that
        // showNotification later reads.
        FitItProPreference pref = new FitItProPreference(mContext);
        FitItErrorLog.Log_d(TAG, "onDataSetChanged " + " pref.sync(mContext) = " + pref.sync(mContext));
        // The cursors of the last pass are closed before they are replaced.
        onDestroy();

        Uri uri;
        uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200);
        // Row 200 is the daily source of weight and BMI.
        mCursorDaily = mContext.getContentResolver().query(uri, null, null, null, null);

        Uri uriBody;
        uriBody = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 700);
        // Row 700 is the body measurement source of the goal.
        mCursorBodyMeasurements = mContext.getContentResolver().query(uriBody, null, null, null, null);

        if (pref.syncWear(mContext)) {
            int index = 0;
            // The stored weight comes from the daily row only, unlike getViewAt, which falls back
            // to the body measurement weight.
            if (mCursorDaily != null && mCursorDaily.moveToFirst()) {
                index = mCursorDaily.getColumnIndex("weight");
                String weight_weight = mCursorDaily.getString(index) == null ? "∞"
                        : mCursorDaily.getString(index);
                pref.wearWeight(mContext, String.format(pref.weightInKg(mContext) ? mContext
                        .getString(R.string.format_weight_kg) : mContext
                        .getString(R.string.format_weight_lb), FitItFormats
                        .getFormatWeightDouble(mContext, weight_weight, 1, 1)));
            }

            // The goal is written only when the body measurement row exists; the previous stored
            // goal is kept otherwise.
            if (mCursorBodyMeasurements != null && mCursorBodyMeasurements.moveToFirst()) {
                index = mCursorBodyMeasurements.getColumnIndex("goals_weight");
                String weight_goals_weight = mCursorBodyMeasurements.getString(index) == null ? "∞" : mCursorBodyMeasurements.getString(index);

                pref.wearWeightGoal(mContext, String.format(pref.weightInKg(mContext) ? mContext
                        .getString(R.string.format_weight_kg) : mContext
                        .getString(R.string.format_weight_lb), FitItFormats
                        .getFormatWeightDouble(mContext, weight_goals_weight, 1, 1)));
            }
            // Posted on every refresh while wear sync is on, even if neither cursor had a row.
            showNotification();
        }
    }

    /**
     * Posts one grouped summary notification under id 1, so each call replaces the previous one,
     * including one posted by the water factory with the same id.
     */
    void showNotification() {
        FitItProPreference pref = new FitItProPreference(mContext);

        String GROUP_KEY_FITITPRO = "group_key_fititpro";
        int notificationId = 1;

        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fititwear_lg);

        // The summary joins device and battery entries with " / ", each formatted through
        // format_wear.
        final String contentText = String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.device1_image), pref.wearDevice(mContext)) + " / " +
                String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.battery1_image), pref.wearBattery(mContext));


        // This first value is replaced by every branch below.
        int icon = pref.deviceVersionImage(pref.wearDevice(mContext));


        // "Medium" and "High", matched ignoring case, keep the device image; "Low" shows the low
        // battery icon; any other text shows the empty battery icon.
        if (pref.wearBattery(mContext).equalsIgnoreCase("Medium")) {

            icon = pref.deviceVersionImage(pref.wearDevice(mContext));

        } else if (pref.wearBattery(mContext).equalsIgnoreCase("High")) {

            icon = pref.deviceVersionImage(pref.wearDevice(mContext));

        } else if (pref.wearBattery(mContext).equalsIgnoreCase("Low")) {

            icon = R.drawable.battery_low;
        } else {
            icon = R.drawable.battery_empty;
        }


        NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle()
                .setBigContentTitle(mContext.getString(R.string.wear_title))
                .setSummaryText(contentText);

        // A line is added when its category is shown, or the stack view is shown, and only if its
        // changed flag in preferences is set.
        if (pref.StackViewShown(mContext) || pref.StepsShown(mContext)) {
            if (pref.wearStepsChanged(mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.steps), pref.wearSteps(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.DistanceShown(mContext)) {
            if (pref.wearDistanceChanged(mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.distance), pref.wearDistance(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.CaloriesShown(mContext)) {
            if (pref.wearCaloriesChanged(mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.calories), pref.wearCalories(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.ActivityShown(mContext)) {
            if (pref.wearActivityChanged(mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.active), pref.wearActivity(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.WaterShown(mContext)) {
            if (pref.wearWaterChanged(mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.water), pref.wearWater(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.StairsShown(mContext)) {
            if (pref.wearFloorsChanged(mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.stairs), pref.wearFloors(mContext)));
        }

        // The builder reuses the summary text as content text and marks itself as the group
        // summary of group_key_fititpro.
        android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(mContext)
                .setSmallIcon(icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(mContext.getString(R.string.wear_title))
                .setContentText(contentText)
                .setStyle(st)
                .setGroup(GROUP_KEY_FITITPRO)
                .setGroupSummary(true);
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(mContext);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

}

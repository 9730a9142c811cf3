/*
 * Shows a single water item in a home-screen collection widget, read from the content provider row
 * addressed by id 600, and, when wear sync is on, copies the formatted values into preferences and
 * posts a phone notification. The cursor is shared state: getCount or onDataSetChanged opens it,
 * getViewAt reads it, and onDestroy closes it. getViewAt turns the summary and goal columns into
 * label text, legend text and a 0–100 progress bar, then styles the views with colour ids from
 * preferences. showNotification builds its text only from values stored in preferences, so
 * onDataSetChanged writes them before calling it.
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

class StackRemoteWaterViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "FitItProWidgetServiceWater";

    private Context mContext = null;
    /**
     * Stays null until getCount or onDataSetChanged runs a query, and also stays null when the
     * resolver returns null.
     */
    private Cursor mCursor = null;

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public StackRemoteWaterViewsFactory(Context context, Intent intent) {

        mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id extra.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // Do nothing
    }

    @Override
    public void onDestroy() {
        // Closes without clearing the field, so a later getViewAt sees isClosed() and re-queries
        // through onDataSetChanged.
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public int getCount() {
        // Queries lazily on the first count if onDataSetChanged has not set the cursor yet.
        if (mCursor == null) {
            Uri uri;
            uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 600);
            mCursor = mContext.getContentResolver().query(uri, null, null, null, null);
        }
        // With no cursor one item is still reported, and getViewAt then returns the bare
        // widget_item layout with no text set.
        return (mCursor == null) ? 1 : mCursor.getCount();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        FitItErrorLog.Log_d(TAG, "getViewAt() mContext.getPackageName() = " + mContext.getPackageName() + " " + "position = " + position);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);

        int index = 0;
        // ∞ is the placeholder for a missing value and also the marker that skips the progress
        // computation below.
        String water = "∞";
        String water_goal = "∞";

        if (mCursor == null) {
            Log.e(TAG, "mCursor == null");
        } else {
            // onDataSetChanged replaces the closed cursor with a fresh query before it is read.
            if (mCursor.isClosed()) {
                onDataSetChanged();
            }

            // Only the row at position is read; a position past the end leaves both values at ∞.
            if (mCursor.moveToPosition(position)) {
                index = mCursor.getColumnIndex("summary");
                water = mCursor.getString(index) == null ? "∞" : mCursor.getString(index);

                index = mCursor.getColumnIndex("goal");
                water_goal = mCursor.getString(index) == null ? "∞" : mCursor.getString(index);
            }

            FitItProPreference pref = new FitItProPreference(mContext);
            // Index 6 of the category image list is the picture for this item.
            rv.setImageViewResource(R.id.stackWidgetItemPicture, pref.categoriesImages().get(6));

            if (pref.volumeInOz(mContext)) {

                rv.setTextViewText(R.id.stackWidgetItemDescription, String.format(mContext.getString(R.string.format_water_oz, FitItFormats.getFormatDoubleForOz(water, 0, 1))));
            } else {
                rv.setTextViewText(R.id.stackWidgetItemDescription, String.format(mContext.getString(R.string.format_water_ml, FitItFormats.getFormatDoubleForMl(water, 0, 1))));
            }

            // In ounce mode the goal string is shown as stored, while in millilitre mode it first
            // goes through getFormatDoubleToMl.
            if (pref.volumeInOz(mContext)) {
                rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, String.format(mContext.getString(R.string.format_water_oz, water_goal)));

            } else {
                rv.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, String.format(mContext.getString(R.string.format_water_ml, FitItFormats.getFormatDoubleToMl(water_goal, 0, 1))));
            }


            int current_progress = 0;

            // Both values must be real numbers; a single ∞ leaves the bar at 0.
            if (!water.equalsIgnoreCase("∞") && !water_goal.equalsIgnoreCase("∞")) {


                // Worked example: a summary of 1500 divided by the constant gives about 50721, and
                // dividing by 1000 gives about 50.72 for the value named in_oz.
                double water_double_value_in_oz = ((Double.parseDouble(water) / 0.0295735296875 / 1000));
                double water_double_value_in_oz_x100 = 100 * water_double_value_in_oz;
                double water_double_value_in_goal = Double.parseDouble(water_goal);
                // Continuing the example with a goal of 64: 50.72 × 100 / 64 ≈ 79.25.
                double progress = water_double_value_in_oz_x100 / water_double_value_in_goal;

                // The cast truncates, so 79.25 becomes 79.
                current_progress = (int) progress;

            }
            // The bar is set with a max of 100 and is determinate.
            rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);

            FitItErrorLog.Log_d(TAG, "water = " + water);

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
        // Closes the old cursor, queries the same row again and, when wear sync is on, stores the
        // water and goal text for showNotification to read.
        FitItProPreference pref = new FitItProPreference(mContext);
        FitItErrorLog.Log_d(TAG, "onDataSetChanged " + " pref.sync(mContext) = " + pref.sync(mContext));
        // The cursors of the last pass are closed before they are replaced.
        onDestroy();

        Uri uri;
        uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 600);
        // A null result here leaves mCursor null, so getViewAt only logs and getCount reports one
        // item.
        mCursor = mContext.getContentResolver().query(uri, null, null, null, null);


        if (pref.syncWear(mContext)) {
            int index = 0;
            // Only the first row is copied to preferences; a missing row skips the writes but the
            // notification below is still posted.
            if (mCursor != null && mCursor.moveToFirst()) {
                index = mCursor.getColumnIndex("summary");
                String water = mCursor.getString(index) == null ? "∞" : mCursor.getString(index);
                if (pref.volumeInOz(mContext)) {
                    pref.wearWater(mContext, String.format(mContext.getString(R.string.format_water_oz, FitItFormats.getFormatDoubleForOz(water, 0, 1))));
                } else {
                    pref.wearWater(mContext, String.format(mContext.getString(R.string.format_water_ml, FitItFormats.getFormatDoubleForMl(water, 0, 1))));
                }

                index = mCursor.getColumnIndex("goal");
                String water_goal = mCursor.getString(index) == null ? "∞" : mCursor.getString(index);
                if (pref.volumeInOz(mContext)) {
                    // As in getViewAt, the ounce goal is stored unformatted while the millilitre
                    // goal goes through getFormatDoubleToMl.
                    pref.wearWaterGoal(mContext, String.format(mContext.getString(R.string.format_water_oz, water_goal)));
                } else {
                    pref.wearWaterGoal(mContext, String.format(mContext.getString(R.string.format_water_ml, FitItFormats.getFormatDoubleToMl(water_goal, 0, 1))));
                }

            }
            // Posted on every refresh while wear sync is on, whether or not a row was found.
            showNotification();
        }

    }

    /**
     * Posts one grouped summary notification under id 1, so each call replaces the previous one,
     * including one posted by the weight factory with the same id.
     */
    void showNotification() {
        FitItProPreference pref = new FitItProPreference(mContext);

        String GROUP_KEY_FITITPRO = "group_key_fititpro";
        int notificationId = 1;

        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fititwear_lg);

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
            if (pref.wearStepsChanged( mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.steps), pref.wearSteps(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.DistanceShown(mContext)) {
            if (pref.wearDistanceChanged( mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.distance), pref.wearDistance(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.CaloriesShown(mContext)) {
            if (pref.wearCaloriesChanged(mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.calories), pref.wearCalories(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.ActivityShown(mContext)) {
            if (pref.wearActivityChanged( mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.active), pref.wearActivity(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.WaterShown(mContext)) {
            if (pref.wearWaterChanged( mContext))
                st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.water), pref.wearWater(mContext)));
        }

        if (pref.StackViewShown(mContext) || pref.StairsShown(mContext)) {
            if (pref.wearFloorsChanged( mContext))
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

/*
 * Supplies the rows of a home-screen collection widget from the devices table of the app's content
 * provider. Each row is a widget_item view showing a device image, its last sync time and a
 * battery icon. The host first calls getCount, which opens the cursor lazily, and then calls
 * getViewAt for each position. onDataSetChanged closes that cursor and re-queries only rows whose
 * type is SCALE. When wear sync is on, it stores the first row's battery level in the preferences,
 * and showNotification then reads that value back into a grouped summary notification.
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
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dallerex.fititwear.preferences.FitItProPreference;
import com.dallerex.fititwear.utils.FitItErrorLog;
import com.dallerex.fititwear.utils.FitItFormats;

class StackRemoteScaleViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "FitItProWidgetServiceScale";

    private Context mContext = null;
    /**
     * Shared by every view call: getCount opens it on first use, onDataSetChanged replaces it, and
     * onDestroy closes it.
     */
    private Cursor mCursorDevice = null;

    /**
     * Read from the launching intent; it stays INVALID_APPWIDGET_ID when the extra is absent.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public StackRemoteScaleViewsFactory(Context context, Intent intent) {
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
        if (mCursorDevice != null) {
            mCursorDevice.close();
        }
    }

    @Override
    public int getCount() {
        // This first query has no selection, so the count covers every device row until
        // onDataSetChanged swaps in the SCALE-only cursor.
        if(mCursorDevice == null){
            // 100 selects the devices table in the content provider
            Uri uriDevice = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 100L);
            mCursorDevice = mContext.getContentResolver().query(uriDevice, null, null, null, null);
        }
        // A failed query still reports one row, which getViewAt returns as the bare widget_item
        // layout with nothing filled in.
        return (mCursorDevice == null ? 1 : mCursorDevice.getCount());
    }

    @Override
    public RemoteViews getViewAt(int position) {
        FitItErrorLog.Log_d(TAG, "getViewAt() mContext.getPackageName() = " + mContext.getPackageName() + " position = " + position);

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
        String device_battery;
        String device_id;
        String device_lastsynctime;
        String device_deviceversion;
        String device_type;

        FitItProPreference pref = new FitItProPreference(mContext);

        if (mCursorDevice == null) {
            Log.e(TAG, "mCursorDevice == null");
        } else {
            // A closed cursor is replaced before it is read; onDataSetChanged also reruns the wear
            // sync and may post the notification again.
            if (mCursorDevice.isClosed()) {
                onDataSetChanged();
            }
            // If the position is past the end of the cursor, the row fields are skipped and only
            // the backgrounds and text colours below are applied.
            if (mCursorDevice.moveToPosition(position)) {
                int index = mCursorDevice.getColumnIndex("battery");
                device_battery = mCursorDevice.getString(index);

                index = mCursorDevice.getColumnIndex("id");
                device_id = mCursorDevice.getString(index);

                index = mCursorDevice.getColumnIndex("lastsynctime");
                device_lastsynctime = mCursorDevice.getString(index);

                index = mCursorDevice.getColumnIndex("type");
                device_type = mCursorDevice.getString(index);

                index = mCursorDevice.getColumnIndex("deviceversion");
                device_deviceversion = mCursorDevice.getString(index);

                FitItErrorLog.Log_d(TAG, "device_deviceversion = " + device_deviceversion + " mCursorDevice.Count() = " + mCursorDevice.getCount()
                        + " device_lastsynctime = " + device_lastsynctime + " device_type = " + device_type);

                // The image comes from the deviceversion column through the preference helper, and
                // the description comes from lastsynctime formatted by FitItFormats.
                rv.setImageViewResource(R.id.stackWidgetItemPicture, pref.deviceVersionImage(device_deviceversion));
                rv.setTextViewText(R.id.stackWidgetItemDescription, FitItFormats.getSyncTime(mContext, device_lastsynctime));
                // The shared widget_item layout also serves progress-style items, so here the
                // progress bar is hidden and the battery group is shown.
                rv.setViewVisibility(R.id.stackWidgetItemProgressBar, View.GONE);
                rv.setViewVisibility(R.id.battery, View.VISIBLE);
                // Matching ignores case, so "medium", "HIGH" and "low" each show their own level
                // icon; any other value, such as "Unknown", falls through to the empty-battery
                // icon.
                if (device_battery.equalsIgnoreCase("Medium")) {
                    rv.setViewVisibility(R.id.battery_med, View.VISIBLE);
                } else if (device_battery.equalsIgnoreCase("High")) {
                    rv.setViewVisibility(R.id.battery_full, View.VISIBLE);
                } else if (device_battery.equalsIgnoreCase("Low")) {
                    rv.setViewVisibility(R.id.battery_low, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.battery_empty, View.VISIBLE);
                }

                // The alarm views and both progress legends belong to other item kinds and are
                // hidden for a device row.
                rv.setViewVisibility(R.id.alarm_on, View.GONE);
                rv.setViewVisibility(R.id.alarm_time, View.GONE);
                rv.setViewVisibility(R.id.stackWidgetItemProgressBarLegend_0, View.GONE);
                rv.setViewVisibility(R.id.stackWidgetItemProgressBarLegend_100, View.GONE);
            }

            // Background and colour resource ids come from the preference helper's current scheme
            // and are applied even to a row whose position had no data.
            int widgetItem_group = pref.getWidgetItemGroupId();
            int widgetItem_groupDescription = pref.getWidgetItemGroupDescriptionId();
            int widget_text_color = pref.getWidgetTextColorId();

            FitItErrorLog.Log_d(TAG, "pref.colorScheme(mContext) = " + pref.colorScheme(mContext) + " widget_text_color = " + widget_text_color);
            rv.setInt(R.id.WidgetItem, "setBackgroundResource", widgetItem_group);
            rv.setInt(R.id.widgetItem_Group, "setBackgroundResource", widgetItem_group);
            rv.setInt(R.id.widgetItem_GroupDescription, "setBackgroundResource", widgetItem_groupDescription);
            // getColor turns the resource id into a colour value, and the same colour is used for
            // the description, alarm time and both legends.
            rv.setTextColor(R.id.stackWidgetItemDescription, mContext.getResources().getColor(widget_text_color));
            rv.setTextColor(R.id.alarm_time, mContext.getResources().getColor(widget_text_color));
            rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_0, mContext.getResources().getColor(widget_text_color));
            rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_100, mContext.getResources().getColor(widget_text_color));

            Intent fillInIntent = new Intent();
            // An empty fill-in intent makes the whole item clickable while adding no extras to the
            // click.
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

        String device_battery;

        // Only rows whose type column equals SCALE are kept, so after the first refresh the widget
        // lists scales only.
        String selectionDevice = "type = 'SCALE'";
        Uri uriDevice = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 100L);
        mCursorDevice = mContext.getContentResolver().query(uriDevice, null, selectionDevice, null, null);
        // With wear sync off, the cursor is still refreshed for the widget, but no preference is
        // written and no notification is posted.
        if (pref.syncWear(mContext)) {
            // An empty result keeps the previously stored wear battery value, and the notification
            // below is still posted with it.
            if (mCursorDevice != null && mCursorDevice.moveToFirst()) {
                int index;

                index = mCursorDevice.getColumnIndex("battery");
                device_battery = mCursorDevice.getString(index);

                // This value is stored before showNotification runs so that its icon and summary
                // reflect the battery just read.
                pref.wearBattery(mContext, device_battery);
            }

            showNotification();
        }
    }

    /**
     * Builds one summary notification entirely from values held in the preferences, not from the
     * cursor, so it can be called whether or not a row was read.
     */
    void showNotification() {
        FitItProPreference pref = new FitItProPreference(mContext);

        // The sleep factory also posts with id 1 and the same group key, so each post replaces
        // whichever of the two notifications was shown last.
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

        // The expanded inbox view repeats the collapsed title and uses the device and battery text
        // as its summary line.
        NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle()
                .setBigContentTitle(mContext.getString(R.string.wear_title))
                .setSummaryText(contentText);

        // A metric line is added only when that metric, or the stack view, is shown and its stored
        // value is flagged as changed. With nothing changed, the expanded view holds just the
        // title and summary. Lines keep the order steps, distance, calories, active, water,
        // stairs.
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

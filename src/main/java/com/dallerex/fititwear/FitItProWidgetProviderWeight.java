package com.dallerex.fititwear;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import com.dallerex.fititwear.preferences.FitItProPreference;
import com.dallerex.fititwear.preferences.FitItProPreferenceActivity;
import com.dallerex.fititwear.utils.FitItErrorLog;
import com.dallerex.fititwear.utils.SyncAlarm;

import java.util.List;

/**
 * Home screen widget provider for the weight list. One process-wide observer and one worker thread
 * serve every instance of this widget.
 */
public class FitItProWidgetProviderWeight extends AppWidgetProvider {
    private static final String TAG = "FitItProWidgetProviderWeight";

    public static final String REFRESH_ACTION = "com.dallerex.fititwear.weight.REFRESH";
    public static final String FORCE_REFRESH_ACTION = "com.dallerex.fititwear.weight.FORCE_REFRESH_ACTION";
    public static final String CONFIGURE_ACTION = "com.dallerex.fititwear.weight.CLICK";

    /**
     * This observer is shared by all instances. The null check before each registration is what
     * keeps it registered only once.
     */
    private static FitItProDataProviderObserverWeight sDataObserver = null;

    private static HandlerThread sWorkerThread;
    private static Handler sWorkerQueue;

    /**
     * The system builds a new receiver instance for each broadcast. Only the first one in the
     * process starts the worker thread, and every later one posts to the same queue.
     */
    public FitItProWidgetProviderWeight() {
        // Start the worker thread
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("FitItProWidgetProviderWeight-worker");
            sWorkerThread.start();
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        FitItErrorLog.Log_d(TAG, "onDisabled");
        final FitItProPreference preference = new FitItProPreference(context);
        preference.WeightShown(context, false);

        final SyncAlarm mSyncAlarm = new SyncAlarm(context);
        Bundle syncAlarmBundle = new Bundle();
        // The alarm is keyed by the value 109 in this bundle. It must match the value onEnabled
        // starts with, or the cancel misses the running alarm.
        syncAlarmBundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_WEIGHT);
        mSyncAlarm.cancelSyncAlarm(syncAlarmBundle);
        // The observer goes with the last widget; the next broadcast registers it again.
        context.getContentResolver().unregisterContentObserver(sDataObserver);
        sDataObserver = null;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        FitItErrorLog.Log_d(TAG, "onEnabled");
        final FitItProPreference preference = new FitItProPreference(context);
        preference.WeightShown(context, true);

        final SyncAlarm mSyncAlarm = new SyncAlarm(context);
        Bundle syncAlarmBundle = new Bundle();
        syncAlarmBundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_WEIGHT);
        mSyncAlarm.startSyncAlarm(syncAlarmBundle);

        // Register for external updates to the data to trigger an update.
        final ContentResolver r = context.getContentResolver();
        if (sDataObserver == null) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, FitItProWidgetProviderWeight.class);
            sDataObserver = new FitItProDataProviderObserverWeight(mgr, cn, sWorkerQueue);
            r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Register for external updates to the data to trigger an update.
        if (sDataObserver == null) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, FitItProWidgetProviderWeight.class);
            sDataObserver = new FitItProDataProviderObserverWeight(mgr, cn, sWorkerQueue);
            context.getContentResolver().registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true,
                    sDataObserver);
        }

        final String action = intent.getAction();
        if (action.equals(REFRESH_ACTION)) {
            FitItErrorLog.Log_d(TAG, "REFRESH_ACTION view ");
            // BroadcastReceivers have a limited amount of time to do work,
            // so the update of the data is triggered on another thread.
            final Context ctx = context;
            // Posted Runnables carry message code 0, so this drops refreshes still waiting in the
            // queue and only the latest one runs.
            sWorkerQueue.removeMessages(0);
            sWorkerQueue.post(new Runnable() {
                @Override
                public void run() {
                    final ContentResolver r = ctx.getContentResolver();
                    FitItErrorLog.Log_d(TAG, "r = " + ((r == null) ? "null" : r.toString()) + " sDataObserver = "
                            + ((sDataObserver == null) ? "null" : sDataObserver.toString()));
                    // The observer is unregistered around both updates so this provider's own
                    // writes do not trigger it. It is registered again after the second update.
                    r.unregisterContentObserver(sDataObserver);
                    // to update the cursor
                    // for weight
                    long recordID = 200L;
                    Uri uriWeightCursor = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, recordID);
                    r.update(uriWeightCursor, null, null, null);
                    recordID = 700L;
                    Uri uriSecondCursor = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, recordID);
                    r.update(uriSecondCursor, null, null, null);
                    r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
                    final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
                    final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderWeight.class);
                    // Tells every weight widget instance to reload its list from the factory.
                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
                }
            });
        } else if (action.equals(CONFIGURE_ACTION)) {

            // This action arrives when a list item is tapped, through the click template set in
            // onUpdate.
            SyncAlarm mSyncAlarm = new SyncAlarm();
            mSyncAlarm.startSyncAlarm(context);

            // First we query FitBit Package
            Intent intent1 = new Intent();
            // Resolved with queryIntentActivities first, so a missing component falls through
            // instead of throwing from startActivity. NEW_TASK is required because this context is
            // not an Activity.
            intent1.setComponent(new ComponentName("com.fitbit.FitbitMobile", "com.fitbit.profile.ui.StartupScreen"));
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent1, 0);

            if (appList.size() > 0) {
                FitItErrorLog.Log_d(TAG, "Fitbit is installed.  startActivity(FitBit)");
                context.startActivity(intent1);
            } else {

                // A second entry point into the same package, tried only when the first component
                // does not resolve.
                Intent intent2 = new Intent();
                intent2.setComponent(new ComponentName("com.fitbit.FitbitMobile",
                        "com.fitbit.onboarding.landing.LandingActivity_"));
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                List<ResolveInfo> appList2 = context.getPackageManager().queryIntentActivities(intent2, 0);

                if (appList2.size() > 0) {
                    FitItErrorLog.Log_d(TAG, "Fitbit is installed.  startActivity(FitBit)");
                    context.startActivity(intent2);
                } else {
                    FitItErrorLog.Log_d(TAG, "Fitbit is NOT installed.  start Preference");
                    // Fallback when neither component resolves. CLEAR_TASK opens the settings
                    // screen on a fresh task.
                    Intent activityIntent = new Intent(context, FitItProPreferenceActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(activityIntent);
                }

            }
        } else if (intent.getAction().equals(FORCE_REFRESH_ACTION)) {
            FitItErrorLog.Log_d(TAG, "FORCE_REFRESH_ACTION view ");
            final Context ctx = context;
            sWorkerQueue.removeMessages(0);
            // This only reloads the lists. Unlike REFRESH_ACTION, it does not touch the content
            // provider or the observer.
            sWorkerQueue.post(new Runnable() {
                @Override
                public void run() {
                    final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
                    final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderWeight.class);
                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
                }
            });
        }
        // Called last so the base class still dispatches the standard widget broadcasts to
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Update each of the widgets with the remote adapter
        for (int i = 0; i < appWidgetIds.length; ++i) {
            FitItErrorLog.Log_d(TAG, "onUpdate()  appWidgetIds = " + appWidgetIds);

            // Set up the intent that starts the FitItProWidgetServiceWeight, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, FitItProWidgetServiceWeight.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Encoding the intent into its own data makes intents for different widget IDs
            // unequal. With extras alone, the host would treat them as one intent and share one
            // adapter.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Instantiate the RemoteViews object for the App Widget layout.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // Set up the RemoteViews object to use a RemoteViews adapter.
            // This adapter connects
            // to a RemoteViewsService through the specified intent.
            // This is how you populate the data.
            rv.setRemoteAdapter(appWidgetIds[i], R.id.weather_list, intent);

            // The empty view is displayed when the collection has no items.
            // It should be in the same layout used to instantiate the
            // RemoteViews
            // object above.
            rv.setEmptyView(R.id.weather_list, R.id.empty_view);

            // This section makes it possible for items to have individualized
            // behavior.
            // It does this by setting up a pending intent template. Individual
            // items in a collection
            // cannot set up their own pending intents. Instead, the
            // collection, as a whole, sets
            // up a pending intent template, and the individual items set a fill-in
            // intent to create
            // unique behavior on an item-by-item basis.
            Intent clickIntentTemplate = new Intent(context, FitItProWidgetProviderWeight.class);
            clickIntentTemplate.setAction(CONFIGURE_ACTION);
            clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Same approach as above: the data makes each template distinct. Request code 0 with
            // FLAG_UPDATE_CURRENT then gives one PendingIntent per widget ID, instead of one that
            // every widget overwrites.
            clickIntentTemplate.setData(Uri.parse(clickIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntentTemplate,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.weather_list, clickPendingIntentTemplate);

            // Replaces the whole layout for this ID. The list rows come afterwards from the
            // service.
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}

/*
 * Runs the distance-list home-screen widget. onUpdate binds each widget's weather_list to
 * FitItProWidgetServiceDistance and turns row taps into CONFIGURE_ACTION broadcasts back to this
 * class. REFRESH_ACTION updates two provider URIs and then asks the lists to reload, while
 * FORCE_REFRESH_ACTION only asks them to reload; both run on one static worker thread.
 * CONFIGURE_ACTION opens an external app or, if neither of its activities resolves, the preference
 * screen. onEnabled and onDisabled work as a pair: they set and clear the shown flag, start and
 * cancel the sync alarm, and add and remove the shared observer.
 */
package com.dallerex.fititwear;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * Home screen widget provider for the distance list. Rows come from FitItProWidgetServiceDistance.
 * This class wires up the list, keeps one shared content observer, and handles three custom
 * broadcasts; the standard widget broadcasts go through super.
 */
public class FitItProWidgetProviderDistance extends AppWidgetProvider
{
    /**
     * Also used as the tag for every log call in this class.
     */
    private static final String TAG = "FitItProWidgetProviderDistance";
    private static HandlerThread sWorkerThread;
    /**
     * Handler bound to the worker thread's looper. Observers receive it too, so their onChange
     * also runs there.
     */
    private static Handler sWorkerQueue;
    /**
     * Null means unregistered. Every registration path tests it, and onDisabled sets it back to
     * null after unregistering.
     */
    private static FitItProDataProviderObserverDistance sDataObserver = null;

    /**
     * Compared with equals in onReceive. CONFIGURE_ACTION is also the action of the click template
     * set in onUpdate.
     */
    public static final String REFRESH_ACTION = "com.dallerex.fititwear.distance.REFRESH";
    public static final String CONFIGURE_ACTION = "com.dallerex.fititwear.distance.CLICK";
    public static final String FORCE_REFRESH_ACTION = "com.dallerex.fititwear.distance.FORCE_REFRESH_ACTION";


    /**
     * The system builds a new receiver instance for each broadcast. Only the first one in the
     * process starts the worker thread, and every later one posts to the same queue.
     */
    public FitItProWidgetProviderDistance()
    {
        // Start the worker thread
        if (sWorkerThread == null)
        {
            // Named after the class so this worker can be told apart from other providers'
            // workers.
            sWorkerThread = new HandlerThread("FitItProWidgetProviderDistance-worker");
            sWorkerThread.start();
            // getLooper blocks until the started thread's looper exists, so sWorkerQueue is ready
            // before the constructor returns.
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }

    /**
     * Runs when the last widget of this kind is removed. Clears the shown flag and cancels the
     * alarm with the same bundle key and value that onEnabled starts it with.
     */
    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

        FitItErrorLog.Log_d(TAG, "onDisabled");
        FitItProPreference preference = new FitItProPreference(context);
        // Clears the flag that onEnabled sets to true.
        preference.DistanceShown(context, false);

        SyncAlarm mSyncAlarm = new SyncAlarm(context);
        Bundle bundle = new Bundle();
        bundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_DISTANCE);
        mSyncAlarm.cancelSyncAlarm(bundle);
        // The observer goes with the last widget; the next broadcast registers it again.
        context.getContentResolver().unregisterContentObserver(sDataObserver);
        sDataObserver = null;

    }

    /**
     * Runs when the first widget of this kind is added. onReceive executes before this and already
     * registers the observer, so the null check below normally skips registration here.
     */
    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);

        FitItErrorLog.Log_d(TAG, "onEnabled");
        FitItProPreference preference = new FitItProPreference(context);
        // Set to true for the first widget; onDisabled clears it when the last one is removed.
        preference.DistanceShown(context, true);

        SyncAlarm mSyncAlarm = new SyncAlarm(context);
        Bundle bundle = new Bundle();
        bundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_DISTANCE);
        mSyncAlarm.startSyncAlarm(bundle);

        final ContentResolver r = context.getContentResolver();
        if (sDataObserver == null)
        {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, FitItProWidgetProviderDistance.class);
            sDataObserver = new FitItProDataProviderObserverDistance(mgr, cn, sWorkerQueue);
            // Its onChange is posted to sWorkerQueue. The true flag makes it fire for URIs beneath
            // CONTENT_URI, such as CONTENT_URI/200.
            r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
        }
    }

    /**
     * Work for the two refresh actions is only queued here, so it may finish after this method
     * returns. CONFIGURE_ACTION runs inline on the calling thread.
     */
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // Static fields are empty again after a process restart, so the observer is registered on
        // whichever broadcast arrives first, not only in onEnabled.
        if (sDataObserver == null)
        {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, FitItProWidgetProviderDistance.class);
            // sWorkerQueue is non-null here because this instance's constructor started the worker
            // thread if no earlier instance had.
            sDataObserver = new FitItProDataProviderObserverDistance(mgr, cn, sWorkerQueue);
            context.getContentResolver().registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
        }

        String action = intent.getAction();
        if (action.equals(REFRESH_ACTION))
        {
            FitItErrorLog.Log_d(TAG, "REFRESH_ACTION view ");

            // Posted runnables carry message code 0, so removeMessages(0) drops refreshes still
            // waiting in the queue and only the latest one runs.
            final Context ctx = context;
            sWorkerQueue.removeMessages(0);
            // post runs the Runnable later on the worker thread, after any tasks already queued
            // there.
            sWorkerQueue.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Refresh the widget's contents
                    final ContentResolver r = ctx.getContentResolver();
                    FitItErrorLog.Log_d(TAG, "r = " + ((r == null) ? "null" : r.toString())
                            + " sDataObserver = " + ((sDataObserver == null) ? "null" : sDataObserver.toString()));
                    // The observer is detached while the two updates run so change notifications
                    // they raise do not reach it. It is reattached afterwards and the widgets are
                    // notified once, explicitly, below.
                    r.unregisterContentObserver(sDataObserver);
                    // Appending id 200 yields CONTENT_URI/200. The update passes no values,
                    // selection or arguments, so that path is all the provider receives.
                    final Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
                    r.update(uriDaily, null, null, null);

                    final Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 300L);
                    // The second update, on CONTENT_URI/300, runs only after the first one
                    // returns.
                    r.update(uri, null, null, null);
                    // Reattached with the same URI and descendant flag as the first registration,
                    // so outside changes again reload the list.
                    r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
                    // The data has changed, notify the widgets
                    final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
                    final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderDistance.class);
                    // Must match the view id passed to setRemoteAdapter in onUpdate.
                    // getAppWidgetIds covers every placed distance widget, or none if none are
                    // placed.
                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
                }
            });
        }
        else if (action.equals(CONFIGURE_ACTION))
        {
            // Launch Fitbit, or the preferences if Fitbit is not installed
            SyncAlarm mSyncAlarm = new SyncAlarm();
            // Every tap first calls startSyncAlarm through the context overload on a no-argument
            // SyncAlarm, before an activity is chosen.
            mSyncAlarm.startSyncAlarm(context);

            // Check if FitBit is installed on the Handset.
            Intent intentFitBit = new Intent();
            // Two Fitbit entry activities are tried in turn. An empty list from
            // queryIntentActivities means that component cannot be resolved, and the preference
            // screen is the last fallback.
            intentFitBit.setComponent(new ComponentName("com.fitbit.FitbitMobile", "com.fitbit.profile.ui.StartupScreen"));
            // A receiver context has no activity task, so NEW_TASK is required for startActivity
            // from here.
            intentFitBit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager packageManager = context.getPackageManager();
            // A positive size means the explicit component resolves on this device.
            List<ResolveInfo> appList = packageManager.queryIntentActivities(intentFitBit, 0);
            if (appList.size() > 0)
            {
                FitItErrorLog.Log_d(TAG, "Fitbit is installed.  startActivity(FitBit)");

                context.startActivity(intentFitBit);
            }
            else
            {
                // The same variable is rebuilt for the second component, so the first intent's
                // settings carry over only where they are set again here.
                intentFitBit = new Intent();
                intentFitBit.setComponent(new ComponentName("com.fitbit.FitbitMobile", "com.fitbit.onboarding.landing.LandingActivity_"));
                intentFitBit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                packageManager = context.getPackageManager();
                appList = packageManager.queryIntentActivities(intentFitBit, 0);
                if (appList.size() > 0)
                {
                    FitItErrorLog.Log_d(TAG, "Fitbit is installed.  startActivity(FitBit)");

                    context.startActivity(intentFitBit);

                }
                else
                {
                    // Fitbit is NOT installed.  So start the Preference Activity.
                    FitItErrorLog.Log_d(TAG, "Fitbit is NOT installed.  start Preference");


                    // Final fallback, reached only when neither external component resolves: this
                    // app's preference activity, named by class.
                    Intent distanceIntent = new Intent(context, FitItProPreferenceActivity.class);
                    // CLEAR_TASK discards any existing task of the preference activity so it opens
                    // fresh.
                    distanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(distanceIntent);

                }
            }
        }
        else if (intent.getAction().equals(FORCE_REFRESH_ACTION))
        {
            // Unlike REFRESH_ACTION, this only asks the list to reload and issues no provider
            // updates.
            FitItErrorLog.Log_d(TAG, "FORCE_REFRESH_ACTION view ");
            final Context ctx = context;
            // Refresh the widget
            sWorkerQueue.removeMessages(0);
            sWorkerQueue.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
                    final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderDistance.class);
                    // Sent to every placed distance widget. If none are placed, getAppWidgetIds
                    // returns an empty array and nothing reloads.
                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
                }
            });
        }

        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled. The custom actions above pass through it unhandled.
        super.onReceive(context, intent);
    }

    /**
     * Rebuilds each listed widget from scratch. An empty appWidgetIds array does nothing, and ids
     * outside the array are left as they are.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // One pass per id, so each widget gets its own adapter intent, RemoteViews and click
        // template.
        for (int i = 0; i < appWidgetIds.length; ++i) {
            // Here we setup the intent which points to the FitItProWidgetServiceDistance which
            // will provide the views for this collection.
            Intent intent = new Intent(context, FitItProWidgetServiceDistance.class);

            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intents that differ only in extras compare equal, so the widget id is folded into
            // the data URI. Without it every widget would share one adapter intent.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // Instantiate the RemoteViews object for the App Widget layout.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // Set up the RemoteViews object to use a RemoteViews adapter.
            // This adapter connects
            // to a RemoteViewsService  through the specified intent.
            // This is how you populate the data.
            rv.setRemoteAdapter(appWidgetIds[i], R.id.weather_list, intent);


            // The empty view is displayed when the collection has no items.
            // It should be in the same layout used to instantiate the RemoteViews
            // object above.
            rv.setEmptyView(R.id.weather_list, R.id.empty_view);

            // Explicit component, so the tap broadcast reaches only this provider, where onReceive
            // matches CONFIGURE_ACTION.
            Intent onClickIntent = new Intent(context, FitItProWidgetProviderDistance.class);
            onClickIntent.setAction(CONFIGURE_ACTION);
            // For widget id 7 the URI form ends in ;i.appWidgetId=7;end, so ids 3 and 7 yield
            // PendingIntents with different data and separate extras.
            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Same reason as the service intent. With request code 0 and FLAG_UPDATE_CURRENT,
            // PendingIntents without distinct data would be shared and their extras overwritten by
            // the last widget in the loop.
            onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context,
                    0, 
                    onClickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Row taps are delivered through this template, broadcasting CONFIGURE_ACTION back to
            // this provider.
            rv.setPendingIntentTemplate(R.id.weather_list, onClickPendingIntent);
            // Replaces the widget's entire view with rv; nothing from an earlier update is kept.
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);


        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}

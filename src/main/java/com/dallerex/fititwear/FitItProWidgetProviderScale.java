/*
 * Drives the scale home-screen widget in the same way: each widget's RemoteViews wrap a list
 * served by FitItProWidgetServiceScale, and a tap on an item comes back to this provider as a
 * broadcast. The receiver instances share static state: one HandlerThread queue for refresh work,
 * and one observer on FitItProDataContentProvider.CONTENT_URI that onReceive registers lazily and
 * onDisabled removes. A refresh updates the provider through a child URI with the observer
 * detached, then reloads every scale widget's list. A forced refresh only reloads the lists.
 * onEnabled and onDisabled set the scale-shown preference and start or cancel the scale sync
 * alarm.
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

public class FitItProWidgetProviderScale extends AppWidgetProvider {

	/**
	 * Serves as both the log tag and the worker thread's name.
	 */
	private static final String TAG = "FitItProWidgetProviderScale";
	/**
	 * This action writes to the provider before the reload; FORCE_REFRESH_ACTION only reloads.
	 */
	public static final String REFRESH_ACTION = "com.dallerex.fititwear.Scale.REFRESH";
	/**
	 * Delivered when a list item is tapped, through the template set in onUpdate.
	 */
	public static final String CONFIGURE_ACTION = "com.dallerex.fititwear.Scale.CLICK";
	public static final String FORCE_REFRESH_ACTION = "com.dallerex.fititwear.Scale.FORCE_REFRESH_ACTION";

	/**
	 * Shared by all receiver instances, so queued refreshes run one at a time on the single worker
	 * thread.
	 */
	private static Handler sWorkerQueue;
    private static HandlerThread sWorkerThread;
    /**
     * Null whenever no observer is registered, either before the first broadcast or after
     * onDisabled.
     */
    private static FitItProDataProviderObserverScale sDataObserver = null;

    /**
     * The system builds a new receiver instance for each broadcast. Only the first one in the
     * process starts the worker thread, and every later one posts to the same queue.
     */
    public FitItProWidgetProviderScale() {
        // Start the worker thread
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread(TAG+"-worker");
            sWorkerThread.start();
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }
	
	@Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        FitItErrorLog.Log_d(TAG, "onDisabled");
        FitItProPreference prefs = new FitItProPreference(context);
        // Records in preferences that no scale widget is shown any more.
        prefs.ScaleShown(context, false);
        
        SyncAlarm mSyncAlarm = new SyncAlarm(context);
        Bundle bundle = new Bundle();
        // SYNCALARM_SCALE under the "SyncAlarmBundle" key matches what onEnabled passes, so this
        // cancels the same alarm that onEnabled started.
        bundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_SCALE);
        mSyncAlarm.cancelSyncAlarm(bundle);
        // The observer goes with the last widget; the next broadcast registers it again.
        context.getContentResolver().unregisterContentObserver(sDataObserver);
        sDataObserver = null;
        
    }
	
	 @Override
	    public void onEnabled(Context context) {
	        super.onEnabled(context);
	        FitItErrorLog.Log_d(TAG, "onEnabled");
	        FitItProPreference prefs = new FitItProPreference(context);
	        prefs.ScaleShown(context, true);
	        SyncAlarm mSyncAlarm = new SyncAlarm(context);
	        
	        Bundle bundle = new Bundle();
	        bundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_SCALE);
	        mSyncAlarm.startSyncAlarm(bundle);
	        
	        
	        ContentResolver r = context.getContentResolver();
            // Normally already set, because onReceive registers the observer before
            // super.onReceive calls onEnabled.
            if (sDataObserver == null)
            {
                final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                final ComponentName cn = new ComponentName(context, FitItProWidgetProviderScale.class);
                sDataObserver = new FitItProDataProviderObserverScale(mgr, cn, sWorkerQueue);
                r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
            }
	    }
	 
	 @Override
	    public void onReceive(Context context, Intent intent) {
	        final Context ctx = context;
            // Done on every broadcast, ahead of the dispatch to the lifecycle callbacks, so they
            // always have an observer. After onDisabled nulls it, the next broadcast builds and
            // registers a fresh one.
            if (sDataObserver == null) 
            {
                final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                final ComponentName cn = new ComponentName(context, FitItProWidgetProviderScale.class);
                sDataObserver = new FitItProDataProviderObserverScale(mgr, cn, sWorkerQueue);
                context.getContentResolver().registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
            }

	        String action = intent.getAction();
	        if (action.equals(REFRESH_ACTION)) {

	            FitItErrorLog.Log_d(TAG, "REFRESH_ACTION view ");
	            // Posted Runnables have a what code of 0, so this removes any refresh that hasn't
	            // started yet, and only the latest one runs.
	            sWorkerQueue.removeMessages(0);
                sWorkerQueue.post(new Runnable() {
                    @Override
                    public void run() {
	              
                        final ContentResolver r = ctx.getContentResolver();
                        FitItErrorLog.Log_d(TAG, "r = "+(r==null?"null":r.toString()) + " sDataObserver = "+(sDataObserver==null?"null":sDataObserver.toString()));
                        // Update without being notified by our own observer, then re-register it
                        r.unregisterContentObserver(sDataObserver);
                        // The observer watches descendants of CONTENT_URI, so an update on this
                        // child URI ending in id 100 would notify it if it were still registered.
                        // The provider alone decides what an update with no values does here.
                        final Uri uriDevice = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 100);
                        r.update(uriDevice, null, null, null);
                        r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
	            
	                    // force the widgets to refresh
	                    final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
	                    final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderScale.class);
	                    // Makes the list factory of each scale widget bound to this provider rerun
	                    // onDataSetChanged and reload its items.
	                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
	                } });
	            
	        } 
	        else if (action.equals(CONFIGURE_ACTION)) {
	        	
                // Starts the sync alarm on each tap, whichever activity ends up opening.
                SyncAlarm mSyncAlarm = new SyncAlarm();
                mSyncAlarm.startSyncAlarm(context);
	        	
            	// Open the Fitbit app if installed, otherwise the preferences
            	Intent intentFitBit = new Intent();
                intentFitBit.setComponent( new ComponentName( "com.fitbit.FitbitMobile", "com.fitbit.profile.ui.StartupScreen" ) );
                // A receiver context is not an activity, so NEW_TASK is needed for startActivity
                // to succeed.
                intentFitBit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An empty result means the component can't be launched, so the code moves on to
                // the next choice.
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intentFitBit, 0);
                if(list.size() > 0)
                {
                	FitItErrorLog.Log_d(TAG,"Fitbit is installed.  startActivity(FitBit)");
            		context.startActivity(intentFitBit);
                }
                else
                {
                	Intent intentFitBit2 = new Intent();
                	// Fallback component, used only when the first doesn't resolve.
                	intentFitBit2.setComponent( new ComponentName( "com.fitbit.FitbitMobile", "com.fitbit.onboarding.landing.LandingActivity_" ) );
                	intentFitBit2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	
                	List<ResolveInfo> list2 = context.getPackageManager().queryIntentActivities(intentFitBit2, 0);
                	if(list2.size() > 0)
                	{
                    	FitItErrorLog.Log_d(TAG,"Fitbit is installed.  startActivity(FitBit)");
                		context.startActivity(intentFitBit2);
                	}
                	else
                	{
                		
                    	FitItErrorLog.Log_d(TAG,"Fitbit is NOT installed.  start Preference");	
	                	Intent preferenceIntent = new Intent(context, FitItProPreferenceActivity.class);
	                	// CLEAR_TASK, together with NEW_TASK, empties any existing task first, so
	                	// the preferences screen starts as its root.
	                	preferenceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                	context.startActivity(preferenceIntent);
                	
                	}
                }
	        	
	        } else if (intent.getAction().equals(FORCE_REFRESH_ACTION)) {
	        	
	            FitItErrorLog.Log_d(TAG, "FORCE_REFRESH_ACTION view ");
	            // Merges waiting refreshes in the same way; this path skips the provider update
	            // and only reloads the lists.
	            sWorkerQueue.removeMessages(0);
                sWorkerQueue.post(new Runnable() {
                    @Override
                    public void run() {
	                    // force the widgets to refresh
	                    final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
	                    final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderScale.class);
	                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
	                } });
	        }
	        // Still needed after the custom actions, because it routes standard widget broadcasts
	        // to onEnabled, onUpdate and onDisabled.
	        super.onReceive(context, intent);
	    }
	 
	 @Override
	    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		 	FitItErrorLog.Log_d(TAG, "onUpdate() :  appWidgetIds.length = "+appWidgetIds.length);

	        for (int i = 0; i < appWidgetIds.length; i++) { 
	            // The adapter intent names the list service and carries the id of the widget it
	            // serves.
	            Intent intent = new Intent(context, FitItProWidgetServiceScale.class);
	            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
	            // when intents are compared, the extras are ignored, so we need to embed the extras
	            // into the data so that the extras will not be ignored
	            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

	            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
	            rv.setRemoteAdapter(appWidgetIds[i], R.id.weather_list, intent);

	            // The empty view is displayed when the collection has no items.
	            rv.setEmptyView(R.id.weather_list, R.id.empty_view);

	            Intent onClickIntent = new Intent(context, FitItProWidgetProviderScale.class);
	            onClickIntent.setAction(FitItProWidgetProviderScale.CONFIGURE_ACTION);
	            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
	            // With request code 0 for all widgets, this data URI is what makes each widget's
	            // PendingIntent distinct. For example, ids 3 and 4 produce different URIs and so
	            // separate PendingIntents, each with its own extras.
	            onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
	            PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0,
	                    onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	            // Set the pending intent template for the individual items
	            rv.setPendingIntentTemplate(R.id.weather_list, onClickPendingIntent);


	            // Tell the AppWidgetManager to perform an update on the current app widget
	            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
	        }
	        super.onUpdate(context, appWidgetManager, appWidgetIds);
	    }
	
}

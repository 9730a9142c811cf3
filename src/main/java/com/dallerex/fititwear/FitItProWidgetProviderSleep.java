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
 * App widget provider for the sleep list widget. Refresh work runs on a static worker queue. One
 * static content observer, shared by all instances, watches
 * FitItProDataContentProvider.CONTENT_URI.
 */
public class FitItProWidgetProviderSleep extends AppWidgetProvider {

	private static final String TAG = "FitItProWidgetProviderSleep";

	public final static String CONFIGURE_ACTION = "com.dallerex.fititwear.sleep.CLICK";
	public final static String REFRESH_ACTION = "com.dallerex.fititwear.sleep.REFRESH";
	public final static String FORCE_REFRESH_ACTION = "com.dallerex.fititwear.sleep.FORCE_REFRESH_ACTION";

	private static Handler sWorkerQueue;
	private static HandlerThread sWorkerThread;

	private static FitItProDataProviderObserverSleep sDataObserver = null;

	/**
	 * The system builds a new receiver instance for each broadcast. Only the first one in the
	 * process starts the worker thread, and every later one posts to the same queue.
	 */
	public FitItProWidgetProviderSleep() {
		// Start the worker thread
		if (sWorkerThread == null) {
			sWorkerThread = new HandlerThread("FitItProWidgetProviderSleep-worker");
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}

	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		FitItErrorLog.Log_d(TAG, "onDisabled");
		// Runs when the last sleep widget is removed. It marks the widget as not shown and cancels
		// its sync alarm.
		FitItProPreference mSP = new FitItProPreference(context);
		mSP.SleepShown(context, false);
		// Cancel alarm
		SyncAlarm mSA = new SyncAlarm(context);
		Bundle mB = new Bundle();
		// This bundle value must equal the one passed in onEnabled, or the cancel will not match
		// the alarm that was started.
		mB.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_SLEEP);
		mSA.cancelSyncAlarm(mB);
		// The observer goes with the last widget; the next broadcast registers it again.
		context.getContentResolver().unregisterContentObserver(sDataObserver);
		sDataObserver = null;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		FitItErrorLog.Log_d(TAG, "onEnabled");
		FitItProPreference mSP = new FitItProPreference(context);
		mSP.SleepShown(context, true);
		// Start alarm
		SyncAlarm mSA = new SyncAlarm(context);
		Bundle mB = new Bundle();
		mB.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_SLEEP);
		mSA.startSyncAlarm(mB);

		ContentResolver r = context.getContentResolver();
		// onReceive does the same registration before super.onReceive dispatches here, so the null
		// check keeps it to a single registration.
		if (sDataObserver == null) {
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context, FitItProWidgetProviderSleep.class);
			sDataObserver = new FitItProDataProviderObserverSleep(mgr, cn, sWorkerQueue);
			// Because notifyForDescendants is true, changes to child URIs such as CONTENT_URI/200
			// also reach the observer.
			r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Static state is lost when the process restarts, and onEnabled fires only for the first
		// widget. So every broadcast creates and registers the observer if it is missing.
		if (sDataObserver == null) {
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context, FitItProWidgetProviderSleep.class);
			sDataObserver = new FitItProDataProviderObserverSleep(mgr, cn, sWorkerQueue);
			context.getContentResolver().registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
		}

		// Every delivered intent must carry an action; a null action throws here.
		String action = intent.getAction();
		if (action.equals(REFRESH_ACTION)) {
			// the data source has changed, force all of our widgets to be
			// updated
			FitItErrorLog.Log_d(TAG, "REFRESH_ACTION view ");
			final Context ctx = context;
			// Posted Runnables carry what 0, so this drops any refresh still waiting in the queue
			// and only the newest one runs.
			sWorkerQueue.removeMessages(0);
			sWorkerQueue.post(new Runnable() {
				@Override
				public void run() {
					ContentResolver r = ctx.getContentResolver();
					FitItErrorLog.Log_d(TAG, "r = " + (r == null ? "null" : r.toString())
							+ " sDataObserver = " + (sDataObserver == null ? "null" : sDataObserver.toString()));
					// The observer is detached while the provider is updated, so change
					// notifications raised by this refresh do not reach it. It is attached again
					// afterwards.
					r.unregisterContentObserver(sDataObserver);

					// Builds CONTENT_URI with "/200" appended; this widget refreshes only that one
					// row id.
					Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
					r.update(uriDaily, null, null, null);

					r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
					final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
					final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderSleep.class);
					// This view id must match the one given to setRemoteAdapter in onUpdate, or
					// the collection is not reloaded.
					mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
				}
			});
		} else if (action.equals(CONFIGURE_ACTION)) {
			// Tries the Fitbit startup screen, then its landing activity. It falls back to the
			// preference screen when neither resolves.
			SyncAlarm mSyncAlarm = new SyncAlarm();
			mSyncAlarm.startSyncAlarm(context);

			Intent intentFitBit = new Intent();
			intentFitBit.setComponent(new ComponentName("com.fitbit.FitbitMobile", "com.fitbit.profile.ui.StartupScreen"));
			// NEW_TASK is needed because the activity is started from a receiver context, not from
			// an activity.
			intentFitBit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intentFitBit, 0);
			boolean isFitBitInstalled = activities.size() > 0;

			if (isFitBitInstalled == true) {
				FitItErrorLog.Log_d(TAG, "Fitbit is installed.  startActivity(FitBit)");

				context.startActivity(intentFitBit);
			} else {
				Intent intentFitBit2 = new Intent();
				intentFitBit2
						.setComponent(new ComponentName("com.fitbit.FitbitMobile", "com.fitbit.onboarding.landing.LandingActivity_"));
				intentFitBit2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				List<ResolveInfo> activities2 = context.getPackageManager().queryIntentActivities(intentFitBit2, 0);
				boolean isFitBitInstalled2 = activities2.size() > 0;
				if (isFitBitInstalled2 == true) {
					FitItErrorLog.Log_d(TAG, "Fitbit is installed.  startActivity(FitBit)");

					context.startActivity(intentFitBit2);

				} else {

					FitItErrorLog.Log_d(TAG, "Fitbit is NOT installed.  start Preference");

					Intent intent2 = new Intent(context, FitItProPreferenceActivity.class);
					// CLEAR_TASK drops any existing task for the preference activity so it opens
					// fresh.
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent2);
				}
			}

		} else if (intent.getAction().equals(FORCE_REFRESH_ACTION)) {
			// the data source has changed, force all of our widgets to be
			// updated
			FitItErrorLog.Log_d(TAG, "FORCE_REFRESH_ACTION view ");
			final Context ctx = context;
			sWorkerQueue.removeMessages(0);
			sWorkerQueue.post(new Runnable() {
				@Override
				public void run() {
					final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
					final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderSleep.class);
					mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
				}
			});
		}
		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled, so those run after the observer check above.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Update each of the widgets with the remote adapter
		for (int i = 0; i < appWidgetIds.length; ++i) {

			// Set up the intent that starts the
			// FitItProWidgetServiceSleep, which will
			// provide the views for this collection.
			Intent intentSleep = new Intent(context, FitItProWidgetServiceSleep.class);
			intentSleep.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// When intents are compared, the extras are ignored, so we need to
			// embed the extras
			// into the data so that the extras will not be ignored.
			intentSleep.setData(Uri.parse(intentSleep.toUri(Intent.URI_INTENT_SCHEME)));
			final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			rv.setRemoteAdapter(appWidgetIds[i], R.id.weather_list, intentSleep);

			rv.setEmptyView(R.id.weather_list, R.id.empty_view);

			// Here we setup the a pending intent template. Individuals items of
			// a collection
			// cannot setup their own pending intents, instead, the collection
			// as a whole can
			// setup a pending intent template, and the individual items can set
			// a fillInIntent
			// to create unique before on an item to item basis.

			Intent onClickIntent = new Intent(context, FitItProWidgetProviderSleep.class);
			onClickIntent.setAction(FitItProWidgetProviderSleep.CONFIGURE_ACTION);
			onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// The unique data keeps one PendingIntent per widget id. Without it, all widgets would
			// share request code 0, and FLAG_UPDATE_CURRENT would overwrite the widget id extra.
			onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Item views supply fill-in intents that are merged into this template. The click
			// comes back to onReceive as CONFIGURE_ACTION.
			rv.setPendingIntentTemplate(R.id.weather_list, onClickPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}

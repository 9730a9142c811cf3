package com.dallerex.fititwear;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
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
 * App widget provider whose list, R.id.weather_list, is filled by FitItProWidgetServiceActivity.
 * Taps on any list item come back here as CONFIGURE_ACTION broadcasts.
 */
public class FitItProWidgetProviderActivity extends AppWidgetProvider {

	private static final String TAG = "FitItProWidgetProviderActivity";

	public static final String REFRESH_ACTION = "com.dallerex.fititwear.activity.REFRESH";

	public static final String FORCE_REFRESH_ACTION = "com.dallerex.fititwear.activity.FORCE_REFRESH_ACTION";

	public static final String CONFIGURE_ACTION = "com.dallerex.fititwear.activity.CLICK";

	private static HandlerThread sWorkerThread;
	private static Handler sWorkerQueue;
	private static FitItProDataProviderObserverActivity sDataObserver = null;

	/**
	 * The system builds a new receiver instance for each broadcast. Only the first one in the
	 * process starts the worker thread, and every later one posts to the same queue.
	 */
	public FitItProWidgetProviderActivity() {
		// Start the worker thread
		if (sWorkerThread == null) {
			sWorkerThread = new HandlerThread("FitItProWidgetProviderActivity-worker");
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		FitItErrorLog.Log_d(TAG, "onDisabled");
		FitItProPreference mFitItProPreference = new FitItProPreference(context);
		mFitItProPreference.ActivityShown(context, false);

		// Stop AlarmManager
		SyncAlarm mSyncAlarm = new SyncAlarm(context);
		Bundle bundle = new Bundle();
		// This matches the value passed to startSyncAlarm in onEnabled. The Calories provider
		// passes 104 instead.
		bundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_ACTIVITY);
		mSyncAlarm.cancelSyncAlarm(bundle);
		// The observer goes with the last widget; the next broadcast registers it again.
		context.getContentResolver().unregisterContentObserver(sDataObserver);
		sDataObserver = null;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		FitItErrorLog.Log_d(TAG, "onEnabled");
		FitItProPreference mFitItProPreference = new FitItProPreference(context);
		mFitItProPreference.ActivityShown(context, true);

		// Start AlarmManager
		SyncAlarm mSyncAlarm = new SyncAlarm(context);
		Bundle bundle = new Bundle();
		bundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_ACTIVITY);
		mSyncAlarm.startSyncAlarm(bundle);

		ContentResolver r = context.getContentResolver();
		// Register for external updates to the data to trigger an update of the
		// widget. When using content providers, the data is often updated via
		// a background service, or in response to user interaction in the main
		// app. To ensure that the widget always reflects the current state of
		// the data,
		// we must listen for changes and update ourselves accordingly.
		if (sDataObserver == null) {
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context, FitItProWidgetProviderActivity.class);
			sDataObserver = new FitItProDataProviderObserverActivity(mgr, cn, sWorkerQueue);
			r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {

		// Register for external updates to the data to trigger an update of the
		// widget. When using
		// content providers, the data is often updated via a background
		// service, or in response to
		// user interaction in the main app. To ensure that the widget always
		// reflects the current
		// state of the data, we must listen for changes and update ourselves
		// accordingly.
		if (sDataObserver == null) {
			// This is repeated here because static fields start out null in a new process, and
			// onEnabled only runs when the first widget is placed. The null check keeps it to one
			// observer per process.
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context, FitItProWidgetProviderActivity.class);
			sDataObserver = new FitItProDataProviderObserverActivity(mgr, cn, sWorkerQueue);
			context.getContentResolver().registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
		}

		String action = intent.getAction();

		if (action.equals(REFRESH_ACTION)) {
			FitItErrorLog.Log_d(TAG, "REFRESH_ACTION view ");
			// BroadcastReceivers have a limited amount of time to do work, so
			// the widget update is triggered on another thread.
			final Context ctx = context;
			// Posted runnables are messages with what 0, so this also drops a refresh still
			// waiting in the queue before the new one is added.
			sWorkerQueue.removeMessages(0);
			sWorkerQueue.post(new Runnable() {
				@Override
				public void run() {
					final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
					final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderActivity.class);
					// Makes the list reload for every widget id of this provider. With no widgets
					// placed the id array is empty.
					mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);

				}
			});
		} else if (action.equals(CONFIGURE_ACTION)) {
			// Start AlarmManager
			SyncAlarm mSyncAlarm = new SyncAlarm();
			mSyncAlarm.startSyncAlarm(context);

			// Is Fitbit installed?
			Intent intentFitBit = new Intent();
			intentFitBit.setComponent(new ComponentName("com.fitbit.FitbitMobile",
					"com.fitbit.profile.ui.StartupScreen"));
			// A receiver's context is not an activity, so starting one from it needs NEW_TASK.
			intentFitBit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The list is empty when this component is not installed, so the second Fitbit entry
			// point is tried next, then the preference screen.
			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intentFitBit,
					0);

			if (list.size() > 0) {
				FitItErrorLog.Log_d(TAG, "Fitbit is installed.  startActivity(FitBit)");

				context.startActivity(intentFitBit);
			} else {

				intentFitBit = new Intent();
				intentFitBit.setComponent(new ComponentName("com.fitbit.FitbitMobile",
						"com.fitbit.onboarding.landing.LandingActivity_"));
				intentFitBit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				list = context.getPackageManager().queryIntentActivities(intentFitBit, 0);

				if (list.size() > 0) {
					FitItErrorLog.Log_d(TAG, "Fitbit is installed.  startActivity(FitBit)");

					context.startActivity(intentFitBit);
				} else {
					FitItErrorLog.Log_d(TAG, "Fitbit is NOT installed.  start Preference");

					// When the user clicks the Widget Start the Config
					// Activity.
					Intent preferenceIntent = new Intent(context, FitItProPreferenceActivity.class);

					// CLEAR_TASK only takes effect together with NEW_TASK, and it replaces any
					// task the preference screen already had.
					preferenceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(preferenceIntent);
				}
			}
		} else if (intent.getAction().equals(FORCE_REFRESH_ACTION)) {
			FitItErrorLog.Log_d(TAG, "FORCE_REFRESH_ACTION view ");

			// BroadcastReceivers have a limited amount of time to do work, so
			// the widget update is triggered on another thread.

			final Context ctx = context;
			sWorkerQueue.removeMessages(0);
			sWorkerQueue.post(new Runnable() {
				@Override
				public void run() {

					AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
					ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderActivity.class);
					mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
				}
			});
		}

		// Called last so the standard widget broadcasts still reach onUpdate, onEnabled and
		// onDisabled after the custom actions above.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		FitItErrorLog.Log_d(TAG, "onUpdate() ");
		// Update each of the widgets with the remote adapter
		for (int i = 0; i < appWidgetIds.length; ++i) {

			// Here we setup the intent which points to the
			// FitItProWidgetServiceActivity which will
			// provide the views for this collection.
			Intent intent = new Intent(context, FitItProWidgetServiceActivity.class);
			// Add the app widget ID to the intent extras.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Intent equality ignores extras, so the widget id is folded into the data URI.
			// Without this, widgets with ids 5 and 6 would compare equal and share one remote
			// adapter binding.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			// Instantiate the RemoteViews object for the App Widget layout.
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

			// Set up the RemoteViews object to use a RemoteViews adapter.
			// This adapter connects
			// to a RemoteViewsFactory that is used to populate the
			// AdapterViews (ListView,
			// GridView, etc.) contained in the layout with the Views that
			// should be displayed.
			rv.setRemoteAdapter(appWidgetIds[i], R.id.weather_list, intent);

			// The empty view is displayed when the collection has no
			// items. It should be in the same
			// layout used to instantiate the RemoteViews object above.
			rv.setEmptyView(R.id.weather_list, R.id.empty_view);

			// Here we setup the a pending intent template. Individuals
			// items of a collection
			// cannot setup their own pending intents,
			// instead,
			// the collection as a whole can setup a
			// pending intent template, and the
			// individual items can set a fillInIntent
			// to create unique behavior on an item to item
			// basis.
			Intent onClickIntent = new Intent(context, FitItProWidgetProviderActivity.class);
			onClickIntent.setAction(FitItProWidgetProviderActivity.CONFIGURE_ACTION);
			onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			// The request code is 0 for every widget, so the distinct data URI is what gives each
			// widget id its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an
			// existing one.
			PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0,
					onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// List items supply only fill-in intents, which are merged into this template, so
			// every item tap arrives in onReceive as CONFIGURE_ACTION.
			rv.setPendingIntentTemplate(R.id.weather_list, onClickPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}

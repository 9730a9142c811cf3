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
 * The implementation of AppWidget listener for Calories widget
 * 
 */
public class FitItProWidgetProviderCalories extends AppWidgetProvider {

	private static final String TAG = "FitItProWidgetProviderCalories";

	public static final String REFRESH_ACTION = "com.dallerex.fititwear.calories.REFRESH";

	public static final String FORCE_REFRESH_ACTION = "com.dallerex.fititwear.calories.FORCE_REFRESH_ACTION";

	public static final String CONFIGURE_ACTION = "com.dallerex.fititwear.calories.CLICK";

	private static HandlerThread sWorkerThread;
	private static Handler sWorkerQueue;
	private static FitItProDataProviderObserverCalories sDataObserver = null;

	/**
	 * The system builds a new receiver instance for each broadcast. Only the first one in the
	 * process starts the worker thread, and every later one posts to the same queue.
	 */
	public FitItProWidgetProviderCalories() {
		if (sWorkerThread == null) {
			sWorkerThread = new HandlerThread("FitItProWidgetProviderCalories-worker");
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		FitItErrorLog.Log_d(TAG, "onDisabled");
		FitItProPreference mFitItProPreference = new FitItProPreference(context);
		mFitItProPreference.CaloriesShown(context, false);

		// Stop AlarmManager
		SyncAlarm mSyncAlarm = new SyncAlarm(context);

		Bundle bundle = new Bundle();
		// Matches the 104 passed to startSyncAlarm in onEnabled. The Activity provider uses 108.
		bundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_CALORIES);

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
		mFitItProPreference.CaloriesShown(context, true);

		// Start AlarmManager
		SyncAlarm mSyncAlarm = new SyncAlarm(context);
		Bundle bundle = new Bundle();
		bundle.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_CALORIES);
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
			final ComponentName cn = new ComponentName(context,
					FitItProWidgetProviderCalories.class);
			sDataObserver = new FitItProDataProviderObserverCalories(mgr, cn, sWorkerQueue);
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
			// A new process starts with sDataObserver null, and onEnabled runs only when the first
			// widget is placed. Any broadcast therefore re-registers here, at most once per
			// process.
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context,
					FitItProWidgetProviderCalories.class);
			sDataObserver = new FitItProDataProviderObserverCalories(mgr, cn, sWorkerQueue);
			context.getContentResolver().registerContentObserver(
					FitItProDataContentProvider.CONTENT_URI, true, sDataObserver);
		}

		String action = intent.getAction();

		if (action.equals(REFRESH_ACTION)) {

			FitItErrorLog.Log_d(TAG, "REFRESH_ACTION view ");

			// BroadcastReceivers have a limited amount of time to do work, so
			// the update of the data is triggered on another thread.
			final Context ctx = context;
			// Posted runnables are messages with what 0, so a refresh still waiting in the queue
			// is dropped before this one is added.
			sWorkerQueue.removeMessages(0);
			sWorkerQueue.post(new Runnable() {
				@Override
				public void run() {
					ContentResolver r = ctx.getContentResolver();
					FitItErrorLog.Log_d(TAG, "r = " + (r == null ? "null" : r.toString())
							+ " sDataObserver = "
							+ (sDataObserver == null ? "null" : sDataObserver.toString()));
					// While unregistered, change notifications on CONTENT_URI raised by the two
					// updates below do not reach sDataObserver. The widget is instead refreshed
					// once, directly, after re-registering.
					r.unregisterContentObserver(sDataObserver);

					// withAppendedId adds the number as a last path segment, giving
					// CONTENT_URI/200 here and CONTENT_URI/300 below. They are updated in that
					// order, with no values and no selection.
					Uri uriDaily = ContentUris.withAppendedId(
							FitItProDataContentProvider.CONTENT_URI, 200);
					r.update(uriDaily, null, null, null);

					Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
							300);
					r.update(uri, null, null, null);

					// Registration is restored before the notify call so that later outside
					// changes are observed again.
					r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true,
							sDataObserver);

					final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
					final ComponentName cn = new ComponentName(ctx,
							FitItProWidgetProviderCalories.class);
					// Reloads the list of every widget of this provider. The id array is empty
					// when none are placed.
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
			intentFitBit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// An empty list means this component is absent, so the landing activity is tried next,
			// then the preference screen.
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

					// CLEAR_TASK works only with NEW_TASK, which a non-activity context needs
					// anyway.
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
					ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderCalories.class);
					mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.weather_list);
				}
			});
		}

		// Kept last so that update, enabled and disabled broadcasts still reach the overridden
		// callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Update each of the widgets with the remote adapter
		for (int i = 0; i < appWidgetIds.length; ++i) {

			// Here we setup the intent which points to the
			// FitItProWidgetServiceCalories which will
			// provide the views for this collection.
			Intent intent = new Intent(context, FitItProWidgetServiceCalories.class);
			// Add the app widget ID to the intent extras.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Intent equality ignores extras, so the widget id goes into the data URI. Otherwise
			// widgets with ids 5 and 6 would compare equal and share one remote adapter binding.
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
			Intent onClickIntent = new Intent(context, FitItProWidgetProviderCalories.class);
			onClickIntent.setAction(FitItProWidgetProviderCalories.CONFIGURE_ACTION);
			onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			// With request code 0 for every widget, only the distinct data keeps one PendingIntent
			// per widget id. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
			PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0,
					onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Items only add fill-in intents to this template, so every tap on the list comes back
			// as CONFIGURE_ACTION.
			rv.setPendingIntentTemplate(R.id.weather_list, onClickPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}

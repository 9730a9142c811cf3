package com.dallerex.fititwear;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import com.dallerex.fititwear.preferences.FitItProPreference;
import com.dallerex.fititwear.preferences.FitItProPreferenceActivity;
import com.dallerex.fititwear.utils.FitItErrorLog;
import com.dallerex.fititwear.utils.SyncAlarm;

/**
 * App widget provider for the stack view widget. It has the same structure as the sleep provider,
 * but a refresh updates every data row, and item clicks open the preferences directly.
 */
public class FitItProWidgetProviderStackView extends AppWidgetProvider {

	private static final String TAG = "FitItProWidgetProviderStackView";

	public final static String CONFIGURE_ACTION = "com.dallerex.fititwear.stackview.CONFIGURE_ITEM";
	public final static String REFRESH_ACTION = "com.dallerex.fititwear.stackview.REFRESH";
	public final static String FORCE_REFRESH_ACTION = "com.dallerex.fititwear.stackview.FORCE_REFRESH_ACTION";

	private static Handler sWorkerQueue;
	private static HandlerThread sWorkerThread;

	private static FitItProDataContentProviderObserverStackView sDataContentProviderObserverStackView = null;

	public FitItProWidgetProviderStackView() {
		// Start the worker thread
		FitItErrorLog.Log_d(TAG, "ctr");

		// The fields are static: only the first construction in the process starts the worker
		// thread, and every later one posts to the same queue.
		if (sWorkerThread == null) {
			sWorkerThread = new HandlerThread("FitItProWidgetProviderStackView-worker");
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		FitItErrorLog.Log_d(TAG, "onDisabled");
		FitItProPreference mSP = new FitItProPreference(context);
		mSP.StackViewShown(context, false);
		// Cancel alarm
		SyncAlarm mSA = new SyncAlarm(context);
		Bundle mB = new Bundle();
		// This bundle value must equal the one passed in onEnabled, or the cancel will not match
		// the alarm that was started.
		mB.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_STACKVIEW);
		mSA.cancelSyncAlarm(mB);
		// The observer goes with the last widget; the next broadcast registers it again.
		context.getContentResolver().unregisterContentObserver(sDataContentProviderObserverStackView);
		sDataContentProviderObserverStackView = null;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		FitItErrorLog.Log_d(TAG, "onEnabled");
		FitItProPreference mSP = new FitItProPreference(context);
		mSP.StackViewShown(context, true);
		// Start alarm
		SyncAlarm mSA = new SyncAlarm(context);

		Bundle mB = new Bundle();
		mB.putInt("SyncAlarmBundle", SyncAlarm.SYNCALARM_STACKVIEW);
		mSA.startSyncAlarm(mB);

		ContentResolver r = context.getContentResolver();
		// onReceive does the same registration before super.onReceive dispatches here, so the null
		// check keeps it to a single registration.
		if (sDataContentProviderObserverStackView == null) {
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context, FitItProWidgetProviderStackView.class);
			sDataContentProviderObserverStackView = new FitItProDataContentProviderObserverStackView(mgr, cn, sWorkerQueue);
			// notifyForDescendants lets changes to CONTENT_URI/100 through /700 reach the
			// observer.
			r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataContentProviderObserverStackView);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FitItErrorLog.Log_d(TAG, "onReceive()");
		AppWidgetManager.getInstance(context);

		// Static state does not survive a process restart, so any broadcast re-creates the
		// observer if it is missing.
		if (sDataContentProviderObserverStackView == null) {
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context, FitItProWidgetProviderStackView.class);
			sDataContentProviderObserverStackView = new FitItProDataContentProviderObserverStackView(mgr, cn, sWorkerQueue);
			context.getContentResolver().registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true,
					sDataContentProviderObserverStackView);
		}

		if (intent.getAction().equals(CONFIGURE_ACTION)) {
			// This branch only logs. Item clicks start the preference activity directly, so it
			// runs only when the action is broadcast by other means. The value is 0 when the extra
			// is absent.
			int viewIndex = intent.getIntExtra(CONFIGURE_ACTION, 0);
			FitItErrorLog.Log_d(TAG, "CONFIGURE_ACTION view " + viewIndex);
		} else if (intent.getAction().equals(REFRESH_ACTION)) {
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
							+ " sDataContentProviderObserverStackView = "
							+ (sDataContentProviderObserverStackView == null ? "null" : sDataContentProviderObserverStackView.toString()));
					// The observer is detached during the updates, so change notifications raised
					// by this refresh do not reach it.
					r.unregisterContentObserver(sDataContentProviderObserverStackView);

					// Rows 100 through 700 are updated in steps of 100, one update each. All of
					// them finish before the observer is reattached and the views are notified
					// once.
					Uri uriDevice = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 100L);
					r.update(uriDevice, null, null, null);

					Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
					r.update(uriDaily, null, null, null);

					Uri uriDailyActivityGoals = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
							300L);
					r.update(uriDailyActivityGoals, null, null, null);

					Uri uriFoodGoals = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 400L);
					r.update(uriFoodGoals, null, null, null);

					Uri uriFoods = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 500L);
					r.update(uriFoods, null, null, null);

					Uri uriWater = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 600L);
					r.update(uriWater, null, null, null);

					Uri uriBodyMeasurements = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI,
							700L);
					r.update(uriBodyMeasurements, null, null, null);

					r.registerContentObserver(FitItProDataContentProvider.CONTENT_URI, true, sDataContentProviderObserverStackView);
					final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
					final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderStackView.class);
					// This view id must match the one given to setRemoteAdapter in onUpdate, or
					// the stack is not reloaded.
					mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.stack_view);
				}
			});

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
					final ComponentName cn = new ComponentName(ctx, FitItProWidgetProviderStackView.class);
					mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.stack_view);
				}
			});
		}
		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled, so those run after the observer check above.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		FitItErrorLog.Log_d(TAG, "FitItProWidgetProvider onUpdate");

		// Update each of the widgets with the remote adapter
		for (int i = 0; i < appWidgetIds.length; ++i) {

			// Set up the intent that starts the FitItProWidgetServiceStackView,
			// which will
			// provide the views for this collection.
			Intent intent = new Intent(context, FitItProWidgetServiceStackView.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// When intents are compared, the extras are ignored, so we need to
			// embed the extras
			// into the data so that the extras will not be ignored.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_stackview);
			rv.setRemoteAdapter(appWidgetIds[i], R.id.stack_view, intent);

			rv.setEmptyView(R.id.stack_view, R.id.empty_view);

			// Here we setup the a pending intent template. Individuals items of
			// a collection
			// cannot setup their own pending intents, instead, the collection
			// as a whole can
			// setup a pending intent template, and the individual items can set
			// a fillInIntent
			// to create unique before on an item to item basis.

			Intent intent2 = new Intent(context, FitItProPreferenceActivity.class);
			// The activity is launched from the widget host, so NEW_TASK is needed; CLEAR_TASK
			// opens it in a fresh task.
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			intent2.setAction(CONFIGURE_ACTION);
			intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// As with the adapter intent, the data URI gives each widget its own PendingIntent.
			intent2.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));

	        // This PendingIntent starts the preference activity itself, so item clicks never pass
	        // through onReceive.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
	                intent2, PendingIntent.FLAG_UPDATE_CURRENT);

			rv.setPendingIntentTemplate(R.id.stack_view, pendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}

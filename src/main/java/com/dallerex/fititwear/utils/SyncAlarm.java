/*
 * Schedules a repeating broadcast back to this receiver and, on each delivery, asks the app's
 * content provider to update the data sets behind the screens that preferences mark as shown.
 * startSyncAlarm and cancelSyncAlarm share a static count, so the alarm is cancelled only once
 * every start has a matching cancel, and both do nothing without a stored token. The no-argument
 * start and cancel methods use mContext, so an instance made with the no-argument constructor
 * needs startSyncAlarm(Context) first. onReceive checks the sync switch and the token, then walks
 * the shown screens in a fixed order.
 */
package com.dallerex.fititwear.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.dallerex.fititwear.FitItProDataContentProvider;
import com.dallerex.fititwear.preferences.FitItProPreference;

public class SyncAlarm extends BroadcastReceiver {

	/**
	 * Static, so the count is shared by every instance in the process and starts again from zero
	 * in a new process.
	 */
	private static int mRefCount = 0;
    private String TAG = "SyncAlarm";
	/**
	 * Set only while still null, by the Context constructor, startSyncAlarm(Context) or onReceive;
	 * the no-argument start and cancel methods depend on it.
	 */
	private Context mContext = null;

	/**
	 * Extra key for a data-set code on the alarm intent; the code here stores only
	 * SYNCALARM_STACKVIEW, and onReceive picks what to update from preferences rather than from
	 * this extra.
	 */
	public static final String SYNCALARM_BUNDLE = "SyncAlarmBundle";
	public static final int SYNCALARM_DEVICE = 101;
	public static final int SYNCALARM_STEPS = 102;
	public static final int SYNCALARM_DISTANCE = 103;
	public static final int SYNCALARM_CALORIES = 104;
	public static final int SYNCALARM_SLEEP = 105;
	public static final int SYNCALARM_FOOD = 106;
	public static final int SYNCALARM_WATER = 107;
	public static final int SYNCALARM_ACTIVITY = 108;
	public static final int SYNCALARM_WEIGHT = 109;
	public static final int SYNCALARM_STAIRS = 110;
	public static final int SYNCALARM_SCALE = 111;
	public static final int SYNCALARM_STACKVIEW = 100;
	public static final int SYNCALARM_ALL = 200;
	
	public SyncAlarm()
	{
		/* This is a contructor required by the BroadcastReceiver class */
	}
	
	public SyncAlarm(Context ctx)
	{
		FitItErrorLog.Log_d(TAG, "SyncAlarm ctr");
		if (mContext == null)
			mContext = ctx;  
	}
	
	public void startSyncAlarm(Bundle bundle)
	{
		startSyncAlarm();
	}
	
	public void startSyncAlarm(Context ctx)
	{
		if (mContext == null)
			mContext = ctx;
		startSyncAlarm();
	}
	
	public void startSyncAlarm()
	{
		FitItErrorLog.Log_d(TAG, "startSyncAlarm() mRefCount = " + mRefCount);
		FitItProPreference mPref = new FitItProPreference(mContext);

		// With an empty token nothing is scheduled and mRefCount is left as it is.
		if (! mPref.token(mContext).isEmpty())
		{
			
			/* get specified sync intervals in minutes */
			long syncFrequency = 60 * 1000 * mPref.synFreqency(mContext);
			// Minutes become milliseconds: a setting of 15 gives 900,000 ms, which is used both as
			// the first delay and as the repeat interval.
			FitItErrorLog.Log_d(TAG, "startSyncAlarm() syncFreqInMills = " + syncFrequency);
			
			AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			Intent SyncAlarmIntent = new Intent(mContext, SyncAlarm.class);
			Bundle bundle = new Bundle();
			bundle.putInt(SYNCALARM_BUNDLE, SYNCALARM_STACKVIEW);
			SyncAlarmIntent.putExtras(bundle);
			// Request code 0 and an intent for this class give the same PendingIntent each time,
			// because extras do not count when Android matches intents; FLAG_UPDATE_CURRENT
			// refreshes its extras.
			PendingIntent syncFrequencyIntent = PendingIntent.getBroadcast(mContext, 0, 
					SyncAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Cancelling first replaces any earlier schedule, so repeated starts leave one alarm
			// whose first run is a full interval from now.
			alarmMgr.cancel(syncFrequencyIntent);
	 		// ELAPSED_REALTIME counts from boot and does not wake a sleeping device; an alarm that
	 		// falls due then is delivered when the device next wakes.
	 		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + syncFrequency,
	 				syncFrequency, syncFrequencyIntent);
			// Each scheduled start raises the count, so two starts need two cancels before the
			// alarm is removed.
			mRefCount++;
		}
	}
	
	public void cancelSyncAlarm(Bundle bundle) {
		cancelSyncAlarm();
	}
	
	public void cancelSyncAlarm() {
		FitItErrorLog.Log_d(TAG, "cancelSyncAlarm()");
		/*
		 * The refcount is only reset once it has dropped to zero
		 * after disabling a tracker.
		 */
		FitItProPreference	mPref = new FitItProPreference(mContext);
		if (! mPref.token(mContext).isEmpty())
		{
			FitItErrorLog.Log_d(TAG, "cancelSyncAlarm() : mRefCount = " + mRefCount);
			
			// Example: with a count of 2 the first cancel leaves 1 and keeps the alarm; the second
			// reaches 0 and cancels it.
			mRefCount--;
			if (mRefCount <= 0)
			{
				// Re-set the refcount
				AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
				// The intent must match the one built in startSyncAlarm (same class, request code
				// 0) for AlarmManager to find the alarm.
				Intent disableAlarmIntent = new Intent(mContext, SyncAlarm.class);
				Bundle bundle = new Bundle();
				bundle.putInt(SYNCALARM_BUNDLE, SYNCALARM_STACKVIEW);
				disableAlarmIntent.putExtras(bundle);
				PendingIntent disableAlarmFrequencyIntent = PendingIntent.getBroadcast(mContext, 0, 
						disableAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmMgr.cancel(disableAlarmFrequencyIntent);
				// Resetting to 0 undoes a drop below zero, such as a cancel without an earlier
				// start, so the next start counts from 1.
				mRefCount = 0;
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FitItErrorLog.Log_d(TAG, "onReceive()");
		// An instance built through the no-argument constructor has no context yet, so the
		// broadcast's context is kept.
		if (mContext == null)
			mContext = context;
		FitItProPreference mPref = new FitItProPreference(mContext);
		// Nothing is updated when sync is off in preferences or no token is stored; the alarm
		// itself keeps repeating.
		if (mPref.sync(mContext))
		{
			if (! mPref.token(mContext).isEmpty() )
			{
				/* Ask the content provider to refresh the data of the screens shown */
				/* No sync if there is no auth_token */
				/* Each data set is refreshed at most once: a Uri is cleared once it has been used */
				
				Uri content_provider_device = null;
				Uri content_provider_daily_summary = null;
				Uri content_provider_challenges = null;
				Uri content_provider_foods = null;
				Uri content_provider_water = null;
				Uri content_provider_body_measurements = null;
				Uri content_provider_alarms = null;
				
				// Each data set is one fixed id appended to the provider's CONTENT_URI, from 100
				// for the device to 1000 for alarms.
				content_provider_device = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 100L);
				content_provider_daily_summary = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
				content_provider_challenges = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 300L);
				content_provider_foods = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 500L);
				content_provider_water = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 600L);
				content_provider_body_measurements = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 700L);
				content_provider_alarms = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 1000L);
				
				
				if (mPref.StackViewShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "StackViewShown()");
					/*
					 * Stack view shows everything, so all data sets are refreshed
					 */
					
					if (content_provider_device != null)
					{
						// Each update call passes only the Uri, with no values, selection or
						// selection arguments.
						context.getContentResolver().update(content_provider_device, null, null, null);
					}

					if (content_provider_daily_summary != null)
					{
						context.getContentResolver().update(content_provider_daily_summary, null, null, null);
					}
					
					if (content_provider_challenges != null)
					{
						context.getContentResolver().update(content_provider_challenges, null, null, null);
					}
					
					if (content_provider_foods != null)
					{
						context.getContentResolver().update(content_provider_foods, null, null, null);
					}
					
					if (content_provider_water != null)
					{
						context.getContentResolver().update(content_provider_water, null, null, null);
					}

					if (content_provider_body_measurements != null)
					{
						context.getContentResolver().update(content_provider_body_measurements, null, null, null);
					}
					
					if (content_provider_alarms != null)
					{
						context.getContentResolver().update(content_provider_alarms, null, null, null);
					}
					// Clearing every Uri makes all the branches below skip, since the stack view
					// has already covered every data set.
					content_provider_device = null;
					content_provider_daily_summary = null;
					content_provider_challenges = null;
					content_provider_foods = null;
					content_provider_water = null;
					content_provider_body_measurements = null;
					content_provider_alarms = null;
				}
				
				// The device branch also updates alarms but clears only the device Uri, so
				// ScaleShown below will not update the device again in the same broadcast.
				if (mPref.DeviceShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "DeviceShown()");
					if (content_provider_device != null)
					{
						context.getContentResolver().update(content_provider_device, null, null, null);
					}
					if (content_provider_alarms != null)
					{
						context.getContentResolver().update(content_provider_alarms, null, null, null);
					}
					content_provider_device = null;
				}
				if (mPref.ScaleShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "ScaleShown()");
					if (content_provider_device != null)
					{
						context.getContentResolver().update(content_provider_device, null, null, null);
					}
				}
				if (mPref.WaterShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "WaterShown()");
					if (content_provider_water != null)
					{
						context.getContentResolver().update(content_provider_water, null, null, null);
					}
				}
				
				// The activity, calories, distance and stairs branches each clear the daily
				// summary and challenges Uris, so the first of them that is shown does the update
				// and the rest skip it.
				if (mPref.ActivityShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "CaloriesShown()");
					if (content_provider_daily_summary != null)
					{
						context.getContentResolver().update(content_provider_daily_summary, null, null, null);
					}

					if (content_provider_challenges != null)
					{
						context.getContentResolver().update(content_provider_challenges, null, null, null);
					}
					content_provider_daily_summary = null;
					content_provider_challenges = null;
				}

				if (mPref.CaloriesShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "CaloriesShown()");
					if (content_provider_daily_summary != null)
					{
						context.getContentResolver().update(content_provider_daily_summary, null, null, null);
					}
					
					 if (content_provider_challenges != null)
					{
						context.getContentResolver().update(content_provider_challenges, null, null, null);
					}
					content_provider_daily_summary = null;
					content_provider_challenges = null;
				}

				if (mPref.DistanceShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "DistanceShown()");
					if (content_provider_daily_summary != null)
					{
						context.getContentResolver().update(content_provider_daily_summary, null, null, null);
					}
					
					if (content_provider_challenges != null)
					{
						context.getContentResolver().update(content_provider_challenges, null, null, null);
					}
					content_provider_daily_summary = null;
					content_provider_challenges = null;

				}

				if (mPref.FoodShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "SleepShown()");
					if (content_provider_foods != null)
					{
						context.getContentResolver().update(content_provider_foods, null, null, null);
					}
				}
				
				if (mPref.SleepShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "SleepShown()");

					if (content_provider_daily_summary != null)
					{
						context.getContentResolver().update(content_provider_daily_summary, null, null, null);
					}
					content_provider_daily_summary = null;
				}
				
				if (mPref.StairsShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "StairsShown()");
					
					if (content_provider_daily_summary != null)
					{
						context.getContentResolver().update(content_provider_daily_summary, null, null, null);
					}
					
					 if (content_provider_challenges != null)
					{
						context.getContentResolver().update(content_provider_challenges, null, null, null);
					}
					content_provider_daily_summary = null;
					content_provider_challenges = null;
				}

				// Steps clears only the daily summary Uri; challenges is still updated here if no
				// earlier branch cleared it.
				if (mPref.StepsShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "StepsShown()");
					if (content_provider_daily_summary != null)
					{
						context.getContentResolver().update(content_provider_daily_summary, null, null, null);
					}
					 if (content_provider_challenges != null)
					{
						context.getContentResolver().update(content_provider_challenges, null, null, null);
					}
					content_provider_daily_summary = null;
				}
 
				// Weight is the last branch, so its Uris are not cleared; it updates body
				// measurements, and the daily summary too unless an earlier branch already did.
				if (mPref.WeightShown(mContext))
				{
					FitItErrorLog.Log_d(TAG, "WeightShown()");
					if (content_provider_daily_summary != null)
					{
						context.getContentResolver().update(content_provider_daily_summary, null, null, null);
					}
					
					if (content_provider_body_measurements != null)
					{
						context.getContentResolver().update(content_provider_body_measurements, null, null, null);
					}
				}
			}
		}
	}
}

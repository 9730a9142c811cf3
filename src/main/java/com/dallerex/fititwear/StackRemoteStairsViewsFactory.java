/*
 * Fills a stack widget whose cards show the floors count against its goal, read from two rows of
 * FitItProDataContentProvider, and copies both numbers into preferences for a wearable summary
 * notification. The host calls onDataSetChanged to close and re-query both cursors, getCount to
 * size the stack and getViewAt to render each card. The two Cursor fields are the shared state:
 * onDataSetChanged and getCount fill them, getViewAt reads them and onDestroy closes them. When
 * wear sync is on, each refresh also rebuilds the grouped notification through showNotification.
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

class StackRemoteStairsViewsFactory implements RemoteViewsService.RemoteViewsFactory 
{
	private static final String TAG = "FitItProWidgetServiceStairs";

	/**
	 * Source of resources, the content resolver and every FitItProPreference built here; kept for
	 * the factory's whole lifetime.
	 */
	private Context mContext = null;

	/**
	 * Cursor on the provider row with id 200; its "floors" column is the current value of the bar.
	 */
	private Cursor mCursorDaily = null;
	/**
	 * Cursor on the row with id 300; its "floors" column is the bar's 100 mark. Only
	 * onDataSetChanged fills it, since getCount queries just the id-200 row.
	 */
	private Cursor mCursorDailyActivityGoals = null;

	/**
	 * Widget id taken from the launching intent, or INVALID_APPWIDGET_ID when the extra is absent.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	public StackRemoteStairsViewsFactory(Context context, Intent intent) 
	{
		mContext = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() 
	{
	}

	/**
	 * Closes both cursors but leaves the fields pointing at them, so later code cannot use a null
	 * test to tell that a re-query is needed.
	 */
	@Override
	public void onDestroy() 
	{
		if (mCursorDaily != null) 
		{
			mCursorDaily.close();
		}
		if (mCursorDailyActivityGoals != null) 
		{
			mCursorDailyActivityGoals.close();
		}
	}

	@Override
	public int getCount() 
	{
		if (mCursorDaily == null) 
		{
			// Lazy query for the case where getCount runs before onDataSetChanged has filled the
			// cursor.
			Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
			mCursorDaily = mContext.getContentResolver().query(uri, null, null, null, null);
		}

		// A null cursor still reports one card, so the host asks for one view and gets the bare
		// layout; an empty result reports zero cards.
		return (mCursorDaily == null) ? 1 : mCursorDaily.getCount();
	}

	/**
	 * The position is ignored: every card is built from the first row of each cursor, so all cards
	 * in the stack look alike.
	 */
	@Override
	public RemoteViews getViewAt(int position) 
	{
		int widgetItem_group;
		int widgetItem_groupDescription;
		int widget_text_color;

		FitItProPreference pref = new FitItProPreference(mContext);
		
		RemoteViews rv = new RemoteViews(
				mContext.getPackageName(), R.layout.widget_item);

		String daily_activity_floors = "\u221e";
		String daily_activity_goals_floors = "\u221e";

		// If either cursor is null, the layout comes back with no text, picture, colours or click
		// intent set.
		if (mCursorDaily == null) 
		{
			Log.e(TAG, "mCursorDaily == null");
		} 
		else if (mCursorDailyActivityGoals == null) 
		{
			Log.e(TAG, "mCursorDaily == null");
		} 
		else 
		{
			// moveToFirst is false on an empty cursor, which leaves the sentinel in place.
			if (mCursorDaily.moveToFirst()) 
			{
				int iColumnIndex = mCursorDaily.getColumnIndex("floors");
				if (mCursorDaily.getString(iColumnIndex) == null) 
				{
					daily_activity_floors = "\u221e";
				} 
				else 
				{
					daily_activity_floors = mCursorDaily.getString(iColumnIndex);
				}
			}

			if (mCursorDailyActivityGoals.moveToFirst()) 
			{
				int iColumnIndex = mCursorDailyActivityGoals
						.getColumnIndex("floors");
				if (mCursorDailyActivityGoals.getString(iColumnIndex) == null) 
				{
					daily_activity_goals_floors = "\u221e";
				} 
				else 
				{
					daily_activity_goals_floors = mCursorDailyActivityGoals
							.getString(iColumnIndex);
				}
			}
			FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.STAIRS "
					+ "daily_activity_floors = " + daily_activity_floors + " daily_activity_goals_floors = "
					+ daily_activity_goals_floors);

			rv.setImageViewResource(R.id.stackWidgetItemPicture,
					pref.categoriesImages().get(9));

			// The goal value is written into the legend for the bar's 100 mark.
			rv.setTextViewText(
					R.id.stackWidgetItemProgressBarLegend_100,
					String.format(mContext.getString(R.string.format_floors, FitItFormats.getFormatInt(daily_activity_goals_floors))));

			int current_progress = 0;
			
			// Progress is computed only when both values are real and the goal is non-zero, so the
			// division never divides by zero; otherwise the bar stays at 0.
			if (!daily_activity_floors.equalsIgnoreCase("\u221e") && !daily_activity_goals_floors.equalsIgnoreCase("\u221e") && Integer.parseInt(daily_activity_goals_floors) != 0 ) 
			{
				// Integer arithmetic truncates: 7 floors against a goal of 12 gives 700 / 12 = 58.
				current_progress = (Integer.parseInt(daily_activity_floors) * 100 / Integer.parseInt(daily_activity_goals_floors));
			}

			// The max is fixed at 100, so current_progress reads as a percentage; false asks for a
			// determinate bar.
			rv.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);

			rv.setTextViewText(
					R.id.stackWidgetItemDescription,
					String.format(mContext.getString(R.string.format_floors, FitItFormats.getFormatInt(daily_activity_floors))));

			// Background drawables and text colour come from preferences on every render, so a
			// colour-scheme change shows the next time the host asks for views.
			widgetItem_group = pref.getWidgetItemGroupId();
			widgetItem_groupDescription = pref.getWidgetItemGroupDescriptionId();
			widget_text_color = pref.getWidgetTextColorId();
			FitItErrorLog.Log_d(TAG, "pref.colorScheme(mContext) = " + pref.colorScheme(mContext) + " widget_text_color = " + widget_text_color);
			
			rv.setInt(R.id.WidgetItem, "setBackgroundResource", widgetItem_group);
			rv.setInt(R.id.widgetItem_Group,"setBackgroundResource", widgetItem_group);
			rv.setInt(R.id.widgetItem_GroupDescription,"setBackgroundResource", widgetItem_groupDescription);
			// The preference holds a colour resource id; getColor resolves it, and the same colour
			// goes to all four text views.
			rv.setTextColor(R.id.stackWidgetItemDescription, mContext.getResources().getColor(widget_text_color));
			rv.setTextColor(R.id.alarm_time, mContext.getResources().getColor(widget_text_color));
			rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_0, mContext.getResources().getColor(widget_text_color));
			rv.setTextColor(R.id.stackWidgetItemProgressBarLegend_100, mContext.getResources().getColor(widget_text_color));

			// Fill-in intent for the pending intent template set on the collection view.
			Intent fillInIntent = new Intent();
			rv.setOnClickFillInIntent(R.id.WidgetItem, fillInIntent);
		}
		// A view is always returned, even when the data branch was skipped.
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() 
	{
		// With null the host falls back to its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() 
	{
		return 1;
	}

	/**
	 * The position doubles as the id, which hasStableIds declares stable.
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public boolean hasStableIds() 
	{
		return true;
	}

	/**
	 * The host calls this when the widget's data is notified as changed, and blocking work such as
	 * these queries is allowed here.
	 */
	@Override
	public void onDataSetChanged() 
	{
    	FitItProPreference pref = new FitItProPreference(mContext);
		FitItErrorLog.Log_d(TAG, "onDataSetChanged  pref.sync(mContext) = " + pref.sync(mContext));
		// The cursors of the last pass are closed before they are replaced.
		onDestroy();

		// Both rows are re-queried on every refresh, so the cursors hold the provider state at
		// this call.
		Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
        mCursorDaily = mContext.getContentResolver().query(uriDaily, null, null, null, null);		

        Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 300L);
        mCursorDailyActivityGoals = mContext.getContentResolver().query(uri, null, null, null, null);

        // Values are copied to the wear preferences, and the notification is rebuilt, only while
        // wear sync is enabled.
        if (pref.syncWear(mContext))
        {
			// A null or empty cursor skips the store, leaving the previous wear value in
			// preferences.
			if (mCursorDaily != null && mCursorDaily.moveToFirst()) 
			{
				int iColumnIndex = mCursorDaily.getColumnIndex("floors");
				String daily_activity = null;
				daily_activity = mCursorDaily.getString(iColumnIndex);
				if (daily_activity == null)
				{
					daily_activity = "\u221e";
				}
				// Stores the formatted floors count; showNotification reads it back through
				// wearFloors for its stairs line.
				pref.wearFloors(mContext, String.format(mContext.getString(R.string.format_floors, FitItFormats.getFormatInt(daily_activity))));
			}	
			if (mCursorDailyActivityGoals != null && mCursorDailyActivityGoals.moveToFirst()) 
			{
				int iColumnIndex = mCursorDailyActivityGoals.getColumnIndex("floors");
				String daily_activity_goals = null;
				daily_activity_goals = mCursorDailyActivityGoals.getString(iColumnIndex);
				if (daily_activity_goals == null)
				{
					daily_activity_goals = "\u221e";
				}
				pref.wearFloorsGoal(mContext, String.format(mContext.getString(R.string.format_floors, FitItFormats.getFormatInt(daily_activity_goals))));
			}
			
			// Runs after both values are stored, so the notification reads the fresh ones.
			showNotification();
        }
		
	}
	
	/**
	 * Builds and posts the wearable summary notification only from values held in preferences; in
	 * this class only onDataSetChanged calls it.
	 */
	void showNotification()
	{
		// A fixed id, so each post replaces the previous notification instead of adding one; the
		// steps factory posts with the same id and group key.
		int notificationId = 001;

		FitItProPreference pref = new FitItProPreference(mContext);

		String GROUP_KEY_FITITPRO = "group_key_fititpro";

		Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fititwear_lg);

		// The summary joins a device part and a battery part, each built with format_wear, around
		// " / ".
		String contentText = String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.device1_image), pref.wearDevice(mContext)) + " / " + String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.battery1_image), pref.wearBattery(mContext));
		
		pref.deviceVersionImage(pref.wearDevice(mContext));
		
		// Small icon depends on the wearable's battery level
		int iconBattery = 0;
		// Medium and High both use the image picked for the wearable's device; any other battery
		// string than Medium, High or Low falls through to the empty-battery icon.
		if (pref.wearBattery(mContext).equalsIgnoreCase("Medium")) 
		{
			iconBattery = pref.deviceVersionImage(pref.wearDevice(mContext));
		}
		else if (pref.wearBattery(mContext).equalsIgnoreCase("High")) 
		{
			iconBattery = pref.deviceVersionImage(pref.wearDevice(mContext));
		}
		else if (pref.wearBattery(mContext).equalsIgnoreCase("Low")) 
		{
			iconBattery = R.drawable.battery_low;
		}
		else
		{
			iconBattery = R.drawable.battery_empty;
		}
	
		NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle().setBigContentTitle(mContext.getString(R.string.wear_title)).setSummaryText(contentText);
		// Each inbox line is added only when its metric is shown in the stack view or on its own
		// and its value is flagged as changed; when none qualify, the expanded view holds only the
		// title and summary.
		if ((pref.StackViewShown(mContext) || pref.StepsShown(mContext)) && pref.wearStepsChanged(mContext) )
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear),  mContext.getString(R.string.steps), pref.wearSteps(mContext)));
		}
		if ((pref.StackViewShown(mContext) || pref.DistanceShown(mContext)) && pref.wearDistanceChanged(mContext))
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear),  mContext.getString(R.string.distance), pref.wearDistance(mContext)));
		}
		if ((pref.StackViewShown(mContext) || pref.CaloriesShown(mContext)) && pref.wearCaloriesChanged(mContext))
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear),  mContext.getString(R.string.calories), pref.wearCalories(mContext)));
		}
		if ((pref.StackViewShown(mContext) || pref.ActivityShown(mContext)) && pref.wearActivityChanged(mContext))
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear),  mContext.getString(R.string.active), pref.wearActivity(mContext)));
		}
		if ((pref.StackViewShown(mContext) || pref.WaterShown(mContext)) && pref.wearWaterChanged(mContext))
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear),  mContext.getString(R.string.water), pref.wearWater(mContext)));
		}
		if ((pref.StackViewShown(mContext) || pref.StairsShown(mContext)) && pref.wearFloorsChanged(mContext))
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear),  mContext.getString(R.string.stairs), pref.wearFloors(mContext)));
		}

		// The notification is posted as the summary of group_key_fititpro, using the battery-based
		// small icon chosen above.
		NotificationCompat.Builder notificationBuilder =
			    new NotificationCompat.Builder(mContext)
			    		.setSmallIcon(iconBattery)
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

/*
 * Supplies a home-screen collection widget with one item showing today's distance against the
 * distance goal, and mirrors both values to a wearable-style notification. onDataSetChanged closes
 * and re-queries two content-provider cursors, one for daily activity and one for goals, and
 * getViewAt reads the first row of each. getCount can also open the daily cursor on its own, but
 * only onDataSetChanged opens the goals cursor, so getViewAt renders a bare item until a refresh
 * has run. When wear sync is enabled, onDataSetChanged stores formatted distance strings in
 * preferences, and showNotification builds an inbox-style group summary from the stored wear
 * values.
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

  /**
 * This is the factory that will provide data to the collection widget.
 */
class StackRemoteDistanceViewsFactory implements RemoteViewsService.RemoteViewsFactory
{

    /**
     * Tag for both Log.e and the FitItErrorLog debug output of this factory.
     */
    private static final String TAG = "FitItProWidgetServiceDistance";
    /**
     * Context handed in by the widget service and used for the content resolver, resources and
     * every FitItProPreference instance.
     */
    private Context mContext = null;

	/**
	 * Cursor over today's daily activity. getCount or onDataSetChanged opens it, and onDestroy
	 * closes it.
	 */
	private Cursor mCursorDaily = null;
    /**
     * Cursor over the daily activity goals. Only onDataSetChanged opens it, so it stays null
     * before the first refresh.
     */
    private Cursor mCursorDailyActivityGoals = null;

	/**
	 * Widget id from the launching intent, or INVALID_APPWIDGET_ID when the extra is absent.
	 */
	private int mAppWidgetId=AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * No queries run here. The cursors are opened later by getCount or onDataSetChanged.
     */
    public StackRemoteDistanceViewsFactory(Context context, Intent intent) 
    {
        mContext = context;
        this.mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        		AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {

    }

    /**
     * Closes whichever cursors are open but leaves the fields pointing at them. onDataSetChanged
     * calls this first and then reassigns both fields.
     */
    @Override
    public void onDestroy() {
        if (mCursorDaily != null) {
            mCursorDaily.close();
            
        }
        if (mCursorDailyActivityGoals!= null) {
            mCursorDailyActivityGoals.close();
            
        }
    }

    /**
     * Reports the number of rows in the daily cursor, querying it on first use. If the provider
     * returns null, the count is 1 so the widget still asks for one item, which getViewAt then
     * renders without data.
     */
    @Override
    public int getCount()
    {
        if (mCursorDaily == null)
        {
            // 200 selects today's daily activity
            Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
            mCursorDaily = mContext.getContentResolver().query(uri, null, null, null, null);
        }

        return (mCursorDaily != null)? mCursorDaily.getCount() : 1;
    }

    /**
     * Ignores position and always reads the first row of each cursor, so every item shows the same
     * values.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        // The infinity sign is the placeholder for a missing value. It survives when a cursor has
        // no row or its distance column is null, and it later keeps the progress bar at zero.
        String daily_activity_distance="\u221E";
        String daily_activity_goals_distance="\u221E";
        
        FitItProPreference pref = new FitItProPreference(mContext);
 
        RemoteViews items = new RemoteViews(mContext.getPackageName(),R.layout.widget_item);
 
        // If either cursor was never opened, only an error is logged and the plain layout is
        // returned with no text, colours or click handling.
        if (mCursorDaily == null)
        		{
        	Log.e(TAG, "mCursorDaily == null");
        } else if (mCursorDailyActivityGoals == null)
        {
        	Log.e(TAG, "mCursorDaily == null");
        } else
        {
 
	        // A cursor closed by onDestroy is replaced by calling onDataSetChanged, which
	        // re-queries both cursors before the reads below.
	        if (mCursorDaily.isClosed())
	        {
	        	onDataSetChanged();
	        }
	        if (mCursorDailyActivityGoals.isClosed())
		    {
		      	onDataSetChanged();
		    }
		          		          
		      	// Only the first row's distance column is read. Its raw string is used both for
		      	// display and for the percentage parse.
		      	if (mCursorDaily.moveToFirst())
		      	{
		      		int index=mCursorDaily.getColumnIndex("distance");
		      		
		          	if (mCursorDaily.getString(index)==null)
		          	{
		          		daily_activity_distance="\u221E";
		          		
		          	} else {
		          		daily_activity_distance= mCursorDaily.getString(index);
		          	}
		      	}
				
		    if (mCursorDailyActivityGoals.moveToFirst())
		    {
		    	int index=mCursorDailyActivityGoals.getColumnIndex("distance");
		    	
		        if (mCursorDailyActivityGoals.getString(index)==null)
		        {
		           	daily_activity_goals_distance = "\u221E";
		           	
		        } else {
		           	daily_activity_goals_distance= mCursorDailyActivityGoals.getString(index);
		        }
		    }
			       
		    FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.DISTANCE daily_activity_distance = " +daily_activity_distance + 
		    		" daily_activity_goals_distance = " + daily_activity_goals_distance); 

		// The picture is the entry at index 2 of the preference's category image list.
		items.setImageViewResource(R.id.stackWidgetItemPicture,
				pref.categoriesImages().get(2));
		// The distance is formatted by getFormatDistanceDouble with arguments 1 and 2, and the
		// unit is km or miles according to distanceInKm.
		items.setTextViewText(R.id.stackWidgetItemDescription, String.format(mContext.getString(R.string.format_distance,
				FitItFormats.getFormatDistanceDouble(mContext, daily_activity_distance, 1,2),
				(pref.distanceInKm(mContext))?mContext.getString(R.string.unit_km):mContext.getString(R.string.unit_ml))));

		// The legend at the bar's 100 end shows the goal, using the same formatting and unit
		// choice as the description.
		items.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, String.format(mContext.getString(R.string.format_distance_unit,
	    		FitItFormats.getFormatDistanceDouble(mContext, daily_activity_goals_distance, 1,2),
	    		(pref.distanceInKm(mContext))?mContext.getString(R.string.unit_km):mContext.getString(R.string.unit_ml))));

	    // The percentage is computed only when both raw strings are real values. For example, 3.5
	    // against a goal of 7.0 gives 3.5*100/7.0 = 50. A distance above the goal yields more than
	    // the bar's maximum of 100.
	    int current_progress=0;
	    if (!daily_activity_distance.equalsIgnoreCase("\u221E") && !daily_activity_goals_distance.equalsIgnoreCase("\u221E"))
	    {
	    	current_progress=(int) (Double.parseDouble(daily_activity_distance )*100 / Double.parseDouble(daily_activity_goals_distance));
	    }
	    items.setProgressBar(R.id.stackWidgetItemProgressBar, 100, current_progress, false);
	    
        // Background and text colour resource ids come from preferences. The whole item and its
        // group share one background, and the description block has its own.
        int widgetItem_group = pref.getWidgetItemGroupId();
        int widgetItem_groupDescription = pref.getWidgetItemGroupDescriptionId();
        
        int widget_text_color = pref.getWidgetTextColorId();
        FitItErrorLog.Log_d(TAG, "pref.colorScheme(mContext) = " +pref.colorScheme(mContext) + " widget_text_color = " + widget_text_color);
        items.setInt(R.id.WidgetItem, "setBackgroundResource", widgetItem_group);
        items.setInt(R.id.widgetItem_Group, "setBackgroundResource", widgetItem_group);
        items.setInt(R.id.widgetItem_GroupDescription, "setBackgroundResource", widgetItem_groupDescription);
        
        // getColor turns the preference's colour resource id into the actual colour for each text
        // view.
        items.setTextColor(R.id.stackWidgetItemDescription, mContext.getResources().getColor(widget_text_color));
        items.setTextColor(R.id.alarm_time, mContext.getResources().getColor(widget_text_color));
        items.setTextColor(R.id.stackWidgetItemProgressBarLegend_0, mContext.getResources().getColor(widget_text_color));
        items.setTextColor(R.id.stackWidgetItemProgressBarLegend_100, mContext.getResources().getColor(widget_text_color));
	    
        // The empty fill-in intent only has an effect if the collection has a pending-intent
        // template, which it is merged into on click.
        Intent fillInIntent = new Intent();
        items.setOnClickFillInIntent(R.id.WidgetItem, fillInIntent);
        }

        return items;
    }

    /**
     * Returning null makes the widget host use its default loading view.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The position doubles as the item id. This matches hasStableIds returning true because the
     * list shape never changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Called by the widget framework on refresh. It replaces both cursors, then, with wear sync
     * on, stores formatted values and posts the notification. Values are stored only when a cursor
     * has a row, so earlier stored values otherwise remain.
     */
    @Override
    public void onDataSetChanged() {
        FitItProPreference pref = new FitItProPreference(mContext);
        // The sync flag is only logged. The branch below depends on syncWear instead.
        FitItErrorLog.Log_d(TAG, "onDataSetChanged  pref.sync(mContext) = " +pref.sync(mContext)); 
        // The cursors of the last pass are closed before they are replaced.
        onDestroy();
        
			// 200 selects today's daily activity, 300 the daily activity goals
			Uri uriDaily = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 200L);
	        mCursorDaily = mContext.getContentResolver().query(uriDaily, null, null, null, null);
	        
			Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 300L);
	        mCursorDailyActivityGoals = mContext.getContentResolver().query(uri, null, null, null, null);

			// Everything below runs only when wear sync is enabled in preferences.
			if (pref.syncWear(mContext))
			{
								
				if (mCursorDaily != null && mCursorDaily.moveToFirst())
		      	{
		      		int index=mCursorDaily.getColumnIndex("distance");
		      		String daily_activity_distance;
		          	if (mCursorDaily.getString(index)==null)
		          	{
		          		daily_activity_distance="\u221E";
		          		
		          	} else {
		          		daily_activity_distance= mCursorDaily.getString(index);
		          		
		          		}
		          	// The stored distance uses format_distance2 rather than the widget's
		          	// format_distance. showNotification reads it back through pref.wearDistance.
		          	pref.wearDistance(mContext,  String.format(mContext.getString(R.string.format_distance2,
		    	    		  FitItFormats.getFormatDistanceDouble(mContext, daily_activity_distance, 1,2),
		    	    		  (pref.distanceInKm(mContext))?mContext.getString(R.string.unit_km):mContext.getString(R.string.unit_ml)))
	                     );
		      	}
				
			    if (mCursorDailyActivityGoals != null && mCursorDailyActivityGoals.moveToFirst())
			    {
			        int index=mCursorDailyActivityGoals.getColumnIndex("distance");
			        
			        String daily_activity_goals_distance; 
			        
			        if (mCursorDailyActivityGoals.getString(index)==null)
			        {
			    	  daily_activity_goals_distance = "\u221E";
			          
			        } else {
			        	daily_activity_goals_distance= mCursorDailyActivityGoals.getString(index);
			        }
			        // The stored goal uses format_distance_unit, the same format as the widget's
			        // 100 legend.
			        pref.wearDistanceGoal(mContext,String.format(mContext.getString(R.string.format_distance_unit,
		    	    		  FitItFormats.getFormatDistanceDouble(mContext, daily_activity_goals_distance, 1,2),
		    	    		  (pref.distanceInKm(mContext))?mContext.getString(R.string.unit_km):mContext.getString(R.string.unit_ml))));
			    }
				// The notification is posted even when neither cursor had a row, and it then shows
				// whatever values were stored before.
				showNotification();
			}
    }
    
    
    /**
     * Builds the notification purely from stored preference values. The fixed id 1 means each call
     * replaces the previous notification, including one posted with the same id and group by the
     * food factory.
     */
    void showNotification() 
	{
    	FitItProPreference pref = new FitItProPreference(mContext) ;
    	
		String GROUP_KEY_FITITPRO = "group_key_fititpro";
		int notificationId = 1;
		Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.fititwear_lg);
		
		// The summary line joins the device text and the battery text with " / ", each filled into
		// format_wear with its image string.
		String contentText= String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.device1_image), pref.wearDevice(mContext)) 
				+ " / " + String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.battery1_image), pref.wearBattery(mContext));
		
		pref.deviceVersionImage(pref.wearDevice(mContext));
		int small_icon;
		// Battery level picks the small icon, compared case-insensitively. "Medium" or "high" use
		// the device's version image, "Low" uses battery_low, and any other text, including empty,
		// uses battery_empty.
		if (pref.wearBattery(mContext).equalsIgnoreCase("Medium"))
        {
			small_icon = pref.deviceVersionImage(pref.wearDevice(mContext));
        } else if (pref.wearBattery(mContext).equalsIgnoreCase("High"))
        {
        	small_icon = pref.deviceVersionImage(pref.wearDevice(mContext));
        } else if (pref.wearBattery(mContext).equalsIgnoreCase("Low"))
        {
        	small_icon = R.drawable.battery_low;
        } else
        {
           	small_icon = R.drawable.battery_empty;
         }
		
				
		NotificationCompat.InboxStyle st=new NotificationCompat.InboxStyle().setBigContentTitle(mContext.getString(R.string.wear_title)).setSummaryText(contentText);
		// Each inbox line is added only if the category is visible, either through the stack view
		// or its own flag, and its changed flag is set. Lines follow a fixed order of steps,
		// distance, calories, active, water and stairs, and when none qualifies only the summary
		// text shows.
		if ((pref.StackViewShown(mContext) || pref.StepsShown(mContext)) && pref.wearStepsChanged(mContext) )
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.steps), pref.wearSteps(mContext)));
		}
		if ((pref.StackViewShown(mContext) || pref.DistanceShown(mContext)) && pref.wearDistanceChanged(mContext))
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.distance), pref.wearDistance(mContext)));
		}
		
		if ((pref.StackViewShown(mContext) || pref.CaloriesShown(mContext)) && pref.wearCaloriesChanged(mContext) )
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.calories), pref.wearCalories(mContext)));
		}
		
		if ((pref.StackViewShown(mContext) || pref.ActivityShown(mContext)) && pref.wearActivityChanged(mContext) )
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.active), pref.wearActivity(mContext)));
		}
		
		if ((pref.StackViewShown(mContext) || pref.WaterShown(mContext)) && pref.wearWaterChanged(mContext) )
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.water), pref.wearWater(mContext)));
		}
		
		if ((pref.StackViewShown(mContext) || pref.StairsShown(mContext)) && pref.wearFloorsChanged(mContext) )
		{
			st.addLine(String.format(mContext.getString(R.string.format_wear), mContext.getString(R.string.stairs), pref.wearFloors(mContext)));
		}
		
		// setGroupSummary(true) with the shared group key makes this notification the summary of
		// that group.
		NotificationCompat.Builder notificationBuilder =
		        new NotificationCompat.Builder(mContext)
		        .setSmallIcon(small_icon)
		               .setLargeIcon(largeIcon)
		               .setContentTitle(mContext.getString(R.string.wear_title))
		               .setContentText(contentText)
		               .setStyle(st)
		               .setGroup(GROUP_KEY_FITITPRO)
		                .setGroupSummary(true);

		// Get an instance of the NotificationManager service
		NotificationManagerCompat notificationManager =
		        NotificationManagerCompat.from(mContext);

		// Build the notification and issue it with the notification manager.
		notificationManager.notify(notificationId, notificationBuilder.build());
		

	}
}

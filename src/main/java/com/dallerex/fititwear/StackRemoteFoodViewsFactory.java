/*
 * Supplies a home-screen collection widget with one item comparing today's calories eaten against
 * the calorie goal, and mirrors both values to a wearable-style notification. A single
 * content-provider cursor holds both columns. getCount opens it lazily, onDataSetChanged closes
 * and re-queries it, and getViewAt reads its first row to fill text and a progress bar. When wear
 * sync is enabled, onDataSetChanged stores formatted calorie strings in preferences, and
 * showNotification builds an inbox-style group summary from every stored wear value.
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
class StackRemoteFoodViewsFactory implements RemoteViewsService.RemoteViewsFactory
{

    /**
     * Tag for both Log.e and the FitItErrorLog debug output of this factory.
     */
    private static final String TAG = "FitItProWidgetServiceFood";
    /**
     * Context handed in by the widget service and used for the content resolver, resources and
     * every FitItProPreference instance.
     */
    private Context mContext = null;


    /**
     * Cursor over today's food summary, holding both summary_calories and goals_calories. getCount
     * or onDataSetChanged opens it, and onDestroy closes it.
     */
    private Cursor mCursorFoods = null;
   
    /**
     * Widget id from the launching intent, or INVALID_APPWIDGET_ID when the extra is absent.
     */
    private int mAppWidgetId=AppWidgetManager.INVALID_APPWIDGET_ID;



    public StackRemoteFoodViewsFactory(Context context, Intent intent) 
    {
        mContext = context;
        this.mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        		AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {

    }

    /**
     * Closes the cursor but leaves the field set. onDataSetChanged calls this first and then
     * reassigns the field.
     */
    @Override
    public void onDestroy() {
        if (mCursorFoods != null) {
            mCursorFoods.close();
           
        }
      
    }

    /**
     * Reports the cursor's row count, querying on first use. A null cursor still yields 1, so one
     * item is requested and rendered without data.
     */
    @Override
    public int getCount()
    {
        if (mCursorFoods == null)
        {
            // 500 selects today's food summary
            Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 500L);
            mCursorFoods = mContext.getContentResolver().query(uri, null, null, null, null);
        }

        return (mCursorFoods != null)? mCursorFoods.getCount() : 1;
    }

    /**
     * Ignores position and always reads the first row, so every item shows the same values.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        FitItProPreference pref = new FitItProPreference(mContext) ;

        RemoteViews items = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_item);
        // The infinity sign is the placeholder for a missing value. It stays when there is no row
        // or a column is null, and it selects the no-data branch below.
        String food_calories = "\u221E";
        String food_goal_calories ="\u221E";
        
        // Without a cursor, only an error is logged and the plain layout is returned with no text,
        // colours or click handling.
        if (mCursorFoods == null)
		{
		  Log.e(TAG, "mCursorDaily == null");
		} else
		{

		    // A cursor closed by onDestroy is replaced through onDataSetChanged before it is read.
		    if (mCursorFoods.isClosed())
		    {
		      	onDataSetChanged();
		    }
		          		          
		    // Both calorie columns come from the same first row, and each null column
		    // independently keeps its placeholder.
		    if (mCursorFoods.moveToFirst())
		    {
		      	FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.FOOD mCursorFoods.moveToFirst()");
		           	int index=mCursorFoods.getColumnIndex("summary_calories");
			    if (mCursorFoods.getString(index)==null)
		        {
			        food_calories ="\u221E";
			          		
			    } else {
			           food_calories= mCursorFoods.getString(index);
			    }
			          
			    index=mCursorFoods.getColumnIndex("goals_calories");
		                if (mCursorFoods.getString(index)==null)
		                {
	    	              	food_goal_calories ="\u221E";		          		
	    	            } else {
	    	          	      food_goal_calories= mCursorFoods.getString(index);
	    	            }

	    			          
		      	}
			
				FitItErrorLog.Log_d(TAG, "FitItDatabaseHelper.FOOD food_calories = " +food_calories + " food_goal_calories = " + food_goal_calories); 
				
				// The picture is the entry at index 5 of the preference's category image list.
				items.setImageViewResource(R.id.stackWidgetItemPicture,
						pref.categoriesImages().get(5));
				// When either value is missing, the placeholder is shown in its place, and the bar
				// stays empty.
				if (food_calories.equalsIgnoreCase("\u221E") || food_goal_calories.equalsIgnoreCase("\u221E"))
				{
					// The eaten value goes into food_goals_calories_ok, and the goal legend shows
					// the formatted goal without a unit string.
					items.setTextViewText(R.id.stackWidgetItemDescription, String.format(mContext.getString(R.string.food_goals_calories_ok,FitItFormats.getFormatInt(food_calories))));
					
					items.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, FitItFormats.getFormatInt(food_goal_calories));
					items.setProgressBar(R.id.stackWidgetItemProgressBar, 100, 0, false);
					
				} else
				{
			
					// Both values must be whole-number text here, because Integer.parseInt rejects
					// anything else with a NumberFormatException. For example, a goal of 2000 and
					// 2300 eaten leave -300, which takes the over-goal branch.
					Integer total_cal_left = Integer.parseInt(food_goal_calories) - Integer.parseInt(food_calories);
					if ( total_cal_left < 0)
					{
						// Over the goal, the description shows the negative remainder through
						// food_goals_calories_over, and the bar is drawn full at 100.
						items.setTextViewText(R.id.stackWidgetItemDescription, String.format(mContext.getString(R.string.food_goals_calories_over,FitItFormats.getFormatInt(total_cal_left.toString()))));
			
						// A goal of 0 with anything eaten lands in this branch, and the legend
						// then shows the infinity sign instead of "0" with a unit.
						if (Integer.parseInt(food_goal_calories) == 0) 
						{
							items.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, "\u221E");
						} else 
						{
			
							items.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, String.format(mContext.getString(R.string.format_calories_unit,FitItFormats.getFormatInt(food_goal_calories))));
						}
						items.setProgressBar(R.id.stackWidgetItemProgressBar, 100, 100, false);
					} else
			
			
					{
						// At or under the goal, the description shows calories eaten, and the
						// legend shows the goal with its unit.
						items.setTextViewText(R.id.stackWidgetItemDescription, String.format(mContext.getString(R.string.food_goals_calories_ok,FitItFormats.getFormatInt(food_calories))));
						items.setTextViewText(R.id.stackWidgetItemProgressBarLegend_100, String.format(mContext.getString(R.string.format_calories_unit,FitItFormats.getFormatInt(food_goal_calories))));
			
						// The zero check prevents integer division by zero. Otherwise the
						// percentage is truncated, so 500 of 2000 gives 25 and 333 of 1000 gives
						// 33.
						if (Integer.parseInt(food_goal_calories)!=0)
						{
							items.setProgressBar(R.id.stackWidgetItemProgressBar, 100, Integer.parseInt(food_calories)*100 / Integer.parseInt(food_goal_calories) , false);
						} else {
							items.setProgressBar(R.id.stackWidgetItemProgressBar, 100, 0, false);
						}
					}
				}
			
		        // Background and text colour resource ids come from preferences, and are applied
		        // the same way as in the distance item.
		        int widgetItem_group = pref.getWidgetItemGroupId();
		        int widgetItem_groupDescription = pref.getWidgetItemGroupDescriptionId();

		        int widget_text_color = pref.getWidgetTextColorId();
		        
		        FitItErrorLog.Log_d(TAG, "pref.colorScheme(mContext) = " +pref.colorScheme(mContext) + " widget_text_color = " + widget_text_color);
		        items.setInt(R.id.WidgetItem, "setBackgroundResource", widgetItem_group);
		        items.setInt(R.id.widgetItem_Group, "setBackgroundResource", widgetItem_group);
		        items.setInt(R.id.widgetItem_GroupDescription, "setBackgroundResource", widgetItem_groupDescription);
                
		        items.setTextColor(R.id.stackWidgetItemDescription, mContext.getResources().getColor(widget_text_color));
		        items.setTextColor(R.id.alarm_time, mContext.getResources().getColor(widget_text_color));
		        items.setTextColor(R.id.stackWidgetItemProgressBarLegend_0, mContext.getResources().getColor(widget_text_color));
		        items.setTextColor(R.id.stackWidgetItemProgressBarLegend_100, mContext.getResources().getColor(widget_text_color));
			    
		        // The empty fill-in intent only has an effect if the collection has a
		        // pending-intent template, which it is merged into on click.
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
     * Called by the widget framework on refresh. It replaces the cursor, then, with wear sync on,
     * stores formatted eaten and goal calories and posts the notification. Nothing is stored when
     * the cursor has no row, so earlier values remain.
     */
    @Override
    public void onDataSetChanged() {
    	
        FitItProPreference pref = new FitItProPreference(mContext);
        // The sync flag is only logged. The branch below depends on syncWear instead.
        FitItErrorLog.Log_d(TAG, "onDataSetChanged  pref.sync(mContext) = " +pref.sync(mContext)); 
        // The cursors of the last pass are closed before they are replaced.
        onDestroy();
    	
    	// 500 selects today's food summary
    	Uri uri = ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 500L);
        mCursorFoods = mContext.getContentResolver().query(uri, null, null, null, null);
       
			if (pref.syncWear(mContext))
			{
				if (mCursorFoods != null && mCursorFoods.moveToFirst())
		      	{
		      		int index=mCursorFoods.getColumnIndex("summary_calories");
		      		String food_calories;
		          	if (mCursorFoods.getString(index)==null)
		          	{
		          		food_calories="\u221E";
		          		
		          	} else {
		          		food_calories= mCursorFoods.getString(index);
		          		
		          		}
		          	
	    	    	// Eaten calories are stored with the same food_goals_calories_ok text the
	    	    	// widget shows in its in-goal and no-data cases.
	    	    	pref.wearCaloriesIn(mContext,	String.format(mContext.getString(R.string.food_goals_calories_ok,FitItFormats.getFormatInt(food_calories))));
		          	
		          	
		          	index=mCursorFoods.getColumnIndex("goals_calories");
		          	

		        	String food_goal_calories;

		            if (mCursorFoods.getString(index)==null)
		            {
		              	food_goal_calories="\u221E";

		            } else {
		              	food_goal_calories= mCursorFoods.getString(index);    
		            }
	    			          
	    			// The goal is stored with format_calories_unit, the same format as the
	    			// widget's 100 legend.
	    			pref.wearCaloriesInGoal(mContext,	String.format(mContext.getString(R.string.format_calories_unit,FitItFormats.getFormatInt(food_goal_calories))));		          		

		      	}
				// The notification is posted even when the cursor had no row, and it then shows
				// previously stored values.
				showNotification();
			}
    }
    
    /**
     * Builds the notification purely from stored preference values. The fixed id 1 and the shared
     * group key mean each call replaces the previous notification, including the distance
     * factory's.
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
		// Each inbox line needs its category visible, either through the stack view or its own
		// flag, and its changed flag set. Lines follow a fixed order of steps, distance, calories,
		// active, water and stairs. The stored eaten and goal calories are not among the lines
		// read here.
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

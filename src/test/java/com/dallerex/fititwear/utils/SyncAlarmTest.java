package com.dallerex.fititwear.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.dallerex.fititwear.FitItProDataContentProvider;
import com.dallerex.fititwear.FitItProWidgetProviderSteps;
import com.dallerex.fititwear.FitItProWidgetProviderWater;
import com.dallerex.fititwear.StandIn;
import com.dallerex.fititwear.preferences.FitItProPreference;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SyncAlarmTest {
    private Context context;
    private ShadowAlarmManager alarms;

    @Before
    public void newProcess() throws Exception {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private void widgets(AppWidgetProvider provider, String action) {
        provider.onReceive(context, new Intent(action));
    }

    @Test
    public void enablingAWidgetStartsTheAlarmOnlyWhenSignedIn() throws Exception {
        StandIn.use(context);
        widgets(new FitItProWidgetProviderWater(), AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        StandIn.signIn(context);
        new FitItProPreference(context).synFreqency(context, 30);
        widgets(new FitItProWidgetProviderWater(), AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(30 * 60000L, alarm.getIntervalMs());
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60000L, alarm.getTriggerAtMs());
    }

    @Test
    public void firedAlarmRefreshesOnlyTheShownWidgetsData() throws Exception {
        StandIn.signIn(context);
        String today = String.format("%tF", Calendar.getInstance());
        ContentValues water = new ContentValues();
        water.put("date", today);
        water.put("summary", "0");
        context.getContentResolver().insert(uri(600), water);
        ContentValues daily = new ContentValues();
        daily.put("date", today);
        daily.put("steps", "0");
        context.getContentResolver().insert(uri(200), daily);
        widgets(new FitItProWidgetProviderWater(), AppWidgetManager.ACTION_APPWIDGET_ENABLED);

        new FitItProPreference(context).sync(context, false);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        StandIn.settle();
        assertEquals("0", value(600, "summary"));

        new FitItProPreference(context).sync(context, true);
        StandIn.use(context); // the alarm wakes a new process
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        StandIn.settle();
        assertEquals("1250.0", value(600, "summary"));
        assertEquals("0", value(200, "steps"));
    }

    @Test
    public void alarmIsCancelledWhenTheLastWidgetKindGoes() throws Exception {
        StandIn.signIn(context);
        widgets(new FitItProWidgetProviderWater(), AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        widgets(new FitItProWidgetProviderSteps(), AppWidgetManager.ACTION_APPWIDGET_ENABLED);

        widgets(new FitItProWidgetProviderWater(), AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(1, alarms.getScheduledAlarms().size());
        widgets(new FitItProWidgetProviderSteps(), AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private static Uri uri(long index) {
        return ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, index);
    }

    private String value(long index, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri(index), null, null, null, null)) {
            return cursor.getString(cursor.getColumnIndex(column));
        }
    }
}

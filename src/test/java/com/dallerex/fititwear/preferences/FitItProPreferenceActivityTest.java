/*
 * Opens the settings activity under Robolectric and checks that each control stores its setting
 * and causes the right side effects. These are which widget providers receive a force-refresh
 * broadcast and how the single sync alarm is rescheduled. open() clears the broadcasts sent while
 * the activity starts, and refreshed() both reads and clears them, so each comparison covers only
 * what the preceding click caused. Broadcasts are compared as sets of "class action" strings, with
 * the expected ones built by refreshOf(), so their order does not matter.
 */
package com.dallerex.fititwear.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dallerex.fititwear.FitItProWidgetProviderActivity;
import com.dallerex.fititwear.FitItProWidgetProviderCalories;
import com.dallerex.fititwear.FitItProWidgetProviderDevice;
import com.dallerex.fititwear.FitItProWidgetProviderDistance;
import com.dallerex.fititwear.FitItProWidgetProviderFood;
import com.dallerex.fititwear.FitItProWidgetProviderScale;
import com.dallerex.fititwear.FitItProWidgetProviderSleep;
import com.dallerex.fititwear.FitItProWidgetProviderStackView;
import com.dallerex.fititwear.FitItProWidgetProviderStairs;
import com.dallerex.fititwear.FitItProWidgetProviderSteps;
import com.dallerex.fititwear.FitItProWidgetProviderWater;
import com.dallerex.fititwear.FitItProWidgetProviderWeight;
import com.dallerex.fititwear.R;
import com.dallerex.fititwear.StandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FitItProPreferenceActivityTest {
    private Context context;
    private FitItProPreference pref;
    private ShadowApplication application;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StandIn.signIn(context);
        pref = new FitItProPreference(context);
        // The activity's broadcasts are recorded on the application's shadow, where refreshed()
        // reads them.
        application = shadowOf(RuntimeEnvironment.getApplication());
    }

    private FitItProPreferenceActivity open() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // lets posted work finish before the broadcasts are cleared.
        FitItProPreferenceActivity activity = Robolectric.buildActivity(FitItProPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        application.clearBroadcastIntents();
        return activity;
    }

    private Set<String> refreshed() {
        Set<String> sent = new HashSet<String>();
        // Each recorded broadcast is expected to name its receiver class; the class name and the
        // action form one entry.
        for (Intent intent : application.getBroadcastIntents())
            sent.add(intent.getComponent().getClassName() + " " + intent.getAction());
        application.clearBroadcastIntents();
        return sent;
    }

    private static Set<String> refreshOf(Class<?>... providers) throws Exception {
        Set<String> expected = new HashSet<String>();
        for (Class<?> provider : providers)
            expected.add(provider.getName() + " " + provider.getField("FORCE_REFRESH_ACTION").get(null));
        return expected;
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm must be scheduled, so restarting the sync must replace the old alarm
        // rather than add a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void showsTheStoredProfileAndTheRateLimitIcon() {
        pref.fullName(context, "Jane Runner");
        pref.timezone(context, "Europe/Berlin");
        // The rate-limit flag alone is what makes sync_image visible.
        pref.FitBitRateLimitReached(context, true);
        FitItProPreferenceActivity activity = open();

        assertEquals("Jane Runner", ((TextView) activity.findViewById(R.id.name_text)).getText().toString());
        assertEquals("Europe/Berlin", ((TextView) activity.findViewById(R.id.timezone_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_image).getVisibility());
    }

    @Test
    public void unitSwitchesFlipTheirSettingAndRefreshTheShownWidgetsUsingIt() throws Exception {
        // Food and distance are both marked shown, yet only distance uses kilometres, so the
        // switch must refresh only the distance provider.
        pref.FoodShown(context, true);
        pref.DistanceShown(context, true);
        boolean km = pref.distanceInKm(context);
        boolean kg = pref.weightInKg(context);
        boolean oz = pref.volumeInOz(context);
        FitItProPreferenceActivity activity = open();

        activity.findViewById(R.id.switch_show_in_kilometer).performClick();
        assertEquals(!km, pref.distanceInKm(context));
        assertEquals(refreshOf(FitItProWidgetProviderDistance.class), refreshed());

        // Shown flags change between clicks so that each switch is checked against its own
        // widgets; the volume switch refreshes water and the stack view but not the food widget,
        // which is still shown.
        pref.DistanceShown(context, false);
        pref.WeightShown(context, true);
        activity.findViewById(R.id.switch_show_weight_in_kg).performClick();
        assertEquals(!kg, pref.weightInKg(context));
        assertEquals(refreshOf(FitItProWidgetProviderWeight.class), refreshed());

        pref.WeightShown(context, false);
        pref.WaterShown(context, true);
        pref.StackViewShown(context, true);
        activity.findViewById(R.id.switch_show_volume_in_oz).performClick();
        assertEquals(!oz, pref.volumeInOz(context));
        assertEquals(refreshOf(FitItProWidgetProviderStackView.class, FitItProWidgetProviderWater.class), refreshed());
    }

    @Test
    public void syncSwitchTurnsSyncAndTheFrequencyOnAndOff() {
        FitItProPreferenceActivity activity = open();
        Spinner frequency = activity.findViewById(R.id.spinner_sync_freq);
        // Sync starts on with its frequency spinner enabled, and each click on the switch flips
        // both together.
        assertTrue(frequency.isEnabled());

        activity.findViewById(R.id.switch_update_freq).performClick();
        assertFalse(pref.sync(context));
        assertFalse(frequency.isEnabled());
        activity.findViewById(R.id.switch_update_freq).performClick();
        assertTrue(pref.sync(context));
        assertTrue(frequency.isEnabled());
    }

    @Test
    public void choosingAFrequencyStoresItAndRestartsTheAlarm() {
        FitItProPreferenceActivity activity = open();
        // The alarm set up on opening repeats every 10 minutes, which is 600,000 ms.
        assertEquals(10 * 60000L, onlyAlarm().getIntervalMs());

        Spinner frequency = activity.findViewById(R.id.spinner_sync_freq);
        // Picks the entry whose stored value is "30" by its position in sync_freq_values, then
        // idles the looper so the selection listener runs.
        frequency.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.sync_freq_values)).indexOf("30"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(30, pref.synFreqency(context));
        assertEquals(30 * 60000L, onlyAlarm().getIntervalMs());
    }

    @Test
    public void choosingAColourSchemeStoresItAndRefreshesEveryShownWidget() throws Exception {
        pref.DeviceShown(context, true);
        pref.ScaleShown(context, true);
        pref.SleepShown(context, true);
        FitItProPreferenceActivity activity = open();

        ((Spinner) activity.findViewById(R.id.spinner_color_scheme)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();

        // The new scheme is stored, and every widget marked shown, here the three set above, gets
        // a force refresh.
        assertEquals(Integer.valueOf(3), pref.colorScheme(context));
        assertEquals(refreshOf(FitItProWidgetProviderDevice.class, FitItProWidgetProviderScale.class,
                FitItProWidgetProviderSleep.class), refreshed());
    }

    @Test
    public void wearSwitchFlipsItAndRestartsTheAlarm() {
        FitItProPreferenceActivity activity = open();
        boolean wear = pref.syncWear(context);
        // The frequency is changed after opening without touching the spinner; because the alarm
        // restarted by the wear switch repeats every 60 minutes, the restart must read the stored
        // frequency.
        pref.synFreqency(context, 60);

        activity.findViewById(R.id.switch_sync_wear).performClick();

        assertEquals(!wear, pref.syncWear(context));
        assertEquals(60 * 60000L, onlyAlarm().getIntervalMs());
    }

    @Test
    public void termsLinkOpensItsPage() {
        FitItProPreferenceActivity activity = open();

        activity.findViewById(R.id.company_terms_and_conditions).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The terms link starts a view intent for the fixed address of the terms page.
        assertEquals(Uri.parse("http://www.company.example/toc.html"), started.getData());
    }

    @Test
    public void refreshMenuForcesEveryWidgetToRedraw() throws Exception {
        FitItProPreferenceActivity activity = open();
        // The PopupMenu only supplies an empty Menu; the activity's own onCreateOptionsMenu fills
        // it with the refresh item.
        PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.name_text));
        activity.onCreateOptionsMenu(popup.getMenu());

        // The refresh item reports it was handled and sends a force refresh to all twelve
        // providers.
        assertTrue(activity.onOptionsItemSelected(popup.getMenu().findItem(R.id.action_refresh)));

        assertEquals(refreshOf(FitItProWidgetProviderStackView.class, FitItProWidgetProviderDevice.class,
                FitItProWidgetProviderScale.class, FitItProWidgetProviderWater.class,
                FitItProWidgetProviderActivity.class, FitItProWidgetProviderCalories.class,
                FitItProWidgetProviderDistance.class, FitItProWidgetProviderFood.class,
                FitItProWidgetProviderSleep.class, FitItProWidgetProviderStairs.class,
                FitItProWidgetProviderSteps.class, FitItProWidgetProviderWeight.class), refreshed());
    }
}

/*
 * Drives each home-screen widget provider end to end under Robolectric, the way the system and the
 * widget host would. place() sends ENABLED and creates the widget. factory() binds the remote
 * adapter's service from the intent the provider set and loads its list. rows() inflates every row
 * so that text(), progress(), image() and battery() can read what a user would see. The rows come
 * from the sample data under StandIn.DATA; tests that rewrite one of its JSON files always write
 * the original back in a finally block. reloads is filled by the proxy installed in signIn, and it
 * is how load() and the refresh test see the app ask the host to reload a list.
 */
package com.dallerex.fititwear;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;
import com.dallerex.fititwear.preferences.FitItProPreference;
import com.dallerex.fititwear.preferences.FitItProPreferenceActivity;
import com.dallerex.fititwear.utils.FitItFormats;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Today's date as yyyy-MM-dd in the default time zone, fixed once when the class loads; every
     * timestamp, sample path and inserted date in the tests is built on it, as in TODAY +
     * "T09:20:31.000".
     */
    private static final String TODAY = String.format("%tF", Calendar.getInstance());
    /**
     * All twelve provider kinds, walked by the last test so that each one's tap target and worker
     * queue get checked.
     */
    private static final List<Class<? extends AppWidgetProvider>> KINDS = List.of(
            FitItProWidgetProviderDevice.class, FitItProWidgetProviderSteps.class,
            FitItProWidgetProviderDistance.class, FitItProWidgetProviderCalories.class,
            FitItProWidgetProviderSleep.class, FitItProWidgetProviderFood.class,
            FitItProWidgetProviderWater.class, FitItProWidgetProviderActivity.class,
            FitItProWidgetProviderWeight.class, FitItProWidgetProviderStairs.class,
            FitItProWidgetProviderScale.class, FitItProWidgetProviderStackView.class);

    private Application context;
    private FitItProPreference pref;
    /**
     * Robolectric's shadow of the manager; createWidget on it delivers the provider's UPDATE,
     * which is why place() sends only ENABLED by hand.
     */
    private ShadowAppWidgetManager widgets;
    /** Widget ids whose lists the app asked the widget host to reload (see signIn). */
    private final List<Integer> reloads = new CopyOnWriteArrayList<>();

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // StandIn.signIn runs first, so the unit and colour choices below are the last ones
        // written before any test starts.
        StandIn.signIn(context);
        pref = new FitItProPreference(context);
        // Scheme 1 has dark text, which rows() checks on every row; the units would otherwise follow the locale.
        pref.colorScheme(context, 1);
        // Kilometres and kilograms on, ounces off, so default rows read km, kg and ml; the
        // distance, weight and water tests each flip one of these before placing their widget.
        pref.distanceInKm(context, true);
        pref.weightInKg(context, true);
        pref.volumeInOz(context, false);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        widgets = shadowOf(manager);
        // Robolectric sends ENABLED to the first widget of any kind only; place() sends it per kind as the system does.
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", true);
        // Robolectric's AppWidgetManager drops notifyAppWidgetViewDataChanged; this records it as the host hears it.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAppWidgetService.class}, (proxy, method, args) -> {
                    // Only the data-changed call is recorded; its second argument holds the widget
                    // ids it names, and every other call on the service is ignored.
                    if (method.getName().equals("notifyAppWidgetViewDataChanged"))
                        for (int id : (int[]) args[1])
                            reloads.add(id);
                    // Every call on the proxy, recorded or not, returns null to the manager.
                    return null;
                }));
    }

    /** Adds the first widget of a kind as the system does (ENABLED, then UPDATE), which marks the kind shown and starts the sync. */
    private int place(Class<? extends AppWidgetProvider> kind) throws Exception {
        // ENABLED is delivered before createWidget, whose UPDATE follows, matching the order the
        // system uses for the first widget of a kind.
        send(kind, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        int id = widgets.createWidget(kind, R.layout.widget_layout);
        // Both checks are side effects of that first placement: the kind's Shown flag is set and a
        // sync alarm is scheduled.
        assertTrue(shown(kind));
        assertNotNull(alarm());
        return id;
    }

    private boolean shown(Class<? extends AppWidgetProvider> kind) {
        // The key is the class name without its common prefix, followed by "Shown", so
        // FitItProWidgetProviderSteps reads "StepsShown"; an unset key counts as not shown.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                kind.getSimpleName().replace("FitItProWidgetProvider", "") + "Shown", false);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Returns null when no alarm is scheduled, which is how the removal test sees that the
        // sync stopped.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** A value that the provider put on the widget's RemoteViews with the given kind of action (read from Robolectric). */
    private <T> T action(int id, String type, String field) {
        // Reads Robolectric's private records: the widget's last RemoteViews and the actions
        // applied to it, in the order the provider added them.
        Object widget = ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(id);
        RemoteViews views = ReflectionHelpers.getField(widget, "lastRemoteViews");
        // The first action whose class name matches wins, so a later action of the same type on
        // another view is never read.
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions"))
            if (action.getClass().getSimpleName().equals(type))
                return ReflectionHelpers.getField(action, field);
        throw new AssertionError("no " + type);
    }

    /** Binds the service of the widget's remote adapter as the host does and loads its list. */
    private RemoteViewsFactory factory(int id) throws Exception {
        // The adapter intent names the service to start, and the class is loaded from that name,
        // so each kind binds whatever service its own provider chose.
        Intent intent = action(id, "SetRemoteViewsAdapterIntent", "mIntent");
        RemoteViewsService service = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class), intent)
                .create().get();
        // onCreate runs before the first onDataSetChanged, the order in which the host calls them.
        RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        load(factory, id);
        return factory;
    }

    /** Reloads the list, again each time the app says that the widget's data changed. */
    private void load(RemoteViewsFactory factory, int id) throws Exception {
        // Each pass clears reloads, refreshes the list and lets the work settle. If the app did
        // not ask to reload this id during the pass, the list is stable and load returns. A load
        // whose first pass triggers one notification returns after the second pass; one that still
        // notifies after five passes fails instead of looping forever.
        for (int i = 0; i < 5; i++) {
            reloads.clear();
            factory.onDataSetChanged();
            StandIn.settle();
            if (!reloads.contains(id))
                return;
        }
        fail("the data keeps changing");
    }

    /** Each row's RemoteViews applied onto a real view. */
    private List<View> rows(RemoteViewsFactory factory) {
        List<View> rows = new ArrayList<>();
        // A throwaway FrameLayout gives apply() a parent to inflate against; the rows are never
        // added to it.
        ViewGroup parent = new FrameLayout(context);
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(context, parent);
            // Every row must use the text colour of scheme 1, set in signIn, so a row that ignores
            // the scheme fails here.
            assertEquals(context.getColor(R.color.widget_text_antique),
                    ((TextView) row.findViewById(R.id.stackWidgetItemDescription)).getCurrentTextColor());
            rows.add(row);
        }
        return rows;
    }

    private List<View> show(Class<? extends AppWidgetProvider> kind) throws Exception {
        return rows(factory(place(kind)));
    }

    /** Delivers a broadcast to a new receiver of the kind, as the system does, and lets what it starts finish. */
    private void send(Class<? extends AppWidgetProvider> kind, String action) throws Exception {
        // A new provider instance for every broadcast, as the system creates one per delivery, so
        // nothing held in instance fields carries over between sends.
        kind.getDeclaredConstructor().newInstance().onReceive(context, new Intent(action));
        // Work the provider posted to its static sWorkerQueue handler runs only once that
        // handler's looper is idled; StandIn.settle then runs after it.
        shadowOf(((Handler) ReflectionHelpers.getStaticField(kind, "sWorkerQueue")).getLooper()).idle();
        StandIn.settle();
    }

    /** The texts shown in a row, joined by " | ". */
    private static String text(View view) {
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        // For example, visible "8,137 steps" and "10,000 steps" views give "8,137 steps | 10,000
        // steps".
        return String.join(" | ", texts);
    }

    private static void texts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with its whole subtree, so text inside a
        // hidden group never appears.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty TextViews are left out so that they add no stray separators; a view is added
        // before its children, which gives depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static int progress(View row) {
        // Tests expect the bar to hold the share of the goal, truncated: 8,137 of 10,000 steps
        // gives 81, 26 of 30 minutes gives 86, and 12 of 10 floors stops at 100.
        return ((ProgressBar) row.findViewById(R.id.stackWidgetItemProgressBar)).getProgress();
    }

    private static int image(View row, int id) {
        // The resource id the drawable was created from, so tests compare against R.drawable
        // values rather than pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The battery image shown, or -1 if more than one is. */
    private static int battery(View row) {
        // Starts at 0, so a row with no battery image visible returns 0; the first visible image
        // sets its id, and any second one turns the result into -1.
        int shown = 0;
        for (int id : new int[] {R.id.battery_full, R.id.battery_med, R.id.battery_low, R.id.battery_empty})
            if (row.findViewById(id).getVisibility() == View.VISIBLE)
                shown = shown == 0 ? id : -1;
        return shown;
    }

    /**
     * Columns come as name, value pairs, all stored as strings, and an odd count runs past the end
     * of the array. The index becomes the id appended to the provider's content URI: the tests use
     * 100 for tracker rows, 500 for a food summary and 1000 for alarms.
     */
    private void insert(long index, String... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2)
            values.put(columns[i], columns[i + 1]);
        context.getContentResolver().insert(ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, index), values);
    }

    /** The time of day that many minutes after the given time today. */
    private String clock(String time, int minutes) throws Exception {
        // Parses the time on today's date in the default zone, adds the minutes as milliseconds in
        // a long, and formats a time of day for the device locale; clock("00:12", 440) is 07:32 in
        // that format.
        return DateUtils.formatDateTime(context, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(TODAY + "T" + time)
                .getTime() + minutes * 60000L, DateUtils.FORMAT_SHOW_TIME);
    }

    /** Of the sample's two alarms, the one that rings next: the later while only the earlier is past. */
    private static String nextAlarm(String earlier, String later) throws Exception {
        // The pattern takes a zone offset, so "06:45-0800" is compared with now as an absolute
        // instant, whatever the device zone.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        long now = Calendar.getInstance().getTimeInMillis();
        // The later alarm is chosen only while now lies between the two; if both are past or both
        // are still ahead, the earlier one is expected.
        return time.parse(TODAY + "T" + earlier).getTime() < now && now < time.parse(TODAY + "T" + later).getTime()
                ? later : earlier;
    }

    @Test
    public void deviceWidgetShowsTheTrackerItsBatteryAndNextAlarm() throws Exception {
        // The single tracker row shows its picture, a full battery, the alarm icon, and the sync
        // time followed by whichever sample alarm is due next.
        List<View> rows = show(FitItProWidgetProviderDevice.class);
        assertEquals(1, rows.size());
        assertEquals(R.drawable.image_charge, image(rows.get(0), R.id.stackWidgetItemPicture));
        assertEquals(R.id.battery_full, battery(rows.get(0)));
        assertEquals(R.drawable.alarm, image(rows.get(0), R.id.alarm_on));
        assertEquals(FitItFormats.getSyncTime(context, TODAY + "T09:20:31.000") + " | "
                + FitItFormats.formatTime(context, nextAlarm("06:45-0800", "08:30-0800")), text(rows.get(0)));
    }

    @Test
    public void stepsWidgetShowsTodaysStepsAgainstTheGoal() throws Exception {
        View row = show(FitItProWidgetProviderSteps.class).get(0);
        assertEquals("8,137 steps | 10,000 steps", text(row));
        assertEquals(81, progress(row));
    }

    @Test
    public void distanceWidgetShowsMilesWhenKilometresAreOff() throws Exception {
        pref.distanceInKm(context, false);
        // The 6.0 km in the sample reads 3.73 mi and the 8.05 km goal reads 5.0 mi; 3.73 of 5.0
        // truncates to 74.
        View row = show(FitItProWidgetProviderDistance.class).get(0);
        assertEquals("3.73 mi | 5.0 mi", text(row));
        assertEquals(74, progress(row));
    }

    @Test
    public void caloriesWidgetShowsCaloriesBurnedAgainstTheGoal() throws Exception {
        View row = show(FitItProWidgetProviderCalories.class).get(0);
        // 2,526 of 2,826 truncates to 89.
        assertEquals("2,526 cal burned | 2,826 cal", text(row));
        assertEquals(89, progress(row));
    }

    @Test
    public void sleepWidgetShowsLastNightWithItsEfficiency() throws Exception {
        View row = show(FitItProWidgetProviderSleep.class).get(0);
        // The end time is 440 minutes after the 00:12 start, and the 6h 50m asleep are 410 of
        // those minutes.
        assertEquals("6h 50m (awake 2 times) | " + clock("00:12", 0) + " | " + clock("00:12", 440), text(row));
        assertEquals(93, progress(row));
    }

    @Test
    public void foodWidgetShowsCaloriesEatenAgainstTheGoal() throws Exception {
        View row = show(FitItProWidgetProviderFood.class).get(0);
        // 555 of 2,200 truncates to 25.
        assertEquals("555 cal eaten | 2,200 cal", text(row));
        assertEquals(25, progress(row));
    }

    @Test
    public void waterWidgetShowsOuncesWhenChosen() throws Exception {
        pref.volumeInOz(context, true);
        View row = show(FitItProWidgetProviderWater.class).get(0);
        // The 1,250 ml sample reads 42.3 oz against the 48.0 oz goal, the same goal the stack view
        // shows as 1,419.5 ml; 42.3 of 48.0 truncates to 88.
        assertEquals("42.3 oz | 48.0 oz", text(row));
        assertEquals(88, progress(row));
    }

    @Test
    public void activityWidgetShowsActiveMinutesAgainstTheGoal() throws Exception {
        View row = show(FitItProWidgetProviderActivity.class).get(0);
        assertEquals("26 min | 30 min", text(row));
        assertEquals(86, progress(row));
    }

    @Test
    public void weightWidgetShowsPoundsWhenKilogramsAreOff() throws Exception {
        pref.weightInKg(context, false);
        View row = show(FitItProWidgetProviderWeight.class).get(0);
        // 80.5 kg reads 177.5 lb and the 75.0 kg goal reads 165.3 lb, with the BMI between them
        // unchanged by the unit.
        assertEquals("177.5 lb | BMI 25.5 | 165.3 lb", text(row));
        assertEquals(92, progress(row));
    }

    @Test
    public void stairsWidgetShowsFloorsAgainstTheGoal() throws Exception {
        View row = show(FitItProWidgetProviderStairs.class).get(0);
        assertEquals("12 floors | 10 floors", text(row));
        assertEquals(100, progress(row));
    }

    @Test
    public void scaleWidgetShowsTheAriaAndItsBattery() throws Exception {
        List<View> rows = show(FitItProWidgetProviderScale.class);
        assertEquals(1, rows.size());
        // Unlike the tracker row, the scale row carries no alarm, so its only text is the sync
        // time.
        assertEquals(R.drawable.image_aria, image(rows.get(0), R.id.stackWidgetItemPicture));
        assertEquals(R.id.battery_med, battery(rows.get(0)));
        assertEquals(FitItFormats.getSyncTime(context, TODAY + "T07:40:30.000"), text(rows.get(0)));
    }

    @Test
    public void stackViewShowsTheTenItems() throws Exception {
        List<View> rows = show(FitItProWidgetProviderStackView.class);
        // The stack lists ten items in a fixed order, tracker first; only the start of each row is
        // checked, and with the default units distance, water and weight read km, ml and kg.
        String[] items = {FitItFormats.getSyncTime(context, TODAY + "T09:20:31.000"), "8,137 steps | 10,000 steps",
                "6.0 km | 8.05 km", "2,526 cal burned | 2,826 cal", "6h 50m (awake 2 times) | " + clock("00:12", 0) + " | " + clock("00:12", 440),
                "555 cal eaten | 2,200 cal", "1,250 ml | 1,419.5 ml", "26 min | 30 min", "80.5 kg | BMI 25.5 | 75.0 kg",
                "12 floors | 10 floors"};
        assertEquals(items.length, rows.size());
        for (int i = 0; i < items.length; i++)
            assertThat(text(rows.get(i)), startsWith(items[i]));
    }

    @Test
    public void aMissingGoalKeepsItsInfinityMarkAndAnEmptyBar() throws Exception {
        // The daily goals file is deleted for this test and written back in finally, so the tests
        // after it see the sample again.
        Path goals = StandIn.DATA.resolve("activities/goals/daily.json");
        byte[] sample = Files.readAllBytes(goals);
        Files.delete(goals);
        try {
            View row = show(FitItProWidgetProviderSteps.class).get(0);
            assertEquals("8,137 steps | \u221e steps", text(row));
            assertEquals(0, progress(row));
            // A food summary holding only today's date and 555 calories gives a goal of ∞ with no
            // unit, and item 5 of the stack, the food row, must read the same.
            insert(500, "date", TODAY, "summary_calories", "555");
            View food = show(FitItProWidgetProviderFood.class).get(0);
            assertEquals("555 cal eaten | \u221e", text(food));
            assertEquals(0, progress(food));
            assertEquals("555 cal eaten | \u221e", text(show(FitItProWidgetProviderStackView.class).get(5)));
        } finally {
            Files.write(goals, sample);
        }
    }

    @Test
    public void aZeroGoalLeavesTheBarEmpty() throws Exception {
        Path goals = StandIn.DATA.resolve("activities/goals/daily.json");
        byte[] sample = Files.readAllBytes(goals);
        // Each goal behind a bar is set to 0 by replacing text in the sample; a replacement that
        // does not match the file's exact text leaves that goal unchanged. A zero goal must give
        // an empty bar.
        Files.write(goals, new String(sample, StandardCharsets.UTF_8).replace("\"steps\": 10000", "\"steps\": 0")
                .replace("\"floors\": 10", "\"floors\": 0").replace("\"activeMinutes\": 30", "\"activeMinutes\": 0")
                .replace("\"caloriesOut\": 2826", "\"caloriesOut\": 0").getBytes(StandardCharsets.UTF_8));
        try {
            View steps = show(FitItProWidgetProviderSteps.class).get(0);
            assertEquals("8,137 steps | 0 steps", text(steps));
            assertEquals(0, progress(steps));
            View stairs = show(FitItProWidgetProviderStairs.class).get(0);
            assertEquals("12 floors | 0 floors", text(stairs));
            assertEquals(0, progress(stairs));
            assertEquals(0, progress(show(FitItProWidgetProviderActivity.class).get(0)));
            assertEquals(0, progress(show(FitItProWidgetProviderCalories.class).get(0)));
            List<View> stack = show(FitItProWidgetProviderStackView.class);
            // Items 1, 3 and 7 of the stack are the steps, calories and activity rows.
            for (int item : new int[] {1, 3, 7})
                assertEquals(0, progress(stack.get(item)));
        } finally {
            Files.write(goals, sample);
        }
    }

    @Test
    public void deviceRowsShowEachBatteryLevelAndOnlyAnEnabledSyncedAlarm() throws Exception {
        String[] levels = {"High", "Medium", "Low", "Empty"};
        int[] images = {R.id.battery_full, R.id.battery_med, R.id.battery_low, R.id.battery_empty};
        // Four tracker rows at index 100, one per battery level and each with its own id; they
        // come back in insertion order, each with its matching image.
        for (String level : levels)
            insert(100, "battery", level, "deviceversion", "Charge", "id", level,
                    "lastsynctime", TODAY + "T09:20:31.000", "type", "TRACKER");
        // Of three alarm rows only the one both enabled and synced to the device may appear, and
        // it appears on every tracker row.
        insert(1000, "date", TODAY, "enabled", "0", "syncedtodevice", "1", "time", "07:00-0800");
        insert(1000, "date", TODAY, "enabled", "1", "syncedtodevice", "0", "time", "07:15-0800");
        insert(1000, "date", TODAY, "enabled", "1", "syncedtodevice", "1", "time", "06:45-0800");
        int id = place(FitItProWidgetProviderDevice.class);
        RemoteViewsFactory device = factory(id);
        List<View> rows = rows(device);
        String synced = FitItFormats.getSyncTime(context, TODAY + "T09:20:31.000");
        assertEquals(levels.length, rows.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals(images[i], battery(rows.get(i)));
            assertEquals(synced + " | " + FitItFormats.formatTime(context, "06:45-0800"), text(rows.get(i)));
        }
        // Deleting the enabled and synced alarm leaves only the other two, so after a reload the
        // row shows the no-alarm icon and just the sync time.
        context.getContentResolver().delete(ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, 1000),
                "enabled = 1 and syncedtodevice = 1", null);
        load(device, id);
        View row = rows(device).get(0);
        assertEquals(R.drawable.alarm_none, image(row, R.id.alarm_on));
        assertEquals(synced, text(row));
        // A time without a zone offset is shown exactly as stored.
        insert(1000, "date", TODAY, "enabled", "1", "syncedtodevice", "1", "time", "06:45");
        load(device, id);
        assertEquals(synced + " | 06:45", text(rows(device).get(0)));
    }

    @Test
    public void refreshFetchesTodayAgainWhileForceRefreshOnlyRedraws() throws Exception {
        int id = place(FitItProWidgetProviderSteps.class);
        RemoteViewsFactory steps = factory(id);
        Path today = StandIn.DATA.resolve("activities/date/" + TODAY + ".json");
        byte[] sample = Files.readAllBytes(today);
        // Today's file now holds 9,000 steps, while the factory already loaded 8,137.
        Files.write(today, new String(sample, StandardCharsets.UTF_8).replace("\"steps\": 8137", "\"steps\": 9000")
                .getBytes(StandardCharsets.UTF_8));
        try {
            reloads.clear();
            // The force-refresh action makes the host reload the list, but the reload redraws from
            // data already loaded, so the old count remains.
            send(FitItProWidgetProviderSteps.class, FitItProWidgetProviderSteps.FORCE_REFRESH_ACTION);
            assertTrue(reloads.contains(id));
            load(steps, id);
            assertThat(text(rows(steps).get(0)), startsWith("8,137 steps"));
            reloads.clear();
            // The plain refresh action makes the next load close the old daily cursor and fetch
            // today again, which brings in 9,000.
            send(FitItProWidgetProviderSteps.class, FitItProWidgetProviderSteps.REFRESH_ACTION);
            assertTrue(reloads.contains(id));
            Cursor before = ReflectionHelpers.getField(steps, "mCursorDaily");
            load(steps, id);
            assertTrue(before.isClosed());
            assertThat(text(rows(steps).get(0)), startsWith("9,000 steps"));
        } finally {
            Files.write(today, sample);
        }
    }

    @Test
    public void removingTheLastWidgetStopsTheSyncAndATapOpensTheSettings() throws Exception {
        // With two kinds placed, disabling one clears its flag but keeps the sync alarm; only
        // disabling the last shown kind cancels it.
        place(FitItProWidgetProviderSteps.class);
        place(FitItProWidgetProviderWater.class);
        send(FitItProWidgetProviderSteps.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertFalse(shown(FitItProWidgetProviderSteps.class));
        assertNotNull(alarm());
        send(FitItProWidgetProviderWater.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertFalse(shown(FitItProWidgetProviderWater.class));
        assertNull(alarm());
        // For every kind, a tap on the widget's pending-intent template must open the settings
        // activity, and a later UPDATE must reuse the kind's static worker handler rather than
        // replace it.
        for (Class<? extends AppWidgetProvider> kind : KINDS) {
            int id = widgets.createWidget(kind, R.layout.widget_layout);
            PendingIntent tap = action(id, "SetPendingIntentTemplate", "mPendingIntentTemplate");
            Handler worker = ReflectionHelpers.getStaticField(kind, "sWorkerQueue");
            send(kind, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            assertSame(kind.getSimpleName(), worker, ReflectionHelpers.getStaticField(kind, "sWorkerQueue"));
            // The template is sent with an empty fill-in intent, and the main looper is idled so
            // that the activity start is recorded.
            tap.send(context, 0, new Intent());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(kind.getSimpleName(), FitItProPreferenceActivity.class.getName(),
                    shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

/*
 * Drives FitItProDataContentProvider through a ContentResolver under Robolectric, with the app
 * pointed at the server that StandIn runs over sample JSON. Each test signs in first, then
 * queries, updates, inserts or deletes by index URI. StandIn.settle lets background fetches finish
 * before the test asserts on row counts or cell values. Tests that rewrite data files record the
 * original bytes in saved, and restoreData writes them back after settling, so the next test in
 * the same JVM sees the data unchanged. The rate-limit tests read and set the flags in
 * FitItProPreference directly.
 */
package com.dallerex.fititwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dallerex.fititwear.preferences.FitItProPreference;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FitItProDataContentProviderTest {
    /**
     * %tF formats as year-month-day, the same form copyDated writes into file names, so paths
     * built with TODAY match the copied files.
     */
    private static final String TODAY = String.format("%tF", Calendar.getInstance());
    /**
     * These are the eight indexes that FitItDatabaseHelper.tableName maps to a table.
     */
    private static final int[] INDEXES = {100, 200, 300, 500, 600, 700, 900, 1000};

    /** {index, column, value from stubs/data}: the first row of each table after a fetch. */
    private static final String[][] FETCHED = {
            {"100", "battery", "High"}, {"100", "id", "123456789"},
            {"200", "steps", "8137"}, {"200", "distance", "6.0"}, {"200", "minasleep", "410"}, {"200", "weight", "80.5"},
            {"300", "steps", "10000"}, {"300", "distance", "8.05"},
            {"500", "summary_calories", "555"}, {"500", "goals_calories", "2200"},
            {"600", "summary", "1250.0"}, {"600", "goal", "48.0"},
            {"700", "weight", "80.5"}, {"700", "goals_weight", "75.0"},
            {"900", "best_total_steps_value", "28410"}, {"900", "lifetime_total_distance_value", "25641.87"},
            {"1000", "label", "Work days"}, {"1000", "weekdays", "62"}};

    /** {index, data file, text, its replacement, column, value then}. */
    private static final String[][] CHANGED = {
            {"100", "devices.json", "\"High\"", "\"Low\"", "battery", "Low"},
            {"200", "activities/date/" + TODAY + ".json", "8137", "9137", "steps", "9137"},
            {"300", "activities/goals/daily.json", "10000", "12000", "steps", "12000"},
            {"500", "foods/log/date/" + TODAY + ".json", "\"calories\": 555", "\"calories\": 600", "summary_calories", "600"},
            {"600", "foods/log/water/date/" + TODAY + ".json", "1250", "1500", "summary", "1500.0"},
            {"700", "body/date/" + TODAY + ".json", "\"weight\": 80.5", "\"weight\": 79.5", "weight", "79.5"},
            {"900", "activities.json", "28410", "30000", "best_total_steps_value", "30000"},
            {"1000", "devices/tracker/123456789/alarms.json", "Work days", "Weekdays", "label", "Weekdays"}};

    private Context context;
    private ContentResolver resolver;
    private FitItProPreference pref;
    /**
     * change fills this with putIfAbsent, so a file changed twice in one test is restored to its
     * state before the first change.
     */
    private final Map<Path, byte[]> saved = new HashMap<>();

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        StandIn.signIn(context);
        pref = new FitItProPreference(context);
    }

    @After
    public void restoreData() throws Exception {
        // Settling first ensures that no fetch still running reads a file while it is being
        // restored.
        StandIn.settle();
        for (Map.Entry<Path, byte[]> file : saved.entrySet())
            Files.write(file.getKey(), file.getValue());
    }

    private static Uri uri(int index) {
        // The table index travels as the URI's trailing id, e.g. water is CONTENT_URI with 600
        // appended.
        return ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, index);
    }

    private int count(int index) {
        try (Cursor cursor = resolver.query(uri(index), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private String value(String index, String column) {
        try (Cursor cursor = resolver.query(uri(Integer.parseInt(index)), null, null, null, null)) {
            // The index is the assertion message, so a failure names the table whose query came
            // back empty.
            assertTrue(index, cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    /** Saves a stand-in data file for restoreData() and writes text in its place (null removes it). */
    private void change(String file, String text) throws Exception {
        Path path = StandIn.DATA.resolve(file);
        saved.putIfAbsent(path, Files.readAllBytes(path));
        if (text == null)
            Files.delete(path);
        else
            Files.writeString(path, text);
    }

    private boolean limited() {
        return pref.FitBitRateLimitReached(context);
    }

    @Test
    public void queryFetchesTodayThenServesItAndUpdateFetchesAgain() throws Exception {
        // Every table except alarms is expected to be empty on its first query. Alarms is checked
        // only after a settle, since its data file sits under the tracker id 123456789 that the
        // device rows carry.
        for (int index : INDEXES)
            if (index != 1000)
                assertEquals(0, count(index));
        StandIn.settle();
        assertEquals(0, count(1000));
        StandIn.settle();
        for (String[] row : FETCHED)
            assertEquals(row[0] + " " + row[1], row[2], value(row[0], row[1]));
        assertEquals(2, count(100));
        assertEquals(2, count(1000));

        // Each file is rewritten before its update call, so the refetch that the later assertions
        // rely on reads the new text rather than the old.
        for (String[] row : CHANGED) {
            change(row[1], Files.readString(StandIn.DATA.resolve(row[1])).replace(row[2], row[3]));
            resolver.update(uri(Integer.parseInt(row[0])), new ContentValues(), null, null);
        }
        StandIn.settle();
        // Expected values are in the form the provider stores them, e.g. water's 1500 in the JSON
        // reads back as "1500.0".
        for (String[] row : CHANGED)
            assertEquals(row[0] + " " + row[4], row[5], value(row[0], row[4]));
    }

    @Test
    public void deviceRefreshKeepsThePlaceholderScaleOfAnAccountWithoutOne() throws Exception {
        JSONArray devices = new JSONArray(Files.readString(StandIn.DATA.resolve("devices.json")));
        // Removing element 1 leaves devices.json with one device, yet both the first fetch and the
        // refresh must still give two rows.
        devices.remove(1);
        change("devices.json", devices.toString());
        assertEquals(0, count(100));
        StandIn.settle();
        assertEquals(2, count(100));
        resolver.update(uri(100), new ContentValues(), null, null);
        StandIn.settle();
        assertEquals(2, count(100));
    }

    @Test
    public void insertAndDeleteWriteThrough() {
        ContentValues values = new ContentValues();
        values.put("date", TODAY);
        values.put("summary", "333");
        resolver.insert(uri(600), values);
        assertEquals("333", value("600", "summary"));
        // This runs without settling: the insert and delete act on the table directly, and the
        // delete by date returns 1 because only the inserted row matches.
        assertEquals(1, resolver.delete(uri(600), "date = ?", new String[]{TODAY}));
        assertEquals(0, count(600));
    }

    @Test
    public void failedFetchSetsTheRateLimitFlagForTheHour() throws Exception {
        // Three separate failures each must set the flag: a missing sleep file during the daily
        // fetch, a missing water file, and a token the server refuses.
        change("sleep/date/" + TODAY + ".json", null);
        resolver.update(uri(200), new ContentValues(), null, null);
        StandIn.settle();
        assertTrue(limited());
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), (int) pref.FitBitRateLimitReachedHour(context));

        pref.FitBitRateLimitReached(context, false);
        change("foods/log/water/date/" + TODAY + ".json", null);
        resolver.update(uri(600), new ContentValues(), null, null);
        StandIn.settle();
        assertTrue(limited());

        pref.FitBitRateLimitReached(context, false);
        // use clears the provider's static agent and token; without that, the cached sign-in would
        // be used instead of the refused token set below.
        StandIn.use(context);
        pref = new FitItProPreference(context);
        pref.token(context, "refused");
        resolver.update(uri(100), new ContentValues(), null, null);
        StandIn.settle();
        assertTrue(limited());
    }

    @Test
    public void rateLimitGateHoldsFetchesInThatHourOnly() throws Exception {
        pref.FitBitRateLimitReached(context, true);
        assertEquals(0, count(600));
        StandIn.settle();
        assertEquals(0, count(600));
        assertTrue(limited());

        // (hour + 1) % 24 stores an hour other than the current one, wrapping 23 to 0. The next
        // query may then fetch, and the flag ends up cleared.
        pref.FitBitRateLimitReachedHour(context, (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24);
        assertEquals(0, count(600));
        StandIn.settle();
        assertEquals(1, count(600));
        assertFalse(limited());
    }

    @Test
    public void queryWithoutTokenFetchesNothing() throws Exception {
        // An empty token must block every fetch, even with a tracker id already stored for the
        // alarms path.
        pref.token(context, "");
        pref.deviceTrackerID(context, "123456789");
        for (int index : INDEXES)
            assertEquals(0, count(index));
        StandIn.settle();
        for (int index : INDEXES)
            assertEquals(0, count(index));
    }
}

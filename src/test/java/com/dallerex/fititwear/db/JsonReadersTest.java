/*
 * Checks the JSON readers of the db package against sample files under stubs/data. Each test
 * builds a reader from a parsed sample and checks that every getter returns the sample's value,
 * mostly as text. It then removes or changes one part of the JSON and checks the fallback the
 * reader gives for the missing field. Between them the tests show that a missing number falls back
 * to zero, a missing goal may fall back to the infinity mark, and a missing date falls back to
 * null.
 */
package com.dallerex.fititwear.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class JsonReadersTest {

    /**
     * The path is relative, so the samples are found only when the tests run from the directory
     * that holds stubs.
     */
    private static JSONObject sample(String file) throws Exception {
        return new JSONObject(Files.readString(Paths.get("stubs", "data", file)));
    }

    @Test
    public void water() throws Exception {
        // Readers take an already parsed JSONObject, so a test can edit the object and build a
        // second reader from it.
        Water water = new Water(sample("foods/log/water/date/2026-12-15.json"));
        assertEquals("1250.0", water.summary_water());
        assertEquals("48.0", water.goal());

        // A summary without a water entry gives "0.0" rather than null or an exception.
        assertEquals("0.0", new Water(new JSONObject("{\"summary\":{}}")).summary_water());
    }

    @Test
    public void foods() throws Exception {
        JSONObject json = sample("foods/log/date/2026-12-15.json");
        Foods foods = new Foods(json);
        assertEquals("555", foods.summary_Calories());
        assertEquals("55", foods.summary_Carbs());
        assertEquals("1250", foods.summary_Water());
        assertEquals("2200", foods.Goals_Calories());
        assertEquals("2526", foods.goals_EstimatedCaloriesOut());
        assertEquals("1851101003", foods.logID());
        assertEquals("false", foods.isFavorite());
        assertEquals("2026-12-15", foods.logDate());
        assertEquals("PUBLIC", foods.loggedFood_AccessLevel());
        assertEquals("1.0", foods.loggedFood_Amount());
        assertEquals("284", foods.loggedFood_Calories());
        assertEquals("80974", foods.loggedFood_FoodID());
        assertEquals("3", foods.loggedFood_MealTypeId());
        assertEquals("en_US", foods.loggedFood_Locale());
        assertEquals("Chicken breast, grilled", foods.loggedFood_Name());
        assertEquals("0.0", foods.nutritionalValues_Carbs());
        assertEquals("6", foods.nutritionalValues_Fat());
        assertEquals("53.4", foods.nutritionalValues_Protein());
        assertEquals("126", foods.nutritionalValues_Sodium());

        json.remove("goals");
        // Without the goals object the calorie goal falls back to "0".
        assertEquals("0", new Foods(json).Goals_Calories());
    }

    @Test
    public void dailyActivityGoals() throws Exception {
        JSONObject json = sample("activities/goals/daily.json");
        DailyActiviytGoals goals = new DailyActiviytGoals(json);
        assertEquals("30", goals.activeMinutes());
        assertEquals("2826", goals.caloriesOut());
        assertEquals("8.05", goals.distance());
        assertEquals("10", goals.floors());
        assertEquals("10000", goals.steps());

        json.getJSONObject("goals").remove("floors");
        // A missing floors goal reads as the infinity sign, the same mark the widgets show for an
        // unknown goal.
        assertEquals("\u221E", new DailyActiviytGoals(json).floors());
    }

    @Test
    public void bodyMeasurements() throws Exception {
        JSONObject json = sample("body/date/2026-12-15.json");
        BodyMeasurements body = new BodyMeasurements(json);
        assertEquals("36.5", body.bicep());
        assertEquals("25.46", body.bmi());
        assertEquals("38.0", body.calf());
        assertEquals("102.0", body.chest());
        assertEquals("18.2", body.fat());
        assertEquals("29.5", body.forearm());
        assertEquals("99.0", body.hips());
        assertEquals("39.5", body.neck());
        assertEquals("57.0", body.thigh());
        assertEquals("88.0", body.waist());
        assertEquals("80.5", body.weight());
        assertEquals("75.0", body.goals_weight());

        json.getJSONObject("body").remove("weight");
        json.getJSONObject("goals").put("weight", 72.5);
        body = new BodyMeasurements(json);
        // A missing weight falls back to "0.0", while the goal is read on its own, so the changed
        // goal of 72.5 still comes through.
        assertEquals("0.0", body.weight());
        assertEquals("72.5", body.goals_weight());
    }

    @Test
    public void alarms() throws Exception {
        JSONObject json = sample("devices/tracker/123456789/alarms.json");
        Alarms alarms = new Alarms(json);
        // Both tracker alarms of the sample are kept in mAlarmList in file order.
        assertEquals(2, alarms.mAlarmList.size());
        Alarms.Alarm first = alarms.mAlarmList.get(0);
        assertEquals(231746, (int) first.alarmId());
        assertFalse(first.deleted());
        assertTrue(first.enabled());
        assertEquals("Work days", first.label());
        assertTrue(first.recurring());
        assertEquals(3, (int) first.snoozeCount());
        assertEquals(9, (int) first.snoozeLength());
        assertTrue(first.syncedToDevice());
        assertEquals("06:45-0800", first.time());
        assertEquals("DEFAULT", first.vibe());
        // Week days are bit flags combined with OR, so the first alarm holds the five weekday bits
        // and the second the two weekend bits.
        assertEquals(Alarms.MONDAY | Alarms.TUESDAY | Alarms.WEDNESDAY | Alarms.THURSDAY | Alarms.FRIDAY,
                (int) first.weekDays());
        assertEquals(Alarms.SATURDAY | Alarms.SUNDAY, (int) alarms.mAlarmList.get(1).weekDays());

        json.getJSONArray("trackerAlarms").getJSONObject(1).remove("weekDays");
        // Without weekDays the mask is 0, meaning no day is set.
        assertEquals(0, (int) new Alarms(json).mAlarmList.get(1).weekDays());
    }

    @Test
    public void activityStats() throws Exception {
        JSONObject json = sample("activities.json");
        ActivityStats stats = new ActivityStats(json);
        assertEquals("2026-08-09", stats.best_total_caloriesOut_date());
        assertEquals("4012", stats.best_total_caloriesOut_value());
        assertEquals("2026-08-09", stats.best_total_distance_date());
        assertEquals("21.37", stats.best_total_distance_value());
        assertEquals("2026-05-17", stats.best_total_floors_date());
        assertEquals("62", stats.best_total_floors_value());
        assertEquals("2026-08-09", stats.best_total_steps_date());
        assertEquals("28410", stats.best_total_steps_value());
        assertEquals("25641.87", stats.lifeTime_total_distance_value());
        assertEquals("34652318", stats.lifeTime_total_steps_value());

        json.remove("best");
        stats = new ActivityStats(json);
        // Without the best section the date is null and the value "0", while the lifetime totals
        // are read as before.
        assertNull(stats.best_total_steps_date());
        assertEquals("0", stats.best_total_steps_value());
        assertEquals("34652318", stats.lifeTime_total_steps_value());
    }
}

/*
 * Owns the app's SQLite file and all eight of its data tables. Three tables come from their own
 * schema classes and five are generated here from column arrays; every table has an integer _ID
 * and TEXT columns. insert, update and delete turn a numeric table index into a table name through
 * tableName, then run on the writable database. They return -1 or 0 when the index maps to no
 * table. The check...Columns methods let a caller reject a projection that names a column the
 * table lacks. onCreate and onUpgrade must build and drop the same set of tables, so adding a
 * table means touching the name constants, createTables, the drops in onUpgrade and tableName
 * together.
 */
package com.dallerex.fititwear.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.dallerex.fititwear.utils.FitItErrorLog;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The one database behind FitItProDataContentProvider. The provider picks a table by the index it
 * reads from the URI: 100 device, 200 daily, 300 daily activity goals, 500 foods, 600 water,
 * 700 body measurements, 900 activity stats and 1000 alarms. Every column except _ID is TEXT, and
 * the column names are the ContentValues keys the provider writes.
 */
public class FitItDatabaseHelper extends SQLiteOpenHelper {
   /**
    * Log tag shared by the Log.e calls and the FitItErrorLog.Log_db upgrade message.
    */
   private static final String TAG = "FitItDatabaseHelper";

   private static final String DATABASE_NAME = "fititwear.db";
   /**
    * SQLiteOpenHelper compares this with the version stored in the file, and raising it runs
    * onUpgrade, which wipes every table. This class does not override onDowngrade, so lowering the
    * number makes SQLiteOpenHelper's default onDowngrade throw when the database is opened.
    */
   private static final int DATABASE_VERSION = 1;

   // Tables that have no schema class of their own; onCreate builds them from the column lists
   // below.
   private static final String DAILY_TABLE = "daily_table";
   private static final String DAILY_ACTIVITY_GOALS_TABLE = "daily_activity_goals_table";
   private static final String BODY_MEASUREMENTS_TABLE = "bodymeasurements_table";
   private static final String ACTIVITY_STATS_TABLE = "activitystats_table";
   private static final String ALARMS_TABLE = "alarms_table";

   /**
    * Column lists without _ID, which every table has as its INTEGER PRIMARY KEY.
    */
   private static final String[] DEVICE_COLUMNS = {FitItDeviceTable.TableColumns.COLUMN_DEVICE_BATTERY,
         FitItDeviceTable.TableColumns.COLUMN_DEVICE_DEVICEVERSION,
         FitItDeviceTable.TableColumns.COLUMN_DEVICE_LASTSYNCTIME, FitItDeviceTable.TableColumns.COLUMN_DEVICE_TYPE,
         FitItDeviceTable.TableColumns.COLUMN_DEVICE_ID};

   /**
    * Each name is used verbatim as an SQL identifier and as a projection key, so renaming one
    * changes both the schema and what checkDailyTableColumns accepts. An existing file keeps the
    * old column until a version bump rebuilds the table.
    */
   private static final String[] DAILY_COLUMNS = {"date", "calories", "elevation", "floors", "sedmin", "activemin",
         "steps", "distance", "minasleep", "startime", "mintosleep", "awakecount", "timebed", "efficiency",
         "duration", "minafterwakeup", "awakemin", "weightdate", "weighttime", "weight", "weightbmi"};

   /**
    * SQLite matches column names without regard to case, but checkColumns uses a HashSet, so a
    * projection must use this exact casing: "activeminutes" would work in SQL yet fail the check.
    */
   private static final String[] DAILY_ACTIVITY_GOALS_COLUMNS = {"date", "activeMinutes", "caloriesOut",
         "distance", "floors", "steps"};

   /**
    * Only checkFoodsTableColumns reads this array; the foods table itself is created by
    * FitItFoodsTable.onCreate. Adding a column there without adding it here makes projections
    * naming it throw.
    */
   private static final String[] FOODS_COLUMNS = {FitItFoodsTable.TableColumns.COLUMN_FOODS_DATE,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_ISFAVORITE,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGDATE,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGID,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_ACCESSLEVEL,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_AMOUNT,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_BRAND,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_CALORIES,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_FOODID,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_MEALTYPEID,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_LOCALE,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_NAME,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_CALORIES,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_CARBS,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_FAT,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_FIBER,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_PROTEIN,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_SODIUM,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_SUMMARY_CALORIES,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_SUMMARY_CARBS,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_SUMMARY_FAT,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_SUMMARY_FIBER,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_SUMMARY_PROTEIN,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_SUMMARY_SODIUM,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_SUMMARY_WATER,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_GOALS_CALORIES,
         FitItFoodsTable.TableColumns.COLUMN_FOODS_GOALS_ESTIMATEDCALORIESOUT};

   /**
    * As with the foods list, this only feeds checkWaterTableColumns, and FitItWaterTable creates
    * the actual table.
    */
   private static final String[] WATER_COLUMNS = {FitItWaterTable.TableColumns.COLUMN_WATER_DATE,
         FitItWaterTable.TableColumns.COLUMN_WATER_GOAL, FitItWaterTable.TableColumns.COLUMN_WATER_SUMMARY_WATER};

   private static final String[] BODY_MEASUREMENTS_COLUMNS = {"date", "bicep", "bmi", "calf", "chest", "fat",
         "forearm", "hips", "neck", "thigh", "waist", "weight", "goals_weight"};

   /**
    * Each statistic is flattened into a _date and _value pair of TEXT columns, so a reader gets
    * numbers back as strings, e.g. best_total_steps_value, and must parse them itself.
    */
   private static final String[] ACTIVITY_STATS_COLUMNS = {"date",
         "best_total_caloriesOut_date", "best_total_caloriesOut_value",
         "best_total_distance_date", "best_total_distance_value",
         "best_total_floors_date", "best_total_floors_value",
         "best_total_steps_date", "best_total_steps_value",
         "lifetime_total_caloriesOut_date", "lifetime_total_caloriesOut_value",
         "lifetime_total_distance_date", "lifetime_total_distance_value",
         "lifetime_total_floors_date", "lifetime_total_floors_value",
         "lifetime_total_steps_date", "lifetime_total_steps_value"};

   /**
    * snoozeCount and snoozeLength carry mixed case, so the case-sensitive projection check accepts
    * them only spelled exactly this way.
    */
   private static final String[] ALARMS_COLUMNS = {"date", "alarmid", "deleted", "enabled", "label", "recurring",
         "snoozeCount", "snoozeLength", "syncedtodevice", "time", "vibe", "weekdays"};

   /**
    * Nothing is opened here: SQLiteOpenHelper creates or upgrades the file only on the first
    * getWritableDatabase or getReadableDatabase call.
    */
   public FitItDatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
   }

   /**
    * Runs only when fititwear.db does not exist yet, inside the transaction SQLiteOpenHelper wraps
    * around onCreate, so a failing statement leaves no partial schema behind.
    */
   @Override
   public void onCreate(SQLiteDatabase database) {
      FitItDeviceTable.onCreate(database);
      FitItFoodsTable.onCreate(database);
      FitItWaterTable.onCreate(database);
      createTables(database);
   }

   /**
    * Like the schema classes, any version change drops every table and recreates it empty.
    */
   @Override
   public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      // The generated tables have no foreign keys, so the schema classes' drop-and-recreate calls
      // and the drops below can run in any order.
      FitItDeviceTable.onUpgrade(database, oldVersion, newVersion);
      FitItFoodsTable.onUpgrade(database, oldVersion, newVersion);
      FitItWaterTable.onUpgrade(database, oldVersion, newVersion);

      FitItErrorLog.Log_db(TAG, "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
      // IF EXISTS keeps a drop from failing when a table is absent from the old file.
      database.execSQL("DROP TABLE IF EXISTS " + DAILY_TABLE);
      database.execSQL("DROP TABLE IF EXISTS " + DAILY_ACTIVITY_GOALS_TABLE);
      database.execSQL("DROP TABLE IF EXISTS " + BODY_MEASUREMENTS_TABLE);
      database.execSQL("DROP TABLE IF EXISTS " + ACTIVITY_STATS_TABLE);
      database.execSQL("DROP TABLE IF EXISTS " + ALARMS_TABLE);
      // Recreation waits until all five drops are done, because createStatement emits a plain
      // create table, which would fail on a table that still exists.
      createTables(database);
   }

   /**
    * Shared by onCreate and onUpgrade so that a fresh install and an upgraded file get identical
    * generated tables.
    */
   private static void createTables(SQLiteDatabase database) {
      database.execSQL(createStatement(DAILY_TABLE, DAILY_COLUMNS));
      database.execSQL(createStatement(DAILY_ACTIVITY_GOALS_TABLE, DAILY_ACTIVITY_GOALS_COLUMNS));
      database.execSQL(createStatement(BODY_MEASUREMENTS_TABLE, BODY_MEASUREMENTS_COLUMNS));
      database.execSQL(createStatement(ACTIVITY_STATS_TABLE, ACTIVITY_STATS_COLUMNS));
      database.execSQL(createStatement(ALARMS_TABLE, ALARMS_COLUMNS));
   }

   /**
    * Same shape as the schema classes' statements: _ID INTEGER PRIMARY KEY, then every column
    * TEXT DEFAULT NULL.
    */
   private static String createStatement(String table, String[] columns) {
      // For the goals table this yields "create table daily_activity_goals_table(_id INTEGER
      // PRIMARY KEY, date TEXT DEFAULT NULL, activeMinutes TEXT DEFAULT NULL, ..., steps TEXT
      // DEFAULT NULL);". Names go in unquoted, so each must be a valid SQLite identifier and not a
      // keyword.
      StringBuilder sql = new StringBuilder("create table " + table + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY");
      for (String column : columns) {
         sql.append(", ").append(column).append(" TEXT DEFAULT NULL");
      }
      return sql.append(");").toString();
   }

   /**
    * Returns null for an index with no table, such as 400.
    */
   private static String tableName(int index) {
      // The indexes are sparse hundreds. Any value without a case, such as 800 or 150, falls to
      // default, and insert, update and delete then log an error and return their failure value
      // instead of throwing.
      switch (index) {
         case 100:
            return FitItDeviceTable.TableColumns.TABLE_NAME;
         case 200:
            return DAILY_TABLE;
         case 300:
            return DAILY_ACTIVITY_GOALS_TABLE;
         case 500:
            return FitItFoodsTable.TableColumns.TABLE_NAME;
         case 600:
            return FitItWaterTable.TableColumns.TABLE_NAME;
         case 700:
            return BODY_MEASUREMENTS_TABLE;
         case 900:
            return ACTIVITY_STATS_TABLE;
         case 1000:
            return ALARMS_TABLE;
         default:
            return null;
      }
   }

   /**
    * Returns the new row id, or -1 when nothing was inserted (an unknown index or a failed insert).
    */
   public long insert(int index, ContentValues values) {
      String table = tableName(index);
      // The index is checked before getWritableDatabase, so an unknown index never opens or
      // creates the file.
      if (table == null) {
         Log.e(TAG, "insert(): invalid index = " + "[" + index + "]");
         return -1;
      }

      // Because _ID is INTEGER PRIMARY KEY, it aliases SQLite's rowid, so the returned row id is
      // the new row's _ID.
      return getWritableDatabase().insert(table, null, values);
   }

   /**
    * Returns the number of rows changed; 0 for an unknown index.
    */
   public int update(int index, ContentValues values, String selection, String[] selectionArgs) {
      String table = tableName(index);
      if (table == null) {
         Log.e(TAG, "update(): invalid index = " + "[" + index + "]");
         return 0;
      }

      // A null selection updates every row. SQLiteDatabase.update throws IllegalArgumentException
      // when values is empty, so callers must pass at least one column.
      return getWritableDatabase().update(table, values, selection, selectionArgs);
   }

   /**
    * A null selection deletes every row of the table. Returns the number of rows deleted; 0 for an
    * unknown index.
    */
   public int delete(int index, String selection, String[] selectionArgs) {
      String table = tableName(index);
      if (table == null) {
         Log.e(TAG, "delete(): invalid index = " + "[" + index + "]");
         return 0;
      }

      // selectionArgs bind to the ? placeholders in order; for example, "date = ?" with {today}
      // deletes only that day's rows.
      return getWritableDatabase().delete(table, selection, selectionArgs);
   }

   /**
    * There is no index-based variant, so a caller must pick the method that matches the table it
    * is about to query.
    */
   public void checkDeviceTableColumns(String[] projection) {
      checkColumns(projection, DEVICE_COLUMNS);
   }

   public void checkDailyTableColumns(String[] projection) {
      checkColumns(projection, DAILY_COLUMNS);
   }

   public void checkDailyActivityGoalsTableColumns(String[] projection) {
      checkColumns(projection, DAILY_ACTIVITY_GOALS_COLUMNS);
   }

   public void checkFoodsTableColumns(String[] projection) {
      checkColumns(projection, FOODS_COLUMNS);
   }

   public void checkWaterTableColumns(String[] projection) {
      checkColumns(projection, WATER_COLUMNS);
   }

   public void checkBodyMeasurementsTableColumns(String[] projection) {
      checkColumns(projection, BODY_MEASUREMENTS_COLUMNS);
   }

   public void checkActivityStatsTableColumns(String[] projection) {
      checkColumns(projection, ACTIVITY_STATS_COLUMNS);
   }

   public void checkAlarmsTableColumns(String[] projection) {
      checkColumns(projection, ALARMS_COLUMNS);
   }

   /**
    * A null projection asks for all columns and passes. Otherwise every requested column must be
    * _ID or one of the table's columns.
    */
   private static void checkColumns(String[] projection, String[] columns) {
      if (projection != null) {
         // Sets make the comparison independent of order and collapse duplicates, so {"date",
         // "date"} passes for any table that has date, and an empty projection always passes.
         HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
         HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(columns));
         // _ID is added here because no column array lists it, even though every table has it.
         availableColumns.add(BaseColumns._ID);

         // Matching is exact and case-sensitive: "Steps" fails for the daily table even though
         // SQLite would accept it. The exception propagates to whoever called the check.
         if (!availableColumns.containsAll(requestedColumns)) {
            throw new IllegalArgumentException("Unknown columns in projection");
         }
      }
   }
}

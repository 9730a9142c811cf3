/*
 * Defines the schema of one SQLite table of food data and the static hooks that create it and
 * rebuild it when the schema version changes. The nested TableColumns holds each column name once,
 * and the private creation statement is built by concatenating those constants, so a newly created
 * table always uses exactly these names. onCreate runs that statement, onUpgrade logs, drops the
 * table and calls onCreate, and onDowngrade forwards to onUpgrade, so a version change in either
 * direction discards every stored row. Every column apart from _id is TEXT with a NULL default, so
 * numeric values are held as text and omitted values read back as NULL.
 */
package com.dallerex.fititwear.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dallerex.fititwear.utils.FitItErrorLog;

public class FitItFoodsTable {

   /**
    * Abstract and static so it only holds name constants; implementing BaseColumns supplies the
    * _ID name used for the INTEGER PRIMARY KEY, which SQLite fills in itself when an insert leaves
    * it out.
    */
   public abstract static class TableColumns implements BaseColumns {
      /**
       * Used by both the creation statement and the DROP in onUpgrade, so after renaming it
       * onUpgrade drops only a table under the new name and leaves any table under the old name in
       * place.
       */
      public static final String TABLE_NAME = "foods_table";

      // foods table columns
      public static final String COLUMN_FOODS_DATE = "date";
      /**
       * The foodLog, summary and goals groups sit side by side in one row; apart from _id no
       * column is unique or NOT NULL, so the table itself enforces no link between them.
       */
      public static final String COLUMN_FOODS_FOODLOG_ISFAVORITE = "foodLog_isfavorite";
      public static final String COLUMN_FOODS_FOODLOG_LOGDATE = "foodLog_log_date";
      public static final String COLUMN_FOODS_FOODLOG_LOGID = "foodLog_logid";
      public static final String COLUMN_FOODS_FOODLOG_LOGGEDFOOD_ACCESSLEVEL = "foodLog_loggedfood_accesslevel";
      public static final String COLUMN_FOODS_FOODLOG_LOGGEDFOOD_AMOUNT = "foodLog_loggedfood_amount";
      public static final String COLUMN_FOODS_FOODLOG_LOGGEDFOOD_BRAND = "foodLog_loggedfood_brand";
      public static final String COLUMN_FOODS_FOODLOG_LOGGEDFOOD_CALORIES = "foodLog_loggedfood_calories";
      public static final String COLUMN_FOODS_FOODLOG_LOGGEDFOOD_FOODID = "foodLog_loggedfood_foodid";
      public static final String COLUMN_FOODS_FOODLOG_LOGGEDFOOD_MEALTYPEID = "foodLog_loggedfood_mealtypeid";
      public static final String COLUMN_FOODS_FOODLOG_LOGGEDFOOD_LOCALE = "foodLog_loggedfood_locale";
      public static final String COLUMN_FOODS_FOODLOG_LOGGEDFOOD_NAME = "foodLog_loggedfood_name";
      public static final String COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_CALORIES = "foodLog_nutritionalvalues_calories";
      public static final String COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_CARBS = "foodLog_nutritionalvalues_carbs";
      public static final String COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_FAT = "foodLog_nutritionalvalues_fat";
      public static final String COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_FIBER = "foodLog_nutritionalvalues_fiber";
      public static final String COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_PROTEIN = "foodLog_nutritionalvalues_protein";
      public static final String COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_SODIUM = "foodLog_nutritionalvalues_sodium";
      public static final String COLUMN_FOODS_SUMMARY_CALORIES = "summary_calories";
      public static final String COLUMN_FOODS_SUMMARY_CARBS = "summary_carbs";
      public static final String COLUMN_FOODS_SUMMARY_FAT = "summary_fat";
      public static final String COLUMN_FOODS_SUMMARY_FIBER = "summary_fiber";
      public static final String COLUMN_FOODS_SUMMARY_PROTEIN = "summary_protein";
      public static final String COLUMN_FOODS_SUMMARY_SODIUM = "summary_sodium";
      public static final String COLUMN_FOODS_SUMMARY_WATER = "summary_water";
      public static final String COLUMN_FOODS_GOALS_CALORIES = "goals_calories";
      /**
       * A constant added here becomes a column only once it is also appended to the creation
       * statement, and then only in tables created afterwards, since an existing table keeps its
       * columns until onUpgrade recreates it.
       */
      public static final String COLUMN_FOODS_GOALS_ESTIMATEDCALORIESOUT = "goals_estimatedcaloriesout";

      // Can add on more columns using columns names above here
   }

   /**
    * Database create SQL statement
    */
   private static final String DATABASE_CREATE = "create table " + TableColumns.TABLE_NAME + "(" + TableColumns
         ._ID + " INTEGER PRIMARY KEY, " + TableColumns.COLUMN_FOODS_DATE + " TEXT DEFAULT NULL, " +
         TableColumns.COLUMN_FOODS_FOODLOG_ISFAVORITE + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_LOGDATE + " TEXT DEFAULT NULL, " + TableColumns.COLUMN_FOODS_FOODLOG_LOGID + " " +
         "TEXT DEFAULT NULL, " + TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_ACCESSLEVEL + " TEXT DEFAULT NULL, "
         + TableColumns.COLUMN_FOODS_FOODLOG_LOGGEDFOOD_AMOUNT + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_LOGGEDFOOD_BRAND + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_LOGGEDFOOD_CALORIES + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_LOGGEDFOOD_FOODID + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_LOGGEDFOOD_MEALTYPEID + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_LOGGEDFOOD_LOCALE + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_LOGGEDFOOD_NAME + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_CALORIES + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_CARBS + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_FAT + " " + "TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_FIBER + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_PROTEIN + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_FOODLOG_NUTRITIONALVALUES_SODIUM + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_SUMMARY_CALORIES + " TEXT DEFAULT NULL, "
         + TableColumns.COLUMN_FOODS_SUMMARY_CARBS + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_SUMMARY_FAT + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_SUMMARY_FIBER + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_SUMMARY_PROTEIN + " TEXT DEFAULT NULL, "
         + TableColumns.COLUMN_FOODS_SUMMARY_SODIUM + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_SUMMARY_WATER + " TEXT DEFAULT NULL, "
         + TableColumns.COLUMN_FOODS_GOALS_CALORIES + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_FOODS_GOALS_ESTIMATEDCALORIESOUT + " TEXT DEFAULT NULL" +
         ");";

   /**
    * The statement has no IF NOT EXISTS clause, so running it while the table already exists makes
    * execSQL throw an SQLException.
    */
   public static void onCreate(SQLiteDatabase database) {
      database.execSQL(DATABASE_CREATE);
   }

   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      FitItErrorLog.Log_db(FitItDeviceTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
      // IF EXISTS lets this run even where the table was never created, and the drop must come
      // before onCreate because the create statement fails on an existing table.
      database.execSQL("DROP TABLE IF EXISTS " + TableColumns.TABLE_NAME);
      onCreate(database);
   }

   /**
    * An instance method, unlike the static hooks, so it needs an object of this class; going from
    * version 4 to 3 logs "Upgrading database from version 4 to 3" and leaves an empty table.
    */
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
   }
}

/*
 * Defines an SQLite table of water data with three TEXT columns defaulting to NULL and an integer
 * _id key, plus static hooks to create it and, on a version change, drop and rebuild it, which
 * discards all rows. Column names sit once in TableColumns and are concatenated into the creation
 * statement.
 */
package com.dallerex.fititwear.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dallerex.fititwear.utils.FitItErrorLog;

public class FitItWaterTable {

   public abstract static class TableColumns implements BaseColumns {
      public static final String TABLE_NAME = "water_table";

      // water table columns
      public static final String COLUMN_WATER_DATE = "date";
      public static final String COLUMN_WATER_GOAL = "goal";
      /**
       * The SQL column is named summary, not summary_water, so queries written by hand must use
       * the constant's value.
       */
      public static final String COLUMN_WATER_SUMMARY_WATER = "summary";
      // Can add on more columns using columns names above here
   }

   /**
    * Database create SQL statement
    */
   private static final String DATABASE_CREATE = "create table " + TableColumns.TABLE_NAME + "(" + TableColumns
         ._ID + " INTEGER PRIMARY KEY, " + TableColumns.COLUMN_WATER_DATE + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_WATER_GOAL + " TEXT DEFAULT NULL, "
         + TableColumns.COLUMN_WATER_SUMMARY_WATER + " TEXT DEFAULT NULL" +
         ");";

   public static void onCreate(SQLiteDatabase database) {
      database.execSQL(DATABASE_CREATE);
   }

   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      FitItErrorLog.Log_db(FitItWaterTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
      // Must run before onCreate, whose statement fails if the table still exists.
      database.execSQL("DROP TABLE IF EXISTS " + TableColumns.TABLE_NAME);
      onCreate(database);
   }

   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
   }
}

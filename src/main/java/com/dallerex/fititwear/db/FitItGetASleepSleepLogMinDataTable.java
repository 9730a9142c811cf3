/*
 * Defines an SQLite table of sleep minute data with three TEXT columns defaulting to NULL plus an
 * integer _id key, and static hooks to create it and, on a version change, drop and recreate it,
 * discarding all rows. Column names live once in TableColumns and are concatenated into the
 * creation statement.
 */
package com.dallerex.fititwear.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dallerex.fititwear.utils.FitItErrorLog;

public class FitItGetASleepSleepLogMinDataTable {

   public abstract static class TableColumns implements BaseColumns {
      public static final String TABLE_NAME = "get_a_sleep_sleep_log_min_data_table";

      // sleep log minute data table columns
      public static final String COLUMN_GET_A_SLEEP_STARTTIME = "starttime";
      /**
       * starttime is a column name shared with the two other sleep tables in this package, while
       * datetime and value occur only in this table.
       */
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_DATETIME = "datetime";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_VALUE = "value";
   }

   /**
    * Database create SQL statement
    */
   private static final String DATABASE_CREATE = "create table " + TableColumns.TABLE_NAME + "(" + TableColumns
         ._ID + " INTEGER PRIMARY KEY, " + TableColumns.COLUMN_GET_A_SLEEP_STARTTIME + " TEXT DEFAULT NULL, " +
         TableColumns.COLUMN_GET_A_SLEEP_SLEEP_LOG_DATETIME + " TEXT DEFAULT NULL, "
         + TableColumns.COLUMN_GET_A_SLEEP_SLEEP_LOG_VALUE + " TEXT DEFAULT NULL" + ");";

   public static void onCreate(SQLiteDatabase database) {
      database.execSQL(DATABASE_CREATE);
   }

   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      FitItErrorLog.Log_db(FitItDeviceTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
      database.execSQL("DROP TABLE IF EXISTS " + TableColumns.TABLE_NAME);
      onCreate(database);
   }

   /**
    * Forwards to onUpgrade, so a downgrade also empties the table and logs an "Upgrading" message
    * with the versions reversed.
    */
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
   }
}

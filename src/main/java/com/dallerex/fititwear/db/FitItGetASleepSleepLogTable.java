/*
 * Defines an SQLite table of sleep log records, with eleven TEXT columns that default to NULL plus
 * an integer _id key, and static hooks that create it and rebuild it on a version change.
 * TableColumns holds each column name once, and the private creation statement concatenates those
 * constants, so new tables match the constants exactly. onUpgrade drops the table and calls
 * onCreate, and onDowngrade forwards to onUpgrade, so any version change loses all stored rows.
 */
package com.dallerex.fititwear.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dallerex.fititwear.utils.FitItErrorLog;

public class FitItGetASleepSleepLogTable {

   /**
    * Abstract and static so it serves only as a constant holder; BaseColumns supplies the _ID name
    * that becomes the auto-assigned INTEGER PRIMARY KEY.
    */
   public abstract static class TableColumns implements BaseColumns {
      public static final String TABLE_NAME = "get_a_sleep_sleep_log_table";

      // sleep log table columns
      public static final String COLUMN_GET_A_SLEEP_STARTTIME = "starttime";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_ISMAINSLEEP = "ismainsleep";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_LOGID = "logid";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_EFFICIENCY = "efficiency";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_DURATION = "duration";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_MINUTESTOFALLASLEEP = "minutestofallasleep";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_MINUTESASLEEP = "minutesasleep";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_MINUTESAWAKE = "minutesawake";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_MINUTESAFTERWAKEUP = "minutesafterwakeup";
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_AWAKEINGSCOUNT = "awakeningscount";
      /**
       * The last column in the creation statement and the only one without a trailing comma there;
       * a new constant must also be added to that statement to become a column.
       */
      public static final String COLUMN_GET_A_SLEEP_SLEEP_LOG_TIMEINBED = "timeinbed";

   }

   /**
    * Database create SQL statement
    */
   private static final String DATABASE_CREATE = "create table " + TableColumns.TABLE_NAME + "(" + TableColumns
         ._ID + " INTEGER PRIMARY KEY, " + TableColumns.COLUMN_GET_A_SLEEP_STARTTIME + " " + "TEXT DEFAULT NULL, " +
         TableColumns.COLUMN_GET_A_SLEEP_SLEEP_LOG_ISMAINSLEEP + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_GET_A_SLEEP_SLEEP_LOG_LOGID + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_GET_A_SLEEP_SLEEP_LOG_EFFICIENCY + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_GET_A_SLEEP_SLEEP_LOG_DURATION + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_GET_A_SLEEP_SLEEP_LOG_MINUTESTOFALLASLEEP + " TEXT DEFAULT NULL, "
         + TableColumns.COLUMN_GET_A_SLEEP_SLEEP_LOG_MINUTESASLEEP + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_GET_A_SLEEP_SLEEP_LOG_MINUTESAWAKE + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_GET_A_SLEEP_SLEEP_LOG_MINUTESAFTERWAKEUP + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_GET_A_SLEEP_SLEEP_LOG_AWAKEINGSCOUNT + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_GET_A_SLEEP_SLEEP_LOG_TIMEINBED + " TEXT DEFAULT NULL" + ");";

   /**
    * Without IF NOT EXISTS, calling this on a database that already holds the table makes execSQL
    * throw an SQLException.
    */
   public static void onCreate(SQLiteDatabase database) {
      database.execSQL(DATABASE_CREATE);
   }

   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      FitItErrorLog.Log_db(FitItDeviceTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
      // Dropping first is what lets onCreate succeed; IF EXISTS keeps this from failing when the
      // table is absent.
      database.execSQL("DROP TABLE IF EXISTS " + TableColumns.TABLE_NAME);
      onCreate(database);
   }

   /**
    * An instance method forwarding to onUpgrade, so a downgrade is handled as a full drop and
    * recreate as well.
    */
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
   }
}

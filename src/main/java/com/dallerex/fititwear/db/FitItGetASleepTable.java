/*
 * Defines an SQLite table of sleep summary values, four TEXT columns that default to NULL plus an
 * integer _id key, with static hooks to create it and to drop and recreate it on any version
 * change. Column names are declared once in TableColumns and concatenated into the creation
 * statement, so stored numbers come back as text.
 */
package com.dallerex.fititwear.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dallerex.fititwear.utils.FitItErrorLog;

public class FitItGetASleepTable {

   public abstract static class TableColumns implements BaseColumns {
      public static final String TABLE_NAME = "get_a_sleep_table";

      // sleep summary table columns
      public static final String COLUMN_GET_A_SLEEP_STARTTIME = "starttime";
      public static final String COLUMN_GET_A_SLEEP_TOTALSLEEPRECORDS = "totalsleeprecords";
      /**
       * Stored as TEXT like every other column, so sorting or comparing these totals in SQL
       * compares strings, for example "90" after "480".
       */
      public static final String COLUMN_GET_A_SLEEP_TOTALMINUTESASLEEP = "totalminutesasleep";
      public static final String COLUMN_GET_A_SLEEP_TOTALTIMEINBED = "totaltimeinbed";
   }

   /**
    * Database create SQL statement
    */
   private static final String DATABASE_CREATE = "create table " + TableColumns.TABLE_NAME + "(" + TableColumns
         ._ID + " INTEGER PRIMARY KEY, " + TableColumns.COLUMN_GET_A_SLEEP_STARTTIME + " " + "TEXT DEFAULT NULL, " +
         TableColumns.COLUMN_GET_A_SLEEP_TOTALSLEEPRECORDS + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_GET_A_SLEEP_TOTALMINUTESASLEEP + " TEXT DEFAULT NULL," + TableColumns
         .COLUMN_GET_A_SLEEP_TOTALTIMEINBED +
         " TEXT DEFAULT NULL);";

   public static void onCreate(SQLiteDatabase database) {
      database.execSQL(DATABASE_CREATE);
   }

   /**
    * The version numbers are used only in the log text; every upgrade empties the table the same
    * way.
    */
   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      FitItErrorLog.Log_db(FitItDeviceTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
      database.execSQL("DROP TABLE IF EXISTS " + TableColumns.TABLE_NAME);
      onCreate(database);
   }

   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
   }
}

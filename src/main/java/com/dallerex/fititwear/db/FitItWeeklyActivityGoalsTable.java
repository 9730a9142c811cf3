/*
 * Defines an SQLite table of weekly activity goals, four TEXT columns that default to NULL plus an
 * integer _id key, with static hooks that create it and rebuild it on a version change.
 * TableColumns declares each name once and the creation statement concatenates them; onUpgrade
 * drops and recreates the table and onDowngrade forwards to it, so any version change removes all
 * rows.
 */
package com.dallerex.fititwear.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dallerex.fititwear.utils.FitItErrorLog;

public class FitItWeeklyActivityGoalsTable {

   public abstract static class TableColumns implements BaseColumns {
      public static final String TABLE_NAME = "weekly_activity_goals_table";

      // weekly activity goals table columns
      public static final String COLUMN_WEKLY_ACITIVITY_GOALS_DATE = "date";
      /**
       * The constant names are used as they stand; the SQL column names are date, distance, floors
       * and steps.
       */
      public static final String COLUMN_WEKLYY_ACITIVITY_GOALS_DISTANCE = "distance";
      public static final String COLUMN_WEKLY_ACITIVITY_GOALS_FLOORS = "floors";
      public static final String COLUMN_WEKLY_ACITIVITY_GOALS_STEPS = "steps";
   }

   /**
    * Database create SQL statement
    */
   private static final String DATABASE_CREATE = "create table " + TableColumns.TABLE_NAME + "(" + TableColumns
         ._ID + " INTEGER PRIMARY KEY, " +
         TableColumns.COLUMN_WEKLY_ACITIVITY_GOALS_DATE + " TEXT DEFAULT NULL, " +
         TableColumns.COLUMN_WEKLYY_ACITIVITY_GOALS_DISTANCE + " TEXT DEFAULT NULL, "
         + TableColumns.COLUMN_WEKLY_ACITIVITY_GOALS_FLOORS + " TEXT DEFAULT NULL,"
         + TableColumns.COLUMN_WEKLY_ACITIVITY_GOALS_STEPS + " TEXT DEFAULT NULL"
         + ");";

   public static void onCreate(SQLiteDatabase database) {
      database.execSQL(DATABASE_CREATE);
   }

   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      FitItErrorLog.Log_db(FitItDeviceTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
      // IF EXISTS keeps this from failing on a database without the table, and the drop must
      // precede onCreate.
      database.execSQL("DROP TABLE IF EXISTS " + TableColumns.TABLE_NAME);
      onCreate(database);
   }

   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
   }
}

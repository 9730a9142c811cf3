/*
 * Keeps the device table's name, column names and create statement in one place, along with the
 * create and upgrade hooks that FitItDatabaseHelper calls from its own onCreate and onUpgrade. The
 * helper's DEVICE_COLUMNS array is built from these constants, so a column added here also needs
 * adding there before projections may name it.
 */
package com.dallerex.fititwear.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dallerex.fititwear.utils.FitItErrorLog;

/**
 * One row per device of the account (tracker or scale), all stored as TEXT. The "id" column is
 * the device's own id, not the row's _ID.
 */
public class FitItDeviceTable {

   /**
    * Abstract so it is not instantiated; it implements BaseColumns so that _ID is reachable
    * through TableColumns next to the other names.
    */
   public abstract static class TableColumns implements BaseColumns {
      public static final String TABLE_NAME = "device_table";

      // device table columns
      public static final String COLUMN_DEVICE_BATTERY = "battery";
      public static final String COLUMN_DEVICE_DEVICEVERSION = "deviceversion";
      public static final String COLUMN_DEVICE_LASTSYNCTIME = "lastsynctime";
      public static final String COLUMN_DEVICE_TYPE = "type";
      /**
       * "id" differs from BaseColumns._ID ("_id") only by the underscore, so a projection must
       * spell whichever one it means exactly.
       */
      public static final String COLUMN_DEVICE_ID = "id";
      // Can add on more columns using columns names above here
   }

   /**
    * Database create SQL statement
    */
   private static final String DATABASE_CREATE = "create table " + TableColumns.TABLE_NAME + "(" + TableColumns
         ._ID + " INTEGER PRIMARY KEY, " + TableColumns.COLUMN_DEVICE_BATTERY + " TEXT DEFAULT NULL, " + TableColumns
         .COLUMN_DEVICE_DEVICEVERSION + " TEXT DEFAULT NULL, " + TableColumns.COLUMN_DEVICE_LASTSYNCTIME
         + " TEXT DEFAULT NULL, " + TableColumns.COLUMN_DEVICE_TYPE + " TEXT DEFAULT NULL, "
         + TableColumns.COLUMN_DEVICE_ID + " TEXT DEFAULT NULL" +
         ");";

   public static void onCreate(SQLiteDatabase database) {
      database.execSQL(DATABASE_CREATE);
   }

   /**
    * Any version change drops and recreates this table, so the device rows are lost until the
    * next fetch.
    */
   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      FitItErrorLog.Log_db(FitItDeviceTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
      database.execSQL("DROP TABLE IF EXISTS " + TableColumns.TABLE_NAME);
      // Recreated from DATABASE_CREATE whatever oldVersion was, so the table after an upgrade
      // always has exactly today's columns and no rows.
      onCreate(database);
   }

   /**
    * A downgrade is handled exactly like an upgrade: the table is dropped and rebuilt empty.
    */
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
   }
}

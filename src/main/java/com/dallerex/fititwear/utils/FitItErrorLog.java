/*
 * Gates Android logging behind three static switches, for network, database and general debug
 * output; each method logs only when its switch is true and prefixes the tag.
 */
package com.dallerex.fititwear.utils;

import android.util.Log;

public class FitItErrorLog {
	private static Boolean mShowLog = false;
	private static Boolean mShowLogDb = false;
	private static Boolean mShowLogNet = false;

	private String TAG = "FitItErrorLog";
    
	public FitItErrorLog(){
	}
	
	public static void Log_net(String TAG, String msg){
		if (mShowLogNet == true){
			Log.e("Log_net " + TAG, msg);
		}
	}

	public static void Log_db(String TAG, String msg){
		if (mShowLogDb == true){
			Log.e("Log_db " + TAG, msg);
		}
	}

	public static void Log_d(String TAG, String msg){
		if (mShowLog == true){
			Log.d("Log_d " + TAG, msg);
		}
	}
	
	/**
	 * Reports the general switch; FitItFormats checks it before writing debug text into
	 * preferences.
	 */
	public static boolean Log_show_in_Pref(){
		return mShowLog;
	}
}

/*
 * Fixes the shared observer's view id to R.id.weather_list, so every provider change reloads that
 * list in all widgets of the component passed in.
 */
package com.dallerex.fititwear;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;

/**
 * Content observer of FitItProWidgetProviderSleep: on a change in the content provider it tells
 * that provider's widgets to reload their list.
 */
public class FitItProDataProviderObserverSleep extends FitItProDataProviderObserver {

	public FitItProDataProviderObserverSleep(AppWidgetManager mgr, ComponentName cn, Handler h) {
		super(mgr, cn, h, R.id.weather_list);
	}
}

package com.dallerex.fititwear;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content observer of FitItProWidgetProviderWeight: on a change in the content provider it tells
 * that provider's widgets to reload their list. onChange runs on the handler given.
 */
public class FitItProDataProviderObserverWeight extends ContentObserver {

	private AppWidgetManager mAppWidgetManager;
	private ComponentName mComponentName;

	public FitItProDataProviderObserverWeight(AppWidgetManager mgr, ComponentName cn, Handler h) {
		super(h);
		mAppWidgetManager = mgr;
		mComponentName = cn;
	}

	@Override
	public void onChange(boolean selfChange) {
		mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.weather_list);
	}
}

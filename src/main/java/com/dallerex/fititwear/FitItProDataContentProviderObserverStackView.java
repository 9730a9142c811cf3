package com.dallerex.fititwear;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content observer of FitItProWidgetProviderStackView: on a change in the content provider it tells
 * that provider's widgets to reload their stack. onChange runs on the handler given.
 */
public class FitItProDataContentProviderObserverStackView extends ContentObserver {

	private AppWidgetManager mAppWidgetManager;
	private ComponentName mComponentName;

	public FitItProDataContentProviderObserverStackView(AppWidgetManager mgr, ComponentName cn, Handler h) {
		super(h);
		mAppWidgetManager = mgr;
		mComponentName = cn;
	}

	@Override
	public void onChange(boolean selfChange) {
		mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.stack_view);
	}
}

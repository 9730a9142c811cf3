/*
 * Turns any reported content change into a reload request for one collection view across all
 * widgets of one provider.
 */
package com.dallerex.fititwear;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content observer of one widget provider: on a change in the content provider it tells that
 * provider's widgets to reload the collection view given. onChange runs on the handler given.
 */
public class FitItProDataProviderObserver extends ContentObserver {

	private AppWidgetManager mAppWidgetManager;
	private ComponentName mComponentName;
	private int mViewId;

	public FitItProDataProviderObserver(AppWidgetManager mgr, ComponentName cn, Handler h, int viewId) {
		super(h);
		mAppWidgetManager = mgr;
		mComponentName = cn;
		mViewId = viewId;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Widget ids are looked up on every change, so widgets added later are covered; selfChange
		// is ignored and an empty id array reloads nothing.
		mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName), mViewId);
	}
}

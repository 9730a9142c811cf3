/*
 * Configures the shared observer for R.id.stack_view, so each provider change reloads that stack
 * in every widget of the given component.
 */
package com.dallerex.fititwear;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;

/**
 * Content observer of FitItProWidgetProviderStackView: on a change in the content provider it tells
 * that provider's widgets to reload their stack.
 */
public class FitItProDataContentProviderObserverStackView extends FitItProDataProviderObserver {

	public FitItProDataContentProviderObserverStackView(AppWidgetManager mgr, ComponentName cn, Handler h) {
		super(mgr, cn, h, R.id.stack_view);
	}
}

/*
 * Answers each bind to this widget service with a new StackRemoteActivityViewsFactory, built from
 * the application context and the binding intent.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceActivity extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteActivityViewsFactory(this.getApplicationContext(), intent));
    }
}

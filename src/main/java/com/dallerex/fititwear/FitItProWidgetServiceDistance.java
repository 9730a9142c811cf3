/*
 * Each bind to this service creates a fresh StackRemoteDistanceViewsFactory from the application
 * context and the intent that requested the collection.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceDistance extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteDistanceViewsFactory(this.getApplicationContext(), intent));
    }
}

/*
 * Each bind to this service creates a fresh StackRemoteDeviceViewsFactory from the application
 * context and the intent that requested the collection.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceDevice extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteDeviceViewsFactory(this.getApplicationContext(), intent));
    }
}

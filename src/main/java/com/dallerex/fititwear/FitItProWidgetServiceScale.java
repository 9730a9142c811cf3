/*
 * Hands every bind a new StackRemoteScaleViewsFactory, which receives the application context
 * rather than the service along with the binding intent.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceScale extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteScaleViewsFactory(this.getApplicationContext(), intent));
    }
}

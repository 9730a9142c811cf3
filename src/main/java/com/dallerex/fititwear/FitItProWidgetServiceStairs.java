/*
 * Builds a new StackRemoteStairsViewsFactory for each bind, handing it the application context and
 * the intent that bound this service.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceStairs extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteStairsViewsFactory(this.getApplicationContext(), intent));
    }
}

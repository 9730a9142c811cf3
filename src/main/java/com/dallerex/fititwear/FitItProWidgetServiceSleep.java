/*
 * Serves collection widget rows by returning, per bind, a new StackRemoteSleepViewsFactory given
 * the application context and the binding intent.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceSleep extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteSleepViewsFactory(this.getApplicationContext(), intent));
    }
}

/*
 * Hands every bind a new StackRemoteFoodViewsFactory, which receives the application context
 * rather than the service along with the binding intent.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceFood extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteFoodViewsFactory(this.getApplicationContext(), intent));
    }
}

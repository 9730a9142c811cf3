/*
 * Answers each bind to this widget service with a new StackRemoteCaloriesViewsFactory, passing the
 * application context and the binding intent through.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceCalories extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteCaloriesViewsFactory(this.getApplicationContext(), intent));
    }
}

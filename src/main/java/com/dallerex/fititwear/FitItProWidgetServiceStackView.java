/*
 * Serves collection widget rows by returning, per bind, a new FitItRemoteViewsFactory given the
 * application context and the binding intent.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceStackView extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new FitItRemoteViewsFactory(this.getApplicationContext(), intent));
    }
}

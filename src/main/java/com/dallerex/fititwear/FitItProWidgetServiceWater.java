/*
 * Backs the water widget list: its provider's onUpdate binds here with the widget ID extra, and
 * that intent reaches StackRemoteWaterViewsFactory.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceWater extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteWaterViewsFactory(this.getApplicationContext(), intent));
    }
}

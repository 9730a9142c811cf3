/*
 * Backs the weight widget list: its provider's onUpdate binds here with the widget ID extra, and
 * that intent reaches StackRemoteWeightViewsFactory.
 */
package com.dallerex.fititwear;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FitItProWidgetServiceWeight extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteWeightViewsFactory(this.getApplicationContext(), intent));
    }
}

package org.belbevio.WifiManager;

import android.content.Context;

/**
 * Adapts refreshWidgets to ActionCallback, keeping the Context given at construction for when run
 * is invoked.
 */
final class WidgetUpdateCallback implements WidgetUpdateReceiver.ActionCallback {
    private final Context context;

    WidgetUpdateCallback(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        WidgetUpdateReceiver.refreshWidgets(context);
    }
}

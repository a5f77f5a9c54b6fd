package org.belbevio.WifiManager;

import android.content.Context;

/**
 * Adapts toggleTethering to ActionCallback, keeping the Context given at construction for when run
 * is invoked.
 */
final class TetherToggleCallback implements WidgetUpdateReceiver.ActionCallback {
    private final Context context;

    TetherToggleCallback(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        WidgetUpdateReceiver.toggleTethering(context);
    }
}

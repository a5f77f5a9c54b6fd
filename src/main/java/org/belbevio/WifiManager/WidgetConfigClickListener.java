/*
 * Routes clicks on whatever view it is attached to into SimpleWidgetConfigActivity.createWidget.
 */
package org.belbevio.WifiManager;

import android.view.View;

/*package*/ final class WidgetConfigClickListener implements View.OnClickListener {
    private final SimpleWidgetConfigActivity activity;

/*package*/ WidgetConfigClickListener(final SimpleWidgetConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        this.activity.createWidget();
    }
}

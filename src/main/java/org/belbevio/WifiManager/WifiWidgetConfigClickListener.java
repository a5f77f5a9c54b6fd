/*
 * Lets a view on the widget configuration screen finish setup by calling the activity passed in at
 * construction; the clicked view itself is ignored.
 */
package org.belbevio.WifiManager;

import android.view.View;

/**
 * Forwards every click to the config activity's createWidget.
 */
final class WifiWidgetConfigClickListener implements View.OnClickListener {
    private final WifiWidgetConfigActivity activity;

    WifiWidgetConfigClickListener(WifiWidgetConfigActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
	    activity.createWidget();
	}
}

/*
 * Widget setup screen for the best-network widget. It supplies BestNetworkPrefs as the settings
 * object, refreshes the new widget after setup, and turns off the blue-icons and legacy styles.
 */
package org.belbevio.WifiManager.best;

import org.belbevio.WifiManager.SimpleWidgetConfigActivity;
import org.belbevio.WifiManager.WidgetPrefs;

public class BestNetworkWidgetConfigActivity extends SimpleWidgetConfigActivity {

	@Override
	protected WidgetPrefs makeWidgetPrefs() {
		return new BestNetworkPrefs();
	}

	@Override
	protected void postInitialUpdate(int appWidgetId) {
		BestNetworkWidget.updateWidget(this, appWidgetId);
	}

	@Override
	protected boolean shouldEnableBlueIconsStyle() {
		return false;
	}

	@Override
	protected boolean shouldEnableLegacyStyle() {
		return false;
	}

}

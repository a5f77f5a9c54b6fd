/*
 * Configures the tether widget, offering the legacy and blue styles, storing WifiTetherPrefs and
 * refreshing the new widget once it is saved. On devices without hotspot support it shows a toast
 * and finishes before any controls are wired.
 */
package org.belbevio.WifiManager;

public class WifiTetherWidgetConfigActivity extends SimpleWidgetConfigActivity {
	@Override
	protected boolean checkIsSupported() {
		if (!WifiApHelper.isWifiApAvailable(this)) {
			WifiUtils.showToast(this, R.string.tether_not_supported);
			finish();
			return false;
		}

		return true;
	}

	@Override
	protected boolean shouldEnableBlueIconsStyle() {
		return true;
	}

	@Override
	protected boolean shouldEnableLegacyStyle() {
		return true;
	}

	@Override
	protected WidgetPrefs makeWidgetPrefs() {
		return new WifiTetherPrefs();
	}

	@Override
	protected void postInitialUpdate(int appWidgetId) {
		WifiTetherWidget.updateWidgets(this, appWidgetId);
	}
}

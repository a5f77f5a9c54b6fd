/*
 * Configures a 3x1 widget with the base options and WidgetPrefs3x1.
 */
package org.belbevio.WifiManager;

public class WifiWidgetConfigActivity_3x1 extends WifiWidgetConfigActivity {

	@Override
	public WifiWidgetBase makeWidgetPrefs() {
		return new WifiWidget_3x1.WidgetPrefs3x1();
	}

}

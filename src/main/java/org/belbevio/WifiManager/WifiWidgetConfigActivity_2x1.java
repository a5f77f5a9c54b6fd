/*
 * Configures a 2x1 widget with the base options and WidgetPrefs2x1.
 */
package org.belbevio.WifiManager;

public class WifiWidgetConfigActivity_2x1 extends WifiWidgetConfigActivity {

	@Override
	public WifiWidgetBase makeWidgetPrefs() {
		return new WifiWidget_2x1.WidgetPrefs2x1();
	}

}

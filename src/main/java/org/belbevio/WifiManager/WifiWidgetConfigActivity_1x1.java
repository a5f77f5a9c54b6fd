/*
 * Configures a 1x1 widget with WidgetPrefs1x1, enabling the 2-in-1 and blue-icon options and
 * hiding the large options before the base onCreate reads these flags.
 */
package org.belbevio.WifiManager;

import android.os.Bundle;

public class WifiWidgetConfigActivity_1x1 extends WifiWidgetConfigActivity {

	@Override
	public WifiWidgetBase makeWidgetPrefs() {
		return new WifiWidget_1x1.WidgetPrefs1x1();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setEnable2in1Options(true);
		this.setEnableLargeOptions(false);
		this.setEnableBlueIconOptions(true);
		
		super.onCreate(savedInstanceState);
	}
}

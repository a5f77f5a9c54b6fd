/*
 * Binds widget settings to the "WifiTetherWidgetPrefs" store, which WifiApHelper also uses for the
 * saved Wi-Fi state, and clears one widget's entries on deletion.
 */
package org.belbevio.WifiManager;

import android.content.Context;

public class WifiTetherPrefs extends WidgetPrefs {
	public WifiTetherPrefs() {
		super("WifiTetherWidgetPrefs");
	}
	
	public static void deletePrefs(Context context, int appWidgetId) {
		WidgetPrefs.clearWidgetPrefs(context, "WifiTetherWidgetPrefs", appWidgetId);
	}
}

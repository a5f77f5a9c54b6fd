package org.belbevio.WifiManager.best;

import android.content.Context;

import org.belbevio.WifiManager.WidgetPrefs;

/**
 * Best-network widget settings in their own "BestNetworkWidgetPrefs" file. The chosen style is
 * kept in style.
 */
public class BestNetworkPrefs extends WidgetPrefs {
	public BestNetworkPrefs() {
		super("BestNetworkWidgetPrefs");
	}

	public static void deleteWidgetPrefs(Context context, int appWidgetId) {
		WidgetPrefs.clearWidgetPrefs(context, "BestNetworkWidgetPrefs", appWidgetId);
	}
}

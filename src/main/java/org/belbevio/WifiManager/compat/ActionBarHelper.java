/*
 * Base for action bar helpers. create returns ActionBarHelperImpl, which callers use to enable
 * home-as-up and to recognise the home item.
 */
package org.belbevio.WifiManager.compat;

import android.app.Activity;

/**
 * Abstracts latest additions to ActionBar
 */
public abstract class ActionBarHelper {
	public static ActionBarHelper create(Activity activity) {
		return new ActionBarHelperImpl(activity);
	}

	public abstract void enableHomeUp();

	public abstract boolean isHomeItem(int item_id);
}

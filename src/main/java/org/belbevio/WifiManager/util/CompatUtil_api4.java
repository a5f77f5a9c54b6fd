/*
 * CompatUtil variant without API 11 calls: preferences are saved with commit, and invalidating the
 * options menu does nothing.
 */
package org.belbevio.WifiManager.util;

import android.app.Activity;
import android.content.SharedPreferences;

class CompatUtil_api4 extends CompatUtil {
	@Override
	public void sharedPrefs_apply(SharedPreferences.Editor editor) {
		// commit writes synchronously; its boolean result is discarded here.
		editor.commit();
	}
	
	@Override
	public void activity_invaliateOptionsMenu(Activity activity) {
		// Nothing to do
	}
}

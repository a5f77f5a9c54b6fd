/*
 * CompatUtil variant that passes each operation straight to the platform call added in API level
 * 11.
 */
package org.belbevio.WifiManager.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;

@TargetApi(11)
class CompatUtil_api11 extends CompatUtil {
	@Override
	public void sharedPrefs_apply(SharedPreferences.Editor editor) {
		// apply queues the disk write and returns at once, reporting no success result.
		editor.apply();
	}
	
	@Override
	public void activity_invaliateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
}

/*
 * Action bar helper backed by the activity's own ActionBar. Enabling home-as-up is skipped when
 * the activity has no action bar, and the home item is recognised by android.R.id.home alone.
 */
package org.belbevio.WifiManager.compat;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ActionBarHelperImpl extends ActionBarHelper {
	private final ActionBar actionBar;

	ActionBarHelperImpl(Activity activity) {
		this.actionBar = activity.getActionBar();
	}

	@Override
	public void enableHomeUp() {
		if (this.actionBar != null) {
			this.actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean isHomeItem(int item_id) {
		return item_id == android.R.id.home;
	}
}

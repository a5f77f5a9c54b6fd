/*
 * Lollipop implementation of LpCompat, held as one shared instance.
 */
package org.belbevio.WifiManager.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LpCompat_api21 extends LpCompat {
	/* package */ static final LpCompat_api21 INSTANCE = new LpCompat_api21();
	/* package */ LpCompat_api21() {
	}
	
	@Override
	public void view_setElevationToBounds(View view, float elevation) {
		view.setElevation(elevation);
		// BOUNDS makes the shadow follow the view's rectangle rather than its background's shape.
		view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
	}
}

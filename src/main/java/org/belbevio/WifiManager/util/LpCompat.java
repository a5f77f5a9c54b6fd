/*
 * Gives a helper for view elevation: factory returns the Lollipop implementation on API 21 and
 * later, otherwise null.
 */
package org.belbevio.WifiManager.util;

import android.os.Build;
import android.view.View;

public abstract class LpCompat {

	public static LpCompat factory() {
		LpCompat lp = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			lp = LpCompat_api21.INSTANCE;
		}
		
		return lp;
	}

	abstract public void view_setElevationToBounds(View view, float elevation);
}

/*
 * Location-mode checker base. create returns LocationCheckerImpl on Android M and later and null
 * on older versions, so callers must check for null before calling update, isLocationOff or
 * dismiss.
 */
package org.belbevio.WifiManager.compat;

import android.content.Context;

public abstract class LocationChecker {
	public static LocationChecker create(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return new LocationCheckerImpl(context);
		} else {
			return null;
		}
	}

	public abstract void setSuppressed(boolean value);

	public abstract void update(boolean dismiss, boolean dialogsVisible);
	public abstract boolean isLocationOff();
	public abstract boolean isSuppressed();
	public abstract void dismiss();
}

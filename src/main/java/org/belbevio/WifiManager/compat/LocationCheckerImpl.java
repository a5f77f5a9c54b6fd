/*
 * Checks whether the system location mode is off and shows a DlgMarshEnableLocation prompt,
 * reusing one dialog instance. update shows it only when no other dialogs are visible, and only
 * once until setSuppressed(false). isLocationOff shows it whenever the mode is off and dismisses
 * it otherwise.
 */
package org.belbevio.WifiManager.compat;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.belbevio.WifiManager.DlgMarshEnableLocation;
import org.belbevio.WifiManager.util.DialogUtil;

@TargetApi(Build.VERSION_CODES.M)
class LocationCheckerImpl extends LocationChecker {
	private Context context;

	private Dialog dialog;
	private boolean suppressed;

	LocationCheckerImpl(Context context) {
		this.context = context;
	}

	private boolean isLocationModeOff() {
		int current_location_mode = -1;
		try {
			current_location_mode = Settings.Secure.getInt(this.context.getContentResolver(), Settings.Secure.LOCATION_MODE, -1);
		} catch (Exception x) {
			// Ignored, the mode is treated as unknown
		}
		// Only an explicit off reading counts; the -1 default and any read failure give false.
		return current_location_mode == Settings.Secure.LOCATION_MODE_OFF;
	}

	@Override
	public void setSuppressed(boolean value) {
		this.suppressed = value;
	}

	@Override
	public void update(boolean dismiss, boolean dialogsVisible) {
		if (dismiss) {
			this.dialog = DialogUtil.dismiss(this.dialog);

		} else if (!dialogsVisible && !this.suppressed && isLocationModeOff()) {
			// Suppression is set before showing, so repeated update calls don't reopen the prompt;
			// a dismiss through update leaves it set.
			this.suppressed = true;

			if (this.dialog == null) {
				this.dialog = new DlgMarshEnableLocation(this.context);
			}
			this.dialog.show();
		}
	}

	@Override
	public boolean isLocationOff() {
		if (isLocationModeOff()) {
			if (this.dialog == null) {
				this.dialog = new DlgMarshEnableLocation(this.context);
			}
			this.dialog.show();
			return true;
		}
		this.dialog = DialogUtil.dismiss(this.dialog);
		return false;
	}

	@Override
	public boolean isSuppressed() {
		return this.suppressed;
	}

	@Override
	public void dismiss() {
		this.dialog = DialogUtil.dismiss(this.dialog);
	}
}

/*
 * Dismisses a dialog, skipping null and swallowing any exception; both overloads return null, so a
 * caller can write dlg = dismiss(dlg).
 */
package org.belbevio.WifiManager.util;

import android.app.Dialog;
import android.content.DialogInterface;

public class DialogUtil {
	public static Dialog dismiss(Dialog dlg) {
		try {
			if (dlg != null)
				dlg.dismiss();
		} catch (Exception x) {
		}
		return null;
	}
	
	public static DialogInterface dismiss(DialogInterface dlg) {
		try {
			if (dlg != null)
				dlg.dismiss();
		} catch (Exception x) {
		}
		return null;
	}
}

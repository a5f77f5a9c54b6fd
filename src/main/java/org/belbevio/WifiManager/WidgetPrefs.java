/*
 * Holds one widget's display settings and persists them in a named SharedPreferences file, with
 * one key per setting suffixed by the widget id in decimal. A WidgetPresent flag marks that an id
 * has a saved entry: saveWidgetPrefs sets it, loadWidgetPrefs fills the fields only when it is
 * set, and clearWidgetPrefs removes it along with the other four keys.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetPrefs {
	private String prefsName;

	public int widgetId;
	public int style;
	public int alpha;
	public boolean showLabel;
	public boolean twoInOne;

	protected static void clearWidgetPrefs(Context context, String prefsName, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String id = String.valueOf(widgetId);
				ed.remove("Description" + id);
				ed.remove("Alpha" + id);
				ed.remove("TwoInOne" + id);
				ed.remove("ShowLabel" + id);
				ed.remove("WidgetPresent" + id);
				ed.commit();
			}
		}
	}

	protected WidgetPrefs(final String prefsName) {
		this.prefsName = prefsName;
		// A widget id of -1 marks an object not yet loaded or saved for any widget, and alpha
		// starts fully opaque at 255.
		this.widgetId = -1;
		this.style = 0;
		this.alpha = 255;
	}

	public boolean loadWidgetPrefs(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			String id = String.valueOf(widgetId);

			// Without the flag, the fields keep their current values and false is returned, so a
			// fresh object still reports widget id -1. A flagged entry missing single keys falls
			// back to style 0, alpha 255, showLabel true.
			if (prefs.getBoolean("WidgetPresent" + id, false)) {
				this.widgetId = widgetId;
				this.style = prefs.getInt("Description" + id, 0);
				this.alpha = prefs.getInt("Alpha" + id, 255);
				this.twoInOne = prefs.getBoolean("TwoInOne" + id, false);
				this.showLabel = prefs.getBoolean("ShowLabel" + id, true);
				return true;
			}
		}
		return false;
	}

	public void saveWidgetPrefs(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String id = String.valueOf(widgetId);

				ed.putInt("Description" + id, this.style);
				ed.putInt("Alpha" + id, this.alpha);
				ed.putBoolean("ShowLabel" + id, this.showLabel);
				ed.putBoolean("TwoInOne" + id, this.twoInOne);
				ed.putBoolean("WidgetPresent" + id, true);
				ed.commit();
			}
		}

		// Set even when no preferences file could be opened, so the object reflects the requested
		// id regardless.
		this.widgetId = widgetId;
	}

}

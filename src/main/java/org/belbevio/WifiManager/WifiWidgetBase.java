/*
 * Base for app widget variants: a factory picks the subclass for widths 1 to 4, and each instance
 * holds one widget's display settings. Settings persist in the private "WifiWidget" shared
 * preferences under keys made of a setting name plus the widget id, so several widgets share one
 * file without clashing. savePrefs writes seven keys including a presence marker, loadPrefs reads
 * them back only when that marker is set, and deletePrefs removes the same seven keys. Subclasses
 * supply layout, size, name and update logic, while the view-update and state-change hooks do
 * nothing by default.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public abstract class WifiWidgetBase
{
	/**
	 * Any width outside 1 to 4 returns null, so callers must handle a missing widget.
	 */
	public static WifiWidgetBase createWidget(int widthUnits)
	{
		WifiWidgetBase widget = null;

		switch (widthUnits)
		{
			case 1:
				widget = new WifiWidget_1x1.WidgetPrefs1x1();
				break;
			case 2:
				widget = new WifiWidget_2x1.WidgetPrefs2x1();
				break;
			case 3:
				widget = new WifiWidget_3x1.WidgetPrefs3x1();
				break;
			case 4:
				widget = new WifiWidget_4x1.WidgetPrefs4x1();
				break;
		}

		return widget;
	}

	/**
	 * Removes exactly the keys savePrefs writes, for example "Signal7" for widget 7; dropping
	 * WidgetPresent makes a later loadPrefs for that id return false.
	 */
	public static void deletePrefs(Context context, int appWidgetId)
	{
		CrashLogger.logInfo("WidgetPrefs", "Deleting widget prefs for " + appWidgetId);
		
		SharedPreferences prefs = context.getSharedPreferences("WifiWidget", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				String tail = String.valueOf(appWidgetId);
				edit.remove("ShowLabel" + tail);
				edit.remove("Signal" + tail);
				edit.remove("Alpha" + tail);
				edit.remove("ShowDescription" + tail);
				edit.remove("TwoInOne" + tail);
				edit.remove("WidgetPresent" + tail);
				edit.remove("Style" + tail);
				// commit writes synchronously before returning, and its boolean result is ignored.
				edit.commit();
			}
		}
	}

	/**
	 * These defaults equal the fallbacks loadPrefs uses for missing keys, so a fresh instance and
	 * a widget with no saved settings display the same way.
	 */
	public WifiWidgetBase()
	{
		showLabel = true;
		signal = 0;
		twoInOne = false;
		alpha = 255;
		showDescription = false;
		style = 0;
	}

	public abstract int getLayoutId();
	public abstract int getWidthUnits();
	public abstract String getName();
	public abstract WidgetConfig.WidgetVariant getWidgetInfo();
	public abstract void updateWidget(Context context, RemoteViews views,
		int stringId, int templateId, String templateArg);

	public boolean isConfigurable()
	{
		return true;
	}

	public void updateViews(Context context, RemoteViews views)
	{
	}

	/**
	 * Shows the speed as a plain integer, for example 54 gives "54", and shows "---" when state is
	 * null or speed is zero or negative; the unit label is set in both cases.
	 */
	public void setSpeedText(Context context, RemoteViews views, APState state)
	{
		if (state != null && state.speed > 0)
		{
			views.setTextViewText(R.id.wifi_speed_value, String.valueOf(state.speed));
		}
		else
		{
			views.setTextViewText(R.id.wifi_speed_value, "---");
		}

		views.setTextViewText(R.id.wifi_speed_units, "Mbps");
	}

	public void onStateChanged(Context context, RemoteViews views, APState state)
	{
	}

	/**
	 * Returns false and leaves every field at its current value when this id's presence marker is
	 * absent, as for a widget never saved or already deleted.
	 */
	public boolean loadPrefs(Context context, int appWidgetId)
	{
		SharedPreferences prefs = context.getSharedPreferences("WifiWidget", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String tail = String.valueOf(appWidgetId);
			if (prefs.getBoolean("WidgetPresent" + tail, false))
			{
				this.showLabel = prefs.getBoolean("ShowLabel" + tail, true);
				this.signal = prefs.getInt("Signal" + tail, 0);
				this.alpha = prefs.getInt("Alpha" + tail, 0xFF);
				this.showDescription = prefs.getBoolean("ShowDescription" + tail, false);
				this.twoInOne = prefs.getBoolean("TwoInOne" + tail, false);
				this.style = prefs.getInt("Style" + tail, 0);
				return true;
			}
		}

		return false;
	}

	public void savePrefs(Context context, int appWidgetId)
	{
		CrashLogger.logInfo("WidgetPrefs", "Storing widget prefs for " + appWidgetId);
		
		SharedPreferences prefs = context.getSharedPreferences("WifiWidget", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				String tail = String.valueOf(appWidgetId);
				edit.putBoolean("ShowLabel" + tail, this.showLabel);
				edit.putInt("Signal" + tail, this.signal);
				edit.putInt("Alpha" + tail, this.alpha);
				edit.putBoolean("ShowDescription" + tail, this.showDescription);
				edit.putBoolean("TwoInOne" + tail, this.twoInOne);
				// The presence marker is the key loadPrefs checks before reading any of the
				// others.
				edit.putBoolean("WidgetPresent" + tail, true);
				edit.putInt("Style" + tail, this.style);
				edit.commit();
			}
		}
	}

	/**
	 * Public fields that the prefs methods read and write directly; signal and style are stored as
	 * plain ints with no range check here.
	 */
	public boolean showLabel;
	public int signal;
	public boolean twoInOne;
	public int alpha;
	public boolean showDescription;
	public int style;

	// DER-encoded public key
	public static final byte[] publicKeyDer = new byte[98];
}

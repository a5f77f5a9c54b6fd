package org.belbevio.WifiManager.best;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;

import org.belbevio.WifiManager.CrashLogger;
import org.belbevio.WifiManager.R;
import org.belbevio.WifiManager.RemoteViewsAlpha;
import org.belbevio.WifiManager.WidgetConfig;
import org.belbevio.WifiManager.WidgetUpdater;

public class BestNetworkWidget extends AppWidgetProvider {
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		CrashLogger.logInfo("BestNetworkWidget", "onDeleted, appWidgetIds.length = " + String.valueOf(appWidgetIds.length));
		// Drops the stored preferences of each removed widget.
		for (int appWidgetId : appWidgetIds) {
			BestNetworkPrefs.deleteWidgetPrefs(context, appWidgetId);
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		WidgetUpdater.requestBestNetworkWidgetsUpdate(context, appWidgetIds);
	}

	public static void updateWidget(Context context, int appWidgetId) {
		WidgetUpdater.requestBestNetworkWidgetsUpdate(context, new int[] { appWidgetId });
	}

	private static WidgetConfig.WidgetVariant chooseLayout(BestNetworkPrefs state) {
		// Style ids 2, 4 and 5 pick Holo Light, Material Dark and Material Light. Any other id
		// falls back to Holo Dark.
		switch (state.style) {
			case 2:
				if (state.twoInOne) {
					return WidgetConfig.WidgetVariant.Holo_Light_Best_1x1_2in1;
				} else {
					return WidgetConfig.WidgetVariant.Holo_Light_Best_1x1;
				}

			case 4:
				if (state.twoInOne) {
					return WidgetConfig.WidgetVariant.Material_Dark_Best_1x1_2in1;
				} else {
					return WidgetConfig.WidgetVariant.Material_Dark_Best_1x1;
				}

			case 5:
				if (state.twoInOne) {
					return WidgetConfig.WidgetVariant.Material_Light_Best_1x1_2in1;
				} else {
					return WidgetConfig.WidgetVariant.Material_Light_Best_1x1;
				}

			default:
				if (state.twoInOne) {
					return WidgetConfig.WidgetVariant.Holo_Dark_Best_1x1_2in1;
				} else {
					return WidgetConfig.WidgetVariant.Holo_Dark_Best_1x1;
				}
		}
	}

	/**
	 * This method builds the remote views, and applies custom alpha if necessary.
	 */

	public static RemoteViews buildViews(Context context, BestNetworkPrefs prefs, boolean enabled,
			int wifiState) {
		/*
		 * Choose the layout resource
		 */

		WidgetConfig.WidgetVariant variant = chooseLayout(prefs);

		// When set, single Holo variants switch to their Material counterparts; 2-in-1 variants
		// are kept.
		if (WidgetConfig.sUseMaterial) {
			switch (variant) {
				case Holo_Light_Best_1x1:
					variant = WidgetConfig.WidgetVariant.Material_Light_Best_1x1;
					break;
				case Holo_Dark_Best_1x1:
					variant = WidgetConfig.WidgetVariant.Material_Dark_Best_1x1;
					break;
				default:
					break;
			}
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), variant.layoutRes);

		/*
		 * Alpha and on click method
		 */

		RemoteViewsAlpha.setAlpha(views, R.id.wifi_widget, prefs.alpha, variant.backgrounds);

		// Variant has a launch button
		if ((variant.flags & 0x800) != 0) {
			PendingIntent pendingLaunch = PendingIntent.getActivity(context, 0, //
					BestNetworkSwitcher.createPrefsIntent(context), //
					PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.launch_button, pendingLaunch);
		}

		Intent intent = new Intent("org.belbevio.WifiManager.TOGGLE_BEST_ACTION");
		// True only when enabled and wifiState is WIFI_STATE_ENABLED, the state of the "on" icon.
		intent.putExtra("currState", enabled && wifiState == WifiManager.WIFI_STATE_ENABLED);

		// Request code 0 with FLAG_UPDATE_CURRENT: all widgets share one broadcast PendingIntent,
		// whose extra is replaced by the latest build.
		final PendingIntent pending = PendingIntent.getBroadcast(context, 0, //
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Variant toggles on a click anywhere in its background
		if ((variant.flags & 0x10000) != 0) {
			views.setOnClickPendingIntent(R.id.wifi_widget, pending);
		} else {
			views.setOnClickPendingIntent(R.id.toggle, pending);
		}

		applyToggleIcon(context, views, variant.theme, enabled, wifiState);

		return views;
	}

	/**
	 * Sets the toggle icon from the theme
	 */

	private static void applyToggleIcon(Context context, RemoteViews views, WidgetConfig.WidgetTheme theme,
			boolean currEnabled, int wifiState) {
		// Off-normal is the default and is always used when disabled. When enabled, Wi-Fi ENABLED
		// gives on, ENABLING on-pressed, DISABLING off-pressed, and any other state off.
		int iconId = theme.offNormalRes;
		if (currEnabled) {
			switch (wifiState) {
				case WifiManager.WIFI_STATE_ENABLED:
					iconId = theme.onNormalRes;
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					iconId = theme.onPressedRes;
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					iconId = theme.offPressedRes;
					break;
				default:
					break;
			}
		}
		views.setImageViewResource(R.id.toggle, iconId);

		/*
		 * Use the widget icon if the theme has one
		 */

		if (theme.bestIcon != 0) {
			views.setImageViewResource(R.id.widget_icon, theme.bestIcon);
		}
	}

}

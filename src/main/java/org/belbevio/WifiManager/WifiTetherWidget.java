/*
 * Renders the tethering widget and handles its lifecycle. buildViews picks a layout from the saved
 * style. Styles 0 and 3 use a classic layout chosen by the label and 2-in-1 flags; the others map
 * to a WidgetVariant whose flags decide which views get click handlers. Both paths set the
 * background alpha, send taps to the TOGGLE_TETHER_ACTION broadcast, and pick the toggle icon from
 * the hotspot state. Update requests from the system, from hotspot-state broadcasts and from the
 * config screen all go through WidgetUpdater, and deleting a widget removes its stored prefs.
 */
package org.belbevio.WifiManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.belbevio.WifiManager.WidgetConfig.WidgetTheme;
import org.belbevio.WifiManager.WidgetConfig.WidgetVariant;

public class WifiTetherWidget extends AppWidgetProvider {

	public static RemoteViews buildViews(Context context, WifiTetherPrefs prefs, int wifiApState) {
		WidgetVariant variant = selectLayout(prefs);
		RemoteViews views;

		if (variant != null) {
			// When WidgetConfig.sUseMaterial is set, the Holo 1x1 variants become Material; the
			// 2-in-1 variants are kept.
			if (WidgetConfig.sUseMaterial) {
				if (variant == WidgetVariant.Holo_Light_Tether_1x1) {
					variant = WidgetVariant.Material_Light_Tether_1x1;
				} else if (variant == WidgetVariant.Holo_Dark_Tether_1x1) {
					variant = WidgetVariant.Material_Dark_Tether_1x1;
				}
			}

			views = new RemoteViews(context.getPackageName(), variant.layoutRes);
			
			RemoteViewsAlpha.setAlpha(views, R.id.wifi_widget, prefs.alpha, variant.backgrounds);

			// Variant has a launch button
			if ((variant.flags & 0x400) != 0) {
				// Tapping the launch button opens the system tether settings.
				Intent tetherIntent = WifiApHelper.getTetherSettingsIntent(context);
				views.setOnClickPendingIntent(R.id.launch_button,
						PendingIntent.getActivity(context, 0, tetherIntent, 0));
			}

			Intent toggleIntent = new Intent("org.belbevio.WifiManager.TOGGLE_TETHER_ACTION");
			toggleIntent.setPackage(context.getPackageName());
			// The intent and request code are the same every time, so every widget shares one
			// PendingIntent for the toggle broadcast.
			PendingIntent togglePending = PendingIntent.getBroadcast(context, 0, toggleIntent, 0);
			// Variant toggles on a tap anywhere on the widget
			if ((variant.flags & 0x10000) != 0) {
				views.setOnClickPendingIntent(R.id.wifi_widget, togglePending);
			} else {
				views.setOnClickPendingIntent(R.id.toggle, togglePending);
			}
			
			applyIcons(context, views, variant.theme, wifiApState);
			
		} else {
			views = new RemoteViews(
					context.getPackageName(),
					layoutResourceFor(prefs));

            RemoteViewsAlpha.setAlpha(views, R.id.wifi_widget, prefs.alpha, WidgetConfig.btWidgetBackgrounds);
			
			applyIcons(context, views, WidgetTheme.Legacy, wifiApState);

			Intent toggleIntent = new Intent("org.belbevio.WifiManager.TOGGLE_TETHER_ACTION");
			toggleIntent.setPackage(context.getPackageName());
			views.setOnClickPendingIntent(
					R.id.toggle,
					PendingIntent.getBroadcast(context, 0, toggleIntent, 0));
			// In 2-in-1 mode, a tap on the widget body opens tether settings while the toggle view
			// still sends the broadcast.
			if (prefs.twoInOne) {
				Intent tetherIntent = WifiApHelper.getTetherSettingsIntent(context);
				views.setOnClickPendingIntent(
						R.id.wifi_widget, 
						PendingIntent.getActivity(context, 0, tetherIntent, 0));
			}

			// Sets the classic icon by style, grey for 0 and blue for 3. This runs after
			// applyIcons, so it replaces any icon set there.
			if (prefs.style == 0) {
				views.setImageViewResource(R.id.widget_icon, R.drawable.grey_tether_icon_selector);
			} else if (prefs.style == 3) {
				views.setImageViewResource(R.id.widget_icon, R.drawable.blue_tether_icon_selector);
			}
		}

		return views;
	}

	/**
	 * Returns null for the legacy styles 0 and 3 and for any unknown style, which sends buildViews
	 * down the classic path. Example: style 2 with twoInOne gives Holo_Light_Tether_1x1_2in1.
	 */
	private static WidgetVariant selectLayout(WifiTetherPrefs prefs) {
		switch (prefs.style) {
		case 0:
		case 3:
			// Legacy styles use the classic layouts
			return null;
		case 2:
			return prefs.twoInOne ?
					WidgetVariant.Holo_Light_Tether_1x1_2in1 :
					WidgetVariant.Holo_Light_Tether_1x1;
		case 1:
			return prefs.twoInOne ?
					WidgetVariant.Holo_Dark_Tether_1x1_2in1 :
					WidgetVariant.Holo_Dark_Tether_1x1;
		case 5:
			return prefs.twoInOne ?
					WidgetVariant.Material_Light_Tether_1x1_2in1 :
					WidgetVariant.Material_Light_Tether_1x1;
		case 4:
			return prefs.twoInOne ?
					WidgetVariant.Material_Dark_Tether_1x1_2in1 :
					WidgetVariant.Material_Dark_Tether_1x1;
		default:
			return null;
		}
	}

	public static void updateWidgets(Context context, int appWidgetId) {
		WidgetUpdater.requestTetherWidgetsUpdate(context, new int[]{appWidgetId});
	}

	private static void applyIcons(Context context, RemoteViews views, WidgetTheme theme, int wifiApState) {
        // Maps the hotspot state to a toggle drawable: 2 on, 3 on-pressed, 0 off-pressed. Any
        // other value keeps off-normal, so state 1 shows offNormalRes.
        int icon = theme.offNormalRes;
        switch (wifiApState) {
            case 2:
                icon = theme.onNormalRes;
                break;
            case 3:
                icon = theme.onPressedRes;
                break;
            case 0:
                icon = theme.offPressedRes;
                break;
        }
        views.setImageViewResource(R.id.toggle, icon);
		// A zero tetherIcon leaves the layout's own icon in place.
		if (theme.tetherIcon != 0) {
			views.setImageViewResource(R.id.widget_icon, theme.tetherIcon);
		}
	}

	private static int layoutResourceFor(WifiTetherPrefs prefs) {
		if (prefs.twoInOne) {
			return prefs.showLabel ? R.layout.tetherwidget_1x1_2in1 : R.layout.tetherwidget_nolabel_1x1_2in1;
		} else {
			return prefs.showLabel ? R.layout.tetherwidget_1x1 : R.layout.tetherwidget_nolabel_1x1;
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		for (int appWidgetId : appWidgetIds) {
			WifiTetherPrefs.deletePrefs(context, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class first dispatches the standard widget broadcasts to onUpdate and
		// onDeleted.
		super.onReceive(context, intent);

		if (intent != null) {
			CrashLogger.logInfo("WifiTetherWidget", "onReceive Intent: %s", intent);

			String action = intent.getAction();
			if (action != null) {
				if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
					WidgetUpdater.requestAllTetherWidgetsUpdate(context, -1);
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetUpdater.requestTetherWidgetsUpdate(context, appWidgetIds);
	}
}

/*
 * Builds the RemoteViews of a Wi-Fi home-screen widget from an APState snapshot and the widget's
 * settings, and answers the widget host's update and delete callbacks. buildRemoteViews picks one
 * of two paths. A known WidgetVariant fills its own layout, and bits in variant.flags decide which
 * parts it has. Without a variant, the widget's legacy layout is used, with fixed drawables, and
 * the status text goes through the widget object. onUpdate hands the ids to WidgetUpdater, and
 * onDeleted removes the saved settings of each id. Subclasses only supply the widget spec.
 */
package org.belbevio.WifiManager;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RemoteViews;

abstract public class WifiWidgetProvider extends AppWidgetProvider {
	/**
	 * Final and always set to the API 15 implementation, so content descriptions are written on
	 * every device this code runs on.
	 */
	final static DescriptionSetter descriptionSetter = new DescriptionSetterApi15();
    
    /**
     * Returns a fresh RemoteViews each time; nothing is cached between updates, so every call must
     * fill all the views it needs.
     */
    public static RemoteViews buildRemoteViews(Context context, WifiWidgetBase widget, APState aps) {
        WidgetConfig.WidgetVariant variant = widget.getWidgetInfo();

        // When WidgetConfig.sUseMaterial is set, each Holo variant is replaced by the Material
        // variant of the same size and theme. Other variants are kept as they are.
        if (WidgetConfig.sUseMaterial && variant != null) {
            switch (variant) {
            case Holo_Light_4x1:    variant = WidgetConfig.WidgetVariant.Material_Light_4x1; break;
            case Holo_Light_3x1:    variant = WidgetConfig.WidgetVariant.Material_Light_3x1; break;
            case Holo_Light_2x1:    variant = WidgetConfig.WidgetVariant.Material_Light_2x1; break;
            case Holo_Light_1x1:    variant = WidgetConfig.WidgetVariant.Material_Light_1x1; break;
            case Holo_Dark_4x1:     variant = WidgetConfig.WidgetVariant.Material_Dark_4x1; break;
            case Holo_Dark_3x1:     variant = WidgetConfig.WidgetVariant.Material_Dark_3x1; break;
            case Holo_Dark_2x1:     variant = WidgetConfig.WidgetVariant.Material_Dark_2x1; break;
            case Holo_Dark_1x1:     variant = WidgetConfig.WidgetVariant.Material_Dark_1x1; break;
            }
        }
        
        RemoteViews views;
        
        // A null variant means the widget has no variant info, so the layout id comes from the
        // widget itself.
        if (variant != null) {
            views = new RemoteViews(context.getPackageName(), variant.layoutRes);
            populateViewsForLayout(context, views, widget, variant, aps);
        }
        else {
            views = new RemoteViews(context.getPackageName(), widget.getLayoutId());
            populateViews(context, views, widget, aps);
        }

        return views;
    }

	/**
	 * Legacy path: the alpha backgrounds, signal icons and toggle drawables are fixed, and status
	 * text is handed to widget.updateWidget instead of being written here.
	 */
	private static void populateViews(Context context, RemoteViews views, WifiWidgetBase widget, APState aps) {
		// Update the alpha
		RemoteViewsAlpha.setAlpha(views, R.id.wifi_widget, widget.alpha, WidgetConfig.btWidgetBackgrounds);
		
		// Set click to launch the control activity
		Intent intent = new Intent(context, WifiControlActivity.class);
		// A PendingIntent started from a widget has no calling activity, so NEW_TASK is needed;
		// together with MAIN and LAUNCHER, the tap brings the app forward like its launcher icon.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		views.setOnClickPendingIntent(R.id.wifi_widget,
			PendingIntent.getActivity(context, 0, intent, 0));
		
		// Update the toggle button
		Intent toggle = new Intent(widget.getName());
		toggle.setPackage(context.getPackageName());
		views.setOnClickPendingIntent(R.id.toggle,
				PendingIntent.getBroadcast(context, 0, toggle, 0));
		
		// The description names the action a tap would take: "disable" while Wi-Fi is on, "enable"
		// while it is off.
		descriptionSetter.setDescriptionRes(views, R.id.toggle, context,
	            aps.isWifiEnabled() ? R.string.action_disable_wifi : R.string.action_enable_wifi);
	        
	    // Some widgets have information areas
        if (widget.isConfigurable()) {
            setSignalVisibility(views, widget);

            // Add additional information, if the SSID is known
            if (aps.ssid != null) {
                String ssidDisplay = aps.ssid;
                // A display name set for this SSID and BSSID in AdvancedOptions replaces the SSID
                // only when it is non-empty.
                if (widget.showDescription) {
                    AdvancedOptions avopts = AdvancedOptions.getInstance(context);
                    AdvancedOptions.ApOptions bssopts = avopts.lookup(aps.ssid, aps.bss);
                    if (bssopts != null && !TextUtils.isEmpty(bssopts.displayName)) {
                        ssidDisplay = bssopts.displayName;
                    }
                }
                
                views.setTextViewText(R.id.wifi_ssid, ssidDisplay);
                setSignalLevel(views, WidgetConfig.WidgetTheme.Legacy.signalIcons, aps.level);
            }
            else {
                views.setTextViewText(R.id.wifi_ssid, "");
                // -200 is the marker setSignalLevel treats as an unknown level, so the icon falls
                // back to the first entry.
                setSignalLevel(views, WidgetConfig.WidgetTheme.Legacy.signalIcons, -200);
            }
        }

		// Any state not changed below, such as connecting or connected, keeps the "on" image.
		int toggleImage = R.drawable.bt_widget_on_normal;

		// -1 means "no string"; a template is chosen only when its argument is known. For example,
		// CONNECTED with addr 0 gives only widget_connected and no argument.
		int textId = -1;
		int template = -1;
		String arg = null;
		
		switch (aps.state) {
		case APState.WIFI_ENABLING:
	        toggleImage = R.drawable.bt_widget_off_pressed;
			textId = R.string.widget_enabling_wifi;
			break;
			
		case APState.WIFI_DISABLING:
			toggleImage = R.drawable.bt_widget_on_pressed;
			textId = R.string.widget_disabling_wifi;
			break;
			
		case APState.AP_CONNECTING:
			if (aps.ssid != null) {
				arg = aps.ssid;
				template = R.string.widget_connecting_arg;
			}
			textId = R.string.widget_connecting;
			break;
			
		case APState.AP_AUTHENTICATING:
			if (aps.ssid != null) {
				arg = aps.ssid;
				template = R.string.widget_authenticating_arg;
			}
			textId = R.string.widget_authenticating;
			break;
			
		case APState.AP_GETTING_IP_ADDRESS:
			if (aps.ssid != null) {
				arg = aps.ssid;
				template = R.string.widget_getting_ip_arg;
			}
			textId = R.string.widget_getting_ip;
			break;
			
		case APState.AP_CONNECTED:
			if (aps.addr != 0) {
				arg = Formatter.formatIpAddress(aps.addr);
				template = R.string.widget_connected_arg;
			}
			textId = R.string.widget_connected;
			break;
			
		case APState.AP_DISCONNECTING:
			if (aps.ssid != null) {
				arg = aps.ssid;
				template = R.string.widget_disconnecting_arg;
			}
			textId = R.string.widget_disconnecting;
			break;
			
		case APState.WIFI_DISABLED:
			toggleImage = R.drawable.bt_widget_off_normal;
			textId = R.string.widget_disabled;
			break;
			
		case APState.AP_CONNECTION_FAILED:
			textId = R.string.widget_failed;
			break;
			
		default:
			textId = R.string.widget_enabled_no_conn;
			break;
		}
		
        widget.updateWidget(context, views, textId, template, arg);

		// The widget gets the state only while connected; in every other state it gets null.
		if (aps.state == APState.AP_CONNECTED) {
		    widget.onStateChanged(context, views, aps);
		}
		else {
		    widget.onStateChanged(context, views, null);
		}
		widget.updateViews(context, views);
        // The toggle image is set after the widget's own updates.
        views.setImageViewResource(R.id.toggle, toggleImage);
	}

    /**
     * Variant path. Each flag bit turns on one element: 0x4000 or 0x8000 a launch target, 0x10000
     * a whole-widget toggle, 1 an SSID and signal area, 0x10 or 0x20 a status line, 0x100 or 0x200
     * connection details, and 0x1000 or 0x2000 a speed value.
     */
    private static void populateViewsForLayout(Context context, RemoteViews views, WifiWidgetBase widget,
            WidgetConfig.WidgetVariant variant, APState aps) {
        // Update the alpha
        RemoteViewsAlpha.setAlpha(views, R.id.wifi_widget, widget.alpha, variant.backgrounds);

        // Set click to launch the control activity
        if ((variant.flags & 0xc000) != 0) {
            Intent intent = new Intent(context, WifiControlActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            int viewId;
            if ((variant.flags & 0x4000) != 0) {
                viewId = R.id.wifi_widget;
            }
            else {
                viewId = R.id.launch_button;
            }
            views.setOnClickPendingIntent(viewId,
                PendingIntent.getActivity(context, 0, intent, 0));

            if ((variant.flags & 0x8000) != 0) {
                descriptionSetter.setDescriptionRes(views, viewId, context, R.string.app_name);
            }
        }

        // Update the toggle button
        Intent toggle = new Intent(widget.getName());
        toggle.setPackage(context.getPackageName());
        // The broadcast is built once, then attached either to the whole widget or to the toggle
        // button.
        PendingIntent toggle_pi = PendingIntent.getBroadcast(context, 0, toggle, 0);
        // If 0x4000 is also set, this call replaces the launch click on wifi_widget, because
        // RemoteViews actions are applied in order.
        if ((variant.flags & 0x10000) != 0) {
            views.setOnClickPendingIntent(R.id.wifi_widget, toggle_pi);
            descriptionSetter.setDescriptionRes(views, R.id.wifi_widget, context,
                    aps.isWifiEnabled() ? R.string.action_disable_wifi : R.string.action_enable_wifi);
        }
        else {
            views.setOnClickPendingIntent(R.id.toggle, toggle_pi);
            descriptionSetter.setDescriptionRes(views, R.id.toggle, context,
                    aps.isWifiEnabled() ? R.string.action_disable_wifi : R.string.action_enable_wifi);
        }

        // Some widgets have information areas
        if ((variant.flags & 1) != 0) {
            setSignalVisibility(views, widget);

            if (aps.ssid != null) {
                String ssidDisplay = aps.ssid;
                if (widget.showDescription) {
                    AdvancedOptions avopts = AdvancedOptions.getInstance(context);
                    AdvancedOptions.ApOptions bssopts = avopts.lookup(aps.ssid, aps.bss);
                    if (bssopts != null && !TextUtils.isEmpty(bssopts.displayName)) {
                        ssidDisplay = bssopts.displayName;
                    }
                }
                
                views.setTextViewText(R.id.wifi_ssid, ssidDisplay);
                // Signal icons come from the variant's theme, so each theme supplies its own icon
                // set, indexed by signal level.
                setSignalLevel(views, variant.theme.signalIcons, aps.level);
            }
            else {
                views.setTextViewText(R.id.wifi_ssid, "");
                setSignalLevel(views, variant.theme.signalIcons, -200);
            }
        }

        // Every state that is not listed keeps the theme's "on" selector; the disabled, enabling
        // and disabling states swap in the matching off or pressed image.
        int toggleImage = variant.theme.onSelectorRes;

        int statusId = -1;
        int template = -1;
        String statusArg = null;

        switch (aps.state) {
        case APState.WIFI_DISABLED:
            toggleImage = variant.theme.offSelectorRes;
            statusId = R.string.widget_disabled;
            break;

        case APState.WIFI_ENABLING:
            toggleImage = variant.theme.offPressedRes;
            statusId = R.string.widget_enabling_wifi;
            break;

        case APState.WIFI_DISABLING:
            toggleImage = variant.theme.onPressedRes;
            statusId = R.string.widget_disabling_wifi;
            break;

        case APState.AP_CONNECTING:
            if (aps.ssid != null) {
                statusArg = aps.ssid;
                template = R.string.widget_connecting_arg;
            }
            statusId = R.string.widget_connecting;
            break;

        case APState.AP_AUTHENTICATING:
            if (aps.ssid != null) {
                statusArg = aps.ssid;
                template = R.string.widget_authenticating_arg;
            }
            statusId = R.string.widget_authenticating;
            break;

        case APState.AP_GETTING_IP_ADDRESS:
            if (aps.ssid != null) {
                statusArg = aps.ssid;
                template = R.string.widget_getting_ip_arg;
            }
            statusId = R.string.widget_getting_ip;
            break;

        case APState.AP_CONNECTED:
            if (aps.addr != 0) {
                statusArg = Formatter.formatIpAddress(aps.addr);
                template = R.string.widget_connected_arg;
            }
            statusId = R.string.widget_connected;
            break;

        case APState.AP_CONNECTION_FAILED:
            statusId = R.string.widget_failed;
            break;

        case APState.AP_DISCONNECTING:
            if (aps.ssid != null) {
                statusArg = aps.ssid;
                template = R.string.widget_disconnecting_arg;
            }
            statusId = R.string.widget_disconnecting;
            break;

        default:
            statusId = R.string.widget_enabled_no_conn;
            break;
        }
        
        // Long status: the template with its argument when both exist. For example, AP_CONNECTING
        // with SSID "Home" formats widget_connecting_arg with "Home"; without an SSID, the plain
        // widget_connecting text is shown.
        if ((variant.flags & 0x10) != 0) {
            if (template != -1 && statusArg != null) {
                views.setTextViewText(R.id.wifi_status, context.getString(template, statusArg));
            }
            else if (statusId != -1) {
                views.setTextViewText(R.id.wifi_status, context.getString(statusId));
            }
            else {
                views.setTextViewText(R.id.wifi_status, "");
            }
        }
        else if ((variant.flags & 0x20) != 0) {
            // Short status never shows the SSID; only the connected state shows its bare IP
            // address in place of the status text.
            if (statusId != -1) {
                if (statusId == R.string.widget_connected && statusArg != null)  {
                    views.setTextViewText(R.id.wifi_status, statusArg);
                }
                else {
                    views.setTextViewText(R.id.wifi_status, context.getString(statusId));
                }
            }
            else {
                views.setTextViewText(R.id.wifi_status, "");
            }
        }
        
        // While connected this gives "<speed> Mbps[, 5 GHz], <BSSID>". For example, speed 54 on a
        // 5 GHz channel with no BSSID gives "54 Mbps, 5 GHz, --:--". Any other state shows "---".
        if ((variant.flags & 0x100) != 0) {
            if (aps != null && aps.state == APState.AP_CONNECTED) {
                StringBuilder sb = new StringBuilder();
                java.util.Formatter f = new java.util.Formatter(sb);
                
                f.format("%d %s", aps.speed, "Mbps");
                if (aps.channelIs5GHz) {
                    sb.append(", ");
                    sb.append("5 GHz");
                }
                sb.append(", ");
                if (aps.bss != null) {
                    sb.append(aps.bss);
                }
                else {
                    sb.append("--:--");
                }

                CharSequence cs = sb.toString();
                // Closing the Formatter does not clear the StringBuilder, because a StringBuilder
                // is not Closeable; the text was already copied by toString.
                f.close();
                views.setTextViewText(R.id.wifi_connprops, cs);
            }
            else {
                views.setTextViewText(R.id.wifi_connprops, "---");
            }
        }
        else if ((variant.flags & 0x200) != 0) {
            // Same as the 0x100 form, but without the BSSID part.
            if (aps != null && aps.state == APState.AP_CONNECTED) {
                StringBuilder sb = new StringBuilder();
                java.util.Formatter f = new java.util.Formatter(sb);
                
                f.format("%d %s", aps.speed, "Mbps");
                if (aps.channelIs5GHz) {
                    sb.append(", ");
                    sb.append("5 GHz");
                }

                CharSequence cs = sb.toString();
                f.close();
                views.setTextViewText(R.id.wifi_connprops, cs);
            }
            else {
                views.setTextViewText(R.id.wifi_connprops, "---");
            }
        }

		// A speed of 0 or less shows "---"; otherwise the number is shown without a unit.
		if ((variant.flags & 0x1000) != 0) {
		    if (aps != null && aps.speed > 0) {
                views.setTextViewText(R.id.wifi_speed_value, String.valueOf(aps.speed));
		    }
	        else {
	            views.setTextViewText(R.id.wifi_speed_value, "---");
	        }
		}
		else if ((variant.flags & 0x2000) != 0) {
		    // With 0x2000, the speed is filled only when the widget_3x1_speed resource is true for
		    // the current configuration; otherwise wifi_speed_value keeps its layout content.
		    Resources res = context.getResources();
            if (res.getBoolean(R.bool.widget_3x1_speed)) {
	            if (aps != null && aps.speed > 0) {
	                views.setTextViewText(R.id.wifi_speed_value, String.valueOf(aps.speed));
	            }
	            else {
	                views.setTextViewText(R.id.wifi_speed_value, "---");
	            }
            }
		}
		
        views.setImageViewResource(R.id.toggle, toggleImage);
    }

	
	/**
	 * Asks for a rebuild of just this one widget id; the widget object is used only for its width
	 * units.
	 */
	public static void updateWidgets(Context context, WifiWidgetBase widget, int appWidgetId) {
	    WidgetUpdater.requestWifiWidgetsUpdate(context, new int[] { appWidgetId }, widget.getWidthUnits());
	}
	
    /**
     * Only one of the three signal views stays visible; any other signal value leaves their
     * visibility as the layout sets it.
     */
    private static void setSignalVisibility(RemoteViews views, WifiWidgetBase widget) {
        // 0 = icon, 1 = decibels, 2 = percent
        switch (widget.signal) {
        case 0:
            views.setViewVisibility(R.id.wifi_signal_img, View.VISIBLE);
            views.setViewVisibility(R.id.wifi_signal_dbm, View.GONE);
            views.setViewVisibility(R.id.wifi_signal_pct, View.GONE);
            break;
        
        case 1:
            views.setViewVisibility(R.id.wifi_signal_img, View.GONE);
            views.setViewVisibility(R.id.wifi_signal_dbm, View.VISIBLE);
            views.setViewVisibility(R.id.wifi_signal_pct, View.GONE);
            break;
        
        case 2:
            views.setViewVisibility(R.id.wifi_signal_img, View.GONE);
            views.setViewVisibility(R.id.wifi_signal_dbm, View.GONE);
            views.setViewVisibility(R.id.wifi_signal_pct, View.VISIBLE);
            break;
        }
    }
	
    private static void setSignalLevel(RemoteViews views, int[] icons, int level) {
        // -200 marks an unknown signal level
        if (level != -200) {
            // The level is turned into an icon index, so the icons array must have an entry for
            // every index signalLevel can return.
            int image = WifiUtils.signalLevel(level);
            descriptionSetter.setDescription(views, R.id.wifi_signal_img, WifiUtils.formatSignal(level, 1));
            views.setImageViewResource(R.id.wifi_signal_img, icons[image]);

            // The second argument to formatSignal matches the view being filled: 1 for the dBm
            // view, 2 for the percent view.
            views.setTextViewText(R.id.wifi_signal_dbm, WifiUtils.formatSignal(level, 1));
            views.setTextViewText(R.id.wifi_signal_pct, WifiUtils.formatSignal(level, 2));
        }
        else {
            descriptionSetter.setDescription(views, R.id.wifi_signal_img, "-"); //$NON-NLS-1$
            views.setImageViewResource(R.id.wifi_signal_img, icons[0]);

            views.setTextViewText(R.id.wifi_signal_dbm, ""); //$NON-NLS-1$
            views.setTextViewText(R.id.wifi_signal_pct, ""); //$NON-NLS-1$
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Each deleted id has its saved settings removed; ids with nothing saved go through the
        // same call.
        CrashLogger.logInfo(
            "WifiWidget",
            "onDeleted, appWidgetIds.length = " + String.valueOf(appWidgetIds.length));
        for (int appWidgetId : appWidgetIds) {
            WifiWidgetBase.deletePrefs(context, appWidgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The spec is used only for its width units; the ids of this provider are passed to
        // WidgetUpdater as they are.
        WifiWidgetBase widget = getWidgetSpec();
        WidgetUpdater.requestWifiWidgetsUpdate(context, appWidgetIds, widget.getWidthUnits());
    }

    /**
     * Each concrete provider returns the widget type whose width units are used for its updates.
     */
    abstract public WifiWidgetBase getWidgetSpec();
    
    /**
     * RemoteViews.setContentDescription exists from API 15 on; this subclass writes the
     * descriptions with it.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	static class DescriptionSetterApi15 extends DescriptionSetter {
		@Override
		public void setDescriptionRes(RemoteViews views, int viewId, Context context, int resId) {
			views.setContentDescription(viewId, context.getString(resId));
		}
		
		@Override
		public void setDescription(RemoteViews views, int viewId, String description) {
			views.setContentDescription(viewId, description);
		}
	}
	
	/**
	 * The base class ignores all descriptions; with the field fixed to the API 15 subclass, its
	 * no-op methods are not used here.
	 */
	static class DescriptionSetter {
		public void setDescriptionRes(RemoteViews views, int viewId, Context context, int resId) {}
		public void setDescription(RemoteViews views, int viewId, String description) {}
	}
}

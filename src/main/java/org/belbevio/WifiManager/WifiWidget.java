/*
 * Builds the RemoteViews for the Wi-Fi home-screen widgets from a WidgetState and an APState, and
 * forwards the widget framework callbacks. Subclasses supply the WidgetState, and both onUpdate
 * and updateWidget pass widget ids plus the state's type to WidgetUpdater. buildViews has two
 * paths. When the state has a WidgetLayout, bits in its flags choose which control, signal,
 * status, connection and speed views get filled. Without one, fixed resources are used and
 * WidgetState sets the status and connection text itself. The private helpers set the signal icon,
 * texts and visibility for either path.
 */
package org.belbevio.WifiManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public abstract class WifiWidget extends AppWidgetProvider {
    /**
     * Supplies the state whose type onUpdate passes to WidgetUpdater, so each subclass decides
     * which kind of widget it refreshes.
     */
    public abstract WidgetState getWidgetState();
    

	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// All requested ids are refreshed together under this provider's single widget type; the
		// views themselves are built in WidgetUpdater, not here.
		WidgetUpdater.update(context, appWidgetIds, getWidgetState().getType());
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i("WifiWidget", "onDeleted, appWidgetIds.length = " + String.valueOf(appWidgetIds.length));
        
		// Each removed id gets its own WidgetState.delete call; an empty array does nothing beyond
		// the log line.
		for (int id : appWidgetIds) {
			WidgetState.delete(context, id);
		}
	}
	
	/**
	 * Refreshes a single widget by wrapping its id in a one-element array; only the state's type
	 * is read here.
	 */
	public static void updateWidget(
			Context context,
			WidgetState widgetState,
			int appWidgetId) {
		WidgetUpdater.update(context, new int[] { appWidgetId }, widgetState.getType());
	}

	/**
	 * Both paths read apState.state and apState.ssid before any null check, so callers pass
	 * non-null widgetState and apState. Each call returns a new RemoteViews with click intents,
	 * texts and the toggle image set, so the result can replace the widget's views completely.
	 */
	public static RemoteViews buildViews(Context context, WidgetState widgetState, APState apState) {
		RemoteViews views;
		
		final WidgetLayout widgetLayout = widgetState.getLayout();
		
		// A non-null WidgetLayout selects the flag-driven path; otherwise the layout id comes from
		// WidgetState and fixed legacy drawables are used.
		if (widgetLayout != null) { // WidgetLayout version
			views = new RemoteViews(
					context.getPackageName(), 
					widgetLayout.layoutId);
			
			ViewHelper.applyStyle(views, R.id.wifi_widget, widgetState.style);
			
			// Launch app control
			if ((widgetLayout.flags & 0xc000) != 0) {					
				// Either bit 0x4000 or bit 0x8000 enables launching WifiControlActivity. With
				// 0x4000 the launch is attached to the whole widget, otherwise to launch_button;
				// for example, flags 0x8000 puts it on the button only.
				Intent launch = new Intent(context, WifiControlActivity.class);
				launch.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
						        Intent.FLAG_ACTIVITY_NEW_TASK);
				launch.setAction(Intent.ACTION_MAIN);
				launch.addCategory(Intent.CATEGORY_LAUNCHER);
				
				views.setOnClickPendingIntent(
						((widgetLayout.flags & 0x4000) != 0) ? 
								R.id.wifi_widget : R.id.launch_button,
						PendingIntent.getActivity(context, 0, launch, 0));
			}
			
			
			// common toggle changes to WIDGET and TOGGLE can start here			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context, 
					0, 
					new Intent(widgetState.getToggleAction()), 
					0);
			
			// set toggle action and containing view
			if ((widgetLayout.flags & 0x10000) != 0) {
				// Bit 0x10000 makes the whole widget the toggle. This is set after the launch
				// intent, so when 0x4000 is also set, the toggle replaces the whole-widget launch
				// click.
				views.setOnClickPendingIntent(R.id.wifi_widget, pendingIntent);
			} else {
				views.setOnClickPendingIntent(R.id.toggle, pendingIntent);
			}
			
			///////////////////////////////////////////////////////////
			// Signal group of icons/text
			///////////////////////////////////////////////////////////			
			if ((widgetLayout.flags & 0x1) != 0) {
				// correct visibility view array if view type has changed
				setSignalVisibility(views, widgetState);
				// set signal or no signal view
				if (apState.ssid != null) {
					// The SSID is shown unless showNetworkNames is on and NetworkStore holds a
					// non-empty nickname for it, in which case the nickname replaces it.
					String ssid = apState.ssid;
				
					if (widgetState.showNetworkNames) {
						NetworkInfo nEntry = NetworkStore.getInstance(context).find(apState.ssid);
						
						if ((nEntry != null) && (!TextUtils.isEmpty(nEntry.nickname))) {
							ssid = nEntry.nickname;
						}
					}
					
					views.setTextViewText(R.id.wifi_ssid, ssid);
					
					// The layout's own icon array is indexed by the level, so it needs an entry
					// for every level SignalUtil.getSignalLevel can return.
					setSignalViews(views, widgetLayout.icons.signalImages, apState.rssi);
				}		
				else {
					views.setTextViewText(R.id.wifi_ssid, "");
					
					// -200 is the sentinel that setSignalViews treats as no signal, giving icon 0
					// and blank dBm and percent texts.
					setSignalViews(views, widgetLayout.icons.signalImages, -200);					
				}
			}
			
			
			///////////////////////////////////////////////////////////
			// Status and Connection properties text
			///////////////////////////////////////////////////////////
			
			// First determine what the status string id will be, 
			// later we'll show it in a different way from available layout 
			int descrId = -1;
			int argId = -1;
			String argString = null;
			// The enabled image is the default. Only states 1, 2 and 3 pick another image, so
			// states 11 to 17 and any unlisted state show the enabled icon.
			int statusImage = widgetLayout.icons.enabledImage;
			
			// Each case picks a status string and, when a detail is known, an _arg string plus its
			// argument. States 11, 12, 14 and 17 use the SSID and state 15 uses the IP address. A
			// null SSID or a zero address leaves argId at -1, so only the plain text can be shown.
			switch (apState.state) {
				case 1:
					statusImage = widgetLayout.icons.disabledImage;
					descrId = R.string.widget_disabled;
					break;
				case 2:
					descrId = R.string.widget_enabling_wifi;
					statusImage = widgetLayout.icons.enablingImage;
					break;
				case 3:
					descrId = R.string.widget_disabling_wifi;
					statusImage = widgetLayout.icons.disablingImage;
					break;
				case 11:
					descrId = R.string.widget_connecting;
					if (apState.ssid != null) {
						argId = R.string.widget_connecting_arg;
						argString = apState.ssid;
					}
					break;
				case 12:
					descrId = R.string.widget_authenticating;
					if (apState.ssid != null) {
						argId = R.string.widget_authenticating_arg;
						argString = apState.ssid;
					}
					break;
				case 14:
					descrId = R.string.widget_getting_ip;
					if (apState.ssid != null) {
						argId = R.string.widget_getting_ip_arg;
						argString = apState.ssid;
					}
					break;
				case 15:
					descrId = R.string.widget_connected;
					if (apState.ipAddress != 0) {
						argId = R.string.widget_connected_arg;
						// Formatter.formatIpAddress reads the int in little-endian byte order, so
						// 0x0100A8C0 becomes 192.168.0.1.
						argString = Formatter.formatIpAddress(apState.ipAddress);
					}
					break;
				case 16:
					descrId = R.string.widget_failed;
					break;
				case 17:
					descrId = R.string.widget_disconnecting;
					if (apState.ssid != null) {
						argId = R.string.widget_disconnecting_arg;
						argString = apState.ssid;
					}
					break;
				default:
					// Any state not listed above, including 0, gets the enabled-without-connection
					// text.
					descrId = R.string.widget_enabled_no_conn;
					break;
			}
			
			
			// status_one line							
			if ((widgetLayout.flags & 0x10) != 0) {				
				// Bit 0x10 shows the full sentence: the _arg string formatted with its argument
				// when both exist, else the plain status text. For example, state 11 with SSID
				// home gives widget_connecting_arg filled with home.
				if ((argId != -1) && (argString != null)) {
					views.setTextViewText(R.id.wifi_status, 
							context.getString(argId, argString));
				}
				else {
					if (descrId != -1) {
						views.setTextViewText(R.id.wifi_status, 
								context.getString(descrId));
					}
					else {
						views.setTextViewText(R.id.wifi_status, "");
					}
				}
			}
			// status name only
			else if ((widgetLayout.flags & 0x20) != 0) {
				// Bit 0x20 is checked only when 0x10 is clear. It shows just the status name,
				// except that connected with a known address shows the bare address, such as
				// 192.168.0.1.
				if (descrId != -1) {
					// use status name only and since "connected" would be
					// too generic, replace it with the argument text
					if ((descrId == R.string.widget_connected) &&
						(argString != null)) {
						views.setTextViewText(R.id.wifi_status, argString);
					}
					else {
						views.setTextViewText(R.id.wifi_status, 
								context.getString(descrId));						
					}
				}
				else {
					views.setTextViewText(R.id.wifi_status, "");
				}
			}
			
			// Connection properties 2 lines
			if ((widgetLayout.flags & 0x100) != 0) {
				// Bit 0x100 takes precedence over 0x200. Only state 15 fills the properties, for
				// example 54 MBps followed by the BSSID, or --:-- when the BSSID is null; any
				// other state shows ---.
				if ((apState != null) && (apState.state == 15)) {
					views.setTextViewText(R.id.wifi_connprops, 
							String.valueOf(apState.linkSpeed).concat(" MBps, ").concat(
									(apState.bssid != null) ? apState.bssid : "--:--"));
				}
				else {
					views.setTextViewText(R.id.wifi_connprops, "---");
				}
			}
			// Connection properties 1 line (speed)
			else if ((widgetLayout.flags & 0x200) != 0) {
				// Same rule with speed only, for example 54 MBps while the state is 15.
				if ((apState != null) && (apState.state == 15)) {
					views.setTextViewText(R.id.wifi_connprops, 
							String.valueOf(apState.linkSpeed).concat(" MBps"));
				}
				else {
					views.setTextViewText(R.id.wifi_connprops, "---");
				}
			}
			
			
			
			
			///////////////////////////////////////////////////////////
			// Speeds
			///////////////////////////////////////////////////////////
			
			// whole widget speed
			if ((widgetLayout.flags & 0x1000) != 0) {
				// empty field vs. speed group
				
				if ((apState != null) && (apState.linkSpeed > 0)) {
					// Bit 0x1000 shows the bare number whenever linkSpeed is positive, whatever
					// the state; zero or a negative value shows ---.
					views.setTextViewText(R.id.wifi_speed_value, String.valueOf(apState.linkSpeed));
				}
				else {
					views.setTextViewText(R.id.wifi_speed_value, "---");
				}
			}			
			// speed layers
			else if ((widgetLayout.flags & 0x2000) != 0) {
				// Bit 0x2000 reads the widget_3x1_speed dimension for the current configuration.
				// When it resolves to 0 pixels, the speed text is left as the layout defines it.
				int speedLayerSize = 
					context.getResources().getDimensionPixelSize(R.dimen.widget_3x1_speed);
				
				if (speedLayerSize != 0) {
					// any speed specific views
					if ((apState != null) && (apState.linkSpeed > 0)) {
						views.setTextViewText(R.id.wifi_speed_value, String.valueOf(apState.linkSpeed));
					}
					else {
						views.setTextViewText(R.id.wifi_speed_value, "---");
					}
				}
			}

			// The status image chosen in the switch is applied last, to the toggle view.
			views.setImageViewResource(R.id.toggle, statusImage);
		}
		else { // old version	
			// Without a WidgetLayout, no flags are checked: the launch always goes on the whole
			// widget and the toggle always on the toggle view.
			views = new RemoteViews(
					context.getPackageName(), 
					widgetState.getLayoutId());

			ViewHelper.applyStyle(views, R.id.wifi_widget, widgetState.style);
			
			Intent launch = new Intent(context, WifiControlActivity.class);
			launch.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
					        Intent.FLAG_ACTIVITY_NEW_TASK);
			launch.setAction(Intent.ACTION_MAIN);
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			
			views.setOnClickPendingIntent(
							R.id.wifi_widget,
							PendingIntent.getActivity(context, 0, launch, 0));  
			
			views.setOnClickPendingIntent(
					R.id.toggle,
					PendingIntent.getBroadcast(
							context, 
							0, 
							new Intent(widgetState.getToggleAction()), 
							0));
			
			// showsSignal gates the signal group here instead of a flag bit, and the legacy helper
			// uses the fixed Legacy icon set.
			if (widgetState.showsSignal()) {
				
				// correct visibility view array if view type has changed
				setSignalVisibility(views, widgetState);
				if (apState.ssid != null) {
					String ssid = apState.ssid;
				
					if (widgetState.showNetworkNames) {
						NetworkInfo nEntry = NetworkStore.getInstance(context).find(apState.ssid);
						
						if ((nEntry != null) && (!TextUtils.isEmpty(nEntry.nickname))) {
							ssid = nEntry.nickname;
						}
					}
					
					views.setTextViewText(R.id.wifi_ssid, ssid);
					
					setLegacySignalViews(views, apState.rssi);
				}		
				else {
					views.setTextViewText(R.id.wifi_ssid, "");
					
					setLegacySignalViews(views, -200);
				}
			}
			
			// Same state-to-text mapping as the layout path, but the images come from fixed
			// drawables: off_normal for 1, off_pressed for 2, on_pressed for 3 and on_normal
			// otherwise.
			int resImage = R.drawable.bt_widget_on_normal;
			int descrId = -1;
			int argId = -1;
			String argString = null;
			
			switch (apState.state) {
				case 1:
					resImage = R.drawable.bt_widget_off_normal;
					descrId = R.string.widget_disabled;
					break;
				case 2:
					descrId = R.string.widget_enabling_wifi;
					resImage = R.drawable.bt_widget_off_pressed;
					break;
				case 3:
					descrId = R.string.widget_disabling_wifi;
					resImage = R.drawable.bt_widget_on_pressed;
					break;
				case 11:
					descrId = R.string.widget_connecting;
					if (apState.ssid != null) {
						argId = R.string.widget_connecting_arg;
						argString = apState.ssid;
					}
					break;
				case 12:
					descrId = R.string.widget_authenticating;
					if (apState.ssid != null) {
						argId = R.string.widget_authenticating_arg;
						argString = apState.ssid;
					}
					break;
				case 14:
					descrId = R.string.widget_getting_ip;
					if (apState.ssid != null) {
						argId = R.string.widget_getting_ip_arg;
						argString = apState.ssid;
					}
					break;
				case 15:
					descrId = R.string.widget_connected;
					if (apState.ipAddress != 0) {
						argId = R.string.widget_connected_arg;
						argString = Formatter.formatIpAddress(apState.ipAddress);
					}
					break;
				case 16:
					descrId = R.string.widget_failed;
					break;
				case 17:
					descrId = R.string.widget_disconnecting;
					if (apState.ssid != null) {
						argId = R.string.widget_disconnecting_arg;
						argString = apState.ssid;
					}
					break;
				default:
					descrId = R.string.widget_enabled_no_conn;
					break;
			}
			
			// WidgetState decides how the status ids and argument are shown, taking the place of
			// flags 0x10 and 0x20 on the other path.
			widgetState.setStatus(context, views, descrId, argId, argString);
			
			if (apState.state == 15) {
				widgetState.setConnectionProps(context, views, apState);					
			}
			else {
				// not connected: no connection properties
				widgetState.setConnectionProps(context, views, null);					
			}
			
			// finishUpdate runs after the status and connection calls, and the toggle image is set
			// after it, as on the layout path.
			widgetState.finishUpdate(views);
			views.setImageViewResource(R.id.toggle, resImage);
		}
		
		return views;
	}

	// new signal image logic with three text display modes - signal strength, 
	// dBm, and link quality %
	private static void setSignalViews(RemoteViews views, int[] signalIcons, int dBm) {
		// Any value other than the -200 sentinel, even a very weak reading, goes through
		// getSignalLevel to pick the icon.
		if (dBm != -200) {
			int iconIndex = SignalUtil.getSignalLevel(dBm);
			
			// set proper icon
			views.setImageViewResource(R.id.wifi_signal_img, signalIcons[iconIndex]);
			// populate signal text string with both dBm and %, show proper view for
			// the currently set preference
			views.setTextViewText(R.id.wifi_signal_dbm, 
									SignalUtil.formatSignal(dBm, 1));
			// Both the dBm and percent texts are always filled and setSignalVisibility decides
			// which one is seen, so changing the mode needs no new text.
			views.setTextViewText(R.id.wifi_signal_pct, 
					SignalUtil.formatSignal(dBm, 2));
		}
		else {
			views.setImageViewResource(R.id.wifi_signal_img, signalIcons[0]);
			views.setTextViewText(R.id.wifi_signal_dbm, "");
			views.setTextViewText(R.id.wifi_signal_pct, "");	    				
		}
	}
    

    // signal display helper for inactive image views
    private static void setSignalVisibility(RemoteViews views, WidgetState widgetState) {
		// Mode 0 shows only the icon, 1 only the dBm text and 2 only the percent text. INVISIBLE
		// keeps the hidden views' space, and any other mode leaves visibility as the layout
		// defines it.
		switch (widgetState.signalMode) {
			case 0:
				views.setViewVisibility(R.id.wifi_signal_img, View.VISIBLE);
				views.setViewVisibility(R.id.wifi_signal_dbm, View.INVISIBLE);
				views.setViewVisibility(R.id.wifi_signal_pct, View.INVISIBLE);
				break;
			case 1:
				views.setViewVisibility(R.id.wifi_signal_img, View.INVISIBLE);
				views.setViewVisibility(R.id.wifi_signal_dbm, View.VISIBLE);
				views.setViewVisibility(R.id.wifi_signal_pct, View.INVISIBLE);
				break;
			case 2:
				views.setViewVisibility(R.id.wifi_signal_img, View.INVISIBLE);
				views.setViewVisibility(R.id.wifi_signal_dbm, View.INVISIBLE);
				views.setViewVisibility(R.id.wifi_signal_pct, View.VISIBLE);
				break;
        }
    }

    // legacy signal display for older layout style
    private static void setLegacySignalViews(RemoteViews views, int dBm) {
		// Same sentinel rule as setSignalViews, but the icon comes from SignalIcons.Legacy, and no
		// signal uses widget_signal_none instead of index 0.
		if (dBm != -200) {
	    	int iconIndex = SignalUtil.getSignalLevel(dBm);
	    	
    		views.setImageViewResource(R.id.wifi_signal_img, SignalIcons.Legacy.signalImages[iconIndex]);
    		views.setTextViewText(R.id.wifi_signal_dbm, 
    				SignalUtil.formatSignal(dBm, 1));
	    	views.setTextViewText(R.id.wifi_signal_pct, 
	    			SignalUtil.formatSignal(dBm, 2));
	    }
	    else {
    		views.setImageViewResource(R.id.wifi_signal_img, R.drawable.widget_signal_none);
    		views.setTextViewText(R.id.wifi_signal_dbm, "");
    		views.setTextViewText(R.id.wifi_signal_pct, "");	    				
	    }    	 
    }
}

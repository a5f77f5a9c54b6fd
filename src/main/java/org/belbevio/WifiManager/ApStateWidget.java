/*
 * Drives a home-screen widget bound to one saved network, showing its connection state and label
 * and opening a switcher activity on tap. createViews and updateWidgetState pick a state code and
 * pass it to buildRemoteViews. That method picks the layout and icons from the widget's style,
 * sets the label, and attaches a broadcast whose data URI carries the widget id and SSID. When
 * that broadcast comes back to onReceive, processActionSwitch parses the id from the URI, loads
 * the widget's saved settings and starts ApStateWidgetSwitcherActivity. Periodic updates are
 * handed to WidgetUpdater, and deleted widgets have their saved settings cleared.
 */
package org.belbevio.WifiManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * Implementation of App Widget functionality.
 */
public class ApStateWidget extends AppWidgetProvider {
	/**
	 * state holds an APState state constant, which picks the icon and progress visibility. bss is
	 * null when the widget's network is not current.
	 */
	private static RemoteViews buildRemoteViews(Context context, ApStateWidgetState widgetState, int state, String bss) {
		// Styles 1, 2, 4 and 5 have their own layouts; any other value, including 3, uses the
		// legacy layout.
		final WidgetConfig.WidgetVariant variant;
		
		switch (widgetState.style) {
		case 1:
			variant = WidgetConfig.WidgetVariant.Holo_Dark_ApSwitcher;
			break;
		case 2:
			variant = WidgetConfig.WidgetVariant.Holo_Light_ApSwitcher;
			break;
		case 4:
			variant = WidgetConfig.WidgetVariant.Material_Dark_ApSwitcher;
			break;
		case 5:
			variant = WidgetConfig.WidgetVariant.Material_Light_ApSwitcher;
			break;
		default:
			variant = WidgetConfig.WidgetVariant.Legacy_ApSwitcher;
			break;
		}

		final RemoteViews w = new RemoteViews(context.getPackageName(), variant.layoutRes);
		// Layouts with this flag support background alpha
		if ((variant.flags & 0x100000) != 0) {
			// The alpha is applied to the top-level view using the variant's background set.
			RemoteViewsAlpha.setAlpha(w, R.id.apstate_widget_top_level, widgetState.alpha, variant.backgrounds);
		}

		final int progVis;
		final int iconRes;
		
		// Only the three in-progress states show the spinner; every other code, including an auth
		// error, gets the plain not-connected icon.
		switch (state) {
		case APState.AP_CONNECTING:
		case APState.AP_AUTHENTICATING:
		case APState.AP_GETTING_IP_ADDRESS:
			progVis = View.VISIBLE;
			iconRes = R.drawable.apwidget_not_connected;
			break;
		case APState.AP_CONNECTED:
			progVis = View.GONE;
			iconRes = R.drawable.apwidget_connected_selector;
			break;
		default:
			progVis = View.GONE;
			iconRes = R.drawable.apwidget_not_connected_selector;
			break;
		}
		
		final int newIconRes;
		
		// The Material styles swap each base icon for their own version; the other styles keep the
		// base icon.
		switch (widgetState.style) {
		case 4: // Material dark
			switch (iconRes) {
			case R.drawable.apwidget_connected_selector:
				newIconRes = R.drawable.apwidget_mat_dark_connected_selector;
				break;
			case R.drawable.apwidget_not_connected:
				newIconRes = R.drawable.apwidget_mat_dark_not_connected;
				break;
			default:
				newIconRes = R.drawable.apwidget_mat_dark_not_connected_selector;
				break;
			}
			break;
		case 5: // Material light
			switch (iconRes) {
			case R.drawable.apwidget_connected_selector:
				newIconRes = R.drawable.apwidget_mat_light_connected_selector;
				break;
			case R.drawable.apwidget_not_connected:
				newIconRes = R.drawable.apwidget_mat_light_not_connected;
				break;
			default:
				newIconRes = R.drawable.apwidget_mat_light_not_connected_selector;
				break;
			}
			break;
		default:
			newIconRes = iconRes;
			break;
		}
		
		w.setImageViewResource(R.id.apstate_widget_icon, newIconRes);

		String labelText = widgetState.networkSsid;
		if (widgetState.showDescription) {
			// With descriptions on, the SSID and BSSID are looked up in the advanced options; bss
			// is null when the network is not current.
			labelText = AdvancedOptions.displayName(AdvancedOptions.getInstance(context).lookup(labelText, bss));
		}
		
		SampleNetworks sampleNetworks = SampleNetworks.get();
		if (sampleNetworks != null) {
    		// In sample mode this label replaces the SSID or description.
    		labelText = sampleNetworks.getLabel();
		}

		w.setTextViewText(R.id.apstate_widget_label, labelText);
		w.setViewVisibility(R.id.apstate_widget_progress, progVis);

		attachToggleIntent(context, w, widgetState);

		return w;
	}
	
	/**
	 * The live state is shown only when the current SSID equals the widget's SSID; otherwise the
	 * widget shows not connected with no BSSID.
	 */
	public static RemoteViews createViews(Context c, ApStateWidgetState widgetState, APState apState) {
		int state;
		String bss;
		
		if (apState.ssid != null && apState.ssid.equals(widgetState.networkSsid)) {
			state = apState.state;
			bss = apState.bss;
		}
		else {
			state = APState.AP_NOT_CONNECTED;
			bss = null;
		}

		return buildRemoteViews(c, widgetState, state, bss);
	}
	
	/**
	 * A toast appears if no id can be parsed, the saved settings do not load, or the activity
	 * cannot be found.
	 */
	private static final void processActionSwitch(Context context, Uri uri) {
		boolean notFound = true;
		
		CrashLogger.logInfo("ApStateWidget", "processActionSwitch for %s", uri);

		final String uriString = uri.toString();
		
		CrashLogger.logInfo("ApStateWidget", "uri = %s", uri);
		
		final String prefix = "//toggle/";
		
		int idStart = uriString.indexOf(prefix);
		int id = -1;
		
		if (idStart != -1) {
			idStart += prefix.length();
			
			int idEnd = uriString.indexOf("/", idStart);
			if (idEnd > idStart) {
				try {
					id = Integer.parseInt(uriString.substring(idStart, idEnd));
				}
				catch (NumberFormatException x) {
				}
			}
		}
		
		if (id != -1) {
			ApStateWidgetState widgetState = new ApStateWidgetState();
			if (widgetState.load(context, id)) {
	            CrashLogger.logInfo("ApStateWidget", "widgetId = %d, ssid = %s",
		            		id,
		            		widgetState.networkSsid);
	
	            try {
	            	Intent selIntent = new Intent(context, ApStateWidgetSwitcherActivity.class);
	            	selIntent.putExtra(ApStateWidgetSwitcherActivity.WIDGET_ID_EXTRA, id);
	            	// NEW_TASK is needed to start an activity from a receiver context; NO_HISTORY
	            	// keeps the switcher off the back stack.
	            	selIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
	            	
	            	context.startActivity(selIntent);
	            	
	            	notFound = false;
	            }
	            catch (ActivityNotFoundException x) {}
			}
		}
        
        if (notFound) {
        	Toast.makeText(context, "Internal error", Toast.LENGTH_SHORT).show();
        }
	}

	private static void attachToggleIntent(Context context, RemoteViews w, ApStateWidgetState widgetState) {
		// The widget id goes before the SSID, so processActionSwitch can stop at the first slash
		// after it even if the SSID holds slashes.
		final Uri data = Uri.parse("kman_toggle_ssid://toggle/" + widgetState.widgetId + "/" + widgetState.networkSsid);
		Intent toggleIntent = new Intent("org.belbevio.WifiManager.TOGGLE_ACTION", data);
		toggleIntent.setPackage(context.getPackageName());

        CrashLogger.logInfo("ApStateWidget", "Attaching intent %s to widget id %d for network ssid \"%s\"",
        		toggleIntent,
        		Integer.valueOf(widgetState.widgetId),
        		widgetState.networkSsid);

		// Every widget uses request code 0, but the data URIs differ, so each widget gets its own
		// PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		w.setOnClickPendingIntent(R.id.apstate_widget_top_level, PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	public static void refreshWidget(Context c, ApStateWidgetState widgetState, int appWidgetId) {
		WidgetUpdater.requestApStateWidgetsUpdate(c, new int[] { appWidgetId });
	}

	/**
	 * Draws the widget straight away without a BSSID, showing either the connecting spinner or not
	 * connected.
	 */
	public static void updateWidgetState(Context context, ApStateWidgetState widgetState, boolean connecting) {
		final int state;
		
		if (connecting) {
			state = APState.AP_CONNECTING;
		}
		else {
			state = APState.AP_NOT_CONNECTED;
		}
		
		AppWidgetManager.getInstance(context).updateAppWidget(widgetState.widgetId, buildRemoteViews(context, widgetState, state, null));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		// Drops the saved settings of each removed widget id.
		for (int id : appWidgetIds) {
			ApStateWidgetState.clearWidget(context, id);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass routes the standard widget broadcasts to onUpdate and onDeleted; this
		// class only adds handling for its own toggle action.
		super.onReceive(context, intent);
		
		if (intent != null) {
			CrashLogger.logInfo("ApStateWidget", "onReceive Intent: %s", intent);
			
			final String intentAction = intent.getAction();
			
			if (intentAction != null && intentAction.equals("org.belbevio.WifiManager.TOGGLE_ACTION")) {
				final Uri uri = intent.getData();
				
				if (uri != null) {
					processActionSwitch(context, uri);
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Rendering is handed to WidgetUpdater for the given ids instead of being done here.
		WidgetUpdater.requestApStateWidgetsUpdate(context, appWidgetIds);
	}
}

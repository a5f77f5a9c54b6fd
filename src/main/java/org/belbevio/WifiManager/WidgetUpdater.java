/*
 * Turns each kind of widget refresh request into a WifiWidgetUpdater.WorkItem with only the fields
 * that request needs. It then hands the item, together with a WORK_ action code, to
 * startUpdateService. That method writes both into an Intent aimed at WidgetUpdateService and
 * starts the service. The methods share no state, so they can be called in any order.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.Intent;

public class WidgetUpdater {
    
    public static void requestAllBestNetworkWidgetsUpdate(Context context) {
    	// No fields are set: the action code alone selects every best-network widget.
    	startUpdateService(context, new WifiWidgetUpdater.WorkItem(), WifiWidgetUpdater.WORK_REFRESH_ALL_BESTNETS);
    }

    public static void requestWidgetsUpdate(Context context, int rssi) {
    	WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
    	// Only the signal reading travels in the work item; no widget ids are given.
    	workItem.rssi = rssi;
    	startUpdateService(context, workItem, WifiWidgetUpdater.WORK_REFRESH_WIDGETS);
    }

    /**
     * Packs the work item and action into an intent for the update service
     */
    private static void startUpdateService(Context context, WifiWidgetUpdater.WorkItem workItem, int action) {
    	Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
        workItem.writeToIntent(serviceIntent, action);
        // Context.startService delivers the request to the service asynchronously instead of
        // running the refresh on the caller's thread.
        context.startService(serviceIntent);
    }

    public static void requestApStateWidgetsUpdate(Context context, int widgetIds[]) {
    	WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
    	// The caller's array reference is stored as is, without copying.
    	workItem.widgetIds = widgetIds;
    	startUpdateService(context, workItem, WifiWidgetUpdater.WORK_REFRESH_AP_STATE_WIDGET);
    }

    public static void requestWifiWidgetsUpdate(
    		Context context, int widgetIds[], int widgetKind) {
    	WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
    	workItem.widgetIds = widgetIds;
    	// widgetKind is passed through unchanged alongside the ids.
    	workItem.widgetKind = widgetKind;
    	startUpdateService(context, workItem, WifiWidgetUpdater.WORK_REFRESH_WIFI_WIDGET);
    }

    public static void requestAccessPointsUpdate(Context context) {
    	startUpdateService(context, new WifiWidgetUpdater.WorkItem(), WifiWidgetUpdater.WORK_UPDATE_ACCESS_POINTS);
	}

    public static void requestAllTetherWidgetsUpdate(Context context, int tetherState) {
    	WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
    	// Carries the tether state the caller observed to every tether widget, with no ids set.
    	workItem.tetherState = tetherState;
    	startUpdateService(context, workItem, WifiWidgetUpdater.WORK_REFRESH_ALL_TETHERS);
	}

    /**
     * Unlike requestAllTetherWidgetsUpdate, tetherState is fixed at -1 here and the target ids are
     * given by the caller.
     */
    public static void requestTetherWidgetsUpdate(Context context, int widgetId[]) {
        WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
        workItem.widgetIds = widgetId;
        workItem.tetherState = -1;
        startUpdateService(context, workItem, WifiWidgetUpdater.WORK_REFRESH_TETHER_WIDGET);
    }

    public static void requestBestNetworkWidgetsUpdate(Context context, int widgetId[]) {
        WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
        // Like the tether request but without a tetherState value, so only the ids reach the
        // service.
        workItem.widgetIds = widgetId;
        startUpdateService(context, workItem, WifiWidgetUpdater.WORK_REFRESH_BESTNET_WIDGET);
    }
}

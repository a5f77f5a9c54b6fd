package org.belbevio.WifiManager;

import android.content.Context;
import android.content.Intent;

/**
 * Static helpers that each build a fresh WorkItem, set only the fields their action needs, and
 * hand it to WidgetUpdateService.
 */
public class WidgetUpdater {
    
    public static void requestUpdate(Context context) {
    	startUpdateService(context, new WifiWidgetUpdater.WorkItem(), 34);
    }

    /**
     * Only rssi is set here; widgetIds stays unset.
     */
    public static void requestUpdateForWidget(Context context, int rssi) {
    	WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
    	workItem.rssi = rssi;
    	startUpdateService(context, workItem, 10);
    }

    /**
     * Packs the work item and action into an intent for the update service
     */
    private static void startUpdateService(Context context, WifiWidgetUpdater.WorkItem workItem, int action) {
    	Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
        // The work item must be written into the intent before startService, since the service
        // receives only the intent.
        workItem.writeToIntent(serviceIntent, action);
        context.startService(serviceIntent);
    }

    public static void requestUpdateForWidgets(Context context, int widgetIds[]) {
    	WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
    	workItem.widgetIds = widgetIds;
    	startUpdateService(context, workItem, 22);
    }

    public static void requestUpdateForWidgetsWithMode(
    		Context context, int widgetIds[], int widgetKind) {
    	WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
    	workItem.widgetIds = widgetIds;
    	workItem.widgetKind = widgetKind;
    	startUpdateService(context, workItem, 21);
    }

    public static void requestFullUpdate(Context context) {
    	startUpdateService(context, new WifiWidgetUpdater.WorkItem(), 50);
	}

    public static void requestWidgetReset(Context context, int tetherState) {
    	WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
    	workItem.tetherState = tetherState;
    	startUpdateService(context, workItem, 24);
	}

    /**
     * Unlike requestWidgetReset, tetherState is fixed at -1 here and the target ids are given by
     * the caller.
     */
    public static void requestWidgetsReset(Context context, int widgetId[]) {
        WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
        workItem.widgetIds = widgetId;
        workItem.tetherState = -1;
        startUpdateService(context, workItem, 23);
    }

    public static void requestWidgetsRefresh(Context context, int widgetId[]) {
        WifiWidgetUpdater.WorkItem workItem = new WifiWidgetUpdater.WorkItem();
        workItem.widgetIds = widgetId;
        startUpdateService(context, workItem, 33);
    }
}

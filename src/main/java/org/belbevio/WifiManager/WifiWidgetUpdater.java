/*
 * Runs wifi, tethering and best-network switching, plus widget, notification and saved-network
 * updates, on one background HandlerThread that is created lazily on the first request. The public
 * static methods all go through enqueueWorkItem. It drops still-queued messages of the same kind
 * for toggles and whole-family refreshes, then posts the new one. WorkerCallback routes each
 * message to processWorkerMessage and then handleWorkItem. Errors meant for the user go to a
 * main-looper handler as toasts. When an item carries a Service with a positive startId,
 * stopSelf(startId) runs after the work, even if the work threw.
 */
package org.belbevio.WifiManager;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.belbevio.WifiManager.best.BestNetworkPrefs;
import org.belbevio.WifiManager.best.BestNetworkSwitcher;
import org.belbevio.WifiManager.best.BestNetworkWidget;

public class WifiWidgetUpdater extends HandlerThread {
	private static final String WIDGET_LOG = "WidgetUpdateThread";
	
	/**
	 * Worker codes travel as Message.what and, through WorkItem, as the "what" intent extra, so
	 * all codes here must stay distinct.
	 */
	private static final int WORK_TOGGLE_WIFI		= 0;
	private static final int WORK_TOGGLE_TETHERING	= 1;
	private static final int WORK_ENABLE_WIFI		= 5;
	private static final int WORK_DISABLE_WIFI		= 6;
	private static final int WORK_ENABLE_BESTNET	= 2;
	private static final int WORK_DISABLE_BESTNET	= 3;
	
	/**
	 * Package-visible codes that other classes in this package may place in a WorkItem's what.
	 */
	static final int WORK_REFRESH_WIDGETS 			= 10;
	static final int WORK_REFRESH_WIFI_WIDGET		= 21;
	static final int WORK_REFRESH_AP_STATE_WIDGET	= 22;
	static final int WORK_REFRESH_TETHER_WIDGET	= 23;
	static final int WORK_REFRESH_ALL_TETHERS	= 24;
	static final int WORK_REFRESH_BESTNET_WIDGET	= 33;
	static final int WORK_REFRESH_ALL_BESTNETS		= 34;

	private static final int WORK_REFRESH_NOTIFICATIONS		= 40;
	
	static final int WORK_UPDATE_ACCESS_POINTS		= 50;
	
	/**
	 * The only code the main-looper handler acts on; handleMainMessage ignores anything else.
	 */
	private static final int MAIN_DISPLAY_TOAST		= 22136;
	
	/**
	 * Both handlers are null until the first enqueueWorkItem, which creates them together under
	 * the class lock; they are never replaced after that.
	 */
	private static Handler workerHandler;
	private static Handler mainHandler;
	
	/**
	 * Messages reach dispatchMainMessage and processWorkerMessage only after enqueueWorkItem has
	 * set this.
	 */
	private static WifiWidgetUpdater instance;
	
	/**
	 * Carries one request from an Intent into the worker; service and startId let the worker stop
	 * the service that received the intent once the work ends.
	 */
	static class WorkItem {
		public Service service;
		public int startId;
		
		public int what;
		public int widgetKind;
		public int rssi;
		public int[] widgetIds;
		public int tetherState;
		
		/**
		 * Missing extras default to 0, except tetherState, which defaults to -1;
		 * updateTetherWidgets reads -1 as "query the current AP state". widgetIds may be null, and
		 * the update helpers then skip the work.
		 */
		public static WorkItem fromIntent(Intent intent, Service service, int startId) {
			WorkItem workItem = new WorkItem();
			
			workItem.service = service;
			workItem.startId = startId;
			
			workItem.what = intent.getIntExtra("what", 0);
			workItem.widgetKind = intent.getIntExtra("wifiWidgetKind", 0);
			workItem.rssi = intent.getIntExtra("rssi", 0);
			workItem.widgetIds = intent.getIntArrayExtra("widgetIds");
			workItem.tetherState = intent.getIntExtra("tetherState", -1);
			
			return workItem;
		}
		
		/**
		 * Writes the passed-in what rather than the field, and leaves out service and startId,
		 * which only mean something to the service that receives the intent; the keys match
		 * fromIntent.
		 */
		public void writeToIntent(Intent intent, int what) {
			intent.putExtra("what", what);
			intent.putExtra("wifiWidgetKind", widgetKind);
			intent.putExtra("rssi", rssi);
			intent.putExtra("widgetIds", widgetIds);
			intent.putExtra("tetherState", tetherState);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(super.toString());
			sb.append(", service = ").append(service);
			sb.append(", startId = ").append(startId);
			sb.append(", what = ").append(what);
			sb.append(", kind = ").append(widgetKind);
			sb.append(", rssi = ").append(rssi);
			sb.append(", widgetIds = ").append(Arrays.toString(widgetIds));
			sb.append(", tetherState = ").append(tetherState);
			return sb.toString();
		}
	}

	/**
	 * Holds the application context, so the long-lived thread keeps no reference to the caller's
	 * Activity or Service.
	 */
	private Context mContext;

	private WifiWidgetUpdater(Context context) {
		super("Wifi Widget Updater");
		mContext = context.getApplicationContext();
	}

	/**
	 * Reuses one prefs object, reloading it for each id. The APState is read lazily at the first
	 * id whose prefs load, then reused for the rest and returned so the caller can pass it on.
	 * Example: ap null and ids [5, 7] with prefs only for 7 means one getCurrent call, made at id
	 * 7. With no ids, ap comes back unchanged.
	 */
	private APState updateWifiWidgets(WifiManager wm, WifiWidgetBase prefs,
			int[] widgetIds, AppWidgetManager widgetManager, APState ap, int rssi) {
		if (prefs != null && widgetIds != null && widgetIds.length != 0) {
			CrashLogger.logInfo(WIDGET_LOG, "runWifiWidgetUpdates for %s, state = %s, ids = %s",
					prefs, ap, Arrays.toString(widgetIds));

			for (int id : widgetIds) {
				if (prefs.loadPrefs(mContext, id)) {
					if (ap == null) {
						ap = APState.getCurrent(wm, rssi);
					}
					widgetManager.updateAppWidget(id,
							WifiWidgetProvider.buildRemoteViews(mContext, prefs, ap));
					
					CrashLogger.logInfo(WIDGET_LOG, "runWifiWidgetUpdates, updated widget %d", id);
				}
				else {
					CrashLogger.logInfo(WIDGET_LOG, "runWifiWidgetUpdates, failed to load prefs for %d", id);
				}
			}
		}
		return ap;
	}

	/**
	 * Same lazy-state pattern as updateWifiWidgets, for AP-state widgets.
	 */
	private APState updateApWidgets(WifiManager wm, ApStateWidgetState prefs,
			int[] widgetIds, AppWidgetManager widgetManager, APState ap, int rssi) {
		if (prefs != null && widgetIds != null) {
			for (int id : widgetIds) {
				if (prefs.load(mContext, id)) {
					if (ap == null) {
						ap = APState.getCurrent(wm, rssi);
					}
					widgetManager.updateAppWidget(id,
							ApStateWidget.createViews(mContext, prefs, ap));
				}
			}
		}
		return ap;
	}
	
	/**
	 * Runs on the worker thread and picks a branch by what. Items queued by the toggle,
	 * notification and best-network helpers are null, and their branches never read workItem.
	 */
	private void handleWorkItem(int what, WorkItem workItem) {
		CrashLogger.logInfo(WIDGET_LOG, "handleWorkerThreadMessage: what = %d, workItem = %s",
				what, workItem);
		
		WifiManager wm = WifiUtils.getWifiManager(mContext);
		
		// Acts only from a fully disabled or fully enabled state; while enabling, disabling or
		// unknown, the toggle does nothing. A false return or an exception becomes a toast.
		if (what == WORK_TOGGLE_WIFI) {
			int wifiState = wm.getWifiState();
			String error = null;
			
			try {
				if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
					// The access point is switched off before station wifi is requested.
					WifiApHelper.disableWifiAp(wm);
					
					if (!wm.setWifiEnabled(true)) {
						error = mContext.getString(R.string.error_enabling_wifi);
					}
				}
				else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					if (!wm.setWifiEnabled(false)) {
						error = mContext.getString(R.string.error_disabling_wifi);
					}
				}
			}
			catch (Exception x) {
				// If the exception has no message, error stays null and no toast is shown.
				error = x.getMessage();
			}
			
			if (error != null) {
				postToast(error);
			}
		}
		else if (what == WORK_ENABLE_WIFI) {
			int wifiState = wm.getWifiState();
			
			// No call is made when wifi is already enabled or enabling, so repeated requests do
			// nothing extra.
			if (wifiState != WifiManager.WIFI_STATE_ENABLED &&
				wifiState != WifiManager.WIFI_STATE_ENABLING) {
				wm.setWifiEnabled(true);
			}
		}
		else if (what == WORK_DISABLE_WIFI) {
			int wifiState = wm.getWifiState();
			
			if (wifiState != WifiManager.WIFI_STATE_DISABLED &&
				wifiState != WifiManager.WIFI_STATE_DISABLING) {
				wm.setWifiEnabled(false);
			}
		}
		else if (what == WORK_TOGGLE_TETHERING) {
			// Only results 2 and 4 lead to more work: 2 refreshes every tether widget with that
			// state, 4 shows the toggle error toast, and any other value ends here.
			int tetherState = WifiApHelper.toggleWifiAp(mContext);
			
			if (tetherState == 2) {
				WidgetUpdater.requestAllTetherWidgetsUpdate(mContext, tetherState);
			}
			else if (tetherState == 4) {
				postToast(mContext.getString(R.string.tether_toggle_error));
			}
		}
		else if (what == WORK_ENABLE_BESTNET ||
				 what == WORK_DISABLE_BESTNET) {
			// Both codes share one branch; the switcher is enabled only for WORK_ENABLE_BESTNET.
			BestNetworkSwitcher.getInstance(mContext).setEnabled(what == WORK_ENABLE_BESTNET);
		}
		else if (what == WORK_REFRESH_NOTIFICATIONS) {
			APState ap;
			ap = APState.getCurrent(wm, 0);
			StatusNotifier.updateFromPrefs(mContext, ap);
		}
		else if (what == WORK_REFRESH_WIDGETS) {
			// One APState, read from the item's rssi, serves the notification and all five widget
			// families. Because ap is already non-null, the helpers never read it again.
			int rssi = workItem.rssi;
			
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
			APState ap;
			
			ap = APState.getCurrent(wm, rssi);
			
			/*
			 * Update the status notification
			 */
			StatusNotifier.updateFromPrefs(mContext, ap);
			
			ap = updateWifiWidgets(wm, new WifiWidget_1x1.WidgetPrefs1x1(),
					widgetManager.getAppWidgetIds(new ComponentName(mContext, WifiWidget_1x1.class)),
					widgetManager, ap, rssi);
			ap = updateWifiWidgets(wm, new WifiWidget_2x1.WidgetPrefs2x1(),
					widgetManager.getAppWidgetIds(new ComponentName(mContext, WifiWidget_2x1.class)),
					widgetManager, ap, rssi);
			ap = updateWifiWidgets(wm, new WifiWidget_3x1.WidgetPrefs3x1(),
					widgetManager.getAppWidgetIds(new ComponentName(mContext, WifiWidget_3x1.class)),
					widgetManager, ap, rssi);
			ap = updateWifiWidgets(wm, new WifiWidget_4x1.WidgetPrefs4x1(),
					widgetManager.getAppWidgetIds(new ComponentName(mContext, WifiWidget_4x1.class)),
					widgetManager, ap, rssi);
			// Last family, so the returned state is not needed.
			updateApWidgets(wm, new ApStateWidgetState(),
					widgetManager.getAppWidgetIds(new ComponentName(mContext, ApStateWidget.class)),
					widgetManager, ap, rssi);
		}
		else if (what == WORK_REFRESH_WIFI_WIDGET) {
			WifiWidgetBase prefs = null;
			int rssi = workItem.rssi;
			
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
			
			// If createWidget returns null for this kind, updateWifiWidgets does nothing.
			prefs = WifiWidgetBase.createWidget(workItem.widgetKind);
			// Passing a null state means it is read only if some widget's prefs load.
			updateWifiWidgets(wm, prefs, workItem.widgetIds, widgetManager, null, rssi);
		}
		else if (what == WORK_REFRESH_AP_STATE_WIDGET) {
			ApStateWidgetState prefs = null;
			int rssi = workItem.rssi;
			
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
			
			prefs = new ApStateWidgetState();
			updateApWidgets(wm, prefs, workItem.widgetIds, widgetManager, null, rssi);
		}
		else if (what == WORK_REFRESH_TETHER_WIDGET ||
				what == WORK_REFRESH_ALL_TETHERS) {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
			// A single-widget refresh uses the item's ids. The all-refresh covers every
			// WifiTetherWidget instance.
			int[] widgetIds = what == WORK_REFRESH_TETHER_WIDGET ? 
					workItem.widgetIds :
					widgetManager.getAppWidgetIds(new ComponentName(mContext, WifiTetherWidget.class));
			
			// The item's tetherState is -1 when the intent lacked it, which makes the helper read
			// the live state once.
			updateTetherWidgets(wm,
					new WifiTetherPrefs(), widgetIds, widgetManager,
					workItem.tetherState);
		}
		else if (what == WORK_REFRESH_BESTNET_WIDGET ||
				what == WORK_REFRESH_ALL_BESTNETS) {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
			int[] widgetIds = what == WORK_REFRESH_BESTNET_WIDGET ? 
					workItem.widgetIds : 
					widgetManager.getAppWidgetIds(new ComponentName(mContext, BestNetworkWidget.class));
					
			updateBestNetworkWidgets(wm, new BestNetworkPrefs(), widgetIds, widgetManager);
		}
		else if (what == WORK_UPDATE_ACCESS_POINTS) {
			updateAccessPoints(wm);
		}
		CrashLogger.logInfo(WIDGET_LOG, "handleMessage done");
	}
	
	/**
	 * start() must come before getLooper(), because HandlerThread.getLooper returns null for a
	 * thread that is not alive and otherwise waits until the looper exists.
	 */
	private static void enqueueWorkItem(Context context, int what, WorkItem workItem) {
		synchronized (WifiWidgetUpdater.class) {
			if (instance == null) {
				instance = new WifiWidgetUpdater(context);
				instance.start();
				workerHandler = new Handler(instance.getLooper(), WorkerCallback.INSTANCE);
				mainHandler = new Handler(Looper.getMainLooper(), MainCallback.INSTANCE);
			}
		}
		
		CrashLogger.logInfo(WIDGET_LOG, "enqueueWorkItem: %s", workItem);
		
		// Removing queued messages with the same code means only the newest request runs. Two
		// quick toggleWifi calls, with the first still queued, give a single toggle. Best-network
		// enable and disable clear each other, so the last call wins. A message already running is
		// not affected. Single-widget refreshes, notification refreshes and access-point updates
		// are not coalesced.
		switch (what) {
		case WifiWidgetUpdater.WORK_TOGGLE_WIFI:
		case WifiWidgetUpdater.WORK_ENABLE_WIFI:
		case WifiWidgetUpdater.WORK_TOGGLE_TETHERING:
			workerHandler.removeMessages(what);
			break;

		case WifiWidgetUpdater.WORK_DISABLE_WIFI:
			workerHandler.removeMessages(what);
			break;
		
		case WifiWidgetUpdater.WORK_ENABLE_BESTNET:
		case WifiWidgetUpdater.WORK_DISABLE_BESTNET:
			workerHandler.removeMessages(WifiWidgetUpdater.WORK_ENABLE_BESTNET);
			workerHandler.removeMessages(WifiWidgetUpdater.WORK_DISABLE_BESTNET);
			break;
			
		// Refreshes of all widgets of a kind replace pending ones
		case WifiWidgetUpdater.WORK_REFRESH_WIDGETS:
		case WifiWidgetUpdater.WORK_REFRESH_ALL_TETHERS:
		case WifiWidgetUpdater.WORK_REFRESH_ALL_BESTNETS:
			workerHandler.removeMessages(what);
			break;
		}
		
		workerHandler.sendMessage(workerHandler.obtainMessage(what, workItem));
	}

	/**
	 * Returning true marks the message handled, so Handler does not fall back to its own
	 * handleMessage.
	 */
	private static boolean dispatchMainMessage(Message msg) {
		instance.handleMainMessage(msg);
		return true;
	}
	
    private void postToast(String text) {
    	// Hands the text to the main-looper handler, so the toast is created and shown on the main
    	// thread.
    	mainHandler.sendMessage(mainHandler.obtainMessage(MAIN_DISPLAY_TOAST, text));
    }

	private void showToast(String text) {
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    private void handleMainMessage(Message msg) {
    	if (msg.what == MAIN_DISPLAY_TOAST) {
    		showToast((String) msg.obj);
    	}
    }
    
	/*package*/ static final boolean onMainMessage(Message msg) {
  		// Called by MainCallback on the main thread.
  		return dispatchMainMessage(msg);
  	}

	/*package*/ static final boolean onWorkerMessage(Message msg) {
  		// Called by WorkerCallback on the worker thread.
  		return processWorkerMessage(msg);
  	}

// Toggle requests
	
	public static void toggleWifi(Context context) {
		// A null item means no service is stopped after this work.
		enqueueWorkItem(context, WifiWidgetUpdater.WORK_TOGGLE_WIFI, null);
	}
	
	public static void toggleTethering(Context context) {
		enqueueWorkItem(context, WifiWidgetUpdater.WORK_TOGGLE_TETHERING, null);
	}
	
	public static void enableWifi(Context context) {
		enqueueWorkItem(context, WifiWidgetUpdater.WORK_ENABLE_WIFI, null);
	}
	
	public static void disableWifi(Context context) {
		enqueueWorkItem(context, WifiWidgetUpdater.WORK_DISABLE_WIFI, null);
	}

// Normal refreshes
	
	public static void refreshNotifications(Context context) {
		enqueueWorkItem(context, WifiWidgetUpdater.WORK_REFRESH_NOTIFICATIONS, null);
	}
	
	public static void setBestNetworkEnabled(Context context, boolean enable) {
		enqueueWorkItem(context, enable ? 
				WifiWidgetUpdater.WORK_ENABLE_BESTNET :
				WifiWidgetUpdater.WORK_DISABLE_BESTNET,
				null);
	}

	/**
	 * workItem must be non-null; its what field picks both the coalescing rule and the branch.
	 */
	public static void enqueueWorkItem(Context context, WorkItem workItem) {
		enqueueWorkItem(context, workItem.what, workItem);
	}
	
// AP update
	private void updateAccessPoints(WifiManager wm) {
		// Does nothing when NetworkKeys has no entries. Otherwise it rebuilds an APList from the
		// configured networks and removes from NetworkKeys whatever forgetCycled returns. A null
		// network list from WifiManager skips the rebuild.
		NetworkKeys keys = NetworkKeys.getInstance(mContext);
		Collection<NetworkKeys.NetworkKey> cycled = keys.getEntries();
		
		if (!cycled.isEmpty()) {
			APList apl = new APList(mContext);
			
			List<WifiConfiguration> configs = wm.getConfiguredNetworks();
			if (configs != null) {
				apl.rebuildNetworkList(configs, null, null, null);
				keys.removeEntries(apl.forgetCycled(cycled));
			}
		}
	}

	/**
	 * isOn and wifiState are read lazily at the first id whose prefs load, then reused. Null and
	 * WIFI_STATE_UNKNOWN mean "not read yet", so an UNKNOWN result is read again for the next
	 * widget.
	 */
	private void updateBestNetworkWidgets(WifiManager wm,
			BestNetworkPrefs prefs, int[] widgetIds, AppWidgetManager widgetManager) {

		if (prefs != null && widgetIds != null) {
			Boolean isOn = null;
			int	wifiState = WifiManager.WIFI_STATE_UNKNOWN;
			
			for (int id : widgetIds) {
				if (prefs.loadWidgetPrefs(mContext, id)) {
					if (isOn == null) {
						isOn = BestNetworkSwitcher.getInstance(mContext).isEnabled();
					}
					if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
						wifiState = wm.getWifiState();
					}
					
					widgetManager.updateAppWidget(id, 
							BestNetworkWidget.buildViews(
									mContext, prefs, isOn, wifiState));
				}
			}
		}
	}
	
	/**
	 * A tetherState of -1 is read once from WifiApHelper at the first widget whose prefs load;
	 * every later widget in the loop reuses that value.
	 */
	private void updateTetherWidgets(WifiManager wm,
			WifiTetherPrefs prefs, int[] widgetIds, AppWidgetManager widgetManager,
			int tetherState) {
		
		if (prefs != null && widgetIds != null) {
			for (int id : widgetIds) {
				if (prefs.loadWidgetPrefs(mContext, id)) {
					if (tetherState == -1) {
						tetherState = WifiApHelper.getWifiApStateValue(wm);
					}
					widgetManager.updateAppWidget(id, 
							WifiTetherWidget.buildViews(mContext, 
									prefs, 
									tetherState));
				}
			}
		}
	}
	
	/**
	 * Exceptions are caught and logged, so one failing item does not end the looper thread and
	 * later messages still run.
	 */
	private static boolean processWorkerMessage(Message msg) {
		WorkItem workItem = (WorkItem) msg.obj;
		
		try {
			instance.handleWorkItem(msg.what, workItem);
		}
		catch (Exception x) {
			CrashLogger.logWarning(WIDGET_LOG, "onWorkerThreadMessage", x);
		}
		finally {
			if (workItem != null && workItem.service != null) {
				// stopSelf(int) stops the service only if startId is its latest start request;
				// service is then cleared so the item no longer holds it.
				if (workItem.startId > 0) {
					CrashLogger.logInfo(WIDGET_LOG, "Calling stopSelf for %s", workItem.startId);
					workItem.service.stopSelf(workItem.startId);
				}
				workItem.service = null;
			}
		}
		
		return true;
	}
}

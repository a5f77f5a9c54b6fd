/*
 * Loads the configured Wi-Fi networks and the latest scan results off the main thread and hands
 * both lists to a listener on the main thread. NetworkLoader owns one LoaderThread, a background
 * HandlerThread started in its constructor. load() posts a request to it; the worker queries
 * WifiManager and posts the result back through a handler on the main looper, where the current
 * listener, if any, receives it. Both handlers share one callback and are told apart by message
 * code. stop() clears the listener and asks the worker to quit.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.List;

import org.belbevio.WifiManager.util.VendorLookup;

public class NetworkLoader {
	public interface NetworksListener {
		void onNetworksLoaded(List<WifiConfiguration> configuredNetworks, List<ScanResult> scanResults);
	}
	
	private final WifiManager wifiManager;
	private final LoaderThread worker;
	
	private NetworksListener listener;

	/**
	 * Starts the worker thread at once; with preload true, a preload message is queued before any
	 * load() can run, so it is handled first.
	 */
	public NetworkLoader(Context context, boolean preload, NetworksListener listener) {
		wifiManager = WifiUtils.getWifiManager(context);
		worker = new LoaderThread(this, context, preload);
		this.listener = listener;
	}
	
	/**
	 * A load request still waiting in the worker queue is replaced, so a burst of calls collapses
	 * into one query.
	 */
	public void load() {
		worker.requestLoad(wifiManager);
	}
	
	public void setListener(NetworksListener listener) {
		this.listener = listener;
	}

	/**
	 * Clearing the listener first means a result already posted to the main thread is ignored when
	 * it arrives.
	 */
	public void stop() {
		listener = null;
		worker.requestQuit();
	}

	private static class LoaderThread extends HandlerThread implements Handler.Callback {
		private static final String TAG = "NetworkLoader.Worker";
		
		private static final int WORKER_MSG_PRELOAD		= 0;
		private static final int WORKER_MSG_QUIT		= 10;
		private static final int WORKER_MSG_LOAD		= 1;
		private static final int WORKER_MSG_DELIVER		= 100;
		
		private final NetworkLoader owner;
		
		private final Handler workerHandler;
		private final Handler uiHandler;
		
		private boolean quitRequested;
		
		LoaderThread(NetworkLoader owner, Context context, boolean preload) {
			super("NetworkLoader.Worker", Process.THREAD_PRIORITY_BACKGROUND);
			// start() must come before getLooper(), which returns null for a thread that is not
			// alive and otherwise waits until the looper exists.
			super.start();
			
			this.owner = owner;
			
			Looper workerLooper = getLooper();
			workerHandler = new Handler(workerLooper, this);
			
			Looper uiLooper = Looper.getMainLooper();
			// The same callback serves both loopers, so handleMessage runs on the worker for
			// PRELOAD, LOAD and QUIT and on the main thread for DELIVER.
			uiHandler = new Handler(uiLooper, this);
			
			if (preload) {
				workerHandler.removeMessages(WORKER_MSG_PRELOAD);
				workerHandler.obtainMessage(WORKER_MSG_PRELOAD, context.getApplicationContext()).sendToTarget();
			}
		}
		
		void requestQuit() {
			// The flag keeps repeated stop() calls from queuing more than one quit message.
			if (!quitRequested) {
				workerHandler.sendEmptyMessage(WORKER_MSG_QUIT);
				quitRequested = true;
			}
		}
		
		void requestLoad(WifiManager wifiManager) {
			workerHandler.removeMessages(WORKER_MSG_LOAD);
			workerHandler.obtainMessage(WORKER_MSG_LOAD, wifiManager).sendToTarget();
		}
		
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case WORKER_MSG_PRELOAD: {
				CrashLogger.logInfo(TAG, "preload");
				Context context = (Context) message.obj;
				if (context != null) {
					VendorLookup.ensure(context);
				}
				break;
			}
			
			case WORKER_MSG_LOAD: {
				CrashLogger.logInfo(TAG, "load");
				WifiManager wm = (WifiManager) message.obj;
				if (wm != null) {
					LoadResult result = new LoadResult();
					// Both WifiManager calls run on the worker thread, keeping them off the main
					// thread.
					result.configuredNetworks = wm.getConfiguredNetworks();
					result.scanResults = wm.getScanResults();
					// A result still waiting on the main queue is dropped in favour of this newer
					// one.
					uiHandler.removeMessages(WORKER_MSG_DELIVER);
					uiHandler.obtainMessage(WORKER_MSG_DELIVER, result).sendToTarget();
				}
				break;
			}
			
			case WORKER_MSG_DELIVER: {
				CrashLogger.logInfo(TAG, "deliver");
				LoadResult result = (LoadResult) message.obj;
				if (owner.listener != null) {
					owner.listener.onNetworksLoaded(result.configuredNetworks, result.scanResults);
				}
				break;
			}
			
			case WORKER_MSG_QUIT:
				// quit() stops the worker looper, so later messages sent to workerHandler are not
				// handled.
				quit();
				break;
			}
			return true;
		}

		private static class LoadResult {
			List<WifiConfiguration> configuredNetworks;
			List<ScanResult> scanResults;
		}
	}
}

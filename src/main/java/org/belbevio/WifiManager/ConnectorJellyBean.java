/*
 * Sends connect, disable, forget and save requests to the system Wi-Fi service over an
 * AsyncChannel, and turns the service's asynchronous replies back into listener calls. The
 * constructor gets the service's Messenger from mWfm by reflection and connects the channel
 * synchronously, before any request is sent. If either step fails, the exception is logged and
 * rethrown, so the object is never built. Each request registers an ActionListener and sends the
 * listener's integer token as arg2. When the reply arrives, ResponseHandler runs on the main
 * looper and takes that token back out of the shared map. destroy disconnects the channel.
 */
package org.belbevio.WifiManager;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.android.internal.util.AsyncChannel;
import com.android.internal.util.Protocol;

/*
 * Jelly Bean API, with callbacks.
 */
class ConnectorJellyBean extends ConnectorWithSave {
	private static final String TAG = "ConnectorJellyBean";

	private static final int BASE = Protocol.BASE_WIFI_MANAGER;

	/**
	 * Each request code is followed by its FAILED and SUCCEEDED reply codes, and ResponseHandler
	 * matches incoming replies against these values.
	 */
	private static final int CONNECT_NETWORK = BASE + 1;
	private static final int CONNECT_NETWORK_FAILED = BASE + 2;
	private static final int CONNECT_NETWORK_SUCCEEDED = BASE + 3;
	
	private static final int FORGET_NETWORK = BASE + 4;
	private static final int FORGET_NETWORK_FAILED = BASE + 5;
	private static final int FORGET_NETWORK_SUCCEEDED = BASE + 6;

	private static final int SAVE_NETWORK = BASE + 7;
	private static final int SAVE_NETWORK_FAILED = BASE + 8;
	private static final int SAVE_NETWORK_SUCCEEDED = BASE + 9;

	private static final int DISABLE_NETWORK = BASE + 17;
	private static final int DISABLE_NETWORK_FAILED = BASE + 18;
	private static final int DISABLE_NETWORK_SUCCEEDED = BASE + 19;

	/*
	 * Simple interface listing the methods we use.
	 */
	interface ActionListener {
		public void onSuccess();
		public void onFailure(int reason);
	}
	
	/*
	 * Simple local implementation of ActionListener that forwards to an optional callback.
	 */
	private static class CallbackActionListener implements ActionListener {
		/**
		 * Optional; when it is null, results only reach the log.
		 */
		private final NetworkConnector.ScanStateListener callback;
		
		CallbackActionListener(NetworkConnector.ScanStateListener callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess() {
			CrashLogger.logInfo("MyActionListener", "onSuccess");
			
			if (callback != null) {
				// Success is reported as onScanState(true, 0), while onFailure passes the
				// service's reason code through unchanged.
				callback.onScanState(true, 0);
			}
		}

		@Override
		public void onFailure(int reason) {
			CrashLogger.logInfo("MyActionListener", "onFailure: " + reason);
			
			if (callback != null) {
				callback.onScanState(false, reason);
			}
		}
	};
	
	/*
	 * This class manages the 'listener => token' map.
	 */
	private static class ActionChannel {
		/**
		 * Holds the outstanding requests, keyed by token; an entry lives from register until take
		 * removes it. register and take may run on different threads, so both go through lock.
		 */
		private final SparseArray<ActionListener> pendingListeners = new SparseArray<ActionListener>();
		private final Object lock = new Object();
		/**
		 * Goes up by one for each registration, starting at 0.
		 */
		private int nextToken = 0;
		
		ResponseHandler handler;
		AsyncChannel channel = new AsyncChannel();
		
		ActionChannel(Looper looper) {
			handler = new ResponseHandler(looper);
		}
		
		/**
		 * Returns -1 for a null listener, and take treats -1 as "nothing to call". Otherwise the
		 * listener is stored under a fresh token; for example, the first two registrations return
		 * 0 and 1.
		 */
		int register(ActionListener listener) {
			if (listener == null) return -1;
			synchronized (lock) {
				int token;
				// -1 means "no listener", never hand it out as a token
				while ((token = nextToken++) == -1);
				pendingListeners.put(token, listener);
				return token;
			}
		}
		
		/**
		 * Removes the entry as it reads it, so a listener fires at most once per token; an unknown
		 * token or -1 yields null.
		 */
		ActionListener take(int token) {
			if (token == -1) return null;
			synchronized (lock) {
				ActionListener listener = pendingListeners.get(token);
				pendingListeners.remove(token);
				return listener;
			}
		}
		
		class ResponseHandler extends Handler {
			ResponseHandler(Looper looper) {
				super(looper);
			}
			
			@Override
			public void handleMessage(Message msg) {
				// arg2 carries the request's token back with the reply, and arg1 carries the
				// failure reason.
				ActionListener listener = take(msg.arg2);
				
				switch (msg.what) {
				// Channel status events from connectSync are only logged.
				case AsyncChannel.CMD_CHANNEL_HALF_CONNECTED:
					CrashLogger.logInfo(TAG, "Half connected");
					break;
					
				case AsyncChannel.CMD_CHANNEL_FULLY_CONNECTED:
					CrashLogger.logInfo(TAG, "Fully connected");
					break;
					
				case CONNECT_NETWORK_SUCCEEDED:
				case FORGET_NETWORK_SUCCEEDED:
				case SAVE_NETWORK_SUCCEEDED:
				case DISABLE_NETWORK_SUCCEEDED:
					if (listener != null) {
						listener.onSuccess();
					}
					break;
					
				case CONNECT_NETWORK_FAILED:
				case FORGET_NETWORK_FAILED:
				case SAVE_NETWORK_FAILED:
				case DISABLE_NETWORK_FAILED:
					if (listener != null) {
						listener.onFailure(msg.arg1);
					}
					break;
				}
			}
		}
	}

	/**
	 * Assigned only once the constructor has reached the service, and every request method returns
	 * false while it is absent.
	 */
	private ActionChannel mChannel;
	/**
	 * A shared listener with no callback, used by every request that has no caller-supplied
	 * callback, so those results only reach the log.
	 */
	private final CallbackActionListener mLogOnlyListener = new CallbackActionListener(null);
	
	ConnectorJellyBean(NetworkConnector.ConnectorCallbacks callbacks) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		super(callbacks);

		Method method;
		
		try {
			// android.os.Messenger Wifi::getWifiServiceMessenger ()
			method = WifiManager.class.getDeclaredMethod("getWifiServiceMessenger");
		} catch (Exception e) {
			CrashLogger.logWarning(TAG, "Can't get Jelly Bean Wifi APIs", e);
			// Rethrowing the caught exception keeps its precise checked type, so the constructor's
			// throws clause still covers it.
			throw e;
		}
		
		Messenger messenger;
		
		try {
			messenger = (Messenger) method.invoke(mWfm);
		} catch (Exception e) {
			CrashLogger.logWarning(TAG, "Can't get Jelly Bean Wifi service object", e);
			throw e;
		}

		mChannel = new ActionChannel(mContext.getMainLooper());
		// Blocks until the channel to the service's Messenger is set up; replies and channel
		// events are then delivered to handler on the main looper.
		mChannel.channel.connectSync(mContext, mChannel.handler, messenger);
	}

	@Override
	public void destroy() {
		if (mChannel != null && mChannel.channel != null) {
			mChannel.channel.disconnect();
		}
	}

	@Override
	public boolean connect(int networkId, String ssid) {
		if (mChannel == null || mChannel.channel == null) {
			return false;
		}
		// The scan state is recorded before sending, because the outcome of the request only
		// arrives later.
		mCallbacks.connectorSetScanState(networkId, ssid);
		mChannel.channel.sendMessage(CONNECT_NETWORK, networkId, mChannel.register(mLogOnlyListener));
		return true;
	}

	@Override
	public boolean connect(WifiConfiguration config, String ssid) {
		if (mChannel == null || mChannel.channel == null) {
			return false;
		}
		mCallbacks.connectorSetScanState(config.networkId, ssid);
		// arg1 is -1 because the network is described by config, which travels as the message
		// object, and not by an id.
		mChannel.channel.sendMessage(CONNECT_NETWORK, -1, mChannel.register(mLogOnlyListener), config);
		return true;
	}

	@Override
	public boolean disconnect(int networkId) {
		if (mChannel == null || mChannel.channel == null) {
			return false;
		}

		mChannel.channel.sendMessage(DISABLE_NETWORK, networkId, mChannel.register(mLogOnlyListener));
		return true;
	}

	@Override
	public boolean disconnect(int networkId, NetworkConnector.ScanStateListener callback) {
		if (mChannel == null || mChannel.channel == null) {
			if (callback != null) {
				// Reports failure at once with reason -1, so a caller waiting on the callback
				// still hears back when there is no channel.
				callback.onScanState(false, -1);
			}
			return false;
		}

		// A listener made for this call wraps the caller's callback, so the reply reaches it
		// through onScanState.
		mChannel.channel.sendMessage(DISABLE_NETWORK, networkId, mChannel.register(new CallbackActionListener(callback)));
		return true;
	}

	@Override
	public boolean forget(int netId) {
		if (mChannel == null || mChannel.channel == null) {
			return false;
	   	}

		mChannel.channel.sendMessage(FORGET_NETWORK, netId, mChannel.register(mLogOnlyListener));
		return true;
	}
	
	@Override
	public boolean saveNetwork(WifiConfiguration config) {
		if (mChannel == null || mChannel.channel == null) {
			return false;
	   	}

		mChannel.channel.sendMessage(SAVE_NETWORK, 0, mChannel.register(mLogOnlyListener), config);
		return true;
	}
}

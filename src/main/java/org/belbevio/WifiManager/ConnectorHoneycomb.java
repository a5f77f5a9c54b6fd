/*
 * Connects to, disconnects, forgets and saves Wi-Fi networks, calling the WifiManager methods
 * asyncConnect, connectNetwork and saveNetwork through reflection. The constructor looks up those
 * methods and opens the async channel, handing asyncConnect a Handler whose callback is this
 * object. Until a message with a non-null obj reaches that handler, each connect request is
 * re-posted to it after 100 ms and retried when handled. destroy drops any pending retries, and
 * failures in the constructor are rethrown unchecked.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;

class ConnectorHoneycomb extends ConnectorWithSave implements Handler.Callback {
	private static final String TAG = "ConnectorHoneycomb";
    
    private static final int WHAT_CONNECT = 0;
    
    private Method mWfmAsyncConnect;
    private Method mWfmConnectNetwork;
    private Method mWfmSaveNetwork;
    
    private Handler mApiHandler;
    /**
     * Set once by the first non-connect message with a non-null obj; it decides whether connect
     * calls connectNetwork now or defers.
     */
    private boolean mApiConnected;
    
    ConnectorHoneycomb(NetworkConnector.ConnectorCallbacks callbacks) {
		super(callbacks);
		
		try {
			// Any lookup failure aborts construction, so a built instance always holds all three
			// methods.
			mWfmAsyncConnect = WifiManager.class.getDeclaredMethod("asyncConnect", Context.class, Handler.class);
			mWfmConnectNetwork = WifiManager.class.getDeclaredMethod("connectNetwork", int.class);
			mWfmSaveNetwork = WifiManager.class.getDeclaredMethod("saveNetwork", WifiConfiguration.class);
		} catch (Exception x) {
			Log.e(TAG, "Can't get reflected API 11 methods", x);
			throw sneakyThrow(new Exception(x));
		}
		
		// Handler(Callback) binds to the constructing thread's looper, so handleMessage and
		// deferred connects run on that thread.
		mApiHandler = new Handler(this);
		try {
			mWfmAsyncConnect.invoke(mWfm, mContext, mApiHandler);
		} catch (Exception x) {
			Log.e(TAG, "Error in asyncConnect", x);
			throw sneakyThrow(new Exception(x));
		}
	}
    
    @Override
    public boolean connect(int networkId, String ssid) {
    	// A deferred request still returns true; false only reports a failed connectNetwork call.
    	boolean ok = true;
    	
    	if (mApiConnected) {
    		try {
    			mWfmConnectNetwork.invoke(mWfm, networkId);
    			mCallbacks.connectorSetScanState(networkId, ssid);
    		} catch (Exception x) {
    			Log.e(TAG, "Error connecting", x);
    			ok = false;
    		}
    	}
    	else {
    		// For example, connect(5, "Home") before the channel is ready posts what=0, arg1=5,
    		// obj="Home"; handling it re-enters connect, which repeats every 100 ms until
    		// mApiConnected is true.
    		Message msg = mApiHandler.obtainMessage(WHAT_CONNECT, networkId, 0, ssid);
    		mApiHandler.sendMessageDelayed(msg, 100);
    	}
    	
    	return ok;
    }

    @Override
    public boolean connect(WifiConfiguration config, String ssid) {
		return false;
    }

    @Override
    public boolean disconnect(int netId) {
		return mWfm.disableNetwork(netId);
    }

    @Override
    public boolean disconnect(int netId, ScanStateListener listener) {
		boolean ok = disconnect(netId);
		// The listener receives 0 on success and -1 on failure.
		listener.onScanState(ok, ok ? 0 : -1);
		return ok;
    }

    @Override
	public boolean forget(int netId) {
		boolean ok = false;
		
		if (mWfm.removeNetwork(netId)) {
			// The configuration is saved only after a successful removal, and the result of saving
			// does not affect the return value.
			mWfm.saveConfiguration();
			ok = true;
		}
		
		return ok;
	}
    
	@Override
	public boolean saveNetwork(WifiConfiguration config) {
		boolean ok = true;
		
		try {
    		mWfmSaveNetwork.invoke(mWfm, config);
		} catch (Exception x) {
			Log.e(TAG, "Error saving the network", x);
			ok = false;
		}

		return ok;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A channel message (non-null obj) only sets mApiConnected. A deferred connect, whose obj
		// is its SSID, goes to the switch.
		if (msg.what != WHAT_CONNECT && msg.obj != null) {
			mApiConnected = true;
		}
		else {
			switch (msg.what) {
			case WHAT_CONNECT:
				connect(msg.arg1, (String) msg.obj);
				break;

			default:
				return false;
			}
		}
		return true;
	}

	@Override
	public void destroy() {
		// Only pending deferred connects are removed; the channel opened in the constructor is
		// left as is.
		mApiHandler.removeMessages(WHAT_CONNECT);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased, so this cast checks nothing and the throwable leaves as is; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}

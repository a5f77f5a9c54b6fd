package org.belbevio.WifiManager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public abstract class Connector {
	private static final String TAG = "Connector";
	
    private static final int CONNECT_SCAN_TIMEOUT = 3000;

	/**
	 * On API 11 and up the reflective connector is tried first. If its constructor throws, the
	 * priority connector is used even when it was not requested. Below API 11, the flag alone
	 * chooses between priority and legacy.
	 */
	public static Connector factory(ConnectorCallbacks callbacks, boolean forcePriorityConnector) {
		boolean needPriorityConnector = forcePriorityConnector;
		
		/*
		 * Dynamically query to see whether we can (and should) use the
		 * Honeycomb enhanced API.
		 */
		
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				return new Connector$Honeycomb(callbacks);
			} catch (ConnectorException x) {
				Log.e(TAG, "Can't get API11 methods, falling back on priority connector", x);
				// The fallback ignores forcePriorityConnector, so a failed reflective setup always
				// ends with the priority connector.
				needPriorityConnector = true;
			}
		}
		
		/*
		 * The priority connector keeps priorities distinct, by
		 * raising the priority of the network being connected to
		 * beyond all other networks.
		 */
		
		if (needPriorityConnector) {
			return new Connector$Priority(callbacks);
		}
		
		/*
		 * Otherwise, we use the default (legacy) connector.
		 */
		return new Connector$Legacy(callbacks);
	}

	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= 11;
	}
	
	protected ConnectorCallbacks mCallbacks;
	protected WifiManager mWfm;
	protected Context mContext;
	
	/**
	 * The WifiManager and Context are read from the callbacks once, here. The callbacks must not
	 * be null.
	 */
	protected Connector(ConnectorCallbacks callbacks) {
		mCallbacks = callbacks;
		mWfm = mCallbacks.connectorGetWifiManager();
		mContext = mCallbacks.connectorGetContext();
	}
	
	/**
	 * A list from the callbacks takes precedence. The system's configured networks are read only
	 * when the callbacks return null.
	 */
	protected List getKnownNetworks() {
		List networks = mCallbacks.connectorGetKnownNetworks();
		if (networks == null) {
			networks = mWfm.getConfiguredNetworks();
		}
		return networks;
	}

	public abstract boolean connect(int networkId, String ssid);
	public abstract boolean disconnect(int networkId);
	public abstract boolean forget(APList$Item item);
	public abstract void destroy();

	public abstract IpSettings getDefaultIPAddress(APList$Item item);
	public abstract IpSettings getIPAddress(APList$Item item);
	public abstract boolean canSetIPAddress(APList$Item item);
	public abstract boolean setIPAddress(APList$Item item, IpSettings config);
	public abstract void applyIPAddress(APList$Item item, IpSettings config);
	
	public abstract boolean canSetProxy(APList$Item item);
	public abstract ProxySettings getProxyConfig(APList$Item config);
	public abstract boolean setProxyConfig(APList$Item item, ProxySettings config);
	public abstract void applyProxyConfig(APList$Item item, ProxySettings config);
}

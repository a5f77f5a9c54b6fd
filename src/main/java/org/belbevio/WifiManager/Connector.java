/*
 * Picks and implements a way to join, leave and forget Wi-Fi networks and to read, save and apply
 * per-network static IP and proxy settings. The static factory returns one of three concrete
 * connectors, and all of them share the WifiManager, Context and callbacks fetched once in the
 * base constructor. The API-11 connector resolves hidden WifiManager methods and WifiConfiguration
 * fields by reflection in its constructor, opens an async channel whose reply flips a flag that
 * gates connecting, and caches what it reads on each item. The two older connectors share a base
 * that keeps IP settings per SSID in an IpSettingsStore and applies them system-wide; they differ
 * only in how they raise the chosen network above the others.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses fill in connect, disconnect, forget and destroy plus the IP and proxy operations;
 * get/set/apply are split so a caller saves settings first and then applies them as a separate
 * step.
 */
public abstract class Connector {
	private static final String TAG = "Connector";
	
    /**
     * Passed with the SSID to connectorStartScan after a successful enable, by both the Legacy and
     * the Priority connector.
     */
    private static final int CONNECT_SCAN_TIMEOUT = 3000;

	/**
	 * On API 11 and up the Honeycomb connector is tried first; a ConnectorException from its
	 * reflection lookups or asyncConnect falls through to Priority. Below API 11 the flag alone
	 * decides: API 10 with false gives Legacy, API 10 with true gives Priority, API 15 with failed
	 * reflection gives Priority whatever the flag says.
	 */
	public static Connector factory(ConnectorCallbacks callbacks, boolean forcePriorityConnector) {
		boolean needPriorityConnector = forcePriorityConnector;
		
		/*
		 * Dynamically query to see whether we can (and should) use the
		 * Honeycomb enhanced API.
		 */
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				return new Honeycomb(callbacks);
			} catch (ConnectorException x) {
				Log.e(TAG, "Can't get API11 methods, falling back on priority connector", x);
				// Set here so the fallback lands on Priority even when the caller passed false.
				needPriorityConnector = true;
			}
		}
		
		/*
		 * The priority connector keeps priorities distinct, by
		 * raising the priority of the network being connected to
		 * beyond all other networks.
		 */
		
		if (needPriorityConnector) {
			return new Priority(callbacks);
		}
		
		/*
		 * Otherwise, we use the default (legacy) connector.
		 */
		return new Legacy(callbacks);
	}

	/**
	 * Same version test as the factory, but true does not mean the factory returned a Honeycomb
	 * connector, since that one can fall back to Priority.
	 */
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	protected ConnectorCallbacks mCallbacks;
	protected WifiManager mWfm;
	protected Context mContext;
	
	/**
	 * The callbacks are dereferenced at once, so they must be non-null; the manager and context
	 * are read only here and kept for the connector's lifetime.
	 */
	protected Connector(ConnectorCallbacks callbacks) {
		mCallbacks = callbacks;
		mWfm = mCallbacks.connectorGetWifiManager();
		mContext = mCallbacks.connectorGetContext();
	}
	
	/**
	 * The callback's list wins and WifiManager is queried only when the callback returns null.
	 * Priority.renumberPriorities sorts the returned list in place, so its order can change after
	 * a connect.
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

	/**
	 * For Honeycomb, set writes into the system network configuration and apply only reconnects;
	 * for the pre-11 connectors, set writes the SSID-keyed store and apply changes system
	 * settings.
	 */
	public abstract IpSettings getDefaultIPAddress(APList$Item item);
	public abstract IpSettings getIPAddress(APList$Item item);
	public abstract boolean canSetIPAddress(APList$Item item);
	public abstract boolean setIPAddress(APList$Item item, IpSettings config);
	public abstract void applyIPAddress(APList$Item item, IpSettings config);
	
	public abstract boolean canSetProxy(APList$Item item);
	public abstract ProxySettings getProxyConfig(APList$Item config);
	public abstract boolean setProxyConfig(APList$Item item, ProxySettings config);
	public abstract void applyProxyConfig(APList$Item item, ProxySettings config);

	/*
	 * Enhanced connector for Honeycomb, using hidden API methods
	 * through reflection.
	 */
	static final class Honeycomb extends Connector implements Handler.Callback {
		// Hidden WifiManager API methods
		private Method mWfmAsyncConnect;
		private Method mWfmConnectNetwork;
		private Method mWfmSaveNetwork;
	
		// Enum type of WifiConfiguration.ipAssignment
		private Class mWfcIpAssignmentClass;
		/**
		 * Filled from the field's enum type; STATIC and DHCP are matched by name ignoring case,
		 * and either stays null if no constant has that name.
		 */
		private Enum[] mWfcIpAssignmentEnums;
		private Enum mWfcIpAssignmentDynamic;
		private Enum mWfcIpAssignmentStatic;
		private Field mWfcIpAssignmentField;
	
		// Enum type of WifiConfiguration.proxySettings
		private Class mWfcProxySettingsClass;
		/**
		 * NONE and STATIC are matched the same way as the IP assignment constants; either stays
		 * null without a match.
		 */
		private Enum[] mWfcProxySettingsEnums;
		private Enum mWfcProxySettingsNone;
		private Enum mWfcProxySettingsStatic;
		private Field mWfcProxySettingsField;
	
		// API class android.net.LinkAddress
		private Class mLinkAddressClass;
		private Constructor mLinkAddressConstructor_InetAddress_int;
		private Method mLinkAddressGetAddress;
		private Method mLinkAddressGetNetworkPrefixLength;
	
		// API class android.net.ProxyProperties
		private Class mProxyPropertiesClass;
		private Constructor mProxyPropertiesConstructor_host_port_exclude;
		private Method mProxyPropertiesGetHost;
		private Method mProxyPropertiesGetPort;
		private Method mProxyPropertiesGetExclusionList;
	
		// Type of WifiConfiguration.linkProperties
		private Class mLinkPropertiesClass;
		private Constructor mLinkPropertiesConstructor_void;
		private Method mLinkPropertiesAddLinkAddress;
		private Method mLinkPropertiesGetLinkAddresses;
		private Method mLinkPropertiesAddDns;
		private Method mLinkPropertiesGetDnses;
		private Method mLinkPropertiesSetHttpProxy;
		private Method mLinkPropertiesGetHttpProxy;
		private Method mLinkPropertiesAddGateway;
		private Method mLinkPropertiesGetGateways;
	
		// API class android.net.RouteInfo
		private Class mRouteInfoClass;
		private Constructor mRouteInfoConstructor_InetAddress;
		private Method mRouteInfoGetGateway;
	
		/**
		 * After a successful constructor exactly one pair is non-null: the gateway methods up to
		 * API 13, the RouteInfo and route methods above it. setIPAddress and
		 * getAddressFromLinkProps branch on which pair is set.
		 */
		private Method mLinkPropertiesAddRoute;
		private Method mLinkPropertiesGetRoutes;
	
		// android.net.wifi.WifiConfiguration
		private Field mWfcLinkPropertiesField;

		// Our monitor handler
		private Handler mApiHandler;
		/**
		 * Written only by handleMessage when the async channel reports back; until then connect
		 * defers through WHAT_CONNECT messages.
		 */
		private boolean mApiConnected;
	
		/**
		 * Message code for a deferred connect; arg1 carries the network id.
		 */
		private static final int WHAT_CONNECT = 0;

		/**
		 * Any missing class, method or field, or a getEnumConstants that returns null for a
		 * non-enum type, throws inside the try and is rethrown as ConnectorException, which the
		 * factory catches. getDeclaredMethod only sees members declared on that exact class, not
		 * inherited ones.
		 */
		Honeycomb(ConnectorCallbacks callbacks) throws ConnectorException {
			super(callbacks);
		
			try {
				// android.net.wifi.WifiManager
				mWfmAsyncConnect = WifiManager.class.getDeclaredMethod(
						"asyncConnect", new Class[] { Context.class, Handler.class });
				mWfmConnectNetwork = WifiManager.class.getDeclaredMethod(
						"connectNetwork", new Class[] { int.class });
				mWfmSaveNetwork = WifiManager.class.getDeclaredMethod(
						"saveNetwork", new Class[] { WifiConfiguration.class });
			
				// android.net.wifi.WifiConfiguration
				mWfcIpAssignmentField = WifiConfiguration.class.getDeclaredField(
						"ipAssignment");
				mWfcIpAssignmentClass = mWfcIpAssignmentField.getType();
				mWfcIpAssignmentEnums = (Enum[]) mWfcIpAssignmentClass.getEnumConstants();
			
				for (Enum e : mWfcIpAssignmentEnums) {
					String s = e.name();
				
					if (s.equalsIgnoreCase("STATIC")) {
						mWfcIpAssignmentStatic = e;
					}
					else if (s.equalsIgnoreCase("DHCP")) {
						mWfcIpAssignmentDynamic = e;
					}
				}
			
				// android.net.wifi.WifiConfiguration
				mWfcProxySettingsField = WifiConfiguration.class.getDeclaredField(
						"proxySettings");
				mWfcProxySettingsClass = mWfcProxySettingsField.getType();
				mWfcProxySettingsEnums = (Enum[]) mWfcProxySettingsClass.getEnumConstants();
			
				for (Enum e : mWfcProxySettingsEnums) {
					String s = e.name();
				
					if (s.equalsIgnoreCase("NONE")) {
						mWfcProxySettingsNone = e;
					}
					else if (s.equalsIgnoreCase("STATIC")) {
						mWfcProxySettingsStatic = e;
					}
				}
			
				// android.net.LinkAddress
				mLinkAddressClass = Class.forName("android.net.LinkAddress");
				mLinkAddressConstructor_InetAddress_int = mLinkAddressClass.getConstructor(
						new Class[] { InetAddress.class, int.class });
				mLinkAddressGetAddress = mLinkAddressClass.getDeclaredMethod(
						"getAddress", new Class[] { });
				mLinkAddressGetNetworkPrefixLength = mLinkAddressClass.getDeclaredMethod(
						"getNetworkPrefixLength", new Class[] { });
			
				// android.net.ProxyProperties
				mProxyPropertiesClass = Class.forName("android.net.ProxyProperties");
				mProxyPropertiesConstructor_host_port_exclude = mProxyPropertiesClass.getConstructor(
						new Class[] { String.class, int.class, String.class });
				mProxyPropertiesGetHost = mProxyPropertiesClass.getDeclaredMethod(
						"getHost", new Class[] { });
				mProxyPropertiesGetPort = mProxyPropertiesClass.getDeclaredMethod(
						"getPort", new Class[] { });
				mProxyPropertiesGetExclusionList = mProxyPropertiesClass.getDeclaredMethod(
						"getExclusionList", new Class[] { });
			
				// WifiConfiguration.linkProperties and its type
				mWfcLinkPropertiesField = WifiConfiguration.class.getDeclaredField(
						"linkProperties");
			
				mLinkPropertiesClass = mWfcLinkPropertiesField.getType();
				mLinkPropertiesConstructor_void = mLinkPropertiesClass.getConstructor(new Class[] { });
				mLinkPropertiesAddLinkAddress = mLinkPropertiesClass.getDeclaredMethod(
						"addLinkAddress", new Class[] { mLinkAddressClass });
				mLinkPropertiesGetLinkAddresses = mLinkPropertiesClass.getDeclaredMethod(
						"getLinkAddresses", new Class[] { });
				mLinkPropertiesAddDns = mLinkPropertiesClass.getDeclaredMethod(
						"addDns", new Class[] { InetAddress.class });
				mLinkPropertiesGetDnses = mLinkPropertiesClass.getDeclaredMethod(
						"getDnses", new Class[] { });
    	
				mLinkPropertiesSetHttpProxy = mLinkPropertiesClass.getDeclaredMethod(
						"setHttpProxy", new Class[] { mProxyPropertiesClass });
				mLinkPropertiesGetHttpProxy = mLinkPropertiesClass.getDeclaredMethod(
						"getHttpProxy", new Class[] { });
			
				// Up to API 13 the link properties hold gateways instead of routes
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
					mLinkPropertiesAddGateway = mLinkPropertiesClass.getDeclaredMethod(
							"addGateway", new Class[] { InetAddress.class });
					mLinkPropertiesGetGateways = mLinkPropertiesClass.getDeclaredMethod(
							"getGateways", new Class[] { });
				}
				else {
					// android.net.RouteInfo
					mRouteInfoClass = Class.forName("android.net.RouteInfo");
					// getDeclaredConstructor is used here, unlike the other lookups, so a
					// constructor that is not public is also found.
					mRouteInfoConstructor_InetAddress = mRouteInfoClass.getDeclaredConstructor(
							new Class[] { InetAddress.class });
					mRouteInfoGetGateway = mRouteInfoClass.getDeclaredMethod(
							"getGateway", new Class[] { });
							
					// link properties routes
					mLinkPropertiesAddRoute = mLinkPropertiesClass.getDeclaredMethod(
							"addRoute", new Class[] { mRouteInfoClass });
					mLinkPropertiesGetRoutes = mLinkPropertiesClass.getDeclaredMethod(
							"getRoutes", new Class[] { });
				}
			}
	    	catch (Exception x) {
	    		Log.e("Connector", "Can't get reflected API 11", x);
	    		// Wrapping every failure in one type lets the factory handle all of them with a
	    		// single catch.
	    		throw new ConnectorException(this, x);
	    	}
    	
			// Bind to the service; the handler is told when the channel is connected
	    	mApiHandler = new Handler(this);
    	
			try {
				// The reply to asyncConnect is delivered to mApiHandler and so reaches
				// handleMessage on the thread whose Looper the handler was bound to.
				// Handler(Callback) binds to the current thread's Looper, so this constructor must
				// run on a thread that has one.
				mWfmAsyncConnect.invoke(mWfm, mContext, mApiHandler);
			}
			catch (Exception x) {
				Log.e("Connector", "Error in asyncConnect", x);
	    		throw new ConnectorException(this, x);
			}
		}
		
		@Override
		public final boolean connect(int networkId, String ssid) {
			// With the channel up, connectNetwork is invoked directly and the SSID is handed to
			// connectorSetScanState. Otherwise the id is posted back 100 ms later and true is
			// returned without knowing the outcome; each retry comes from handleMessage with a
			// null SSID. Example: if the channel connects at 250 ms, tries at 100 and 200 ms
			// requeue, and the one at 300 ms invokes connectNetwork.
			if (mApiConnected) {
				try {
					mWfmConnectNetwork.invoke(mWfm, networkId);
					mCallbacks.connectorSetScanState(ssid);
					return true;
				}
				catch (Exception x) {
					Log.e("Connector", "Error connecting", x);
					return false;
				}
			}
			else {
				Message msg = mApiHandler.obtainMessage(WHAT_CONNECT, networkId, 0);
				mApiHandler.sendMessageDelayed(msg, 100);
				return true;
			}
		}
	
		@Override
		public final boolean disconnect(int networkId) {
			// Only disables the network; unlike Legacy.disconnect, no saveConfiguration follows.
			return mWfm.disableNetwork(networkId);
		}
	
		@Override
		public final boolean forget(APList$Item item) {
			boolean rc = false;
		
			// saveConfiguration runs only when the removal succeeded, and the result reports that
			// removal.
			if (mWfm.removeNetwork(item.networkId)) {
				mWfm.saveConfiguration();
				rc = true;
			}
		
			return rc;
		}
	
		@Override
		public final void destroy() {
			// Drops any queued WHAT_CONNECT, which also ends the 100 ms retry loop in connect.
			mApiHandler.removeMessages(WHAT_CONNECT);
		}
	
		@Override
		public final boolean handleMessage(Message msg) {
			if (msg.obj != null) {
				/*
				 * Any non-null object means the async channel
				 * is connected.
				 */
			
				mApiConnected = true;
				return true;
			}
		
			// Messages with a null obj reach here; only WHAT_CONNECT is consumed, and returning
			// false lets the Handler fall back to its own handling.
			switch (msg.what) {
				case WHAT_CONNECT:
					connect(msg.arg1, null);
					return true;
			}
		
			return false;
		}
	
		/**
		 * Drops the current connection and rejoins the item's network by id; failures are only
		 * logged, and unlike connect it does not check mApiConnected first.
		 */
		private void reconnect(APList$Item item) {
	    	mWfm.disconnect();
    	
			try {
				mWfmConnectNetwork.invoke(mWfm, item.networkId);
				mCallbacks.connectorSetScanState(item.ssid);
			}
			catch (Exception x) {
				Log.e("Connector", "Error reconnecting", x);
			}
		}
	
		@Override
		public final IpSettings getDefaultIPAddress(APList$Item item) {
			return null;
		}
	
		@Override
		public final IpSettings getIPAddress(APList$Item item) {
			// Unknown networks get null. Otherwise the result is DEFAULT unless the saved
			// assignment is STATIC with non-null link properties that yield valid settings; a
			// reflection error also leaves DEFAULT. Whatever is found is cached, so a DHCP network
			// caches DEFAULT and later calls skip reflection until setIPAddress clears the cache.
			if (!item.known) {
				return null;
			}
		
			if (item.cachedIp != null) {
				return item.cachedIp;
			}
		
			IpSettings config = IpSettings.DEFAULT;
			WifiConfiguration wfc = item.wifiConfig;
		
			if (wfc != null) {
				try {
					Object linkprops = null;
					IpSettings fromLinkProps = null;
				
					// The && chain short-circuits, so link properties are read only for a STATIC
					// assignment; enum constants are singletons, so == compares them correctly.
					if (mWfcIpAssignmentField.get(wfc) == mWfcIpAssignmentStatic &&
							(linkprops = mWfcLinkPropertiesField.get(wfc)) != null &&
							(fromLinkProps = getAddressFromLinkProps(linkprops)) != null &&
							fromLinkProps.isValid()) {
						config = fromLinkProps;
					}
				}
				catch (Exception x) {
					Log.e("Connector", "Error getting ip assignment info", x);
				}
			}
		
			item.cachedIp = config;
			return config;
		}
	
		@Override
		public final boolean canSetIPAddress(APList$Item item) {
			if (!item.known) {
				Toaster.show(mContext, R.string.advanced_options_hc_known_first);
				return false;
			}
		
			return true;
		}

		@Override
		public final boolean setIPAddress(APList$Item item, IpSettings config) {
			/*
			 * The cached value is dropped first, so after a failure
			 * the next "get" asks the system again.
			 */
		
			item.cachedIp = null;
		
			// A fresh configuration carrying only the network id, the IP assignment and new link
			// properties is what saveNetwork receives.
			WifiConfiguration wfc = new WifiConfiguration();
		
			wfc.networkId = item.networkId;
		
			try {
				Object linkprops = mLinkPropertiesConstructor_void.newInstance((Object[]) null);
		
	    		// Null and the DEFAULT instance both mean DHCP; the test is by reference, not by
	    		// content.
	    		if (config != null && config != IpSettings.DEFAULT) {
	    			mWfcIpAssignmentField.set(wfc, mWfcIpAssignmentStatic);
    			
	    			InetAddress address = IpSettings.toInetAddress(config.address);
	    			InetAddress gateway = IpSettings.toInetAddress(config.gateway);
	    			InetAddress dns1 = IpSettings.toInetAddress(config.dns1);
	    			InetAddress dns2 = IpSettings.toInetAddress(config.dns2);
    			
	    			// Returns false before anything is saved when the address, gateway or first
	    			// DNS comes back null; the second DNS may be null. cachedIp was already
	    			// cleared, so the next read goes back to the system.
	    			if (address == null || gateway == null || dns1 == null) {
	    				return false;
	    			}
    			
	    			int prefixlen = config.getPrefixLength();
    			
	    			Object linkaddr = mLinkAddressConstructor_InetAddress_int.newInstance(address, prefixlen);
    			
	    			mLinkPropertiesAddLinkAddress.invoke(linkprops, linkaddr);
	    			mLinkPropertiesAddDns.invoke(linkprops, dns1);
    			
	    			if (dns2 != null) {
	        			mLinkPropertiesAddDns.invoke(linkprops, dns2);
	    			}
    			
	    			// Up to API 13 the gateway is added directly; above it, it is wrapped in a
	    			// RouteInfo and added as a route.
	    			if (mLinkPropertiesAddGateway != null) {
	        			mLinkPropertiesAddGateway.invoke(linkprops, gateway);
	    			}
	    			else if (mLinkPropertiesAddRoute != null) {
	    				Object routeinfo = mRouteInfoConstructor_InetAddress.newInstance(gateway);
	    				mLinkPropertiesAddRoute.invoke(linkprops, routeinfo);
	    			}
	    		}
	    		else {
	    			mWfcIpAssignmentField.set(wfc, mWfcIpAssignmentDynamic);
	    		}
    		
	    		// Set in both branches; the DHCP branch stores an empty LinkProperties.
	    		mWfcLinkPropertiesField.set(wfc, linkprops);
	    		mWfmSaveNetwork.invoke(mWfm, wfc);
    		
	    		// Reached only if saveNetwork returned without throwing, so the cache never holds
	    		// settings that failed to save.
	    		item.cachedIp = IpSettings.copyOf(config);
    		
				return true;
			}
			catch (Exception x) {
				Log.e("Connector", "Error setting IP address", x);
				return false;
			}
		}

		@Override
		public final void applyIPAddress(APList$Item item, IpSettings config) {
			// The config argument is not used; the settings come from an earlier setIPAddress
			// call, and this only drops and rejoins the network.
			reconnect(item);
		}
	
		@Override
		public final boolean canSetProxy(APList$Item item) {
			// Like canSetIPAddress, a network must already be known, and the user is told so by a
			// toast when it is not.
			if (!item.known) {
				Toaster.show(mContext, R.string.advanced_options_hc_known_first);
				return false;
			}
		
			return true;
		}
	
		@Override
		public final ProxySettings getProxyConfig(APList$Item item) {
			// Mirrors getIPAddress: null for unknown networks, the cached value when present, else
			// DEFAULT unless the proxy mode is STATIC with valid link properties, and the result
			// is cached.
			if (!item.known) {
				return null;
			}
		
			if (item.cachedProxy != null) {
				return item.cachedProxy;
			}
		
			ProxySettings config = ProxySettings.DEFAULT;
			WifiConfiguration wfc = item.wifiConfig;
		
			if (wfc != null) {
				try {
					Object linkprops = null;
					ProxySettings fromLinkProps = null;
				
					if (mWfcProxySettingsField.get(wfc) == mWfcProxySettingsStatic &&
							(linkprops = mWfcLinkPropertiesField.get(wfc)) != null &&
							(fromLinkProps = getProxyFromLinkProps(linkprops)) != null &&
							fromLinkProps.isValid()) {
						config = fromLinkProps;
					}
				}
				catch (Exception x) {
					Log.e("Connector", "Error getting proxy info", x);
				}
			}
		
			item.cachedProxy = config;
			return config;
		}

		@Override
		public final boolean setProxyConfig(APList$Item item, ProxySettings config) {
			// Unlike setIPAddress, cachedProxy is left as it is until a save succeeds, so a false
			// return keeps the earlier cached value.
			WifiConfiguration wfc = new WifiConfiguration();
		
			wfc.networkId = item.networkId;
		
			try {
				Object linkprops = mLinkPropertiesConstructor_void.newInstance((Object[]) null);
			
	    		if (config != null && config != ProxySettings.DEFAULT) {
	    			mWfcProxySettingsField.set(wfc, mWfcProxySettingsStatic);
    			
	    			// Needs a non-empty host and a non-zero port; the port range is not checked. A
	    			// null exclusion list is passed as an empty string.
	    			if (TextUtils.isEmpty(config.host) || config.port == 0) {
	    				return false;
	    			}
    			
	    			Object linkproxy = mProxyPropertiesConstructor_host_port_exclude.newInstance(
	    					config.host, config.port,
	    					(config.exclusionList != null) ? config.exclusionList : "");
    			
	    			mLinkPropertiesSetHttpProxy.invoke(linkprops, linkproxy);
	    		}
	    		else {
	    			// Null or the DEFAULT instance turns the proxy off, with an empty
	    			// LinkProperties stored.
	    			mWfcProxySettingsField.set(wfc, mWfcProxySettingsNone);
	    		}
    		
	    		mWfcLinkPropertiesField.set(wfc, linkprops);
	    		mWfmSaveNetwork.invoke(mWfm, wfc);

	    		item.cachedProxy = ProxySettings.copyOf(config);
    		
				return true;
			}
			catch (Exception x) {
				Log.e("Connector", "Error setting proxy config", x);
				return false;
			}
		}

		@Override
		public final void applyProxyConfig(APList$Item item, ProxySettings config) {
			// As with applyIPAddress, the config is unused and the network is rejoined to pick up
			// the saved proxy.
			reconnect(item);
		}
	
		/**
		 * Takes only the first link address with its prefix length, the first two DNS servers, and
		 * the first gateway, either from the gateway list or from the first route's gateway.
		 * Anything absent stays unset, and the caller's isValid check decides whether the result
		 * is used. Example: two link addresses and three DNS servers give the first address plus
		 * dns1 and dns2.
		 */
		private IpSettings getAddressFromLinkProps(Object linkprops) throws IllegalAccessException, InvocationTargetException {
			IpSettings us = new IpSettings();
		
			// LinkProperties
			Collection linkaddrs = (Collection) mLinkPropertiesGetLinkAddresses.invoke(linkprops);
			Collection dnses = (Collection) mLinkPropertiesGetDnses.invoke(linkprops);
		
			Iterator iter = linkaddrs.iterator();
		
			if (iter.hasNext()) {
				// android.net.LinkAddress
				Object linkaddr = iter.next();
				InetAddress inetaddr = (InetAddress) mLinkAddressGetAddress.invoke(linkaddr);
				int prefixlen = (Integer) mLinkAddressGetNetworkPrefixLength.invoke(linkaddr);
			
				us.address = IpSettings.toText(inetaddr);
				us.prefixLength = IpSettings.toText(prefixlen);
			}
		
			iter = dnses.iterator();
			if (iter.hasNext()) {
				us.dns1 = IpSettings.toText((InetAddress) iter.next());
			}
			if (iter.hasNext()) {
				us.dns2 = IpSettings.toText((InetAddress) iter.next());
			}
		
			if (mLinkPropertiesGetGateways != null) {
				Collection gateways = (Collection) mLinkPropertiesGetGateways.invoke(linkprops);
				iter = gateways.iterator();
			
				if (iter.hasNext()) {
					us.gateway = IpSettings.toText((InetAddress) iter.next());
				}
			}
			else if (mLinkPropertiesGetRoutes != null) {
				Collection routes = (Collection) mLinkPropertiesGetRoutes.invoke(linkprops);
				iter = routes.iterator();
			
				if (iter.hasNext()) {
					Object routeinfo = iter.next();
					us.gateway = IpSettings.toText((InetAddress) mRouteInfoGetGateway.invoke(routeinfo));
				}
			}
		
			return us;
		}

		/**
		 * Copies host, port and exclusion list from the link properties' HTTP proxy object; the
		 * caller applies isValid to the result.
		 */
		private ProxySettings getProxyFromLinkProps(Object linkprops) throws IllegalAccessException, InvocationTargetException {
			ProxySettings us = new ProxySettings();
		
			// LinkProperties
			Object linkproxy = mLinkPropertiesGetHttpProxy.invoke(linkprops);
		
			us.host = (String) mProxyPropertiesGetHost.invoke(linkproxy);
			us.port = (Integer) mProxyPropertiesGetPort.invoke(linkproxy);
			us.exclusionList = (String) mProxyPropertiesGetExclusionList.invoke(linkproxy);

			return us;
		}
	}

	/**
	 * IP settings are keyed by SSID in IpSettingsStore, not by network id, and apply changes
	 * system settings. Proxy is unsupported: canSetProxy is false, get returns null, set returns
	 * true without storing, and apply does nothing.
	 */
	static abstract class PreHoneycomb extends Connector {
		PreHoneycomb(ConnectorCallbacks callbacks) {
			super(callbacks);
		}

		@Override
		public IpSettings getDefaultIPAddress(APList$Item item) {
			return IpSettings.fromSystem(mContext, false);
		}

		@Override
		public IpSettings getIPAddress(APList$Item item) {
	    	IpSettingsStore store = IpSettingsStore.get(mContext);
	    	IpSettings ip = store.load(item.ssid);
	    	// An SSID with no stored entry reads as DEFAULT.
	    	return ip != null ? ip : IpSettings.DEFAULT;
		}
	
		@Override
		public boolean canSetIPAddress(APList$Item item) {
			return true;
		}

		@Override
		public boolean setIPAddress(APList$Item item, IpSettings ip) {
	    	IpSettingsStore store = IpSettingsStore.get(mContext);
	    	String ssid = item.ssid;
		
	    	// A store entry is written on every call; null and the DEFAULT instance are both saved
	    	// as DEFAULT, and the result is always true.
	    	if (ip != null && ip != IpSettings.DEFAULT) {
	    		store.save(ssid, ip);
	    	}
	    	else {
	    		store.save(ssid, IpSettings.DEFAULT);
	    	}
    	
			return true;
		}

		@Override
		public void applyIPAddress(APList$Item item, IpSettings ip) {
			// The item is not used: non-default settings go to applySystem and anything else
			// resets the system settings.
			if (ip != null && ip != IpSettings.DEFAULT) {
				ip.applySystem(mContext);
			}
			else {
				IpSettings.resetSystem(mContext);
			}
		}
	
		@Override
		public boolean canSetProxy(APList$Item item) {
			return false;
		}
	
		@Override
		public ProxySettings getProxyConfig(APList$Item item) {
			return null;
		}

		@Override
		public boolean setProxyConfig(APList$Item item, ProxySettings config) {
			return true;
		}

		@Override
		public void applyProxyConfig(APList$Item item, ProxySettings config) {
		}
	}

	/*
	 * Legacy connector: enables the network and saves the configuration,
	 * used below API 11 unless the priority connector is requested.
	 */
	static final class Legacy extends PreHoneycomb {
		Legacy(ConnectorCallbacks callbacks) {
			super(callbacks);
		}
	
		@Override
		public final boolean connect(int networkId, String ssid) {
			// Passing true to enableNetwork asks WifiManager to disable the other networks while
			// joining this one; the configuration is saved and a scan started only if that call
			// succeeds.
			if (mWfm.enableNetwork(networkId, true)) {
				mWfm.saveConfiguration();
		        mCallbacks.connectorStartScan(ssid, CONNECT_SCAN_TIMEOUT);
		        return true;
			}
		
			return false;
		}
	
		@Override
		public final boolean disconnect(int networkId) {
			// The configuration is saved only when disabling succeeded.
			if (mWfm.disableNetwork(networkId)) {
				mWfm.saveConfiguration();
				return true;
			}
		
			return false;
		}
	
		@Override
		public final boolean forget(APList$Item item) {
			if (mWfm.removeNetwork(item.networkId)) {
				mWfm.saveConfiguration();
				return true;
			}
		
			return false;
		}
	
		@Override
		public final void destroy() {
		}
	}

	/*
	 * Priority connector: raises the priority of the network being
	 * connected to above all other known networks, and renumbers the
	 * others once the priority would exceed MAX_PRIORITY.
	 */
	static final class Priority extends PreHoneycomb {
		/**
		 * Once the next priority would pass this value, every other known network is renumbered
		 * from 1.
		 */
		private static final int MAX_PRIORITY = 100000;
	
		Priority(ConnectorCallbacks callbacks) {
			super(callbacks);
		}
	
		@Override
		public final boolean connect(int networkId, String ssid) {
			// The new priority is one above the highest priority of the other networks. Example:
			// others at 3 and 7 with the target at 9 gives 8, so the target's own old value does
			// not count; others topping out at 100000 give 100001, which triggers renumbering.
			List<WifiConfiguration> networks = getKnownNetworks();
	        int nextPriority = 0;
	        boolean rc = false;
        
	        for (WifiConfiguration config : networks) {
	        	if (config.networkId != networkId) {
	        		nextPriority = Math.max(nextPriority, config.priority);
	        	}
	        }
        
	        nextPriority++;
        
	        if (nextPriority > MAX_PRIORITY) {
	        	nextPriority = renumberPriorities(networks, networkId);
	        }
        
	        // Only networkId and priority are set on this partial configuration, and the result of
	        // updateNetwork is not checked.
	        WifiConfiguration updateConfig = new WifiConfiguration();
        
	        updateConfig.networkId = networkId;
	        updateConfig.priority = nextPriority;
        
	        mWfm.updateNetwork(updateConfig);
	        Log.i("Connector", String.format("New priority for network [%s, %d] is %d",
	        		ssid, networkId, nextPriority));
	        mWfm.saveConfiguration();
	        mCallbacks.connectorUpdateNetworks();
        
			// The new priority is saved and the callbacks told before enabling; enableNetwork with
			// true disables the other networks, which disconnect and forget later re-enable
			// through enableAll.
			if (mWfm.enableNetwork(networkId, true)) {
		        mCallbacks.connectorStartScan(ssid, CONNECT_SCAN_TIMEOUT);
	        
		        ScanHelper.update();
		        rc = true;
			}
        
			return rc;
		}
	
		@Override
		public final boolean disconnect(int networkId) {
	        if (mWfm.disableNetwork(networkId)) {
	        	// Re-enables every other known network not already ENABLED, undoing the disabling
	        	// done by connect, then saves and notifies.
	        	enableAll(getKnownNetworks(), networkId);
	        	mWfm.saveConfiguration();
	        	mCallbacks.connectorUpdateNetworks();
	        	return true;
	        }
        
	        return false;
		}
	
		@Override
		public final boolean forget(APList$Item item) {
			if (mWfm.removeNetwork(item.networkId)) {
				// The known list is fetched after the removal succeeded; the removed id is skipped
				// by enableAll either way.
				enableAll(getKnownNetworks(), item.networkId);
				mWfm.saveConfiguration();
				mCallbacks.connectorUpdateNetworks();
				return true;
			}
		
			return false;
		}
	
		@Override
		public final void destroy() {
		}

		/**
		 * Sorts the list in place with PriorityComparator, then gives the other networks 1, 2, 3
		 * and so on in that order and returns one more than the last. Example: four known networks
		 * including the target give the others 1, 2 and 3 and return 4; if the target is not in
		 * the list, the result is the list size plus one.
		 */
		private int renumberPriorities(List<WifiConfiguration> networks, int networkId) {
			Collections.sort(networks, new PriorityComparator(this));
		
			int count = 0;
		
			for (WifiConfiguration config : networks) {
				if (config.networkId != networkId) {
					WifiConfiguration update = new WifiConfiguration();
					update.networkId = config.networkId;
					update.priority = ++count;
					mWfm.updateNetwork(update);
				}
			}
		
			count++;
			return count;
		}
	
		/**
		 * enableNetwork is called with false so enabling one network does not disable the rest;
		 * networks already ENABLED and the excluded id are skipped.
		 */
		private void enableAll(List<WifiConfiguration> networks, int networkId) {
			for (WifiConfiguration config : networks) {
				if (config.networkId != networkId && config.status != WifiConfiguration.Status.ENABLED) {
					mWfm.enableNetwork(config.networkId, false);
				}
			}
		}
	}
}

package org.belbevio.WifiManager;

/**
 * IP settings are kept in the app's own store, keyed by SSID, and applied system-wide. Proxy is
 * not supported: canSetProxy is false, and setProxyConfig reports success without storing
 * anything.
 */
abstract class Connector$PreHoneycomb extends Connector {
	Connector$PreHoneycomb(ConnectorCallbacks callbacks) {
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
		
    	// Both null and DEFAULT are stored as DEFAULT.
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
		// Null or DEFAULT resets the system settings instead of applying stored values.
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

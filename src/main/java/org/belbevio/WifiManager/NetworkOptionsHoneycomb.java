/*
 * Reads and writes static IP, gateway, DNS and proxy settings for saved networks through
 * WifiConfiguration's ipAssignment, proxySettings and linkProperties fields. The constructor
 * resolves every field, enum constant, constructor and method once, and any failed lookup throws.
 * Getters decode the item's cached WifiConfiguration and memoise the result on the item. Setters
 * fill a fresh configuration that carries only the network id, persist it, then prime the item's
 * cache again. The apply methods reconnect so that the saved settings take effect.
 */
package org.belbevio.WifiManager;

import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import org.belbevio.WifiManager.APList.Item;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;

/*
 * Android API level 11+ implementation.
 * 
 * The static IP address, gateway, DNS and proxy settings are reached through
 * hidden WifiConfiguration fields and hidden android.net classes via reflection.
 */

class NetworkOptionsHoneycomb extends NetworkOptions {
    private static final String TAG = "NetworkOptionsHoneycomb";

    // IP assignment
    private Field mWfcIpAssignmentField;
    private Class<?> mWfcIpAssignmentClass;
    /**
     * Found by name in the constructor. Each stays null when the platform's enum has no constant
     * with that name.
     */
    private Enum<?> mWfcIpAssignmentStatic;
    private Enum<?> mWfcIpAssignmentDynamic;
    private Enum<?>[] mWfcIpAssignmentEnums;

    // Proxy settings
    private Field mWfcProxySettingsField;
    private Class<?> mWfcProxySettingsClass;
    /**
     * Found by name in the constructor, in the same way as the IP assignment constants.
     */
    private Enum<?> mWfcProxySettingsNone;
    private Enum<?> mWfcProxySettingsStatic;
    private Enum<?>[] mWfcProxySettingsEnums;

    // Link properties, shared by IP and proxy settings
    private Field mWfcLinkPropertiesField;
    private Class<?> mLinkPropertiesClass;

    /**
     * Resolved once in the constructor and reused by every get and set call.
     */
    private Constructor<?> mLinkPropertiesConstructor_void;
    private Method mLinkPropertiesAddLinkAddress;
    private Method mLinkPropertiesGetLinkAddresses;
    private Method mLinkPropertiesAddDns;
    private Method mLinkPropertiesGetDnses;
    private Method mLinkPropertiesSetHttpProxy;
    private Method mLinkPropertiesGetHttpProxy;
    private Method mLinkPropertiesAddRoute;
    private Method mLinkPropertiesGetRoutes;

    private Class<?> mLinkAddressClass;
    private Constructor<?> mLinkAddressConstructor_InetAddress_int;
    private Method mLinkAddressGetAddress;
    private Method mLinkAddressGetNetworkPrefixLength;

    private Class<?> mProxyPropertiesClass;
    private Constructor<?> mProxyPropertiesConstructor_host_port_exclude;
    private Method mProxyPropertiesGetHost;
    private Method mProxyPropertiesGetPort;
    private Method mProxyPropertiesGetExclusionList;
    
    // Routes, used for the gateway
    private Class<?> mRouteInfoClass;
    private Constructor<?> mRouteInfoConstructor_InetAddress;
    private Method mRouteInfoGetGateway;

    /**
     * Lookups throw instead of being caught, so NetworkOptions.factory sees the failure and falls
     * back to the pre-Honeycomb variant. Order matters: later lookups take earlier classes as
     * parameter types. LinkAddress and ProxyProperties must come before the linkProperties
     * methods, and RouteInfo before addRoute.
     */
    NetworkOptionsHoneycomb(NetworkConnector connector)
            throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        super(connector);

        // WifiConfiguration fields
        mWfcIpAssignmentField = WifiConfiguration.class.getDeclaredField("ipAssignment");
        mWfcIpAssignmentClass = mWfcIpAssignmentField.getType();
        // The cast holds because the field's type is an enum, whose getEnumConstants returns its
        // constants in declaration order.
        mWfcIpAssignmentEnums = (Enum<?>[]) mWfcIpAssignmentClass.getEnumConstants();

        for (Enum<?> e : mWfcIpAssignmentEnums) {
            String name = e.name();
            if (name.equalsIgnoreCase("STATIC")) {
                mWfcIpAssignmentStatic = e;
            } else if (name.equalsIgnoreCase("DHCP")) {
                mWfcIpAssignmentDynamic = e;
            }
        }

        mWfcProxySettingsField = WifiConfiguration.class.getDeclaredField("proxySettings");
        mWfcProxySettingsClass = mWfcProxySettingsField.getType();
        mWfcProxySettingsEnums = (Enum<?>[]) mWfcProxySettingsClass.getEnumConstants();

        for (Enum<?> e : mWfcProxySettingsEnums) {
            String name = e.name();
            if (name.equalsIgnoreCase("NONE")) {
                mWfcProxySettingsNone = e;
            } else if (name.equalsIgnoreCase("STATIC")) {
                mWfcProxySettingsStatic = e;
            }
        }

        // Hidden LinkAddress and ProxyProperties classes
        mLinkAddressClass = Class.forName("android.net.LinkAddress");
        // getConstructor finds only public constructors, and getDeclaredMethod searches
        // LinkAddress itself but not its superclasses.
        mLinkAddressConstructor_InetAddress_int = mLinkAddressClass.getConstructor(InetAddress.class, Integer.TYPE);
        mLinkAddressGetAddress = mLinkAddressClass.getDeclaredMethod("getAddress");
        mLinkAddressGetNetworkPrefixLength = mLinkAddressClass.getDeclaredMethod("getNetworkPrefixLength");
        
        mProxyPropertiesClass = Class.forName("android.net.ProxyProperties");
        mProxyPropertiesConstructor_host_port_exclude = mProxyPropertiesClass.getConstructor(String.class,
                Integer.TYPE, String.class);
        mProxyPropertiesGetHost = mProxyPropertiesClass.getDeclaredMethod("getHost");
        mProxyPropertiesGetPort = mProxyPropertiesClass.getDeclaredMethod("getPort");
        mProxyPropertiesGetExclusionList = mProxyPropertiesClass.getDeclaredMethod("getExclusionList");

        mWfcLinkPropertiesField = WifiConfiguration.class.getDeclaredField("linkProperties");

        mLinkPropertiesClass = mWfcLinkPropertiesField.getType();
        mLinkPropertiesConstructor_void = mLinkPropertiesClass.getConstructor();
        mLinkPropertiesAddLinkAddress = mLinkPropertiesClass.getDeclaredMethod("addLinkAddress", mLinkAddressClass);
        mLinkPropertiesGetLinkAddresses = mLinkPropertiesClass.getDeclaredMethod("getLinkAddresses");
        mLinkPropertiesAddDns = mLinkPropertiesClass.getDeclaredMethod("addDns", InetAddress.class);
        mLinkPropertiesGetDnses = mLinkPropertiesClass.getDeclaredMethod("getDnses");
        mLinkPropertiesSetHttpProxy = mLinkPropertiesClass.getDeclaredMethod("setHttpProxy",
                mProxyPropertiesClass);
        mLinkPropertiesGetHttpProxy = mLinkPropertiesClass.getDeclaredMethod("getHttpProxy");

        mRouteInfoClass = Class.forName("android.net.RouteInfo");
        // Unlike the getConstructor calls above, getDeclaredConstructor also matches a non-public
        // constructor.
        mRouteInfoConstructor_InetAddress = mRouteInfoClass.getDeclaredConstructor(InetAddress.class);
        mRouteInfoGetGateway = mRouteInfoClass.getDeclaredMethod("getGateway");
        mLinkPropertiesAddRoute = mLinkPropertiesClass.getDeclaredMethod("addRoute", mRouteInfoClass);
        mLinkPropertiesGetRoutes = mLinkPropertiesClass.getDeclaredMethod("getRoutes");
    }

    /*
     * IP address related code
     */

    private IPAddress getAddressFromLinkProps(Object linkProperties) throws IllegalAccessException,
            InvocationTargetException {
        // Only the first link address and the first route are read. The first two DNS entries
        // become dns1 and dns2, and any field with no entry keeps IPAddress's default. Example:
        // addresses [A/24], DNS [D1] and routes [R] fill address, netmask (from prefix 24), dns1
        // and gateway, leaving dns2 untouched.
        IPAddress addr = new IPAddress();
        Collection<?> addresses = (Collection<?>) mLinkPropertiesGetLinkAddresses.invoke(linkProperties);
        Collection<?> dnsEntries = (Collection<?>) mLinkPropertiesGetDnses.invoke(linkProperties);
        Iterator<?> iter;

        iter = addresses.iterator();
        if (iter.hasNext()) {
            Object linkAddress = iter.next();
            addr.address = IPAddress.formatAddress((InetAddress) mLinkAddressGetAddress.invoke(linkAddress));
            addr.netmask = IPAddress.formatMaskBits((Integer) mLinkAddressGetNetworkPrefixLength.invoke(linkAddress));
        }
        // The iterator is reused. The second hasNext check reads dns2 only when a second DNS entry
        // exists.
        iter = dnsEntries.iterator();
        if (iter.hasNext()) {
            addr.dns1 = IPAddress.formatAddress((InetAddress) iter.next());
        }
        if (iter.hasNext()) {
            addr.dns2 = IPAddress.formatAddress((InetAddress) iter.next());
        }

        if (mLinkPropertiesGetRoutes != null) {
            Collection<?> routes = (Collection<?>) mLinkPropertiesGetRoutes.invoke(linkProperties);
            iter = routes.iterator();
            if (iter.hasNext()) {
                Object route = iter.next();
                // The gateway is taken from the first route's gateway address.
                addr.gateway = IPAddress.formatAddress((InetAddress) mRouteInfoGetGateway.invoke(route));
            }
        }

        return addr;
    }

    @Override
    public IPAddress getIPAddress(Item item) {
        // Items not marked is_known get null, which sets them apart from a known DHCP network that
        // gets DYNAMIC.
        if (!item.is_known)
            return null;

        // Do we have a cached answer?
        if (item.addressCache != null) {
            return item.addressCache;
        }

        // DYNAMIC stays the answer if the configuration is missing or not static, has no link
        // properties, yields an invalid address, or reflection throws.
        IPAddress addr = IPAddress.DYNAMIC;
        WifiConfiguration cfg = item.wfcCache;

        if (cfg != null) {
            try {
                // Enum constants are singletons, so an identity check against the resolved STATIC
                // constant is enough.
                boolean staticIP = (mWfcIpAssignmentField.get(cfg) == mWfcIpAssignmentStatic);
                if (staticIP) {
                    Object linkProperties = mWfcLinkPropertiesField.get(cfg);
                    if (linkProperties != null) {
                        IPAddress gotAddr = getAddressFromLinkProps(linkProperties);
                        if (gotAddr != null && gotAddr.isValid()) {
                            addr = gotAddr;
                        }
                    }
                }
            } catch (Exception x) {
                CrashLogger.logWarning(TAG, "Error getting ip assignment info", x);
            }
        }

        // Even the fallback DYNAMIC is cached, so a read is not repeated until setIPAddress clears
        // addressCache.
        item.addressCache = addr;
        return addr;
    }

    @Override
    public void applyIPAddress(Item item, IPAddress addr) {
        // Disconnecting and reconnecting through the connector makes the network re-associate
        // using its saved settings.
        mWfm.disconnect();
        mConnector.connect(item.networkId, item.ssid);
    }

    @Override
    public boolean canSetIPAddress(Item item) {
        // is_known is the only condition this variant imposes.
        if (!item.is_known)
            return false;
        return true;
    }

    @Override
    public boolean setIPAddress(WifiConfiguration cfg, IPAddress addr) {
        try {
            // Null or the DYNAMIC sentinel (compared by identity) switches the network back to
            // DHCP. Any other value is treated as a static setting.
            if (addr != null && addr != IPAddress.DYNAMIC) {
                // Either start from the current one, or create a new one
                Object linkProperties = mWfcLinkPropertiesField.get(cfg);
                if (linkProperties == null) {
                    linkProperties = mLinkPropertiesConstructor_void.newInstance();
                }

                // Put in the static IP address
                mWfcIpAssignmentField.set(cfg, mWfcIpAssignmentStatic);

                InetAddress address = IPAddress.getAddress(addr.address);
                InetAddress gateway = IPAddress.getAddress(addr.gateway);
                InetAddress dns1 = IPAddress.getAddress(addr.dns1);
                InetAddress dns2 = IPAddress.getAddress(addr.dns2);

                // Address, gateway and dns1 must all parse to non-null, while dns2 is optional. If
                // any of the three is null, the method returns false without writing
                // linkProperties back.
                if (address != null && gateway != null && dns1 != null) {
                    // The prefix length comes from addr.getMaskBits(), pairing the address with
                    // its netmask as LinkAddress expects.
                    Object linkAddress = mLinkAddressConstructor_InetAddress_int.newInstance(address, addr.getMaskBits());
                    // One single-element array is reused as the argument for each reflective
                    // invoke below.
                    Object args[] = new Object[1];

                    args[0] = linkAddress;
                    mLinkPropertiesAddLinkAddress.invoke(linkProperties, args[0]);

                    args[0] = dns1;
                    mLinkPropertiesAddDns.invoke(linkProperties, args[0]);
                    
                    if (dns2 != null) {
                        args[0] = dns2;
                        mLinkPropertiesAddDns.invoke(linkProperties, args[0]);
                    }
                    
                    if (mLinkPropertiesAddRoute != null) {
                        // The gateway is stored as a RouteInfo built from the gateway address
                        // alone.
                        args[0] = mRouteInfoConstructor_InetAddress.newInstance(gateway);
                        mLinkPropertiesAddRoute.invoke(linkProperties, args[0]);
                    }

                    // Writing the object back is needed when a new LinkProperties was created
                    // above. For an existing one it stores the same reference.
                    mWfcLinkPropertiesField.set(cfg, linkProperties);
                } else {
                    return false;
                }
            } else {
                mWfcIpAssignmentField.set(cfg, mWfcIpAssignmentDynamic);
            }

            // Returns true both after a static setting succeeds and after switching to DHCP.
            return true;
        } catch (Exception x) {
            CrashLogger.logWarning(TAG, "Error setting IP address", x);
        }

        return false;
    }

    @Override
    public boolean setIPAddress(Item item, IPAddress addr) {
        // Cleared first, so if the save fails the next getIPAddress reads item.wfcCache again
        // instead of returning a stale value.
        item.addressCache = null;

        // Only networkId and the fields the overload below writes are filled in. The update
        // locates the saved network by that id.
        WifiConfiguration cfg = new WifiConfiguration();
        cfg.networkId = item.networkId;

        if (setIPAddress(cfg, addr)) {
            // Connectors that implement ConnectorWithSave persist through their own saveNetwork.
            // Otherwise WifiManager.updateNetwork followed by saveConfiguration writes the change.
            if (mConnector instanceof ConnectorWithSave) {
                ((ConnectorWithSave) mConnector).saveNetwork(cfg);
            }
            else {
                mWfm.updateNetwork(cfg);
                mWfm.saveConfiguration();
            }
            
            // Primes the cache with the canonical form of what was saved, so the next getIPAddress
            // skips reflection.
            item.addressCache = IPAddress.canonize(addr);
            return true;
        }

        return false;
    }
    
    /*
     * Proxy related code
     */

    @Override
    public boolean canSetProxy(Item item) {
        // As with canSetIPAddress, is_known is the only condition.
        if (!item.is_known)
            return false;
        return true;
    }

    private ProxyConfig getProxyFromLinkProps(Object linkProperties) throws IllegalAccessException,
            InvocationTargetException {
        // Reads host, port and exclusion list from the link properties' HTTP proxy. If there is no
        // proxy object, Method.invoke throws on the null target; getProxyConfig catches this and
        // answers NONE.
        ProxyConfig proxy = new ProxyConfig();
        Object httpProxy = mLinkPropertiesGetHttpProxy.invoke(linkProperties);

        proxy.host = (String) mProxyPropertiesGetHost.invoke(httpProxy);
        // The boxed Integer returned by reflection is unboxed into port.
        proxy.port = (Integer) mProxyPropertiesGetPort.invoke(httpProxy);
        proxy.exclude = (String) mProxyPropertiesGetExclusionList.invoke(httpProxy);

        return proxy;
    }

    @Override
    public ProxyConfig getProxyConfig(Item item) {
        // Mirrors getIPAddress: items not marked is_known get null, and known ones get a cached
        // answer when present.
        if (!item.is_known)
            return null;

        // Do we have a cached answer?
        if (item.proxyCache != null) {
            return item.proxyCache;
        }

        // NONE stays the answer unless the settings are STATIC, the link properties exist and the
        // decoded proxy is valid.
        ProxyConfig proxy = ProxyConfig.NONE;
        WifiConfiguration cfg = item.wfcCache;

        if (cfg != null) {
            try {
                boolean staticProxy = (mWfcProxySettingsField.get(cfg) == mWfcProxySettingsStatic);
                if (staticProxy) {
                    Object linkProperties = mWfcLinkPropertiesField.get(cfg);
                    if (linkProperties != null) {
                        ProxyConfig gotProxy = getProxyFromLinkProps(linkProperties);
                        if (gotProxy != null && gotProxy.isValid()) {
                            proxy = gotProxy;
                        }
                    }
                }
            } catch (Exception x) {
                CrashLogger.logWarning(TAG, "Error getting proxy info", x);
            }
        }

        // The fallback NONE is cached too, until setProxyConfig clears proxyCache.
        item.proxyCache = proxy;
        return proxy;
    }

    @Override
    public void applyProxyConfig(Item item, ProxyConfig proxy) {
        // Uses the same disconnect-and-reconnect as applyIPAddress so the saved proxy takes
        // effect.
        mWfm.disconnect();
        mConnector.connect(item.networkId, item.ssid);
    }

    @Override
    public boolean setProxyConfig(WifiConfiguration cfg, ProxyConfig proxy) {
        try {
            // Null or the NONE sentinel sets proxySettings to NONE and leaves linkProperties
            // untouched.
            if (proxy != null && proxy != ProxyConfig.NONE) {
                // Either start from the current one, or create a new one
                Object linkProperties = mWfcLinkPropertiesField.get(cfg);
                if (linkProperties == null) {
                    linkProperties = mLinkPropertiesConstructor_void.newInstance();
                }

                // Put in the static proxy
                mWfcProxySettingsField.set(cfg, mWfcProxySettingsStatic);

                // A proxy needs a non-empty host and a nonzero port, so port 0 returns false. A
                // null exclusion list is passed as an empty string. Example: host "h", port 8080,
                // exclude null builds ProxyProperties("h", 8080, "").
                if (!TextUtils.isEmpty(proxy.host) && proxy.port != 0) {
                    Object proxyProperties = mProxyPropertiesConstructor_host_port_exclude.newInstance(proxy.host,
                            proxy.port, (proxy.exclude != null) ? proxy.exclude : "");
                    Object args[] = new Object[1];

                    args[0] = proxyProperties;
                    mLinkPropertiesSetHttpProxy.invoke(linkProperties, args[0]);

                    // Stores the link properties in cfg, which covers a newly created
                    // LinkProperties object.
                    mWfcLinkPropertiesField.set(cfg, linkProperties);
                } else {
                    return false;
                }
            } else {
                mWfcProxySettingsField.set(cfg, mWfcProxySettingsNone);
            }

            // Returns true both after a static proxy is set and after switching to NONE.
            return true;
        } catch (Exception x) {
            CrashLogger.logWarning(TAG, "Error setting proxy config", x);
        }

        return false;
    }

    @Override
    public boolean setProxyConfig(Item item, ProxyConfig proxy) {
        // Cleared first, so a failed save makes the next getProxyConfig read item.wfcCache again.
        item.proxyCache = null;

        // As in setIPAddress, the fresh configuration identifies the saved network only by
        // networkId.
        WifiConfiguration cfg = new WifiConfiguration();
        cfg.networkId = item.networkId;

        if (setProxyConfig(cfg, proxy)) {
            // Persists in the same way as setIPAddress: through ConnectorWithSave when available,
            // otherwise through WifiManager.
            if (mConnector instanceof ConnectorWithSave) {
                ((ConnectorWithSave) mConnector).saveNetwork(cfg);
            }
            else {
                mWfm.updateNetwork(cfg);
                mWfm.saveConfiguration();
            }
            
            // Caches the canonical form of the saved proxy so the next getProxyConfig skips
            // reflection.
            item.proxyCache = ProxyConfig.canonize(proxy);
            return true;
        }

        return false;
    }
}

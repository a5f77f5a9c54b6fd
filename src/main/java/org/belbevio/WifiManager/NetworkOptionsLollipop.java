/*
 * Reads and writes a saved Wi-Fi network's static IP and HTTP proxy settings through reflection on
 * WifiConfiguration, IpConfiguration, StaticIpConfiguration and LinkAddress members. The
 * constructor resolves every class, field, method and enum constant once, so a missing member
 * makes construction throw instead of a later call. Getters read the item's cached
 * WifiConfiguration, turn the reflected objects into IPAddress or ProxyConfig, and store the
 * result on the item for later calls. Item-level setters clear that cache, fill a new
 * WifiConfiguration that carries only the network id through the WifiConfiguration-level setters,
 * save it through the connector or mWfm, and then cache the canonized value. The apply methods
 * only disconnect and reconnect.
 */
package org.belbevio.WifiManager;

import android.annotation.TargetApi;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The annotation only silences lint's API-level checks for ProxyInfo and the rest; it adds no
 * runtime guard, so on a device lacking these classes the constructor's exceptions are what stop
 * this variant from being built.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NetworkOptionsLollipop extends NetworkOptions {
    private static final String TAG = "NetworkOptionsLollipop";

    /*
     * android.net.IpConfiguration.IpAssignment
     *
     * > IpAssignment.STATIC
     * > IpAssignment.DHCP
     */
    private Class<?> mIpConfigurationIpAssignmentClass;
    private Enum<?>[] mIpConfigurationIpAssignmentEnums;
    /**
     * Filled by name in the constructor and compared by identity (==) with what getIpAssignment
     * returns, which is valid for enum constants.
     */
    private Enum<?> mIpConfigurationIpAssignmentStatic;
    private Enum<?> mIpConfigurationIpAssignmentDHCP;

    /*
     * android.net.StaticIpConfiguration
     * > StaticIpConfiguration.ipAddress
     * > StaticIpConfiguration.gateway
     * > StaticIpConfiguration.dnsServers
     */
    private Class<?> mStaticIpConfigurationClass;
    private Field mStaticIpConfigurationIpAddress;
    private Field mStaticIpConfigurationGateway;
    private Field mStaticIpConfigurationDnsServers;

    /*
     * WifiConfiguration
     * > getStaticIpConfiguration()
     * > setStaticIpConfiguration(StaticIpConfiguration)
     * > getIpAssignment()
     * > setIpAssignment(IpAssignment)
     */
    private Method mWfcGetStaticIpConfiguration;
    private Method mWfcSetStaticIpConfiguration;
    private Method mWfcGetIpAssignment;
    private Method mWfcSetIpAssignment;

    /*
     * android.net.LinkAddress
     * > LinkAddress(InetAddress, int)
     * > getAddress()
     * > getPrefixLength()
     */
    private Class<?> mLinkAddressClass;
    private Constructor<?> mLinkAddressConstructor_InetAddress_int;
    private Method mLinkAddressGetAddress;
    private Method mLinkAddressGetPrefixLength;

    /*
     * android.net.IpConfiguration.ProxySettings
     *
     * > IpConfiguration.ProxySettings.STATIC
     * > IpConfiguration.ProxySettings.NONE
     */
    private Class<?> mIpConfigurationProxySettingsClass;
    private Enum<?>[] mIpConfigurationProxySettingsEnums;
    private Enum<?> mIpConfigurationProxySettingsStatic;
    private Enum<?> mIpConfigurationProxySettingsNone;

    /*
     * WifiConfiguration
     * > getProxySettings()
     * > setProxySettings(ProxySettings)
     * > getHttpProxy()
     * > setHttpProxy(ProxyInfo)
     */
    private Method mWfcGetProxySettings;
    private Method mWfcSetProxySettings;
    private Method mWfcGetHttpProxy;
    private Method mWfcSetHttpProxy;

    NetworkOptionsLollipop(NetworkConnector connector) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        super(connector);

        /*
         * android.net.IpConfiguration.IpAssignment
         */
        mIpConfigurationIpAssignmentClass = Class.forName("android.net.IpConfiguration$IpAssignment");
        mIpConfigurationIpAssignmentEnums = (Enum<?>[]) mIpConfigurationIpAssignmentClass.getEnumConstants();

        // Names are matched ignoring case; constants with any other name are skipped.
        for (Enum<?> e : mIpConfigurationIpAssignmentEnums) {
            String name = e.name();
            if (name.equalsIgnoreCase("STATIC")) {
                mIpConfigurationIpAssignmentStatic = e;
            }
            else if (name.equalsIgnoreCase("DHCP")) {
                mIpConfigurationIpAssignmentDHCP = e;
            }
        }

        /*
         * android.net.StaticIpConfiguration
         */
        mStaticIpConfigurationClass = Class.forName("android.net.StaticIpConfiguration");
        // These fields are read and written directly in the getters and setters; a field that
        // cannot be found throws NoSuchFieldException out of the constructor.
        mStaticIpConfigurationIpAddress = mStaticIpConfigurationClass.getDeclaredField("ipAddress");
        mStaticIpConfigurationGateway = mStaticIpConfigurationClass.getDeclaredField("gateway");
        mStaticIpConfigurationDnsServers = mStaticIpConfigurationClass.getDeclaredField("dnsServers");

        /*
         * WifiConfiguration
         */
        mWfcGetStaticIpConfiguration = WifiConfiguration.class.getDeclaredMethod("getStaticIpConfiguration");
        // The setter lookups need the exact parameter class, which is why the
        // StaticIpConfiguration and IpAssignment classes are loaded first.
        mWfcSetStaticIpConfiguration = WifiConfiguration.class.getDeclaredMethod("setStaticIpConfiguration", mStaticIpConfigurationClass);
        mWfcGetIpAssignment = WifiConfiguration.class.getDeclaredMethod("getIpAssignment");
        mWfcSetIpAssignment = WifiConfiguration.class.getDeclaredMethod("setIpAssignment", mIpConfigurationIpAssignmentClass);

        /*
         * android.net.LinkAddress
         */
        mLinkAddressClass = Class.forName("android.net.LinkAddress");
        // Integer.TYPE selects the constructor taking a primitive int; Integer.class would not
        // match it and the lookup would throw.
        mLinkAddressConstructor_InetAddress_int = mLinkAddressClass.getConstructor(InetAddress.class, Integer.TYPE);
        mLinkAddressGetAddress = mLinkAddressClass.getDeclaredMethod("getAddress");
        mLinkAddressGetPrefixLength = mLinkAddressClass.getDeclaredMethod("getPrefixLength");

        /*
         * android.net.IpConfiguration.ProxySettings
         */
        mIpConfigurationProxySettingsClass = Class.forName("android.net.IpConfiguration$ProxySettings");
        mIpConfigurationProxySettingsEnums = (Enum<?>[]) mIpConfigurationProxySettingsClass.getEnumConstants();

        for (Enum<?> e : mIpConfigurationProxySettingsEnums) {
            String name = e.name();
            if (name.equalsIgnoreCase("STATIC")) {
                mIpConfigurationProxySettingsStatic = e;
            }
            else if (name.equalsIgnoreCase("NONE")) {
                mIpConfigurationProxySettingsNone = e;
            }
        }

        /*
         * WifiConfiguration
         */
        mWfcGetProxySettings = WifiConfiguration.class.getDeclaredMethod("getProxySettings");
        mWfcSetProxySettings = WifiConfiguration.class.getDeclaredMethod("setProxySettings", mIpConfigurationProxySettingsClass);
        mWfcGetHttpProxy = WifiConfiguration.class.getDeclaredMethod("getHttpProxy");
        // ProxyInfo is referenced as a plain class because its type is compiled against directly;
        // only the accessor methods need reflection.
        mWfcSetHttpProxy = WifiConfiguration.class.getDeclaredMethod("setHttpProxy", ProxyInfo.class);

        CrashLogger.logInfo(TAG, "API21 initialization done");
    }

    /**
     * Fills only the parts that are present: address and netmask are set together, and only when
     * the LinkAddress gives an InetAddress and an Integer prefix length. The gateway is set when
     * it is an InetAddress, and the first two DNS entries become dns1 and dns2, with any further
     * entries ignored. The caller checks isValid on the result.
     */
    private IPAddress getAddressFromStaticIpConfiguration(Object static_config) throws IllegalAccessException, InvocationTargetException {
        IPAddress addr = new IPAddress();

        Object address = mStaticIpConfigurationIpAddress.get(static_config);
        if (address != null) {
            Object inetAddress = mLinkAddressGetAddress.invoke(address);
            Object mask = mLinkAddressGetPrefixLength.invoke(address);

            if (inetAddress instanceof InetAddress && mask instanceof Integer) {
                addr.address = IPAddress.formatAddress((InetAddress) inetAddress);
                addr.netmask = IPAddress.formatMaskBits((Integer) mask);
            }
        }

        Object gateway = mStaticIpConfigurationGateway.get(static_config);
        if (gateway instanceof InetAddress) {
            addr.gateway = IPAddress.formatAddress((InetAddress) gateway);
        }

        Object dnsList = mStaticIpConfigurationDnsServers.get(static_config);
        if (dnsList instanceof List<?>) {
            Iterator<?> it = ((List<?>) dnsList).iterator();
            if (it.hasNext()) {
                // Each DNS entry is cast to InetAddress. A ClassCastException escapes to the catch
                // in getIPAddress, which then falls back to DYNAMIC.
                addr.dns1 = IPAddress.formatAddress((InetAddress) it.next());
            }
            if (it.hasNext()) {
                addr.dns2 = IPAddress.formatAddress((InetAddress) it.next());
            }
        }

        return addr;
    }

    /**
     * Joins the exclusion entries into one comma-separated string and drops empty entries. For
     * example, {"a.com", "", "b.org"} becomes "a.com,b.org". A null ProxyInfo, or a list with no
     * non-empty entry, leaves host, port or exclude at their ProxyConfig defaults.
     */
    private ProxyConfig getProxyFromProxyInfo(ProxyInfo proxyInfo) {
        ProxyConfig proxy = new ProxyConfig();

        if (proxyInfo != null) {
            proxy.host = proxyInfo.getHost();
            proxy.port = proxyInfo.getPort();

            String[] exclusionList = proxyInfo.getExclusionList();
            if (exclusionList != null && exclusionList.length != 0) {
                StringBuilder sb = new StringBuilder();

                for (String s : exclusionList) {
                    if (!TextUtils.isEmpty(s)) {
                        // A comma goes in only once something has been appended, so the string
                        // never starts with a comma, even when leading entries were empty.
                        if (sb.length() != 0) {
                            sb.append(",");
                        }
                        sb.append(s);
                    }
                }

                if (sb.length() != 0) {
                    proxy.exclude = sb.toString();
                }
            }
        }

        return proxy;
    }

    /**
     * Disconnects, then asks the connector to join the same networkId and ssid, so that settings
     * already saved by the set methods take effect.
     */
    private void reconnect(final APList.Item item) {
        mWfm.disconnect();
        mConnector.connect(item.networkId, item.ssid);
    }

    @Override
    public void applyIPAddress(APList.Item item, IPAddress ip) {
        reconnect(item);
    }

    @Override
    public void applyProxyConfig(APList.Item item, ProxyConfig proxy) {
        reconnect(item);
    }

    @Override
    public boolean canSetIPAddress(APList.Item item) {
        // Only items flagged is_known are offered for editing. The setters address an existing
        // networkId.
        return item.is_known;
    }

    @Override
    public boolean canSetProxy(APList.Item item) {
        return item.is_known;
    }

    @Override
    public IPAddress getIPAddress(APList.Item item) {
        // Null here means "no settings available" and is kept distinct from IPAddress.DYNAMIC,
        // which means DHCP.
        if (!item.is_known) {
            return null;
        }

        // The cache has no expiry in this class. Only setIPAddress(item, ...) clears or replaces
        // it.
        if (item.addressCache != null) {
            return item.addressCache;
        }

        // DYNAMIC stays the result when wfcCache is null, when the assignment is not STATIC, when
        // there is no static config, when the parsed address fails isValid, or when reflection
        // throws. That default is cached as well.
        IPAddress addr = IPAddress.DYNAMIC;
        WifiConfiguration wfc = item.wfcCache;

        if (wfc != null) {
            try {
                Object assignment = mWfcGetIpAssignment.invoke(wfc);

                if (assignment == mIpConfigurationIpAssignmentStatic) {
                    Object static_config = mWfcGetStaticIpConfiguration.invoke(wfc);
                    if (static_config != null) {
                        IPAddress temp = getAddressFromStaticIpConfiguration(static_config);

                        if (temp != null && temp.isValid()) {
                            addr = temp;
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any reflection failure is logged and treated like DHCP rather than passed on to
                // the caller.
                CrashLogger.logWarning(TAG, "Error getting ip assignment info", e);
            }
        }

        item.addressCache = addr;
        return addr;
    }

    @Override
    public ProxyConfig getProxyConfig(APList.Item item) {
        if (!item.is_known) {
            return null;
        }

        if (item.proxyCache != null) {
            return item.proxyCache;
        }

        // NONE stays the result when there is no cached config, when the settings are not STATIC,
        // when the proxy is missing or invalid, or when reflection throws. That fallback is cached
        // too.
        ProxyConfig proxy = ProxyConfig.NONE;
        WifiConfiguration wfc = item.wfcCache;

        if (wfc != null) {
            try {
                Object settings = mWfcGetProxySettings.invoke(wfc);

                if (settings == mIpConfigurationProxySettingsStatic) {
                    Object proxyInfo = mWfcGetHttpProxy.invoke(wfc);
                    // instanceof also rejects a null return, so a STATIC setting without a proxy
                    // object falls back to NONE.
                    if (proxyInfo instanceof ProxyInfo) {
                        ProxyConfig tempProxy = getProxyFromProxyInfo((ProxyInfo) proxyInfo);
                        if (tempProxy != null && tempProxy.isValid()) {
                            proxy = tempProxy;
                        }
                    }
                }
            }
            catch (Exception e) {
                CrashLogger.logWarning(TAG, "Error getting proxy info", e);
            }
        }

        item.proxyCache = proxy;
        return proxy;
    }

    @Override
    public boolean setIPAddress(WifiConfiguration wfc, IPAddress ip) {
        try {
            // Both null and the DYNAMIC sentinel, compared by identity, switch the network to
            // DHCP. Any stored static config is left in place.
            if (ip == null || ip == IPAddress.DYNAMIC) {
                mWfcSetIpAssignment.invoke(wfc, mIpConfigurationIpAssignmentDHCP);
            }
            else {
                // An existing StaticIpConfiguration is reused so that fields not written below
                // keep their values. If there is none, a new one is made with the no-argument
                // constructor.
                Object static_config = mWfcGetStaticIpConfiguration.invoke(wfc);

                if (static_config == null) {
                    static_config = mStaticIpConfigurationClass.newInstance();
                }

                InetAddress inetAddr = IPAddress.getAddress(ip.address);
                InetAddress inetGate = IPAddress.getAddress(ip.gateway);
                InetAddress inetDns1 = IPAddress.getAddress(ip.dns1);
                InetAddress inetDns2 = IPAddress.getAddress(ip.dns2);

                // Address, gateway and first DNS are required, and dns2 is optional. Returning
                // here happens before anything has been written to wfc or to the static config.
                if (inetAddr == null || inetGate == null || inetDns1 == null) {
                    return false;
                }

                // The LinkAddress pairs the address with the prefix length from getMaskBits.
                Object address = mLinkAddressConstructor_InetAddress_int.newInstance(inetAddr, ip.getMaskBits());
                mStaticIpConfigurationIpAddress.set(static_config, address);
                mStaticIpConfigurationGateway.set(static_config, inetGate);

                // The existing DNS list is cleared and refilled in place. If the field does not
                // hold a List, the DNS servers stay as they were.
                Object dnsList = mStaticIpConfigurationDnsServers.get(static_config);
                if (dnsList instanceof List<?>) {
                    List dnsServers = (List) dnsList;

                    dnsServers.clear();
                    if (inetDns1 != null) {
                        dnsServers.add(inetDns1);
                    }
                    if (inetDns2 != null) {
                        dnsServers.add(inetDns2);
                    }
                }

                // The static config is attached before the assignment is switched to STATIC.
                mWfcSetStaticIpConfiguration.invoke(wfc, static_config);
                mWfcSetIpAssignment.invoke(wfc, mIpConfigurationIpAssignmentStatic);
            }

            return true;
        }
        catch (Exception e) {
            CrashLogger.logWarning(TAG, "Error setting IP address", e);
            return false;
        }
    }

    @Override
    public boolean setIPAddress(APList.Item item, IPAddress ip) {
        // The cache is cleared first, so after a failure the next getIPAddress re-reads wfcCache.
        item.addressCache = null;

        // Only networkId and the IP fields are set on this new config. Saving it targets the
        // stored network with that id.
        WifiConfiguration wfc = new WifiConfiguration();
        wfc.networkId = item.networkId;

        if (setIPAddress(wfc, ip)) {
            // A connector that implements ConnectorWithSave does the saving itself. Otherwise the
            // config goes through mWfm.updateNetwork and is then persisted with saveConfiguration.
            if (mConnector instanceof ConnectorWithSave) {
                ((ConnectorWithSave) mConnector).saveNetwork(wfc);
            }
            else {
                mWfm.updateNetwork(wfc);
                mWfm.saveConfiguration();
            }

            // The canonized value is cached because wfcCache is not refreshed here; reading it
            // again would return the old settings.
            item.addressCache = IPAddress.canonize(ip);
            return true;
        }

        return false;
    }

    @Override
    public boolean setProxyConfig(WifiConfiguration wfc, ProxyConfig proxy) {
        try {
            // Null and the NONE sentinel both select ProxySettings NONE. Any previously stored
            // HTTP proxy object is not touched.
            if (proxy == null || proxy == ProxyConfig.NONE) {
                mWfcSetProxySettings.invoke(wfc, mIpConfigurationProxySettingsNone);
            }
            else {
                List<String> exclArray = null;

                // Splits on commas, trims each piece and drops empty ones. For example, " a.com,
                // ,b.org" gives ["a.com", "b.org"]: the middle " " is non-empty before trimming
                // but empty after. If every piece is dropped, the list is empty but not null.
                if (!TextUtils.isEmpty(proxy.exclude)) {
                    exclArray = new ArrayList<String>();

                    TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(',');
                    split.setString(proxy.exclude);

                    for (String s : split) {
                        if (!TextUtils.isEmpty(s)) {
                            s = s.trim();
                            if (!TextUtils.isEmpty(s)) {
                                exclArray.add(s);
                            }
                        }
                    }
                }

                ProxyInfo proxyInfo;

                // A non-null exclusion list, even an empty one, selects the overload that takes
                // the list. The list is null only when exclude was empty.
                if (exclArray != null) {
                    proxyInfo = ProxyInfo.buildDirectProxy(proxy.host, proxy.port, exclArray);
                }
                else {
                    proxyInfo = ProxyInfo.buildDirectProxy(proxy.host, proxy.port);
                }

                // The settings are switched to STATIC before the proxy object is attached,
                // mirroring the order used in setIPAddress.
                mWfcSetProxySettings.invoke(wfc, mIpConfigurationProxySettingsStatic);
                mWfcSetHttpProxy.invoke(wfc, proxyInfo);
            }

            return true;
        }
        catch (Exception e) {
            CrashLogger.logWarning(TAG, "Error setting proxy config", e);
            return false;
        }
    }

    @Override
    public boolean setProxyConfig(APList.Item item, ProxyConfig proxy) {
        // Cleared first for the same reason as in setIPAddress(item, ...): a failed save leaves no
        // stale cached value.
        item.proxyCache = null;

        WifiConfiguration wfc = new WifiConfiguration();
        wfc.networkId = item.networkId;

        if (setProxyConfig(wfc, proxy)) {
            if (mConnector instanceof ConnectorWithSave) {
                ((ConnectorWithSave) mConnector).saveNetwork(wfc);
            }
            else {
                mWfm.updateNetwork(wfc);
                mWfm.saveConfiguration();
            }

            // Caches the canonized proxy because wfcCache still holds the previous settings.
            item.proxyCache = ProxyConfig.canonize(proxy);
            return true;
        }

        return false;
    }
}

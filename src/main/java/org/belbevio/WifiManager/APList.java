/*
 * Maintains the app's model of Wi-Fi networks. It merges the system's saved configurations into a
 * known list and scan results into a live list, each with its own lookup maps, and then turns both
 * into Item objects for display. Each rebuildNetworkList call refreshes both lists under a new
 * generation stamp and drops entries it did not see, or keeps them lingering for a while.
 * buildAllItems and buildLiveItems join the two lists by SSID and security. Other methods add,
 * update, find and forget saved networks through WifiManager, and static helpers store and read a
 * purchase state in shared preferences. While SampleNetworks.get() returns an object, rebuilding
 * does nothing and both item builders return sample items instead.
 */
package org.belbevio.WifiManager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belbevio.WifiManager.controller.SecurityController;

public class APList {
    /**
     * Tag passed to every CrashLogger call in this class.
     */
    private final static String TAG = "APList";

    /*
     * There are three lists, one managed by the system, two managed here. We got the
     * the system list as a parameter. We manage the other two, known and live.
     */
    private final List<KnownEntry> knownList;
    /**
     * Maps a stripped SSID to every known entry with that name, since one SSID can have several
     * entries that differ in security; filled by addKnown and pruned during rebuild.
     */
    private final ListMultimap<String, KnownEntry> knownByName;
    /**
     * Keyed by the system networkId, not by knownId, both in addKnown and when it is refilled from
     * surviving entries on each rebuild.
     */
    private final SparseArray<KnownEntry> knownById;
    /**
     * Next synthetic knownId; starts at 1 and only goes back to 1 in reset(), so ids are unique
     * between resets.
     */
    private int nextKnownId;

    /**
     * Scan entries in the order they were first seen; within one rebuild, new ones are appended
     * strongest first because the incoming results are sorted before merging.
     */
    private final List<ScanEntry> liveList;
    /**
     * Same multimap scheme as knownByName, but for scan entries; renamed entries are moved between
     * keys during rebuild.
     */
    private final ListMultimap<String, ScanEntry> liveByName;
    /**
     * Holds one entry per BSSID, and rebuild uses this key to recognise an access point it has
     * already seen, even when that point now reports a different SSID.
     */
    private final Map<String, ScanEntry> liveByBssid;
    /**
     * Next synthetic liveId, starting at 1 and reset only by reset().
     */
    private int nextLiveId;

    /**
     * Stamp written into every entry matched in the current rebuild; an entry whose stamp differs
     * afterwards was not in this round's input.
     */
    private int scanGeneration;
    /**
     * Application context, so no activity is held by this long-lived object.
     */
    private final Context appContext;
    private final AdvancedOptions wifiPrefs;
    /**
     * Null below API level M, and then no known entry is marked read-only.
     */
    private final CreatorChecker creatorChecker;
    /**
     * Null below API level M, and then every scan entry gets a width of -1.
     */
    private final ChannelWidthHelper channelHelper;

    /**
     * Lists start empty and stay empty until the first rebuildNetworkList call.
     */
    public APList(Context context) {
        appContext = context.getApplicationContext();
        wifiPrefs = AdvancedOptions.getInstance(appContext);
        creatorChecker = CreatorChecker.create(appContext);
        channelHelper = ChannelWidthHelper.create(appContext);

        knownList = new ArrayList<KnownEntry>();
        knownByName = new ListMultimap<String, KnownEntry>();
        knownById = new SparseArray<KnownEntry>();
        nextKnownId = 1;

        liveList = new ArrayList<ScanEntry>();
        liveByName = new ListMultimap<String, ScanEntry>();
        liveByBssid = new HashMap<String, ScanEntry>();
        nextLiveId = 1;
    }

    /**
     * Sorts by level, strongest first: for a at -50 and b at -70 the result is -70 - (-50) = -20,
     * so a comes before b.
     */
    static final int compareLiveLevel(ScanEntry a, ScanEntry b) {
        return b.level - a.level;
    }

    /*
     * KnownEntry manages a known network for us.
     */
    private static class KnownEntry {
        /*
         * We use our own known id for UI items based on known networks.
         */
        int knownId;
        /**
         * Generation of the last rebuild whose configuration list contained this entry.
         */
        int lastGeneration;

        /**
         * SSID without its surrounding quotes, or null when the configuration has none; entries
         * without an SSID are never stored in the lists.
         */
        String ssid;
        /**
         * Null unless the configuration names one specific BSSID, because an empty value or "any"
         * is turned into null below.
         */
        String bssid;
        int networkId;
        boolean hidden;
        /**
         * Security code used throughout this class: 2 for WPA-PSK, 3 for WPA-EAP or IEEE8021X, 1
         * when the first WEP key is set, and 0 otherwise.
         */
        int security;
        /**
         * True when the CreatorChecker reports that another package created the configuration;
         * forgetCycled never removes such entries.
         */
        boolean readOnly;

        WifiConfiguration configuration;

        /**
         * Derives every field from one WifiConfiguration; knownId and lastGeneration are left for
         * addKnown and rebuild to set.
         */
        KnownEntry(WifiConfiguration config, CreatorChecker creatorChecker) {
            if (config.SSID != null) {
                ssid = WifiUtils.stripQuotes(config.SSID);
            }

            bssid = config.BSSID;
            if (bssid != null) {
                if (bssid.isEmpty() || bssid.equalsIgnoreCase("any")) {
                    bssid = null;
                }
            }

            networkId = config.networkId;
            hidden = config.hiddenSSID;
            configuration = config;
            readOnly = (creatorChecker != null) && creatorChecker.isCreatedElsewhere(config);

            // PSK is tested first, so a configuration that allows both PSK and EAP counts as 2;
            // WEP is only considered when no key management bit matched.
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                security = 2;
            }
            else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                     config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                security = 3;
            }
            else if ((config.wepKeys != null) && (config.wepKeys[0] != null)) {
                security = 1;
            }
            else {
                security = 0;
            }
        }

        /**
         * Rebuild skips configurations that fail this, because they could not be keyed by name.
         */
        boolean hasSsid() {
            return !TextUtils.isEmpty(ssid);
        }

        boolean sameSecurity(KnownEntry other) {
            return this.security == other.security;
        }

        /**
         * Equal codes always match. Otherwise the scan's raw capability string is searched, so a
         * scan with caps "[WPA2-EAP-CCMP][WPA-PSK]" gets code 2 yet still matches a known EAP
         * entry (code 3) through "EAP". A known open entry (0) has no fallback.
         */
        boolean matchesScan(ScanEntry scan) {
            if (this.security == scan.security) {
                return true;
            }

            if (scan.caps != null) {
                switch (this.security) {
                    case 2:
                        return scan.caps.contains("[WPA-PSK") ||
                               scan.caps.contains("[WPA2-PSK");

                    case 3:
                        return scan.caps.contains("EAP");

                    case 1:
                        return scan.caps.contains("[WEP");
                }
            }

            return false;
        }

        /**
         * Refreshes the fields that can change between rebuilds, leaving knownId, ssid, readOnly
         * and lastGeneration as they were, so the entry keeps its identity.
         */
        void copyFrom(KnownEntry other) {
            this.bssid = other.bssid;
            this.networkId = other.networkId;
            this.hidden = other.hidden;
            this.security = other.security;
            this.configuration = other.configuration;
        }

        /**
         * Used only in log lines.
         */
        @Override
        public String toString() {
            return String.format(Locale.US,
                    "[kn ssid = %s, bssid = %s, networkId = %s, security = %s]",
                    ssid, bssid,
                    networkId,
                    security);
        }
    }

    /*
     * ScanEntry manages a scan result for us.
     */
    static class ScanEntry {
        /*
         * For live networks, we use a synthetic ID, just like for known
         * networks.
         */
        int liveId;
        /**
         * Generation of the last rebuild that saw this BSSID or kept it lingering.
         */
        int lastGeneration;

        String ssid;
        String bssid;
        /**
         * Never null, because the constructor turns a missing string into empty, so the contains
         * checks need no null test.
         */
        String caps;
        /**
         * Signal level from ScanResult in dBm, so values nearer zero are stronger; it may be
         * overridden with the connected level.
         */
        int level;
        int freq;
        /**
         * Channel width from ScanResult on API level M and above, otherwise -1.
         */
        int width;
        int security;
        boolean isIbss;

        /**
         * Set when a new open network is first merged; hasNewNetworks reads and clears it.
         */
        boolean needsNotify;

        // When this entry started lingering, in elapsedRealtime millis (0 if it is not lingering)
        long lingerSince;

        /**
         * Builds an entry from one scan result; liveId, lastGeneration and lingerSince are set
         * later by rebuild.
         */
        ScanEntry(ScanResult scan, ChannelWidthHelper widthHelper) {
            this.ssid = scan.SSID;
            this.bssid = scan.BSSID;
            this.caps = scan.capabilities;
            if (this.caps == null) {
                this.caps = "";
            }
            this.level = scan.level;
            this.freq = scan.frequency;
            this.width = (widthHelper != null) ? widthHelper.channelWidth(scan) : -1;

            this.isIbss = this.caps.contains("[IBSS");

            // Both PSK variants give 2, and PSK wins over WEP, which wins over EAP; "EAP" is
            // matched anywhere in the string, so "[WPA2-EAP-CCMP]" gives 3.
            if (this.caps.contains("[WPA2-PSK")) {
                this.security = 2;
            }
            else if (this.caps.contains("[WPA-PSK")) {
                this.security = 2;
            }
            else if (this.caps.contains("[WEP")) {
                this.security = 1;
            }
            else if (this.caps.contains("EAP")) {
                this.security = 3;
            }
            else {
                this.security = 0;
            }
        }

        /**
         * Copies only the fields a repeat scan can change; ssid, bssid, liveId, needsNotify and
         * lingerSince stay with the stored entry.
         */
        void copyFrom(ScanEntry other) {
            this.caps = other.caps;
            this.level = other.level;
            this.freq = other.freq;
            this.width = other.width;
            this.security = other.security;

            this.isIbss = other.isIbss;
        }

        /**
         * Rebuild drops scan results that lack either value, so stored live entries always have
         * both.
         */
        boolean hasSsidAndBssid() {
            return !TextUtils.isEmpty(this.ssid) && !TextUtils.isEmpty(this.bssid);
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "[ln ssid = %s, bssid = %s, caps = %s, level = %d, freq = %d, sec = %d]",
                    ssid, bssid,
                    caps,
                    level, freq,
                    security);
        }
    }

    /**
     * Builds an item for a configuration that is not added to any list; the item's uniqueIdKnown
     * stays 0 because no knownId is assigned.
     */
    public static Item itemFromConfiguration(Context context, WifiConfiguration config) {
        CreatorChecker creatorChecker = CreatorChecker.create(context);
        KnownEntry entry = new KnownEntry(config, creatorChecker);
        return itemFromKnown(entry);
    }

    /**
     * Fills only the saved-network side of an Item; signal fields keep their defaults until a
     * builder merges in a scan match.
     */
    private static Item itemFromKnown(KnownEntry entry) {
        Item item = new Item();

        item.is_known = true;
        item.is_hidden = entry.hidden;
        item.uniqueIdKnown = entry.knownId;

        item.networkId = entry.networkId;
        item.wfcCache = entry.configuration;
        item.ssid = entry.ssid;
        item.knownBss = entry.bssid;
        item.knownIsReadOnly = entry.readOnly;

        item.security = entry.security;

        return item;
    }

    /**
     * An item is marked either lingering or live, never both; networkId -1 means no saved
     * configuration has been attached yet.
     */
    private static Item itemFromScan(ScanEntry scan) {
        Item item = new Item();

        if (scan.lingerSince > 0) {
            item.is_linger = true;
        }
        else {
            item.is_live = true;
        }

        item.ssid = scan.ssid;
        item.bss = scan.bssid;
        item.freq = scan.freq;
        item.channel = WifiUtils.channelFromFrequency(scan.freq);
        item.width = scan.width;
        item.level = scan.level;
        item.caps = scan.caps;
        item.uniqueIdLive = scan.liveId;

        item.security = scan.security;
        item.is_ibss = scan.isIbss;

        item.networkId = -1;

        return item;
    }

    /**
     * Assigns the next knownId and registers the entry in all three known structures; in knownById
     * the key is the system networkId.
     */
    private KnownEntry addKnown(WifiConfiguration config) {
        KnownEntry entry = new KnownEntry(config, creatorChecker);

        entry.knownId = this.nextKnownId++;

        knownList.add(entry);
        knownById.put(entry.networkId, entry);
        knownByName.put(entry.ssid, entry);

        return entry;
    }

    /**
     * Input to addNetworkToKnown; securityController must be set, because it is called without a
     * null check.
     */
    public static class AddRequest {
        public String ssid;
        public boolean hidden;
        public SecurityController securityController;
        public IPAddress address;
        public ProxyConfig proxyConfig;
    }

    /*
     * Purchases
     */
    private static final Object billingLock = new Object();
    /**
     * Picks the shift amount used by savePurchaseState.
     */
    private static final Random random = new SecureRandom();

    /**
     * Clears every key in the billing preferences file, so premiumLevel afterwards finds no stored
     * state and returns its default of 100.
     */
    public static void clearPurchaseState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(sPrefsName, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.clear();
                editor.apply();
            }
        }
    }

    /**
     * Encodes the state together with a random shift and the device hash, and records the save
     * time for the four-hour check in premiumLevel.
     */
    public static void savePurchaseState(final Context context, final String productId, final int state) {
        final long deviceDetail = WifiUtils.getDeviceIdHash(context);
        final long currentTime = System.currentTimeMillis();

        synchronized (billingLock) {
            // The state is stored shifted by a random amount, which is kept in the top byte,
            // and mixed with the device hash
            final int unrandom = random.nextInt(49);
            // For the states premiumLevel accepts, state + 100 lies between 100 and 201 and fits
            // in eight bits, so even the largest shift of 48 leaves it below bit 56, and the top
            // byte stays free for the shift count.
            long saveState = ((long)(state + 100) << unrandom) ^ 0x006a31314a4a6c39L;
            saveState = saveState | ((long)unrandom << 56);
            // The device hash is applied last, so premiumLevel must remove it first; a value read
            // with a different hash does not decode to an accepted state.
            saveState = saveState ^ deviceDetail;

            SharedPreferences prefs = context.getSharedPreferences(sPrefsName, 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putLong(sPrefsStatePremium, saveState);
                    editor.putLong(sPrefsTimePremium, currentTime);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the decoded state (0, 1, 2 or 101), or 100 when nothing valid is stored. It returns
     * 100 at once when a sample set is live.
     */
    static final int premiumLevel(Context context) {
        SampleNetworks samples = SampleNetworks.get();
        int level = 100;
        if (samples != null && samples.isLive()) {
            return 100;
        }

        final long deviceDetail = WifiUtils.getDeviceIdHash(context);
        final long currentTime = System.currentTimeMillis();

        synchronized (billingLock) {
            SharedPreferences prefs = context.getSharedPreferences(sPrefsName, 0);
            if (prefs != null) {
                long loaded = prefs.getLong(sPrefsStatePremium, 0);
                long savedTime = prefs.getLong(sPrefsTimePremium, 0);

                // A stored 0 is treated the same as a missing key.
                if (loaded != 0) {
                    // Undoes the steps of savePurchaseState in reverse order: the device hash,
                    // then reading the shift from the top byte, then the constant, then shifting
                    // back down.
                    loaded = loaded ^ deviceDetail;
                    final int unrandom = (int)(loaded >>> 56);
                    loaded = loaded ^ 0x006a31314a4a6c39L;

                    // Worked case: state 0 saved with shift 5 becomes (100 << 5) | (5 << 56) once
                    // the hash and constant are removed; >>> 5 puts 100 in the low byte and moves
                    // the shift count to bit 51, outside the 0xFF mask, giving 100 - 100 = 0.
                    final int stored = (int)((loaded >>> unrandom) & 0xFF) - 100;

                    // Any other decoded number leaves level at its default of 100.
                    switch (stored) {
                        case 0:
                        case 1:
                        case 2:
                        case 101:
                            level = stored;
                            break;
                        default:
                            break;
                    }

                    // 4 hour window before blowing away last cached value

                    if (level == 101) {
                        // Example: a 101 saved at time T and read at T plus five hours exceeds the
                        // 14,400,000 ms window and becomes 1.
                        final long fourHours = 4 * 60 * 60 * 1000;
                        if (currentTime - savedTime > fourHours) {
                            level = 1;
                        }
                    }
                }
            }

            return level;
        }
    }

    /**
     * Runs the callback synchronously, calling exactly one of its two methods when it is not null.
     */
    public static boolean checkPremium(Context context, ActionCallback callback) {
        int level = premiumLevel(context);

        // Only the purchased state counts as success: 0, or 101 while its four-hour window lasts.
        // 1, 2 (refunded) and the default of 100 fail.
        boolean ret = (level == 0 || level == 101);
        if (ret) {
            if (callback != null) {
                callback.onSuccess();
            }
        }
        else {
            if (callback != null) {
                callback.onFailure();
            }
        }
        return ret;
    }

    /**
     * Concatenates the first 98 bytes of three static arrays in a fixed order into one 294-byte
     * array; each source must hold at least 98 bytes.
     */
    public static final byte[] combinedKeyBytes() {
        final byte[] dst = new byte[3 * 98];

        int j = 0;

        for (int i=0;i<98;i++) {
            dst[j++] = WifiWidgetBase.publicKeyDer[i];
        }
        for (int i=0;i<98;i++) {
            dst[j++] = ApStateWidgetState.keyData[i];
        }
        for (int i=0;i<98;i++) {
            dst[j++] = AdvancedOptions.keyData[i];
        }

        return dst;
    }

    /**
     * Returns the new system networkId, or -1 when the duplicate check, a setup step or the system
     * add fails; on these paths it shows a toast, except when setNetworkSecurity fails.
     */
    public int addNetworkToKnown(Context context, AddRequest request, NetworkOptions netOptions) {

        /*
         * Precheck the SSID
         */
        List<KnownEntry> list = new ArrayList<KnownEntry>();
        // Only an existing entry for this SSID that is not pinned to a BSSID blocks the add;
        // security is not compared here, unlike in addNetworkDirect.
        if (knownByName.copyInto(request.ssid, list)) {
            for (KnownEntry entry : list) {
                if (entry.bssid == null) {
                    WifiUtils.showToastWithArgs(context, R.string.add_network_duplicate,
                                                new Object[] { request.ssid });
                    return -1;
                }
            }
        }

        /*
         * Construct a WifiConfiguration
         */
        WifiManager wm = WifiUtils.getWifiManager(appContext);
        // The new network is saved disabled with priority 40.
        WifiConfiguration  config = new WifiConfiguration();

        config.SSID = WifiUtils.quote(request.ssid);
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        config.hiddenSSID = request.hidden;

        /*
         * Set security
         */
        if (!request.securityController.setNetworkSecurity(config)) {
            return -1;
        }

        /*
         * Set IP address
         */
        if (!netOptions.setIPAddress(config, request.address)) {
            WifiUtils.showToast(context, R.string.error_set_ip_address);
            return -1;
        }

        /*
         * Set proxy
         */
        if (!netOptions.setProxyConfig(config, request.proxyConfig)) {
            WifiUtils.showToast(context, R.string.error_set_proxy_config);
            return -1;
        }

        /*
         * Add it to the list of networks
         */
        int networkId = wm.addNetwork(config);
        CrashLogger.logInfo(TAG, "addNetworkToKnown: \"%s\", [%s], = %d",
                request.ssid,
                config,
                networkId);

        WifiUtils.showToastWithArgs(appContext, (networkId >= 0) ?
                R.string.add_network_success :
                R.string.error_config_net,
                new Object[] { request.ssid });

        return networkId;
    }

    /**
     * Returns -1 both when no entry has this SSID and when several do, so only an unambiguous name
     * yields an id.
     */
    public int findKnownNetworkId(String ssid) {
        List<KnownEntry> list = new ArrayList<KnownEntry>();
        if (knownByName.copyInto(ssid, list)) {
            if (list.size() == 1) {
                return list.get(0).networkId;
            }
        }
        return -1;
    }

    /**
     * Like addNetworkToKnown, but it pins the BSSID, treats only the same SSID with the same
     * security code as a duplicate, shows no toasts, and returns -1 silently on any failure.
     */
    public int addNetworkDirect(String ssid, String bssid, SecurityController securityController,
                                IPAddress address, ProxyConfig proxyConfig, NetworkOptions netOptions) {
        /*
         * Precheck the SSID
         */
        List<KnownEntry> list = new ArrayList<KnownEntry>();
        if (knownByName.copyInto(ssid, list)) {
            int desiredSecurity = securityController.getSecurityType();
            for (KnownEntry entry : list) {
                if (entry.ssid.equals(ssid) && entry.security == desiredSecurity) {
                    return -1;
                }
            }
        }
        
        /*
         * Construct a WifiConfiguration
         */
        WifiConfiguration  config = new WifiConfiguration();

        // The system expects the SSID in double quotes, as WifiUtils.quote produces in
        // addNetworkToKnown.
        config.SSID = "\"".concat(ssid).concat("\"");
        config.BSSID = bssid;
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        config.hiddenSSID = false;
        
        // A failed setup step returns -1 before anything reaches the system.
        if (!securityController.setNetworkSecurity(config) ||
                !netOptions.setIPAddress(config, address) ||
                !netOptions.setProxyConfig(config, proxyConfig)) {
            return -1;
        }
        int networkId = WifiUtils.getWifiManager(appContext).addNetwork(config);
        
        CrashLogger.logInfo(TAG, "addNetworkToKnown: [%s], = %d",
                config,
                networkId);
        
        return networkId;
    }
    
    /*
     * Forget when cycled code
     */
    public Collection<NetworkKeys.NetworkKey> forgetCycled(Collection<NetworkKeys.NetworkKey> keys) {
        Collection<NetworkKeys.NetworkKey> forgot = new HashSet<NetworkKeys.NetworkKey>();
        SparseBooleanArray forgetIds = new SparseBooleanArray();
        List<KnownEntry> list = new ArrayList<KnownEntry>();

        WifiManager wm = WifiUtils.getWifiManager(appContext);
        WifiInfo info = wm.getConnectionInfo();
        // -1 when there is no connection info, so no entry counts as current.
        final int currentNetworkId = (info != null) ? info.getNetworkId() : -1;

        nextKey:
        for (NetworkKeys.NetworkKey key : keys) {
            if (key.ssid != null) {
                // The list is only read when copyInto returned true, because a false result leaves
                // the previous key's entries in it.
                if (knownByName.copyInto(key.ssid, list)) {
                    for (KnownEntry entry : list) {
                        if (entry.security == key.security &&
                            !entry.readOnly) {

                            // The current network is kept, and its key is not reported as forgotten
                            if (currentNetworkId >= 0 && currentNetworkId == entry.networkId) {
                                CrashLogger.logInfo(TAG, "Forget when cycled NOT IS CURRENT: %s", entry);
                                continue nextKey;
                            }

                            CrashLogger.logInfo(TAG, "Forget when cycled: %s", entry);
                            // The SparseBooleanArray collapses duplicate networkIds collected from
                            // different keys.
                            forgetIds.put(entry.networkId, true);
                        }
                    }
                }
            }
            forgot.add(key);
        }

        final int num = forgetIds.size();
        if (num != 0) {
            // Every marked id is removed before one saveConfiguration call persists the change;
            // the known lists catch up on the next rebuild.
            for (int i=num - 1;i>=0;i--) {
                wm.removeNetwork(forgetIds.keyAt(i));
            }

            wm.saveConfiguration();

            // Local broadcast, so only receivers in this process learn of the removal.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                    new Intent("actionForgetWhenCycled"));
        }

        return forgot;
    }

    /*
     * Rebuild the lists
     */
    public void rebuildNetworkList(
            List<WifiConfiguration> configs,
            List<ScanResult> results,
            APState apstate,
            ScanSettings scanSettings) {
        // Merges a fresh system snapshot into both lists: known entries by SSID and security, live
        // entries by BSSID, then prunes whatever this call did not touch. A null configs or
        // results list leaves the matching side unmatched, so its entries are pruned or start to
        // linger.
        CrashLogger.logInfo(TAG, "rebuildNetworkList");

        // In sample mode the real lists are left untouched.
        SampleNetworks samples = SampleNetworks.get();
        if (samples != null) {
            return;
        }

        // Example: successive calls give 7, 14, 21 and so on. Only inequality with the previous
        // stamp matters, so the wrap at 1048575 is harmless.
        scanGeneration = (scanGeneration + 7) % 1048575;

        /*
         * Process the known list
         */
        if (configs != null) {
            CrashLogger.logInfo(TAG, "knownList size is %d", configs.size());

            List<KnownEntry> subList = new ArrayList<KnownEntry>();
            KnownEntry findEntry;

            for (WifiConfiguration config : configs) {
                CrashLogger.logInfo(TAG, "\tK\t[%s]", config);

                // Temporary entry used for matching; when no match exists, addKnown builds the
                // stored entry from the same configuration, and copyFrom then applies identical
                // values.
                KnownEntry newEntry = new KnownEntry(config, creatorChecker);
                if (newEntry.hasSsid()) {
                    findEntry = null;

                    if (this.knownByName.copyInto(newEntry.ssid, subList)) {
                        for (KnownEntry search : subList) {
                            // If the system list holds two configurations with the same SSID and
                            // security, both update one entry, which ends up with the later
                            // networkId.
                            if (search.sameSecurity(newEntry)) {
                                findEntry = search;
                                break;
                            }
                        }
                    }

                    if (findEntry == null) {
                        findEntry = addKnown(config);
                    }

                    findEntry.copyFrom(newEntry);
                    findEntry.lastGeneration = scanGeneration;
                }
            }
        }
        else {
            CrashLogger.logInfo(TAG, "knownList is null");
        }

        /*
         * Remove known networks that didn't exist in this iteration of
         * the list. The system removed an entry from the WifiConfiguration
         * list, so try to remove it from other lists.
         */
        knownById.clear();

        for (Iterator<KnownEntry> it = knownList.iterator();it.hasNext();) {
            KnownEntry entry = it.next();
            // A stale entry is removed from the list and from the name map; it is simply not put
            // back into knownById.
            if (entry.lastGeneration != scanGeneration) {
                it.remove();
                knownByName.remove(entry.ssid, entry);
            }
            else {
                knownById.put(entry.networkId, entry);
            }
        }

        /*
         * Process the live list
         */
        if (results != null) {
            CrashLogger.logInfo(TAG, "scanList size is %d", results.size());

            List<ScanEntry> subList = new ArrayList<ScanEntry>();
            
            // Scan results without an SSID or BSSID, such as hidden access points, never reach the
            // live list.
            for (ScanResult scanResult : results) {
                ScanEntry newScan = new ScanEntry(scanResult, channelHelper);
                if (newScan.hasSsidAndBssid()) {
                    subList.add(newScan);
                }
            }

            // We'll sort based on the signal level, so larger values
            // are at the front of the list

            Collections.sort(subList, APList::compareLiveLevel);

            /*
             * Merge this list in
             */
            ScanEntry findScan;

            // Because the list is already sorted, new entries get liveIds and list positions in
            // order of signal strength.
            for (ScanEntry newScan : subList) {
                CrashLogger.logInfo(TAG, "  L  %s", newScan);

                findScan = liveByBssid.get(newScan.bssid);

                if (findScan == null) {
                    /*
                     * Not found by BSSID, it must be a new network
                     */
                    CrashLogger.logInfo(TAG, "  -> new network");

                    // The incoming entry itself becomes the stored one, so it already carries
                    // every current field when copyFrom runs below.
                    findScan = newScan;
                    findScan.liveId = nextLiveId++;

                    liveList.add(findScan);

                    liveByName.put(findScan.ssid, findScan);
                    liveByBssid.put(findScan.bssid, findScan);

                    // Only newly seen open networks are flagged for hasNewNetworks.
                    if (findScan.security == 0) {
                        findScan.needsNotify = true;
                    }
                }
                else if (!WifiUtils.equalsNullable(findScan.ssid, newScan.ssid)) {
                    /*
                     * Found by BSS, but we have a new SSID
                     */
                    CrashLogger.logInfo(TAG, "  -> SSID change from %s", findScan.ssid);

                    // The entry must leave its old name bucket before the rename, or liveByName
                    // would keep it under both SSIDs.
                    if (findScan.ssid != null) {
                        liveByName.remove(findScan.ssid, findScan);
                    }

                    findScan.ssid = newScan.ssid;

                    if (findScan.ssid != null) {
                        liveByName.put(findScan.ssid, findScan);
                    }
                }
                else {
                    CrashLogger.logInfo(TAG, "  -> seen before, same SSID");
                }

                // The BSSID itself doesn't change, however the caps will change
                // based on connection, notably level.
                
                if (apstate != null &&
                    apstate.state == APState.AP_CONNECTED &&
                    apstate.bss != null &&
                    apstate.bss.equals(newScan.bssid) &&
                    apstate.ssid != null &&
                    apstate.ssid.equals(newScan.ssid)) {

                    // The scan's level is replaced with the level of the active connection on
                    // newScan before copyFrom, so the stored entry takes the connected value.
                    newScan.level = apstate.level;
                }

                /*
                 * We update the entry with fields that might change
                 */
                findScan.copyFrom(newScan);
                // Reappearing also ends lingering, as the next line resets lingerSince.
                findScan.lastGeneration = scanGeneration;
                // Seen again, so it no longer lingers.
                findScan.lingerSince = 0;
            }
        }
        else {
            CrashLogger.logInfo(TAG, "scanList is null");
        }

        /*
         * Prune scan entries as needed
         */
        long currentTime = 0;
        // Stays 0 when lingering is off, and then every unseen entry is removed at once. Example:
        // lingerSeconds 30 at elapsed time 100000 ms gives a cutoff of 70000 ms.
        long checkTime = 0;

        if (scanSettings != null) {
            if (scanSettings.lingerSeconds > 0) {
                currentTime = SystemClock.elapsedRealtime();
                checkTime = currentTime - (scanSettings.lingerSeconds * 1000L);
            }
        }

        for (Iterator<ScanEntry> it = liveList.iterator();it.hasNext();) {
            ScanEntry entry = it.next();
            if (entry.lastGeneration != scanGeneration) {
                boolean remove;

                // Example with a 30-second linger: an entry first missed at 100000 ms gets
                // lingerSince 100000 and is kept; at a rebuild at 131000 ms the cutoff is 101000,
                // which is past 100000, so it is removed.
                if (checkTime != 0) {
                    if (entry.lingerSince == 0) {
                        entry.lingerSince = currentTime;
                        remove = false;
                    }
                    else if (entry.lingerSince < checkTime) {
                        remove = true;
                    }
                    else {
                        remove = false;
                    }
                }
                else {
                    remove = true;
                }

                if (remove) {
                    // Removal has to reach all three live structures to keep them consistent.
                    it.remove();
                    liveByName.remove(entry.ssid, entry);
                    liveByBssid.remove(entry.bssid);
                }
                else {
                    entry.lastGeneration = scanGeneration;
                }
            }
        }
    }

    /**
     * apstate must not be null; every live entry it reports as current takes its level.
     */
    public void updateCurrentLevel(APState apstate) {
        for (ScanEntry entry : liveList) {
            if (apstate.isCurrent(entry.ssid, entry.bssid)) {
                entry.level = apstate.level;
            }
        }
    }

    /**
     * Empties both sides and restarts both id counters at 1, so ids handed out after a reset can
     * repeat earlier ones.
     */
    public void reset(SampleNetworks samples) {
        knownList.clear();
        knownById.clear();
        knownByName.clear();
        nextKnownId = 1;

        liveList.clear();
        liveByName.clear();
        liveByBssid.clear();
        nextLiveId = 1;
    }

    /**
     * Clears every needsNotify flag even after one has matched, so each new open network is
     * reported at most once. With a null filter any flagged entry counts, and the exclusion
     * preferences are not checked.
     */
    public boolean hasNewNetworks(SsidFilter f) {
        boolean ret = false;

        for (ScanEntry entry : liveList) {
            if (entry.needsNotify) {
                entry.needsNotify = false;
                if (!ret) {
                    if (f == null ||
                        (!wifiPrefs.isExcluded(entry.ssid, entry.bssid) &&
                        f.acceptsSsid(entry.ssid))) {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    /*
     * Filters items by the exclusion preferences and the SSID pattern
     */
    public static class SsidFilter {
        /**
         * When false, accepts still marks excludedByRegEx but keeps the item, and nothing is
         * counted.
         */
        public boolean enabled;
        /**
         * Number of items rejected by accepts since the last configure.
         */
        public int excludedCount;

        private Pattern pattern;
        /**
         * Reused for every SSID while the pattern stays the same, so one filter must not be used
         * from several threads.
         */
        private Matcher matcher;

        public SsidFilter() {
            this.enabled = true;
        }

        /**
         * Returns null when no pattern is set, so callers treat null as accept.
         */
        private Matcher matcherFor(String ssid) {
            if (pattern != null) {
                if (matcher == null) {
                    matcher = pattern.matcher(ssid);
                }
                else {
                    matcher.reset(ssid);
                }
            }
            else {
                matcher = null;
            }

            return matcher;
        }

        /*
         * Configure for first step, based on ScanSettings
         */
        public void configure(ScanSettings settings) {
            // Must run before filtering, because it sets the pattern and zeroes the rejection
            // count; without it no pattern applies and every SSID passes.
            excludedCount = 0;
            pattern = settings.ssidPattern;
            // The matcher is bound to the pattern, so a new one is built for it.
            matcher = null;
        }

        /*
         * Is this SSID acceptable?
         */
        public boolean acceptsSsid(String ssid) {
            // matches() needs the whole SSID to fit the pattern, so with "Guest.*" the SSID
            // "Guest-5G" is rejected while "MyGuest" passes.
            Matcher m = matcherFor(ssid);
            return (m == null || !m.matches());
        }

        /*
         * Apply second step, based on Item contents
         */
        public boolean accepts(Item item) {
            // A preference exclusion returns before the pattern is tried, so such items keep
            // excludedByRegEx false.
            item.excludedByRegEx = false;

            if (enabled && item.excludedByPrefs) {
                excludedCount++;
                return false;
            }

            Matcher m = matcherFor(item.ssid);
            if (m != null && m.matches()) {
                item.excludedByRegEx = true;
                if (enabled) {
                    excludedCount++;
                    return false;
                }
            }

            return true;
        }
    }

    /*
     * A ListMultimap is a List of values for a given key.
     */
    private static class ListMultimap<K,V> {
        /**
         * Lists emptied by remove stay in the map, which is why copyInto checks for empty.
         */
        final Map<K, List<V>> entries;

        ListMultimap() {
            entries = new HashMap<K, List<V>>();
        }

        void clear() {
            entries.clear();
        }

        /**
         * Allows duplicate values under one key.
         */
        void put(K key, V value) {
            List<V> list = entries.get(key);
            if (list == null) {
                list = new ArrayList<V>();
                entries.put(key, list);
            }
            list.add(value);
        }

        /**
         * Returns false and leaves dst untouched when the key has no values, so a caller reusing
         * dst must only read it after true.
         */
        boolean copyInto(K key, List<V> dst) {
            boolean ret = false;
            List<V> list = entries.get(key);

            if (list != null && !list.isEmpty()) {
                dst.clear();
                dst.addAll(list);
                ret = true;
            }

            return ret;
        }

        /**
         * Removes only the first equal value in the key's list.
         */
        void remove(K key, V value) {
            List<V> list = entries.get(key);
            if (list != null) {
                list.remove(value);
            }
        }
    }

    /*
     * Base comparator: items marked forceFirst go to the front.
     */
    private static class ItemComparator implements Comparator {
        /**
         * Case-insensitive, so "home" and "Home" compare as equal.
         */
        protected int compareSsid(Item a, Item b) {
            return a.ssid.compareToIgnoreCase(b.ssid);
        }
        
        /**
         * Items with forceFirst set sort before those without; a tie returns 0, for the subclasses
         * below to break.
         */
        public int compareForceFirst(Item a, Item b) {
            if (a.forceFirst != b.forceFirst) {
                return a.forceFirst ? -1 : 1;
            }
            return 0;
        }
        
        /**
         * The subclasses override compareForceFirst with their full ordering, so compare always
         * dispatches to it.
         */
        @Override
        public int compare(Object left, Object right) {
            return compareForceFirst((Item)left, (Item)right);
        }
    }

    /**
     * forceFirst first, then by SSID ignoring case.
     */
    public static final Comparator<Item> sortBySsid = new ItemComparator() {
        @Override
        public int compareForceFirst(Item a, Item b) {
            int r = super.compareForceFirst(a, b);
            if (r != 0) {
                return r;
            }
            return compareSsid(a, b);
        }
    };

    /**
     * forceFirst first, then strongest level, then SSID; for a at -40 and b at -60 the level step
     * gives -20, so a sorts first.
     */
    public static final Comparator<Item> sortBySsidLevel = new ItemComparator() {
        @Override
        public int compareForceFirst(Item a, Item b) {
            int r = super.compareForceFirst(a, b);
            if (r != 0) {
                return r;
            }
            if (b.level != a.level) {
                return b.level - a.level;
            }
            return compareSsid(a, b);
        }
    };

    /**
     * forceFirst first, then open before secured, then strongest level, then SSID.
     */
    public static final Comparator<Item> sortBySecurityLevelSsid = new ItemComparator() {
        @Override
        public int compareForceFirst(Item a, Item b) {
            int r = super.compareForceFirst(a, b);
            if (r != 0) {
                return r;
            }

            // Open networks go before secured ones
            final boolean aSecured = a.security != 0;
            final boolean bSecured = b.security != 0;

            if (aSecured != bSecured) {
                // Example: a open and b secured gives -1, so a sorts first.
                return bSecured ? -1 : 1;
            }

            if (b.level != a.level) {
                return b.level - a.level;
            }
            return compareSsid(a, b);
        }
    };

    /**
     * ScanResult.channelWidth only exists from API level M, so create returns null below it, and
     * ScanEntry then stores -1.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static class ChannelWidthHelper {
        ChannelWidthHelper(Context context) {
        }

        static ChannelWidthHelper create(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return new ChannelWidthHelper(context);
            }
            return null;
        }

        int channelWidth(ScanResult scan) {
            return scan.channelWidth;
        }
    }

    /**
     * Reads the creatorName field of WifiConfiguration by reflection. If the field cannot be
     * found, creatorField stays null and isCreatedElsewhere returns false for every configuration.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static class CreatorChecker {
        private final String packageName;
        private final Class<WifiConfiguration> configClass;
        private Field creatorField;

        CreatorChecker(Context context) {
            packageName = context.getPackageName();
            configClass = WifiConfiguration.class;
            try {
                creatorField = configClass.getDeclaredField("creatorName");
            }
            catch (Exception ex) {
                CrashLogger.logWarning(TAG, "Cannot get creatorName method", ex);
            }
        }

        static CreatorChecker create(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return new CreatorChecker(context);
            }
            return null;
        }

        /**
         * A creatorName equal to this app's package gives false. A null or non-String value gives
         * true, and a failed read gives false.
         */
        boolean isCreatedElsewhere(WifiConfiguration config) {
            if (creatorField != null) {
                try {
                    Object value = creatorField.get(config);
                    if (value instanceof String) {
                        return !((String)value).equals(packageName);
                    }
                    return true;
                }
                catch (Exception ex) {
                    CrashLogger.logWarning(TAG, "Cannot get creatorName", ex);
                }
            }
            return false;
        }
    }

    /*
     * Filter the list into 'all' items
     */
    public List<Item> buildAllItems(APState apstate, SsidFilter filter, boolean addTransient) {
        // Returns one item per known entry, enriched with its best matching live entry, with the
        // current network moved to the front.
        List<Item> apList = new ArrayList<Item>();
        List<ScanEntry> liveMatches = new ArrayList<ScanEntry>();

        SampleNetworks samples = SampleNetworks.get();
        // Sample mode keeps only the known sample items and numbers their uniqueIdKnown from 1 in
        // list order.
        if (samples != null) {
            int numKnown = 0;

            for (Item item : samples.buildSampleList()) {
                if (item.is_known) {
                    numKnown++;
                    item.uniqueIdKnown = numKnown;
                    item.initEasyKey();
                    apList.add(item);
                }
            }

            return apList;
        }

        for (KnownEntry entry : knownList) {
            Item item = itemFromKnown(entry);

            item.matchesMultipleLive = false;

            ScanEntry topMatch = null;
            ScanEntry currentMatch = null;
            int numMatches = 0;

            // The current connection always becomes the top match, even when found after a
            // stronger entry. Other entries must pass matchesScan, and the strongest one wins only
            // until a current entry has been seen. Example: two same-SSID entries at -70 and -50,
            // neither current, give the -50 one and matchesMultipleLive true.
            if (liveByName.copyInto(item.ssid, liveMatches)) {
                for (ScanEntry liveEntry : liveMatches) {
                    if (apstate.isCurrent(liveEntry.ssid, liveEntry.bssid)) {
                        numMatches++;
                        item.bss = liveEntry.bssid;
                        topMatch = liveEntry;
                        currentMatch = topMatch;
                    }
                    else if (entry.matchesScan(liveEntry)) {
                        numMatches++;
                        // The current network, once found, stays the top match
                        if (currentMatch == null &&
                            (topMatch == null || (topMatch.level < liveEntry.level))) {
                            topMatch = liveEntry;
                        }
                    }
                }
            }

            if (topMatch != null) {
                if (topMatch.lingerSince > 0) {
                    item.is_linger = true;
                }
                else {
                    item.is_live = true;
                }
                item.bss = topMatch.bssid;
                item.freq = topMatch.freq;
                item.channel = WifiUtils.channelFromFrequency(topMatch.freq);
                item.width = topMatch.width;
                item.level = topMatch.level;
                item.caps = topMatch.caps;
                item.uniqueIdLive = topMatch.liveId;

                // The item takes the scan's security code, which can differ from the saved
                // configuration's when matchesScan matched through the capability string.
                item.security = topMatch.security;
                item.is_ibss = topMatch.isIbss;
                item.matchesMultipleLive = numMatches > 1;
            }
            else {
                // A level of -200 puts networks that are not in range below any seen one in
                // level-based sorts.
                item.level = -200;

                if (entry.hidden && addTransient) {
                    // Example: knownId 5 gives 0x10000005, the same value buildLiveItems gives
                    // this hidden network in its second pass.
                    item.uniqueIdLive = 0x10000000L | item.uniqueIdKnown;
                }
            }

            // Every item here is known, so this always yields false and known networks are never
            // hidden by the exclusion preferences.
            item.excludedByPrefs = !item.is_known && wifiPrefs.isExcluded(item.ssid, item.bss);
            item.advanced = wifiPrefs.lookup(item.ssid, item.bss);
            // Each forceFirst item goes to index 0, so a later one would end up in front of an
            // earlier one.
            item.forceFirst = apstate.isCurrent(item);

            item.initEasyKey();

            if (item.forceFirst) {
                apList.add(0, item);
            }
            else {
                apList.add(item);
            }
        }

        return apList;
    }

    /*
     * Filter the list into 'live' items, the networks we see now and
     * the current connection, if applicable.
     */
    public List<Item> buildLiveItems(APState apstate, SsidFilter filter, boolean addTransient) {
        // Returns one item per live or lingering scan entry, with its matching saved network
        // attached. When addTransient is set, hidden saved networks with no scan match are added
        // after them.
        List<Item> apList = new ArrayList<Item>();
        SparseBooleanArray knownIds = new SparseBooleanArray();

        List<KnownEntry> knownMatches = new ArrayList<KnownEntry>();
        List<ScanEntry> liveMatches = new ArrayList<ScanEntry>();

        SampleNetworks samples = SampleNetworks.get();
        // In sample mode only live or hidden samples are used; preference exclusion is computed
        // only when the sample set is not live.
        if (samples != null) {
            int numItems = 0;

            for (Item item : samples.buildSampleList()) {
                // In sample mode we filter here, so that uniqueIdLive is
                // assigned in order to the accepted items

                if (item.is_live || item.is_hidden) {
                    if (!samples.isLive()) {
                        item.excludedByPrefs = wifiPrefs.isExcluded(item.ssid, item.bss);
                    }

                    if (filter == null || filter.accepts(item)) {
                        numItems++;
                        item.uniqueIdLive = numItems;
                        item.initEasyKey();
                        apList.add(item);
                    }
                }
            }

            return apList;
        }

        for (ScanEntry scan : liveList) {
            Item item = itemFromScan(scan);

            KnownEntry knownMatch = null;
            // The first known entry with this SSID that passes matchesScan is attached, and its
            // knownId is recorded so the second pass does not add it again.
            if (knownByName.copyInto(scan.ssid, knownMatches)) {
                for (KnownEntry entry : knownMatches) {
                    if (entry.matchesScan(scan)) {
                        knownMatch = entry;
                        break;
                    }
                }
            }

            if (knownMatch != null) {
                item.is_known = true;
                item.is_hidden = knownMatch.hidden;
                item.uniqueIdKnown = knownMatch.knownId;

                item.networkId = knownMatch.networkId;
                item.knownBss = knownMatch.bssid;
                item.knownIsReadOnly = knownMatch.readOnly;

                item.wfcCache = knownMatch.configuration;

                knownIds.put(knownMatch.knownId, true);
            }

            // Counts the entry itself plus every other same-SSID entry with an identical security
            // code; unlike buildAllItems, it does not use the capability-string fallback.
            if (liveByName.copyInto(scan.ssid, liveMatches)) {
                int numMatches = 0;
                for (ScanEntry matchEntry : liveMatches) {
                    if (matchEntry == scan) {
                        numMatches++;
                    }
                    else {
                        if (matchEntry.security == scan.security) {
                            numMatches++;
                        }
                    }
                }
                item.matchesMultipleLive = numMatches > 1;
            }

            if (!item.is_live && !item.is_linger) {
                if (!addTransient || !item.is_hidden) {
                    continue;
                }
            }

            // Known items are never excluded by preferences and skip the filter entirely, so they
            // are neither dropped nor counted in excludedCount.
            item.excludedByPrefs = !item.is_known && wifiPrefs.isExcluded(item.ssid, item.bss);
            item.advanced = wifiPrefs.lookup(item.ssid, item.bss);

            if (item.is_known || filter == null || filter.accepts(item)) {
                item.forceFirst = apstate.isCurrent(item);

                item.initEasyKey();

                if (item.forceFirst) {
                    apList.add(0, item);
                }
                else {
                    apList.add(item);
                }
            }
        }

        // Second pass, scoop up hidden entries

        if (addTransient) {
            // Builds items for hidden saved networks that no scan entry matched: no BSS, level
            // -200, and a uniqueIdLive with the 0x10000000 bit set so it stays apart from scan
            // ids.
            for (KnownEntry entry : knownList) {
                if (entry.hidden) {
                    if (knownIds.get(entry.knownId)) {
                        continue;
                    }

                    Item item = new Item();

                    item.ssid = entry.ssid;
                    item.bss = null;
                    item.level = -200;
                    item.uniqueIdLive = 0x10000000L | entry.knownId;
                    item.security = entry.security;
                    item.networkId = -1;

                    item.is_known = true;
                    item.is_hidden = entry.hidden;
                    item.uniqueIdKnown = entry.knownId;
                    item.networkId = entry.networkId;
                    item.knownBss = entry.bssid;
                    item.knownIsReadOnly = entry.readOnly;

                    item.wfcCache = entry.configuration;

                    knownIds.put(entry.knownId, true);

                    item.initEasyKey();

                    apList.add(item);
                }
            }
        }

        return apList;
    }

    /*
     * Get a known item
     */
    public Item getKnownItem(int knownId) {
        // Looks the argument up in knownById, whose keys are the system networkIds put there by
        // addKnown and rebuild; returns null when absent.
        KnownEntry entry;
        Item item = null;

        entry = knownById.get(knownId);

        if (entry != null) {
            item = itemFromKnown(entry);
        }

        return item;
    }

    /*
     * Find a known item
     */
    public Item findKnownItem(int networkId, String ssid, int security) {
        // First tries knownById with the networkId and keeps the entry only if SSID and security
        // agree. Otherwise, and for any negative id such as the -1 of unmatched scan items, it
        // searches by name. Example: id 7 whose entry now has another security code falls back to
        // the name search.
        KnownEntry entry = null;

        if (networkId >= 0) {
            entry = knownById.get(networkId);
            if (entry != null) {
                if (!entry.ssid.equals(ssid) || entry.security != security) {
                    entry = null;
                }
            }
        }

        if (entry == null) {
            List<KnownEntry> list = new ArrayList<KnownEntry>();
            if (knownByName.copyInto(ssid, list)) {
                for (KnownEntry search : list) {
                    if (search.ssid.equals(ssid) && search.security == security) {
                        entry = search;
                        break;
                    }
                }
            }
        }

        if (entry != null) {
            return itemFromKnown(entry);
        }

        return null;
    }

    /*
     * Update WifiConfiguration with new security, return new Item
     */
    public Item updateKnownItem(int knownId, SecurityController securityController) {
        // Sends the system a new configuration that carries only the networkId, a disabled status
        // and the new security. It returns null when no entry is found or updateNetwork returns a
        // negative id. On success it updates the entry and re-keys knownById when the id changed.
        KnownEntry entry = knownById.get(knownId);

        if (entry != null) {
            WifiConfiguration config = new WifiConfiguration();

            config.networkId = entry.networkId;
            config.status = WifiConfiguration.Status.DISABLED;

            securityController.setNetworkSecurity(config);

            int networkId = WifiUtils.getWifiManager(appContext).updateNetwork(config);
            if (networkId >= 0) {
                entry.networkId = networkId;
                entry.security = securityController.getSecurityType();
                config.networkId = networkId;

                if (networkId != knownId) {
                    knownById.remove(knownId);
                    knownById.put(networkId, entry);
                }

                return itemFromKnown(entry);
            }
        }

        return null;
    }

    /*
     * Find item's match in the known list
     */
    public Item findMatchingKnown(Item item) {
        // Matches on the item's networkId, SSID and security code, with the fallback described in
        // findKnownItem.
        return findKnownItem(item.networkId, item.ssid, item.security);
    }

    /*
     * APList.Item
     */
    public static class Item implements Parcelable {
        public String ssid;
        public String bss;

        public String knownBss;
        public boolean knownIsReadOnly;
        /**
         * Not set anywhere in this class.
         */
        public List<Item> matchingLive;
        /**
         * True when more than one same-SSID live entry was counted as matching by the builder that
         * produced the item.
         */
        public boolean matchesMultipleLive;

        public String caps;

        public boolean is_known;
        public boolean is_live;
        public boolean is_linger;
        public boolean is_hidden;     // Configured to be hidden
        public boolean is_ibss;
        public boolean is_auth_error;

        /**
         * System networkId of the saved configuration, or -1 for a scan without one.
         */
        public int networkId;

        public int security;

        public int freq;
        public int channel;
        public int width;
        /**
         * dBm for seen networks; -200 for saved networks not currently in range.
         */
        public int level;

        /**
         * Synthetic ids from the known and live lists; hidden-only items use a live id with the
         * 0x10000000 bit set.
         */
        public long uniqueIdKnown;
        public long uniqueIdLive;

        public boolean excludedByPrefs;
        public boolean excludedByRegEx;

        /**
         * Set when APState reports the item as the current network; the builders then insert it at
         * the front.
         */
        public boolean forceFirst;

        /**
         * Identity string built by initEasyKey; it omits the synthetic ids whenever an SSID or BSS
         * is present, so it stays stable across rebuilds.
         */
        public String easyKey;

        // Used to cache the IPAddress, if we have one
        IPAddress addressCache;
        /**
         * These caches and advanced are not written to a Parcel and are not copied by the copy
         * constructor.
         */
        ProxyConfig proxyCache;
        boolean requireKeyStoreCache;
        WifiConfiguration wfcCache;

        // Advanced option entries
        AdvancedOptions.ApOptions advanced;

        /**
         * Example: SSID "Home" with security 2 gives "ssid:Home:2". Without an SSID it uses the
         * BSS, and with neither it uses both ids, such as "id:0:3".
         */
        private void initEasyKey() {
            StringBuilder sb = new StringBuilder();

            if (ssid != null) {
                sb.append("ssid:").append(ssid).append(":").append(security);
            }
            else if (bss != null) {
                sb.append("bss:").append(bss);
            }
            else {
                sb.append("id:").append(uniqueIdLive).append(":").append(uniqueIdKnown);
            }

            easyKey = sb.toString();
        }

        public Item() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, so a change to one needs
         * the same change to the other. Unwritten fields such as is_linger, the ids and easyKey
         * come back as defaults.
         */
        Item(Parcel in) {
            this.ssid = in.readString();
            this.bss = in.readString();
            this.knownBss = in.readString();
            this.knownIsReadOnly = in.readInt() != 0;
            this.matchesMultipleLive = in.readInt() != 0;
            this.caps = in.readString();
            
            this.is_known = in.readInt() != 0;
            this.is_live = in.readInt() != 0;
            this.is_hidden = in.readInt() != 0;
            this.is_ibss = in.readInt() != 0;
            
            this.networkId = in.readInt();
            this.security = in.readInt();
            
            this.freq = in.readInt();
            this.channel = in.readInt();
            this.width = in.readInt();
            this.level = in.readInt();
        }
        
        /**
         * Copies is_auth_error, which is not parcelled, but not is_linger, the ids, easyKey or the
         * caches.
         */
        public Item(Item other) {
            this.ssid = other.ssid;
            this.bss = other.bss;
            this.knownBss = other.knownBss;
            this.knownIsReadOnly = other.knownIsReadOnly;
            this.matchesMultipleLive = other.matchesMultipleLive;
            this.caps = other.caps;

            this.is_known = other.is_known;
            this.is_live = other.is_live;
            this.is_hidden = other.is_hidden;
            this.is_ibss = other.is_ibss;
            this.is_auth_error = other.is_auth_error;
            this.networkId = other.networkId;

            this.security = other.security;

            this.freq = other.freq;
            this.channel = other.channel;
            this.width = other.width;
            this.level = other.level;
        }

        /**
         * A channel of 0 or less falls back to the frequency, so channel 0 with freq 2412 gives
         * "2412 mHz".
         */
        public String channelToText() {
            if (this.channel <= 0) {
                return String.valueOf(this.freq).concat(" mHz");
            }
            else {
                return String.valueOf(this.channel);
            }
        }

        /**
         * Open networks show the localized open label plus " [IBSS]" for ad hoc networks. Secured
         * live items show the raw capability string, and all others, including lingering ones,
         * show the name for their security code.
         */
        public String getCapsString(Context context) {
            if (this.security == 0) {
                String ret = context.getString(R.string.auth_features_open);
                if (is_ibss) {
                    ret = ret.concat(" [IBSS]");
                }
                return ret;
            }
            else if (this.is_live) {
                return this.caps;
            }
            else {
                return WifiUtils.authFeatureName(context, this.security);
            }
        }

        /**
         * No file descriptors are written, so the flags are 0.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Adds signal details only for live items, so lingering items print without them.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ssid: ");
            sb.append(this.ssid);
            sb.append(", bss: ");
            sb.append(this.bss);
            sb.append(", caps: ");
            sb.append(this.caps);

            if (this.is_known) {
                sb.append(", is_known");
                sb.append(", networkId: ");
                sb.append(this.networkId);
            }
            if (this.is_live) {
                sb.append(", is_live");
                sb.append(", channel: ");
                sb.append(this.channel);
                sb.append(", freq: ");
                sb.append(this.freq);
                sb.append(", level: ");
                sb.append(this.level);
            }
            if (this.is_hidden) {
                sb.append(", is_hidden");
            }
            
            return sb.toString();
        }

        /**
         * The write order here is the read order of Item(Parcel).
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.ssid);
            dest.writeString(this.bss);
            dest.writeString(this.knownBss);
            dest.writeInt(this.knownIsReadOnly ? 1 : 0);
            dest.writeInt(this.matchesMultipleLive ? 1 : 0);
            dest.writeString(this.caps);
            dest.writeInt(this.is_known ? 1 : 0);
            dest.writeInt(this.is_live ? 1 : 0);
            dest.writeInt(this.is_hidden ? 1 : 0);
            dest.writeInt(this.is_ibss ? 1 : 0);
            dest.writeInt(this.networkId);
            dest.writeInt(this.security);
            dest.writeInt(this.freq);
            dest.writeInt(this.channel);
            dest.writeInt(this.width);
            dest.writeInt(this.level);
        }
        
        /**
         * Rebuilds items through Item(Parcel), so only parcelled fields survive the round trip.
         */
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>()  {
            
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }
            
            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    /**
     * Preferences file shared by clearPurchaseState, savePurchaseState and premiumLevel.
     */
    private static final String sPrefsName = "billing_prefs";
    /**
     * Key holding the encoded purchase state.
     */
    private static final String sPrefsStatePremium = "purchase_state_prem";
    /**
     * Key holding the save time in wall-clock milliseconds.
     */
    private static final String sPrefsTimePremium = "purchase_time_prem";
}

/*
 * Keeps per-network labels, icon choices and exclusion flags, keyed by SSID and by BSSID, in one
 * process-wide instance backed by the "AdvancedPrefs" shared-preferences file. The constructor
 * loads from that file or migrates the older prefs file. Setters edit the in-memory maps under
 * sLock and set mDirty, and save() writes everything back only when dirty. lookup() merges an SSID
 * entry and a BSSID entry into an ApOptions, with BSSID values taking precedence. snapshot(),
 * writeOptions() and parseOptions() move the same data to and from XML; applyOptions() merges a
 * parsed snapshot in, saves and broadcasts, and onRestore() reloads after the prefs file is
 * replaced.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.belbevio.WifiManager.util.XmlUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AdvancedOptions {
    /**
     * Merged result built by lookup(). The ssid* and bssid* fields copy the two matched entries,
     * while displayName and iconIndex hold the chosen values. ssidIcon and bssidIcon stay -1 when
     * that side has no entry, so iconIndex ends up -1 when neither side has an icon, and
     * getIconResource then returns 0.
     */
    public static class ApOptions {
        public String displayName;
        public String ssidDescription;
        public String bssidDescription;
        public int iconIndex;
        
        public int ssidIcon = -1;
        public int bssidIcon = -1;
    }
    
    /**
     * One stored setting: a description and an icon number, where -1 means no icon. isEmpty() is
     * the test used throughout to drop entries that have neither value, so the maps and the XML
     * only hold entries with at least one value set.
     */
    public static class OptionEntry {
        public String description = null;
        public int icon = -1;
        public OptionEntry() {
        }
        
        public OptionEntry(String description, int icon) {
            this.description = description;
            this.icon = icon;
        }
        /**
         * Copies the fields so that snapshots and merged-in entries do not share an instance that
         * setIcon or setDescription later mutate.
         */
        OptionEntry(OptionEntry from) {
            description = from.description;
            icon = from.icon;
        }
        boolean isEmpty() {
            return TextUtils.isEmpty(description) && icon < 0;
        }
    }
    
    /**
     * Holder for data moving between this class and XML. A null field means that section was
     * absent from the parsed XML, and applyOptions skips null fields. writeOptions needs all four
     * fields non-null.
     */
    public static class OptionsSnapshot {
        public Map<String,OptionEntry> ssidItems;
        public Map<String,OptionEntry> bssidItems;
        public Set<String> excludeSsids;
        public Set<String> excludeBssids;
    }
    
    /**
     * Created lazily by getInstance under sInstanceLock; onRestore reads it under the same lock.
     */
    private static AdvancedOptions sInstance;
    private static final Object sInstanceLock = new Object();
    
    /**
     * Guards the four collections and mDirty; every public instance method that reads or changes
     * them holds it.
     */
    private final Object sLock = new Object();
    private final Context mContext;
    /**
     * True when memory differs from AdvancedPrefs. The mutators and the migration path set it;
     * save() and reloadFromPrefs() clear it.
     */
    private boolean mDirty;
    private final Map<String,OptionEntry> mSsidItems;
    private final Map<String,OptionEntry> mBssidItems;
    private final Set<String> mExcludeSsids;
    private final Set<String> mExcludeBssids;
    
    // Placeholder key material, the real bytes are supplied separately
    public static final byte[] keyData = new byte[98];
    
    /**
     * Icon choices. getIconResource indexes this array with a stored icon number modulo its
     * length, so adding or reordering entries changes which drawable an already saved number
     * shows.
     */
    private static final int[] sIconResIds = new int[] {
        R.drawable.aptype_home_onebit_01,
        R.drawable.aptype_work_onebit_12,
        R.drawable.aptype_friends_onebit_17,
        R.drawable.aptype_other_onebit_24,
        R.drawable.aptype_bad_onebit_35,
        R.drawable.aptype_briefcase_onebit_14,
        R.drawable.aptype_clock_onebit_15,
        R.drawable.aptype_music_onebit_40,
        R.drawable.aptype_piechart_onebit_15,
        R.drawable.aptype_save_onebit_17
    };
    
    /**
     * Reads "AdvancedPrefs" once it holds "AdvFileFormat". Otherwise it reads the older
     * "org.belbevio.WifiControl.Prefs" file and sets mDirty if that file has any data, so the next
     * save() copies it into the new file.
     */
    private AdvancedOptions(Context context) {
        mContext = context;
        mSsidItems = new HashMap<String,OptionEntry>();
        mBssidItems = new HashMap<String,OptionEntry>();
        mExcludeSsids = new HashSet<String>();
        mExcludeBssids = new HashSet<String>();
        
        SharedPreferences prefs = context.getSharedPreferences("AdvancedPrefs", Context.MODE_PRIVATE);
        if (prefs.contains("AdvFileFormat")) {
            CrashLogger.logInfo("AdvancedOptions", "Loading from new file");
        } else {
            prefs = context.getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
            CrashLogger.logInfo("AdvancedOptions", "Loading from old file");
            // The old file counts as holding data when either the format marker or the legacy
            // count is positive. For example, AdvOptCount 3 sets mDirty, so the first save()
            // writes the migrated data into AdvancedPrefs.
            mDirty = prefs.getInt("AdvFileFormat", 0) > 0
                || prefs.getInt("AdvOptCount", 0) > 0
            ;
        }
        
        // A format of 0 or a missing marker means the legacy layout: SSID entries only, with a
        // per-index boolean "excl" flag instead of encoded exclusion sets. Any nonzero format is
        // read by loadAll.
        if (prefs.getInt("AdvFileFormat", 0) == 0) {
            final int count = prefs.getInt("AdvOptCount", 0);
            for (int i = 0; i < count; i++) {
                String is = String.valueOf(i);
                
                final String ssid = prefs.getString("ssid" + is, null);
                // An index with an empty SSID is skipped entirely. The exclude flag is still
                // honored when the entry has neither a description nor an icon.
                if (!TextUtils.isEmpty(ssid)) {
                    final String keyDesc = "desc" + is;
                    final String keyExclude = "excl" + is;
                    final String keyIcon = "icon" + is;
                    
                    String description = prefs.getString(keyDesc, null);
                    int icon = prefs.getInt(keyIcon, -1);
                    
                    OptionEntry entry = new OptionEntry(description, icon);
                    if (!entry.isEmpty()) {
                        mSsidItems.put(ssid, entry);
                    }
                    
                    if (prefs.getBoolean(keyExclude, false)) {
                        mExcludeSsids.add(ssid);
                    }
                }
            }
        } else {
            loadAll(prefs);
        }
    }

    /**
     * Returns a new map of copies of the non-empty entries, so a snapshot is unaffected by later
     * edits and carries no empty entries.
     */
    private Map<String,OptionEntry> copyNonEmpty(Map<String,OptionEntry> src) {
        Map<String,OptionEntry> current = new HashMap<String,OptionEntry>();
        
        for (Map.Entry<String,OptionEntry> e : src.entrySet()) {
            OptionEntry copy = e.getValue();
            if (!copy.isEmpty()) {
                copy = new OptionEntry(copy);
                current.put(e.getKey(), copy);
            }
        }
        
        return current;
    }
    
    /**
     * Expects the parser to be inside the element named endTag and reads until that element's
     * END_TAG or the end of the document. readEntries and readSet consume each recognized section
     * up to its own closing tag, so their nested Entry tags never reach this loop. Other start
     * tags are ignored, and sections that are not seen stay null.
     */
    public static OptionsSnapshot parseOptions(XmlPullParser p, String endTag)
            throws IOException, XmlPullParserException {
        OptionsSnapshot options = new OptionsSnapshot();
        
        for (;;) {
            int event = p.next();
            
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (event == XmlPullParser.START_TAG) {
                final String tagName = p.getName();
                if (tagName.equals("ItemMapSSID")) {
                    options.ssidItems = readEntries(p, tagName);
                    continue;
                }
                if (tagName.equals("ItemMapBSSID")) {
                    options.bssidItems = readEntries(p, tagName);
                    continue;
                }
                if (tagName.equals("ExcludeSSID")) {
                    options.excludeSsids = readSet(p, tagName);
                    continue;
                }
                if (tagName.equals("ExcludeBSSID")) {
                    options.excludeBssids = readSet(p, tagName);
                    continue;
                }
                continue;
            }
            
            if (event == XmlPullParser.END_TAG) {
                final String tagName = p.getName();
                if (tagName.equals(endTag)) {
                    break;
                }
                continue;
            }
        }
        
        return options;
    }
    
    /**
     * Creates the instance only once under sInstanceLock. It stores the application context, so
     * the singleton does not keep the caller's context alive.
     */
    public static AdvancedOptions getInstance(Context context) {
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                sInstance = new AdvancedOptions(context.getApplicationContext());
            }
            return sInstance; 
        }
    }
    
    /**
     * Writes format 1, so later loads take the loadAll path. The SSID and BSSID maps use the
     * indexed keys described by MapKind, and the exclusion sets are stored as URL-encoded string
     * sets.
     */
    private void saveToEditor(SharedPreferences.Editor editor) {
        editor.putInt("AdvFileFormat", 1);
        
        saveEntries(editor, mSsidItems, MapKind.SSID);
        saveEntries(editor, mBssidItems, MapKind.BSSID);
        
        putEncodedSet(editor, "advanced_exclude_by_ssid", mExcludeSsids);
        putEncodedSet(editor, "advanced_exclude_by_bssid", mExcludeBssids);
    }

    /**
     * Values that urlEncode turns into null are dropped. An empty set is still written, so it
     * replaces any set stored earlier.
     */
    private static void putEncodedSet(SharedPreferences.Editor editor, String setKey, Set<String> src) {
        Set<String> temp = new HashSet<String>();
        if (!src.isEmpty()) {
            for (String e : src) {
                e = WifiUtils.urlEncode(e);
                if (e != null) {
                    temp.add(e);
                }
            }
        }
        editor.putStringSet(setKey, temp);
    }
    
    /**
     * Key names for one indexed map layout. countKey holds the number of indices, and each index i
     * stores the key, description and icon under prefix plus i; for example, SSID index 2 uses
     * ssid2, desc2 and icon2. The SSID names match the legacy layout read in the constructor.
     */
    private enum MapKind {
        SSID("AdvOptCount",
                "ssid",
                "desc",
                "icon"),
        BSSID("adv_bssid_count",
                "adv_bssid",
                "adv_bssid_desc",
                "adv_bssid_icon");
        
        final String countKey;
        final String keyPrefix;
        final String descriptionPrefix;
        final String iconPrefix;
        
        private MapKind(String countKey, String keyPrefix, String descriptionPrefix, String iconPrefix) {
            this.countKey = countKey;
            this.keyPrefix = keyPrefix;
            this.descriptionPrefix = descriptionPrefix;
            this.iconPrefix = iconPrefix;
        }
    };        
    
    /**
     * Writes only non-empty entries, numbered consecutively from 0 in map iteration order. For
     * example, three entries of which one is empty are stored at indices 0 and 1.
     */
    private static void saveEntries(SharedPreferences.Editor editor, Map<String,OptionEntry> src, MapKind kind) {
        int count = 0;
        
        for (Map.Entry<String,OptionEntry> e : src.entrySet()) {
            OptionEntry opt = e.getValue();
            if (!opt.isEmpty()) {
                String is = String.valueOf(count);
                editor.putString(kind.keyPrefix + is, e.getKey());
                editor.putString(kind.descriptionPrefix + is, opt.description);
                editor.putInt(kind.iconPrefix + is, opt.icon);
                count++;
            }
        }
        
        editor.putInt(kind.countKey, src.size());
    }
    
    /**
     * Adds into the current collections without clearing the maps. The constructor starts with
     * empty maps and reloadFromPrefs clears them first; loadSet clears its own set.
     */
    private void loadAll(SharedPreferences prefs) {
        loadEntries(prefs, mSsidItems, MapKind.SSID);
        loadEntries(prefs, mBssidItems, MapKind.BSSID);
        
        loadSet(mExcludeSsids, prefs, "advanced_exclude_by_ssid");
        loadSet(mExcludeBssids, prefs, "advanced_exclude_by_bssid");
    }
    
    /**
     * Reads indices 0 to count-1. An index with an empty key, or with neither a description nor an
     * icon, is skipped, and a repeated key keeps the later index.
     */
    private static void loadEntries(SharedPreferences prefs, Map<String,OptionEntry> dest, MapKind kind) {
        final int count = prefs.getInt(kind.countKey, 0);
        for (int i = 0; i < count; i++) {
            final String is = String.valueOf(i);
            final String key = prefs.getString(kind.keyPrefix + is, null);
            if (!TextUtils.isEmpty(key)) {
                final String keyDesc = kind.descriptionPrefix + is;
                final String keyIcon = kind.iconPrefix + is;
                
                String description = prefs.getString(keyDesc, null);
                int icon = prefs.getInt(keyIcon, -1);
                
                OptionEntry opt = new OptionEntry(description, icon);
                if (!opt.isEmpty()) {
                    dest.put(key, opt);
                }
            }
        }
    }
    
    /**
     * Creates the entry on demand and removes it once both fields are unset, which keeps the maps
     * free of empty entries. For example, an entry with icon 3 and no description is removed by
     * setIcon(map, key, -1).
     */
    private static void setIcon(Map<String,OptionEntry> map, String key, int icon) {
        OptionEntry entry = map.get(key);
        if (entry == null) {
            entry = new OptionEntry();
            map.put(key, entry);
        }
        entry.icon = icon;
        if (entry.isEmpty()) {
            map.remove(key);
        }
    }

    /**
     * Same pattern as setIcon: a null or empty description on an entry whose icon is negative
     * removes the entry.
     */
    private static void setDescription(Map<String,OptionEntry> map, String key, String description) {
        OptionEntry entry = map.get(key);
        if (entry == null) {
            entry = new OptionEntry();
            map.put(key, entry);
        }
        entry.description = description;
        if (entry.isEmpty()) {
            map.remove(key);
        }
    }
    
    /**
     * Fills only the fields that dest lacks, so existing local values win. For example, dest {"A",
     * -1} merged with src {"B", 5} becomes {"A", 5}. A key that is new to dest gets a copy of the
     * source entry.
     */
    private void mergeEntries(Map<String,OptionEntry> dest, Map<String,OptionEntry> src) {
        for (Map.Entry<String,OptionEntry> e : src.entrySet()) {
            final String key = e.getKey();
            OptionEntry srcOpt = e.getValue();
            OptionEntry destOpt = dest.get(key);
            
            if (destOpt == null) {
                dest.put(key, new OptionEntry(srcOpt));
            } else {
                if (TextUtils.isEmpty(destOpt.description) && !TextUtils.isEmpty(srcOpt.description)) {
                    destOpt.description = srcOpt.description;
                }
                if (destOpt.icon < 0 && srcOpt.icon >= 0) {
                    destOpt.icon = srcOpt.icon;
                }
            }
        }
    }

    /**
     * Replaces dest with the URL-decoded stored values, dropping any that decode to null. A
     * missing key yields an empty set.
     */
    private static void loadSet(Set<String> dest, SharedPreferences prefs, String setKey) {
        dest.clear();
        
        Set<String> currentExclude = prefs.getStringSet(setKey, dest);
        if (!currentExclude.isEmpty()) {
            for (String e : currentExclude) {
                e = WifiUtils.urlDecode(e);
                if (e != null) {
                    dest.add(e);
                }
            }
        }
    }
    
    /**
     * Union only: ids that are already excluded stay excluded.
     */
    private void addAllEntries(Set<String> dest, Set<String> src) {
        dest.addAll(src);
    }
    
    /**
     * Writes nothing for an empty map and skips empty entries. Description or Icon is left out
     * when unset, and readEntries then keeps the defaults of a null description and icon -1.
     */
    private static void writeEntries(XmlSerializer s, Map<String,OptionEntry> in, String arrayName) throws IOException {
        if (!in.isEmpty()) {
            s.startTag(null, arrayName);
            
            for (Map.Entry<String, OptionEntry> e : in.entrySet()) {
                String key = e.getKey();
                OptionEntry option = e.getValue();
                if (!option.isEmpty()) {
                    s.startTag(null, "Entry");
                    
                    s.startTag(null, "Key");
                    s.text(key);
                    s.endTag(null, "Key");
                    
                    if (!TextUtils.isEmpty(option.description)) {
                        s.startTag(null, "Description");
                        s.text(option.description);
                        s.endTag(null, "Description");
                    }
                    
                    if (option.icon >= 0) {
                        s.startTag(null, "Icon");
                        s.text(String.valueOf(option.icon));
                        s.endTag(null, "Icon");
                    }

                    s.endTag(null, "Entry");
                }
            }
            
            s.endTag(null, arrayName);
        }
    }
    
    /**
     * Uses the same Entry/Key shape as writeEntries but without value tags, so readSet can read it
     * back. An empty set produces no element.
     */
    private static void writeSet(XmlSerializer s, Set<String> in, String arrayName) throws IOException {
        if (!in.isEmpty()) {
            s.startTag(null, arrayName);
            
            for (String key : in) {
                s.startTag(null, "Entry");
                s.startTag(null, "Key");
                s.text(key);
                s.endTag(null, "Key");
                s.endTag(null, "Entry");
            }
            
            s.endTag(null, arrayName);
        }
    }
    
    /**
     * Emits the four sections side by side with no enclosing element; parseOptions needs such an
     * element as its endTag. A null field fails here, and snapshot() always fills all four.
     */
    public static void writeOptions(XmlSerializer s, OptionsSnapshot in) throws IOException {
        writeEntries(s, in.ssidItems, "ItemMapSSID");
        writeEntries(s, in.bssidItems, "ItemMapBSSID");
        writeSet(s, in.excludeSsids, "ExcludeSSID");
        writeSet(s, in.excludeBssids, "ExcludeBSSID");
    }
    
    /**
     * Returns null rather than an empty name, and null when opt itself is null.
     */
    public static String displayName(ApOptions opt) {
        if (opt != null) {
            String temp = opt.displayName;
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }
    
    /**
     * Builds an entry between each Entry start tag and end tag; Key, Description and Icon are only
     * read inside an Entry. At the Entry end tag the entry is kept only if its key is non-empty
     * and the entry is not empty, and a repeated key replaces the earlier one. -1 is passed to
     * XmlUtil.parseInteger as the fallback icon.
     */
    private static Map<String,OptionEntry> readEntries(XmlPullParser p, String endTag)
            throws IOException, XmlPullParserException {
        Map<String,OptionEntry> map = new HashMap<String,OptionEntry>();
        OptionEntry entry = null;
        String key = null;
        
        for (;;) {
            int event = p.next();
            
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (event == XmlPullParser.START_TAG) {
                final String tagName = p.getName();
                if (tagName.equals("Entry")) {
                    entry = new OptionEntry();
                    key = null;
                    continue;
                }
                if (entry != null) {
                    if (tagName.equals("Key")) {
                        key = XmlUtil.parseTextOrNull(p);
                        continue;
                    }
                    if (tagName.equals("Description")) {
                        entry.description = XmlUtil.parseTextOrNull(p);
                        continue;
                    }
                    if (tagName.equals("Icon")) {
                        entry.icon = XmlUtil.parseInteger(p, -1);
                        continue;
                    }
                }
                continue;
            }
            
            if (event == XmlPullParser.END_TAG) {
                final String tagName = p.getName();
                if (tagName.equals(endTag)) {
                    break;
                }
                if (tagName.equals("Entry") && entry != null) {
                    if (!TextUtils.isEmpty(key) && !entry.isEmpty()) {
                        map.put(key, entry);
                    }
                    entry = null;
                }
                continue;
            }
        }
        
        return map;
    }
    
    /**
     * With no instance yet nothing is cached, so the next getInstance reads the restored file
     * directly in the constructor. The reload runs outside sInstanceLock and takes sLock itself.
     */
    public static void onRestore(Context context) {
        AdvancedOptions options;
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                CrashLogger.logInfo("AdvancedOptions", "No instance, don't need to read from restored file");
                return;
            }
            options = sInstance;
        }
        options.reloadFromPrefs();
    }

    /**
     * Works like readEntries but collects only the non-empty Key of each Entry.
     */
    private static Set<String> readSet(XmlPullParser p, String endTag)
            throws IOException, XmlPullParserException {
        Set<String> keys = new HashSet<String>();
        boolean inEntry = false;
        String key = null;
        
        for (;;) {
            int event = p.next();
            
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (event == XmlPullParser.START_TAG) {
                final String tagName = p.getName();
                if (tagName.equals("Entry")) {
                    key = null;
                    inEntry = true;
                    continue;
                }
                if (inEntry) {
                    if (tagName.equals("Key")) {
                        key = XmlUtil.parseTextOrNull(p);
                        continue;
                    }
                }
                continue;
            }
            
            if (event == XmlPullParser.END_TAG) {
                final String tagName = p.getName();
                if (tagName.equals(endTag)) {
                    break;
                }
                if (tagName.equals("Entry") && inEntry) {
                    if (!TextUtils.isEmpty(key)) {
                        keys.add(key);
                    }
                    inEntry = false;
                }
                continue;
            }
        }
        
        return keys;
    }
    
    /**
     * Acts only when the restored file carries the format marker; otherwise the in-memory data is
     * kept. After a reload memory matches the file, so mDirty is cleared and any unsaved edits are
     * discarded.
     */
    private void reloadFromPrefs() {
        boolean broadcastEvent = false;
        
        synchronized (sLock) {
            SharedPreferences prefs = mContext.getSharedPreferences("AdvancedPrefs", Context.MODE_PRIVATE);
            if (prefs.contains("AdvFileFormat")) {
                CrashLogger.logInfo("AdvancedOptions", "Loading from (restored) new file");
                
                mSsidItems.clear();
                mBssidItems.clear();
                mExcludeSsids.clear();
                mExcludeBssids.clear();

                loadAll(prefs);
                
                mDirty = false;
                broadcastEvent = true;
            }
        }
        
        if (broadcastEvent) {
            broadcastRestored();
        }
    }

    /**
     * Notifies in-process listeners with a local broadcast whose action is actionAdvancedRestored,
     * then asks the widgets to redraw.
     */
    private void broadcastRestored() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("actionAdvancedRestored"));
        WidgetUpdater.requestWidgetsUpdate(mContext, 0);
    }
    
    /**
     * A null opt or a negative index gives 0. Otherwise the index wraps around; with ten icons,
     * index 12 maps to sIconResIds[2].
     */
    public int getIconResource(ApOptions opt) {
        if (opt != null && opt.iconIndex >= 0) {
            return sIconResIds[opt.iconIndex % sIconResIds.length];
        }
        return 0;
    }
    
    /**
     * Returns null when neither id has an entry, and an empty id is not looked up. The result is a
     * new object that later edits do not change.
     */
    public ApOptions lookup(String ssid, String bssid) {
        synchronized (sLock) {
            OptionEntry ssidOpt = TextUtils.isEmpty(ssid) ? null : mSsidItems.get(ssid);
            OptionEntry bssidOpt = TextUtils.isEmpty(bssid) ? null : mBssidItems.get(bssid);
            if (ssidOpt == null && bssidOpt == null) {
                return null;
            }
            
            ApOptions opt = new ApOptions();
            
            if (ssidOpt != null) {
                opt.ssidDescription = ssidOpt.description;
                opt.ssidIcon = ssidOpt.icon;
            }
            
            if (bssidOpt != null) {
                opt.bssidDescription = bssidOpt.description;
                opt.bssidIcon = bssidOpt.icon;
            }
            
            // A BSSID entry holding only an icon has a null or empty description, so the name
            // falls back to the SSID description.
            opt.displayName = opt.bssidDescription;
            if (TextUtils.isEmpty(opt.displayName)) {
                opt.displayName = opt.ssidDescription;
            }
            
            // Uses the BSSID icon when it is set, otherwise the SSID icon, otherwise -1. For
            // example, bssidIcon -1 and ssidIcon 4 give 4.
            opt.iconIndex = opt.bssidIcon;
            if (opt.iconIndex < 0) {
                opt.iconIndex = opt.ssidIcon;
            }
            
            return opt;
        }
    }
    
    /**
     * Like the other setters, this changes memory only; the data is persisted by the next save().
     */
    public void setSsidDescription(String ssid, String description) {
        synchronized (sLock) {
            setDescription(mSsidItems, ssid, description);
            mDirty = true;
        }
    }
    
    public void setBssidDescription(String bssid, String description) {
        synchronized (sLock) {
            setDescription(mBssidItems, bssid, description);
            mDirty = true;
        }
    }

    public void setSsidIcon(String ssid, int iconIndex) {
        synchronized (sLock) {
            setIcon(mSsidItems, ssid, iconIndex);
            mDirty = true;
        }
    }
    
    public void setBssidIcon(String bssid, int iconIndex) {
        synchronized (sLock) {
            setIcon(mBssidItems, bssid, iconIndex);
            mDirty = true;
        }
    }
    
    /**
     * True if either id is in its exclusion set; a null id never matches.
     */
    public boolean isExcluded(String ssid, String bssid) {
        synchronized (sLock) {
            return (ssid != null && mExcludeSsids.contains(ssid))
                    || (bssid != null && mExcludeBssids.contains(bssid));
        }
    }
    
    public void setExcluded(String ssid, String bssid, boolean exclude) {
        synchronized (sLock) {
            if (exclude) {
                if (bssid != null) {
                    mExcludeBssids.add(bssid);
                }
            } else {
                // Clearing removes the given SSID and the given BSSID from both sets, so a network
                // excluded through either id is included again.
                if (ssid != null) {
                    mExcludeSsids.remove(ssid);
                }
                if (bssid != null) {
                    mExcludeBssids.remove(bssid);
                }
            }
            mDirty = true;
        }
    }
    
    /**
     * A null input does nothing. Merges rather than replaces, then saves immediately. The nested
     * save() call can take sLock again because Java monitors are reentrant. The broadcast is sent
     * after the lock is released.
     */
    public void applyOptions(OptionsSnapshot opt) {
        if (opt == null) {
            return;
        }
        
        synchronized (sLock) {
            // Don't clear all, keep what is already set
            if (opt.ssidItems != null) {
                mergeEntries(mSsidItems, opt.ssidItems);
            }
            if (opt.bssidItems != null) {
                mergeEntries(mBssidItems, opt.bssidItems);
            }
            if (opt.excludeSsids != null) {
                addAllEntries(mExcludeSsids, opt.excludeSsids);
            }
            if (opt.excludeBssids != null) {
                addAllEntries(mExcludeBssids, opt.excludeBssids);
            }
            
            mDirty = true;
            save();
        }
        
        broadcastRestored();
    }
    
    /**
     * Writes the full state rather than only the changes, and returns true only when a write was
     * queued; false means nothing was dirty. apply() writes asynchronously, so the file may not be
     * on disk yet when this returns.
     */
    public boolean save() {
        synchronized (sLock) {
            if (mDirty) {
                SharedPreferences.Editor editor = mContext.getSharedPreferences("AdvancedPrefs", Context.MODE_PRIVATE)
                        .edit();
                if (editor != null) {
                    saveToEditor(editor);
                    
                    editor.apply();
                    mDirty = false;
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Copies everything under sLock, so the result is consistent and independent of later edits;
     * empty entries are left out.
     */
    public OptionsSnapshot snapshot() {
        OptionsSnapshot options = new OptionsSnapshot();
        
        synchronized (sLock) {
            options.ssidItems = copyNonEmpty(mSsidItems);            
            options.bssidItems = copyNonEmpty(mBssidItems);
            options.excludeSsids = new HashSet<>(mExcludeSsids);
            options.excludeBssids = new HashSet<>(mExcludeBssids);
            return options;
        }
    }
}

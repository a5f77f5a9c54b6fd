/*
 * Decides when to move the Wi-Fi connection to a better configured access point and keeps the
 * user's priority list and switch settings. handleIntent receives broadcasts and, while the
 * feature is on, sends each kind to its handler. A connection schedules a repeating alarm and a
 * disconnection cancels it. The alarm or an RSSI change starts a scan when the signal is at or
 * below the minimum level and the throttle allows it. Scan results go through WakefulService to
 * onScanResults, which picks a target from the priority list or by comparing signal levels and
 * passes it to a NetworkConnector. The priority list is kept as indexed keys in its own
 * SharedPreferences file, which the XML import and export also read and write.
 */
package org.belbevio.WifiManager.best;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.belbevio.WifiManager.APList;
import org.belbevio.WifiManager.APList.Item;
import org.belbevio.WifiManager.APState;
import org.belbevio.WifiManager.CrashLogger;
import org.belbevio.WifiManager.IntegerListPreference;
import org.belbevio.WifiManager.NetworkConnector;
import org.belbevio.WifiManager.R;
import org.belbevio.WifiManager.RegexPreference;
import org.belbevio.WifiManager.WidgetUpdater;
import org.belbevio.WifiManager.WifiUtils;
import org.belbevio.WifiManager.util.SimpleWakefulService;
import org.belbevio.WifiManager.util.XmlUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Only one instance exists, reached through getInstance. It supplies NetworkConnector with its
 * context and WifiManager and starts scans for it through the connector callbacks.
 */
public class BestNetworkSwitcher implements NetworkConnector.ConnectorCallbacks {
	private static final String TAG = "BestNetworkSwitcher";

	/**
	 * Holds the number of priority slots stored in the TAG preferences file. Slot i uses the keys
	 * "bestNetwork_i_name" and "bestNetwork_i_level".
	 */
	private static final String PREF_COUNT_KEY = "bestNetworkPriorityCount";

	/**
	 * A priority network: an SSID and the minimum signal level it needs to be chosen. Equality
	 * compares both fields, so savePriorityList reports a change when either field differs.
	 */
	public static class PriorityEntry {
		public String ssid;
		public int level;
		
		PriorityEntry(String ssid, int level) {
			this.ssid = ssid;
			this.level = level;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof PriorityEntry) {
				PriorityEntry that = (PriorityEntry) o;
				return WifiUtils.equalsNullable(this.ssid, that.ssid) && this.level == that.level;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// A null SSID hashes to the level alone, which agrees with equals treating two null
			// SSIDs as equal.
			if (this.ssid == null) {
				return this.level;
			} else {
				return this.ssid.hashCode() * 31 + this.level;
			}
		}
		
		@Override
		public String toString() {
			return "ssid: " + this.ssid + "level: " + this.level;
		}
	};

	private final Context appContext;
	private final WifiManager wifiManager;
	private final SharedPreferences prefs;
	/**
	 * The priority list and the last scan and switch timestamps live in this file. The user's
	 * switch settings come from prefs.
	 */
	private final SharedPreferences switchPrefs;
	private final AlarmManager alarmManager;
	/**
	 * Null when no PowerManager is available.
	 */
	private final PowerManager.WakeLock wakeLock;

	/**
	 * Read and written only under the class lock in getInstance.
	 */
	private static BestNetworkSwitcher sInstance;

	private BestNetworkSwitcher(final Context context) {
		// Uses the application context so the long-lived singleton keeps no reference to the
		// caller's component.
		this.appContext = context.getApplicationContext();
		this.wifiManager = WifiUtils.getWifiManager(this.appContext);
		this.prefs = this.appContext.getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
		this.switchPrefs = this.appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		this.alarmManager = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);

		PowerManager wakeMgr = (PowerManager) this.appContext.getSystemService(Context.POWER_SERVICE);
		if (wakeMgr != null) {
			this.wakeLock = wakeMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		} else {
			this.wakeLock = null;
		}
	}

	/**
	 * handleIntent submits scan-result work intents here. Each one runs onScanResults on the
	 * shared instance, away from the broadcast receiver.
	 */
	public static class WakefulService extends SimpleWakefulService {
		public WakefulService() {
			super(TAG);
		}

		@Override
		protected void handleWorkIntent(Intent workIntent) {
			BestNetworkSwitcher.getInstance(this).onScanResults(workIntent);
		}
	}

	private static List<PriorityEntry> loadPriorityList(final SharedPreferences prefs) {
		return readPriorityList(prefs, prefs.getInt(PREF_COUNT_KEY, 0));
	}

	/**
	 * Reads slots 0 to count-1. A slot with a missing or empty name is skipped, so the list can be
	 * shorter than count. A missing level defaults to -65. Example: with count 3 and no name in
	 * slot 1, two entries come back.
	 */
	private static List<PriorityEntry> readPriorityList(final SharedPreferences prefs,
			final int count) {
		final List<PriorityEntry> result = new ArrayList<PriorityEntry>();

		for (int i = 0; i < count; ++i) {
			final String nameKey = "bestNetwork_" + i + "_name";
			final String levelKey = "bestNetwork_" + i + "_level";
			final String ssid = prefs.getString(nameKey, null);
			final int level = prefs.getInt(levelKey, -65);

			if (!TextUtils.isEmpty(ssid)) {
				result.add(new PriorityEntry(ssid, level));
			}
		}

		return result;
	}

	/**
	 * Rebuilds the access point list from the configured networks and the latest scan results,
	 * using the connection state taken from info. It then filters the list in place with
	 * ItemComparators.usable. onScanResults later filters and sorts the returned list further.
	 */
	private List<Item> buildCandidateItems(final WifiInfo info) {
		APState state = new APState();
		state.initFromDetailedState(info);

		final List<WifiConfiguration> configuredNetworks = this.wifiManager
				.getConfiguredNetworks();
		final List<ScanResult> scanResults = this.wifiManager.getScanResults();
		final APList aplist = new APList(this.appContext);

		aplist.rebuildNetworkList(configuredNetworks, scanResults, state, null);

		List<Item> items = aplist.buildLiveItems(state, null, false);
		WifiUtils.filterCollection(items, ItemComparators.usable);

		return items;
	}

	/**
	 * Priority entries are tried in list order, so an earlier entry beats a later one. For each
	 * entry, the current access point wins first if it meets the entry's level. If it doesn't, the
	 * first candidate of that SSID that does wins. If no candidate of the SSID meets the level,
	 * the next entry is tried. Example: with entries [A -60, B -70] and candidates A at -75 and B
	 * at -65, A fails and B is returned. currentBssid must be non-null.
	 */
	private Item findPriorityMatch(final List<Item> candidateItems,
			final List<PriorityEntry> priorityList, final String currentBssid) {
		// Lets entries whose SSID has no candidate be skipped without scanning the list.
		final Set<String> candidateSsidSet = new HashSet<String>();

		for (Item item : candidateItems) {
			candidateSsidSet.add(item.ssid);
		}

		for (PriorityEntry priorityEntry : priorityList) {
			if (candidateSsidSet.contains(priorityEntry.ssid)) {
				// The current access point wins while it is at or above the entry's level.
				for (Item item : candidateItems) {
					if (item.ssid.equals(priorityEntry.ssid) && currentBssid.equals(item.bss)
							&& item.level >= priorityEntry.level) {
						return item;
					}
				}
				for (Item item : candidateItems) {
					if (item.ssid.equals(priorityEntry.ssid)) {
						// Otherwise the first access point of this SSID at or above the entry's
						// level wins, even if a stronger one with the same SSID appears later.
						if (item.level >= priorityEntry.level) {
							CrashLogger.logInfo(TAG,
									"Found match %s for priority network %s", item,
									priorityEntry);
							return item;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * createPrefsHandler returns this so the preference screen can ask for the priority list
	 * summary to be rebuilt.
	 */
	public static interface SummaryListener {
		void refreshSummary();
	}

	/**
	 * Keeps three settings consistent. A minimum level of 100 lies above any RSSI, so
	 * onScanResults never stops early because the current signal is strong enough. Checking either
	 * 5 GHz box forces that value, and picking any other minimum level unchecks both boxes.
	 */
	private static class PriorityPrefsHandler implements Preference.OnPreferenceChangeListener,
			Preference.OnPreferenceClickListener, SummaryListener {
		private final PreferenceActivity activity;
		private final PreferenceScreen screen;
		private final Preference priorityPref;
		private final IntegerListPreference minLevelPref;
		private final CheckBoxPreference choose5Pref;
		private final CheckBoxPreference keep5Pref;

		PriorityPrefsHandler(final PreferenceActivity activity, final PreferenceScreen screen) {
			this.activity = activity;
			this.screen = screen;
			// The preference screen must contain all four keys. The lookups are not checked for
			// null.
			this.priorityPref = screen.findPreference("bestNetworkPriorityList");

			this.priorityPref.setOnPreferenceClickListener(this);

			this.minLevelPref = (IntegerListPreference) screen.findPreference("bestNetworkMinLevel");
			this.choose5Pref = (CheckBoxPreference) screen.findPreference("bestNetworkChoose5GHz");
			this.keep5Pref = (CheckBoxPreference) screen.findPreference("bestNetworkKeep5GHz");

			// Applies the rule once at start, for settings saved before the listeners were in
			// place.
			if (this.choose5Pref.isChecked() || this.keep5Pref.isChecked()) {
				this.minLevelPref.setIntValue(100);
			}

			this.minLevelPref.setOnPreferenceChangeListener(this);
			this.choose5Pref.setOnPreferenceChangeListener(this);
			this.keep5Pref.setOnPreferenceChangeListener(this);
		}

		/**
		 * Joins the stored names in slot order with ", ", for example "Home, Office". It reads the
		 * raw keys directly, not through readPriorityList.
		 */
		private void updatePrioritySummary() {
			final SharedPreferences prefs = this.activity.getSharedPreferences(TAG,
					Context.MODE_PRIVATE);
			final int count = prefs.getInt(PREF_COUNT_KEY, 0);
			if (count <= 0) {
				this.priorityPref.setSummary(R.string.best_network_priority_list_none);
			} else {
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i < count; ++i) {
					if (i != 0) {
						sb.append(", ");
					}
					final String nameKey = "bestNetwork_" + i + "_name";
					sb.append(prefs.getString(nameKey, null));
				}
				this.priorityPref.setSummary(sb.toString());
			}
		}

		@Override
		public void refreshSummary() {
			this.updatePrioritySummary();
		}

		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			if (pref == this.choose5Pref || pref == this.keep5Pref) {
				if (newValue instanceof Boolean) {
					if ((Boolean) newValue) {
						this.minLevelPref.setIntValue(100);
					}
				}
			} else if (pref == this.minLevelPref) {
				if (newValue instanceof Integer) {
					if ((Integer) newValue != 100) {
						this.choose5Pref.setChecked(false);
						this.keep5Pref.setChecked(false);
					}
				}
			}
			return true;
		}

		@Override
		public boolean onPreferenceClick(Preference pref) {
			if (this.priorityPref == pref) {
				Intent intent = new Intent(this.activity, BestNetworkPriorityListActivity.class);
				this.activity.startActivity(intent);
			}
			return true;
		}
	}

	/**
	 * Building the handler registers its listeners on the screen's preferences.
	 */
	public static SummaryListener createPrefsHandler(final PreferenceActivity activity,
			final PreferenceScreen screen) {
		return new PriorityPrefsHandler(activity, screen);
	}

	/**
	 * Creates the instance lazily under the class lock. The context only matters on the first
	 * call.
	 */
	public static BestNetworkSwitcher getInstance(final Context context) {
		synchronized (BestNetworkSwitcher.class) {
			if (sInstance == null) {
				sInstance = new BestNetworkSwitcher(context);
			}
			return sInstance;
		}
	}

	/**
	 * These timestamp keys are stored in switchPrefs, in milliseconds.
	 */
	private static final String LAST_PERIODIC_SCAN_TIME = "LastPeriodicScanTime";
	private static final String LAST_RSSI_SCAN_TIME = "LastRssiScanTime";
	private static final String LAST_SWITCH_TIME = "LastSwitchTime";

	/**
	 * Passed as the target BSSID when the switch should not aim at one specific access point.
	 */
	private static final String BSSID_ANY = "any";

	/**
	 * When true, onScanResults replaces its choice with the first candidate of the current network
	 * ID on a different BSSID.
	 */
	private static boolean sPreferSameNetwork;

	/**
	 * The repeating alarm broadcasts this action to this package only, and handleIntent handles
	 * it.
	 */
	private static final String ACTION_PERIODIC = "org.belbevio.best.BestNetworkSwitcher.ACTION_PERIODIC";

	/**
	 * Holds the wake lock for up to ten seconds first. With allowSelf, the current network is
	 * disconnected and ConnectAttempt runs as the disconnect's completion. Otherwise
	 * ConnectAttempt is invoked at once with a successful state of 0.
	 */
	private void switchToNetwork(final int currentNetworkId, final Item bestItem,
			final String newBssid, final boolean allowSelf) {
		this.acquireWakeLock();

		final NetworkConnector connector = NetworkConnector.factory(this);
		NetworkConnector.ScanStateListener completion = new ConnectAttempt(connector, bestItem, newBssid);

		if (allowSelf) {
			connector.disconnect(currentNetworkId, completion);
		} else {
			completion.onScanState(true, 0);
		}
	}

	/**
	 * apply writes asynchronously. The in-memory value is visible to isSwitchTimeAllowed right
	 * away.
	 */
	private void saveLastTime(final String which, final long currentTime) {
		SharedPreferences.Editor editor = this.switchPrefs.edit();
		editor.putLong(which, currentTime);
		editor.apply();
	}
	
	/**
	 * Connects by network ID, using the item's known BSS and read-only flag and the target BSSID,
	 * which may be BSSID_ANY.
	 */
	static final void connectNetwork(final NetworkConnector connector,
		final Item item,
		final String newBssid,
		final boolean scanOk,
		final int scanState) {
		
		connector.connectWithBssid(item.networkId, item.knownBss, item.knownIsReadOnly, item.ssid,
				newBssid);
	}

	/**
	 * Reads Entry elements until the end tag named by tag or the end of the document. Name and
	 * Level only count inside an open Entry. When an Entry closes, it is kept only if its SSID is
	 * non-empty and its level is non-zero. parseInteger falls back to 0, so an entry with a
	 * missing or unparsable level is dropped. The result replaces the stored list, even when it is
	 * empty.
	 */
	public static void readPriorityXml(final XmlPullParser parser, final Context context,
			final String tag) throws IOException, XmlPullParserException {
		List<PriorityEntry> list = new ArrayList<PriorityEntry>();
		PriorityEntry pe = null;
		int eventType;

	// The label lets the closing tag end the while loop rather than only the switch.
	done:
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				final String strTag = parser.getName();
				if (strTag.equals("Entry")) {
					pe = new PriorityEntry(null, 0);
				} else if (pe != null) {
					if (strTag.equals("Name")) {
						pe.ssid = XmlUtil.parseTextOrNull(parser);
					} else if (strTag.equals("Level")) {
						pe.level = XmlUtil.parseInteger(parser, 0);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				final String strEndTag = parser.getName();
				if (strEndTag.equals(tag)) {
					break done;
				} else if (strEndTag.equals("Entry") && pe != null) {
					if (!TextUtils.isEmpty(pe.ssid) && pe.level != 0) {
						list.add(pe);
					}
					pe = null;
				}
				break;
			}
		}

		savePriorityList(context, list);
	}

	/**
	 * Writes one Entry with Name and Level for each stored item, in order. The caller supplies the
	 * enclosing element, whose end tag readPriorityXml uses to stop.
	 */
	public static void writePriorityXml(final XmlSerializer serializer, final Context context)
			throws IOException {
		final List<PriorityEntry> list = BestNetworkSwitcher.getPriorityList(context);

		for (PriorityEntry priorityEntry : list) {
			serializer.startTag(null, "Entry");

			serializer.startTag(null, "Name");
			XmlUtil.writeText(serializer, priorityEntry.ssid);
			serializer.endTag(null, "Name");

			serializer.startTag(null, "Level");
			XmlUtil.writeInteger(serializer, priorityEntry.level);
			serializer.endTag(null, "Level");

			serializer.endTag(null, "Entry");
		}
	}

	/**
	 * Returns true if the count changed or any entry differs at the same position. It compares
	 * against the stored list before writing. Example: stored [A, B, C] and new [A, B] gives true;
	 * slots 0 and 1 are written, slot 2's keys are removed and the count becomes 2.
	 */
	public static boolean savePriorityList(final Context context, final List<PriorityEntry> list) {
		/*
		 * Save, and return true if changed
		 */
		boolean result = false;

		final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		final int oldCount = prefs.getInt(PREF_COUNT_KEY, 0);
		final int newCount = list.size();

		if (oldCount != newCount) {
			// Number differs
			result = true;
		} else {
			// Check item by item
			final List<PriorityEntry> readList = readPriorityList(prefs, oldCount);
			for (int i = 0; i < newCount; ++i) {
				if (!list.get(i).equals(readList.get(i))) {
					result = true;
					break;
				}
			}
		}

		for (int i = 0; i < newCount; ++i) {
			final String nameKey = "bestNetwork_" + i + "_name";
			final String levelKey = "bestNetwork_" + i + "_level";
			final PriorityEntry entry = list.get(i);

			if (!TextUtils.isEmpty(entry.ssid)) {
				editor.putString(nameKey, entry.ssid);
				editor.putInt(levelKey, entry.level);
			}
		}

		// Removes the keys of slots past the new count so no orphaned entries stay in the file.
		for (int i = newCount; i < oldCount; ++i) {
			final String nameKey = "bestNetwork_" + i + "_name";
			final String levelKey = "bestNetwork_" + i + "_level";

			editor.remove(nameKey);
			editor.remove(levelKey);
		}

		editor.putInt(PREF_COUNT_KEY, newCount);
		// The write is asynchronous. The returned flag comes from the comparison made before it.
		editor.apply();

		return result;
	}

	/**
	 * Reads from SharedPreferences on every call, so it reflects the latest saved list.
	 */
	public static List<PriorityEntry> getPriorityList(final Context context) {
		return loadPriorityList(context.getSharedPreferences(TAG, Context.MODE_PRIVATE));
	}

	/**
	 * Sets all three timestamps to the same value. Zero lets the next check pass at once, as
	 * setEnabled needs. The current time holds off scans and switches for a full maxSwitchFreq, as
	 * resetScanTimes needs.
	 */
	private void saveScanTimes(final long millis) {
		final SharedPreferences.Editor editor = this.switchPrefs.edit();
		editor.putLong(LAST_PERIODIC_SCAN_TIME, millis);
		editor.putLong(LAST_RSSI_SCAN_TIME, millis);
		editor.putLong(LAST_SWITCH_TIME, millis);
		editor.apply();
	}

	/**
	 * A null or empty SSID always passes. If the include regex is set, it must match the whole
	 * SSID. If the exclude regex is set and matches the whole SSID, the network is rejected.
	 */
	private boolean isSsidAllowed(final String ssid) {
		if (!TextUtils.isEmpty(ssid)) {
			Pattern pattern = RegexPreference.getPattern(this.prefs,
					"bestNetworkCurrentByRegex");
			if (pattern != null) {
				if (!pattern.matcher(ssid).matches()) {
					// No match
					return false;
				}
			}

			pattern = RegexPreference.getPattern(this.prefs,
					"bestNetworkCurrentNotByRegex");
			if (pattern != null) {
				if (pattern.matcher(ssid).matches()) {
					// Explicit No match
					CrashLogger.logInfo(TAG, "Current network %s matches NOT regexp", ssid);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Example: with lastTime 1,000,000 and priorSeconds 300, the gap is 300,000 ms, so a time of
	 * 1,300,000 or later passes. A missing timestamp reads as 0, so the first check passes.
	 */
	private boolean isSwitchTimeAllowed(final String which, final long currentTime,
			final int priorSeconds) {
		final long lastTime = this.switchPrefs.getLong(which, 0);
		final long gap = priorSeconds * 1000;

		return currentTime >= lastTime + gap;
	}

	/**
	 * matches() needs the whole SSID to match, so a partial match still counts as not matching.
	 */
	static final boolean isNotMatchingPattern(Pattern pattern, Item item) {
		return !pattern.matcher(item.ssid).matches();
	}
	
	static final boolean isUsableItem(Item item) {
		return item.is_live && item.is_known;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK allows starting the activity from a context that is not an activity.
	 * The other flags keep it out of recents and clear it when its task is reset.
	 */
	public static Intent createPrefsIntent(final Context context) {
		Intent intent = new Intent(context, BestPrefsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

	/**
	 * Only WIFI_STATE_DISABLED is handled. It stops the periodic alarm and releases any lock held
	 * for a switch.
	 */
	private void onWifiStateChanged(final Intent intent) {
		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

		switch (state) {
		case WifiManager.WIFI_STATE_DISABLED:
			this.cancelScans();
			this.releaseWakeLock();
			break;
		}
	}

	/**
	 * On a connection, the alarm is scheduled again and the wake lock taken for a switch is
	 * released. Any other network state cancels the alarm.
	 */
	private void onNetworkStateChanged(final Intent intent) {
		final NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (info != null && info.isConnected()) {
			this.scheduleScans();
			this.releaseWakeLock();
		} else {
			this.cancelScans();
		}
	}

	/**
	 * The PendingIntent uses the same action, package and request code as cancelScans, so
	 * cancelScans cancels this alarm. Example: with the default 300 s, the first broadcast comes
	 * 300,000 ms from now and then every 300,000 ms. An RTC alarm does not wake the device.
	 */
	private void scheduleScans() {
		final Intent alarmIntent = new Intent(ACTION_PERIODIC);
		alarmIntent.setPackage(this.appContext.getPackageName());
		final PendingIntent scanIntent = PendingIntent.getBroadcast(this.appContext, 0,
				alarmIntent, 0);

		final long now = System.currentTimeMillis();
		final int maxSwitchFreq = this.prefs.getInt("bestNetworkMaxSwitchFreq", 300) * 1000;

		this.alarmManager.setRepeating(AlarmManager.RTC, now + maxSwitchFreq, maxSwitchFreq,
				scanIntent);
	}

	private static final String MATCH_UNSUITABLE = "NO: current connection not too bad";
	private static final String MATCH_SSID = "NO: current connection ssid does not match reg ex";

	/**
	 * Reads every setting, then tries the priority list. If nothing matches there, it checks the
	 * current SSID, the signal threshold and the switch throttle, and compares candidate levels.
	 * When nothing beats the current connection, it tries the two 5 GHz fallbacks. Any choice is
	 * handed to switchToNetwork.
	 */
	private void onScanResults(final Intent intent) {
		int minLevel = this.prefs.getInt("bestNetworkMinLevel", -65);
		final int diffLevel = this.prefs.getInt("bestNetworkDiffLevel", 10);
		final int maxSwitchFreq = this.prefs.getInt("bestNetworkMaxSwitchFreq", 300);
		final boolean prefer5Enabled = this.prefs.getBoolean("bestNetworkPrefer5GHz",
				false);
		final int prefer5Bias = this.prefs.getInt("bestNetworkPrefer5GHzBias", 10);
		final boolean choose5Enabled = this.prefs.getBoolean("bestNetworkChoose5GHz",
				false);
		final int choose5Level = this.prefs.getInt("bestNetworkChoose5GHzLevel", -45);
		final boolean keep5Enabled = this.prefs.getBoolean("bestNetworkKeep5GHz", false);
		final int keep5Level = this.prefs.getInt("bestNetworkKeep5GHzLevel", -65);

		WifiInfo current = this.wifiManager.getConnectionInfo();

		CrashLogger.logInfo(
				TAG,
				"onActionScanResults: MinLevel = %d, DiffLevel = %d, MaxFreq = %d, Prefer5Enabled = %b, Prefer5Bias = %d, Choose5Enabled = %b, Choose5Level = %d, Keep5Enabled = %b, Keep5Level = %d, Current connection: %s",
				minLevel, diffLevel, maxSwitchFreq, prefer5Enabled, prefer5Bias, choose5Enabled,
				choose5Level, keep5Enabled, keep5Level, current);

		if (current == null) {
			return;
		}

		final long now = System.currentTimeMillis();
		final int currentNetworkId = current.getNetworkId();
		final String currentSsid = WifiUtils.stripQuotes(WifiUtils.trimToNull(current.getSSID()));
		final String currentBssid = current.getBSSID();
		// Signal strength in dBm. A value of -200 or lower is treated as unknown further down.
		int currentLevel = current.getRssi();
		int currentCompareLevel = currentLevel;
		Item best = null;
		// The starting value never decides a comparison, because each update also accepts any
		// candidate when best is null.
		int bestCompareLevel = -1;
		boolean currentIs5Ghz = false;

		CrashLogger.logInfo(TAG,
				"onActionScanResults: connected to %d, ssid %s, bss %s, current level %d",
				currentNetworkId, currentSsid, currentBssid, currentLevel);

		// 100 lies above any RSSI, so the weak-signal check below never returns early.
		if (minLevel < 100 && choose5Enabled) {
			// When choosing 5 GHz, don't require the current connection to be weak
			CrashLogger.logInfo(TAG,
					"onActionScanResults: Choose5Enabled is true, forcing minLevel to ANY");
			minLevel = 100;
		}

		// The checks that follow need a valid network ID, SSID and BSSID, and findPriorityMatch
		// needs a non-null BSSID.
		if (currentNetworkId < 0 || TextUtils.isEmpty(currentSsid)
				|| TextUtils.isEmpty(currentBssid)) {
			CrashLogger.logInfo(TAG, "NO: current connection networkId < 0 or no ssid or no bssid");
			return;
		}

		final List<PriorityEntry> priorityList = getPriorityList(this.appContext);
		List<Item> candidateItems = null;

		// Candidates built here are reused by the fallback path, so the list is built only once.
		if (!priorityList.isEmpty()) {
			candidateItems = this.buildCandidateItems(current);

			Item matchItem = this.findPriorityMatch(candidateItems, priorityList, currentBssid);
			// A priority match skips the SSID regexes, the minLevel check, the switch-time
			// throttle and the ignore regex. Those are all applied only when best is still null.
			// A match on the current access point keeps the connection.
			if (matchItem != null && currentBssid.equals(matchItem.bss)) {
				CrashLogger.logInfo(TAG, "NO: already on the priority network");
				return;
			}
			if (matchItem != null) {
				best = matchItem;
				bestCompareLevel = matchItem.level;
			}
		}

		// The general path runs only when the priority list produced no target.
		if (best == null) {
			if (!this.isSsidAllowed(currentSsid)) {
				CrashLogger.logInfo(TAG, MATCH_SSID);
				return;
			}

			// Example: with minLevel -65, a current level of -60 stays put, while -70 goes on to
			// look for a better network.
			if (currentLevel > minLevel) {
				CrashLogger.logInfo(TAG, MATCH_UNSUITABLE);
				return;
			}

			// LAST_SWITCH_TIME is only stamped when a switch is made, so this limits how often
			// switches happen, not how often scans do.
			if (!this.isSwitchTimeAllowed(LAST_SWITCH_TIME, now, maxSwitchFreq)) {
				CrashLogger.logInfo(TAG, "NO: Things happening too fast");
				return;
			}

			if (candidateItems == null) {
				candidateItems = this.buildCandidateItems(current);
			}

			Pattern pattern = RegexPreference.getPattern(this.prefs,
					"bestNetworkIgnoreByRegex");
			if (pattern != null) {
				// Candidates are filtered through SsidPatternFilter built from the ignore regex.
				WifiUtils.filterCollection(candidateItems, new SsidPatternFilter(pattern));
			}

			if (candidateItems.isEmpty()) {
				CrashLogger.logInfo(TAG, "NO: There are no candidate networks");
				return;
			}

			/*
			 * Sort.
			 */
			Collections.sort(candidateItems, APList.sortBySsidLevel);

			/*
			 * Need to get current connection with potential freq bonus.
			 */
			if (currentLevel <= -200 || prefer5Enabled || choose5Enabled) {
				CrashLogger.logInfo(TAG, "Need to update scan results from current connection");
				// Replaces the current level with the scan-list entry for the same network ID and
				// BSSID. 4900 MHz or more counts as 5 GHz, where the bias is added. Example: -68
				// at 5180 MHz with bias 10 gives a compare level of -58.
				for (final Item item : candidateItems) {
					if (item.networkId == currentNetworkId && currentBssid.equals(item.bss)) {
						currentLevel = item.level;
						currentCompareLevel = item.level;
						CrashLogger.logInfo(TAG, "Found current network: %s", item);

						if (currentCompareLevel > -200 && item.freq >= 4900) {
							currentIs5Ghz = true;
							if (prefer5Enabled) {
								currentCompareLevel += prefer5Bias;
							}
						}
						break;
					}
				}
				// Still at or below -200 only when the level was unknown and no matching scan
				// entry was found.
				if (currentLevel <= -200) {
					CrashLogger.logInfo(TAG, "NO: Could not find current network");
					return;
				}
			}

			/*
			 * First skim and select best candidates in general
			 */
			for (final Item item : candidateItems) {
				// The current access point is never a candidate for itself.
				if (currentBssid.equals(item.bss)) {
					continue;
				}

				int compareLevel = item.level;
				if (prefer5Enabled && item.freq >= 4900) {
					compareLevel += prefer5Bias;
				}

				// A candidate must beat the current level by more than diffLevel. Example: with a
				// current compare level of -58 and diffLevel 10, it needs a level above -48.
				if (compareLevel <= currentCompareLevel + diffLevel) {
					continue;
				}

				// The highest compare level wins. On a tie, the earlier item in the sorted order
				// stays.
				if (bestCompareLevel < compareLevel || best == null) {
					best = item;
					bestCompareLevel = compareLevel;
				}
			}

			/*
			 * If we found no better networks, try to see if we should change to
			 * 5GHz
			 */
			if (best == null) {
				// The 2.4 to 5 GHz switch uses no margin and no bias. Any 5 GHz candidate at or
				// above choose5Level qualifies, and the strongest is taken. Example: with
				// choose5Level -45, a 5 GHz candidate at -40 is chosen.
				if (choose5Enabled && currentIs5Ghz == false) {
					// Not on 5 GHz? See if there's better network available
					// We don't bias here
					CrashLogger.logInfo(TAG, "Looking for 2.4 -> 5 switch");
					for (final Item item : candidateItems) {
						if (currentBssid.equals(item.bss)) {
							continue;
						}

						int compareLevel = item.level;
						if (item.freq >= 4900 && compareLevel >= choose5Level) {
							if (bestCompareLevel < compareLevel || best == null) {
								best = item;
								bestCompareLevel = compareLevel;
							}
						}
					}
				}

				/*
				 * If still no success, and we should attempt to stay on 5 GHz,
				 * see if we should switch to another network
				 */
				if (best == null && choose5Enabled && keep5Enabled && currentIs5Ghz
						&& currentLevel < keep5Level) {
					CrashLogger.logInfo(TAG, "Looking for 5 -> any switch");
					// Runs only on 5 GHz below keep5Level. Any candidate stronger than the current
					// raw level qualifies, on either band. Example: with keep5Level -65 and the
					// current level at -70, a candidate at -68 qualifies.
					for (final Item item : candidateItems) {
						if (currentBssid.equals(item.bss)) {
							continue;
						}

						int compareLevel = item.level;
						if (compareLevel > currentLevel
								&& (bestCompareLevel < compareLevel || best == null)) {
							best = item;
							bestCompareLevel = compareLevel;
						}
					}
				}
			}
		}

		// candidateItems is non-null here: every path that reaches this point has built it.
		if (sPreferSameNetwork) {
			for (final Item item : candidateItems) {
				if (currentNetworkId == item.networkId) {
					if (!currentBssid.equals(item.bss)) {
						best = item;
						bestCompareLevel = item.level;
						break;
					}
				}
			}
		}

		if (best != null) {
			boolean allowSameSsidNetwork = this.prefs.getBoolean("bestNetworkSameSSID",
					false);

			String newBssid = best.bss;
			boolean allowSelf;

			// A target on the current network ID is only used when same-SSID switching is allowed.
			if (currentNetworkId == best.networkId) {
				if (allowSameSsidNetwork) {
					allowSelf = true;
				} else {
					CrashLogger.logInfo(TAG, "NO: Same network ID");
					return;
				}
			} else {
				allowSelf = false;
			}

			/*
			 * Only target a specific BSSID when same SSID switching is allowed
			 * and the network has multiple live access points
			 */
			if (!allowSameSsidNetwork || !best.matchesMultipleLive) {
				// Without a specific access point there is nothing to gain from disconnecting
				// first, so allowSelf is cleared as well.
				newBssid = BSSID_ANY;
				allowSelf = false;
			}

			CrashLogger.logInfo(TAG, "Switching %d (%d), %s %s -> %d (%d), %s %s", currentLevel,
					currentCompareLevel, currentSsid, currentBssid, best.level, bestCompareLevel,
					best.ssid, newBssid);

			// The switch time is stamped before the attempt, so the throttle counts it whatever
			// the outcome.
			this.saveLastTime(LAST_SWITCH_TIME, now);
			this.switchToNetwork(currentNetworkId, best, newBssid, allowSelf);
			return;
		}

		CrashLogger.logInfo(TAG, "NO: Could not find better network");
	}

	/**
	 * Builds a PendingIntent equal to the one in scheduleScans, so AlarmManager cancels that
	 * alarm.
	 */
	private void cancelScans() {
		final Intent alarmIntent = new Intent(ACTION_PERIODIC);
		alarmIntent.setPackage(this.appContext.getPackageName());
		final PendingIntent scanIntent = PendingIntent.getBroadcast(this.appContext, 0,
				alarmIntent, 0);

		this.alarmManager.cancel(scanIntent);
	}

	private void acquireWakeLock() {
		CrashLogger.logInfo(TAG, "Acquiring the wake lock");
		try {
			// The ten-second timeout releases the lock on its own if no connection event releases
			// it first. Any exception, including one from a null lock, is only logged.
			this.wakeLock.acquire(10 * 1000);
		} catch (Exception ex) {
			CrashLogger.logWarning(TAG, "Cannot acquire the wake lock", ex);
		}
	}

	private void releaseWakeLock() {
		// Releases only when held, so repeated connection or disable events do not release twice.
		if (this.wakeLock.isHeld()) {
			CrashLogger.logInfo(TAG, "Releasing the wake lock");
			try {
				this.wakeLock.release();
			} catch (Exception ex) {
				CrashLogger.logWarning(TAG, "Cannot release the wake lock", ex);
			}
		}
	}

	private void startWifiScan() {
		CrashLogger.logInfo(TAG, "startScanForBetterNetwork: Starting scan");
		// Results come back as SCAN_RESULTS_AVAILABLE_ACTION, which handleIntent passes to
		// WakefulService.
		this.wifiManager.startScan();
	}

	@Override
	public void connectorSetScanState(int networkId, String ssid) {
	}

	@Override
	public void connectorUpdateNetworks() {
	}

	@Override
	public Context connectorGetContext() {
		return this.appContext;
	}

	@Override
	public WifiManager connectorGetWifiManager() {
		return this.wifiManager;
	}

	@Override
	public void connectorStartScan(int delay) {
		// Starts a scan at once. Its results come back through handleIntent.
		this.wifiManager.startScan();
	}

	/*
	 * Intent handling
	 */

	public void handleIntent(final Intent intent) {
		// Intents without an action are ignored, and while switching is off every intent is
		// ignored, including boot.
		String action = intent.getAction();
		if (action != null) {
			final boolean enabled = this.isEnabled();
			CrashLogger.logInfo(TAG, "trackEvent: enabled = %b, intent = %s", enabled, intent);

			if (!enabled) {
				return;
			}

			// Restores the periodic alarm after a reboot.
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				this.scheduleScans();

			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				this.onWifiStateChanged(intent);

			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				this.onNetworkStateChanged(intent);

			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				// RSSI and alarm triggers each keep their own timestamp, so one does not throttle
				// the other.
				this.onRssiOrPeriodicChanged(intent, LAST_RSSI_SCAN_TIME);

			} else if (action.equals(ACTION_PERIODIC)) {
				this.onRssiOrPeriodicChanged(intent, LAST_PERIODIC_SCAN_TIME);

			} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// The work intent carries only the action, addressed explicitly to WakefulService.
				Intent workIntent = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				workIntent.setClass(this.appContext, WakefulService.class);
				WakefulService.submit(this.appContext, workIntent);
			}
		}
	}

	/**
	 * The flag is written only if it changed. Enabling also zeroes the timestamps, then
	 * updateComponentState applies the new state.
	 */
	public void setEnabled(final boolean enabled) {
		if (this.prefs.getBoolean("bestNetworkSwitching", false) != enabled) {
			final SharedPreferences.Editor editor = this.prefs.edit();
			editor.putBoolean("bestNetworkSwitching", enabled);
			editor.apply();
		}

		if (enabled) {
			/*
			 * Reset the times, so we could have an immediate scan if needed.
			 */
			this.saveScanTimes(0);
		}

		this.updateComponentState();
	}

	public boolean isEnabled() {
		return this.prefs.getBoolean("bestNetworkSwitching", false);
	}

	private void onRssiOrPeriodicChanged(final Intent intent, final String which) {
		// Only RSSI broadcasts carry this extra. The default of 0 means no value, so the level is
		// read from the connection instead.
		final int forceRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
		String currentSsid;
		int currentLevel;

		WifiInfo current = this.wifiManager.getConnectionInfo();
		if (current != null) {
			currentSsid = WifiUtils.stripQuotes(WifiUtils.trimToNull(current.getSSID()));
			currentLevel = forceRssi != 0 ? forceRssi : current.getRssi();
		} else {
			currentSsid = null;
			currentLevel = forceRssi;
		}

		CrashLogger.logInfo(TAG, "onActionPeriodicOrRssiChanged: ssid %s, new RSSI: %d", currentSsid,
				currentLevel);

		// A null SSID passes, so with no connection info the check depends only on the forced
		// RSSI.
		if (!this.isSsidAllowed(currentSsid)) {
			CrashLogger.logInfo(TAG, "Current connection ssid does not match reg ex");
			return;
		}

		final long now = System.currentTimeMillis();
		final int minLevel = this.prefs.getInt("bestNetworkMinLevel", -65);
		final int maxSwitchFreq = this.prefs.getInt("bestNetworkMaxSwitchFreq", 300);

		// A level of 0 means no reading, so nothing happens. Example: with minLevel -65, an RSSI
		// of -72 starts a scan if this trigger's throttle allows it.
		if (currentLevel != 0 && currentLevel <= minLevel) {
			if (this.isSwitchTimeAllowed(which, now, maxSwitchFreq)) {
				// Stamps this trigger before scanning, so a scan that fails still counts toward
				// the throttle.
				this.saveLastTime(which, now);
				this.startWifiScan();
			} else {
				CrashLogger.logInfo(TAG, "onActionPeriodicOrRssiChanged: too fast under %s", which);
			}
		}
	}

	public void resetScanTimes() {
		this.saveScanTimes(System.currentTimeMillis());
	}

	/**
	 * When switching is on, it enables BestNetworkReceiver if it isn't already enabled. It then
	 * turns Wi-Fi on if it is disabled or disabling. If Wi-Fi is enabled, it schedules the alarm
	 * when connection info is present and starts a scan. When switching is off, it only cancels
	 * the alarm and leaves the receiver as it is. The widgets are refreshed in every case.
	 */
	public void updateComponentState() {
		final PackageManager pm = this.appContext.getPackageManager();
		final ComponentName cn = new ComponentName(this.appContext, BestNetworkReceiver.class);
		final boolean enabled = this.isEnabled();

		if (enabled && pm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}

		if (enabled) {
			int state = this.wifiManager.getWifiState();
			switch (state) {
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_DISABLED:
				this.wifiManager.setWifiEnabled(true);
				break;

			case WifiManager.WIFI_STATE_ENABLED:
				// Schedule periodic checks when connected, and scan right away
				WifiInfo current = this.wifiManager.getConnectionInfo();
				if (current != null) {
					this.scheduleScans();
				}

				this.wifiManager.startScan();
				break;
			}
		} else {
			this.cancelScans();
		}

		WidgetUpdater.requestAllBestNetworkWidgetsUpdate(this.appContext);
	}
}

package org.belbevio.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

/**
 * The main screen's settings, one key each in "org.belbevio.WifiControl.Prefs", the file the
 * settings screen edits. The constructor loads them; the activity saves them in onPause and loads
 * them again when the settings screen returns.
 */
public class ScanSettings {
	private SharedPreferences mPrefs;

	/** 0 is light, any other value dark. */
	public int theme;
	/** Pure black background, used only with the dark theme. */
	public boolean darkBackground;
	/** The pager page: 0 list, 1 radar. */
	public int viewMode;
	/** The list's kind: 0 networks in range, 1 all known networks. */
	public int listKind;
	/** 0 by SSID and level, 1 by SSID, 2 by security, level and SSID. */
	public int listSortOrder;
	/** Hidden known networks are added to the live list. */
	public boolean includeHidden;
	/** Networks with the same SSID share one row in the live list. */
	public boolean groupEasy;
	public boolean easyModeApplied;
	private boolean easyModePrompted;
	/** How long a network no longer seen stays in the list; 0 turns lingering off. */
	public int lingerSeconds;
	/** SSIDs matching it are excluded; null when none is set. Edited only by the settings screen. */
	public Pattern ssidPattern;
	/** 0 graphics, 1 dBm, 2 percent. */
	public int signalDisplayMode;
	/** 0 never, 1 when the network has no description, 2 always. */
	public int vendorMode;
	public boolean hideConnectToBssid;
	/** The notice and error icon for ad-hoc networks. */
	public boolean adHocMessageShown;
	/** In seconds. */
	public int autoScanInterval;
	public boolean autoScanOnStart;
	public boolean enableWifiOnStart;
	/** 0 turns Wi-Fi off on close, any other value keeps it. */
	public int disableOnClose;
	public int changelogVersion;
	public boolean playSound;
	public String soundUri;
	public boolean vibrate;
	public boolean notificationIcon;
	public boolean notificationState;
	public boolean notificationMinPriority;
	/** The radar shows each network's level in dBm. */
	public boolean showDbmLevels;
	/** The highest 2.4 GHz channel. */
	public int maxChannel;
	/** The 5 GHz channel table, see ChannelTable.forBand. */
	public int channelMappingConfig;

	public ScanSettings(Context context)
	{
		mPrefs = context.getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
		load();
	}

	public void load()
	{
		theme = mPrefs.getInt("managerThemeNew", 0);
		darkBackground = mPrefs.getBoolean("managerPureBlack", false);
		viewMode = mPrefs.getInt("managerViewMode", 0);
		listKind = mPrefs.getInt("managerListKind", 0);
		listSortOrder = mPrefs.getInt("managerListSortOrder", 0);
		includeHidden = mPrefs.getBoolean("managerIncludeHidden", true);
		groupEasy = mPrefs.getBoolean("managerGroupEasy", false);
		easyModeApplied = mPrefs.getBoolean("managerEasyModeApplied", false);
		easyModePrompted = mPrefs.getBoolean("managerEasyModePrompted", false);
		lingerSeconds = mPrefs.getInt("managerLingerSeconds", 30);
		ssidPattern = RegexPreference.getPattern(mPrefs, "managerExcludeByRegex");
		signalDisplayMode = mPrefs.getInt("managerSignalTypeNew", 0);
		vendorMode = mPrefs.getInt("managerVendorMode", 1);
		hideConnectToBssid = mPrefs.getBoolean("managerHideConnectToBssid", false);
		adHocMessageShown = mPrefs.getBoolean("managerAdHocMessage", true);
		autoScanInterval = mPrefs.getInt("managerAutoIntervalNew", 30);
		autoScanOnStart = mPrefs.getBoolean("managerAutoScanOnStart", false);
		enableWifiOnStart = mPrefs.getBoolean("managerEnableWifiOnStart", false);
		disableOnClose = mPrefs.getInt("managerDisableOnClose", 1);
		changelogVersion = mPrefs.getInt("managerChangelogVersion", 0);
		playSound = mPrefs.getBoolean("managerPlaySoundOpenNetworksOnOff", false);
		soundUri = mPrefs.getString("managerPlaySoundOpenNetworksRingtone", null);
		vibrate = mPrefs.getBoolean("managerVibrateOpenNetworks", false);
		notificationIcon = mPrefs.getBoolean("managerNotificationIcon", false);
		notificationState = mPrefs.getBoolean("managerNotificationState", true);
		notificationMinPriority = mPrefs.getBoolean("managerNotificationMinPriority", false);
		showDbmLevels = mPrefs.getBoolean("managerShowDbmLevels", false);
		maxChannel = mPrefs.getInt("managerChannelRangeTwoFour", 13);
		channelMappingConfig = mPrefs.getInt("managerChannelRangeFive", 5);
	}

	/**
	 * The exclude pattern is not written back: the settings screen keeps the text it was made from.
	 */
	public void save()
	{
		mPrefs.edit()
			.putInt("managerThemeNew", theme)
			.putBoolean("managerPureBlack", darkBackground)
			.putInt("managerViewMode", viewMode)
			.putInt("managerListKind", listKind)
			.putInt("managerListSortOrder", listSortOrder)
			.putBoolean("managerIncludeHidden", includeHidden)
			.putBoolean("managerGroupEasy", groupEasy)
			.putBoolean("managerEasyModeApplied", easyModeApplied)
			.putBoolean("managerEasyModePrompted", easyModePrompted)
			.putInt("managerLingerSeconds", lingerSeconds)
			.putInt("managerSignalTypeNew", signalDisplayMode)
			.putInt("managerVendorMode", vendorMode)
			.putBoolean("managerHideConnectToBssid", hideConnectToBssid)
			.putBoolean("managerAdHocMessage", adHocMessageShown)
			.putInt("managerAutoIntervalNew", autoScanInterval)
			.putBoolean("managerAutoScanOnStart", autoScanOnStart)
			.putBoolean("managerEnableWifiOnStart", enableWifiOnStart)
			.putInt("managerDisableOnClose", disableOnClose)
			.putInt("managerChangelogVersion", changelogVersion)
			.putBoolean("managerPlaySoundOpenNetworksOnOff", playSound)
			.putString("managerPlaySoundOpenNetworksRingtone", soundUri)
			.putBoolean("managerVibrateOpenNetworks", vibrate)
			.putBoolean("managerNotificationIcon", notificationIcon)
			.putBoolean("managerNotificationState", notificationState)
			.putBoolean("managerNotificationMinPriority", notificationMinPriority)
			.putBoolean("managerShowDbmLevels", showDbmLevels)
			.putInt("managerChannelRangeTwoFour", maxChannel)
			.putInt("managerChannelRangeFive", channelMappingConfig)
			.apply();
	}

	public boolean isDarkTheme()
	{
		return theme != 0;
	}

	/**
	 * Stores the answer to the easy-mode question, so it is asked only once.
	 */
	public void setEasyMode(boolean easy)
	{
		groupEasy = easy;
		easyModePrompted = true;
	}

	public boolean shouldPromptEasyMode()
	{
		return !groupEasy && !easyModePrompted;
	}

	/**
	 * Graphics, dBm, percent, then graphics again.
	 */
	public void cycleSignalMode()
	{
		signalDisplayMode = (signalDisplayMode + 1) % 3;
	}
}

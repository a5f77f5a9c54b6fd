/*
 * Supplies a fixed list of seven demo access points with preset SSIDs, capabilities, frequencies
 * and signal levels. The single instance is chosen once in the static initializer and exists only
 * when WifiUtils.isSpecialDevice() is true, so get() returns null otherwise and callers must check
 * for it. buildSampleList creates new APList.Item objects on each call. The first three are marked
 * known and, while isLive() returns false, get AdvancedOptions display names and icon indexes, in
 * Russian when the default locale language is "ru" and in English otherwise.
 */
package org.belbevio.WifiManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public abstract class SampleNetworks {
	private static SampleNetworks instance;

	static {
		if (WifiUtils.isSpecialDevice()) {
			instance = new SampleNetworksDefault();
		} else {
			instance = null;
		}
	}

	public static SampleNetworks get() {
		return instance;
	}
	
	/**
	 * Returns false here and in SampleNetworksDefault, which turns on the AdvancedOptions block
	 * for the first three items.
	 */
	public boolean isLive() {
		return false;
	}

	public Collection<APList.Item> buildSampleList() {
		Collection<APList.Item> ret = new ArrayList<APList.Item>();
		// The language is read on each call, so a locale change takes effect on the next build.
		final String lang = Locale.getDefault().getLanguage();

		APList.Item i1 = new APList.Item();
		i1.ssid = "ASUS 802ac";
		i1.caps = "[WPA2-PSK-CCMP]";
		i1.is_known = true;
		i1.networkId = 1;
		i1.security = 2;
		i1.is_live = true;
		i1.is_hidden = false;
		i1.freq = 2442;
		// The channel is derived from freq through WifiUtils, so the two values stay consistent if
		// a frequency is edited.
		i1.channel = WifiUtils.channelFromFrequency(i1.freq);
		i1.level = -40;
		i1.bss = "00:E0:18:04:05:06";
		// Only this item sets forceFirst.
		i1.forceFirst = true;
		if (!isLive()) {
			i1.advanced = new AdvancedOptions.ApOptions();
			if (lang.equals("ru")) {
				i1.advanced.displayName = "Домашняя сеть";
			} else {
				i1.advanced.displayName = "Home network";
			}
			i1.advanced.iconIndex = 0;
		}
		ret.add(i1);

		APList.Item i2 = new APList.Item();
		i2.ssid = "ScoobyDoo";
		i2.caps = "[WPA2-PSK-TKIP][WPS]";
		i2.is_known = true;
		i2.networkId = 100;
		i2.security = -1;
		i2.is_live = true;
		i2.is_hidden = false;
		i2.freq = 2422;
		i2.channel = WifiUtils.channelFromFrequency(i2.freq);
		i2.level = -65;
		i2.bss = "5C:E2:86:04:05:07";
		if (!isLive()) {
			i2.advanced = new AdvancedOptions.ApOptions();
			if (lang.equals("ru")) {
				i2.advanced.displayName = "Сосед сверху";
			} else {
				i2.advanced.displayName = "Neighbor's network";
			}
			i2.advanced.iconIndex = 2;
		}
		ret.add(i2);

		APList.Item i3 = new APList.Item();
		i3.ssid = "WestWing325xz";
		i3.caps = "[WPA-PSK-TKIP]";
		i3.is_known = true;
		i3.networkId = -1;
		i3.security = 2;
		i3.is_live = false;
		i3.is_hidden = false;
		i3.freq = 4935;
		i3.channel = WifiUtils.channelFromFrequency(i3.freq);
		// -200 is the level StatusNotifier treats as having no reading; it goes with is_live false
		// on this entry.
		i3.level = -200;
		i3.bss = "D4:52:97:14:15:18";
		if (!isLive()) {
			i3.advanced = new AdvancedOptions.ApOptions();
			if (lang.equals("ru")) {
				i3.advanced.displayName = "На работе";
			} else {
				i3.advanced.displayName = "Office network";
			}
			i3.advanced.iconIndex = 5;
		}
		ret.add(i3);

		APList.Item i4 = new APList.Item();
		i4.ssid = "Daisy";
		i4.caps = "[WPA-PSK-TKIP][WPA2-PSK-CCMP]";
		i4.is_known = false;
		i4.networkId = -1;
		i4.security = 2;
		i4.is_live = true;
		i4.is_hidden = false;
		i4.freq = 2442;
		i4.channel = WifiUtils.channelFromFrequency(i4.freq);
		i4.level = -67;
		i4.bss = "34:F9:68:04:05:08";
		// From here on items leave advanced unset and is_known false.
		ret.add(i4);

		APList.Item i5 = new APList.Item();
		i5.ssid = "Cornflower";
		// The three entries with null caps all use security 0.
		i5.caps = null;
		i5.is_known = false;
		i5.networkId = -1;
		i5.security = 0;
		i5.is_live = true;
		i5.is_hidden = false;
		i5.freq = 2462;
		i5.channel = WifiUtils.channelFromFrequency(i5.freq);
		i5.level = -77;
		i5.bss = "70:A4:1C:04:05:09";
		ret.add(i5);

		APList.Item i6 = new APList.Item();
		i6.ssid = "dlink";
		i6.caps = null;
		i6.is_known = false;
		i6.networkId = -1;
		i6.security = 0;
		i6.is_live = true;
		i6.is_hidden = false;
		i6.freq = 2442;
		i6.channel = WifiUtils.channelFromFrequency(i6.freq);
		i6.level = -57;
		i6.bss = "00:50:BA:04:05:0A";
		ret.add(i6);

		APList.Item i7 = new APList.Item();
		i7.ssid = "Linksys";
		i7.caps = null;
		i7.is_known = false;
		i7.networkId = -1;
		i7.security = 0;
		i7.is_live = true;
		i7.is_hidden = false;
		i7.freq = 2442;
		i7.channel = WifiUtils.channelFromFrequency(i7.freq);
		i7.level = -72;
		i7.bss = "48:F8:B3:04:05:0B";
		ret.add(i7);

		return ret;
	}
	
	public String getLabel() {
		return "My WiFi";
	}
	
	/**
	 * Adds nothing; it only lets the static initializer instantiate the abstract class.
	 */
	private static class SampleNetworksDefault extends SampleNetworks {
	}
}

/*
 * Checks the best-network settings through its preference screens: the switch on BestPrefsActivity
 * turns the switcher, its broadcast receiver and its alarm on and off, choosing 5 GHz and a
 * minimum level exclude each other, and the main settings screen refuses switching while location
 * is off. Before each test only the switcher's singleton is cleared, so each test gets a switcher
 * bound to its own context.
 */
package org.belbevio.WifiManager.best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.belbevio.WifiManager.IntegerListPreference;
import org.belbevio.WifiManager.PrefsActivity;
import org.belbevio.WifiManager.R;
import org.belbevio.WifiManager.WifiHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BestNetworkSettingsTest {
	/**
	 * A connected scan line for the tests that need a current network.
	 */
	private static final String HOME = "HomeNet, 00:1a:2b:3c:4d:01, [WPA2-PSK-CCMP][ESS], -70, 2437, connected";

	@Before
	public void freshProcess() throws Exception {
		Field instance = BestNetworkSwitcher.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static boolean switching(PreferenceActivity prefs) {
		return ((CheckBoxPreference) prefs.findPreference("bestNetworkSwitching")).isChecked();
	}

	private static int receiverState() {
		Context context = WifiHost.context();
		// The package manager's enabled state for BestNetworkReceiver, which the switch changes.
		return context.getPackageManager().getComponentEnabledSetting(
				new ComponentName(context, BestNetworkReceiver.class));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) WifiHost.context().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void openedAloneItsSwitchReachesTheSwitcher() {
		WifiHost.setNetworks(HOME);
		BestPrefsActivity prefs = Robolectric.buildActivity(BestPrefsActivity.class,
				BestNetworkSwitcher.createPrefsIntent(WifiHost.context())).setup().get();
		// Opened through createPrefsIntent with no stored list, the summary shows the none string.
		assertEquals(prefs.getString(R.string.best_network_priority_list_none),
				prefs.findPreference("bestNetworkPriorityList").getSummary());

		// Turning the switch on enables the switcher and the receiver and schedules an alarm;
		// turning it off clears the alarm.
		WifiHost.clickPreference(prefs, "bestNetworkSwitching");
		assertTrue(BestNetworkSwitcher.getInstance(prefs).isEnabled());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
		assertNotNull(alarms().peekNextScheduledAlarm());

		WifiHost.clickPreference(prefs, "bestNetworkSwitching");
		assertFalse(BestNetworkSwitcher.getInstance(prefs).isEnabled());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void fiveGhzOptionsKeepMinimumLevelAtAny() {
		BestPrefsActivity prefs = Robolectric.buildActivity(BestPrefsActivity.class).setup().get();
		IntegerListPreference minLevel = (IntegerListPreference) prefs.findPreference("bestNetworkMinLevel");
		// With 5 GHz chosen, the minimum level summary reads Any level.
		WifiHost.clickPreference(prefs, "bestNetworkChoose5GHz");
		assertEquals("Any level", minLevel.getSummary());

		WifiHost.clickPreference(prefs, "bestNetworkMinLevel");
		// Position 5 stores -70 in the shared preferences file and unchecks the 5 GHz option.
		WifiHost.pickListItem(5);
		assertEquals(-70, prefs.getSharedPreferences("org.belbevio.WifiControl.Prefs", 0)
				.getInt("bestNetworkMinLevel", 0));
		assertEquals("-70 dBm", minLevel.getSummary());
		assertFalse(((CheckBoxPreference) prefs.findPreference("bestNetworkChoose5GHz")).isChecked());
	}

	@Test
	public void settingsScreenRefusesSwitchingWhileLocationIsOff() {
		WifiHost.setNetworks(HOME);
		// With location off in secure settings, the tap on the switch must leave both the checkbox
		// and the switcher off.
		Settings.Secure.putInt(WifiHost.context().getContentResolver(), "location_mode",
				Settings.Secure.LOCATION_MODE_OFF);
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		WifiHost.clickPreference(prefs, "bestNetworkSwitching");
		assertFalse(switching(prefs));
		assertFalse(BestNetworkSwitcher.getInstance(prefs).isEnabled());
	}
}

/*
 * Robolectric tests for BestNetworkSwitcher. Each test builds a scan through WifiHost, turns
 * switching on, and raises a trigger: a fired alarm or an RSSI_CHANGED broadcast. It then runs
 * whatever service intent that trigger started and reads which network the shadow WifiManager last
 * enabled. The helpers are called in order: start() before weaken(), and runService() after each
 * trigger, so the started service has done its work before the assertion.
 */
package org.belbevio.WifiManager.best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Collections;

import org.belbevio.WifiManager.WifiHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BestNetworkSwitchingTest {
	@Before
	public void freshProcess() {
		WifiHost.freshProcess();
	}

	/** Current network at -60 (good), two saved ones in range; switching turned on. */
	private static void start() {
		// Each string gives, by field order, SSID, BSSID, capabilities, level in dBm, frequency in
		// MHz and state. The open network is marked neither connected nor saved.
		WifiHost.setNetworks("Home, 00:00:00:00:00:01, [WPA2-PSK-CCMP][ESS], -60, 2437, connected",
				"Near, 00:00:00:00:00:02, [WPA2-PSK-CCMP][ESS], -75, 2412, saved",
				"Strong, 00:00:00:00:00:03, [WPA2-PSK-CCMP][ESS], -55, 5180, saved",
				"Open, 00:00:00:00:00:04, [ESS], -40, 2462, -");
		BestNetworkSwitcher.getInstance(WifiHost.context()).setEnabled(true);
		runService();
		// In Robolectric's ShadowWifiManager, getLastEnabledNetwork pairs the network id with the
		// disableOthers flag of the last enableNetwork call, so false here means no forced switch.
		assertFalse("a good signal stays", shadowOf(WifiHost.wifiManager()).getLastEnabledNetwork().second);
	}

	/** The signal drops to -80, as the platform then reports it. */
	private static void weaken() {
		WifiManager wm = WifiHost.wifiManager();
		// Reconnects with the same id, SSID and BSSID, so only the level changes, from -60 to -80.
		WifiHost.connect(wm.getConnectionInfo().getNetworkId(), "Home", "00:00:00:00:00:01", -80, 2437);
	}

	/**
	 * The receiver's scan: the platform's SCAN_RESULTS broadcast reaches it and it hands the
	 * results to its service, which the platform then runs.
	 */
	private static void runService() {
		WifiHost.settle();
		// This pops the next intent passed to startService. It is null when the trigger started no
		// service, and then there is nothing to run.
		Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (work != null) {
			// startCommand runs onStartCommand at once with flags 0 and startId 1. The settle that
			// follows lets any work the service posted finish before it is destroyed.
			ServiceController<BestNetworkSwitcher.WakefulService> service = Robolectric.buildService(
					BestNetworkSwitcher.WakefulService.class, work).create().startCommand(0, 1);
			WifiHost.settle();
			service.destroy();
		}
	}

	private static String connectedTo() {
		// first is the id of the last enableNetwork call; the loop maps it back to its
		// configuration. WifiConfiguration keeps SSIDs in quotes, which is why the asserts compare
		// against "\"Strong\"".
		int id = shadowOf(WifiHost.wifiManager()).getLastEnabledNetwork().first;
		for (WifiConfiguration config : WifiHost.wifiManager().getConfiguredNetworks()) {
			if (config.networkId == id) {
				return config.SSID;
			}
		}
		return null;
	}

	@Test
	public void periodicAlarmOnAWeakSignalSwitchesToTheStrongestByTheDifference() {
		start();
		weaken();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) WifiHost.context().getSystemService(Context.ALARM_SERVICE));
		// Fires the earliest alarm scheduled so far, standing in for the periodic check.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		runService();
		assertEquals("\"Strong\"", connectedTo());
	}

	@Test
	public void onThePriorityNetworkAGoodAccessPointIsKept() {
		// commit writes synchronously, so the same-SSID option is stored before switching is
		// enabled below.
		WifiHost.context().getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("bestNetworkSameSSID", true).commit();
		BestNetworkSwitcher.savePriorityList(WifiHost.context(),
				Collections.singletonList(new BestNetworkSwitcher.PriorityEntry("Home", -80)));
		// Both access points are Home. The current one is at -60, the other is stronger at -50,
		// yet the test expects no forced switch.
		WifiHost.setNetworks("Home, 00:00:00:00:00:01, [WPA2-PSK-CCMP][ESS], -60, 2437, connected",
				"Home, 00:00:00:00:00:05, [WPA2-PSK-CCMP][ESS], -50, 2462, -");
		BestNetworkSwitcher.getInstance(WifiHost.context()).setEnabled(true);
		runService();
		assertFalse(shadowOf(WifiHost.wifiManager()).getLastEnabledNetwork().second);
	}

	@Test
	public void weakSignalPrefersThePriorityNetwork() {
		start();
		BestNetworkSwitcher.savePriorityList(WifiHost.context(),
				Collections.singletonList(new BestNetworkSwitcher.PriorityEntry("Near", -80)));
		weaken();
		// Near, at -75, is weaker than Strong, at -55, so picking it rests on the priority entry
		// saved above.
		WifiHost.context().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_RSSI, -80));
		runService();
		assertEquals("\"Near\"", connectedTo());
	}
}

/*
 * Checks how broadcasts reach the widgets, the status notification and the saved networks. setUp
 * gives a fresh process with two scanned networks, HOME and the saved "Cafe", and turns the
 * notification setting on. sendWifiState sends a Wi-Fi state change with current and previous
 * states, then settles and runs services so widgets and the notification redraw before the
 * assertions. Further tests cover the API on and off actions, the boot broadcast, and widget
 * deletion removing each widget's stored settings.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.belbevio.WifiManager.best.BestNetworkPrefs;
import org.belbevio.WifiManager.best.BestNetworkWidget;
import org.belbevio.WifiManager.best.BestNetworkWidgetConfigActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6, jobs 2 and 6: live refresh on Wi-Fi broadcasts, forget when cycled, API actions, boot, deletion. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBroadcastTest {
	private final Context context = WifiHost.context();

	@Before
	public void freshProcess() {
		WifiHost.freshProcess();
		WifiHost.setNetworks(WifiWidgetTest.HOME,
				"Cafe, 00:aa:bb:cc:dd:ee, [WPA2-PSK-CCMP], -70, 2412, saved");
		context.getSharedPreferences("org.belbevio.WifiControl.Prefs", 0).edit()
				.putBoolean("managerNotificationIcon", true).commit();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1972);
	}

	/**
	 * Both extras are set because the previous state decides whether Wi-Fi counts as turning on.
	 */
	private void sendWifiState(int state, int previous) {
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, state).putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
		WifiHost.settle();
		WifiHost.runServices();
	}

	/**
	 * Collects the SSIDs of the configured networks in the quoted form WifiConfiguration keeps
	 * them in.
	 */
	private List<String> saved() {
		List<String> ssids = new ArrayList<String>();
		for (WifiConfiguration config : WifiHost.wifiManager().getConfiguredNetworks()) {
			ssids.add(config.SSID);
		}
		return ssids;
	}

	@Test
	public void wifiBroadcastsRedrawWidgetAndNotification() {
		View widget = WifiWidgetTest.create(WifiWidget_2x1.class, WifiWidgetConfigActivity_2x1.class, "Classic", "Icon");
		// The manager is switched off first so the redraw reads the same state the broadcast
		// announces.
		WifiHost.wifiManager().setWifiEnabled(false);
		sendWifiState(WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_ENABLED);
		assertEquals(R.drawable.bt_widget_off_normal, WifiWidgetTest.image(widget, R.id.toggle));
		assertEquals(context.getString(R.string.widget_disabled), WifiWidgetTest.text(widget, R.id.wifi_status));
		assertEquals("", WifiWidgetTest.text(widget, R.id.wifi_ssid));
		assertEquals(context.getString(R.string.widget_disabled), notification().extras.getString(Notification.EXTRA_TEXT));

		WifiHost.setNetworks(WifiWidgetTest.HOME);
		// Only Home is scanned now; an RSSI change with newRssi -85 redraws the SSID and puts "-85
		// dBm" beside the link speed in the subtext.
		context.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra("newRssi", -85));
		WifiHost.settle();
		WifiHost.runServices();
		assertEquals("Home", WifiWidgetTest.text(widget, R.id.wifi_ssid));
		assertEquals("72 Mbps, -85 dBm", notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
	}

	@Test
	public void wifiTurningOnForgetsCycledNetworksButTheCurrentOne() {
		NetworkKeys keys = NetworkKeys.getInstance(context);
		keys.setEntry("Cafe", 2, true);
		keys.setEntry("Home", 2, true);
		keys.flush();
		// A previous state of ENABLED means Wi-Fi was already on, so nothing is forgotten and both
		// configured networks stay.
		sendWifiState(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLED);
		assertEquals(2, saved().size());

		// Coming from ENABLING, Cafe is dropped from the configured networks and from the keys,
		// while the connected Home keeps both.
		sendWifiState(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLING);
		assertEquals(java.util.Arrays.asList("\"Home\""), saved());
		assertFalse(keys.contains("Cafe", 2));
		assertTrue(keys.contains("Home", 2));
	}

	@Test
	public void apiActionsSwitchWifiAndBootPostsTheNotification() {
		// The actions are sent without a target class or package; the Wi-Fi switch is polled
		// because it happens after the broadcast is handled.
		context.sendBroadcast(new Intent("org.belbevio.WifiManager.OFF_API_ACTION"));
		assertTrue(WifiHost.settleUntil(() -> !WifiHost.wifiManager().isWifiEnabled()));
		context.sendBroadcast(new Intent("org.belbevio.WifiManager.ON_API_ACTION"));
		assertTrue(WifiHost.settleUntil(() -> WifiHost.wifiManager().isWifiEnabled()));

		// An explicit boot broadcast to WidgetUpdateReceiver posts the notification because its
		// setting is on.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, WidgetUpdateReceiver.class));
		assertTrue(WifiHost.settleUntil(() -> notification() != null));
	}

	@Test
	public void deletingWidgetsClearsTheirPrefs() {
		Activity wifi = WifiHost.addWidget(WifiWidget_4x1.class, WifiWidgetConfigActivity_4x1.class);
		wifi.findViewById(R.id.button_create).performClick();
		Activity best = WifiHost.addWidget(BestNetworkWidget.class, BestNetworkWidgetConfigActivity.class);
		best.findViewById(R.id.button_create).performClick();
		// Each widget id is taken from the intent addWidget gave to its configuration screen,
		// falling back to 0 only if the extra is missing.
		int wifiId = wifi.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		int bestId = best.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		// loadPrefs and loadWidgetPrefs return true while settings are stored for the id; after
		// the deletion broadcasts both return false.
		assertTrue(new WifiWidget_4x1.WidgetPrefs4x1().loadPrefs(context, wifiId));
		assertTrue(new BestNetworkPrefs().loadWidgetPrefs(context, bestId));

		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(context, WifiWidget_4x1.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wifiId));
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(context, BestNetworkWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, bestId));
		WifiHost.settle();
		assertFalse(new WifiWidget_4x1.WidgetPrefs4x1().loadPrefs(context, wifiId));
		assertFalse(new BestNetworkPrefs().loadWidgetPrefs(context, bestId));
	}
}

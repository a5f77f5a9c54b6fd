/*
 * Exercises the single-network widget end to end under Robolectric. The configure screen is first
 * seen to demand premium. Then, with a purchase state saved, widgets are created for chosen
 * networks and tapped, and the switcher activity they open is driven. Each test starts from a
 * fresh process with Home, which is connected, and Cafe, which is saved only. Helpers create a
 * widget by selecting its SSID in the spinner, tap it to build the switcher from the started
 * intent, and read the switcher's message rows joined with "|".
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Issue 6, job 3: the network-switch widget, its configure screen behind premium, and its switcher. */
@RunWith(RobolectricTestRunner.class)
public class ApStateWidgetTest {
	@Before
	public void freshProcess() {
		WifiHost.freshProcess();
		WifiHost.setNetworks(WifiWidgetTest.HOME, "Cafe, 00:aa:bb:cc:dd:ee, [WPA2-PSK-CCMP], -70, 2412, saved");
		// Robolectric gives manifest receivers their actions only, so a broadcast carrying data misses
		// ApStateWidget's kman_toggle_ssid filter: the platform's delivery is played here.
		IntentFilter filter = new IntentFilter("org.belbevio.WifiManager.TOGGLE_ACTION");
		filter.addDataScheme("kman_toggle_ssid");
		WifiHost.context().registerReceiver(new ApStateWidget(), filter);
	}

	/** Configures a widget for the network listed under this SSID and returns it as drawn. */
	private static View create(String ssid) {
		Activity config = WifiHost.addWidget(ApStateWidget.class, ApStateWidgetConfigActivity.class);
		Spinner networks = (Spinner) config.findViewById(R.id.apstate_widget_spinner_network_list);
		// Waits until the spinner is enabled before reading its rows; if it never becomes enabled
		// the test fails here.
		assertTrue(WifiHost.settleUntil(() -> networks.isEnabled()));
		// Every row is checked and the last one whose SSID matches is selected; with no match the
		// spinner keeps its current selection.
		for (int position = 0; position < networks.getCount(); position++) {
			View row = networks.getAdapter().getView(position, null, networks);
			if (ssid.equals(((TextView) row.findViewById(R.id.apstate_list_item_ssid)).getText().toString())) {
				networks.setSelection(position);
			}
		}
		WifiHost.settle();
		config.findViewById(R.id.apstate_widget_button_create).performClick();
		// The create button starts services; they are run here so the widget view read next is the
		// drawn result.
		WifiHost.runServices();
		return WifiHost.widgetView(config);
	}

	/** Taps the widget; the home screen's broadcast reaches the provider, which opens the switcher. */
	private static Activity tap(View widget) {
		widget.performClick();
		WifiHost.settle();
		// The tap must start the switcher activity, which is then built from that same intent.
		Intent switcher = WifiHost.nextStartedActivity();
		assertEquals(ApStateWidgetSwitcherActivity.class.getName(), switcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(ApStateWidgetSwitcherActivity.class, switcher).setup().get();
		WifiHost.settle();
		return activity;
	}

	private static String rows(Activity switcher) {
		ViewGroup table = (ViewGroup) switcher.findViewById(R.id.apstate_switcher_table);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			text.append(((TextView) table.getChildAt(i).findViewById(R.id.apstate_switcher_message)).getText()).append('|');
		}
		return text.toString();
	}

	@Test
	public void configureNeedsPremium() {
		// Without a saved purchase state the configure screen opens the purchase screen and
		// finishes with a cancelled result, so no widget is added.
		Activity config = WifiHost.addWidget(ApStateWidget.class, ApStateWidgetConfigActivity.class);
		assertEquals(ZBillingActivityV3.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
	}

	@Test
	public void anEnterpriseNetworkKeepsItsSecurityType() {
		APList.savePurchaseState(WifiHost.context(), "prem", 0);
		// The capabilities name EAP, so the stored widget state must hold security type 3, the EAP
		// code of SecurityController.
		WifiHost.setNetworks("Office, 00:00:0c:aa:bb:cc, [WPA2-EAP-CCMP][ESS], -80, 5240, saved");
		create("Office");
		ApStateWidgetState state = new ApStateWidgetState();
		// Loads the state of this provider's first widget id; load returning true means state was
		// stored for it.
		assertTrue(state.load(WifiHost.context(), AppWidgetManager.getInstance(WifiHost.context())
				.getAppWidgetIds(new ComponentName(WifiHost.context(), ApStateWidget.class))[0]));
		assertEquals(3, state.securityType);
	}

	@Test
	public void tapConnectsToItsNetworkOrOffersToLeaveIt() {
		APList.savePurchaseState(WifiHost.context(), "prem", 0);
		View cafe = create("Cafe");
		assertEquals("Cafe", WifiWidgetTest.text(cafe, R.id.apstate_widget_label));
		assertEquals(R.drawable.apwidget_not_connected_selector, WifiWidgetTest.image(cafe, R.id.apstate_widget_icon));
		View home = create("Home");
		assertEquals(R.drawable.apwidget_connected_selector, WifiWidgetTest.image(home, R.id.apstate_widget_icon));

		Activity switcher = tap(cafe);
		// Tapping the saved-only network shows a single connecting row and the widget's progress
		// indicator. The last network enabled in the shadow manager must be Cafe, with its SSID
		// quoted.
		assertEquals(WifiHost.context().getString(R.string.apstate_switch_connecting) + "|", rows(switcher));
		assertEquals(View.VISIBLE, cafe.findViewById(R.id.apstate_widget_progress).getVisibility());
		int enabled = shadowOf(WifiHost.wifiManager()).getLastEnabledNetwork().first;
		assertEquals("\"Cafe\"", WifiHost.wifiManager().getConfiguredNetworks().stream()
				.filter(config -> config.networkId == enabled).findFirst().get().SSID);
		// Cafe never comes up: the watchdog reports the timeout and the widget no longer shows progress.
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		// The single row is replaced by the timeout message rather than added to.
		assertEquals(WifiHost.context().getString(R.string.apstate_switch_connection_timeout) + "|", rows(switcher));
		assertEquals(View.GONE, cafe.findViewById(R.id.apstate_widget_progress).getVisibility());

		// With only Home listed, tapping its widget reports it is already connected, and the
		// disable button then turns Wi-Fi off.
		WifiHost.setNetworks(WifiWidgetTest.HOME);
		switcher = tap(home);
		assertEquals(WifiHost.context().getString(R.string.apstate_switch_already_connected) + "|", rows(switcher));
		switcher.findViewById(R.id.apstate_disable_wifi).performClick();
		assertFalse(WifiHost.wifiManager().isWifiEnabled());
	}
}

/*
 * Checks two widgets in a fresh process with WifiWidgetTest.HOME as the scan state. The tether
 * widget's configuration screen will not finish a widget without hotspot support, and its toggle
 * broadcast answers the same way. The best-network widget is made by create() through its
 * configuration screen. Each tap flips the shared BestNetworkSwitcher instance, and the toggle is
 * redrawn from the Wi-Fi state broadcast.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;

import org.belbevio.WifiManager.best.BestNetworkSwitcher;
import org.belbevio.WifiManager.best.BestNetworkWidget;
import org.belbevio.WifiManager.best.BestNetworkWidgetConfigActivity;
import org.belbevio.WifiManager.best.BestPrefsActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 6, jobs 4 and 5: the tether widget (no hotspot on SDK 35) and the best-network widget. */
@RunWith(RobolectricTestRunner.class)
public class TetherBestWidgetTest {
	private final Context context = WifiHost.context();

	@Before
	public void freshProcess() {
		WifiHost.freshProcess();
		WifiHost.setNetworks(WifiWidgetTest.HOME);
	}

	@Test
	public void tetherWidgetRefusesWithoutHotspotSupport() {
		String notSupported = context.getString(R.string.tether_not_supported);
		Activity config = WifiHost.addWidget(WifiTetherWidget.class, WifiTetherWidgetConfigActivity.class);
		assertEquals(notSupported, ShadowToast.getTextOfLatestToast());
		assertTrue(config.isFinishing());
		// Refusing cancels the add, so no tether widget is placed.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());

		// Clears the recorded toasts so the next check sees only the one the broadcast makes.
		ShadowToast.reset();
		context.sendBroadcast(new Intent("org.belbevio.WifiManager.TOGGLE_TETHER_ACTION").setPackage(context.getPackageName()));
		WifiHost.settle();
		assertEquals(notSupported, ShadowToast.getTextOfLatestToast());
	}

	private static View create(boolean twoInOne) {
		Activity config = WifiHost.addWidget(BestNetworkWidget.class, BestNetworkWidgetConfigActivity.class);
		((CheckBox) config.findViewById(R.id.check_2in1)).setChecked(twoInOne);
		config.findViewById(R.id.button_create).performClick();
		// Running the services lets the widget update draw before widgetView reads the views.
		WifiHost.runServices();
		return WifiHost.widgetView(config);
	}

	@Test
	public void bestWidgetTapFlipsSwitching() {
		View widget = create(false);
		assertEquals(R.drawable.holo_off_normal, WifiWidgetTest.image(widget, R.id.toggle));

		widget.findViewById(R.id.wifi_widget).performClick();
		// The switch changes state asynchronously, so the check is polled until it holds.
		assertTrue(WifiHost.settleUntil(() -> BestNetworkSwitcher.getInstance(context).isEnabled()));
		// The toggle image changes only once an enabled Wi-Fi state arrives and the services run
		// again.
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		WifiHost.settle();
		WifiHost.runServices();
		assertEquals(R.drawable.holo_on_normal, WifiWidgetTest.image(widget, R.id.toggle));

		widget.findViewById(R.id.wifi_widget).performClick();
		assertTrue(WifiHost.settleUntil(() -> !BestNetworkSwitcher.getInstance(context).isEnabled()));

		// The 2-in-1 layout adds a launch button for BestPrefsActivity beside a separate toggle.
		View twoInOne = create(true);
		twoInOne.findViewById(R.id.launch_button).performClick();
		assertEquals(BestPrefsActivity.class.getName(), WifiHost.nextStartedActivity().getComponent().getClassName());
		twoInOne.findViewById(R.id.toggle).performClick();
		assertTrue(WifiHost.settleUntil(() -> BestNetworkSwitcher.getInstance(context).isEnabled()));
	}
}

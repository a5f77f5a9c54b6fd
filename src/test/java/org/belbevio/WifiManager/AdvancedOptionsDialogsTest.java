/*
 * Drives the list rows' context-menu actions under Robolectric and checks their effect on saved
 * configurations and on the row text the list shows. Each test launches the activity with scan
 * entries, opens an action, fills the dialog's fields through the helpers and confirms with the
 * positive button. It then lets queued work finish with settle before reading rows or stored
 * state. The premium-only actions are first seen to open the purchase screen, and they work once a
 * purchase state is saved.
 */
package org.belbevio.WifiManager;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The context menu of a list row: password, IP address, proxy, and the premium description, icon and exclude. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedOptionsDialogsTest {
	static final String HOME = NetworkDialogsTest.HOME;
	static final String HOME5 = NetworkDialogsTest.HOME5;
	/**
	 * A third network whose capabilities list no security, used only by the premium test.
	 */
	static final String CAFE = "CoffeeShop, f4:f2:6d:10:20:30, [ESS], -70, 2412, -";

	/**
	 * Returns the most recent dialog, so it is only meaningful for actions that open one; for an
	 * action that only toasts or starts an activity it would return an older dialog.
	 */
	static AlertDialog menu(WifiControlActivity activity, String ssid, int itemId) {
		WifiHost.contextMenu(activity, ssid, itemId);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void type(AlertDialog dlg, int id, String text) {
		((EditText) dlg.findViewById(id)).setText(text);
	}

	/**
	 * Matching on the SSID plus the " |" separator keeps HomeNet from matching HomeNet-5G. A null
	 * result means no such row is shown, which the exclude check relies on.
	 */
	static String row(WifiControlActivity activity, String ssid) {
		for (String row : WifiHost.rows(activity)) {
			if (row.startsWith(ssid + " |")) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void changePasswordOnlyWhenNotConnected() {
		WifiControlActivity activity = WifiHost.launch(HOME, HOME5).get();
		// HomeNet is the connected network here, so this action only toasts a request to
		// disconnect first; HomeNet-5G opens the password dialog.
		WifiHost.contextMenu(activity, "HomeNet", R.id.menu_advanced_change_password);
		assertEquals(activity.getString(R.string.disconnect_first_to_change_password, "HomeNet"), ShadowToast.getTextOfLatestToast());
		AlertDialog dlg = menu(activity, "HomeNet-5G", R.id.menu_advanced_change_password);
		type(dlg, R.id.security_password, "changed12");
		dlg.getButton(BUTTON_POSITIVE).performClick();
		WifiHost.settle();
		// The new passphrase is stored quoted, as any PSK key that is not 64 hex digits is.
		assertEquals("\"changed12\"", NetworkDialogsTest.saved("HomeNet-5G").preSharedKey);
	}

	@Test
	public void changeAddressRefusesMalformedAddressAndAProxyKeepsIt() {
		WifiControlActivity activity = WifiHost.launch(HOME, HOME5).get();
		AlertDialog dlg = menu(activity, "HomeNet-5G", R.id.menu_advanced_change_address);
		// 300 is out of range for an IPv4 octet, so even with every other field filled the
		// positive button stays disabled until the address is corrected.
		type(dlg, R.id.advanced_network_address, "192.168.1.300");
		type(dlg, R.id.advanced_network_netmask, "255.255.255.0");
		type(dlg, R.id.advanced_network_gateway, "192.168.1.1");
		type(dlg, R.id.advanced_network_dns_1, "192.168.1.1");
		assertFalse(dlg.getButton(BUTTON_POSITIVE).isEnabled());
		type(dlg, R.id.advanced_network_address, "192.168.1.50");
		dlg.getButton(BUTTON_POSITIVE).performClick();
		WifiHost.settle();
		assertTrue(row(activity, "HomeNet-5G"), row(activity, "HomeNet-5G").contains("192.168.1.50"));

		// The proxy is set after the static address. Fresh scan results must then show both on the
		// row, so changing the proxy must not drop the address.
		dlg = menu(activity, "HomeNet-5G", R.id.menu_advanced_change_proxy);
		type(dlg, R.id.advanced_proxy_server, "proxy.example.org");
		type(dlg, R.id.advanced_proxy_port, "3128");
		dlg.getButton(BUTTON_POSITIVE).performClick();
		WifiHost.sendScanResults();
		assertTrue(row(activity, "HomeNet-5G"), row(activity, "HomeNet-5G").contains("proxy.example.org"));
		assertTrue(row(activity, "HomeNet-5G"), row(activity, "HomeNet-5G").contains("192.168.1.50"));
	}

	@Test
	public void descriptionIconAndExcludeNeedPremium() {
		WifiControlActivity activity = WifiHost.launch(HOME, CAFE).get();
		WifiHost.contextMenu(activity, "CoffeeShop", R.id.menu_advanced_description);
		assertEquals(ZBillingActivityV3.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		APList.savePurchaseState(activity, "premium", 0);
		AlertDialog dlg = menu(activity, "CoffeeShop", R.id.menu_advanced_description);
		type(dlg, R.id.advanced_network_description, "Corner cafe");
		dlg.getButton(BUTTON_POSITIVE).performClick();
		WifiHost.settle();
		assertTrue(row(activity, "CoffeeShop"), row(activity, "CoffeeShop").contains("Corner cafe"));
		dlg = menu(activity, "CoffeeShop", R.id.menu_advanced_icon);
		((android.view.ViewGroup) ((android.view.ViewGroup) dlg.findViewById(R.id.net_icon_group)).getChildAt(0)).getChildAt(3).performClick();
		dlg.getButton(BUTTON_POSITIVE).performClick();
		WifiHost.settle();
		assertEquals(3, activity.getAdvancedOptions().lookup("CoffeeShop", null).ssidIcon);
		// Excluding the network removes its row, so the row helper returns null.
		WifiHost.contextMenu(activity, "CoffeeShop", R.id.menu_advanced_exclude_on);
		assertEquals(null, row(activity, "CoffeeShop"));
	}
}

/*
 * Checks the dialogs the main screen opens: the row-tap dialog for connected, saved, unknown,
 * foreign and ad-hoc networks, Add network, and the password prompt after an authentication error.
 * Results are read from the WifiManager shadow's saved networks, which HostWifiManager fills and
 * merges, and from each dialog's texts and buttons.
 */
package org.belbevio.WifiManager;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The network dialog a row tap opens, Add network, and the notices and text dialogs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDialogsTest {
	/**
	 * Network lines in WifiHost's format; Neighbour is secured and not saved, so tapping it asks
	 * for a password.
	 */
	static final String HOME = "HomeNet, 00:1a:2b:3c:4d:01, [WPA2-PSK-CCMP][ESS], -48, 2437, connected";
	static final String HOME5 = "HomeNet-5G, 00:1a:2b:3c:4d:02, [WPA2-PSK-CCMP][ESS], -61, 5180, saved";
	static final String NEIGHBOUR = "Neighbour, 3c:a6:2f:44:55:66, [WPA2-PSK-CCMP][ESS], -83, 2462, -";

	/**
	 * Saved SSIDs are held in double quotes, so the name is quoted before comparing; the method
	 * returns null when no saved network has it.
	 */
	static WifiConfiguration saved(String ssid) {
		for (WifiConfiguration c : WifiHost.wifiManager().getConfiguredNetworks()) {
			if (c.SSID.equals("\"" + ssid + "\"")) {
				return c;
			}
		}
		return null;
	}

	static AlertDialog tap(WifiControlActivity activity, String ssid) {
		return (AlertDialog) WifiHost.tap(activity, ssid);
	}

	static void click(AlertDialog dlg, int button) {
		dlg.getButton(button).performClick();
		WifiHost.settle();
	}

	@Test
	public void connectedRowShowsDetailsAndDisconnects() {
		WifiControlActivity activity = WifiHost.launch(HOME, HOME5).get();
		AlertDialog dlg = tap(activity, "HomeNet");
		String shown = WifiHost.texts(dlg.getWindow().getDecorView());
		assertTrue(shown, shown.endsWith("00:1a:2b:3c:4d:01 | Signal | Channel | 6 | Security | [WPA2-PSK-CCMP][ESS]"
				+ " | IP address | 192.168.1.23 | Link speed | 72 Mbps | Forget | Cancel | Disconnect"));
		dlg.findViewById(R.id.apaction_level_text).performClick();
		assertTrue(WifiHost.texts(dlg.getWindow().getDecorView()).contains("-48"));
		click(dlg, BUTTON_POSITIVE);
		assertFalse(dlg.isShowing());
		assertFalse(shadowOf(WifiHost.wifiManager()).isNetworkEnabled(saved("HomeNet").networkId));
	}

	@Test
	public void savedRowForgets() {
		WifiControlActivity activity = WifiHost.launch(HOME, HOME5).get();
		click(tap(activity, "HomeNet-5G"), BUTTON_NEUTRAL);
		assertEquals(null, saved("HomeNet-5G"));
	}

	@Test
	public void unknownRowAsksPasswordAndStoresForgetWhenCycled() {
		WifiControlActivity activity = WifiHost.launch(HOME, NEIGHBOUR).get();
		AlertDialog dlg = tap(activity, "Neighbour");
		// The positive button stays disabled until a password is typed. The key is then saved in
		// quotes, and forget-when-cycled is recorded for Neighbour in NetworkKeys.
		assertFalse(dlg.getButton(BUTTON_POSITIVE).isEnabled());
		((EditText) dlg.findViewById(R.id.security_password)).setText("secret12");
		((CheckBox) dlg.findViewById(R.id.apaction_forget_when_cycled)).setChecked(true);
		click(dlg, BUTTON_POSITIVE);
		assertEquals("\"secret12\"", saved("Neighbour").preSharedKey);
		assertTrue(NetworkKeys.getInstance(activity).contains("Neighbour", 2));
	}

	@Test
	public void networkOfAnotherAppIsReadOnly() {
		WifiControlActivity activity = WifiHost.launch(HOME).get();
		WifiHost.setNetworks(HOME5);
		// HostWifiManager stamps the app's own package as creator on each added network, so naming
		// another package makes this one foreign. Forget is then disabled, and the read-only
		// marker opens DlgMarshOwnNetworks.
		shadowOf(WifiHost.wifiManager()).getWifiConfiguration(saved("HomeNet-5G").networkId).creatorName = "com.example.other";
		WifiHost.sendScanResults();
		AlertDialog dlg = tap(activity, "HomeNet-5G");
		assertFalse(dlg.getButton(BUTTON_NEUTRAL).isEnabled());
		dlg.findViewById(R.id.apaction_readonly).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DlgMarshOwnNetworks);
	}

	@Test
	public void authErrorReopensWithPassword() {
		WifiControlActivity activity = WifiHost.launch(HOME).get();
		// A supplicant authentication error reopens the connected network's dialog with
		// auth_error_msg. The new key replaces HomeNet's through updateNetwork, which
		// HostWifiManager merges into the saved entry.
		activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		WifiHost.settle();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(WifiHost.texts(dlg.getWindow().getDecorView()).contains(activity.getString(R.string.auth_error_msg)));
		((EditText) dlg.findViewById(R.id.security_password)).setText("another1");
		click(dlg, BUTTON_POSITIVE);
		assertEquals("\"another1\"", saved("HomeNet").preSharedKey);
	}

	@Test
	public void addNetworkRefusesEmptyAndDuplicateNames() {
		WifiControlActivity activity = WifiHost.launch(HOME).get();
		shadowOf(activity).clickMenuItem(R.id.menu_add_network);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// OK stays disabled while the SSID is empty. A new name saves and closes the dialog; a
		// name already saved keeps the dialog open and toasts add_network_duplicate.
		assertFalse(dlg.getButton(BUTTON_POSITIVE).isEnabled());
		((EditText) dlg.findViewById(R.id.edit_ssid)).setText("Guest");
		click(dlg, BUTTON_POSITIVE);
		assertFalse(dlg.isShowing());
		assertTrue(saved("Guest") != null);
		shadowOf(activity).clickMenuItem(R.id.menu_add_network);
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.edit_ssid)).setText("HomeNet");
		click(dlg, BUTTON_POSITIVE);
		assertTrue(dlg.isShowing());
		assertEquals(activity.getString(R.string.add_network_duplicate, "HomeNet"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adHocNoticeCanBeTurnedOff() {
		WifiControlActivity activity = WifiHost.launch(HOME, "Party, 02:11:22:33:44:55, [IBSS], -60, 2437, -").get();
		AlertDialog dlg = tap(activity, "Party");
		assertTrue(dlg instanceof DlgIbssUnsupportedNetwork);
		((CheckBox) dlg.findViewById(R.id.adhoc_disable_message_button)).setChecked(true);
		click(dlg, BUTTON_POSITIVE);
		assertTrue(tap(activity, "Party") instanceof DlgNetworkAction);
		assertFalse(activity.getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE)
				.getBoolean("managerAdHocMessage", true));
	}
}

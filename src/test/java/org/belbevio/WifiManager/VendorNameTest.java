/*
 * Checks the maker name looked up from a BSSID's prefix, both in the list row and in the network
 * dialog.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Vendor names from raw/mac_vendor_data: in the list row and in the network dialog. */
@RunWith(RobolectricTestRunner.class)
public class VendorNameTest {
	@Test
	public void knownPrefixShowsItsMakerInTheRowAndTheDialog() {
		WifiControlActivity main = WifiHost.launch(
				"Linksys, 00:1c:10:bf:f0:c8, [WPA2-PSK-CCMP][ESS], -50, 2437, -",
				"Unknown, 12:34:56:00:00:01, [ESS], -70, 2412, -").get();
		// Row fields are SSID, channel, BSSID, maker and security; 2437 MHz is channel 6 and 2412
		// MHz is channel 1, and an unknown prefix leaves the maker out.
		assertEquals("[Linksys | 6 | 00:1c:10:bf:f0:c8 | Cisco-Linksys | [WPA2-PSK-CCMP][ESS], "
				+ "Unknown | 1 | 12:34:56:00:00:01 | Open]", WifiHost.rows(main).subList(0, 2).toString());

		RecyclerView list = (RecyclerView) main.findViewById(R.id.network_list_list_view);
		// Tapping the first row opens the network dialog.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		TextView vendor = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.apaction_vendor);
		assertEquals("Cisco-Linksys", vendor.getText().toString());
	}
}

package org.belbevio.WifiManager.best;

import java.util.Comparator;

import org.belbevio.WifiManager.APList.Item;
import org.belbevio.WifiManager.WifiUtils;

final class ItemComparators {
	/**
	 * SSIDs in the edit dialog's spinner, ignoring case as the network lists do.
	 */
	static final Comparator<String> SSID_ORDER = new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			return a.compareToIgnoreCase(b);
		}
	};

	/**
	 * Keeps the candidates a switch can go to: known networks that are in range.
	 */
	static final WifiUtils.ItemFilter<Item> usable = new WifiUtils.ItemFilter<Item>() {
		@Override
		public boolean accept(Item item) {
			return BestNetworkSwitcher.isUsableItem(item);
		}
	};

	private ItemComparators() {
	}
}

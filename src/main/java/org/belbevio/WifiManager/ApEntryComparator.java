/*
 * Supplies a single shared comparator that casts both arguments to APList.ScanEntry and orders
 * them by APList.compareLiveLevel.
 */
package org.belbevio.WifiManager;

import java.util.Comparator;

final class ApEntryComparator implements Comparator<Object> {
	/**
	 * The constructor is private, so this one instance is the only one; a cast to ScanEntry fails
	 * for any other element type.
	 */
	static final Comparator<Object> instance = new ApEntryComparator();

	private ApEntryComparator() {
	}

	@Override
	public int compare(Object object1, Object object2) {
		return APList.compareLiveLevel((APList.ScanEntry) object1, (APList.ScanEntry) object2);
	}
}

/*
 * Checks how ChannelTable maps Wi-Fi channels to radar line indexes and back for band 1. The 2.4
 * GHz channels 1 to 13 come before the band's own table.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The radar's channel lines: 2.4 GHz channels first, then the 5 GHz band's table. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTableTest {
	@Test
	public void channelsMapToRadarLinesAndBack() {
		ChannelTable band1 = ChannelTable.forBand(1);
		assertEquals(8, band1.size());
		assertEquals(5, ChannelTable.indexOfChannel(5, 1, 13, band1));
		assertEquals(14, ChannelTable.indexOfChannel(36, 1, 13, band1));
		assertEquals(0, ChannelTable.indexOfChannel(100, 1, 13, band1));
		assertEquals(36, ChannelTable.channelOfIndex(14, 1, 13, band1));
		assertEquals(64, ChannelTable.channelOfIndex(21, 1, 13, band1));
		assertEquals(0, ChannelTable.channelOfIndex(22, 1, 13, band1));
	}
}

/*
 * Maps channel numbers to compact 1-based indexes and back. forBand picks one of five fixed
 * channel lists by band number, or an empty list for any other number. indexOfChannel and
 * channelOfIndex put a contiguous minChannel..maxChannel range first and that list's entries after
 * it. The reverse direction uses indexOf, whose lookup array is built lazily on first use.
 */
package org.belbevio.WifiManager;

public class ChannelTable {
	private static int[] emptyTable = new int[] {
	};
	
	private static int[] band1 = new int[] {
		36, 40, 44, 48, 52, 56, 60, 64
	};
	
	private static int[] band2 = new int[] {
		36, 40, 44, 48, 52, 56, 60, 64,
		100, 104, 108, 112, 116, 136, 140,
		149, 153, 157, 161, 165
	};
	
	private static int[] band3 = new int[] {
		36, 40, 44, 48, 52, 56, 60, 64,
		100, 104, 108, 112, 116, 120, 124, 128, 132, 136
	};
	
	private static int[] band4 = new int[] {
		183, 184, 185, 187, 188, 189, 192, 196,
		36, 40, 44, 48, 52, 56, 60, 64,
		100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140
	};
	
	private static int[] band5 = new int[] {
		34, 36, 38, 40, 42, 44, 46, 48,
		52, 56, 60, 64,
		100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140,
		149, 153, 157, 161, 165
	};
	
	/**
	 * Holds the shared static array itself, not a copy, and its order defines each channel's table
	 * index.
	 */
	private int values[];
	/**
	 * Stays null until the first indexOf call fills it.
	 */
	private int indexByValue[];
	
	/**
	 * Each call creates a new instance, so the lazily built lookup is never shared between
	 * callers.
	 */
	public static ChannelTable forBand(int band)
	{
		ChannelTable instance;
		
		switch (band) {
		case 1:
			instance = new ChannelTable(band1);
			break;
		case 2:
			instance = new ChannelTable(band2);
			break;
		case 3:
			instance = new ChannelTable(band3);
			break;
		case 4:
			instance = new ChannelTable(band4);
			break;
		case 5:
			instance = new ChannelTable(band5);
			break;
		default:
			instance = new ChannelTable(emptyTable);
			break;
		}
		
		return instance;
	}
	
	public int size()
	{
		return values.length;
	}
	
	/**
	 * Returns the channel's position in values, or -1 if it is unlisted or outside 0..200.
	 */
	public int indexOf(int channel)
	{
		if (indexByValue == null) {
			// The 201 slots cover channels 0..200, and every slot starts at -1 so that unlisted
			// channels report not found.
			indexByValue = new int[201];
			for (int ii = 0; ii <= 200; ii++) {
				indexByValue[ii] = -1;
			}
			
			for (int ii = 0, max = values.length; ii < max; ii++) {
				indexByValue[values[ii]] = ii;
			}
		}
		
		if (channel >= 0 && channel <= 200) {
			return indexByValue[channel];
		}
		
		return -1;
	}
	

	/**
	 * Returns a 1-based index, with 0 for not found. The contiguous range minChannel..maxChannel
	 * comes first, then the table's entries. Example with minChannel=1, maxChannel=13: channel 5
	 * gives 5, and channel 36 in band1 gives 0 + 13 + 1 = 14.
	 */
	public static int indexOfChannel(int channel, int minChannel, int maxChannel, ChannelTable mappings)
	{
		if (channel >= minChannel && channel <= maxChannel) {
			return channel - minChannel + 1;
		}
		
		if (mappings != null) {
			int idx = mappings.indexOf(channel);
			if (idx != -1) {
				return idx + (maxChannel - minChannel + 1) + 1;
			}
		}
		
		return 0;
	}

	/**
	 * Inverse of indexOfChannel. With minChannel=1, maxChannel=13, index 14 gives 14 - 13 - 1 = 0,
	 * which is values[0] = 36. Out-of-range indexes give 0.
	 */
	public static int channelOfIndex(int index, int minChannel, int maxChannel, ChannelTable mappings)
	{
		if (index >= 1 && index <= maxChannel - minChannel + 1) {
			return index + minChannel - 1;
		}
		
		if (mappings != null) {
			int tableIndex = index - (maxChannel - minChannel + 1) - 1;
			// Reads values directly instead of going through indexOf, so this path never builds
			// the lookup array.
			if (tableIndex >= 0 && tableIndex < mappings.values.length) {
				return mappings.values[tableIndex];
			}
		}
		
		return 0;
	}

	
	/**
	 * Private, so instances come only from forBand.
	 */
	private ChannelTable(int[] values)
	{
		this.values = values;
		this.indexByValue = null;
	}
}

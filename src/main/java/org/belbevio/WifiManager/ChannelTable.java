package org.belbevio.WifiManager;

/**
 * Maps channel numbers of one band to their positions in that band's table. Unknown bands get an
 * empty table, so no channel is found in it.
 */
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
	
	private int values[];
	/**
	 * Built on first indexOf and covers channels 0..200, so every table entry must be at most 200.
	 * If a channel repeats, its later position wins.
	 */
	private int indexByValue[];
	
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
	
	public int indexOf(int freq)
	{
		if (indexByValue == null) {
			indexByValue = new int[201];
			for (int ii = 0; ii <= 200; ii++) {
				indexByValue[ii] = -1;
			}
			
			for (int ii = 0, max = values.length; ii < max; ii++) {
				int freq2 = values[ii];
				indexByValue[freq2] = ii;
			}
		}
		
		if (freq >= 0 && freq <= 200) {
			return indexByValue[freq];
		}
		
		return -1;
	}
	

	/**
	 * Returns a 1-based index, with 0 for not found. The contiguous range fno..lno comes first,
	 * then the table's entries. Example with fno=1, lno=13: channel 5 gives 5, and channel 36 in
	 * band1 gives 0 + 13 + 1 = 14.
	 */
	public static int indexOfChannel(int channel, int ch2_fno, int ch2_lno, ChannelTable chx)
	{
		if (channel >= ch2_fno && channel <= ch2_lno) {
			return channel - ch2_fno + 1;
		}
		
		if (chx != null) {
			int idx = chx.indexOf(channel);
			if (idx != -1) {
				return idx + (ch2_lno - ch2_fno + 1) + 1;
			}
		}
		
		return 0;
	}

	/**
	 * Inverse of indexOfChannel. With fno=1, lno=13, index 14 gives 14 - 13 - 1 = 0, which is
	 * values[0] = 36. Out-of-range indexes give 0.
	 */
	public static int channelOfIndex(int index, int ch2_fno, int ch2_lno, ChannelTable chx)
	{
		if (index >= 1 && index <= ch2_lno - ch2_fno + 1) {
			return index + ch2_fno - 1;
		}
		
		if (chx != null) {
			int channel = index - (ch2_lno - ch2_fno + 1) - 1;
			if (channel >= 0 && channel < chx.values.length) {
				return chx.values[channel];
			}
		}
		
		return 0;
	}

	
	private ChannelTable(int[] values)
	{
		this.values = values;
		this.indexByValue = null;
	}
}

/*
 * Resolves a BSSID to a vendor name from a binary table in a raw resource. One shared instance
 * loads the table on first use into a map keyed by 24-bit prefix and a byte pool of names. lookup
 * parses the first three octets, slices the name out of the pool, and caches results, misses
 * included.
 */
package org.belbevio.WifiManager.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.LruCache;
import android.util.SparseIntArray;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.belbevio.WifiManager.CrashLogger;
import org.belbevio.WifiManager.R;

public class VendorLookup {
	private static final String TAG = "VendorLookup";
	private static final String NO_VENDOR_NAME = "-";
	
	private static final Object gInstanceLock = new Object();
	private static VendorLookup gInstance;
	
	/**
	 * Keyed by the first 8 characters as given. A miss is stored as the "-" sentinel, so a
	 * repeated unknown prefix skips parsing.
	 */
	private final LruCache<String, String> mNameCache = new LruCache<String, String>(50);
	private boolean mIsLoaded;
	/**
	 * Maps each prefix to a packed int: name length in the top 8 bits, offset into mStringPool in
	 * the low 24.
	 */
	private SparseIntArray mBssidArray;
	private byte[] mStringPool;
	private int mStringPoolLen;
	
	private VendorLookup(final Context context) {
		load(context);
	}

	/**
	 * Creates and loads the shared instance if needed, without returning it.
	 */
	public static void ensure(final Context context) {
		synchronized (gInstanceLock) {
			if (gInstance == null) {
				gInstance = new VendorLookup(context);
			}
		}
	}

	public static VendorLookup get(final Context context) {
		synchronized (gInstanceLock) {
			if (gInstance == null) {
				gInstance = new VendorLookup(context);
			}
			return gInstance;
		}
	}
	
	private void load(final Context context) {
		final long load_start = SystemClock.elapsedRealtime();
		
		DataInputStream dis = null;
		InputStream is = null;

		try {
			is = context.getResources().openRawResource(R.raw.mac_vendor_data);
			dis = new DataInputStream(new BufferedInputStream(is, 65536));

			// Layout read here: an int count, that many pairs of prefix and packed int, then an
			// int byte count and that many pool bytes.
			int count = dis.readInt();
			if (count > 0 && count < 40000) {
				mBssidArray = new SparseIntArray(count);
				
				for (int i = 0; i < count; i++) {
					final int bssid = dis.readInt();
					final int dataLen_dataPos = dis.readInt();
					mBssidArray.append(bssid, dataLen_dataPos);
				}
			}

			count = dis.readInt();
			if (count > 0 && count < 1024 * 512) {
				mStringPool = new byte[count];
				dis.readFully(mStringPool);
				mStringPoolLen = mStringPool.length;
			}
			
			// A failed read or an out-of-range count leaves this false, and lookup then returns
			// null for every input.
			mIsLoaded = mBssidArray != null &&
					mStringPool != null;
			
		} catch (Exception x) {
			CrashLogger.logWarning(TAG, "Cannot load vendor database", x);
		} finally {
			XmlUtil.closeStream(is);
		}
		
		CrashLogger.logInfo(TAG, "Vendor database loaded in %d ms", SystemClock.elapsedRealtime() - load_start);
	}
	
	private int charToHex(final char ch) {
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		}
		if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 0xA;
		}
		if (ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 0xA;
		}
		// Non-hex characters count as 0 rather than failing.
		return 0;
	}
	
	public String lookup(final String strBSSID) {
		if (!mIsLoaded || strBSSID == null) {
			return null;
		}

		/*
		 * '00:1C:10:BF:F0:C8' is 17 characters long
		 */
		if (strBSSID.length() == 17) {
			String result = null;
			final String shortBSSID = strBSSID.substring(0, 8);
			final String cachedName = mNameCache.get(shortBSSID);
			if (cachedName != null) {
				// Identity comparison works because the sentinel stored below is this same
				// constant.
				result = cachedName == NO_VENDOR_NAME ? null : cachedName;
			} else {
				final char[] chars = strBSSID.toCharArray();
				if (chars[2] == ':' && chars[5] == ':' && chars[8] == ':') {
					int bssid;

					// Example: "00:1C:10:BF:F0:C8" packs to 0x001C10, from the digits on either
					// side of the first two colons.
					bssid = charToHex(chars[0]) << 20;
					bssid |= charToHex(chars[1]) << 16;
					bssid |= charToHex(chars[3]) << 12;
					bssid |= charToHex(chars[4]) << 8;
					bssid |= charToHex(chars[6]) << 4;
					bssid |= charToHex(chars[7]);

					final int dataLen_dataPos = mBssidArray.get(bssid, -1);
					if (dataLen_dataPos != -1) {
						// Example: 0x05000010 gives len 5 and pos 16, so pool bytes 16 to 20.
						final int len = dataLen_dataPos >>> 24; 
						final int pos = dataLen_dataPos & 0xffffff; 
						
						// An entry that fails the bounds check falls through and is cached as no
						// vendor.
						if (pos < mStringPoolLen && pos + len <= mStringPoolLen) {
							result = new String(mStringPool, pos, len);
							mNameCache.put(shortBSSID, result);
							return result;
						}
					}
				}
				
				mNameCache.put(shortBSSID, NO_VENDOR_NAME);
			}
			return result;
		}

		return null;
	}
}

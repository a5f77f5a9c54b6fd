/*
 * Limits typed text to digits and dots, the characters of a dotted IPv4 address, and asks for the
 * phone keypad; getInstance hands out one shared instance, made on first use.
 */
package org.belbevio.WifiManager;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Accepts only the characters of a dotted IPv4 address: digits and dots.
 */
public class IPAddressKeyListener extends NumberKeyListener {
	private static final char[] ACCEPTED = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.' };
	private static IPAddressKeyListener sInstance;

	public static IPAddressKeyListener getInstance() {
		if (sInstance == null) {
			sInstance = new IPAddressKeyListener();
		}
		return sInstance;
	}

	@Override
	protected char[] getAcceptedChars() {
		return ACCEPTED;
	}

	@Override
	public int getInputType() {
		// The phone keypad shows more than digits and dots; NumberKeyListener drops any character
		// not in ACCEPTED.
		return InputType.TYPE_CLASS_PHONE;
	}
}

package org.belbevio.WifiManager;

/**
 * The response codes of the store's older billing service, 0 to 6 as it sends them.
 */
final class ResponseCodes {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_ERROR = 6;

	private ResponseCodes() {
	}

	/** A code the store doesn't define counts as an error. */
	static int fromIndex(int index) {
		return (index >= RESULT_OK && index <= RESULT_ERROR ? index : RESULT_ERROR);
	}
}

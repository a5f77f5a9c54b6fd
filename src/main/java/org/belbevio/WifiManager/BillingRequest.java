package org.belbevio.WifiManager;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/**
 * One request to the store's older billing service, as ZBillingService sends it. It goes out at
 * once while the service is connected, or waits in ZBillingService.pendingRequests while the
 * service binds. The store answers with a bundle at once, and with a RESPONSE_CODE broadcast later
 * for the request id it gave.
 */
abstract class BillingRequest {
	private final ZBillingService mService;
	private final int mStartId;
	private final String mMethod;

	BillingRequest(ZBillingService service, int startId, String method) {
		mService = service;
		mStartId = startId;
		mMethod = method;
	}

	ZBillingService getService() {
		return mService;
	}

	/** The service start that this request answers, or -1 for one the screen made. */
	int getStartId() {
		return mStartId;
	}

	/**
	 * Sends the request, or binds to the store and queues it. False when the store can't be bound.
	 */
	boolean run(ZBillingService service) {
		if (runIfConnected()) {
			return true;
		}
		if (service.bindMarketService()) {
			ZBillingService.pendingRequests.add(this);
			return true;
		}
		return false;
	}

	/**
	 * Sends the request on the current connection. False when there is none, or when it was lost.
	 */
	boolean runIfConnected() {
		IMarketBillingService market = ZBillingService.marketService;
		if (market == null) {
			return false;
		}

		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", mMethod);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", mService.getPackageName());
		addParams(request);

		try {
			Bundle response = market.sendBillingRequest(request);
			long requestId = response.getLong("REQUEST_ID", -1);
			if (requestId >= 0) {
				ZBillingService.requestsById.put(requestId, this);
			}
			onSent(response);
			return true;
		} catch (RemoteException e) {
			ZBillingService.marketService = null;
			return false;
		}
	}

	void addParams(Bundle request) {
	}

	/** The response code in the store's bundle; a missing one counts as an error. */
	static int responseCode(Bundle response) {
		return ResponseCodes.fromIndex(response.getInt("RESPONSE_CODE", ResponseCodes.RESULT_ERROR));
	}

	/** The store's answer at once: a request it refused gets that code as its response. */
	void onSent(Bundle response) {
		int responseCode = responseCode(response);
		if (responseCode != ResponseCodes.RESULT_OK) {
			responseCodeReceived(responseCode);
		}
	}

	/** The store's answer, from the bundle or from its RESPONSE_CODE broadcast. */
	void responseCodeReceived(int responseCode) {
	}
}

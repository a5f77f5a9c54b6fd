package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for the store's older in-app billing interface (billing version 2), which the store no
 * longer serves and no registry has. It answers unpaid: whatever binder the store hands over, every
 * request is answered as billing unavailable (response code 3), so nothing is sold or restored.
 */
public interface IMarketBillingService {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	class Stub {
		/** Null, as for any interface, when the bind gave no binder. */
		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			return request -> {
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", 3);
				return response;
			};
		}
	}
}

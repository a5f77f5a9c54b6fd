package org.belbevio.WifiManager;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads the purchases in the store's signed answer. The signature must verify with the app's public
 * key, APList.combinedKeyBytes(), the key the newer purchase screen hands its helper, and the answer
 * must carry a nonce that a request of this process sent. A build whose key blocks hold no key
 * refuses every answer.
 */
final class PurchaseParser {
	private static final SecureRandom sRandom = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	private PurchaseParser() {
	}

	static synchronized long newNonce() {
		long nonce = sRandom.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	private static synchronized boolean takeNonce(long nonce) {
		return sKnownNonces.remove(nonce);
	}

	/** The purchases, or null when the answer is refused. */
	static ArrayList parse(String signedData, String signature) {
		if (signedData == null || signature == null || !verify(signedData, signature)) {
			return null;
		}

		try {
			JSONObject answer = new JSONObject(signedData);
			if (!takeNonce(answer.getLong("nonce"))) {
				return null;
			}

			ArrayList purchases = new ArrayList();
			JSONArray orders = answer.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				PurchaseInfo purchase = new PurchaseInfo();
				purchase.purchaseState = order.getInt("purchaseState");
				purchase.productId = order.getString("productId");
				purchase.purchaseTime = order.getLong("purchaseTime");
				purchase.notificationId = order.optString("notificationId", null);
				purchase.payload = order.optString("developerPayload", null);
				purchases.add(purchase);
			}
			return purchases;
		} catch (JSONException e) {
			Log.w("BillingService", "Purchase data: " + e);
			return null;
		}
	}

	private static boolean verify(String signedData, String signature) {
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(APList.combinedKeyBytes())));
			check.update(signedData.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
			Log.w("BillingService", "Purchase signature refused: " + e);
			return false;
		}
	}
}

package org.belbevio.WifiManager;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import java.lang.reflect.Method;

/**
 * The platform's credential store, which holds an enterprise network's certificates. It must be
 * unlocked before such a network can connect. The store is reached through the platform's own
 * android.security.KeyStore; where the platform has none, getInstance returns null and nothing
 * waits for it.
 */
public class KeyStoreHelper {
	private static final String TAG = "KeyStoreHelper";
	private static final String UNLOCK_ACTION = "com.android.credentials.UNLOCK";

	private static KeyStoreHelper sInstance;

	private final Object mKeyStore;
	private final Method mStateMethod;

	private KeyStoreHelper(Object keyStore, Method stateMethod) {
		mKeyStore = keyStore;
		mStateMethod = stateMethod;
	}

	/**
	 * A configuration needs the store when its enterprise part names a CA or a client certificate.
	 */
	public static boolean needsKeyStore(WifiConfiguration config) {
		if (config == null || config.enterpriseConfig == null) {
			return false;
		}
		WifiEnterpriseConfig ec = config.enterpriseConfig;
		return ec.getCaCertificate() != null || ec.getClientCertificate() != null;
	}

	public static synchronized KeyStoreHelper getInstance() {
		if (sInstance == null) {
			try {
				Class<?> cls = Class.forName("android.security.KeyStore");
				Object keyStore = cls.getMethod("getInstance").invoke(null);
				sInstance = new KeyStoreHelper(keyStore, cls.getMethod("state"));
			} catch (Exception ex) {
				CrashLogger.logInfo(TAG, "No credential store: %s", ex);
				return null;
			}
		}
		return sInstance;
	}

	public boolean isUnlocked() {
		try {
			return "UNLOCKED".equals(String.valueOf(mStateMethod.invoke(mKeyStore)));
		} catch (Exception ex) {
			CrashLogger.logWarning(TAG, "Cannot read the credential store state", ex);
			return false;
		}
	}

	/**
	 * Opens the system screen that unlocks the store.
	 */
	public void unlock(Activity activity) {
		try {
			activity.startActivity(new Intent(UNLOCK_ACTION));
		} catch (Exception ex) {
			WifiUtils.showToastText(activity, ex.toString());
		}
	}
}

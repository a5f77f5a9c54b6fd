/*
 * Holds a proxy host, port and exclusion string. canonize replaces null with the shared empty NONE
 * instance, so callers never see null.
 */
package org.belbevio.WifiManager;

import android.text.TextUtils;

public class ProxyConfig {

	public static final ProxyConfig NONE = new ProxyConfig();

	public static ProxyConfig canonize(ProxyConfig config) {
		if (config == null) {
			config = NONE;
		}
		return config;
	}

	public String host;
	public int port;
	public String exclude;

	public boolean isValid() {
		// For example, a set host with port 0 counts as invalid.
		if (!TextUtils.isEmpty(host) && port != 0) {
			return true;
		}
		return false;
	}

	public String toDisplayString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append(host);
		sb.append(" : ");
		sb.append(port);
		return sb.toString();
	}

}

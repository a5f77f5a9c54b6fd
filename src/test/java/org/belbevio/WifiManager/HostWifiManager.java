package org.belbevio.WifiManager;

import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's WifiManager shadow, made to behave as a device does for two calls (registered in
 * robolectric.properties): addNetwork records the calling package as the network's creator, and
 * updateNetwork merges the fields the caller set into the saved network instead of replacing it,
 * and its address, proxy and enterprise parts each only when the update sets that part.
 */
@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {
	@Implementation
	@Override
	protected int addNetwork(WifiConfiguration config) {
		config.creatorName = RuntimeEnvironment.getApplication().getPackageName();
		int id = super.addNetwork(config);
		WifiConfiguration saved = getWifiConfiguration(id);
		if (saved != null) {
			saved.creatorName = config.creatorName;
		}
		return id;
	}

	@Implementation
	@Override
	protected int updateNetwork(WifiConfiguration config) {
		WifiConfiguration saved = config.networkId >= 0 ? getWifiConfiguration(config.networkId) : null;
		if (saved == null) {
			return super.updateNetwork(config);
		}
		WifiConfiguration defaults = new WifiConfiguration();
		try {
			for (Field field : WifiConfiguration.class.getDeclaredFields()) {
				// __robo_data__ is Robolectric's link to the object's shadow, not a field of the network;
				// the address-and-proxy and enterprise parts are merged below.
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
						|| field.getName().startsWith("__robo") || field.getName().equals("mIpConfiguration")
						|| field.getName().equals("enterpriseConfig")) {
					continue;
				}
				field.setAccessible(true);
				Object given = field.get(config);
				if (!Objects.deepEquals(given, field.get(defaults))) {
					field.set(saved, given);
				}
			}
		} catch (IllegalAccessException x) {
			throw new IllegalStateException(x);
		}
		// As a device merges the parts: the address only when assigned, the proxy only when set, the
		// enterprise part only when it names a method.
		if (config.getIpAssignment() != IpConfiguration.IpAssignment.UNASSIGNED) {
			saved.setIpAssignment(config.getIpAssignment());
			saved.setStaticIpConfiguration(config.getStaticIpConfiguration());
		}
		if (config.getProxySettings() != IpConfiguration.ProxySettings.UNASSIGNED) {
			saved.setProxy(config.getProxySettings(), config.getHttpProxy());
		}
		if (config.enterpriseConfig != null && config.enterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.NONE) {
			saved.enterpriseConfig = config.enterpriseConfig;
		}
		return super.updateNetwork(saved);
	}
}

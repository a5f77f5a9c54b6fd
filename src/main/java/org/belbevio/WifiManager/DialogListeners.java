package org.belbevio.WifiManager;

/**
 * Result listeners of the network dialogs. Each dialog hands its result to the listener and stays
 * open; the listener dismisses it once the result is applied.
 */
public interface DialogListeners {
	interface AddNetworkListener {
		void onDlgAddNetwork(DlgAddNetwork dlg, APList.AddRequest request);
	}

	interface AdvAddressListener {
		void OnDlgAdvAddress(DlgAdvAddress dlg, DlgAdvAddress.AddressResult result);
	}

	interface AdvDescriptionListener {
		void OnDlgAdvDescription(DlgAdvDescription dlg, APList.Item item, String value, boolean forBssid);
	}

	interface IconListener {
		void OnDlgAdvIcon(DlgAdvIcon dlg, APList.Item item, int which, boolean forBssid);
	}

	interface PasswordListener {
		void OnDlgAdvPassword(DlgAdvPassword dlg, DlgAdvPassword.PasswordResult result);
	}

	interface ProxyListener {
		void OnDlgAdvProxy(DlgAdvProxy dlg, DlgAdvProxy.ProxyResult result);
	}

	interface NetworkActionListener {
		void OnDlgNetworkAction(DlgNetworkAction dlg, DlgNetworkAction.ActionRequest request);
		void OnDlgNetworkIsReadOnly(DlgNetworkAction dlg, APList.Item item);
	}
}

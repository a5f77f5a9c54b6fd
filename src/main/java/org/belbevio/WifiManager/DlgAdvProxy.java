/*
 * Edits or clears the proxy set for one network. A ProxyConfigController drives the form, and its
 * validity enables the Change button. Change sends the validated ProxyConfig and Clear sends null,
 * each in a ProxyResult to DialogListeners.ProxyListener. Clear is offered only when a proxy is
 * already set.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import org.belbevio.WifiManager.controller.OnValidationListener;
import org.belbevio.WifiManager.controller.ProxyConfigController;
import org.belbevio.WifiManager.controller.ValidationSender;

public class DlgAdvProxy extends DlgNetwork implements DialogInterface.OnClickListener, View.OnClickListener, OnValidationListener {
	public static class ProxyResult {
		APList.Item item;
		ProxyConfig proxyConfig;
	}
	
	private Button mButtonSet;
	private Button mButtonClear;
	private ProxyConfig mItemProxy;
	private ProxyConfigController mProxyConfigController;
	private DialogListeners.ProxyListener mListener;

	public DlgAdvProxy(Context context, Handler removeHandler,
			DialogListeners.ProxyListener listener, APList.Item item, ProxyConfig proxy) {
		super(context, item, R.string.advanced_options_proxy_title, removeHandler, 603);

		mListener = listener;
		mItemProxy = proxy;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// A null proxyConfig tells the listener to remove the proxy.
		if (mButtonClear == v) {
			ProxyResult result = new ProxyResult();
			
			result.item = mItem;
			result.proxyConfig = null;
			
			mListener.OnDlgAdvProxy(this, result);
		}
		else {
			ProxyConfig proxy = mProxyConfigController.validate();
			// An invalid form keeps the dialog open and reports nothing.
			if (proxy == null) {
				return;
			}
			
			ProxyResult result = new ProxyResult();
			
			result.item = mItem;
			result.proxyConfig = proxy;
			
			mListener.OnDlgAdvProxy(this, result);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCancelable(true);
		
		Context context = getContext();
		
    	setButton(BUTTON_POSITIVE, context.getString(R.string.button_change), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        
        // Null and ProxyConfig.NONE both count as no proxy, so in those cases no Clear button is
        // added.
        boolean isUnset = mItemProxy == null || mItemProxy == ProxyConfig.NONE;
        if (!isUnset) {
        	setButton(BUTTON_NEUTRAL, context.getString(R.string.button_clear), this);
        }
        
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.advanced_network_proxy_content, null);
        setView(layout);
        
		super.onCreate(savedInstanceState);
		
		// The stored proxy seeds the form only on first creation; a recreated dialog passes null.
		ProxyConfig proxyInit = savedInstanceState == null ? mItemProxy : null; 
		mProxyConfigController = new ProxyConfigController(layout, this, proxyInit);
		
		mButtonSet = getButton(BUTTON_POSITIVE);
		// Own click listeners on Change and Clear keep AlertDialog from dismissing, so a failed
		// validation can hold the dialog open.
		mButtonSet.setOnClickListener(this);
		
		if (!isUnset) {
			mButtonClear = getButton(BUTTON_NEUTRAL);
			mButtonClear.setOnClickListener(this);
		}
		
		// Sets Change's enabled state from the initial form.
		onValidationChanged(mProxyConfigController);
	}

	@Override
	public void onValidationChanged(ValidationSender sender) {
		// Change is enabled only while the form reports itself valid.
		mButtonSet.setEnabled(sender.isValid());
	}
}

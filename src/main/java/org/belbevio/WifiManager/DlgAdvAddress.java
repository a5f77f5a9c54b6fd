/*
 * Dialog for setting or clearing a static IP address on one access point item, built on
 * DlgNetwork. IPAddressController edits the address and reports validity, which enables or
 * disables the Change button. Change and Clear have their own view click listeners, so tapping
 * either delivers an AddressResult to the listener without the dialog closing itself. Change sends
 * the validated address and Clear sends null, while Cancel dismisses the dialog.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import org.belbevio.WifiManager.controller.IPAddressController;
import org.belbevio.WifiManager.controller.OnValidationListener;
import org.belbevio.WifiManager.controller.ValidationSender;

public class DlgAdvAddress extends DlgNetwork implements DialogInterface.OnClickListener, View.OnClickListener, OnValidationListener {
	private DialogListeners.AdvAddressListener mListener;
	private IPAddress mItemAddress;
	private IPAddressController mAddressController;
	
	private Button mButtonSet;
	private Button mButtonClear;

	/**
	 * A null address means the item's address is to be cleared.
	 */
	public static class AddressResult {
		APList.Item item;
		IPAddress address;
	}
	
	public DlgAdvAddress(Context context, Handler handler, DialogListeners.AdvAddressListener listener, APList.Item item, IPAddress itemAddress) {
		super(context, item, R.string.advanced_options_address_title, handler, 502);
		mListener = listener;
		mItemAddress = itemAddress;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			dismiss();
			break;
		}
	}
	
	@Override
	public void onClick(View view) {
		AddressResult result;
		
		if (mButtonClear == view) {
			result = new AddressResult();
			result.item = mItem;
			result.address = null;
			mListener.OnDlgAdvAddress(this, result);
		}
		else if (mButtonSet == view) {
			// validate returns null for invalid input; in that case nothing is sent and the dialog
			// stays open.
			IPAddress address = mAddressController.validate();
			if (address == null) {
				return;
			}
			
			result = new AddressResult();
			result.item = mItem;
			result.address = address;
			mListener.OnDlgAdvAddress(this, result);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCancelable(true);
		
		// Clear is offered only when an address is present and it is not the shared DYNAMIC
		// instance, compared by identity.
		boolean hasClearButton = (mItemAddress != null && mItemAddress != IPAddress.DYNAMIC);
		
		final Context context = getContext();
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_change), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
		if (hasClearButton) {
			setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.button_clear), this);
		}
		
		final LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.advanced_network_address_content, null);
		setView(view);

        super.onCreate(savedInstanceState);
        
        // The controller is seeded from the item only on a fresh show; when state is being
        // restored it gets null.
        IPAddress initialAddress = (savedInstanceState == null) ? mItemAddress : null;
        mAddressController = new IPAddressController(view, this, initialAddress);
        
        mButtonSet = getButton(DialogInterface.BUTTON_POSITIVE);
        mButtonSet.setOnClickListener(this);

        if (hasClearButton) {
	        mButtonClear = getButton(DialogInterface.BUTTON_NEUTRAL);
	        mButtonClear.setOnClickListener(this);
        }
        // Called once directly, so that the Change button starts enabled or disabled to match the
        // initial address.
        onValidationChanged(mAddressController);
	}

	@Override
	public void onValidationChanged(ValidationSender sender) {
		mButtonSet.setEnabled(sender.isValid());
	}
}

/*
 * Edits the security settings of one network. A SecurityController fills the inflated form from
 * the item's security type and cached configuration, and reports validity changes back to this
 * dialog, which enables or disables Change. Pressing Change hands the item and the controller to
 * DialogListeners.PasswordListener in a PasswordResult, while Cancel dismisses the dialog.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.belbevio.WifiManager.controller.OnValidationListener;
import org.belbevio.WifiManager.controller.SecurityController;
import org.belbevio.WifiManager.controller.ValidationSender;

public class DlgAdvPassword extends DlgNetwork implements DialogInterface.OnClickListener, View.OnClickListener, OnValidationListener {
	/**
	 * Holds the item and the live controller; the listener reads the entered values from the
	 * controller.
	 */
	public static class PasswordResult {
		APList.Item item;
		SecurityController security;
	}
	
	private SecurityController mSecurityController;
	private Button mButtonOk;
	private DialogListeners.PasswordListener mListener;

	public DlgAdvPassword(Context context, Handler removeHandler,
			DialogListeners.PasswordListener listener, APList.Item item) {
		super(context, item, R.string.advanced_options_password_title, removeHandler, 403);

		mListener = listener;
	}
	
	private void validate() {
		if (mButtonOk != null) {
			// With no controller yet there is nothing to check, so OK stays enabled.
			boolean isValid = mSecurityController != null ? mSecurityController.isValid() : true;
			mButtonOk.setEnabled(isValid);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only Cancel is handled here; Change goes to onClick(View).
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// The dialog stays open after this call; closing it is left to the listener.
		PasswordResult result = new PasswordResult();
		
		result.item = mItem;
		result.security = mSecurityController;
		
		mListener.OnDlgAdvPassword(this, result);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCancelable(true);
		
		Context context = getContext();
		
    	setButton(BUTTON_POSITIVE, context.getString(R.string.button_change), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.advanced_network_password_content, null);
        setView(layout);
        
		super.onCreate(savedInstanceState);
		
		// Keeps the keyboard hidden at first and resizes the window when it appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN 
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);			
				
		mSecurityController = new SecurityController(layout, this);
		mSecurityController.setSecurityType(mItem.security);
		mSecurityController.setCurrentValues(mItem.wfcCache);
		
		mButtonOk = getButton(BUTTON_POSITIVE);
		// Replacing the button's own click listener stops AlertDialog from dismissing the dialog
		// on Change.
		mButtonOk.setOnClickListener(this);

        // Sets the first enabled state before any validation event arrives.
        validate();
	}

	@Override
	public void onValidationChanged(ValidationSender sender) {
		validate();
	}
}

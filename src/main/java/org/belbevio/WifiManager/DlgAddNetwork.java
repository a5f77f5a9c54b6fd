/*
 * Form for adding a Wi-Fi network: an SSID, a hidden flag, a security type, and advanced address
 * and proxy settings. validate keeps the Add button enabled only while the SSID is non-empty and
 * both controllers report valid. It reruns on every SSID edit and on every onValidationChanged
 * from the controllers. The Add button has its own view click listener, so tapping it hands an
 * AddRequest to the listener without closing the dialog. Checking the hidden box shows a warning
 * dialog, and onStop closes that warning and posts a message to the handler passed in.
 */
package org.belbevio.WifiManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import org.belbevio.WifiManager.controller.AdvancedSettingsController;
import org.belbevio.WifiManager.controller.OnValidationListener;
import org.belbevio.WifiManager.controller.SecurityController;
import org.belbevio.WifiManager.controller.ValidationSender;

public class DlgAddNetwork 
	extends AlertDialog 
	implements 	DialogInterface.OnClickListener, 
				View.OnClickListener,
				CompoundButton.OnCheckedChangeListener,
				OnValidationListener {
	private DialogListeners.AddNetworkListener mListener;
	private Handler mHandler;
	
    private EditText mSSID;
    private CheckBox mHidden;
	private Spinner mSecuritySpinner;
	
	private Button mAddNetworkButton;
	private Dialog mDlgHiddenWarning;
	
	private SecurityController mSecurityController;
	private AdvancedSettingsController mAdvancedSettingsController;

	/**
	 * The checks short-circuit, so a controller is not asked once an earlier check has failed.
	 */
	private void validate() {
		boolean valid = true;
		
		if (mSSID.length() == 0) {
			valid = false;
		}
		
		if (valid) {
			valid = mSecurityController.isValid();
		}
		if (valid) {
			valid = mAdvancedSettingsController.isValid();
		}
		
		mAddNetworkButton.setEnabled(valid);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only checking the box, not unchecking it, brings up the warning.
		if (mHidden == buttonView && isChecked) {
			Builder builder = new Builder(buttonView.getContext());
			builder.setCancelable(true);
		    // Uses cancel rather than dismiss, so the cancel listener below clears
		    // mDlgHiddenWarning.
		    builder.setNeutralButton(android.R.string.ok, (dialog, which) -> dialog.cancel());
		    builder.setMessage(R.string.hidden_ssid_warning);
		    builder.setCancelable(true);

			mDlgHiddenWarning = builder.create();
			// Clearing the field on cancel lets onStop skip a warning that is already gone.
			mDlgHiddenWarning.setOnCancelListener((dialog) -> mDlgHiddenWarning = null);
			mDlgHiddenWarning.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only Cancel arrives here, because Add's click goes to onClick(View) once its listener is
		// replaced in onCreate.
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			dismiss();
			break;
		}
	}

	@Override
	public void onClick(View view) {
		if (mAddNetworkButton == view) {
			APList.AddRequest request = new APList.AddRequest();
			request.ssid = mSSID.getText().toString();
			request.hidden = mHidden.isChecked();
			// The controller itself is handed over, so the receiver reads the controller's current
			// state when it handles the request.
			request.securityController = mSecurityController;
			request.address = mAdvancedSettingsController.getIPAddress();
			request.proxyConfig = mAdvancedSettingsController.getProxyConfig();
			// The listener receives this dialog along with the request, and the dialog stays open
			// until something dismisses it.
			mListener.onDlgAddNetwork(this, request);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.apaction_dialog_add, null);
		
		setView(view);
		setTitle(R.string.add_network_title);
		setCancelable(true);
		
		final Context context = getContext();
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_add_network), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
		
		// Buttons exist only after super.onCreate has built the AlertDialog layout, so the
		// getButton calls come after it.
		super.onCreate(savedInstanceState);
		
		// Start with the keyboard hidden, resize the dialog when it shows
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
		mAddNetworkButton = getButton(DialogInterface.BUTTON_POSITIVE);
		// Starts disabled because the SSID field is still empty.
		mAddNetworkButton.setEnabled(false);
		// Replacing the button's view listener bypasses AlertDialog's default click handling,
		// which would dismiss the dialog.
		mAddNetworkButton.setOnClickListener(this);
        
        mSSID = (EditText) findViewById(R.id.edit_ssid);
		mSSID.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				validate();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mHidden = (CheckBox) findViewById(R.id.button_hidden_network);
		
		mSecuritySpinner = (Spinner) findViewById(R.id.spinner_security);
		mSecuritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSecurityController.setSecurityType(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}

		});
		// Selecting index 0 here, and setting type 0 on the controller below, start the spinner
		// and the form at the same security type.
		mSecuritySpinner.setSelection(0);

		// Both controllers receive this dialog as their OnValidationListener, so any change they
		// report reruns validate.
		mSecurityController = new SecurityController(view, this);
		mSecurityController.setSecurityType(0);
		
		mAdvancedSettingsController = new AdvancedSettingsController(view, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The checked-change listener is attached only once the dialog has started.
		mHidden.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mDlgHiddenWarning != null) {
			mDlgHiddenWarning.dismiss();
			mDlgHiddenWarning = null;
		}
		// Sent each time the dialog stops, after any open warning is closed.
		mHandler.sendMessage(Message.obtain(mHandler, 4660, 102, 0));
	}

	@Override
	public void onValidationChanged(ValidationSender sender) {
		validate();
	}

	public DlgAddNetwork(Context context, Handler handler, DialogListeners.AddNetworkListener listener) {
		super(context);
		mHandler = handler;
		mListener = listener;
	}
	
}

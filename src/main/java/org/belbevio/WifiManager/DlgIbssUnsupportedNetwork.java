/*
 * Warns that an ad-hoc network is not supported and offers a check box to stop the warning. The
 * single Close button records the box's state. When the dialog stops it sends one message carrying
 * that choice to the handler. The base class's removal message is off because the three-argument
 * DlgNetwork constructor is used.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class DlgIbssUnsupportedNetwork extends DlgNetwork implements DialogInterface.OnClickListener {
	/**
	 * Close occupies the positive button slot.
	 */
	private static final int BUTTON_CANCEL = DialogInterface.BUTTON_POSITIVE;
	private boolean mAdHocMessageDisable;
	private Handler mHandler;
	private CheckBox mDisableAdhocWarningCheckbox;

	public DlgIbssUnsupportedNetwork(Context context, Handler removeHandler, APList.Item item) {
		super(context, item, R.string.ap_actions_caption);
		mHandler = removeHandler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mDisableAdhocWarningCheckbox != null && mDisableAdhocWarningCheckbox.isChecked()) {
			// Only a Close click records the box, so leaving with Back keeps the flag false.
			mAdHocMessageDisable = true;
		}
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCancelable(true);

		setButton(BUTTON_CANCEL, getContext().getString(R.string.close), this);

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.unsupported_network_warning_content, null);
		setView(layout);

		super.onCreate(savedInstanceState);

		TextView msgview = (TextView) findViewById(R.id.unsupported_network_msg);
		TextView linkview = (TextView) findViewById(R.id.unsupported_network_link);
		msgview.setText(R.string.adhoc_network_msg);

		linkview.setVisibility(View.VISIBLE);
		mDisableAdhocWarningCheckbox = (CheckBox) findViewById(R.id.adhoc_disable_message_button);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// arg2 is 1 when the user asked to disable the warning and 0 otherwise; the what value
		// matches the one DlgNetwork sends.
		mHandler.sendMessage(Message.obtain(mHandler, 4660, 703, mAdHocMessageDisable ? 1 : 0));
	}
}

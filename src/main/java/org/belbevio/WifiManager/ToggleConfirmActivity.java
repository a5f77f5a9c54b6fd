/*
 * Short-lived confirmation dialog that shows a message and, when OK is tapped, broadcasts the
 * intent it was given and closes. Without a tap it closes itself after three seconds through a
 * delayed handler message, and it also closes whenever it is paused. If either extra is missing it
 * finishes at once.
 */
package org.belbevio.WifiManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ToggleConfirmActivity extends Activity implements Handler.Callback, View.OnClickListener {
	public static String EXTRA_CONFIRMED_INTENT = "ConfirmedIntent";
	public static String EXTRA_MESSAGE = "Message";
	
	/**
	 * Milliseconds before the auto-close message fires.
	 */
	private static final int FINISH_DELAY = 3000;
	private static final int FINISH_MSG_WHAT = 0;
	
	private Intent mOriginalIntent;
	
	private Handler mHandler;
	private Button mButtonOk;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case FINISH_MSG_WHAT:
			finish();
			return true;
		}
		
        return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			sendBroadcast(mOriginalIntent);
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		mOriginalIntent = intent.getParcelableExtra(EXTRA_CONFIRMED_INTENT);
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		if (mOriginalIntent == null || TextUtils.isEmpty(message)) {
			finish();
			return;
		}
		
		setContentView(R.layout.toggle_confirm_activity);
		
		// Builds the title, a colon, a newline, then the caller's message.
		String fullMessage = getString(R.string.widget_toggle_confirm_title)
				.concat(":\n")
				.concat(message);
		
		TextView messageView = (TextView) findViewById(R.id.toggle_message);
		messageView.setText(fullMessage);
		
		mButtonOk = (Button) findViewById(R.id.button_ok);
		mButtonOk.setOnClickListener(this);

		mHandler = new Handler(this);
		mHandler.sendEmptyMessageDelayed(FINISH_MSG_WHAT, FINISH_DELAY);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// mHandler is null when onCreate returned early for missing extras. Removing the pending
		// message keeps it from firing after pause.
		if (mHandler != null) {
			mHandler.removeMessages(FINISH_MSG_WHAT);
		}
		
		if (!isFinishing()) {
			finish();
		}
	}
}

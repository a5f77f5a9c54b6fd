package org.belbevio.WifiManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The Help button of the older purchase screen's dialogs: opens the help page.
 */
final class LearnMoreListener implements DialogInterface.OnClickListener {
	private final Activity mActivity;
	private final Uri mUri;

	LearnMoreListener(Activity activity, Uri uri) {
		mActivity = activity;
		mUri = uri;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, mUri));
	}
}

/*
 * Shows an informational text, formatted with a details link and the app name, and offers to open
 * the system Wi-Fi settings screen. Settings launches that screen in a new task, a failed launch
 * becomes a toast, and every button dismisses the dialog.
 */
package org.belbevio.WifiManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DlgMarshOwnNetworks extends AlertDialog implements DialogInterface.OnClickListener {
	private static final String DETAILS_URL = "http://developer.android.com/about/versions/marshmallow/android-6.0-changes.html#behavior-network";
	
	public DlgMarshOwnNetworks(Context context) {
		super(context);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			final Context context = getContext();
			
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// NEW_TASK lets the launch work from a non-activity context; RESET_TASK_IF_NEEDED
			// resets an existing settings task when it is brought forward.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			try {
				context.startActivity(intent);
			}
			catch (Exception ex) {
				WifiUtils.showToastText(context, ex.toString());
			}
		}
		
		dialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.marsh_dialog_title);
		setCancelable(true);

		Context context = getContext();
		
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.alert_marsh_own_networks_content, null);
		setView(layout);
		
		TextView smallText = (TextView) layout.findViewById(R.id.alert_small_text);
		// The format arguments are the details link first, then the app name.
		smallText.setText(context.getString(R.string.marsh_dialog_own_networks_info, DETAILS_URL, context.getString(R.string.app_name)));
		
		setButton(BUTTON_POSITIVE, context.getString(R.string.menu_settings), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.ok), this);
        // View and buttons must be set before AlertDialog builds its content here.
        super.onCreate(savedInstanceState);
	}
}

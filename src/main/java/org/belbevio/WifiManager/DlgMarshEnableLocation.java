/*
 * Tells the user about location and offers to open the system location settings. The explanatory
 * text is formatted with a details link. Settings opens the location source settings screen, OK
 * only closes, and both dismiss the dialog.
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

public class DlgMarshEnableLocation extends AlertDialog implements DialogInterface.OnClickListener {
	private static final String DETAILS_URL = "https://issuetracker.google.com/issues/37060483";
	
	public DlgMarshEnableLocation(Context context) {
		super(context);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			final Context context = getContext();
			
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// Marks the settings screen to be cleared from the task when that task is next reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			
			try {
				context.startActivity(intent);
			}
			catch (Exception ex) {
				// A failed launch, such as no activity handling the action, is shown as a toast
				// instead of crashing.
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
		View layout = inflater.inflate(R.layout.alert_marsh_location_content, null);
		
		TextView smallText = (TextView) layout.findViewById(R.id.alert_small_text);
		// The details link fills the string resource's format argument.
		smallText.setText(context.getString(R.string.marsh_dialog_location_info, DETAILS_URL));
		
		setView(layout);		
		setButton(BUTTON_POSITIVE, context.getString(R.string.menu_settings), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.ok), this);
		// Title, view and buttons are set before AlertDialog builds its content here.
		super.onCreate(savedInstanceState);
	}
}

/*
 * About dialog whose single text view shows the app name with a build label, followed by two
 * descriptive strings separated by a blank line; its OK button dismisses it.
 */
package org.belbevio.WifiManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DlgAbout extends AlertDialog implements DialogInterface.OnClickListener {

	public DlgAbout(Context context) {
		super(context);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Context context = getContext();

		setTitle(R.string.menu_about);
		
		StringBuilder sb = new StringBuilder(context.getString(R.string.app_name))
			.append(" ")
			.append("4.3.0-230-morgan")
			.append("\n")
			.append(context.getString(R.string.about_1))
			.append("\n")
			.append("\n")
			.append(context.getString(R.string.widget_config_about));

		setCancelable(true);
		
		final LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.about_content, null);
		
		((TextView) view.findViewById(R.id.about_1)).setText(sb);
		
		// The view and the button are set before super.onCreate, because AlertDialog builds its
		// layout from them there.
		setView(view);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		super.onCreate(savedInstanceState);
	}

}

/*
 * Shows a given text under a title resource in a cancelable dialog whose single Close button
 * dismisses it.
 */
package org.belbevio.WifiManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DlgTextFile extends AlertDialog {

    private final int mTitleResId;
    private final CharSequence mContent;

    public DlgTextFile(Context context, int titleResId,
                       CharSequence content) {
        super(context);
        mTitleResId = titleResId;
        mContent = content;
    }

    private void onButtonClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(mTitleResId);
        setCancelable(true);

        // The button and the view are set before super.onCreate, because AlertDialog builds its
        // content from them there.
        setButton(DialogInterface.BUTTON_POSITIVE,
                getContext().getString(R.string.close),
                (dialog, which) -> onButtonClick(dialog, which));

        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.alert_small_text_content, null);

        TextView tv = (TextView) v.findViewById(R.id.alert_small_text);
        tv.setText(mContent);

        setView(v);

        super.onCreate(savedInstanceState);
    }
}

package org.belbevio.WifiManager;

import android.content.DialogInterface;

/**
 * Passes the dialog and the clicked button id unchanged to the activity's first handler.
 */
final class EnableDialogFirstListener implements DialogInterface.OnClickListener {
    private final WifiControlActivity activity;

    EnableDialogFirstListener(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.onEnableWifiConfirmed(dialog, id);
    }
}

/*
 * Forwards dialog clicks to the given IntegerListPreference's own onClick.
 */
package org.belbevio.WifiManager;

import android.content.DialogInterface;

final class PreferenceDialogClickListener implements DialogInterface.OnClickListener {
    private final IntegerListPreference preference;

    PreferenceDialogClickListener(IntegerListPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        preference.onClick(dialog, which);
    }
}

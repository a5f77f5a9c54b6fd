/*
 * Forwards preference changes to PrefsActivity.onPrefBestNetworkChange, whose boolean result
 * decides whether the preference system accepts and stores the new value.
 */
package org.belbevio.WifiManager;

import android.preference.Preference;

/*package*/ final class BestNetworkChangeListener implements Preference.OnPreferenceChangeListener {
    private final PrefsActivity prefsActivity;

/*package*/ BestNetworkChangeListener(final PrefsActivity prefsActivity) {
        this.prefsActivity = prefsActivity;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        return this.prefsActivity.onPrefBestNetworkChange(preference, newValue);
    }
}

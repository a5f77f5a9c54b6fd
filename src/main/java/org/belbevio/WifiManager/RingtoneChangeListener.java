/*
 * Passes each preference change to the PrefsActivity given at construction and returns its
 * onPrefRingtoneChange result, which decides whether the new value is kept.
 */
package org.belbevio.WifiManager;

import android.preference.Preference;

final class RingtoneChangeListener implements Preference.OnPreferenceChangeListener {
	private final PrefsActivity activity;
	
	RingtoneChangeListener(PrefsActivity activity) {
		this.activity = activity;
	}

	
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		return activity.onPrefRingtoneChange(preference, value);
	}

}

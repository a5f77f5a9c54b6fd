package org.belbevio.WifiManager.best;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.belbevio.WifiManager.R;
import org.belbevio.WifiManager.WifiUtils;

/**
 * Best-network settings. Opened alone it shows its own screen; PrefsActivity sets the full
 * settings screen, which holds the same best-network entries, from its constructor.
 */
public class BestPrefsActivity extends PreferenceActivity {
	private int mPrefsResourceId = R.xml.best_network_prefs;
	private BestNetworkSwitcher.SummaryListener mPrefsHandler;

	protected void setPrefsResourceId(int prefsResourceId) {
		mPrefsResourceId = prefsResourceId;
	}

	/**
	 * Joins the switching checkbox to the switcher, so the receiver and the alarm follow it.
	 */
	protected boolean onPrefSwitchingChange(Preference preference, Object newValue) {
		if (newValue instanceof Boolean) {
			BestNetworkSwitcher.getInstance(this).setEnabled(((Boolean) newValue).booleanValue());
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WifiUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		// Every reader uses this file, not the default one, so it is set before loading.
		getPreferenceManager().setSharedPreferencesName("org.belbevio.WifiControl.Prefs");
		addPreferencesFromResource(mPrefsResourceId);

		final PreferenceScreen scr = getPreferenceScreen();
		mPrefsHandler = BestNetworkSwitcher.createPrefsHandler(this, scr);
		scr.findPreference("bestNetworkSwitching").setOnPreferenceChangeListener(this::onPrefSwitchingChange);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The priority list is edited in its own activity, so its summary is refreshed on return.
		mPrefsHandler.refreshSummary();
	}
}

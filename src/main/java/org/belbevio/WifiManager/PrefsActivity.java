/*
 * Runs the app's settings screen, using the preference XML that the constructor hands to the base
 * class. onCreate looks up the preference rows by key, hooks up change and click listeners, and
 * creates a WidgetToggle for each home-screen widget, which turns that widget's provider component
 * on or off. onResume registers the activity as a shared-preference listener and refreshes the
 * summaries. onPause unregisters it, so summaries and the debug log rows are only refreshed while
 * the screen is in the foreground. The Best Network switch is vetoed while location is off. The
 * regex exclusion row is kept or removed depending on the outcome of a premium check.
 */
package org.belbevio.WifiManager;

import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.File;

import org.belbevio.WifiManager.compat.LocationChecker;
import org.belbevio.WifiManager.best.BestNetworkWidget;
import org.belbevio.WifiManager.best.BestPrefsActivity;

public class PrefsActivity extends BestPrefsActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Intent extra key. When it is true and the premium check succeeds, the regex exclusion dialog
	 * opens as soon as the screen is created.
	 */
	public static final String EXTRA_SHOW_EXCLUDE_BY_REGEX = "ShowExcludeByRegEx";

	/**
	 * These rows are assigned in onCreate and dereferenced without null checks in onResume and
	 * onSharedPreferenceChanged, so every key looked up must exist in the preference XML.
	 */
	private IntegerListPreference mPrefControlSignal;
	private IntegerListPreference mPrefAutoInterval;
	private IntegerListPreference mPrefTheme;
	private CheckBoxPreference mPrefPureBlack;
	private IntegerListPreference mPref24GHzChannels;
	private IntegerListPreference mPref5GHzChannels;
	private CheckBoxPreference mPrefPlaySoundOpenNetworksOnOff;
	private RingtonePreference mPrefPlaySoundOpenNetworksRingtone;
	private CheckBoxPreference mPrefDebugLogEnable;
	private Preference mPrefDebugLogReset;
	private LocationChecker mLocationChecker;

	/**
	 * Registers the preference XML with the base class. The constructor runs before onCreate, so
	 * the id is already set when the screen is built.
	 */
	public PrefsActivity() {
		super.setPrefsResourceId(R.xml.prefs);
	}

	/**
	 * Called when the enable checkbox's stored value changes. It reinitialises CrashLogger with
	 * the application context and then refreshes both log rows so they reflect the new setting.
	 */
	private void onChangeDebugLogFileEnable() {
		CrashLogger.init(getApplication());
		updateDebugLog();
	}

	/**
	 * After CrashLogger.reset(true), the rows are refreshed so the reset row shows the new size or
	 * becomes disabled if the file is gone.
	 */
	private void onClickDebugLogReset() {
		CrashLogger.reset(true);
		updateDebugLog();
	}

	/**
	 * Updates the summary from the incoming value before it is saved. Returning true lets the
	 * ringtone choice be stored.
	 */
	boolean onPrefRingtoneChange(Preference preference, Object newValue) {
		updateRingtone(newValue);
		return true;
	}

	/**
	 * Returning false rejects the change, so switching Best Network on while location is off
	 * leaves the checkbox unchecked. Switching it off, or any non-Boolean value, skips the check
	 * and goes to the inherited onPrefSwitchingChange.
	 */
	boolean onPrefBestNetworkChange(Preference preference, Object newValue) {
		if (newValue instanceof Boolean) {
			boolean enable = ((Boolean) newValue).booleanValue();

			if (enable && mLocationChecker != null && mLocationChecker.isLocationOff()) {
				return false;
			}
		}
		return onPrefSwitchingChange(preference, newValue);
	}

	/**
	 * The enable row is usable only when CrashLogger supplies a log file, and its summary shows
	 * that file's name. The reset row is usable only when that file exists on disk, and its
	 * summary shows the size, for example 2048 bytes formatted by Formatter.formatFileSize.
	 */
	private void updateDebugLog() {
		File log = CrashLogger.getLogFile(this);

		if (log != null) {
			mPrefDebugLogEnable.setEnabled(true);
			mPrefDebugLogEnable.setSummary(log.getName());
		}
		else {
			mPrefDebugLogEnable.setEnabled(false);
			mPrefDebugLogEnable.setSummary(null);
		}

		if (log != null && log.exists()) {
			long size = log.length();

			mPrefDebugLogReset.setEnabled(true);
			mPrefDebugLogReset.setSummary(getString(R.string.pref_log_file_reset_current_size,
					Formatter.formatFileSize(this, size)));
		}
		else {
			mPrefDebugLogReset.setEnabled(false);
			mPrefDebugLogReset.setSummary(null);
		}
	}

	/**
	 * A null, non-String or empty value shows "---" and unchecks the open-network sound switch,
	 * since there is no sound to play. Otherwise the value is parsed as a URI and the ringtone's
	 * title is shown.
	 */
	private void updateRingtone(Object newValue) {
		String text = (newValue instanceof String ? (String) newValue : null);

		if (TextUtils.isEmpty(text)) {
			text = "---";
			mPrefPlaySoundOpenNetworksOnOff.setChecked(false);
		}
		else {
			Uri uri = Uri.parse(text);
			// The placeholder is set again here so that a URI RingtoneManager cannot resolve still
			// shows "---" instead of the raw URI text.
			text = "---";

			if (uri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
				if (ringtone != null) {
					text = ringtone.getTitle(this);
				}
			}
		}

		mPrefPlaySoundOpenNetworksRingtone.setSummary(text);
	}

	private void updateTheme() {
		// Pure black can only be changed when the theme value is 1.
		mPrefPureBlack.setEnabled(mPrefTheme.getIntValue() == 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final PreferenceManager prefMan = getPreferenceManager();
		final PreferenceScreen scr = getPreferenceScreen();

		// The keys must match the preference XML. The casts throw ClassCastException if a row
		// there is of a different type.
		mPrefControlSignal = (IntegerListPreference) scr.findPreference("managerSignalTypeNew");
		mPrefAutoInterval = (IntegerListPreference) scr.findPreference("managerAutoIntervalNew");
		mPrefTheme = (IntegerListPreference) scr.findPreference("managerThemeNew");
		mPrefPureBlack = (CheckBoxPreference) scr.findPreference("managerPureBlack");
		mPref24GHzChannels = (IntegerListPreference) scr.findPreference("managerChannelRangeTwoFour");
		mPref5GHzChannels = (IntegerListPreference) scr.findPreference("managerChannelRangeFive");

		mPrefPlaySoundOpenNetworksOnOff = (CheckBoxPreference) scr
				.findPreference("managerPlaySoundOpenNetworksOnOff");
		mPrefPlaySoundOpenNetworksRingtone = (RingtonePreference) scr
				.findPreference("managerPlaySoundOpenNetworksRingtone");

		mPrefPlaySoundOpenNetworksRingtone.setOnPreferenceChangeListener(this::onPrefRingtoneChange);

		// A change listener only fires on later changes, so the stored ringtone value is read here
		// to give the row its first summary.
		SharedPreferences prefs = prefMan.getSharedPreferences();
		if (prefs != null) {
			updateRingtone(prefs.getString("managerPlaySoundOpenNetworksRingtone", null));
		}

		// Widgets
		new WidgetToggle(this, "prefWidgetTether", WifiTetherWidget.class);
		// Each toggle is kept alive only as its checkbox's change listener, so the instances are
		// not stored in fields.
		new WidgetToggle(this, "prefWidgetBest", BestNetworkWidget.class);
		new WidgetToggle(this, "prefWidget1x1", WifiWidget_1x1.class);
		new WidgetToggle(this, "prefWidget2x1", WifiWidget_2x1.class);
		new WidgetToggle(this, "prefWidget3x1", WifiWidget_3x1.class);
		new WidgetToggle(this, "prefWidget4x1", WifiWidget_4x1.class);

		final Intent intent = getIntent();
		// The regex row may be missing from the screen. When it is present, onFailure removes it,
		// and onSuccess opens its dialog only if the intent asked for it.
		final RegexPreference regexPref = (RegexPreference) findPreference("managerExcludeByRegex");
		
		if (regexPref != null) {
			APList.checkPremium (this, new ActionCallback() {
				@Override
				public void onSuccess() {
					if (intent != null && intent.getBooleanExtra(EXTRA_SHOW_EXCLUDE_BY_REGEX, false)) {
						regexPref.showDialog(null);
					}
				}

				@Override
				public void onFailure() {
					final PreferenceScreen _scr = getPreferenceScreen();
					if (_scr != null) {
						_scr.removePreference(regexPref);
					}
				}
			});
		}

		// Needed to check if location is turned on when enabling Best Network

		this.mLocationChecker = LocationChecker.create(this);

		((CheckBoxPreference) findPreference("bestNetworkSwitching"))
				.setOnPreferenceChangeListener(this::onPrefBestNetworkChange);

		// These fields must be set here, because onResume calls updateDebugLog right after
		// onCreate and dereferences them.
		this.mPrefDebugLogEnable = (CheckBoxPreference) findPreference("prefDebugLogFileEnable");
		this.mPrefDebugLogReset = findPreference("prefDebugLogFileReset");

		// Returning true marks the click as handled.
		this.mPrefDebugLogReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				onClickDebugLogReset();
				return true;
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();

		PreferenceScreen scr = getPreferenceScreen();
		// Stops summary updates while paused. The registration in onResume restores them, so the
		// two calls must stay paired.
		scr.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		if (mLocationChecker != null) {
			mLocationChecker.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		final PreferenceScreen scr = getPreferenceScreen();
		// Values may have changed while the screen was paused, so every summary and dependent
		// state is recomputed after registering.
		scr.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		mPrefControlSignal.setSummary(mPrefControlSignal.getValueSummary());
		mPrefAutoInterval.setSummary(mPrefAutoInterval.getValueSummary());
		mPrefTheme.setSummary(mPrefTheme.getValueSummary());
		mPref5GHzChannels.setSummary(mPref5GHzChannels.getValueSummary());
		mPref24GHzChannels.setSummary(mPref24GHzChannels.getValueSummary());

		updateDebugLog();
		updateTheme();
	}

	/**
	 * Refreshes only the row whose key changed. A theme change also re-evaluates whether pure
	 * black is editable, and keys not listed here are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		switch (key) {
		case "managerSignalTypeNew":
			mPrefControlSignal.setSummary(mPrefControlSignal.getValueSummary());
			break;
		case "managerAutoIntervalNew":
			mPrefAutoInterval.setSummary(mPrefAutoInterval.getValueSummary());
			break;
		case "managerThemeNew":
			mPrefTheme.setSummary(mPrefTheme.getValueSummary());
			updateTheme();
			break;
		case "managerChannelRangeFive":
			mPref5GHzChannels.setSummary(mPref5GHzChannels.getValueSummary());
			break;
		case "managerChannelRangeTwoFour":
			mPref24GHzChannels.setSummary(mPref24GHzChannels.getValueSummary());
			break;
		case "prefDebugLogFileEnable":
			onChangeDebugLogFileEnable();
			break;
		}
	}

	/**
	 * Ties a checkbox to whether a widget provider component is enabled in the package manager, so
	 * unchecking hides that widget from the widget picker.
	 */
	static class WidgetToggle implements Preference.OnPreferenceChangeListener {
		PreferenceActivity activity;
		PackageManager packageManager;
		ComponentName componentName;
		CheckBoxPreference widgetCheckBox;

		WidgetToggle(PreferenceActivity activity, String key,
				Class<? extends AppWidgetProvider> widgetClass) {
			this.activity = activity;
			this.packageManager = activity.getApplicationContext().getPackageManager();
			componentName = new ComponentName(activity, widgetClass);

			int enabledState = packageManager.getComponentEnabledSetting(componentName);
			// DEFAULT counts as enabled, so a widget whose state has never been set shows as
			// checked.
			boolean enabled = (enabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || enabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

			widgetCheckBox = (CheckBoxPreference) this.activity.findPreference(key);
			widgetCheckBox.setChecked(enabled);
			widgetCheckBox.setOnPreferenceChangeListener(this);
		}

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Checked restores the DEFAULT state instead of forcing ENABLED, and unchecked
			// disables the component. DONT_KILL_APP keeps the running process alive, and the toast
			// tells the user a restart is needed.
			int enabledState = (((Boolean) newValue).booleanValue() ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			packageManager.setComponentEnabledSetting(componentName, enabledState,
					PackageManager.DONT_KILL_APP);
			Toast.makeText(activity, R.string.pref_widget_restart, Toast.LENGTH_LONG).show();
			return true;
		}
	}
}

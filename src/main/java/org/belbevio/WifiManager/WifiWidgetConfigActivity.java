/*
 * Collects widget options on a configuration screen, copies them into a prefs object that the
 * subclass supplies through makeWidgetPrefs, saves them for the widget id taken from the launching
 * intent, redraws that widget and returns the id with RESULT_OK. Subclasses must call the
 * setEnable methods before super.onCreate, because onCreate reads those flags to decide which
 * optional views to look up and show. Views that were not looked up stay null, and createWidget
 * then uses 0 or false for their settings.
 */
package org.belbevio.WifiManager;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public abstract class WifiWidgetConfigActivity extends Activity {
	
	/**
	 * Multiplier from seek-bar progress to alpha, so progress 8 gives 128.
	 */
	private static final int ALPHA_SCALE = 0x10;

	private boolean mIsPremium;
	/**
	 * These flags are read only in onCreate, so changing them later does not change which views
	 * are shown.
	 */
	private boolean mEnable2in1Options = false;
	private boolean mEnableLargeOptions = true;
	private boolean mEnableBlueIconOptions = false;
	
	private CheckBox mCheckTwoInOne;
	
	private TextView mSignalLabel;
	private Spinner mSpinnerSignal;
	private CheckBox mCheckShowDescription;

	private StyleSpinner mSpinnerStyle;
	
	private CheckBox mCheckLabel;
	
	private TextView mAlphaLabel;
	private SeekBar mAlphaSeekBar;

	public abstract WifiWidgetBase makeWidgetPrefs();
	
	protected void setEnable2in1Options(boolean enable) {
		mEnable2in1Options = enable;
	}
	
	protected void setEnableBlueIconOptions(boolean enable) {
		mEnableBlueIconOptions = enable;
	}
	
	protected void setEnableLargeOptions(boolean enable) {
		mEnableLargeOptions = enable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.appwidget_config_activity);
		
		TextView title = (TextView) findViewById(R.id.widget_config_title);
		title.setText(getTitle());

		// Find the widget id from the intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Without extras the id stays INVALID_APPWIDGET_ID and is saved and returned with that
		// value.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		Button b = (Button) findViewById(R.id.button_create);
		b.setOnClickListener(v -> createWidget());

		// Only a successful check sets mIsPremium; on failure it keeps its default of false.
		APList.checkPremium(this, new ActionCallback() {
			
			@Override
			public void onSuccess() {
				mIsPremium = true;
			}
			
			@Override
			public void onFailure() {
			}
		});
		
		// Create the spinners
		mSpinnerStyle = (StyleSpinner) findViewById(R.id.widget_style_spinner);
		// The style list is built from whatever mIsPremium holds at this point.
		mSpinnerStyle.setStyleMode(
			true,
			mIsPremium,
			mEnableBlueIconOptions);
		
		mSpinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A non-premium user who picks the purchase entry is sent to the billing screen,
				// and this activity closes without creating a widget.
				if (!mIsPremium && mSpinnerStyle.isPurchasePromoItem(position)) {
					Context context = parent.getContext();
					Intent intent = new Intent(context, ZBillingActivityV3.class);
					
					startActivity(intent);
					finish();
				}
				else {
					// The label checkbox is enabled only for style values 0 and 3; for example,
					// style 4 disables it.
					int style = mSpinnerStyle.getValueAt(position);
					mCheckLabel.setEnabled(
							(style == 0)	||
							(style == 3));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if (mEnable2in1Options) {
			mCheckTwoInOne = (CheckBox) findViewById(R.id.check_2in1);
			mCheckTwoInOne.setVisibility(View.VISIBLE);
		}

		if (mEnableLargeOptions) {
			mSignalLabel = (TextView) findViewById(R.id.widget_level_title);
			mSignalLabel.setVisibility(View.VISIBLE);
			
			mSpinnerSignal = (Spinner) findViewById(R.id.widget_level_spinner);
			mSpinnerSignal.setVisibility(View.VISIBLE);
			
			mCheckShowDescription = (CheckBox) findViewById(R.id.check_show_description);
			mCheckShowDescription.setVisibility(View.VISIBLE);
		}

		mCheckLabel = (CheckBox) findViewById(R.id.check_show_label);
		
		mAlphaLabel = (TextView) findViewById(R.id.widget_alpha_label);
		mAlphaSeekBar = (SeekBar) findViewById(R.id.widget_alpha_seek);
		mAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateAlphaValue(progress);
			}
		});
		// Sets the label once for the starting position, since the listener only fires on later
		// changes.
		updateAlphaValue(mAlphaSeekBar.getProgress());
	}

	void createWidget() {
		WifiWidgetBase prefs = makeWidgetPrefs();
		
		// Each option is read from its view; missing views give signal 0 and false flags.
		prefs.showLabel = mCheckLabel.isChecked();
		prefs.signal = (mSpinnerSignal != null ? mSpinnerSignal.getSelectedItemPosition() : 0);
		prefs.showDescription = (mCheckShowDescription == null ? false : mCheckShowDescription.isChecked());
		prefs.twoInOne = (mCheckTwoInOne == null ? false : mCheckTwoInOne.isChecked());
		prefs.style = mSpinnerStyle.getSelectedValue();
		if (mAlphaSeekBar != null) {
			// Progress times 16, clamped to 0..255; progress 16 gives 256, which is stored as 255.
			prefs.alpha = mAlphaSeekBar.getProgress() * ALPHA_SCALE;
			if (prefs.alpha < 0)
				prefs.alpha = 0;
			else if (prefs.alpha > 255)
				prefs.alpha = 255;
		}

		// Settings are stored under mAppWidgetId, and the same prefs object is then used to redraw
		// that widget.
		prefs.savePrefs(this, mAppWidgetId);
		
		WifiWidgetProvider.updateWidgets(
			this,
			prefs,
			mAppWidgetId);

		// Since we're a configuration activity, return the widget id to
		// the app widget manager
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
	/**
	 * Shows alpha as a percent of 256: progress times 16 is clamped to 0..256 and scaled with
	 * integer division, so progress 8 shows 50 and progress 1 shows 6. This cap is 256 while
	 * createWidget caps at 255, so a full bar shows 100 but saves 255.
	 */
	private void updateAlphaValue(int progress) {
		int alpha = progress * ALPHA_SCALE;
		
		if (alpha < 0)
			alpha = 0;
		else if (alpha > 256)
			alpha = 256;
		
		alpha = alpha * 100 / 256;
		
		mAlphaLabel.setText(
			getString(R.string.widget_alpha_title, alpha));
	}

	/*
	 * Id of the widget being configured
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
}

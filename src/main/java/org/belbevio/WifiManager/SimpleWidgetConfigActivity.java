/*
 * Base screen for configuring a simple home-screen widget. onCreate reads the widget id from the
 * launching intent and wires the style spinner, the label and 2-in-1 check boxes, an alpha control
 * and the create button. The create button calls createWidget, which copies those controls into
 * the prefs object a subclass supplies and saves it under the widget id. It then lets the subclass
 * run a first update and returns RESULT_OK with the id. Subclasses choose which styles appear and
 * can stop setup early through checkIsSupported.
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
import android.widget.TextView;

import org.belbevio.WifiManager.controller.AlphaController;

public abstract class SimpleWidgetConfigActivity extends Activity {
	private int mAppWidgetId;

	private CheckBox mCheckLabel;

	private CheckBox mCheckTwoInOne;

	private AlphaController mAlphaController;

	private StyleSpinner mSpinnerStyle;
	private boolean mIsPremium;

	protected abstract boolean shouldEnableBlueIconsStyle();

	protected abstract boolean shouldEnableLegacyStyle();

	protected abstract WidgetPrefs makeWidgetPrefs();
	
	protected abstract void postInitialUpdate(int appWidgetId);
	
	protected boolean checkIsSupported() {
		return true;
	}

	/**
	 * Reads mCheckLabel, mSpinnerStyle and mAlphaController without null checks, so it relies on
	 * onCreate having finished setup. Prefs are saved before postInitialUpdate, so the initial
	 * update runs after the widget's settings exist.
	 */
	void createWidget() {
		WidgetPrefs prefs = makeWidgetPrefs();

		prefs.showLabel = mCheckLabel.isChecked();
		prefs.twoInOne = mCheckTwoInOne != null && mCheckTwoInOne.isChecked();
		prefs.style = mSpinnerStyle.getSelectedValue();
		prefs.alpha = mAlphaController.getAlphaValue();
		prefs.saveWidgetPrefs(this, mAppWidgetId);

		postInitialUpdate(mAppWidgetId);

		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.simple_widget_config_activity);
		
		((TextView) findViewById(R.id.widget_config_title)).setText(getTitle());
		
		// Starts at 0. If extras exist, the id comes from EXTRA_APPWIDGET_ID, falling back to
		// INVALID_APPWIDGET_ID when that key is missing.
		mAppWidgetId = 0;

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// When unsupported, setup stops here, leaving the create button unwired and the style,
		// label and alpha controls unset.
		if (!checkIsSupported()) {
			return;
		}

		Button buttonCreate = (Button) findViewById(R.id.button_create);
		buttonCreate.setOnClickListener(v -> createWidget());

		// mIsPremium starts false, and only onSuccess sets it. setStyleMode below reads it at that
		// moment, so premium styles are listed only if onSuccess has already run by then.
		APList.checkPremium(this, new ActionCallback() {
			@Override
			public void onSuccess() {
				mIsPremium = true;
			}

			@Override
			public void onFailure() {
			}
		});

		boolean enableLegacy = shouldEnableLegacyStyle();
		boolean enableBlueIcons = shouldEnableBlueIconsStyle();

		mSpinnerStyle = (StyleSpinner) findViewById(R.id.widget_style_spinner);
		mSpinnerStyle.setStyleMode(enableLegacy, mIsPremium, enableBlueIcons);
		mSpinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A non-premium pick of the promo entry opens the billing screen and closes this
				// one without creating a widget.
				if (!mIsPremium && mSpinnerStyle.isPurchasePromoItem(position)) {
					Context context = parent.getContext();
					Intent intent = new Intent(context, ZBillingActivityV3.class);
					startActivity(intent);
					finish();
				} else {
					int style = mSpinnerStyle.getValueAt(position);
					// The label option only applies to the legacy styles (0 and 3)
					mCheckLabel.setEnabled(
							style == 0 || style == 3);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mCheckTwoInOne = (CheckBox) findViewById(R.id.check_2in1);
		mCheckTwoInOne.setVisibility(View.VISIBLE);

		mCheckLabel = (CheckBox) findViewById(R.id.check_show_label);
		// Without legacy styles the label box is hidden, but createWidget still reads its checked
		// state.
		if (!enableLegacy) {
			mCheckLabel.setVisibility(View.GONE);
		}

		mAlphaController = AlphaController.attach(this);
	}
}

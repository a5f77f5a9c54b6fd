/*
 * Shows the premium upgrade screen and drives an in-app purchase through IabHelper. onCreate
 * builds the feature list, binds the views and starts helper setup. The setup callback queries the
 * inventory, and that result, purchase results and button clicks all move the screen through the
 * STATE_* values via updateUIState. updateUIState toggles the views and records restored, refunded
 * or completed purchases through APList.savePurchaseState. A purchase goes out with a fresh random
 * payload, and the result comes back through onActivityResult to the helper and then to
 * onIabPurchaseFinished. The pending request id and payload survive recreation through the
 * saved-instance bundle. onDestroy disposes the helper and sets it to null, and every async
 * callback checks for null and stops if so.
 */
package org.belbevio.WifiManager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ZBillingActivityV3 extends Activity implements
		View.OnClickListener,
		IabHelper.OnPurchaseFinishedListener,
		IabHelper.OnQueryInventoryFinishedListener {
	private static final String TAG = "ZBillingActivityNew";
	private static boolean LOG;

	private static final String PREMIUM_SKU = "prem";

	private static final int REQUEST_PURCHASE = 1;
	private static final String KEY_PENDING_REQUEST_ID = "pendingRequestId";
	private static final String KEY_PENDING_DEVELOPER_PAYLOAD = "pendingDeveloperPayload";

	private static final int DIALOG_CONNECT_ERROR_ID = 1;
	private static final int DIALOG_CONNECT_BILLING_NOT_SUPPORTED_ID = 2;

	private IabHelper mHelper;

	private int mPendingRequestId;
	private String mPendingDeveloperPayload;

	private TransitionHelper mTransitionHelper;

	private Button mLearnMoreButton;
	private ViewGroup mStateGroup;
	private TextView mStateText;
	private ProgressBar mStateProgress;
	private TextView mBuySafety;
	private Button mBuyButton;
	private ViewGroup mBuyGroupBottom;
	private Button mCloseButton;
	private String mBuyPrice;
	/**
	 * Holds the last state passed to updateUIState; onClick reads it to ignore buy taps while a
	 * purchase is pending.
	 */
	private int mUIState;

	private static final int STATE_CONNECTING = 0;
	private static final int STATE_CONNECT_ERROR = 1;
	private static final int STATE_INITIAL_QUERY = 2;
	private static final int STATE_NOT_PURCHASED = 10;
	private static final int STATE_PURCHASE_PENDING = 11;
	private static final int STATE_PURCHASE_ERROR = 12;
	private static final int STATE_PURCHASE_DONE = 13;
	private static final int STATE_RESTORED = 20;
	private static final int STATE_REFUNDED = 21;

	// Premium features listed on the screen
	private static final int[] FEATURE_STRINGS = new int[] {
			R.string.billing_feature_no_ads,
			R.string.billing_feature_themes,
			R.string.billing_feature_widget,
			R.string.billing_feature_advanced,
			R.string.billing_feature_backup
	};

	/**
	 * create returns the KitKat-and-later subclass that animates layout changes; on older devices
	 * this base class makes beginTransition a no-op.
	 */
	static class TransitionHelper {
		static TransitionHelper create() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				return new DelayedTransitionHelper();
			} else {
				return new TransitionHelper();
			}
		}

		void beginTransition(ViewGroup root) {
			// Default implementation does nothing
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	static class DelayedTransitionHelper extends TransitionHelper {
		@Override
		void beginTransition(ViewGroup root) {
			TransitionManager.beginDelayedTransition(root);
		}
	}

	/**
	 * Below 500dp of screen height, for example 480dp, the buy group moves into the top container
	 * and the empty bottom container is hidden; at 500dp or more it moves back. The parent checks
	 * make repeated calls harmless, which matters because adding a view that already has a parent
	 * throws.
	 */
	private void adjustLayoutForScreenHeight(Configuration config) {
		ViewGroup bottomContainer = (ViewGroup) findViewById(R.id.billing_group_bottom_container);
		ViewGroup topContainer = (ViewGroup) findViewById(R.id.billing_group_top_container);

		ViewParent parent = mBuyGroupBottom.getParent();

		if (config.screenHeightDp < 500) {
			if (parent == bottomContainer) {
				bottomContainer.removeView(mBuyGroupBottom);
				topContainer.addView(mBuyGroupBottom, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				bottomContainer.setVisibility(View.GONE);
			}
		} else {
			if (parent == topContainer) {
				topContainer.removeView(mBuyGroupBottom);
				bottomContainer.addView(mBuyGroupBottom, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				bottomContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	private void complain(String message) {
		CrashLogger.logInfo(TAG, "**** Error: %s", message);
	}

	/**
	 * The dialog cannot be cancelled by back or an outside touch. OK only dismisses it, and the
	 * negative button hands off to BillingHelpListener.
	 */
	private Dialog createDialog(int titleResId, int messageResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleResId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageResId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.billing_learn_more_help, new BillingHelpListener(this));

		return builder.create();
	}

	/**
	 * 64 random bytes encode to an 88-character Base64 string with no line breaks; onClick stores
	 * it as the pending payload.
	 */
	private String generateDeveloperPayload() {
		byte[] buf = new byte[64];

		Random random = new SecureRandom();
		random.nextBytes(buf);

		return android.util.Base64.encodeToString(buf, android.util.Base64.NO_WRAP);
	}

	void startWebActivity(int urlResId) {
		final Uri uri = Uri.parse(getString(urlResId));
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		int flags = 0;
		flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
		flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;

		intent.addFlags(flags);

		// Any failure to start the activity, such as no app handling the URL, shows the exception
		// text as a toast instead of crashing.
		try {
			startActivity(intent);
		} catch (Exception x) {
			Toast.makeText(this, x.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the buy label followed by ": " and the price; while mBuyPrice is null or empty, only
	 * the label is shown.
	 */
	private void updateBuyButtonWithPrice() {
		StringBuilder sb = new StringBuilder(getString(R.string.billing_buy));
		if (!TextUtils.isEmpty(mBuyPrice)) {
			sb.append(": ").append(mBuyPrice);
		}
		mBuyButton.setText(sb);
	}

	private void updateUIState(int newState) {
		// The transition runs only once the view is attached to a window; during onCreate it has
		// no window token yet, so the first state is applied without animation.
		if (mBuyGroupBottom.getWindowToken() != null) {
			mTransitionHelper.beginTransition(mBuyGroupBottom);
		}

		mUIState = newState;
		switch (newState) {
		case STATE_CONNECTING:
		case STATE_INITIAL_QUERY:
			mLearnMoreButton.setEnabled(false);
			mStateText.setText(R.string.billing_restoring_transactions);
			mStateText.setVisibility(View.VISIBLE);
			mStateProgress.setVisibility(View.VISIBLE);
			mBuySafety.setVisibility(View.GONE);
			mBuyButton.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.GONE);
			break;
		case STATE_CONNECT_ERROR:
			mLearnMoreButton.setEnabled(true);
			mStateText.setVisibility(View.GONE);
			mStateProgress.setVisibility(View.GONE);
			mBuySafety.setVisibility(View.GONE);
			mBuyButton.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.GONE);
			break;
		case STATE_NOT_PURCHASED:
			mLearnMoreButton.setEnabled(true);
			mStateText.setVisibility(View.GONE);
			mStateProgress.setVisibility(View.GONE);
			mBuySafety.setVisibility(View.VISIBLE);
			mBuyButton.setVisibility(View.VISIBLE);
			updateBuyButtonWithPrice();
			mCloseButton.setVisibility(View.GONE);
			break;
		case STATE_PURCHASE_PENDING:
			mLearnMoreButton.setEnabled(false);
			mStateText.setVisibility(View.GONE);
			mStateProgress.setVisibility(View.VISIBLE);
			mBuySafety.setVisibility(View.GONE);
			mBuyButton.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.GONE);
			break;
		case STATE_PURCHASE_ERROR:
			mLearnMoreButton.setEnabled(true);
			mStateText.setText(R.string.billing_state_sent_error);
			mStateText.setVisibility(View.VISIBLE);
			mStateProgress.setVisibility(View.GONE);
			mBuySafety.setVisibility(View.VISIBLE);
			mBuyButton.setVisibility(View.VISIBLE);
			updateBuyButtonWithPrice();
			mCloseButton.setVisibility(View.GONE);
			break;
		case STATE_PURCHASE_DONE:
			mLearnMoreButton.setEnabled(true);
			mStateText.setText(R.string.billing_state_purchased);
			mStateText.setVisibility(View.VISIBLE);
			mStateProgress.setVisibility(View.GONE);
			mBuySafety.setVisibility(View.GONE);
			mBuyButton.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.VISIBLE);
			break;
		case STATE_RESTORED:
		case STATE_REFUNDED:
			mLearnMoreButton.setEnabled(true);
			mStateText.setText((newState == STATE_RESTORED) ? R.string.billing_state_restored
					: R.string.billing_state_refunded);
			mStateText.setVisibility(View.VISIBLE);
			mStateProgress.setVisibility(View.GONE);
			mBuySafety.setVisibility(View.GONE);
			mBuyButton.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.VISIBLE);
			break;
		}

		// Completed and restored purchases are saved as 0 and refunds as 2, the same values the
		// inventory query reports.
		if (newState == STATE_REFUNDED || newState == STATE_RESTORED || newState == STATE_PURCHASE_DONE) {
			APList.savePurchaseState(this,
					PREMIUM_SKU,
					(newState == STATE_REFUNDED) ? 2 : 0);
		}

		// This must run after the switch, because the state group's visibility is derived from the
		// visibility the switch just gave its text and progress children.
		if (mStateProgress.getVisibility() == View.VISIBLE
				|| mStateText.getVisibility() == View.VISIBLE) {
			mStateGroup.setVisibility(View.VISIBLE);
		} else {
			mStateGroup.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (LOG) {
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		}

		if (mHelper != null) {
			// Results are passed to the helper only for the pending request id, which onCreate
			// restores from the saved state after recreation. The superclass sees a result only
			// when there is no helper.
			if (requestCode == mPendingRequestId) {
				mHelper.prepareRequest("inapp", mPendingRequestId, this);

				if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
					if (LOG) {
						Log.d(TAG, "onActivityResult handled by IABUtil.");
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.billing_buy_button:
			// The pending state is set first, so a second tap before the flow returns does
			// nothing.
			if (mUIState != STATE_PURCHASE_PENDING) {
				updateUIState(STATE_PURCHASE_PENDING);

				// The request id and payload are stored before the flow starts so that
				// onActivityResult can match the result and onSaveInstanceState can keep both.
				mPendingRequestId = REQUEST_PURCHASE;
				mPendingDeveloperPayload = generateDeveloperPayload();

				mHelper.launchPurchaseFlow(
						this,
						PREMIUM_SKU,
						mPendingRequestId,
						this,
						mPendingDeveloperPayload);
			}
			break;

		case R.id.billing_close_button:
			finish();
			break;

		case R.id.billing_learn_more_prem_button:
			startWebActivity(R.string.billing_learn_more_prem_url);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustLayoutForScreenHeight(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.billing_main_new);

		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup featureContainer = (ViewGroup) findViewById(R.id.billing_text_premium_feature_container);

		for (int featureId : FEATURE_STRINGS) {
			View item = inflater.inflate(R.layout.billing_feature_item, featureContainer, false);
			((TextView) item.findViewById(R.id.billing_feature_item_text)).setText(featureId);
			featureContainer.addView(item);
		}

		mLearnMoreButton = (Button) findViewById(R.id.billing_learn_more_prem_button);
		mStateGroup = (ViewGroup) findViewById(R.id.billing_state_group);
		mStateText = (TextView) findViewById(R.id.billing_state_text);
		mStateProgress = (ProgressBar) findViewById(R.id.billing_state_wheel);
		mBuySafety = (TextView) findViewById(R.id.billing_buy_safety);
		mBuyButton = (Button) findViewById(R.id.billing_buy_button);
		mCloseButton = (Button) findViewById(R.id.billing_close_button);
		mBuyGroupBottom = (ViewGroup) findViewById(R.id.billing_group_bottom);
		mTransitionHelper = TransitionHelper.create();

		mLearnMoreButton.setOnClickListener(this);
		mBuyButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);

		// The layout is adjusted once for the current configuration here; onConfigurationChanged
		// repeats it on later changes.
		adjustLayoutForScreenHeight(getResources().getConfiguration());

		updateUIState(STATE_CONNECTING);

		// This restores what onSaveInstanceState wrote, so a purchase result that arrives after
		// recreation still matches mPendingRequestId.
		if (savedInstanceState != null) {
			mPendingRequestId = savedInstanceState.getInt(KEY_PENDING_REQUEST_ID, 0);
			mPendingDeveloperPayload = savedInstanceState.getString(KEY_PENDING_DEVELOPER_PAYLOAD, null);
		}

		// Create the helper
		if (LOG) {
			Log.d(TAG, "Creating IAB helper.");
		}
		mHelper = new IabHelper(this, APList.combinedKeyBytes());

		// enable debug logging
		mHelper.enableDebugLogging(true);

		// Start setup; the listener is called once setup completes.
		if (LOG) {
			Log.d(TAG, "Starting setup.");
		}
		mHelper.startSetup(result -> {
			if (LOG) {
				Log.d(TAG, "Setup finished.");
			}

			// On setup failure the inventory is never queried, so the screen stays in the
			// connect-error state with the cannot-connect dialog shown.
			if (!result.isSuccess()) {
				complain("Problem setting up in-app billing: " + result);
				updateUIState(STATE_CONNECT_ERROR);
				showDialog(DIALOG_CONNECT_ERROR_ID);
				return;
			}

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Ok, IAB is all set up. We can perform a query.
			updateUIState(STATE_INITIAL_QUERY);
			if (LOG) {
				Log.d(TAG, "Setup successful. Querying inventory.");
			}

			List<String> skuList = new ArrayList<String>();
			skuList.add(PREMIUM_SKU);
			mHelper.queryInventoryAsync(true, skuList, ZBillingActivityV3.this);
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Both ids produce the same non-cancelable dialog layout from createDialog with different
		// title and message text; any other id returns null.
		case DIALOG_CONNECT_ERROR_ID:
			return createDialog(R.string.billing_cannot_connect_title,
					R.string.billing_cannot_connect_message);
		case DIALOG_CONNECT_BILLING_NOT_SUPPORTED_ID:
			return createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (LOG) {
			Log.d(TAG, "Destroying helper.");
		}
		// Setting the helper to null tells any callback that arrives later to return immediately.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (LOG) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
		}

		// if we were disposed of in the meantime, quit.
		if (mHelper == null) return;

		if (result.isFailure()) {
			complain("Error purchasing: " + result);

			// Response -1005 returns the screen to the buyable state, response 7 is shown as
			// restored, and any other failure shows the error text with the buy button visible
			// again.
			switch (result.getResponse()) {
			case -1005:
				updateUIState(STATE_NOT_PURCHASED);
				break;
			case 7:
				updateUIState(STATE_RESTORED);
				break;
			default:
				updateUIState(STATE_PURCHASE_ERROR);
				break;
			}

			return;
		}
		if (!verifyDeveloperPayload(purchase)) {
			complain("Error purchasing. Authenticity verification failed.");
			updateUIState(STATE_PURCHASE_ERROR);
			return;
		}

		if (LOG) {
			Log.d(TAG, "Purchase successful.");
		}

		if (LOG) {
			Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
		}
		updateUIState(STATE_PURCHASE_DONE);
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (LOG) {
			Log.d(TAG, "Query inventory finished.");
		}

		// Have we been disposed of in the meantime? If so, quit.
		if (mHelper == null) return;

		// Is it a failure?
		if (result.isFailure()) {
			complain("Failed to query inventory: " + result);
			updateUIState(STATE_NOT_PURCHASED);
			return;
		}

		if (LOG) {
			Log.d(TAG, "Query inventory was successful.");
		}

		// Do we have the premium upgrade?
		int purchaseState = 100;
		if (inventory != null) {
			Purchase purchase = inventory.getPurchase(PREMIUM_SKU);

			if (purchase != null && verifyDeveloperPayload(purchase)) {
				purchaseState = purchase.getPurchaseState();
				if (LOG) {
					Log.d(TAG, "Purchase state: " + purchaseState);
				}
			}
		}

		// 0 = purchased, 2 = refunded
		boolean isPremium = (purchaseState == 0) || (purchaseState == 2);

		if (isPremium) {
			if (purchaseState != 2) {
				updateUIState(STATE_RESTORED);
			} else {
				updateUIState(STATE_REFUNDED);
			}
		} else {
			// The price is reset before the lookup, so a missing SkuDetails leaves the button with
			// only its label.
			mBuyPrice = null;
			if (inventory != null) {
				SkuDetails skuDetails = inventory.getSkuDetails(PREMIUM_SKU);
				if (skuDetails != null) {
					mBuyPrice = skuDetails.getPrice();
				}
			}

			updateUIState(STATE_NOT_PURCHASED);
		}

		if (LOG) {
			Log.d(TAG, "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));
		}

		if (LOG) {
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These pair with the reads in onCreate; the payload may be null when no purchase was
		// started.
		outState.putInt(KEY_PENDING_REQUEST_ID, mPendingRequestId);
		outState.putString(KEY_PENDING_DEVELOPER_PAYLOAD, mPendingDeveloperPayload);
	}

	/**
	 * Payload verification is not implemented; every purchase is accepted.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}
}

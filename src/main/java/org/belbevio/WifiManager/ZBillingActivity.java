/*
 * Shows the premium upgrade screen and drives the in-app purchase through a ZBillingService
 * attached to this activity. onCreate fills the premium text, creates the service and a
 * PurchaseObserver tied to a Handler on the main thread, and keeps the buy button disabled until
 * showPurchaseState enables it. The observer is registered in onCreate and onStart and
 * unregistered in onStop, and the service is shut down in onDestroy. mCalledRestoreHistory
 * survives configuration changes through onRetainNonConfigurationInstance, so restoreDatabase
 * requests the transaction restore only once.
 */
package org.belbevio.WifiManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class ZBillingActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "ZBillingActivity";

    /**
     * Ids passed to showDialog and resolved in onCreateDialog; any other id yields a null dialog.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    private ZBillingService mBillingService;
    private PurchaseObserver mPurchaseObserver;
    private Handler mHandler;

    private Button mBuyButton;
    private Button mLearnMorePremButton;

    private ViewGroup mPurchaseStateGroup;
    private TextView mPurchaseStateText;
    private ProgressBar mPurchaseStateWheel;

    /**
     * Set once restoreTransactions has been requested, and carried across screen rotation so a
     * recreated activity does not request it again.
     */
    private boolean mCalledRestoreHistory;


    /**
     * Called when this activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_main);

        {
            TextView v = (TextView) findViewById(R.id.billing_text_premium);
            String s = WifiUtils.readRawText(this, R.raw.premium_base).toString();

            // Below Honeycomb, the IP settings section is appended after the base premium text
            // before the HTML is parsed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                s = s.concat(WifiUtils.readRawText(this, R.raw.premium_ip_settings).toString());
            }

            v.setText(Html.fromHtml(s));
        }

        mHandler = new Handler();
        mPurchaseObserver = new PurchaseObserver(this, mHandler);
        mBillingService = new ZBillingService();
        mBillingService.attachContext(this);

        mBuyButton = (Button) findViewById(R.id.billing_buy_button);
        // Stays disabled until showPurchaseState reaches a state that allows buying.
        mBuyButton.setEnabled(false);
        mBuyButton.setOnClickListener(this);

        mLearnMorePremButton = (Button) findViewById(R.id.billing_learn_more_prem_button);
        mLearnMorePremButton.setOnClickListener(this);

        mPurchaseStateGroup = (ViewGroup) findViewById(R.id.billing_state_group);
        mPurchaseStateText = (TextView) findViewById(R.id.billing_state_text);
        mPurchaseStateWheel = (ProgressBar) findViewById(R.id.billing_state_wheel);

        // Get data that was saved across screen flips
        final Object data = getLastNonConfigurationInstance();

        // Only a Boolean retained by onRetainNonConfigurationInstance restores the flag; on a
        // fresh start it stays false.
        if (data != null && (data instanceof Boolean))
        {
            mCalledRestoreHistory = ((Boolean) data).booleanValue();
        }

        // Register the observer for purchase updates
        PurchaseObservers.register(mPurchaseObserver);

        // isBillingSupported is true when the check request was sent. On failure the
        // cannot-connect dialog is shown only on first creation, so a rotation does not show it
        // again.
        if (!mBillingService.isBillingSupported())
        {
            if (savedInstanceState == null)
            {
                showDialog(DIALOG_CANNOT_CONNECT_ID);
            }
        }
    }


    /**
     * Keeps the restore flag across configuration changes such as
     * rotating the screen.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return new Boolean(mCalledRestoreHistory);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Registration is repeated here because onStop unregisters, so the observer gets purchase
        // updates only while the activity is started.
        PurchaseObservers.register(mPurchaseObserver);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        PurchaseObservers.unregister();
    }


    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Unbinding and stopping the service here ends the billing connection along with the
        // activity.
        mBillingService.shutdown();
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;

        switch (id)
        {
            case DIALOG_CANNOT_CONNECT_ID:
                dlg = createDialog(
                    R.string.billing_cannot_connect_title,
                    R.string.billing_cannot_connect_message);
                break;

            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dlg = createDialog(
                    R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message);
                break;
        }

        return dlg;
    }


    /**
     * Shows the state text, with the spinner only when wait is true, and uses the same text as the
     * window title.
     */
    final void showPurchaseStateString(int resid, boolean wait)
    {
        mPurchaseStateGroup.setVisibility(View.VISIBLE);
        mPurchaseStateText.setText(resid);
        mPurchaseStateText.setVisibility(View.VISIBLE);
        mPurchaseStateWheel.setVisibility(wait ? View.VISIBLE : View.GONE);

        setTitle(resid);
    }


    private Dialog createDialog(int titleId, int messageId)
    {
        // Placeholders in the help URL are filled from the default locale before the Learn more
        // button gets the link.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.billing_help_url));
        Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.billing_learn_more_help, new LearnMoreListener(this, helpUri));

        return builder.create();
    }


    private String replaceLanguageAndRegion(String s)
    {
         // Substitute language and or region if present in string
        if (s.contains("%lang%") || s.contains("%region%"))
        {
            // For example, with a default locale of en_US, %lang% becomes en and %region% becomes
            // us; a string with neither placeholder is returned unchanged.
            Locale locale = Locale.getDefault();

            s = s.replace("%lang%", locale.getLanguage().toLowerCase());
            s = s.replace("%region%", locale.getCountry().toLowerCase());
        }

        return s;
    }


    final void restoreDatabase()
    {
        // Purchase state is cleared on every call, but the restore request and its toast happen
        // only while the retained flag is still false.
        APList.clearPurchaseState(this);

        if (!mCalledRestoreHistory)
        {
            mBillingService.restoreTransactions();
            Toast.makeText(this, R.string.billing_restoring_transactions, Toast.LENGTH_SHORT).show();
            mCalledRestoreHistory = true;
        }
    }


    final void initializeOwnedItems()
    {
        final int state = APList.premiumLevel(this);
        showPurchaseState(state);
    }


    /**
     * States 0 and 2 show purchased or refunded and hide the button. 101 shows sent with the
     * spinner and hides it. 1 shows the cancel text and falls through to enable buying. Any other
     * value enables buying without changing the shown text.
     */
    final void showPurchaseState(int state)
    {
        boolean enableBuy = false;

        switch (state)
        {
            case 0:
                showPurchaseStateString(R.string.billing_state_purchased, false);
                break;

            case 2:
                showPurchaseStateString(R.string.billing_state_refunded, false);
                break;

            case 101:
                showPurchaseStateString(R.string.billing_state_sent_ok, true);
                break;

            case 1:
                showPurchaseStateString(R.string.billing_state_sent_cancel, false);
                // fall through: buying is possible again

            default:
                enableBuy = true;
                break;
        }

        if (enableBuy)
        {
            mBuyButton.setEnabled(true);
            mBuyButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mBuyButton.setEnabled(false);
            mBuyButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v)
    {
        if (v == mBuyButton)
        {
            // requestPurchase returns false when the request could not be sent; the screen then
            // shows the not-supported text and dialog and leaves the button unchanged.
            if (!mBillingService.requestPurchase("prem"))
            {
                showPurchaseStateString(R.string.billing_state_not_supported, false);
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }
        else if (v == mLearnMorePremButton)
        {
            String url = getString(R.string.billing_learn_more_prem_url);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }
}

package org.belbevio.WifiManager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Service wrapper around the Market in-app billing service.
 */
public class ZBillingService extends Service implements ServiceConnection
{
    /** The service connection to the remote MarketBillingService. */
    static IMarketBillingService marketService;

    /** The list of requests that can be invoked with connecting to the MarketBillingService. */
    static LinkedList<BillingRequest> pendingRequests = new LinkedList<>();

    /** The list of requests that have been sent for which we're awaiting a response. */
    static HashMap<Long, BillingRequest> requestsById = new HashMap<>();


    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding to this service yields no interface. Work arrives only through onStart intents.
        return null;
    }


    /**
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("org.belbevio.example.dungeons.CONFIRM_NOTIFICATION".equals(action))
            {
                // The confirmation carries startId so the service can be stopped once that start
                // has been handled.
                String[] notifyIds = intent.getStringArrayExtra("notification_id");
                this.confirmNotifications(startId, notifyIds);
            }
            else if ("org.belbevio.example.dungeons.GET_PURCHASE_INFORMATION".equals(action))
            {
                String notifyId = intent.getStringExtra("notification_id");
                // The single id is wrapped in an array to match the form the request takes.
                String[] notifyIds =
                { notifyId };
                new PurchaseInfoRequest(this, startId, notifyIds).run(this);
            }
            else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
            {
                String signedData = intent.getStringExtra("inapp_signed_data");
                String signature = intent.getStringExtra("inapp_signature");

                // A null result means nothing is reported to observers and nothing is confirmed.
                ArrayList purchases = PurchaseParser.parse(signedData, signature);

                if (purchases != null)
                {
                    ArrayList notifyList = new ArrayList();

                    for (int i = 0; i < purchases.size(); i++)
                    {
                        PurchaseInfo purchase = (PurchaseInfo) purchases.get(i);

                        if (purchase.notificationId != null)
                        {
                            // Only purchases with a notification id are confirmed, but observers
                            // still hear about every purchase.
                            notifyList.add(purchase.notificationId);
                        }

                        PurchaseObservers.purchaseStateChanged(
                                this.getApplicationContext(),
                                purchase.purchaseState,
                                purchase.productId,
                                purchase.purchaseTime,
                                purchase.payload);
                    }

                    // No confirm request is sent when no purchase carried a notification id.
                    if (!notifyList.isEmpty())
                    {
                        String[] notifyIds = (String[]) notifyList.toArray(new String[notifyList.size()]);
                        this.confirmNotifications(startId, notifyIds);
                    }
                }
            }
            else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
            {
                long requestId =
                        intent.getLongExtra("request_id", -1);
                // A missing response code defaults to index 6, which is then mapped through
                // ResponseCodes.
                int responseCodeIndex =
                        intent.getIntExtra("response_code", ResponseCodes.RESULT_ERROR);

                int response = ResponseCodes.fromIndex(responseCodeIndex);
                BillingRequest request = requestsById.get(requestId);

                if (request != null)
                {
                    request.responseCodeReceived(response);
                }

                // The entry is removed even when no request matched, so each response is handled
                // at most once.
                requestsById.remove(requestId);
            }
        }
    }


    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        Log.i("BillingService", "onDestroy");
        super.onDestroy();
    }


    /**
     * Binds to the MarketBillingService and returns true if the bind succeeded.
     *
     * @return true if the bind succeeded; false otherwise
     */
    final boolean bindMarketService()
    {
        try
        {
            // A failed bind and a SecurityException both end in false, and the caller decides what
            // to do next.
            // The store serves this action; from Android 5 on, a service intent must name its package.
            Intent i = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");

            if (!this.bindService(i, this,
                    Context.BIND_AUTO_CREATE))
            {
                Log.e("BillingService", "Could not bind to service.");
            }
            else
            {
                return true;
            }
        }
        catch (SecurityException e)
        {
            Log.e("BillingService", "Security exception: " + e);
        }

        return false;
    }


    /**
     * Checks if in-app billing is supported.
     *
     * @return true if the check request was sent successfully
     */
    public final boolean isBillingSupported()
    {
        return new CheckBillingRequest(this).run(this);
    }


    /**
     * Requests a purchase for the given product ID.
     *
     * @param productId
     * @return true if the request was sent successfully; false otherwise.
     */
    public final boolean requestPurchase(String productId)
    {
        return new PurchaseRequest(this, productId).run(this);
    }


    /**
     * Requests transaction information for all managed items.
     *
     * @return true if the request was sent successfully; false otherwise.
     */
    public final boolean restoreTransactions()
    {
        return new RestoreRequest(this).run(this);
    }


    /**
     * Confirms receipt of the given list of notifications.
     *
     * @param startId The service start ID that must be sent in as a means of
     *            accounting for the service calls.
     * @param notifyIds the IDs of the notifications to confirm
     * @return true if the request was sent successfully; false otherwise.
     */
    private boolean confirmNotifications(int startId, String[] notifyIds)
    {
        return new ConfirmRequest(this, startId, notifyIds).run(this);
    }


    /**
     * The ServiceConnection implementation
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        marketService = IMarketBillingService.Stub.asInterface(service);

        // Tracks the highest start id among completed requests. stopSelf with that id stops the
        // service only if no later start has arrived.
        int lastId = -1;

        for (;;)
        {
            // peek, not poll: a request leaves the queue only after it has run, so a lost
            // connection keeps it queued.
            BillingRequest request = pendingRequests.peek();

            if (request == null)
            {
                break;
            }

            if (!request.runIfConnected())
            {
                // connection lost, bind again and keep the remaining requests
                bindMarketService();
                return;
            }

            pendingRequests.remove();

            if (lastId < request.getStartId())
            {
                lastId = request.getStartId();
            }
        }

        // When no completed request had a non-negative start id, the service is left running.
        if (lastId >= 0)
        {
            stopSelf(lastId);
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Log.w("BillingService", "Billing service disconnected");
        // Cleared here, and set again by onServiceConnected on the next successful bind.
        marketService = null;
    }


    /**
     * Sets the ZBillingService's base context. This is a separate step
     * from the constructor so that ZBillingService objects can be
     * instantiated outside of a UI (context) element.
     *
     * @param context
     */
    public final void attachContext(Context context)
    {
        attachBaseContext(context);
    }


    /** Unbinds from the MarketBillingService. */
    public final void shutdown()
    {
        try
        {
            this.unbindService(this);
        }
        catch (IllegalArgumentException e)
        {
            // This might happen if the service was not bound
        }

        Log.w("BillingService", "Calling stop");
        // Stops the service by its own class, which covers an instance started through intents.
        this.stopService(new Intent(this, this.getClass()));
    }
}

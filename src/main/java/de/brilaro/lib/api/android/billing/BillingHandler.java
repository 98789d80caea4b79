package de.brilaro.lib.api.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the interface layer of the Billing Service to an observer. The
 * code in this class is executed in the thread of the billing service (in most
 * cases in a thread different to the Activities thread). There should never be
 * any UI specific code! Use the callback onPurchaseStateChange to work on the UI.
 *
 */

public class BillingHandler {
    /**
     * Logging tag.
     */
    private static final String TAG = "ResponseHandler";
    /**
     * The PurchaseObserver is used to get callbacks when the billing service sends
     * messages to this application.
     */
    private static PurchaseObserver sPurchaseObserver;

    /**
     * Registers the specified purchase observer to receive purchase state
     * updates.
     *
     * @param observer the purchase observer to register
     */
    public static synchronized void register(PurchaseObserver observer) {
        // Only one observer is held at a time; registering replaces any previous observer without
        // notice.
        sPurchaseObserver = observer;
    }

    /**
     * Unregisters the purchase observer that was previously
     * registered using
     * {@link #register(PurchaseObserver)}.
     *
     * @param observer the purchase observer to unregister
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        // The argument is ignored, so unregistering any observer clears whichever one is currently
        // registered.
        sPurchaseObserver = null;
    }

    /**
     * Notifies the registered purchase observer of the response to a
     * billing supported check.
     *
     * @param supported true if billing is supported and false if not
     * @param itemType  the checked item type
     */
    public static void checkBillingSupportedResponse(boolean supported, String itemType) {
        // This read is not synchronized, so an observer cleared concurrently by unregister may
        // still be called once.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported, itemType);
        }
    }

    /**
     * Start PendingIntent which represents the buy page. Does nothing but logging
     * if no observer is registered or no activity is given.
     *
     * @param buyPageIntent a PendingIntent which opens the buy page
     * @param intent        an intent containing a request id and possibly an in-app billing
     *                      payload
     */
    public static void buyPageIntentResponse(Activity activity, PendingIntent buyPageIntent,
                                             Intent intent) {
        // Without an observer there is nothing to launch the buy page, and the request is dropped
        // silently apart from the log entry.
        if (sPurchaseObserver == null || activity == null) {
            Log.d(TAG, "UI is not running");
            return;
        }
        sPurchaseObserver.startBuyPageActivity(activity, buyPageIntent, intent);
    }

    /**
     * Updates the purchase in the database and notifies the registered purchase
     * observer about the purchase state change. Runs on a new thread.
     *
     * @param ctx              the Context
     * @param db               the database which should be updated
     * @param purchaseState    the new purchase state
     * @param productId        the purchased product
     * @param orderId          the order id
     * @param purchaseTime     the purchase time
     * @param developerPayload the developer payload
     */
    public static void purchaseResponse(final Context ctx, final PurchaseDatabase db, final Billing.PurchaseState purchaseState,
                                        final String productId, final String orderId,
                                        final long purchaseTime, final String developerPayload) {
        // The database update runs off the calling thread; observers may receive the notification
        // in a different order than the calls were made.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BillingPurchaseService.PurchasedHistoryItem item = db.updatePurchase(orderId, productId, purchaseState,
                        purchaseTime, developerPayload);
                ArrayList<BillingPurchaseService.PurchasedHistoryItem> arrayOfOne = new ArrayList<BillingPurchaseService.PurchasedHistoryItem>(1);
                arrayOfOne.add(item);
                // Holding the class lock keeps register and unregister from swapping the observer
                // between the null check and the call.
                synchronized (BillingHandler.class) {
                    if (sPurchaseObserver != null) {
                        sPurchaseObserver.onPurchaseStateChange(arrayOfOne);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Updates the given purchases in the database and notifies the registered
     * purchase observer about the purchase state change. Runs on a new thread.
     *
     * @param transactions     the database items which should be updated
     */
    public static void purchaseResponse(final Context ctx, final PurchaseDatabase db,
                                        final List<BillingPurchaseService.PurchasedHistoryItem> transactions) {
        // The observer is told about all transactions at once, only after every item has been
        // written to the database.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (BillingPurchaseService.PurchasedHistoryItem item : transactions) {
                    db.updatePurchase(item);
                }
                synchronized (BillingHandler.class) {
                    if (sPurchaseObserver != null) {
                        sPurchaseObserver.onPurchaseStateChange(transactions);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Notifies the registered purchase observer that the purchase was completed
     * (successful or not).
     *
     * @param context      the Context
     * @param request      the RequestPurchase command that was sent
     * @param responseCode the response code that came in the Broadcast
     */
    public static void responseCodeReceived(Context context,
                                            BillingService.RequestPurchase request,
                                            Billing.ResponseCode responseCode) {

        // Like the other notify methods, this reads the observer without the class lock.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    /**
     * Notifies the registered purchase observer that the restore transactions
     * call was completed.
     *
     * @param context      the Context
     * @param request      the RestoreTransactions command that was sent
     * @param responseCode the response code that came in the Broadcast
     */
    public static void responseCodeReceived(Context context,
                                            BillingService.RestoreTransactions request,
                                            Billing.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request,
                    responseCode);
        }
    }

}

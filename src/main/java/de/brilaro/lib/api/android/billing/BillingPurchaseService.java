package de.brilaro.lib.api.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.lib.collections.EachResultClosure;
import de.brilaro.lib.collections.LambdaLinkedList;
import de.brilaro.lib.collections.WeakLinkedList;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.view.AsyncTaskCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wraps the in-app billing service:
 * <ul>
 *     <li>executes requests for purchased items on a background thread</li>
 *     <li>restores the transactions into the purchase database when needed</li>
 *     <li>reports purchases and purchased items through simple asynchronous callbacks</li>
 * </ul>
 */
public class BillingPurchaseService {
    private static final String DB_INITIALIZED = "db_initialized";
    private static final String SHARED_DB = "billing_db";

    private Context mContext;
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
    private UglyPurchaseObserver mUglyPurchaseObserver;
    /**
     * A single worker thread serializes requestPurchased calls, so two calls can never both start
     * a restore at the same moment.
     */
    private ExecutorService mThreadPool = Executors.newFixedThreadPool(1);
    /**
     * Callbacks posted to this handler run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private static class PurchaseRequest {
        public WeakReference<AsyncTaskCallback<PurchasedHistoryItem>> callback;
        public String itemId;
    }
    /**
     * Requests are matched to responses by item id only, so two pending requests for the same id
     * are both completed by the first matching response.
     */
    private LambdaLinkedList<PurchaseRequest> mEnquedPurchaseRequests = new LambdaLinkedList<PurchaseRequest>();
    private WeakLinkedList<AsyncTaskCallback<List<PurchasedItem>>> mEnquedPurchasedHistoryRequests = new WeakLinkedList<AsyncTaskCallback<List<PurchasedItem>>>();

    /**
     * Set while a restore is running; further requestPurchased calls queue up instead of starting
     * another restore.
     */
    private volatile boolean mPendingRestoreRequest;

    private boolean mDEBUGFakeBillingResponseCallback = false;

    public enum PurchaseType {
        /**
         * In-app billing for a one-time purchase of an item, such as a single download
         * or virtual currency.
         */
        INAPP,
        /**
         * Subscription services such as a weekly, monthly, or yearly subscription for
         * content like newspapers, magazines, or music.
         *
         */
        SUBSCRIPTION;
    }

    /**
     * Constructor
     * @param context any context; its application context is used
     */
    public BillingPurchaseService(Context context) {
        mContext = context.getApplicationContext();
        mBillingService = new BillingService();
        mBillingService.setContext(mContext);
        mPurchaseDatabase = mBillingService.getPurchaseDatabase();
        // register internal listener otherwise the startIntentSender method is never called
        mUglyPurchaseObserver = new UglyPurchaseObserver(mHandler);
        BillingHandler.register(mUglyPurchaseObserver);
    }

    /**
     * Updates the public key used by this application to
     * verify signatures
     * @param base64PublicKey the new public key
     */
    public static final void updatePublicKey(String base64PublicKey) {
        Security.updatePublicKey(base64PublicKey);
    }

    // makes requestPurchase answer with a fake successful purchase instead of contacting the billing service
    public void setDEBUG_FAKE_BILLING_BUY_RESPONSE_CALLBACK() {
        mDEBUGFakeBillingResponseCallback = true;
    }


    /**
     * Indicates whether both in-app and subscription billing are supported.
     *
     * @return true if both item types are supported
     */
    public boolean isBillingSupported() {
        // Both types must be supported; a failed in-app check skips the subscription check.
        return mBillingService.checkBillingSupported("inapp")
                && mBillingService.checkBillingSupported("subs");
    }

    /**
     * Indicates whether billing is supported for the given purchase type.
     *
     * @param purchaseType the item type
     * @return true, if billing is supported for this item type
     */
    public boolean isBillingSupported(PurchaseType purchaseType) {
        switch (purchaseType) {
            case INAPP:
                return mBillingService.checkBillingSupported("inapp");
            case SUBSCRIPTION:
                return mBillingService.checkBillingSupported("subs");
        }
        // Reached only when purchaseType matches neither case; a null purchaseType throws from the
        // switch before this.
        return false;
    }

    /**
     * Requests a purchase for the given purchase type and item id. The callback is held weakly
     * and is valid until onResult or onFail has been called.
     *
     * @param activity the activity which starts the buy page
     *
     * @param purchaseType the type of purchase
     * @param id the id just in the same format as stored in the google developers console
     * @param developerPayload a token which is passed with the purchase request
     * @param callback receives the purchased history item or the failure
     */
    public void requestPurchase(Activity activity, PurchaseType purchaseType, final String id,
                                final String developerPayload, final AsyncTaskCallback<PurchasedHistoryItem> callback) {
        // onStart and onProgress run on the caller's thread, while the result arrives later on
        // another thread.
        callback.onStart();
        callback.onProgress(0);
        if(mDEBUGFakeBillingResponseCallback){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BillingPurchaseService.PurchasedHistoryItem dummy = new BillingPurchaseService.PurchasedHistoryItem("fakebillingresponse", Billing.PurchaseState.PURCHASED, id,
                            developerPayload, new Date());
                    callback.onProgress(1);
                    callback.onResult(dummy);
                }
            });
            return;
        }
        // The callback is held weakly, so a callback with no other strong reference can be
        // collected and its result then goes nowhere.
        PurchaseRequest req = new PurchaseRequest();
        req.callback = new WeakReference<AsyncTaskCallback<PurchasedHistoryItem>>(callback);
        req.itemId = id;

        // The request is queued before it is sent, so a quick response still finds its entry.
        mEnquedPurchaseRequests.add(req);
        switch (purchaseType) {
            case INAPP:
                mBillingService.requestPurchase(activity, id, "inapp", developerPayload);
                break;
            case SUBSCRIPTION:
                mBillingService.requestPurchase(activity, id, "subs", developerPayload);
                break;
        }
    }

    private boolean needsTransactionsReplay() {
        SharedPreferences prefs = mContext.getSharedPreferences(BillingPurchaseService.SHARED_DB, Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(BillingPurchaseService.DB_INITIALIZED, false);
        // the transactions need to be restored until a restore has completed once
        boolean needsReplay = !initialized;
        if (initialized) {
            Cursor purchases = mPurchaseDatabase.queryAllPurchasedItems();
            // also restore when the purchased items can't be read
            needsReplay = purchases == null;
            if (purchases != null) {
                purchases.close();
            }
        }
        return needsReplay;
    }

    private List<PurchasedItem> getPurchasedItemsFromDB() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // Stays null when there is no cursor, so callers can receive null instead of an empty
        // list.
        List<PurchasedItem> ownedItems = null;
        if (cursor != null) {
            ownedItems = new ArrayList<PurchasedItem>();
            try {

                int productIdCol = cursor
                        .getColumnIndexOrThrow("_id");
                int productQuantCol = cursor
                        .getColumnIndexOrThrow("quantity");
                while (cursor.moveToNext()) {
                    String productId = cursor.getString(productIdCol);
                    int quantity = cursor.getInt(productQuantCol);
                    ownedItems.add(new PurchasedItem(productId, quantity));
                }
            } finally {
                cursor.close();
            }
        }
        return ownedItems;
    }

    private List<PurchasedHistoryItem> getPurchasedHistoryItemsFromDB() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedHistoryItems();
        List<PurchasedHistoryItem> ownedItems = null;
        if (cursor != null) {
            ownedItems = new ArrayList<PurchasedHistoryItem>();
            try {

                int developerPayloadCol = cursor.getColumnIndexOrThrow("developerPayload");
                int orderIdCol = cursor.getColumnIndexOrThrow("_id");
                int productIdCol = cursor
                        .getColumnIndexOrThrow("productId");
                int purchaseTimeCol = cursor.getColumnIndexOrThrow("purchaseTime");
                int purchaseStateCol = cursor.getColumnIndexOrThrow("state");

                while (cursor.moveToNext()) {
                    String payload = cursor.getString(developerPayloadCol);
                    String orderId = cursor.getString(orderIdCol);
                    String productId = cursor.getString(productIdCol);
                    long purchaseTime = cursor.getLong(purchaseTimeCol);
                    int purchaseState = cursor.getInt(purchaseStateCol);

                    // valueOf converts the stored integer state back to a PurchaseState;
                    // purchaseTime is taken as epoch milliseconds.
                    ownedItems.add(new PurchasedHistoryItem(orderId, Billing.PurchaseState.valueOf(purchaseState), productId, payload, new Date(purchaseTime)));
                }
            } finally {
                cursor.close();
            }
        }
        return ownedItems;
    }

    /**
     * Asynchronous call to request the already purchased items. If the database has not been
     * restored yet, the transactions are restored first. While executing the request, the callback remains
     * valid.
     *
     * @param callback receives the purchased items or the failure
     */
    public void requestPurchased(final AsyncTaskCallback<List<PurchasedItem>> callback) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // These callbacks run on the worker thread, not the main thread.
                callback.onStart();
                callback.onProgress(0f);
                try {
                    // Waits on a restore already in progress as well, so every queued callback
                    // gets the restore result.
                    if (needsTransactionsReplay() || mPendingRestoreRequest) {
                        // The callback is queued weakly; if it is collected before the restore
                        // finishes it never gets a result.
                        mEnquedPurchasedHistoryRequests.add(callback);
                        if (!mPendingRestoreRequest) {
                            mPendingRestoreRequest = true;
                            mBillingService.restoreTransactions();
                        }

                    } else {
                        List<PurchasedItem> items = getPurchasedItemsFromDB();
                        callback.onProgress(1f);
                        callback.onResult(items);
                    }
                } catch (Throwable t) {
                    callback.onFail(t);
                }
            }
        });
    }


    /**
     * Just informs the service, that it shall close all resources
     */
    public void destroy() {
        // Queued tasks still run after shutdown, but new calls to requestPurchased are rejected by
        // the executor.
        mThreadPool.shutdown();
        BillingHandler.unregister(mUglyPurchaseObserver);
    }

    public static class PurchasedItem {
        private String itemId;
        private int quantity;

        protected PurchasedItem(String itemId, int quantity) {
            this.itemId = itemId;
            this.quantity = quantity;
        }

        public String getItemId() {
            return itemId;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    public static class PurchasedHistoryItem {
        protected String orderId;
        protected Billing.PurchaseState purchaseState;
        protected String itemId;
        protected String developerPayload;
        protected Date purchaseTime;

        protected PurchasedHistoryItem(String orderId, Billing.PurchaseState purchaseState,
                                    String itemId, String developerPayload, Date purchaseTime) {
            this.orderId = orderId;
            this.purchaseState = purchaseState;
            this.itemId = itemId;
            this.developerPayload = developerPayload;
            this.purchaseTime = purchaseTime;
        }

        public String getOrderId() {
            return orderId;
        }

        public Billing.PurchaseState getPurchaseState() {
            return purchaseState;
        }

        public String getItemId() {
            return itemId;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }

        public Date getPurchaseTime() {
            return purchaseTime;
        }
    }

    /**
     * An exception, which is passed to the onFail callback when a billing request
     * failed. It carries the response code of the billing service.
     */
    public static class BillingException extends Exception {
        private int errorCode;
        private Billing.ResponseCode code;

        protected BillingException(String detailMessage, int errorCode, Billing.ResponseCode code) {
            super(detailMessage);
            this.errorCode = errorCode;
            this.code = code;
        }

        public Billing.ResponseCode getResponseCode() {
            return code;
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String getMessage() {
            // The response code is appended to the message, for example "user
            // canceled(RESULT_USER_CANCELED)".
            return super.getMessage() + "(" + code + ")";
        }
    }

    private class UglyPurchaseObserver extends PurchaseObserver {

        public UglyPurchaseObserver(Handler handler) {
            super(handler);
        }

        @Override
        public synchronized void onRequestPurchaseResponse(final BillingService.RequestPurchase request, final Billing.ResponseCode responseCode) {
            Log.d(this.getClass(), "onRequestPurchaseResponse " + request.mProductId + ": " + responseCode);
            mEnquedPurchaseRequests.remove(new EachResultClosure<PurchaseRequest, Boolean>() {
                @Override
                public Boolean onEach(PurchaseRequest item) {
                    if (item.itemId.equals(request.mProductId)) {
                        BillingException e = null;
                        switch (responseCode) {
                            case RESULT_BILLING_UNAVAILABLE:
                                // The error code is the enum ordinal, so reordering ResponseCode
                                // changes the values reported.
                                e = new BillingException("billing unavailable", responseCode.ordinal(), responseCode);
                                break;
                            case RESULT_DEVELOPER_ERROR:
                                e = new BillingException("developer error", responseCode.ordinal(), responseCode);
                                break;
                            case RESULT_ERROR:
                                e = new BillingException("result error", responseCode.ordinal(), responseCode);
                                break;
                            case RESULT_OK:
                                // intentionally nothing
                                break;
                            case RESULT_ITEM_UNAVAILABLE:
                                e = new BillingException("item unavailable", responseCode.ordinal(), responseCode);
                                break;
                            case RESULT_SERVICE_UNAVAILABLE:
                                e = new BillingException("service unavailable", responseCode.ordinal(), responseCode);
                                break;
                            case RESULT_USER_CANCELED:
                                e = new BillingException("user canceled", responseCode.ordinal(), responseCode);
                                break;
                            default:
                                e = new BillingException("unkown response code", responseCode.ordinal(), responseCode);
                                break;
                        }
                        // A request is removed even when its callback was already collected.
                        final AsyncTaskCallback<PurchasedHistoryItem> cb = item.callback.get();
                        if (cb != null) {
                            cb.onProgress(1f);
                            if (e == null) {
                                // Success
                                List<PurchasedHistoryItem> items = getPurchasedHistoryItemsFromDB();
                                for (final PurchasedHistoryItem i : items) {
                                    if (i.itemId.equals(item.itemId)) {
                                        // onResult is posted to the main thread, but onFail below
                                        // is called directly on the observer's thread.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                cb.onResult(i);
                                            }
                                        });
                                        // Only the first history row for this item id is returned,
                                        // even if it was bought more than once.
                                        break;
                                    }
                                }

                            } else {
                                // error case
                                cb.onFail(e);
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onBillingSupported(boolean supported, String itemType) {
            Log.d(this.getClass(), "supported: " + supported);

        }

        @Override
        public synchronized void onPurchaseStateChange(final List<PurchasedHistoryItem> items) {
            // The first state change after a restore starts is treated as the restore result, even
            // if it came from something else.
            if (mPendingRestoreRequest) {
                final ArrayList<PurchasedItem> resItems = new ArrayList<PurchasedItem>();
                for (PurchasedHistoryItem i : items) {
                    // Each history item counts as one, so repeated purchases of an item show up as
                    // several entries instead of a higher quantity.
                    resItems.add(new PurchasedItem(i.itemId, 1)); // quantity is not reported, assume one
                }
                // Cleared before the queued callbacks run, so a callback that calls
                // requestPurchased again is not queued behind the restore just finished.
                mPendingRestoreRequest = false;
                mEnquedPurchasedHistoryRequests.remove(new EachResultClosure<AsyncTaskCallback<List<PurchasedItem>>, Boolean>() {
                    @Override
                    public Boolean onEach(AsyncTaskCallback<List<PurchasedItem>> item) {
                        item.onProgress(1f);
                        item.onResult(resItems);
                        return true; // always remove all
                    }
                });
            }
            // also answer enqueued purchase requests whose items are part of the changed purchases
            if (!mPendingRestoreRequest || mEnquedPurchaseRequests.size() > 0) {
                for (final PurchasedHistoryItem historyItem : items) {

                    mEnquedPurchaseRequests.remove(new EachResultClosure<PurchaseRequest, Boolean>() {
                        @Override
                        public Boolean onEach(PurchaseRequest item) {
                            if (item.itemId.equals(historyItem.itemId)) {
                                AsyncTaskCallback<PurchasedHistoryItem> cb = item.callback.get();
                                if (cb != null) {
                                    cb.onProgress(1f);
                                    // Unlike the success path in onRequestPurchaseResponse,
                                    // onResult is called directly on the observer's thread here.
                                    cb.onResult(historyItem);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        }

        @Override
        public void onRestoreTransactionsResponse(final BillingService.RestoreTransactions request, final Billing.ResponseCode responseCode) {
            // On success only the preference is written; waiting callbacks are answered by the
            // following onPurchaseStateChange.
            if (responseCode == Billing.ResponseCode.RESULT_OK) {
                Log.d(this.getClass(), "completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = mContext.getSharedPreferences(
                        BillingPurchaseService.SHARED_DB, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(BillingPurchaseService.DB_INITIALIZED, true);
                // commit writes synchronously, so the flag is stored before the next
                // needsTransactionsReplay check.
                edit.commit();
            } else {
                Log.d(this.getClass(), "RestoreTransactions error: " + responseCode);
                // Clearing the flag lets the next requestPurchased try a restore again.
                mPendingRestoreRequest = false;
                mEnquedPurchasedHistoryRequests.remove(new EachResultClosure<AsyncTaskCallback<List<PurchasedItem>>, Boolean>() {
                    @Override
                    public Boolean onEach(AsyncTaskCallback<List<PurchasedItem>> item) {
                        item.onProgress(1f);
                        item.onFail(new BillingException("transaction restore error", responseCode.ordinal(), responseCode));
                        return true; // always remove all
                    }
                });

            }
        }
    }
}

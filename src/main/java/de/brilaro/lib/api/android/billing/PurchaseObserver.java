package de.brilaro.lib.api.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.util.List;

/**
 * Implements the callback methods that {@link BillingHandler} calls as the
 * result of billing requests. The methods in this class are not called on the UI thread.
 * @see BillingService
 *
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";

	/**
	 * Stored for subclasses that hand callbacks over to this handler's thread; the handler is
	 * never used in this class.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Handler handler) {
		mHandler = handler;
	}

	/**
	 * This is called when the purchase state of items known by the application has changed.
	 * @param purchase the changed purchases
	 */
	public abstract void onPurchaseStateChange(List<BillingPurchaseService.PurchasedHistoryItem> purchase);

	/**
	 * Called when the response to a
	 * {@link de.brilaro.lib.api.android.billing.BillingService.RequestPurchase} request has been
	 * received.
	 * @param request the RequestPurchase request for which we're
	 * getting a response
	 * @param responseCode the response status code
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Billing.ResponseCode responseCode);

	/**
	 * Called when the response to a RestoreTransactions request has been
	 * received.
	 * @param request the RestoreTransactions request
	 * @param responseCode the response status code
	 */
	public abstract void onRestoreTransactionsResponse(
			BillingService.RestoreTransactions request, Billing.ResponseCode responseCode);

	/**
	 * Called when the response to a billing supported check has been received.
	 * @param supported true if "in-app billing" is supported for the specified
	 * type. False otherwise.
	 * @param itemType the specified type, either "inapp" or "subs".
	 */
	public abstract void onBillingSupported(boolean supported, String itemType);

	/**
	 * Starts new Activity of specified buyPageIntent. The result of this Activity
	 * will be delivered to the given Activity.
	 * This is not a Callback method but is called from BillingHandler.
	 * @param activity the Activity which will receive result of buyPageIntent.
	 * @param buyPageIntent the PendingIntent which opens the buy page.
	 * @param intent the Intent containing a request id.
	 */
	void startBuyPageActivity(final Activity activity, PendingIntent buyPageIntent,
			Intent intent) {
		// The buy page result goes back to the activity's onActivityResult; the request code is 0
		// and no flags are set.
		try {
			activity.startIntentSender(buyPageIntent.getIntentSender(),
					intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			// A failed send becomes an unchecked exception thrown on the billing thread, so the
			// purchase request gets no response code.
			throw new RuntimeException(e);
		}
	}
}

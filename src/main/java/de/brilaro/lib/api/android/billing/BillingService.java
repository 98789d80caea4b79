package de.brilaro.lib.api.android.billing;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.MarketBillingService;

import de.brilaro.lib.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the billing requests to the market's billing service and hands its answers to the
 * {@link BillingHandler}: response codes, and purchases, which are kept in the
 * {@link PurchaseDatabase} once their signature is verified.
 */
public class BillingService {
	private Context mContext;
	private PurchaseDatabase mPurchaseDatabase;

	/**
	 * A request to buy an item.
	 */
	public static class RequestPurchase {
		public final String mProductId;
		public final String mProductType;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String productType, String developerPayload) {
			mProductId = productId;
			mProductType = productType;
			mDeveloperPayload = developerPayload;
		}
	}

	/**
	 * A request for all purchases of the user's account, to restore the purchase database.
	 */
	public static class RestoreTransactions {
	}

	/**
	 * Call this before the other methods: they hand mContext and mPurchaseDatabase on, and both
	 * are null until then.
	 */
	public void setContext(Context context) {
		mContext = context;
		mPurchaseDatabase = new PurchaseDatabase(context);
	}

	public PurchaseDatabase getPurchaseDatabase() {
		return mPurchaseDatabase;
	}

	/**
	 * @param itemType "inapp" or "subs"
	 * @return true, if the billing service supports the item type
	 */
	public boolean checkBillingSupported(String itemType) {
		// An unknown number counts as RESULT_ERROR, so only RESULT_OK reports support.
		Billing.ResponseCode code = Billing.ResponseCode.valueOf(MarketBillingService.checkBillingSupported(itemType));
		boolean supported = code == Billing.ResponseCode.RESULT_OK;
		BillingHandler.checkBillingSupportedResponse(supported, itemType);
		return supported;
	}

	/**
	 * Requests the purchase of an item; the response code goes to the registered observer.
	 *
	 * @return true, if the billing service accepted the request
	 */
	public boolean requestPurchase(Activity activity, String productId, String itemType, String developerPayload) {
		// The request goes to the handler with the code, so it can tell which request the code
		// answers.
		RequestPurchase request = new RequestPurchase(productId, itemType, developerPayload);
		Billing.ResponseCode code = Billing.ResponseCode.valueOf(
				MarketBillingService.requestPurchase(productId, itemType, developerPayload));
		Log.d(getClass(), "request purchase " + productId + ": " + code);
		BillingHandler.responseCodeReceived(mContext, request, code);
		return code == Billing.ResponseCode.RESULT_OK;
	}

	/**
	 * Asks the billing service for all purchases of the account. The verified ones are stored in
	 * the purchase database and reported as a purchase state change, then the response code is
	 * reported.
	 */
	public void restoreTransactions() {
		MarketBillingService.SignedData data = MarketBillingService.restoreTransactions();
		Billing.ResponseCode code = Billing.ResponseCode.valueOf(data.responseCode);
		// Purchases are read only on RESULT_OK. With any other code, only the code is reported.
		if (code == Billing.ResponseCode.RESULT_OK) {
			// On a bad signature or unreadable data the handler receives an empty list, not an
			// error.
			BillingHandler.purchaseResponse(mContext, mPurchaseDatabase, verifyPurchases(data.signedData, data.signature));
		}
		// The code is reported after the purchases, and also when it is not RESULT_OK.
		BillingHandler.responseCodeReceived(mContext, new RestoreTransactions(), code);
	}

	/**
	 * @return the orders of the signed data, none if the signature can't be verified
	 */
	private List<BillingPurchaseService.PurchasedHistoryItem> verifyPurchases(String signedData, String signature) {
		List<BillingPurchaseService.PurchasedHistoryItem> items = new ArrayList<BillingPurchaseService.PurchasedHistoryItem>();
		// The signature is checked before parsing, so data that fails verification is never
		// parsed.
		if (!Security.verify(signedData, signature)) {
			Log.w(getClass(), "purchase data not verified, ignored");
			return items;
		}
		try {
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				// orderId, productId, purchaseState and purchaseTime are required: a missing one
				// throws JSONException. A missing developerPayload becomes "". An unknown
				// purchaseState becomes CANCELED.
				items.add(new BillingPurchaseService.PurchasedHistoryItem(o.getString("orderId"),
						Billing.PurchaseState.valueOf(o.getInt("purchaseState")), o.getString("productId"),
						o.optString("developerPayload"), new Date(o.getLong("purchaseTime"))));
			}
		} catch (JSONException e) {
			Log.e(getClass(), e, "can't read purchase data");
			// One unreadable order drops them all, so the result is either every order or none.
			items.clear();
		}
		return items;
	}
}

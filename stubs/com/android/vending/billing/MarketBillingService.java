package com.android.vending.billing;

import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the market's in-app billing service, which can't be had here. It answers as for an
 * account that has bought nothing: billing is supported, a purchase request finds no store to buy
 * in (service unavailable), and restoring transactions returns no orders. Only a test's own call to
 * {@link #reportPurchase} adds an order, signed with the private key the test hands in.
 * Response codes are sent as numbers: 0 ok, 2 service unavailable.
 */
public class MarketBillingService {
	private static final int RESULT_OK = 0;
	private static final int RESULT_SERVICE_UNAVAILABLE = 2;

	private static final List<JSONObject> sOrders = new ArrayList<JSONObject>();
	private static PrivateKey sSigningKey;

	/**
	 * The answer to a restore: the account's orders as JSON and their base64 signature.
	 */
	public static class SignedData {
		public int responseCode;
		public String signedData;
		public String signature;
	}

	public static int checkBillingSupported(String itemType) {
		return RESULT_OK;
	}

	public static int requestPurchase(String productId, String itemType, String developerPayload) {
		return RESULT_SERVICE_UNAVAILABLE;
	}

	public static synchronized SignedData restoreTransactions() {
		SignedData data = new SignedData();
		data.responseCode = RESULT_OK;
		try {
			data.signedData = new JSONObject().put("orders", new JSONArray(sOrders)).toString();
			if (sSigningKey != null) {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(sSigningKey);
				sig.update(data.signedData.getBytes("UTF-8"));
				data.signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return data;
	}

	/**
	 * For tests only: the account has bought the product; its orders are signed with the given key.
	 */
	public static synchronized void reportPurchase(String productId, PrivateKey signingKey) throws Exception {
		sSigningKey = signingKey;
		sOrders.add(new JSONObject().put("orderId", "order." + (sOrders.size() + 1)).put("productId", productId)
				.put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis()).put("developerPayload", ""));
	}

	/**
	 * For tests only: the account has bought nothing again.
	 */
	public static synchronized void reset() {
		sOrders.clear();
		sSigningKey = null;
	}
}

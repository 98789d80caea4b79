package de.brilaro.lib.api.android.billing;

/**
 * Constants of the in-app billing service: the response codes of billing requests and the states
 * of purchases. The ordinal of each constant is the number the billing service sends for it.
 */
public class Billing {

	/**
	 * The response codes for a billing request.
	 */
	public enum ResponseCode {
		/**
		 * The position of each constant is its number from the billing service, so new codes go at
		 * the end and none may be reordered.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * @return the response code sent as the given number; an unknown number is RESULT_ERROR
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			// Negative or too large numbers give RESULT_ERROR instead of throwing, e.g. 7 with
			// these seven constants.
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * The possible states of a purchase.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * @return the purchase state stored as the given number; an unknown number is CANCELED
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			// For example, 3 gives CANCELED. PurchaseDatabase stores the ordinal, so reordering
			// these constants would misread stored rows.
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}

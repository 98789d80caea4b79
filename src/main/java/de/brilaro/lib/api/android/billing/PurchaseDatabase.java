package de.brilaro.lib.api.android.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * The purchases kept on the device. The history table holds one row per order with its latest
 * state; the purchased items table holds each product that has orders in the state PURCHASED, with
 * their number as quantity.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	/**
	 * The order id is the primary key, so each order has exactly one history row.
	 */
	private static final String HISTORY_ORDER_ID_COL = "_id";
	private static final String HISTORY_STATE_COL = "state";
	private static final String HISTORY_PRODUCT_ID_COL = "productId";
	private static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	private static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	/**
	 * The product id is the primary key, so each product has at most one row.
	 */
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";
	private static final String PURCHASED_QUANTITY_COL = "quantity";

	private final DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	/**
	 * @return a cursor over all purchased items, with the columns _id (the product id) and quantity
	 */
	public Cursor queryAllPurchasedItems() {
		// The caller owns the returned cursor and must close it.
		return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME,
				new String[] { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL }, null, null, null, null, null);
	}

	/**
	 * @return a cursor over all orders, with the columns _id (the order id), state, productId,
	 *         purchaseTime and developerPayload
	 */
	public Cursor queryAllPurchasedHistoryItems() {
		return mDatabaseHelper.getReadableDatabase().query(PURCHASE_HISTORY_TABLE_NAME,
				new String[] { HISTORY_ORDER_ID_COL, HISTORY_STATE_COL, HISTORY_PRODUCT_ID_COL,
						HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL }, null, null, null, null, null);
	}

	public void updatePurchase(BillingPurchaseService.PurchasedHistoryItem item) {
		updatePurchase(item.orderId, item.itemId, item.purchaseState, item.purchaseTime.getTime(),
				item.developerPayload);
	}

	/**
	 * Stores the order with its new state and recounts the purchased quantity of its product.
	 *
	 * @return the stored order
	 */
	public synchronized BillingPurchaseService.PurchasedHistoryItem updatePurchase(String orderId, String productId,
			Billing.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(HISTORY_ORDER_ID_COL, orderId);
		// The state is stored as its ordinal, so the order of the PurchaseState constants is part
		// of the stored data.
		values.put(HISTORY_STATE_COL, purchaseState.ordinal());
		values.put(HISTORY_PRODUCT_ID_COL, productId);
		values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		// replace removes any row with the same order id before inserting, so a later state of an
		// order overwrites the earlier one.
		db.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);

		// The quantity is recounted over all orders of the product, not incremented, so refunds
		// and cancellations bring it back down. E.g. two PURCHASED orders and one REFUNDED give 2.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + PURCHASE_HISTORY_TABLE_NAME + " WHERE "
				+ HISTORY_PRODUCT_ID_COL + " = ? AND " + HISTORY_STATE_COL + " = ?",
				new String[] { productId, String.valueOf(Billing.PurchaseState.PURCHASED.ordinal()) });
		int quantity = 0;
		try {
			if (cursor.moveToFirst()) {
				quantity = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}

		// A product with no PURCHASED order has no row at all, rather than a row with quantity 0.
		if (quantity == 0) {
			db.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + " = ?", new String[] { productId });
		} else {
			ContentValues purchased = new ContentValues();
			purchased.put(PURCHASED_PRODUCT_ID_COL, productId);
			purchased.put(PURCHASED_QUANTITY_COL, quantity);
			db.replace(PURCHASED_ITEMS_TABLE_NAME, null, purchased);
		}
		// Built from the arguments, not read back from the database.
		return new BillingPurchaseService.PurchasedHistoryItem(orderId, purchaseState, productId, developerPayload,
				new Date(purchaseTime));
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created.
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + " (" + HISTORY_ORDER_ID_COL
					+ " TEXT PRIMARY KEY, " + HISTORY_STATE_COL + " INTEGER, " + HISTORY_PRODUCT_ID_COL + " TEXT, "
					+ HISTORY_PURCHASE_TIME_COL + " INTEGER, " + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT)");
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + " (" + PURCHASED_PRODUCT_ID_COL
					+ " TEXT PRIMARY KEY, " + PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}

package com.dalnoren.gdc.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalnoren.gdc.billing.Consts.PurchaseState;

/**
 * The items the user has bought, in a database file of its own. Every order the store reports is
 * kept in a history table under its order id; the purchased table holds, per product id, how many
 * of its orders are in the PURCHASED state, and has no row for a product that is not held.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_PURCHASED = "purchased";
	private static final String PURCHASED_PRODUCT_ID = "_id";
	private static final String PURCHASED_QUANTITY = "quantity";

	private static final String TABLE_HISTORY = "history";
	private static final String HISTORY_ORDER_ID = "_id";
	private static final String HISTORY_STATE = "state";
	private static final String HISTORY_PRODUCT_ID = "productId";
	private static final String HISTORY_PURCHASE_TIME = "purchaseTime";
	private static final String HISTORY_DEVELOPER_PAYLOAD = "developerPayload";

	private static final String NCAA_MONTHLY = "ncaa_sub1";
	private static final String NCAA_YEARLY = "ncaa_sub12_1";

	private final Helper mHelper;

	public PurchaseDatabase(Context context) {
		Context appContext = context.getApplicationContext();
		mHelper = new Helper(appContext != null ? appContext : context);
	}

	/**
	 * Every held product, one row each: _id is the product id, quantity how many are held. The
	 * caller closes the cursor.
	 */
	public Cursor queryAllPurchasedItems() {
		return mHelper.getReadableDatabase().query(TABLE_PURCHASED,
				new String[] { PURCHASED_PRODUCT_ID, PURCHASED_QUANTITY }, null, null, null, null, null);
	}

	public void close() {
		mHelper.close();
	}

	/**
	 * Records the new state of one order and recounts its product; an order without an id is kept
	 * under its product id. Returns how many of the product the user now holds.
	 */
	int updatePurchase(String orderId, String productId, PurchaseState state, long purchaseTime,
			String developerPayload) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues order = new ContentValues();
			order.put(HISTORY_ORDER_ID, orderId != null ? orderId : productId);
			order.put(HISTORY_STATE, state.ordinal());
			order.put(HISTORY_PRODUCT_ID, productId);
			order.put(HISTORY_PURCHASE_TIME, purchaseTime);
			order.put(HISTORY_DEVELOPER_PAYLOAD, developerPayload);
			db.replace(TABLE_HISTORY, null, order);

			int quantity = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE_HISTORY
					+ " WHERE " + HISTORY_PRODUCT_ID + " = ? AND " + HISTORY_STATE + " = ?",
					new String[] { productId, String.valueOf(PurchaseState.PURCHASED.ordinal()) });
			if (quantity > 0) {
				ContentValues item = new ContentValues();
				item.put(PURCHASED_PRODUCT_ID, productId);
				item.put(PURCHASED_QUANTITY, quantity);
				db.replace(TABLE_PURCHASED, null, item);
			} else {
				db.delete(TABLE_PURCHASED, PURCHASED_PRODUCT_ID + " = ?", new String[] { productId });
			}
			db.setTransactionSuccessful();
			return quantity;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * True while the monthly or the yearly NCAA subscription is held.
	 */
	public static boolean hasNcaaSubscription(Context context) {
		return countPurchased(context, " WHERE " + PURCHASED_PRODUCT_ID + " IN (?, ?)",
				new String[] { NCAA_MONTHLY, NCAA_YEARLY }) > 0;
	}

	/**
	 * True while any product is held; every product sold is a subscription.
	 */
	public static boolean hasAnySubscription(Context context) {
		return countPurchased(context, "", null) > 0;
	}

	private static long countPurchased(Context context, String where, String[] whereArgs) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		try {
			return DatabaseUtils.longForQuery(db.mHelper.getReadableDatabase(),
					"SELECT COUNT(*) FROM " + TABLE_PURCHASED + where, whereArgs);
		} finally {
			db.close();
		}
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_PURCHASED + " ("
					+ PURCHASED_PRODUCT_ID + " TEXT PRIMARY KEY, "
					+ PURCHASED_QUANTITY + " INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE " + TABLE_HISTORY + " ("
					+ HISTORY_ORDER_ID + " TEXT PRIMARY KEY, "
					+ HISTORY_STATE + " INTEGER NOT NULL, "
					+ HISTORY_PRODUCT_ID + " TEXT NOT NULL, "
					+ HISTORY_PURCHASE_TIME + " INTEGER, "
					+ HISTORY_DEVELOPER_PAYLOAD + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 is the only schema so far.
		}
	}
}

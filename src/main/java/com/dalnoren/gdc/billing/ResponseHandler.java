package com.dalnoren.gdc.billing;

import android.content.Context;

import com.dalnoren.gdc.billing.Consts.PurchaseState;
import com.dalnoren.gdc.billing.Consts.ResponseCode;

/**
 * Passes the store's answers from BillingService to the one registered PurchaseObserver. Answers
 * that arrive while no observer is registered are dropped, except that a purchase is always
 * written to PurchaseDatabase.
 */
public class ResponseHandler {
	private static PurchaseObserver sObserver;

	private ResponseHandler() {
	}

	/**
	 * Replaces any observer registered before.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	/**
	 * Does nothing unless this observer is the registered one.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sObserver == observer) {
			sObserver = null;
		}
	}

	private static synchronized PurchaseObserver observer() {
		return sObserver;
	}

	static void checkBillingSupportedResponse(boolean supported, String type) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postBillingSupported(supported, type);
		}
	}

	static void responseCodeReceived(BillingService.RequestPurchase request, ResponseCode responseCode) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postRequestPurchaseResponse(request, responseCode);
		}
	}

	static void responseCodeReceived(BillingService.RestoreTransactions request, ResponseCode responseCode) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postRestoreTransactionsResponse(request, responseCode);
		}
	}

	/**
	 * Records the purchase first, so that the observer, and anyone reading PurchaseDatabase, sees
	 * the new state by the time the observer's callback runs.
	 */
	static void purchaseResponse(Context context, PurchaseState purchaseState, String itemId,
			String orderId, long purchaseTime, String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		int quantity;
		try {
			quantity = db.updatePurchase(orderId, itemId, purchaseState, purchaseTime, developerPayload);
		} finally {
			db.close();
		}

		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
		}
	}
}

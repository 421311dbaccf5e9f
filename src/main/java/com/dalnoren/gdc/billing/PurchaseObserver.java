package com.dalnoren.gdc.billing;

import android.app.Activity;
import android.os.Handler;

import com.dalnoren.gdc.billing.Consts.PurchaseState;
import com.dalnoren.gdc.billing.Consts.ResponseCode;

/**
 * Hears the store's answers once it is registered with ResponseHandler. Every callback runs on
 * the handler given here, never inside the call that delivered the answer.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * The activity is the screen the observer serves; the store answers in its reply and shows no
	 * screen of its own, so only the handler is kept.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	/**
	 * The answer to BillingService.checkBillingSupported for this item type.
	 */
	public abstract void onBillingSupported(boolean supported, String type);

	/**
	 * A purchase changed state; PurchaseDatabase already holds the change, and quantity is how
	 * many of the item the user now holds.
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/**
	 * The store's answer to a purchase request. RESULT_OK means the request went through; the
	 * purchase itself is reported through onPurchaseStateChange.
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			ResponseCode responseCode);

	/**
	 * The store's answer to a restore request; restored purchases come through
	 * onPurchaseStateChange.
	 */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			ResponseCode responseCode);

	void postBillingSupported(final boolean supported, final String type) {
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported, type);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}

package com.dalnoren.gdc.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.dalnoren.gdc.billing.Consts.PurchaseState;
import com.dalnoren.gdc.billing.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The app's client of the store's billing service. The first request binds to the store; requests
 * made before the store is connected wait in a queue and are sent, in order, once it is. Every
 * answer goes to ResponseHandler on the thread that connected or asked (the main thread). The
 * request methods return false only when the store cannot be reached.
 */
public class BillingService implements ServiceConnection {

	private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";

	private Context mContext;
	private IMarketBillingService mService;
	private boolean mBound;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/**
	 * Binding uses the application context, so the service may outlive the screen that set it.
	 */
	public void setContext(Context context) {
		Context appContext = context.getApplicationContext();
		mContext = appContext != null ? appContext : context;
	}

	/**
	 * Asks whether the store sells items of this type ("inapp" or "subs"); the answer reaches
	 * PurchaseObserver.onBillingSupported.
	 */
	public boolean checkBillingSupported(String type) {
		return run(new CheckBillingSupported(type));
	}

	/**
	 * Asks the store to sell one item; the answer reaches PurchaseObserver.onRequestPurchaseResponse,
	 * and a purchase that went through also onPurchaseStateChange.
	 */
	public boolean requestPurchase(String sku, String type, String developerPayload) {
		return run(new RequestPurchase(sku, type, developerPayload));
	}

	/**
	 * Asks the store for every purchase the user has made; each one reaches
	 * PurchaseObserver.onPurchaseStateChange after the answer to the request itself.
	 */
	public boolean restoreTransactions() {
		return run(new RestoreTransactions());
	}

	/**
	 * Lets the store go and drops requests still waiting for it; a later request binds again.
	 */
	public void unbind() {
		mPendingRequests.clear();
		mService = null;
		if (mBound) {
			mBound = false;
			try {
				mContext.unbindService(this);
			} catch (IllegalArgumentException e) {
				Log.w("GDC", "Billing service was not bound", e);
			}
		}
	}

	private boolean run(BillingRequest request) {
		if (mService != null) {
			request.send();
			return true;
		}
		if (!mBound && !bind()) {
			return false;
		}
		mPendingRequests.add(request);
		return true;
	}

	private boolean bind() {
		Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		try {
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.w("GDC", "Not allowed to bind to the billing service", e);
			mBound = false;
		}
		if (!mBound) {
			Log.w("GDC", "Could not bind to the billing service");
		}
		return mBound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		if (!mBound) {
			// Unbound before the connection arrived.
			return;
		}
		mService = IMarketBillingService.Stub.asInterface(binder);
		if (mService == null) {
			// Connected to nothing: the waiting requests can never be sent.
			Log.w("GDC", "Billing service connected without a binder");
			LinkedList<BillingRequest> failed = new LinkedList<BillingRequest>(mPendingRequests);
			unbind();
			for (BillingRequest request : failed) {
				request.answer(null);
			}
			return;
		}
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().send();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The binding stays; the system connects again when the store comes back.
		mService = null;
	}

	/**
	 * One call to the store and the handling of its answer.
	 */
	private abstract class BillingRequest {
		private final String mMethod;

		BillingRequest(String method) {
			mMethod = method;
		}

		/**
		 * Adds the arguments of this request to the bundle sent to the store.
		 */
		void fill(Bundle request) {
		}

		/**
		 * Handles the store's answer, or null when the store could not be asked.
		 */
		abstract void answer(Bundle reply);

		void send() {
			Bundle request = new Bundle();
			request.putString(IMarketBillingService.BILLING_REQUEST, mMethod);
			request.putString(IMarketBillingService.PACKAGE_NAME, mContext.getPackageName());
			fill(request);
			Bundle reply;
			try {
				reply = mService.sendBillingRequest(request);
			} catch (RemoteException e) {
				Log.w("GDC", "Billing service died during " + mMethod, e);
				mService = null;
				reply = null;
			}
			answer(reply);
		}
	}

	/**
	 * The store's answer code; RESULT_SERVICE_UNAVAILABLE when it could not be asked.
	 */
	private static ResponseCode responseCode(Bundle reply) {
		if (reply == null) {
			return ResponseCode.RESULT_SERVICE_UNAVAILABLE;
		}
		return ResponseCode.valueOf(reply.getInt(IMarketBillingService.RESPONSE_CODE,
				IMarketBillingService.RESULT_ERROR));
	}

	/**
	 * Records one purchase carried by an answer, if it carries one.
	 */
	private void purchaseReceived(Bundle purchase, String itemId, String developerPayload) {
		if (purchase == null || !purchase.containsKey(IMarketBillingService.PURCHASE_STATE)) {
			return;
		}
		PurchaseState state = PurchaseState.valueOf(purchase.getInt(IMarketBillingService.PURCHASE_STATE));
		String item = purchase.getString(IMarketBillingService.ITEM_ID);
		if (item == null) {
			item = itemId;
		}
		if (item == null) {
			Log.w("GDC", "Purchase without an item id");
			return;
		}
		String payload = purchase.containsKey(IMarketBillingService.DEVELOPER_PAYLOAD)
				? purchase.getString(IMarketBillingService.DEVELOPER_PAYLOAD) : developerPayload;
		ResponseHandler.purchaseResponse(mContext, state, item,
				purchase.getString(IMarketBillingService.ORDER_ID),
				purchase.getLong(IMarketBillingService.PURCHASE_TIME), payload);
	}

	private class CheckBillingSupported extends BillingRequest {
		private final String mType;

		CheckBillingSupported(String type) {
			super(IMarketBillingService.CHECK_BILLING_SUPPORTED);
			mType = type;
		}

		@Override
		void fill(Bundle request) {
			request.putString(IMarketBillingService.ITEM_TYPE, mType);
		}

		@Override
		void answer(Bundle reply) {
			ResponseHandler.checkBillingSupportedResponse(
					responseCode(reply) == ResponseCode.RESULT_OK, mType);
		}
	}

	/**
	 * A request to buy one item, named in the observer's answer to it.
	 */
	public class RequestPurchase extends BillingRequest {
		private final String mProductId;
		private final String mItemType;
		private final String mDeveloperPayload;

		RequestPurchase(String productId, String itemType, String developerPayload) {
			super(IMarketBillingService.REQUEST_PURCHASE);
			mProductId = productId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void fill(Bundle request) {
			request.putString(IMarketBillingService.ITEM_ID, mProductId);
			request.putString(IMarketBillingService.ITEM_TYPE, mItemType);
			request.putString(IMarketBillingService.DEVELOPER_PAYLOAD, mDeveloperPayload);
		}

		@Override
		void answer(Bundle reply) {
			ResponseCode code = responseCode(reply);
			ResponseHandler.responseCodeReceived(this, code);
			if (code == ResponseCode.RESULT_OK) {
				purchaseReceived(reply, mProductId, mDeveloperPayload);
			}
		}
	}

	/**
	 * A request for every purchase the user has made, named in the observer's answer to it.
	 */
	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super(IMarketBillingService.RESTORE_TRANSACTIONS);
		}

		@Override
		void answer(Bundle reply) {
			ResponseCode code = responseCode(reply);
			ResponseHandler.responseCodeReceived(this, code);
			if (code != ResponseCode.RESULT_OK) {
				return;
			}
			ArrayList<Bundle> purchases = reply.getParcelableArrayList(IMarketBillingService.PURCHASES);
			if (purchases != null) {
				for (Bundle purchase : purchases) {
					purchaseReceived(purchase, null, null);
				}
			}
		}
	}
}

/*
 * Stands in for the binder interface of the store's in-app billing service (bound with action
 * com.android.vending.billing.MarketBillingService.BIND in package com.android.vending). Written by
 * hand in the shape aidl generates, with the one call the app's BillingService makes; the store
 * itself is not rebuilt here (see StandInMarketBillingService).
 *
 * The protocol, one request bundle in and one answer bundle out:
 *
 *   request   BILLING_REQUEST    one of CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE, RESTORE_TRANSACTIONS
 *             PACKAGE_NAME       the asking app's package
 *             ITEM_TYPE          "inapp" or "subs" (CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE)
 *             ITEM_ID            the product id (REQUEST_PURCHASE)
 *             DEVELOPER_PAYLOAD  free text returned with the purchase (REQUEST_PURCHASE)
 *
 *   answer    RESPONSE_CODE      int, one of the RESULT_* codes below; a missing code means RESULT_ERROR
 *             for a REQUEST_PURCHASE that went through, the purchase itself:
 *               PURCHASE_STATE     int, one of the PURCHASE_STATE_* values below
 *               ITEM_ID, ORDER_ID  Strings (ITEM_ID defaults to the requested one)
 *               PURCHASE_TIME      long, ms since the epoch
 *               DEVELOPER_PAYLOAD  String (defaults to the requested one)
 *             for RESTORE_TRANSACTIONS, PURCHASES: an ArrayList<Bundle> of purchases with the same
 *             five keys (missing or empty when there is nothing to restore).
 *
 * The real store shows its own purchase screen and reports purchases later, through a broadcast;
 * here the answer carries them at once, so the client needs no second round trip.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	String BILLING_REQUEST = "BILLING_REQUEST";
	String PACKAGE_NAME = "PACKAGE_NAME";
	String ITEM_TYPE = "ITEM_TYPE";
	String ITEM_ID = "ITEM_ID";
	String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	String RESPONSE_CODE = "RESPONSE_CODE";
	String PURCHASE_STATE = "PURCHASE_STATE";
	String ORDER_ID = "ORDER_ID";
	String PURCHASE_TIME = "PURCHASE_TIME";
	String PURCHASES = "PURCHASES";

	String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	/** The store's answers, in this order. */
	int RESULT_OK = 0;
	int RESULT_USER_CANCELED = 1;
	int RESULT_SERVICE_UNAVAILABLE = 2;
	int RESULT_BILLING_UNAVAILABLE = 3;
	int RESULT_ITEM_UNAVAILABLE = 4;
	int RESULT_DEVELOPER_ERROR = 5;
	int RESULT_ERROR = 6;

	/** States of a purchase, in this order. */
	int PURCHASE_STATE_PURCHASED = 0;
	int PURCHASE_STATE_CANCELED = 1;
	int PURCHASE_STATE_REFUNDED = 2;
	int PURCHASE_STATE_EXPIRED = 3;

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/**
	 * The store's side: a store extends this and is handed out as the bound service's binder.
	 */
	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The store object itself when it lives in this process, else a proxy that parcels the
		 * calls through the binder; null for a null binder.
		 */
		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMarketBillingService) {
				return (IMarketBillingService) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_sendBillingRequest:
				data.enforceInterface(DESCRIPTOR);
				Bundle request = null;
				if (data.readInt() != 0) {
					request = Bundle.CREATOR.createFromParcel(data);
				}
				Bundle answer = sendBillingRequest(request);
				reply.writeNoException();
				if (answer != null) {
					reply.writeInt(1);
					answer.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IMarketBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Bundle sendBillingRequest(Bundle request) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (request != null) {
						data.writeInt(1);
						request.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0) {
						return Bundle.CREATOR.createFromParcel(reply);
					}
					return null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}

package com.dalnoren.gdc.billing;

/**
 * The store's answers and purchase states as enums; each enum's order is the order of the store's
 * int codes (see IMarketBillingService).
 */
public class Consts {

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * An unknown code counts as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int code) {
			ResponseCode[] values = values();
			if (code < 0 || code >= values.length) {
				return RESULT_ERROR;
			}
			return values[code];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED,
		EXPIRED;

		/**
		 * An unknown state counts as CANCELED, so it never grants an item.
		 */
		public static PurchaseState valueOf(int state) {
			PurchaseState[] values = values();
			if (state < 0 || state >= values.length) {
				return CANCELED;
			}
			return values[state];
		}
	}

	private Consts() {
	}
}

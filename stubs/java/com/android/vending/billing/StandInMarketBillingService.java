/*
 * Stands in for the store's in-app billing service, which cannot run here: a plain binder that
 * answers as a store would for a user who never pays. Billing is supported for every item type,
 * every purchase is cancelled by the user, and there is nothing to restore. The host hands it to
 * bindService for the store's action and package (see IMarketBillingService for the protocol).
 */
package com.android.vending.billing;

import android.os.Bundle;

public class StandInMarketBillingService extends IMarketBillingService.Stub {

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request == null ? null : request.getString(BILLING_REQUEST);
		Bundle answer = new Bundle();
		if (CHECK_BILLING_SUPPORTED.equals(method) || RESTORE_TRANSACTIONS.equals(method)) {
			answer.putInt(RESPONSE_CODE, RESULT_OK);
		} else if (REQUEST_PURCHASE.equals(method)) {
			answer.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
		} else {
			answer.putInt(RESPONSE_CODE, RESULT_DEVELOPER_ERROR);
		}
		return answer;
	}
}

/*
 * Hosts the purchase screen, an InAppPurchaseFragment filling the content area, under an action
 * bar whose Up arrow finishes the activity.
 */
package com.dalnoren.gdc;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class InAppPurchaseActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Subscribe");
		// The fragment is retained, so after recreation the fragment manager already holds it.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
				.beginTransaction()
				.add(android.R.id.content, InAppPurchaseFragment.newInstance())
				.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

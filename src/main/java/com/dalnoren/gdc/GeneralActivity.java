/*
 * Shows a dialog fragment built from the launching intent's "title" and "message" extras, tagged
 * "pushNotification", without setting a layout of its own.
 */
package com.dalnoren.gdc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class GeneralActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		GeneralDialogFragment generalFragment = GeneralDialogFragment.newInstance(
				intent.getStringExtra("title"),
				intent.getStringExtra("message")
				);
		generalFragment.show(getSupportFragmentManager(), "pushNotification");
	}

}

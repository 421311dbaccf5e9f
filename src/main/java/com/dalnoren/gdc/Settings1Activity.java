package com.dalnoren.gdc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for API levels below 11, where preference fragments do not exist.
 */
public class Settings1Activity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

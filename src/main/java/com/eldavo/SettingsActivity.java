/*
 * An activity whose whole content is one preference fragment, built from the settings XML
 * resource.
 */
package com.eldavo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen: the preferences of res/xml/settings.
 */
public class SettingsActivity extends AppCompatActivity {
	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// rootKey is passed through, so the fragment can show a nested screen of the same
			// resource.
			setPreferencesFromResource(R.xml.settings, rootKey);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation; after a recreation the fragment manager restores the
		// existing fragment instead.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}
}

/*
 * Stand-in for pd-for-android's org.puredata.android.service.PdPreferences (no registry serves
 * libpd for Android): the audio settings of R.xml.preferences, whose values PdService takes.
 */
package org.puredata.android.service;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.jalrolia.R;

public class PdPreferences extends PreferenceActivity {

	/** Stores the default of each setting that is not set yet. */
	public static void initPreferences(Context context) {
		PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

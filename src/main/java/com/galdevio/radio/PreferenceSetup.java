/*
 * Writes the defaults from the podcast preference XML into the default shared preferences.
 */
package com.galdevio.radio;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/** Prepares the podcast preferences once their XML is loaded. */
public class PreferenceSetup {
	/** Stores the default of each preference not yet set, so readers see what the screen shows. */
	public static void setUp(PreferenceFragmentCompat fragment) {
		// With false, defaults are written only the first time, so values the user changed are
		// never overwritten.
		PreferenceManager.setDefaultValues(fragment.getContext(), R.xml.podcast_prefs, false);
	}
}

/*
 * Preference fragment whose onCreatePreferences adds no preferences, so its screen stays empty.
 */
package com.mivatra.sdfawertasdafasd;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}

/*
 * Preference screen built from the podcast_preferences XML. It keeps each list preference's
 * summary showing its selected label. The play-mode summary is set on every resume. A
 * shared-preference listener, registered in onResume and removed in onPause, updates the summary
 * of any list preference whose value changes while the screen is visible.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Preference fragment.
 *
 */

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final
	void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// Looked up once here and reused in every onResume; the key matches the one
		// getDefaultPlayMode reads.
		playModePreference = (ListPreference) getPreferenceScreen()
				.findPreference("DEFAULT_PLAY_MODE");

	}

	@Override
	public
	void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Unregistering in onPause stops summary updates while the fragment is not in the
			// foreground.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public
	void onResume() {
		super.onResume();
		// summary
	    playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    if (prefs != null)
	    	prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public
	void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Keys with no matching preference, or whose preference is not a list, are ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
		    ListPreference listPref = (ListPreference) pref;
		    pref.setSummary(listPref.getEntry());
		}
	}

}

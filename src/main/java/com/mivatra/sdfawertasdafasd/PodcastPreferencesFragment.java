package com.mivatra.sdfawertasdafasd;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference fragment.
 *
 */

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final
	void a() {
		// Throws RuntimeException when a_4 is null.
		if (a_4 == null)
			throw new RuntimeException("This should be called after super.onCreate.");

		PreferenceScreen screen = a_4.a(d_3, b());

		PreferenceManager preferenceManager = a_4;
		// When the screen has not changed, it is nulled so that nothing below is triggered for it.
		if (screen == preferenceManager.c)
			screen = null;

		else {

			PreferenceScreen oldScreen = preferenceManager.c;
			if (oldScreen != null) {
				oldScreen.l();
			}

			preferenceManager.c = screen;
		}

		if (screen != null) {
			b = true;

			if (c_3) {

				// Message 1 is posted only once, even if this method is called repeatedly.
				if (!e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
			}
		}

		playModePreference = (ListPreference) b()
				.b("DEFAULT_PLAY_MODE");

	}

	@Override
	public
	void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.a(getActivity());
		if (prefs != null) {
			// The listener is active only while the fragment is resumed.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public
	void onResume() {
		// The summary is refreshed here because changes made while paused never reach the
		// listener.
		super.onResume();
		// summary
	    playModePreference.a((CharSequence) playModePreference.f().toString());
	    SharedPreferences prefs = PreferenceManager.a(getActivity());
	    if (prefs != null)
	    	prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public
	void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference pref = a(key);
		// Only ListPreference summaries are updated. Other keys are ignored, and so is a key that
		// finds no preference.
		if (pref instanceof ListPreference) {
		    ListPreference listPref = (ListPreference) pref;
		    pref.a(listPref.f());
		}
	}

}

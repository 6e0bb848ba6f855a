/*
 * Activity that shows the app's preferences. It puts PodcastPreferencesFragment into its content
 * area and uses the layout's toolbar as the action bar, with an up button that closes the screen.
 * The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the fragment's list edits
 * from default shared preferences, so other code can ask for it without this activity. onStop
 * reports the stop to AdHelper.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Preference activity.
 *
 */

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	public static
	PlayerType getDefaultPlayMode(Context context) {
		// STREAM is returned when no preferences are available or the key was never stored.
		PlayerType type = PlayerType.STREAM;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (pref != null) {
			String value = pref.getString(
					"DEFAULT_PLAY_MODE",
					PlayerType.STREAM.name());
			// The stored string must be the exact name of a PlayerType constant; any other value
			// makes valueOf throw.
			type = PlayerType.valueOf(value);
		}
		return type;
	}

	@Override
	protected
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// Replacing rather than adding keeps a single fragment in the container when the activity
		// is created again.
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.show();
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public
	boolean onOptionsItemSelected(MenuItem item) {
		// Up simply finishes this activity; the item is still passed to super, and its return
		// value decides whether the event counts as handled.
		if (item.getItemId() == android.R.id.home) {
			PodcastPreferences.this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected
	void onResume() {
		super.onResume();
	}

	@Override
	protected
	void onStart() {
		super.onStart();
	}

	@Override
	protected
	void onStop() {
		super.onStop();
		AdHelper.onActivityStop(this);
	}

}

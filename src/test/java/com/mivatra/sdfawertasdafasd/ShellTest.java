/*
 * Covers the app shell outside the audio screens: application start-up and the launcher list,
 * Glide's discovery of its module through the manifest, the stored default play mode, and
 * AndromoActivity's Up and preferences handling. The nested Screen subclass reads its parent class
 * name from a static field that a test sets before building it, so one activity class can be tried
 * with both a declared and an undeclared parent. That field is shared by every Screen instance, so
 * the test clears it before and after use.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/** A screen as the audio screens are built: its parent named by activity_000_classes. */
	public static class Screen extends AndromoActivity {
		/**
		 * Static because Robolectric constructs the activity itself; when it is null the parent
		 * comes from the activity_000_classes array.
		 */
		static String parent;
		private static AndromoActivity.NavigationChecker checker = new AndromoActivity.NavigationChecker();

		@Override
		protected void setContentView() {
			setContentView(R.layout.podcast_preferences_layout);
		}

		@Override
		public String[] getParentClassNamesArray() {
			// Either a one-element array holding the test's parent name, or the resource array
			// when no name is set.
			return parent != null ? new String[] { parent }
					: getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isParentReachable() {
			// The outcome comes from the shared checker with the "material" argument; the second
			// half of the Up test shows that an undeclared parent makes this return false.
			return checker.isReachable(this, "material");
		}
	}

	@Test
	public void appStartsAndLauncherOpensTheTappedScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertNotNull(AndromoApplication.getAppContext());

		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = launcher.getListView();
		// The launcher lists 51 rows, labelled from "Audio 1" at position 0 to "Audio 51" at
		// position 50.
		assertEquals(51, list.getAdapter().getCount());
		assertEquals("Audio 1", list.getAdapter().getItem(0));
		assertEquals("Audio 51", list.getAdapter().getItem(50));

		// Position 1, the second row, must open Audio282725.
		shadowOf(list).performItemClick(1);
		assertEquals("com.mivatra.sdfawertasdafasd.Audio282725",
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void glideFindsTheModuleInTheManifest() {
		boolean found = false;
		for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
			// The |= keeps found true once any parsed module is a GlideConfiguration, whatever
			// order the modules come in.
			found |= module instanceof GlideConfiguration;
		}
		assertTrue(found);
	}

	@Test
	public void playModeIsStoredAndReadBack() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// With nothing stored yet, the default play mode reads as STREAM.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

		PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity
				.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference pref = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// setValue persists through the fragment's preferences into the default SharedPreferences,
		// which the next line reads directly.
		pref.setValue(PlayerType.STREAM.name());
		assertEquals("STREAM", prefs.getString("DEFAULT_PLAY_MODE", null));
		// The summary shows the entry label "Stream" for the stored value "STREAM".
		assertEquals("Stream", pref.getSummary());
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

		// commit writes synchronously, so the read below sees the unknown name; the test requires
		// IllegalArgumentException rather than a fallback to a default.
		prefs.edit().putString("DEFAULT_PLAY_MODE", "NOT_A_TYPE").commit();
		try {
			PodcastPreferences.getDefaultPlayMode(activity);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void upGoesToTheLauncherAndTheMenuOpensPreferences() {
		// Cleared before setup so that a value left by an earlier test cannot change which parent
		// is used.
		Screen.parent = null;
		Screen screen = Robolectric.setupActivity(Screen.class);
		ActionBar ab = screen.getSupportActionBar();
		assertTrue((ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(screen.getMenuInflater(), menu, false);
		MenuItem preferences = menu.findItem(R.id.preferences);
		assertEquals("Preferences", preferences.getTitle());
		// true means the activity handled the item itself and started PodcastPreferences.
		assertTrue(screen.onOptionsItemSelected(preferences));
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP is required on the Up intent, so the existing launcher instance is brought
		// forward instead of a new one being stacked.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());

		// A parent the app does not declare is not reachable, so Up is neither shown nor taken.
		Screen.parent = "com.mivatra.sdfawertasdafasd.UndeclaredScreen";
		// Built with the undeclared parent, so the action bar must not offer Up and Home must go
		// unhandled without starting anything.
		Screen orphan = Robolectric.setupActivity(Screen.class);
		assertTrue((orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);
		assertFalse(orphan.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertNull(shadowOf(orphan).getNextStartedActivity());
		// Reset so that later tests in the same process get the declared parent again.
		Screen.parent = null;
	}
}

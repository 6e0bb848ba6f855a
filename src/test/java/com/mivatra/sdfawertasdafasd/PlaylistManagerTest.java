/*
 * Drives one screen's playlist manager service by calling onHandleIntent directly, then checks the
 * status it records, the broadcasts it sends and the playlist it keeps in static state. Each
 * action is an intent named by P plus "action.", with extras named under X. SAVE writes the
 * current playlist to FILE and LOAD reads it back, so several tests save first and clear the
 * current playlist to prove the load created the new one. CANCEL goes through onStartCommand
 * rather than onHandleIntent, and the tests expect the next LOAD or EXPAND handled afterwards to
 * end as cancelled.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * One screen's playlist manager (282740, whose arrays take the expandable path) doing LOAD,
 * EXPAND, SAVE and CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of this screen's action and broadcast names; it contains the screen name, so each
	 * screen's manager has its own names.
	 */
	private static final String P = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.";
	/**
	 * Prefix of the extra keys; it holds no screen name, so the same keys serve every screen's
	 * manager.
	 */
	private static final String X = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.";
	private static final String KEY = "Audio282740/playlist_768762_703316_282740";
	/**
	 * The file in the app's private files directory that SAVE writes and LOAD reads.
	 */
	private static final String FILE = "Audio282740_playlist.json";

	private Application app;
	private Audio282740_PlaylistManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// create() runs onCreate only; because the tests call onHandleIntent themselves, each call
		// finishes before the next assertion runs.
		manager = Robolectric.buildService(Audio282740_PlaylistManager.class).create().get();
	}

	/**
	 * A null fileName leaves the FILENAME extra out entirely, which lets
	 * aMissingOrEmptyFileNameIsAnError tell a missing name from an empty one.
	 */
	private Intent action(String name, String fileName) {
		Intent intent = new Intent(P + "action." + name);
		if (fileName != null) {
			intent.putExtra(X + "FILENAME", fileName);
		}
		return intent;
	}

	/**
	 * The broadcast the app sent most recently; this fails if nothing has been sent yet.
	 */
	private Intent lastBroadcast() {
		List<Intent> intents = Shadows.shadowOf(app).getBroadcastIntents();
		return intents.get(intents.size() - 1);
	}

	/**
	 * Expands the screen's arrays inside the test, giving the playlist the manager is expected to
	 * produce.
	 */
	private Playlist expanded() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = KEY;
		return expander.fromResources(app, R.array.Audio282740_track_files, R.array.Audio282740_track_titles,
				R.array.Audio282740_track_descriptions, R.array.Audio282740_track_types).build();
	}

	/** Seeds the manager with a playlist of KEY; the EXPAND intent for Audio282740's arrays. */
	private Intent expandAction() {
		// No tracks are given to this expander, only the key; the EXPAND test expects KEY back as
		// the result's folder and as the broadcast's PLAYLIST_ID.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		seed.key = KEY;
		Audio282740_PlaylistManager.setCurrentPlaylist(seed.build());
		return action("EXPAND", FILE)
				.putExtra(X + "FILES_RES_ID", R.array.Audio282740_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio282740_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio282740_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio282740_track_types);
	}

	@Test
	public void loadAfterSaveGivesBackTheSamePlaylist() {
		Playlist saved = expanded();
		saved.setCurrentIndex(2);
		// The current playlist is static, so this is the playlist SAVE writes.
		Audio282740_PlaylistManager.setCurrentPlaylist(saved);
		manager.onHandleIntent(action("SAVE", FILE));
		assertEquals(PlaylistStatus.SAVED, Audio282740_PlaylistManager.getStatus(app));

		// Clearing it before LOAD proves that any playlist present afterwards came from the file.
		Audio282740_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(action("LOAD", FILE));
		// After a successful load the status reads FRESH, no longer SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio282740_PlaylistManager.getStatus(app));
		assertEquals(P + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded = Audio282740_PlaylistManager.getCurrentPlaylist();
		// The loaded list is a new object that has the saved list's content and order and its
		// current index 2.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isSameAs(saved));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(KEY, loaded.folder);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals("Track 3", loaded.getCurrentItem().title);
		assertTrue(loaded.getCurrentItem().isAsset());
	}

	@Test
	public void expandBuildsTheListFromTheArraysAndSavesIt() {
		// SAVE_AFTER_EXPANDING makes EXPAND also write FILE, so a save broadcast follows
		// PLAYLIST_EXPANDED; that is why the check below reads the second-to-last intent.
		Intent expand = expandAction().putExtra(X + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(expand);

		Playlist playlist = Audio282740_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, playlist.size());
		// getUri returns the array's file entry unchanged, here a bare file name.
		assertEquals("track2.wav", playlist.getUri(1));
		assertEquals("Track 2", playlist.getItem(1).title);
		assertEquals(KEY, playlist.folder);
		assertEquals(PlaylistStatus.SAVED, Audio282740_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath(FILE).exists());
		List<Intent> intents = Shadows.shadowOf(app).getBroadcastIntents();
		Intent expandedIntent = intents.get(intents.size() - 2);
		assertEquals(P + "broadcast.PLAYLIST_EXPANDED", expandedIntent.getAction());
		assertEquals(KEY, expandedIntent.getStringExtra(X + "PLAYLIST_ID"));
	}

	@Test
	public void cancelStopsALoad() {
		Audio282740_PlaylistManager.setCurrentPlaylist(expanded());
		// This SAVE runs normally and writes FILE, so the LOAD below can fail only because of the
		// cancel, not because the file is missing.
		manager.onHandleIntent(action("SAVE", FILE));
		manager.onStartCommand(action("CANCEL", null), 0, 1);
		manager.onHandleIntent(action("LOAD", FILE));
		// A cancelled load is broadcast as ERROR, whereas a stale or unreadable file gives
		// PLAYLIST_NOT_LOADED.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio282740_PlaylistManager.getStatus(app));
		assertEquals(P + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
	}

	@Test
	public void cancelBeforeAQueuedExpandEndsItAsCancelledOnce() {
		Intent expand = expandAction();
		// Counts the broadcasts sent so far, so the check below proves the cancelled expand sends
		// exactly one.
		int before = Shadows.shadowOf(app).getBroadcastIntents().size();
		manager.onStartCommand(action("CANCEL", null), 0, 1);
		manager.onHandleIntent(expand);

		// Exactly one new broadcast means the cancelled EXPAND sends its ERROR and no
		// PLAYLIST_EXPANDED.
		assertEquals(before + 1, Shadows.shadowOf(app).getBroadcastIntents().size());
		assertEquals(P + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio282740_PlaylistManager.getStatus(app));
	}

	@Test
	public void aListOlderThanTheMaximumAgeIsStale() {
		Playlist old = expanded();
		// Two days is older than the maximum age a LOAD applies when it carries no
		// MAX_AGE_MILLISECS extra.
		old.expandedAt = System.currentTimeMillis() - 2 * Audio282740_PlaylistManager.ONE_DAY_IN_MILLISECS;
		Audio282740_PlaylistManager.setCurrentPlaylist(old);
		manager.onHandleIntent(action("SAVE", FILE));
		Audio282740_PlaylistManager.setCurrentPlaylist(null);

		manager.onHandleIntent(action("LOAD", FILE));
		assertEquals(PlaylistStatus.STALE, Audio282740_PlaylistManager.getStatus(app));
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(X + "STATUS"));
		// A stale list is not installed, so the current playlist cleared above stays null.
		assertNull(Audio282740_PlaylistManager.getCurrentPlaylist());

		// A maximum age of 0 turns the check off.
		manager.onHandleIntent(action("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 0L));
		// The same two-day-old file now loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio282740_PlaylistManager.getStatus(app));
	}

	@Test
	public void aFileThatIsNoPlaylistIsALoadingError() throws Exception {
		// Writes text that is not a playlist straight into FILE, bypassing SAVE.
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();

		manager.onHandleIntent(action("LOAD", FILE));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio282740_PlaylistManager.getStatus(app));
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
	}

	@Test
	public void aMissingOrEmptyFileNameIsAnError() {
		// With no FILENAME extra the status is ERROR_LOADING, but the broadcast is the general
		// ERROR rather than PLAYLIST_NOT_LOADED.
		manager.onHandleIntent(action("LOAD", null));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio282740_PlaylistManager.getStatus(app));
		assertEquals(P + "broadcast.ERROR", lastBroadcast().getAction());

		// A name with no file behind it reports NOT_FOUND in the STATUS extra.
		manager.onHandleIntent(action("LOAD", "nothing_saved.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio282740_PlaylistManager.getStatus(app));
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(X + "STATUS"));

		Audio282740_PlaylistManager.setCurrentPlaylist(expanded());
		// An empty name is refused on save with ERROR_SAVING, even though a playlist is set.
		manager.onHandleIntent(action("SAVE", ""));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio282740_PlaylistManager.getStatus(app));
	}
}

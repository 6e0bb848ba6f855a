/*
 * Builds four-track playlists directly from string arrays and checks how advance and previous move
 * the current index under each repeat mode. It also checks that shuffling keeps the current track
 * first and visits every track once, how isSameAs, matches and hasSameOrder differ, and which
 * resource arrays isExpandable accepts. Each test builds its own playlists, so the tests share no
 * state.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the screens and the service rest on: stepping under each repeat and shuffle mode,
 * the three comparisons, and which arrays must be expanded.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * One type per track, and every track is an asset.
	 */
	private static final String[] TYPES = {"asset", "asset", "asset", "asset"};

	private static Playlist list(Playlist.RepeatMode repeatMode) {
		// This expander gets a key and a null second argument; expand then takes the string arrays
		// directly rather than resource ids.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/playlist", null);
		expander.repeatMode = repeatMode;
		return expander.expand(new String[] {"a.wav", "b.wav", "c.wav", "d.wav"}, new String[] {"A", "B", "C", "D"},
				new String[] {"", "", "", ""}, TYPES).build();
	}

	@Test
	public void repeatOffStopsAtBothEnds() {
		Playlist playlist = list(Playlist.RepeatMode.OFF);
		// At index 0 with repeat OFF, previous returns false and leaves the index where it is.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(3);
		// At the last index neither a manual skip nor a completed track moves on, and both calls
		// return false.
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void repeatAllWrapsBothWays() {
		Playlist playlist = list(Playlist.RepeatMode.ALL_TRACKS);
		// From index 0, previous wraps round to 3, and from 3 a completed track wraps round to 0.
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysACompletedTrackButSkipsOnDemand() {
		Playlist playlist = list(Playlist.RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		// ONE_TRACK keeps index 1 on TRACK_COMPLETED and still returns true, while a MANUAL
		// advance moves on to 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = list(Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling after setCurrentIndex(2) keeps c.wav current, so the shuffled order starts
		// from the track being played.
		playlist.shuffle();
		assertEquals("c.wav", playlist.getCurrentItem().uri);
		Set<String> played = new HashSet<String>();
		// Every add must succeed, so no track repeats; with repeat OFF, advance returns false at
		// the end of the shuffled order, after all four tracks.
		do {
			assertTrue(played.add(playlist.getCurrentItem().uri));
		} while (playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(4, played.size());

		// Switching to ALL_TRACKS at the end lets advance carry on, with the index still valid and
		// all four tracks kept.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
		assertEquals(4, playlist.size());
	}

	@Test
	public void theThreeComparisons() {
		Playlist playlist = list(Playlist.RepeatMode.OFF);
		Playlist reloaded = list(Playlist.RepeatMode.OFF);
		// isSameAs compares content, so two separately built lists with equal tracks count as the
		// same, and null never does.
		assertTrue(playlist.isSameAs(reloaded));
		assertFalse(playlist.isSameAs(null));
		// matches is false for the equal but separate list and true only for the list itself.
		assertFalse(playlist.matches(reloaded));
		assertTrue(playlist.matches(playlist));
		assertTrue(playlist.hasSameOrder(reloaded));
		reloaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Reshuffles until the track after a.wav is not b.wav, which makes the shuffled order
		// surely differ from a, b, c, d, because a single random shuffle could leave it unchanged.
		do {
			reloaded.setCurrentIndex(0);
			reloaded.shuffle();
			reloaded.advance(Playlist.AdvanceReason.MANUAL);
		} while (reloaded.getCurrentItem().uri.equals("b.wav"));
		assertFalse(playlist.hasSameOrder(reloaded));
		assertTrue(reloaded.hasSameOrder(reloaded));
	}

	@Test
	public void onlyArraysWithAListEntryAreExpandable() {
		Context context = RuntimeEnvironment.getApplication();
		// Audio282740's track types contain a list entry and Audio282724's do not, so only the
		// first pair of arrays is expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Audio282740_track_types, R.array.Audio282740_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio282724_track_types, R.array.Audio282724_track_files));
	}
}

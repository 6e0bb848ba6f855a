/*
 * Runs only on screens whose track types contain a list entry, since its own parameters replace
 * the full screen list. Opening such a screen must fill the list with one row per title and write
 * the screen's playlist file. The refresh menu entry must then add exactly one PLAYLIST_EXPANDED
 * broadcast for this screen.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.util.List;

/** A screen whose playlist is expandable has it expanded and saved, and expands it again on refresh. */
public class ScreenRefreshTest extends ScreenTestBase {

	/**
	 * {0} is the screen number, so the runs are labelled Audio followed by that number.
	 */
	@Parameters(name = "Audio{0}")
	public static List<Object[]> screens() throws Exception {
		return ScreenHost.expandableScreens();
	}

	public ScreenRefreshTest(String number) {
		super(number);
	}

	/**
	 * Counts every PLAYLIST_EXPANDED broadcast for this screen's manager since the app started;
	 * only the change across a refresh is asserted.
	 */
	private int expansions() {
		int count = 0;
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			if (("com.mivatra.sdfawertasdafasd.Audio" + host.number
					+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(sent.getAction())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void expandsAndRefreshesItsPlaylist() throws Exception {
		host.open();
		// titles() splits list entries into single titles, so this row count checks that the
		// playlist was expanded.
		assertEquals(host.titles().size(), host.recycler().getAdapter().getItemCount());
		assertTrue(new File(host.app.getFilesDir(), "Audio" + host.number + "_playlist.json").exists());

		int before = expansions();
		host.menu(R.id.refresh);
		assertEquals(before + 1, expansions());
		assertEquals(host.titles().size(), host.recycler().getAdapter().getItemCount());
	}
}

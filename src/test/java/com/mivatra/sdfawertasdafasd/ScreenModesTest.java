/*
 * Checks per screen that shuffle and repeat modes chosen from the menu and from the indicator
 * buttons survive a restart and appear as checked items in a freshly built options menu. It also
 * checks that, with shuffle on, the next button plays every track once while the rows keep their
 * array order and still start the track they show.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** Shuffle and repeat switch from the menu and the indicator buttons, and stay across a restart. */
public class ScreenModesTest extends ScreenTestBase {

	public ScreenModesTest(String number) {
		super(number);
	}

	/**
	 * Builds a new menu and runs create and then prepare, so the checked states reflect the
	 * screen's current modes.
	 */
	private Menu optionsMenu() {
		Menu menu = new MenuBuilder(host.screen);
		host.screen.onCreateOptionsMenu(menu);
		host.screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void switchesShuffleAndRepeatAndKeepsThem() throws Exception {
		host.open();
		host.menu(R.id.shuffle_mode_on);
		// One click on the repeat indicator is expected to select single-track repeat, which is
		// checked after the restart.
		host.click(R.id.indicator_repeat);

		host.restart();
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

		// Clicking the shuffle indicator turns shuffle off again.
		host.click(R.id.indicator_shuffle);
		host.menu(R.id.repeat_mode_all);
		assertFalse(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shuffleKeepsTheRowsAndPlaysEveryTrackOnce() throws Exception {
		host.open();
		host.tap(0);
		host.menu(R.id.shuffle_mode_on);

		Set<String> played = new HashSet<String>();
		played.add(host.audioService.getCurrentItem().title);
		// One next per remaining track, and each title reached must be one not seen before.
		for (int i = 1; i < host.titles().size(); i++) {
			host.click(R.id.next);
			assertTrue(played.add(host.audioService.getCurrentItem().title));
		}
		String last = host.audioService.getCurrentItem().title;
		// At the end of the shuffled order, next is expected to stay on the last track.
		host.click(R.id.next);
		assertEquals(last, host.audioService.getCurrentItem().title);
		assertEquals(new HashSet<String>(host.titles()), played);

		// Rows 2 and 1 must still show titles in array order, and tapping either one plays the
		// title that row shows.
		for (int row : new int[] {2, 1}) {
			String shown = String.valueOf(((TextView) host.row(row).findViewById(R.id.track_title)).getText());
			assertEquals(host.titles().get(row), shown);
			host.tap(row);
			assertEquals(shown, host.audioService.getCurrentItem().title);
		}
	}
}

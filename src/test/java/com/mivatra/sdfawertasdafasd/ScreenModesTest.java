package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;

/** Shuffle and repeat switch from the menu and the indicator buttons, and stay across a restart. */
public class ScreenModesTest extends ScreenTestBase {

	public ScreenModesTest(String number) {
		super(number);
	}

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
		host.click(R.id.indicator_repeat);

		host.restart();
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

		host.click(R.id.indicator_shuffle);
		host.menu(R.id.repeat_mode_all);
		assertFalse(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}
}

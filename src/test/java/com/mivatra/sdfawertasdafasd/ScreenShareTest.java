/*
 * Checks both share paths on every audio screen. Tapping row 0 and then choosing share in the
 * options menu shares the playing track, and the context menu on row 1 shares that row. Each path
 * must start an ACTION_SEND whose text contains the track's title.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** The playing track is shared from the options menu, any track from its context menu. */
public class ScreenShareTest extends ScreenTestBase {

	public ScreenShareTest(String number) {
		super(number);
	}

	/**
	 * Takes the next started activity, so each call uses up exactly one share intent, in the order
	 * the shares were made.
	 */
	private String sharedText() {
		Intent share = host.nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesFromTheMenuAndTheContextMenu() throws Exception {
		host.open();
		host.tap(0);
		host.menu(R.id.share);
		assertTrue(sharedText().contains(host.titles().get(0)));

		host.contextMenu(1, R.string.audio_context_menu_share);
		assertTrue(sharedText().contains(host.titles().get(1)));
	}
}

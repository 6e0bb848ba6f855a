/*
 * Runs once per screen and checks that the pause, next and previous buttons and the stop menu
 * entry change AudioService's state and which play control is shown. It also checks that the
 * elapsed time, which toggles visibility while playback is paused, stops toggling once the screen
 * is destroyed.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

/** Pause, next and previous from the buttons, stop from the menu. */
public class ScreenControlsTest extends ScreenTestBase {

	/**
	 * The screen number under test, passed on to the base class.
	 */
	public ScreenControlsTest(String number) {
		super(number);
	}

	@Test
	public void pausesSkipsAndStops() throws Exception {
		host.open();
		// Tapping row 0 starts its track, so the next and previous clicks below step away from and
		// back to the first title.
		host.tap(0);

		host.click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
		assertTrue(host.shown(R.id.play));

		host.click(R.id.next);
		assertEquals(host.titles().get(1), host.audioService.getCurrentItem().title);
		host.click(R.id.prev);
		assertEquals(host.titles().get(0), host.audioService.getCurrentItem().title);

		host.menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertTrue(host.shown(R.id.play));
	}

	@Test
	public void closingStopsTheBlinkingTime() throws Exception {
		host.open();
		host.tap(0);
		host.click(R.id.pause);
		View time = host.screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		// Half a second of main-looper time while paused must change the time view's visibility at
		// least once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());

		// Once the screen is destroyed, the same half second must leave the visibility as it was.
		host.controller.pause().stop().destroy();
		shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(shown, time.getVisibility());
	}
}

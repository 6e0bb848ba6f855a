/*
 * Checks per screen that tapping the second row makes AudioService play that title. The screen
 * must show pause instead of play, the title, a seek bar whose maximum is the track length in
 * milliseconds, and a total time of 1:00.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;

/** A tapped track plays through AudioService, and the controls follow it. */
public class ScreenPlayTest extends ScreenTestBase {

	public ScreenPlayTest(String number) {
		super(number);
	}

	@Test
	public void playsATappedTrack() throws Exception {
		host.open();
		host.tap(1);

		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
		assertEquals(host.titles().get(1), host.audioService.getCurrentItem().title);
		assertTrue(host.shown(R.id.pause));
		assertFalse(host.shown(R.id.play));
		assertTrue(host.text(R.id.track_title).contains(host.titles().get(1)));
		// 60000 ms and 1:00 both come from the one-minute length the host gives every track.
		assertEquals(60000, ((SeekBar) host.screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:00", host.text(R.id.time_total));
	}
}

/*
 * Checks per screen that the preferences menu entry asks for the PodcastPreferences activity; the
 * started intent is only read, not run.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The options menu opens the preferences. */
public class ScreenPreferencesTest extends ScreenTestBase {

	public ScreenPreferencesTest(String number) {
		super(number);
	}

	@Test
	public void opensThePreferences() throws Exception {
		host.open();
		host.menu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), host.nextStartedActivity().getComponent().getClassName());
	}
}

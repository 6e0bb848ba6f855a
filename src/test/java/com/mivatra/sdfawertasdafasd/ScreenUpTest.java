/*
 * Opens each screen directly and selects the Home item. Up must start MainActivity and also finish
 * the screen, not just leave it on the back stack.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Up on a screen opened from the launcher goes back to the launcher. */
public class ScreenUpTest extends ScreenTestBase {

	public ScreenUpTest(String number) {
		super(number);
	}

	@Test
	public void goesUpToTheLauncher() throws Exception {
		host.open();
		host.menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(), host.nextStartedActivity().getComponent().getClassName());
		assertTrue(host.screen.isFinishing());
	}
}

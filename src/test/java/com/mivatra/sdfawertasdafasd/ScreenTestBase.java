/*
 * Runs every subclass once for each screen that ScreenHost.screens() lists, and passes that
 * screen's number to the constructor. A new host is built for each parameter and each test, so no
 * screen state carries over.
 */
package com.mivatra.sdfawertasdafasd;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.List;

/** A job's test, run over every screen the manifest declares. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTestBase {

	/**
	 * Each Object[] holds one number string, and the name pattern labels a run as, for example,
	 * Audio282725.
	 */
	@Parameters(name = "Audio{0}")
	public static List<Object[]> screens() throws Exception {
		return ScreenHost.screens();
	}

	protected final ScreenHost host;

	protected ScreenTestBase(String number) {
		host = new ScreenHost(number);
	}
}

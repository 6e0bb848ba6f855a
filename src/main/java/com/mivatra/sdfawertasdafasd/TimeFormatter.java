/*
 * Formats times with integer arithmetic only.
 */
package com.mivatra.sdfawertasdafasd;

import java.util.Locale;

/**
 * Track positions and lengths as the screens show them.
 */
public class TimeFormatter {

	/**
	 * Milliseconds as "m:ss".
	 */
	public static String format(int millis) {
		// 125999 ms gives 125 s, shown as "2:05"; minutes never wrap into hours.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

package com.mivatra.sdfawertasdafasd;

/**
 * Stand-in for the analytics tracker: records nothing and sends nothing.
 */
public class Tracker {

	public static class Holder {
		public static final Tracker INSTANCE = new Tracker();
	}

	public void trackScreen(String type, String title, boolean detail) {
	}
}

package com.mivatra.sdfawertasdafasd;

/**
 * Stand-in for the Flurry message event listener: listens to nothing.
 */
public class FlurryIntermittentMessageEventListener {

	private static final FlurryIntermittentMessageEventListener INSTANCE = new FlurryIntermittentMessageEventListener();

	public static FlurryIntermittentMessageEventListener getSharedInstance() {
		return INSTANCE;
	}
}

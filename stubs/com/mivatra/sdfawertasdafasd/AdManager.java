package com.mivatra.sdfawertasdafasd;

/**
 * Stand-in for the ad network's manager: holds no ad state.
 */
public class AdManager {

	public static class Holder {
		public static final AdManager INSTANCE = new AdManager();
	}
}

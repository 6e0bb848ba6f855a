package com.mivatra.sdfawertasdafasd;

/**
 * When an interstitial helper runs its pending action, as its getState() returns it.
 */
public final class InterstitialState {

	/** Runs the action before the interstitial is shown. */
	public static final int BEFORE_SHOW = 0;
	/** Runs the action right after the interstitial is shown. */
	public static final int AFTER_SHOW = 1;
	/** Runs the action when dismissed only if showing failed. */
	public static final int ON_FAILED = 2;
	/** Runs the action when dismissed, whether showing failed or the interstitial was shown. */
	public static final int ON_FAILED_OR_SHOWN = 3;

}

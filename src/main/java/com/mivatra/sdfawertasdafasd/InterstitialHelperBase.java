/*
 * Base for interstitial ad helpers. It pairs a static broadcast receiver, which watches playback
 * state changes, with per-instance logic for running a follow-up action around showing an ad. The
 * receiver is registered at most once; while awaitingItem is set, the next Paused broadcast stores
 * its current item in pendingItem. tryShow stores the caller's follow-up action, and it runs at
 * most once. When it runs depends on getState(): before showing, after showing, when showing
 * fails, or later through dismissIfFailed/dismissIfShown, which subclasses call from their ad
 * callbacks. Each of those paths ends with AdHelper.updateInterstitials().
 */
package com.mivatra.sdfawertasdafasd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String intentAction = intent.getAction();
			if (!"com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(intentAction)) {
				return;
			}

			// valueOf needs the extra to be an exact PlaybackState constant name; a missing or
			// unknown name throws instead of returning.
			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
					intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE"));
			switch (state) {
			case Paused:
				// One-shot capture: clearing the flag means later Paused broadcasts leave
				// pendingItem unchanged until someone sets awaitingItem again.
				if (awaitingItem) {
					pendingItem = intent.getParcelableExtra(
							"com.mivatra.sdfawertasdafasd.extra.CURRENT_ITEM");
					awaitingItem = false;
				}
				break;
			default:
				break;
			}
		}

	}

	static boolean isPlaying;
	static Context appContext;
	static AudioItem pendingItem;
	static boolean awaitingItem;
	private static AudioServiceReceiver receiver;

	static
	void registerReceiver(Context context) {
		// Guards against double registration; repeated calls do nothing until unregisterReceiver
		// clears the field.
		if (receiver != null)
			return;
		IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new AudioServiceReceiver();
		context.registerReceiver(receiver, filter);
	}

	static
	void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ")
					.append(e.getMessage());
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so a later registerReceiver registers a fresh
			// receiver.
			receiver = null;
		}
	}

	boolean enabled = true;

	private Runnable pendingAction;

	/**
	 * Clearing after running means each stored action fires at most once, whichever path reaches
	 * it first.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean canShow(Activity activity);

	protected abstract int getState();

	/**
	 * For example, in the AFTER_SHOW state with the ad ready, it returns true and runs nextAction
	 * at once. In ON_FAILED_OR_SHOWN, nextAction waits for a dismiss call.
	 */
	public final boolean tryShow(Activity activity, Runnable nextAction) {
		pendingAction = nextAction;
		if (getState() == InterstitialState.BEFORE_SHOW) {
			runPendingAction();
			AdHelper.updateInterstitials();
		}
		boolean show = isReady(activity);
		if (!show ||  getState() == InterstitialState.AFTER_SHOW) {
			// the pending action runs if showing failed, or if it is
			// meant to run right after showing.
			runPendingAction();
			AdHelper.updateInterstitials();
		}
		return show;
	}

	protected abstract boolean isLoaded();

	protected abstract boolean isReady(Activity activity);

	protected abstract void load();

	protected void onHidden() {
		/* nop */
	}

	/**
	 * Runs the pending action on failure only in the two states that wait for a failure callback;
	 * updateInterstitials is called either way.
	 */
	protected final void dismissIfFailed() {
		if (getState() == InterstitialState.ON_FAILED
		||  getState() == InterstitialState.ON_FAILED_OR_SHOWN) {
			runPendingAction();
		}
		AdHelper.updateInterstitials();
	}

	protected final void dismissIfShown() {
		if (getState() == InterstitialState.ON_FAILED_OR_SHOWN)
			runPendingAction();
		AdHelper.updateInterstitials();
	}

}

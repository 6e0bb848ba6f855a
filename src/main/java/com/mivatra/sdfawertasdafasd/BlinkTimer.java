/*
 * Posts one Runnable, tick, to the main looper. tick runs the step, then posts itself again. The
 * half-second gap therefore counts from the end of each step, and the chain runs until its
 * callbacks are removed.
 */
package com.mivatra.sdfawertasdafasd;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given blink step on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
	private static final long PERIOD = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable step;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			step.run();
			handler.postDelayed(this, PERIOD);
		}
	};

	public BlinkTimer(Runnable step) {
		this.step = step;
	}

	public void start() {
		// Clearing pending ticks first keeps a second start() from running two chains at once.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}

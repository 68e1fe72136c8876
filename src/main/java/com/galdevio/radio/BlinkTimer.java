/*
 * Repeats a tick on the main looper: loop runs the tick and posts itself again 500 ms later, so it
 * runs until stop removes it.
 */
package com.galdevio.radio;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second until stopped, to blink a view. */
public class BlinkTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		public void run() {
			tick.run();
			handler.postDelayed(this, 500);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts the ticks, or starts them again from now when they run already. */
	public void start() {
		// Removing the pending loop first keeps a second start from running two loops, which would
		// tick twice per half second.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, 500);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}

package com.lanlaren.wisecity.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer that calls back on the main thread: startTimer(seconds) ticks every interval
 * until stopTimer() is called (also allowed from inside the callback).
 */
public class GTimer {

	public interface CallBack {
		void timeTicked(GTimer srcTimer);
	}

	private final CallBack callBack;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private long intervalMillis;

	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			// Scheduled before the callback, so a stopTimer() inside it removes this next tick.
			handler.postDelayed(this, intervalMillis);
			if (callBack != null) {
				callBack.timeTicked(GTimer.this);
			}
		}
	};

	public GTimer(CallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Starts (or restarts) ticking every intervalSeconds; the first tick comes after one
	 * interval.
	 */
	public void startTimer(float intervalSeconds) {
		stopTimer();
		intervalMillis = Math.max(1L, (long) (intervalSeconds * 1000));
		running = true;
		handler.postDelayed(tick, intervalMillis);
	}

	public void stopTimer() {
		running = false;
		handler.removeCallbacks(tick);
	}
}

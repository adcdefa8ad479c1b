package com.lanlaren.wisecity.utils;

import android.os.SystemClock;

/** Guards buttons against a second tap that comes too soon after the first. */
public class FastClickUtil {

	private static final long MIN_CLICK_INTERVAL = 500;
	private static long lastClickTime = -MIN_CLICK_INTERVAL;

	/**
	 * True when called again within MIN_CLICK_INTERVAL ms of the last call. Some handlers check
	 * the guard twice for one tap (in onClick and again in the case); a call at the same time as
	 * the last is that same tap, not a second one.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.uptimeMillis();
		boolean fast = now != lastClickTime && now - lastClickTime < MIN_CLICK_INTERVAL;
		lastClickTime = now;
		return fast;
	}
}

package com.lanlaren.wisecity.utils;

import android.util.Log;

import com.lanlaren.wisecity.BuildConfig;

/**
 * Logging wrapper over android.util.Log. Debug and info lines are written only in debug builds;
 * warnings and errors always. The one-argument forms use the tag "WiseCity".
 */
public class GLog {

	private static final String DEFAULT_TAG = "WiseCity";

	private static final boolean VERBOSE = BuildConfig.DEBUG;

	public static void d(String msg) {
		d(DEFAULT_TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (VERBOSE) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		i(DEFAULT_TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (VERBOSE) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(DEFAULT_TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Throwable tr) {
		Log.e(tag, String.valueOf(tr), tr);
	}
}

/*
 * Stand-in for the RongCloud IM kit's context (the RongCloud SDK is not to be had here): the
 * application context the kit was initialised with, reachable from anywhere.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {
	private static RongContext instance;

	private RongContext(Context base) {
		super(base);
	}

	static synchronized void init(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			instance = new RongContext(app != null ? app : context);
		}
	}

	/** Null until RongIM.init has run. */
	public static synchronized RongContext getInstance() {
		return instance;
	}
}

/*
 * Stand-in for com.umeng.fb.FeedbackAgent of the Umeng feedback SDK (not served on Maven Central).
 * Written from the app's calls. There is no feedback server here, so sync() finds no new replies
 * from the developer and changes nothing.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	private static boolean sDebug;
	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	/** Fetches replies to the user's feedback; with no feedback server there are none. */
	public void sync() {
		if (sDebug) {
			System.out.println("FeedbackAgent stand-in: sync for " + mContext.getPackageName() + ", no replies");
		}
	}
}

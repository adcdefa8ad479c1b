/*
 * Stand-in for com.mob.tools.utils.UIHandler (MobTools, not served on Maven Central): hands a
 * message to a Handler.Callback on the main (UI) thread, from any thread.
 */
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

	public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
		Message msg = Message.obtain();
		msg.what = what;
		return sendMessage(msg, callback);
	}

	/** Posts msg to the main looper, where callback.handleMessage(msg) runs. */
	public static boolean sendMessage(Message msg, Handler.Callback callback) {
		return new Handler(Looper.getMainLooper(), callback).sendMessage(msg);
	}
}

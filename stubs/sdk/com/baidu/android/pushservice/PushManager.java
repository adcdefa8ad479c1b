/*
 * Stand-in for com.baidu.android.pushservice.PushManager of the Baidu Push SDK (not served on
 * Maven Central). Written from the app's calls. There is no push service here: startWork only
 * records the call (readable through the getters). No bind result is sent by itself; the push
 * events (bind, message, notification ...) reach the app as the broadcasts that
 * PushMessageReceiver describes.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	private static volatile String sApiKey;
	private static volatile int sLoginType = -1;

	/** Records a start of push work for the app (loginType 0: by API key). */
	public static void startWork(Context context, int loginType, String apiKey) {
		sLoginType = loginType;
		sApiKey = apiKey;
	}

	/** The API key of the last startWork call, or null when push work was never started. */
	public static String getApiKey() {
		return sApiKey;
	}

	/** The login type of the last startWork call, or -1 when push work was never started. */
	public static int getLoginType() {
		return sLoginType;
	}
}

/*
 * Stand-in for cn.sharesdk.framework.ShareSDK (ShareSDK, not served on Maven Central). Written from
 * the app's calls: it keeps the app key and each platform's developer info and hands out the
 * platforms it knows (only WeChat, cn.sharesdk.wechat.friends.Wechat). See Platform for sign-in.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	private static String sAppKey;
	private static final Map<String, HashMap<String, Object>> sDevInfo = new HashMap<String, HashMap<String, Object>>();

	public static synchronized void initSDK(Context context, String appKey) {
		sAppKey = appKey;
	}

	public static synchronized void stopSDK(Context context) {
		sAppKey = null;
	}

	public static synchronized void setPlatformDevInfo(String platformName, HashMap<String, Object> info) {
		sDevInfo.put(platformName, new HashMap<String, Object>(info));
	}

	/** A platform by name, or null for a platform this stand-in does not have. */
	public static Platform getPlatform(Context context, String platformName) {
		if (Wechat.NAME.equals(platformName)) {
			return new Wechat(context);
		}
		return null;
	}
}

/*
 * Stand-in for cn.sharesdk.framework.PlatformDb (ShareSDK, not served on Maven Central): the
 * signed-in account of one platform (user id and access token), kept in the app's
 * SharedPreferences file "sharesdk_<platform name>".
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {

	private final SharedPreferences mPrefs;

	PlatformDb(Context context, String platformName) {
		mPrefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
	}

	public String getToken() {
		return mPrefs.getString("token", null);
	}

	public String getUserId() {
		return mPrefs.getString("userId", null);
	}

	void putAccount(String userId, String token) {
		mPrefs.edit().putString("userId", userId).putString("token", token).commit();
	}
}

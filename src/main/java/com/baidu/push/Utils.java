package com.baidu.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps whether this device is bound to the push service.
 */
public class Utils {

	public static final String KEY_BIND_FLAG = "bind_flag";

	public static void setBind(Context context, boolean flag) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(KEY_BIND_FLAG, flag).apply();
	}
}

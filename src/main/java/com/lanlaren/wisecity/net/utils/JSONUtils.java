/*
 * Checks an API response string and reacts to its "state" field with toasts or a broadcast.
 */
package com.lanlaren.wisecity.net.utils;

import android.content.Context;
import android.content.Intent;

import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.utils.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	private static final String TAG = "JSONUtils";

	/**
	 * 说明: 在调用接口返回数据后使用,判断返回的json是否合法 return JSONObject 为null表示不合法
	 */
	public static JSONObject isValidate(Context context, String result) {
		JSONObject j = null;

		try {

			// Null input takes the same catch path as unparsable JSON.
			if (null == result) {
				throw new JSONException("接口返回的json为null --> \"" + result + "\"");
			}

			j = new JSONObject(result);

			// State 0, state 4 and any unlisted code return the object. States 2, 3, 5 and 15 show
			// a toast and return null, and state 2 also broadcasts kBroadcast_LoginExpired. A
			// missing state field falls to the catch and also returns null.
			switch (j.getInt("state")) {
			case 0:
				GLog.d(TAG, "接口返回结果成功: state=0");
				break;
			case 2:
				WCApplication.showToast("登录超时");
				Intent intent = new Intent();
				intent.setAction("kBroadcast_LoginExpired");
				WCApplication.getApplication().sendBroadcast(intent);

				j = null;
				break;
			case 3:
				WCApplication.showToast("系统内部错误");
				j = null;
				break;
			case 5: {
				WCApplication.showToast("网络繁忙,请稍后重试");
				j = null;
				break;
			}
			case 15:
				WCApplication.showToast("手机号或密码错误");
				j = null;
				break;
			case 4:
				WCApplication.showToast("暂无更新");
				break;
			default: {
			}
			}

		} catch (JSONException e) {

			WCApplication.showToast("网络连接有误");
			j = null;
		}

		return j;
	}

}

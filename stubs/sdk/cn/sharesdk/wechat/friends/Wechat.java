/*
 * Stand-in for cn.sharesdk.wechat.friends.Wechat (ShareSDK's WeChat platform, not served on Maven
 * Central). Sign-in reports the identity given by the system property "wisecity.wechat.identity"
 * (the WeChat user id), and is refused when it is unset; see Platform.
 */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public Wechat(Context context) {
		super(context, NAME, "wisecity.wechat.identity");
	}
}

/*
 * Stand-in for cn.sharesdk.framework.Platform (ShareSDK, not served on Maven Central). Written
 * from the app's calls (WeChat sign-in).
 *
 * Sign-in: showUser(null) asks the platform for the current user. There is no WeChat here: the
 * identity comes from the system property the platform names (for WeChat
 * "wisecity.wechat.identity"; its value is the WeChat user id, the openid). With it, the account
 * is stored (user id and a new access token) and onComplete(platform, ACTION_USER_INFOR, info)
 * reports it, info holding "openid" and "nickname"; without it (unset or blank) the sign-in is
 * refused with onError(platform, ACTION_USER_INFOR, throwable). The listener is called on a
 * background thread, as the SDK does. isValid() is true once an account is stored.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {

	/** The action of showUser: reading the user's profile. */
	public static final int ACTION_USER_INFOR = 8;

	private final String mName;
	private final String mIdentityProperty;
	private final PlatformDb mDb;
	private volatile PlatformActionListener mListener;
	private boolean mSsoDisabled;

	protected Platform(Context context, String name, String identityProperty) {
		mName = name;
		mIdentityProperty = identityProperty;
		mDb = new PlatformDb(context, name);
	}

	public PlatformDb getDb() {
		return mDb;
	}

	/** True when an account (user id and token) has been signed in and stored. */
	public boolean isValid() {
		return notEmpty(mDb.getUserId()) && notEmpty(mDb.getToken());
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** true: sign in through the web page instead of the platform's own app. Kept only. */
	public void SSOSetting(boolean disabled) {
		mSsoDisabled = disabled;
	}

	/** Signs in and reads the user's profile (account null: the user signing in). */
	public void showUser(final String account) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PlatformActionListener listener = mListener;
				String identity = System.getProperty(mIdentityProperty);
				if (identity == null || identity.trim().length() == 0) {
					if (listener != null) {
						listener.onError(Platform.this, ACTION_USER_INFOR,
								new Throwable(mName + " sign-in refused: no identity in " + mIdentityProperty));
					}
					return;
				}
				String userId = identity.trim();
				mDb.putAccount(userId, UUID.randomUUID().toString().replace("-", ""));
				HashMap<String, Object> info = new HashMap<String, Object>();
				info.put("openid", userId);
				info.put("nickname", userId);
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_USER_INFOR, info);
				}
			}
		}, mName + "-showUser").start();
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}
}

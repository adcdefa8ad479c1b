/*
 * Stand-in for the RongCloud IM library's user info (the RongCloud SDK is not to be had here): what
 * the app's UserInfoProvider answers for a user id.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
	private final String userId;
	private final String name;
	/** Kept as given; this stand-in draws no portraits. */
	private final Uri portraitUri;

	public UserInfo(String userId, String name, Uri portraitUri) {
		this.userId = userId;
		this.name = name;
		this.portraitUri = portraitUri;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}
}

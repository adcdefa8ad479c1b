/*
 * Stand-in for the RongCloud IM library's message content base class (the RongCloud SDK is not to
 * be had here). When the kit attaches the sender's user info to messages
 * (RongIM.setMessageAttachedUserInfo), it travels here.
 */
package io.rong.imlib.model;

public abstract class MessageContent {
	private UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}

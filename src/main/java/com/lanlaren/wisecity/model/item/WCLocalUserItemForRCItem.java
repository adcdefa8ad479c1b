package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * Cached display data (name, avatar) of a chat user or group, keyed by its chat id.
 */
public class WCLocalUserItemForRCItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String avatar;
	private String userId;
	private String username;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}

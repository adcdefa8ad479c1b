/*
 * Holds one blacklist entry as an id, a nested user and a separate user id, with plain getters and
 * setters.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * One entry of a club or event blacklist. Filled by WCClubEventBlacklistItemParser.
 */
public class WCClubEventBlacklistItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idd;
	/**
	 * user and userId are set separately. Nothing keeps them consistent, and user may be null.
	 */
	private WCUserItem user;
	private int userId;

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public WCUserItem getUser() {
		return user;
	}

	public void setUser(WCUserItem user) {
		this.user = user;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}

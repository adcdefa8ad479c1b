/*
 * Holds one follow record: a linked user object beside its id, plus an add time and a kind, each
 * stored exactly as given.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * One follow relation with the followed or following user. Filled by WCFollowItemParser.
 */
public class WCFollowItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * user and userId are set separately, so userId can be nonzero while user is null; serializing
	 * a non-null user requires WCUserItem to be Serializable.
	 */
	private WCUserItem user;
	private int userId;
	private String addTime;
	private int idd;
	private int kind;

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

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}
}

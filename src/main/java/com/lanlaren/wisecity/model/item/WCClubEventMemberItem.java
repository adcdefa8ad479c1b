/*
 * Serializable holder for one member record, filled by WCClubEventMemberItemParser through its
 * setters. It does no checking of its own, so every int reads 0 and user stays null until set.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

public class WCClubEventMemberItem implements Serializable{

	private static final long serialVersionUID = 1L;
	private int idd;
	private int status;
	private int preventMsg;
	private int objectId;
	private int role;
	
	//成员用户id
	private int userId;
	//成员用户
	private WCUserItem user;
	
	public int getIdd() {
		return idd;
	}
	public void setIdd(int idd) {
		this.idd = idd;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getPreventMsg() {
		return preventMsg;
	}
	public void setPreventMsg(int preventMsg) {
		this.preventMsg = preventMsg;
	}
	public int getObjectId() {
		return objectId;
	}
	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}
	public int getRole() {
		return role;
	}
	public void setRole(int role) {
		this.role = role;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	/**
	 * Returns null when the JSON this item was parsed from had no user or a null user.
	 */
	public WCUserItem getUser() {
		return user;
	}
	public void setUser(WCUserItem user) {
		this.user = user;
	}
	
	
	
}

/*
 * Serializable record of a saved forum post: the entry's idd, the post's forumId, the add time as
 * text, and optionally the parsed post itself, which the favorite parser fills in and marks
 * favorited.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

public class WCForumFavoriteItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int idd;
	private int forumId;
	
	private String addTime;
	
	private WCForumItem forum;

	@Override
	public String toString() {
		// For idd 3 and forumId 40 this gives 【3:40】.
		return "【"+idd+":"+forumId+"】";
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getForumId() {
		return forumId;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public WCForumItem getForum() {
		return forum;
	}

	public void setForum(WCForumItem forum) {
		this.forum = forum;
	}
}

/*
 * Serializable evaluation record holding ids, text, an int level, a reply count and the author
 * both as a WCUserItem object and as a plain userId. The setters store values as given, so this
 * class never keeps the user object and userId, or shopId and shopItemId, in step.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * An evaluation of a shop or shop item. Filled by WCShopEvaluateItemParser.
 */
public class WCShopEvaluateItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String addTime;
	private String content;
	private int idd;
	private int level;
	private int replyCount;
	/**
	 * A non-null user is written with the record when it is serialized, so its class must be
	 * Serializable or writing throws NotSerializableException.
	 */
	private WCUserItem user;
	private int shopId;
	private int shopItemId;
	private int userId;

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public WCUserItem getUser() {
		return user;
	}

	public void setUser(WCUserItem user) {
		this.user = user;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public int getShopItemId() {
		return shopItemId;
	}

	public void setShopItemId(int shopItemId) {
		this.shopItemId = shopItemId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}

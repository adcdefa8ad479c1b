/*
 * Serializable member record: ids, kind, name, phone, description, position, add time, and the
 * member's user both as a WCUserItem and as userId. Every accessor just stores or returns its
 * field, so no value is checked or derived.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * An employee of a shop. Filled by WCShopMemberItemParser.
 */
public class WCShopMemberItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idd;
	private int kind;
	private String name;
	/**
	 * Kept as a String, so leading zeros or a plus sign survive as given.
	 */
	private String phone;
	/**
	 * user and userId are set independently; updating one does not change the other, so callers
	 * must set both to keep them matching.
	 */
	private WCUserItem user;
	private String addTime;
	private String desc;
	private int position;
	private int shopId;
	private int userId;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public WCUserItem getUser() {
		return user;
	}

	public void setUser(WCUserItem user) {
		this.user = user;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}

/*
 * Serializable record of one phone-book entry: contact text, coordinates, category, area, shop and
 * user ids, counters and flags, plus a nested share block and user object. Plain getters and
 * setters hold each field, and copyFromYellowPageItem overwrites all nineteen of them from another
 * instance in one call.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * A yellow-page entry (phone book). Filled by WCYellowPageItemParser.
 */
public class WCYellowPageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String address;
	private int categoryId;
	private int commentCount;
	private String desc;
	private int favorited;
	private int idd;
	/**
	 * Doubles defaulting to 0.0, so an entry whose coordinates were never set sits at 0,0 rather
	 * than being marked missing.
	 */
	private double latitude;
	private double longitude;
	private String name;
	private String phone;
	private int power;
	/**
	 * Serializing an entry also writes this share block and the user object; a non-null user must
	 * therefore be Serializable too, or writing throws NotSerializableException.
	 */
	private WCShareWebItem share;
	private int status;
	/**
	 * userId and user are separate fields; the setters never sync one with the other.
	 */
	private int userId;
	private String addTime;
	private int areaId;
	private int shopId;
	private String updateTime;
	private WCUserItem user;

	/**
	 * Copies every field of another entry into this one, so the instance that lists and
	 * screens hold shows an edit without being replaced.
	 */
	public void copyFromYellowPageItem(WCYellowPageItem other) {
		// A null source leaves this entry untouched instead of clearing it.
		if (other == null) {
			return;
		}
		this.address = other.address;
		this.categoryId = other.categoryId;
		this.commentCount = other.commentCount;
		this.desc = other.desc;
		this.favorited = other.favorited;
		// The id is overwritten too, so after the call this instance takes the source's identity.
		this.idd = other.idd;
		this.latitude = other.latitude;
		this.longitude = other.longitude;
		this.name = other.name;
		this.phone = other.phone;
		this.power = other.power;
		// Only references are copied: both entries then share the same WCShareWebItem and, below,
		// WCUserItem objects, so a later change through one shows in the other.
		this.share = other.share;
		this.status = other.status;
		this.userId = other.userId;
		this.addTime = other.addTime;
		this.areaId = other.areaId;
		this.shopId = other.shopId;
		this.updateTime = other.updateTime;
		// A field added to the class needs a line here as well, or edits to it will not be copied.
		this.user = other.user;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getFavorited() {
		return favorited;
	}

	public void setFavorited(int favorited) {
		this.favorited = favorited;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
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

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public WCShareWebItem getShare() {
		return share;
	}

	public void setShare(WCShareWebItem share) {
		this.share = share;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public WCUserItem getUser() {
		return user;
	}

	public void setUser(WCUserItem user) {
		this.user = user;
	}
}

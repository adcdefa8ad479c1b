/*
 * Holds the fields common to all deals as private state with one get/set pair each; because every
 * field is private, subclasses reach these values only through the accessors.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * Fields shared by every deal kind. WCDealItemParser.parseItem fills them into an
 * instance of one of the four subclasses.
 */
public class WCDealItem implements Serializable {

	/**
	 * Fixed at 1, so a serialized subclass instance can still be read back after compatible field
	 * additions; fields absent from the stream come back as 0, 0.0 or null.
	 */
	private static final long serialVersionUID = 1L;

	private String addTime;
	private String address;
	private int commentCount;
	private String dealPerson;
	private String dealPhone;
	private String desc;
	private int favorited;
	private int idd;
	/**
	 * imageCount and images are set independently; nothing keeps imageCount equal to
	 * images.length, and images may be null while imageCount is nonzero.
	 */
	private int imageCount;
	/**
	 * setImages keeps the caller's array reference and getImages returns that same array, so
	 * editing the returned array changes this item.
	 */
	private String[] images;
	private double latitude;
	private double longitude;
	private int power;
	/**
	 * Serializing an item also writes the referenced share and user objects, so their types must
	 * be Serializable whenever these fields are non-null, or writing throws
	 * NotSerializableException.
	 */
	private WCShareWebItem share;
	private int status;
	private int supplyOrDemand;
	private WCUserItem user;
	/**
	 * userId and user are separate fields; setting one does not set the other.
	 */
	private int userId;
	private String updateTime;

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getDealPerson() {
		return dealPerson;
	}

	public void setDealPerson(String dealPerson) {
		this.dealPerson = dealPerson;
	}

	public String getDealPhone() {
		return dealPhone;
	}

	public void setDealPhone(String dealPhone) {
		this.dealPhone = dealPhone;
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

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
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

	public int getSupplyOrDemand() {
		return supplyOrDemand;
	}

	public void setSupplyOrDemand(int supplyOrDemand) {
		this.supplyOrDemand = supplyOrDemand;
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

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}

/*
 * Holds one banner record as plain mutable fields with getters and setters. It is filled either
 * through the three-argument constructor or, as WCBannerItemParser does, through the no-argument
 * constructor followed by one setter per field. It is Serializable, so instances can be written
 * out and read back.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

public class WCBannerItem implements Serializable {
	
	/**
	 * Fixed version id; changing it makes previously serialized banners fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private int idd;
	private int kind;
	private int objectId;
	private String image;
	private String boardTitle;
	private boolean pureWeb;
	private String weburl;
	private int childTopId;
	private int localChildTopId;
	private int childLatestId;
	private int localChildLatestId;
	private boolean hasNew;

	/**
	 * Sets only the object id, image and title; the four explicit resets repeat Java defaults, and
	 * idd, kind, weburl and both local ids stay 0 or null.
	 */
	public WCBannerItem(int objectId, String image, String boardTitle) {

		this.objectId = objectId;
		this.image = image;
		this.boardTitle = boardTitle;
		pureWeb = false;

		childTopId = 0;
		childLatestId = 0;
		hasNew = false;
	}

	/**
	 * Leaves every field at 0, false or null until the setters run.
	 */
	public WCBannerItem() {

	}

	@Override
	public String toString() {

		// Shows only idd, kind and objectId; for example, idd 5, kind 2 and objectId 10 give 【5:2,
		// 10】.
		return "【" + idd + ":" + kind + ", " + objectId + "】";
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

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getBoardTitle() {
		return boardTitle;
	}

	public void setBoardTitle(String boardTitle) {
		this.boardTitle = boardTitle;
	}

	public boolean isPureWeb() {
		return pureWeb;
	}

	public void setPureWeb(boolean pureWeb) {
		this.pureWeb = pureWeb;
	}

	public String getWeburl() {
		return weburl;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	public int getChildTopId() {
		return childTopId;
	}

	public void setChildTopId(int childTopId) {
		this.childTopId = childTopId;
	}

	public int getLocalChildTopId() {
		return localChildTopId;
	}

	public void setLocalChildTopId(int localChildTopId) {
		this.localChildTopId = localChildTopId;
	}

	public int getChildLatestId() {
		return childLatestId;
	}

	public void setChildLatestId(int childLatestId) {
		this.childLatestId = childLatestId;
	}

	public int getLocalChildLatestId() {
		return localChildLatestId;
	}

	public void setLocalChildLatestId(int localChildLatestId) {
		this.localChildLatestId = localChildLatestId;
	}

	public boolean isHasNew() {
		return hasNew;
	}

	public void setHasNew(boolean hasNew) {
		this.hasNew = hasNew;
	}
}

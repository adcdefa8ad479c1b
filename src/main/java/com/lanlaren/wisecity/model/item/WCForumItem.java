/*
 * Holds a topic or reply as private fields with get/set pairs, linking to other WCForumItem
 * objects as its main topic, the item it answers and a list of replies, so one instance can head a
 * tree. Counts and ids stand beside those links without being derived from them: replyCount need
 * not match the list size, nor forumMainId the main topic's idd.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

/**
 * A forum topic or reply, with its main topic, the floor it answers and its own
 * replies. Filled by WCForumItemParser.
 */
public class WCForumItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String addTime;
	private int best;
	private int categoryId;
	private String content;
	private int favorited;
	private int flid;
	/**
	 * floor is an int stored as given; no ordering among replies is kept here.
	 */
	private int floor;
	private int forumMainId;
	private int idd;
	/**
	 * images keeps the caller's array reference, so edits through the array returned by getImages
	 * change this item.
	 */
	private String[] images;
	private int power;
	private int replyCount;
	/**
	 * replyForums holds the caller's list as given, not a copy; a reply in it may itself carry
	 * replies, and serializing walks that whole graph, writing an object met twice only once.
	 */
	private List<WCForumItem> replyForums;
	/**
	 * replyToUser and replyToUserId are separate; setting one leaves the other as it was.
	 */
	private WCUserItem replyToUser;
	private int replyToUserId;
	private WCShareWebItem share;
	/**
	 * supportCount and supported are independent, so changing supported does not change
	 * supportCount.
	 */
	private int supportCount;
	private int supported;
	private String title;
	private String updateTime;
	private WCUserItem user;
	private int userId;
	/**
	 * forumMain and forumReplyTo may point at items that also list this one in replyForums; Java
	 * serialization records repeated objects by back-reference, so such cycles serialize without
	 * looping.
	 */
	private WCForumItem forumMain;
	private WCForumItem forumReplyTo;
	/**
	 * forumReplyToId is set apart from forumReplyTo, so either can be present without the other.
	 */
	private int forumReplyToId;
	private int status;
	/**
	 * viewCount and viewCountUniq are separate counts; nothing here relates them, and both read 0
	 * until set.
	 */
	private int viewCount;
	private int viewCountUniq;
	private String voice;

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getBest() {
		return best;
	}

	public void setBest(int best) {
		this.best = best;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getFavorited() {
		return favorited;
	}

	public void setFavorited(int favorited) {
		this.favorited = favorited;
	}

	public int getFlid() {
		return flid;
	}

	public void setFlid(int flid) {
		this.flid = flid;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public int getForumMainId() {
		return forumMainId;
	}

	public void setForumMainId(int forumMainId) {
		this.forumMainId = forumMainId;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public List<WCForumItem> getReplyForums() {
		return replyForums;
	}

	public void setReplyForums(List<WCForumItem> replyForums) {
		this.replyForums = replyForums;
	}

	public WCUserItem getReplyToUser() {
		return replyToUser;
	}

	public void setReplyToUser(WCUserItem replyToUser) {
		this.replyToUser = replyToUser;
	}

	public int getReplyToUserId() {
		return replyToUserId;
	}

	public void setReplyToUserId(int replyToUserId) {
		this.replyToUserId = replyToUserId;
	}

	public WCShareWebItem getShare() {
		return share;
	}

	public void setShare(WCShareWebItem share) {
		this.share = share;
	}

	public int getSupportCount() {
		return supportCount;
	}

	public void setSupportCount(int supportCount) {
		this.supportCount = supportCount;
	}

	public int getSupported() {
		return supported;
	}

	public void setSupported(int supported) {
		this.supported = supported;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public WCForumItem getForumMain() {
		return forumMain;
	}

	public void setForumMain(WCForumItem forumMain) {
		this.forumMain = forumMain;
	}

	public WCForumItem getForumReplyTo() {
		return forumReplyTo;
	}

	public void setForumReplyTo(WCForumItem forumReplyTo) {
		this.forumReplyTo = forumReplyTo;
	}

	public int getForumReplyToId() {
		return forumReplyToId;
	}

	public void setForumReplyToId(int forumReplyToId) {
		this.forumReplyToId = forumReplyToId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getViewCountUniq() {
		return viewCountUniq;
	}

	public void setViewCountUniq(int viewCountUniq) {
		this.viewCountUniq = viewCountUniq;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}
}

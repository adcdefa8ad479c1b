/*
 * Holds every club field as plain data, each with a getter and setter and no logic. Flags and
 * roles are ints, not booleans or enums. Nested lists and objects are stored by reference.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

/**
 * A club: title, logo, texts, owner, counts, members and managers, share block and the
 * current user's role and membership. Filled by WCClubItemParser.
 */
public class WCClubItem implements Serializable {

	/**
	 * The serialization id is fixed so stored instances stay readable when fields are only added.
	 */
	private static final long serialVersionUID = 1L;

	private String address;
	private String brief;
	private String desc;
	private int eventCount;
	private int forumCount;
	private int idd;
	/**
	 * isMember is an int, like joinLimit, receiveMsg and power. This class gives none of their
	 * values a meaning and accepts any int.
	 */
	private int isMember;
	private int joinLimit;
	private String logo;
	/**
	 * memberCount is separate from the members list. Nothing keeps it equal to members.size().
	 */
	private int memberCount;
	/**
	 * The getter returns the stored list itself, so a caller's changes alter this item. The list
	 * is null until set.
	 */
	private List<WCUserItem> members;
	private String notice;
	/**
	 * The nested share block is stored by reference and is null until set.
	 */
	private WCShareWebItem share;
	private String title;
	/**
	 * The owner appears both as user and as userId. They are set separately and may disagree.
	 */
	private WCUserItem user;
	/**
	 * userCRole is a plain int. This class gives its values no meaning.
	 */
	private int userCRole;
	private int userId;
	/**
	 * An int, not a list: nothing here counts pending requests itself.
	 */
	private int waitingForPassAddMember;
	private String addTime;
	private int hot;
	/**
	 * latitude and longitude default to 0.0 when never set. That is a valid coordinate, so an
	 * unset place cannot be told from a real one.
	 */
	private double latitude;
	private int limitCount;
	private double longitude;
	/**
	 * managerCount, like memberCount, is not derived from its list and can differ from
	 * managers.size().
	 */
	private int managerCount;
	private List<WCUserItem> managers;
	private int power;
	private int receiveMsg;
	private int score;
	private int status;
	/**
	 * tagids and tags are both plain strings. They are never split or matched against each other
	 * here.
	 */
	private String tagids;
	private String tags;
	/**
	 * All counts are ints with no bound or sign check.
	 */
	private int viewCount;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getEventCount() {
		return eventCount;
	}

	public void setEventCount(int eventCount) {
		this.eventCount = eventCount;
	}

	public int getForumCount() {
		return forumCount;
	}

	public void setForumCount(int forumCount) {
		this.forumCount = forumCount;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getIsMember() {
		return isMember;
	}

	public void setIsMember(int isMember) {
		this.isMember = isMember;
	}

	public int getJoinLimit() {
		return joinLimit;
	}

	public void setJoinLimit(int joinLimit) {
		this.joinLimit = joinLimit;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public List<WCUserItem> getMembers() {
		return members;
	}

	public void setMembers(List<WCUserItem> members) {
		this.members = members;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public WCShareWebItem getShare() {
		return share;
	}

	public void setShare(WCShareWebItem share) {
		this.share = share;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public WCUserItem getUser() {
		return user;
	}

	public void setUser(WCUserItem user) {
		this.user = user;
	}

	public int getUserCRole() {
		return userCRole;
	}

	public void setUserCRole(int userCRole) {
		this.userCRole = userCRole;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getWaitingForPassAddMember() {
		return waitingForPassAddMember;
	}

	public void setWaitingForPassAddMember(int waitingForPassAddMember) {
		this.waitingForPassAddMember = waitingForPassAddMember;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getHot() {
		return hot;
	}

	public void setHot(int hot) {
		this.hot = hot;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getManagerCount() {
		return managerCount;
	}

	public void setManagerCount(int managerCount) {
		this.managerCount = managerCount;
	}

	public List<WCUserItem> getManagers() {
		return managers;
	}

	public void setManagers(List<WCUserItem> managers) {
		this.managers = managers;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getReceiveMsg() {
		return receiveMsg;
	}

	public void setReceiveMsg(int receiveMsg) {
		this.receiveMsg = receiveMsg;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTagids() {
		return tagids;
	}

	public void setTagids(String tagids) {
		this.tagids = tagids;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}
}

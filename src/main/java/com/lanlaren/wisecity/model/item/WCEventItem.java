/*
 * Holds one event as private fields with get/set pairs, including links to its club, its creator
 * and member users, and a share object. Counts and lists, ids and linked objects, and the several
 * time strings are all stored separately, so nothing here keeps memberCount equal to the members
 * list size or clubId equal to the club's own id. Times stay as text, and any ordering of start,
 * end and application times has to be checked by whoever fills or reads the item.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

/**
 * A club event: texts, place, contact, price, limits, counts, status, owning club and
 * members. Filled by WCEventItemParser.
 */
public class WCEventItem implements Serializable {

	/**
	 * Kept at 1 so stored copies deserialize after compatible field changes, with any field
	 * missing from the stream left at its default.
	 */
	private static final long serialVersionUID = 1L;

	private String address;
	/**
	 * club and clubId are set independently, so the club object's id and clubId can disagree if
	 * only one of them was set.
	 */
	private WCClubItem club;
	private int clubId;
	private String desc;
	private int flid;
	private int forumCount;
	private int idd;
	private int isMember;
	private String logo;
	/**
	 * memberCount is a separate number, not derived from members; an event may report memberCount
	 * 30 while members holds fewer entries or is null.
	 */
	private int memberCount;
	/**
	 * setMembers stores the caller's list, not a copy, so later changes to that list show through
	 * getMembers; serializing needs the list and every member in it to be Serializable.
	 */
	private List<WCUserItem> members;
	private WCShareWebItem share;
	private String startTime;
	private int status;
	private String title;
	/**
	 * user and userId are separate fields; setting one leaves the other unchanged.
	 */
	private WCUserItem user;
	private int userId;
	private int viewCount;
	private String addTime;
	/**
	 * applyStartTime, applyEndTime, startTime and endTime are plain Strings with no format check,
	 * so comparing them needs parsing first.
	 */
	private String applyEndTime;
	private String applyStartTime;
	private int commentCount;
	private String contact;
	private String endTime;
	private int hot;
	/**
	 * joinLimit, joinMemberLimit and limitCount are three independent ints with no relation
	 * enforced here; each reads 0 until set.
	 */
	private int joinLimit;
	private int joinMemberLimit;
	/**
	 * Unset coordinates read 0.0, the same as a real zero latitude or longitude.
	 */
	private double latitude;
	private int limitCount;
	private double longitude;
	private int power;
	/**
	 * price is text and priceType is a separate int; how one depends on the other is not decided
	 * in this class.
	 */
	private String price;
	private int priceType;
	/**
	 * tagids is stored as one String and is not split into separate tags here.
	 */
	private String tagids;
	private String updateTime;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public WCClubItem getClub() {
		return club;
	}

	public void setClub(WCClubItem club) {
		this.club = club;
	}

	public int getClubId() {
		return clubId;
	}

	public void setClubId(int clubId) {
		this.clubId = clubId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getFlid() {
		return flid;
	}

	public void setFlid(int flid) {
		this.flid = flid;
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

	public WCShareWebItem getShare() {
		return share;
	}

	public void setShare(WCShareWebItem share) {
		this.share = share;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getApplyEndTime() {
		return applyEndTime;
	}

	public void setApplyEndTime(String applyEndTime) {
		this.applyEndTime = applyEndTime;
	}

	public String getApplyStartTime() {
		return applyStartTime;
	}

	public void setApplyStartTime(String applyStartTime) {
		this.applyStartTime = applyStartTime;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getHot() {
		return hot;
	}

	public void setHot(int hot) {
		this.hot = hot;
	}

	public int getJoinLimit() {
		return joinLimit;
	}

	public void setJoinLimit(int joinLimit) {
		this.joinLimit = joinLimit;
	}

	public int getJoinMemberLimit() {
		return joinMemberLimit;
	}

	public void setJoinMemberLimit(int joinMemberLimit) {
		this.joinMemberLimit = joinMemberLimit;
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

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public String getTagids() {
		return tagids;
	}

	public void setTagids(String tagids) {
		this.tagids = tagids;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}

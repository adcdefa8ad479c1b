/*
 * Serializable record of a user's profile, status flags, activity counters and related lists,
 * produced by WCUserParser and kept as the item of the cached WCUser. It has no behaviour beyond
 * getters, setters and toString; its meaning comes from how other code reads it, for example
 * WCUser treats a positive id with a non-null phone as a logged-in user.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

public class WCUserItem implements Serializable{

	/**
	 * The cached WCUser file holds this object, so changing this value makes old cache files fail
	 * to deserialize; WCUser.readFromCache then returns null and the user starts with no item.
	 */
	private static final long serialVersionUID = 7313432835244008176L;
	/**
	 * Must be positive for WCUser.isLogon and currentUserIdOrNoUser to treat the user as logged
	 * in.
	 */
	private int idd;// "用户ID",
	private int valid;// "用户是否有效",
	private int role;// "用户的角色",
	private String username;// "用户昵称",
	/**
	 * Marked transient, so Java serialization of the cached user omits it and it comes back null
	 * after deserialization unless set again, as WCUser.parseAfterDoLogin does on login.
	 */
	private transient String password;// "用户密码
	/**
	 * Non-null is required for isLogon, and isPhoneVerify further needs it to start with "1".
	 */
	private String phone;// 电话  
	private int score;// "用户积分",
	private int checkInDays;// 用户连续签到的天数
	/**
	 * Kept as text, so no date parsing happens in this class; the same holds for birthday.
	 */
	private String lastCheckInTime;// 用户上次签到时间(checkInDays),
	private String avatar;// "头像地址",
	private String cover;// "封面地址",
	private String profile;
	private int sex;// "性别",
	/**
	 * areaId, areaParentId and smallAreaId are independent ints; nothing here checks that they
	 * form a consistent hierarchy.
	 */
	private int areaId;// "所在城市id",
	private int areaParentId;
	private int smallAreaId;
	private String birthday;
	/**
	 * Stored as an int, so it can only hold values within the int range.
	 */
	private int qq;// qq
	private String email;// email
	/**
	 * WCUser.isPhoneVerify reads the phone text, not this flag.
	 */
	private int verifyPhone;//"是否验证过手机",
	/**
	 * WCUser.isVerify is true when this is above zero.
	 */
	private int verify;// "是否身份验证过",
	/**
	 * hasPassedIdentity checks only that this is non-null and non-empty, without requiring a
	 * login.
	 */
	private String identityCode;// "验证信息",
	private String realname;// 真实姓名
	private String identityCard1;// 身份证正面照
	private String identityCard2;// 身份证反面照
	/**
	 * The push identifiers are stored as given; nothing in this class reads them.
	 */
	private String pushUserId;
    private String pushChannelId;
    private int followKind;// 关系类型
    private int following;// "关注数",
    private int followed;// "被关注数",
	/**
	 * An int flag like the others here rather than a boolean; no conversion happens in this class.
	 */
	private int isDeliveryMan;//"是否是送货兄弟",
	private String wxnickname;//"微信昵称",
    /**
     * isWeixinVerify passes this to Constants.CHECK_VALID_STRING after the login check.
     */
    private String wxunionid;//"微信unionId",
	
	public int getIsDeliveryMan() {
		return isDeliveryMan;
	}

	public void setIsDeliveryMan(int isDeliveryMan) {
		this.isDeliveryMan = isDeliveryMan;
	}

	/**
	 * The getters return the stored array itself, so a caller's edits to its elements show up in
	 * this item.
	 */
	private String[] tags;
	private String[] commonTags;
	private String rct;
	private String customLocation;
	/**
	 * Activity counters; this class stores whatever is set, including negatives, and never ties
	 * them to the lists below.
	 */
	private int forumCount;
	private int joinedEventCount;
	private int breakEventCount;
	private int createEventCount;
	private int cancelEventCount;
	private int joinedClubCount;
	private int manageClubCount;
	private int createClubCount;
	private int myShopCount;
	private int viewCount;
	private int dealUsedGoodsCount;
	private int dealHouseCount;
	private int dealJobCount;
	private int dealCarpoolCount;
	private int yellowPageCount;
	
	/**
	 * The blacklist and chat fields are plain ints; nothing here maps them to booleans.
	 */
	private int blacklistDisable;
	private int isInHisBlacklist;
	private int isInMyBlacklist;
	private int chatEnable;
	/**
	 * Nested lists are serialized along with this object, so their elements must be serializable
	 * too; visitors holds further user items of this same type.
	 */
	private List<WCUserItem> visitors;
	private List<WCShopItem> shops;
	
	/**
	 * Capitalized field name; getSid and setSid access it directly.
	 */
	private String Sid;
	
	
	public int getBlacklistDisable() {
		return blacklistDisable;
	}

	public void setBlacklistDisable(int blacklistDisable) {
		this.blacklistDisable = blacklistDisable;
	}

	public int getIsInHisBlacklist() {
		return isInHisBlacklist;
	}

	public void setIsInHisBlacklist(int isInHisBlacklist) {
		this.isInHisBlacklist = isInHisBlacklist;
	}

	public int getIsInMyBlacklist() {
		return isInMyBlacklist;
	}

	public void setIsInMyBlacklist(int isInMyBlacklist) {
		this.isInMyBlacklist = isInMyBlacklist;
	}

	public int getChatEnable() {
		return chatEnable;
	}

	public void setChatEnable(int chatEnable) {
		this.chatEnable = chatEnable;
	}

	public List<WCUserItem> getVisitors() {
		return visitors;
	}

	public void setVisitors(List<WCUserItem> visitors) {
		this.visitors = visitors;
	}

	/**
	 * Returns the live list, so additions by the caller change this item.
	 */
	public List<WCShopItem> getShops() {
		return shops;
	}

	public void setShops(List<WCShopItem> shops) {
		this.shops = shops;
	}

	public String[] getTags() {
		return tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	public String[] getCommonTags() {
		return commonTags;
	}

	public void setCommonTags(String[] commonTags) {
		this.commonTags = commonTags;
	}

	public String getRct() {
		return rct;
	}

	public void setRct(String rct) {
		this.rct = rct;
	}

	public String getCustomLocation() {
		return customLocation;
	}

	public void setCustomLocation(String customLocation) {
		this.customLocation = customLocation;
	}

	public int getForumCount() {
		return forumCount;
	}

	public void setForumCount(int forumCount) {
		this.forumCount = forumCount;
	}

	public int getJoinedEventCount() {
		return joinedEventCount;
	}

	public void setJoinedEventCount(int joinedEventCount) {
		this.joinedEventCount = joinedEventCount;
	}

	public int getBreakEventCount() {
		return breakEventCount;
	}

	public void setBreakEventCount(int breakEventCount) {
		this.breakEventCount = breakEventCount;
	}

	public int getCreateEventCount() {
		return createEventCount;
	}

	public void setCreateEventCount(int createEventCount) {
		this.createEventCount = createEventCount;
	}

	public int getCancelEventCount() {
		return cancelEventCount;
	}

	public void setCancelEventCount(int cancelEventCount) {
		this.cancelEventCount = cancelEventCount;
	}

	public int getJoinedClubCount() {
		return joinedClubCount;
	}

	public void setJoinedClubCount(int joinedClubCount) {
		this.joinedClubCount = joinedClubCount;
	}

	public int getManageClubCount() {
		return manageClubCount;
	}

	public void setManageClubCount(int manageClubCount) {
		this.manageClubCount = manageClubCount;
	}

	public int getCreateClubCount() {
		return createClubCount;
	}

	public void setCreateClubCount(int createClubCount) {
		this.createClubCount = createClubCount;
	}

	public int getMyShopCount() {
		return myShopCount;
	}

	public void setMyShopCount(int myShopCount) {
		this.myShopCount = myShopCount;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getDealUsedGoodsCount() {
		return dealUsedGoodsCount;
	}

	public void setDealUsedGoodsCount(int dealUsedGoodsCount) {
		this.dealUsedGoodsCount = dealUsedGoodsCount;
	}

	public int getDealHouseCount() {
		return dealHouseCount;
	}

	public void setDealHouseCount(int dealHouseCount) {
		this.dealHouseCount = dealHouseCount;
	}

	public int getDealJobCount() {
		return dealJobCount;
	}

	public void setDealJobCount(int dealJobCount) {
		this.dealJobCount = dealJobCount;
	}

	public int getDealCarpoolCount() {
		return dealCarpoolCount;
	}

	public void setDealCarpoolCount(int dealCarpoolCount) {
		this.dealCarpoolCount = dealCarpoolCount;
	}

	public int getYellowPageCount() {
		return yellowPageCount;
	}

	public void setYellowPageCount(int yellowPageCount) {
		this.yellowPageCount = yellowPageCount;
	}

	public String getSid() {
		return Sid;
	}

	/**
	 * Assigns the field without this. because the parameter name differs in case.
	 */
	public void setSid(String sid) {
		Sid = sid;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getValid() {
		return valid;
	}

	public void setValid(int valid) {
		this.valid = valid;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getCheckInDays() {
		return checkInDays;
	}

	public void setCheckInDays(int checkInDays) {
		this.checkInDays = checkInDays;
	}

	public String getLastCheckInTime() {
		return lastCheckInTime;
	}

	public void setLastCheckInTime(String lastCheckInTime) {
		this.lastCheckInTime = lastCheckInTime;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public int getAreaParentId() {
		return areaParentId;
	}

	public void setAreaParentId(int areaParentId) {
		this.areaParentId = areaParentId;
	}

	public int getSmallAreaId() {
		return smallAreaId;
	}

	public void setSmallAreaId(int smallAreaId) {
		this.smallAreaId = smallAreaId;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getQq() {
		return qq;
	}

	public void setQq(int qq) {
		this.qq = qq;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getVerifyPhone() {
		return verifyPhone;
	}

	public void setVerifyPhone(int verifyPhone) {
		this.verifyPhone = verifyPhone;
	}

	public int getVerify() {
		return verify;
	}

	public void setVerify(int verify) {
		this.verify = verify;
	}

	public String getIdentityCode() {
		return identityCode;
	}

	public void setIdentityCode(String identityCode) {
		this.identityCode = identityCode;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getIdentityCard1() {
		return identityCard1;
	}

	public void setIdentityCard1(String identityCard1) {
		this.identityCard1 = identityCard1;
	}

	public String getIdentityCard2() {
		return identityCard2;
	}

	public void setIdentityCard2(String identityCard2) {
		this.identityCard2 = identityCard2;
	}

	public String getPushUserId() {
		return pushUserId;
	}

	public void setPushUserId(String pushUserId) {
		this.pushUserId = pushUserId;
	}

	public String getPushChannelId() {
		return pushChannelId;
	}

	public void setPushChannelId(String pushChannelId) {
		this.pushChannelId = pushChannelId;
	}

	public int getFollowKind() {
		return followKind;
	}

	public void setFollowKind(int followKind) {
		this.followKind = followKind;
	}

	public int getFollowing() {
		return following;
	}

	public void setFollowing(int following) {
		this.following = following;
	}

	public int getFollowed() {
		return followed;
	}

	public void setFollowed(int followed) {
		this.followed = followed;
	}
	
	@Override
    public String toString(){
        // Example: id 42 and username "guest" render as 【42:guest】, and a null username prints as
        // null.
        return "【" + idd + ":" + username + "】";
    }

	public String getWxnickname() {
		return wxnickname;
	}

	public void setWxnickname(String wxnickname) {
		this.wxnickname = wxnickname;
	}

	public String getWxunionid() {
		return wxunionid;
	}

	public void setWxunionid(String wxunionid) {
		this.wxunionid = wxunionid;
	}

}

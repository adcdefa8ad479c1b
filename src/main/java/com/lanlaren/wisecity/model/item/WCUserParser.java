/*
 * Builds a WCUserItem from one JSON object. Scalar fields are copied through the WCBaseParser int
 * and string helpers. The visitors list is filled by calling this same parser on each entry, and
 * the shops list by WCShopItemParser. Semicolon-separated tag strings become arrays. All reading
 * happens inside one try block, so a failure part way leaves the item holding only the fields set
 * before it, and the caller still receives that item.
 */
package com.lanlaren.wisecity.model.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCUserParser {
    
    /**
     * Returns null only for a null argument; otherwise it always returns an item, because every
     * exception raised while reading is caught below, so the declared JSONException does not reach
     * the caller from this body.
     */
    public static WCUserItem parseItem(JSONObject jsonObj_) throws JSONException {
        if (jsonObj_ == null) {
            return null;
        }else{
        	WCUserItem itemTmp      = new WCUserItem();
        	// Fields are read in a fixed order, and if any step throws, every later step is
        	// skipped, so moving a line changes which fields survive a bad payload; for example, a
        	// visitors array holding a non-object makes getJSONObject throw, and shops, tags and
        	// all counters after it stay unset.
        	try{
        		itemTmp.setSid(WCBaseParser.getStringWithDefault(jsonObj_, "Sid"));
        		itemTmp.setWxnickname(WCBaseParser.getStringWithDefault(jsonObj_, "wxnickname"));
        		itemTmp.setWxunionid(WCBaseParser.getStringWithDefault(jsonObj_, "wxunionid"));
        		itemTmp.setIdd(WCBaseParser.getIntWithDefault(jsonObj_, "idd"));
        		itemTmp.setValid(WCBaseParser.getIntWithDefault(jsonObj_, "valid"));
        		itemTmp.setRole(WCBaseParser.getIntWithDefault(jsonObj_, "role"));
        		itemTmp.setPhone(WCBaseParser.getStringWithDefault(jsonObj_, "phone"));
        		itemTmp.setUsername(WCBaseParser.getStringWithDefault(jsonObj_, "username"));
        		itemTmp.setAvatar(WCBaseParser.getStringWithDefault(jsonObj_, "avatar"));
        		itemTmp.setCover(WCBaseParser.getStringWithDefault(jsonObj_, "cover"));
        		itemTmp.setProfile(WCBaseParser.getStringWithDefault(jsonObj_, "profile"));
        		itemTmp.setSex(WCBaseParser.getIntWithDefault(jsonObj_, "sex"));
        		itemTmp.setAreaId(WCBaseParser.getIntWithDefault(jsonObj_, "areaId"));
        		itemTmp.setAreaParentId(WCBaseParser.getIntWithDefault(jsonObj_, "areaParentId"));
        		itemTmp.setSmallAreaId(WCBaseParser.getIntWithDefault(jsonObj_, "smallAreaId"));
        		itemTmp.setBirthday(WCBaseParser.getStringWithDefault(jsonObj_, "birthday"));
        		itemTmp.setQq( WCBaseParser.getIntWithDefault(jsonObj_, "qq"));
        		itemTmp.setEmail(WCBaseParser.getStringWithDefault(jsonObj_, "email"));
        		itemTmp.setVerifyPhone( WCBaseParser.getIntWithDefault(jsonObj_, "verifyPhone"));
        		itemTmp.setVerify( WCBaseParser.getIntWithDefault(jsonObj_, "verify"));
        		itemTmp.setScore( WCBaseParser.getIntWithDefault(jsonObj_, "score"));
        		itemTmp.setCheckInDays( WCBaseParser.getIntWithDefault(jsonObj_, "checkInDays"));
        		itemTmp.setLastCheckInTime( WCBaseParser.getStringWithDefault(jsonObj_, "lastCheckInTime"));
        		itemTmp.setRealname(WCBaseParser.getStringWithDefault(jsonObj_, "realname"));
        		itemTmp.setIdentityCode( WCBaseParser.getStringWithDefault(jsonObj_, "identityCode"));
        		itemTmp.setIdentityCard1( WCBaseParser.getStringWithDefault(jsonObj_, "identityCard1"));
        		itemTmp.setIdentityCard2( WCBaseParser.getStringWithDefault(jsonObj_, "identityCard2"));
        		itemTmp.setPushUserId( WCBaseParser.getStringWithDefault(jsonObj_, "pushUserId"));
        		itemTmp.setPushChannelId( WCBaseParser.getStringWithDefault(jsonObj_, "pushChannelId"));
        		itemTmp.setFollowKind( WCBaseParser.getIntWithDefault(jsonObj_, "followKind"));
        		itemTmp.setFollowing( WCBaseParser.getIntWithDefault(jsonObj_, "following"));
        		itemTmp.setFollowed( WCBaseParser.getIntWithDefault(jsonObj_, "followed"));
        		itemTmp.setBlacklistDisable( WCBaseParser.getIntWithDefault(jsonObj_, "blacklistDisable"));
        		itemTmp.setIsInHisBlacklist( WCBaseParser.getIntWithDefault(jsonObj_, "isInHisBlacklist"));
        		itemTmp.setIsInMyBlacklist( WCBaseParser.getIntWithDefault(jsonObj_, "isInMyBlacklist"));
        		itemTmp.setChatEnable( WCBaseParser.getIntWithDefault(jsonObj_, "chatEnable"));
        		
        		
        		//visitors
        		List<WCUserItem> visitorsItemsTmp = new ArrayList<WCUserItem>();
        		// isNull is true both for a missing key and for an explicit JSON null, and either
        		// case leaves the list empty rather than null.
        		if (!jsonObj_.isNull("visitors")) {
        			JSONArray jsonArrItems = jsonObj_.getJSONArray("visitors");
        			int countTmp = jsonArrItems.length();
        			for (int i = 0; i < countTmp; i++) {
        				// Each visitor is parsed with this same method, so visitors of visitors
        				// are read too, as deep as the JSON nests them.
        				visitorsItemsTmp.add(WCUserParser.parseItem(jsonArrItems.getJSONObject(i)));
        			}
        		}
        		itemTmp.setVisitors(visitorsItemsTmp);
        		
        		//shops   		 
        		List<WCShopItem> shopsItemsTmp = new ArrayList<WCShopItem>();
                // Shop entries go to WCShopItemParser, and the list is set on the item even when
                // it is empty.
                if (!jsonObj_.isNull("shops")) {
                    JSONArray jsonArrItems = jsonObj_.getJSONArray("shops");
                    int countTmp = jsonArrItems.length();
                    for (int i = 0; i < countTmp; i++) {
                        shopsItemsTmp.add(WCShopItemParser.parseItem(jsonArrItems.getJSONObject(i)));
                    }
                }
                itemTmp.setShops(shopsItemsTmp);
                
                // commonTags arrives as one string; when it is null or empty the setter is skipped
                // and the item keeps whatever value it started with.
                String strTmp = WCBaseParser.getStringWithDefault(jsonObj_, "commonTags");
                if(strTmp != null && strTmp.length() > 0){
                	// String.split drops trailing empty pieces, so "a;b;" gives ["a", "b"] while
                	// "a;;b" gives ["a", "", "b"].
                	String[] commonTags = strTmp.split(";");
                	itemTmp.setCommonTags(commonTags);
                }
                
                // strTmp is reused here with the same rule as commonTags: an empty tags value
                // leaves tags untouched.
                strTmp = WCBaseParser.getStringWithDefault(jsonObj_, "tags");
                if(strTmp != null && strTmp.length() > 0){
                	String[] tags = strTmp.split(";");
                	itemTmp.setTags(tags);
                }
                                
                // These trailing fields and counters come after the list parsing, so they are the
                // first to be lost when a visitors or shops entry fails.
                itemTmp.setRct(WCBaseParser.getStringWithDefault(jsonObj_, "rct"));
                itemTmp.setCustomLocation( WCBaseParser.getStringWithDefault(jsonObj_, "customLocation"));
                itemTmp.setForumCount( WCBaseParser.getIntWithDefault(jsonObj_, "forumCount"));
                itemTmp.setJoinedEventCount( WCBaseParser.getIntWithDefault(jsonObj_, "joinedEventCount"));
                itemTmp.setBreakEventCount( WCBaseParser.getIntWithDefault(jsonObj_, "breakEventCount"));
                itemTmp.setCreateEventCount( WCBaseParser.getIntWithDefault(jsonObj_, "createEventCount"));
                itemTmp.setCancelEventCount( WCBaseParser.getIntWithDefault(jsonObj_, "cancelEventCount"));
                itemTmp.setJoinedClubCount( WCBaseParser.getIntWithDefault(jsonObj_, "joinedClubCount"));
                itemTmp.setManageClubCount( WCBaseParser.getIntWithDefault(jsonObj_, "manageClubCount"));
                itemTmp.setCreateClubCount( WCBaseParser.getIntWithDefault(jsonObj_, "createClubCount"));
                itemTmp.setMyShopCount( WCBaseParser.getIntWithDefault(jsonObj_, "myShopCount"));
                itemTmp.setViewCount( WCBaseParser.getIntWithDefault(jsonObj_, "viewCount"));
                itemTmp.setDealUsedGoodsCount( WCBaseParser.getIntWithDefault(jsonObj_, "dealUsedGoodsCount"));
                itemTmp.setDealHouseCount( WCBaseParser.getIntWithDefault(jsonObj_, "dealHouseCount"));
                itemTmp.setDealJobCount( WCBaseParser.getIntWithDefault(jsonObj_, "dealJobCount"));
                itemTmp.setDealCarpoolCount( WCBaseParser.getIntWithDefault(jsonObj_, "dealCarpoolCount"));
                itemTmp.setYellowPageCount(WCBaseParser.getIntWithDefault(jsonObj_, "yellowPageCount"));
                itemTmp.setIsDeliveryMan(WCBaseParser.getIntWithDefault(jsonObj_, "isDeliveryMan"));
        	}catch(Exception e){
        		// keep whatever was parsed before the failure
        	}
        	// Reached both after a full parse and after a caught failure, so callers cannot tell a
        	// partial item from a complete one.
        	return itemTmp;
        }
    }
}

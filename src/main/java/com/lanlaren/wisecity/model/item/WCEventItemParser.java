/*
 * Builds a fresh WCEventItem from one JSON object, reading flat ints, doubles and strings through
 * WCBaseParser helpers and descending into nested user, club, share and members values when
 * present. Nested objects go through their own parsers, so a JSONException there propagates and
 * aborts the whole event. The members list is set on every successful parse, empty when the key is
 * missing or null. Null input gives null.
 */
package com.lanlaren.wisecity.model.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCEventItemParser {
	
	public static WCEventItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCEventItem item = null;
		
		if (jsonObj == null) {
			
			item = null;
		}else {
			
			item = new WCEventItem();
			
			item.setFlid(WCBaseParser.getIntWithDefault(jsonObj, "flid"));
			item.setIsMember(WCBaseParser.getIntWithDefault(jsonObj, "isMember"));
			item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
			item.setHot(WCBaseParser.getIntWithDefault(jsonObj, "hot"));
			item.setPower(WCBaseParser.getIntWithDefault(jsonObj, "power"));
			item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
			
			item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
			
			if (!jsonObj.isNull("user")) {
				
				// The event's own user is built through a new WCUser's parseItem, while members
				// below go through WCUserParser.
				item.setUser(new WCUser().parseItem(jsonObj.getJSONObject("user")));
			}
			
			// clubId is read on its own, so it can be set while club stays unset when the nested
			// object is absent.
			item.setClubId(WCBaseParser.getIntWithDefault(jsonObj, "clubId"));
			
			if (!jsonObj.isNull("club")) {
				
				item.setClub(WCClubItemParser.parseItem(jsonObj.getJSONObject("club")));
			}
			
			item.setTitle(WCBaseParser.getStringWithDefault(jsonObj, "title"));
			item.setLogo(WCBaseParser.getStringWithDefault(jsonObj, "logo"));
			item.setDesc(WCBaseParser.getStringWithDefault(jsonObj, "desc"));
			item.setAddress(WCBaseParser.getStringWithDefault(jsonObj, "address"));
			item.setLatitude(WCBaseParser.getDoubleWithDefault(jsonObj, "latitude"));
			item.setLongitude(WCBaseParser.getDoubleWithDefault(jsonObj, "longitude"));
			item.setContact(WCBaseParser.getStringWithDefault(jsonObj, "contact"));
			item.setPriceType(WCBaseParser.getIntWithDefault(jsonObj, "priceType"));
			item.setPrice(WCBaseParser.getStringWithDefault(jsonObj, "price"));
			
			// The three limit values are stored as read; nothing here checks them against each
			// other or against memberCount.
			item.setJoinLimit(WCBaseParser.getIntWithDefault(jsonObj, "joinLimit"));
			item.setJoinMemberLimit(WCBaseParser.getIntWithDefault(jsonObj, "joinMemberLimit"));
			item.setLimitCount(WCBaseParser.getIntWithDefault(jsonObj, "limitCount"));
			
			item.setMemberCount(WCBaseParser.getIntWithDefault(jsonObj, "memberCount"));
			item.setForumCount(WCBaseParser.getIntWithDefault(jsonObj, "forumCount"));
			item.setViewCount(WCBaseParser.getIntWithDefault(jsonObj, "viewCount"));
			item.setCommentCount(WCBaseParser.getIntWithDefault(jsonObj, "commentCount"));
			
			// Tag ids stay as one unsplit string.
			item.setTagids(WCBaseParser.getStringWithDefault(jsonObj, "tagids"));
			
			// All four schedule times are kept as received text; no parsing or ordering check is
			// made here.
			item.setApplyStartTime(WCBaseParser.getStringWithDefault(jsonObj, "applyStartTime"));
			item.setApplyEndTime(WCBaseParser.getStringWithDefault(jsonObj, "applyEndTime"));
			item.setStartTime(WCBaseParser.getStringWithDefault(jsonObj, "startTime"));
			item.setEndTime(WCBaseParser.getStringWithDefault(jsonObj, "endTime"));
			
			item.setUpdateTime(WCBaseParser.getStringWithDefault(jsonObj, "updateTime"));
			item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
			
			if (!jsonObj.isNull("share")) {
				
				item.setShare(WCShareWebItemParser.parseItem(jsonObj.getJSONObject("share")));
			}
			
			// 参加活动的成员
			List<WCUserItem> membersTmp = new ArrayList<WCUserItem>();
			if (!jsonObj.isNull("members")) {
				
				// getJSONArray throws if members is not an array, and getJSONObject(i) throws on a
				// non-object element, so one bad entry fails the whole parse.
				JSONArray jsonArrItems = jsonObj.getJSONArray("members");
				int countTmp = jsonArrItems.length();
				for (int i = 0; i < countTmp; i++) {
					
					membersTmp.add(WCUserParser.parseItem(jsonArrItems.getJSONObject(i)));
				}
			}
			// Set even when empty, so members is never null after a successful parse.
			item.setMembers(membersTmp);
		}
		
		return item;
	}
}

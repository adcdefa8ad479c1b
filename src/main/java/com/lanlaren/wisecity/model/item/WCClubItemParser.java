/*
 * Converts one JSON object into a WCClubItem. Scalar keys are copied through WCBaseParser
 * defaults. The nested user and share objects go to their own parsers when present, and the
 * managers and members arrays become user lists element by element via WCUserParser. Null input
 * returns null.
 */
package com.lanlaren.wisecity.model.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCClubItemParser {
	
	public static WCClubItem parseItem(JSONObject jsonObj)
	
			throws JSONException {
		
		WCClubItem item = null;
		
		if (jsonObj == null) {
			
			return item;
		}
		
		item = new WCClubItem();
		
		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		
		item.setHot(WCBaseParser.getIntWithDefault(jsonObj, "hot"));
		
		item.setPower(WCBaseParser.getIntWithDefault(jsonObj, "power"));
		
		item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
		
		item.setScore(WCBaseParser.getIntWithDefault(jsonObj, "score"));
		
		item.setTitle(WCBaseParser.getStringWithDefault(jsonObj, "title"));
		
		item.setLogo(WCBaseParser.getStringWithDefault(jsonObj, "logo"));
		
		item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
		// A user value that is not an object throws JSONException and aborts the whole club parse.
		if(!jsonObj.isNull("user")) {
			item.setUser(new WCUser().parseItem(jsonObj.getJSONObject("user")));
		}
		
		item.setBrief(WCBaseParser.getStringWithDefault(jsonObj, "brief"));
		
		item.setDesc(WCBaseParser.getStringWithDefault(jsonObj, "desc"));
		
		item.setAddress(WCBaseParser.getStringWithDefault(jsonObj, "address"));
		
		// Coordinates default to 0 when missing or unreadable, so a real 0,0 location looks the
		// same as no location.
		item.setLatitude(WCBaseParser.getDoubleWithDefault(jsonObj, "latitude"));
		
		item.setLongitude(WCBaseParser.getDoubleWithDefault(jsonObj, "longitude"));
		
		item.setJoinLimit(WCBaseParser.getIntWithDefault(jsonObj, "joinLimit"));
		
		item.setLimitCount(WCBaseParser.getIntWithDefault(jsonObj, "limitCount"));
		
		item.setManagerCount(WCBaseParser.getIntWithDefault(jsonObj, "managerCount"));
		
		item.setMemberCount(WCBaseParser.getIntWithDefault(jsonObj, "memberCount"));
		
		item.setEventCount(WCBaseParser.getIntWithDefault(jsonObj, "eventCount"));
		
		item.setForumCount(WCBaseParser.getIntWithDefault(jsonObj, "forumCount"));
		
		item.setViewCount(WCBaseParser.getIntWithDefault(jsonObj, "viewCount"));
		
		item.setTags(WCBaseParser.getStringWithDefault(jsonObj, "tags"));
		
		item.setTagids(WCBaseParser.getStringWithDefault(jsonObj, "tagids"));
		
		item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
		
		// When share is absent or null, setShare is not called at all.
		if(!jsonObj.isNull("share")) {
			
			item.setShare(WCShareWebItemParser.parseItem(jsonObj.getJSONObject("share")));
		}
		
		item.setNotice(WCBaseParser.getStringWithDefault(jsonObj, "notice"));
		
		// The item always receives a non-null list, empty when the key is absent or null.
		List<WCUserItem> managersTmp = new ArrayList<WCUserItem>();
		
		if(!jsonObj.isNull("managers")) {
			
			JSONArray jsonArrItems = jsonObj.getJSONArray("managers");
			
			int countTmp = jsonArrItems.length();
			
			for(int i = 0; i < countTmp; i++) {
				
				// Array order is kept; an element that is not an object throws JSONException out
				// of parseItem, discarding the partly built club.
				managersTmp.add(WCUserParser.parseItem(jsonArrItems.getJSONObject(i)));
			}
		}
		
		item.setManagers(managersTmp);
		
		// Same handling as managers: always a non-null list, and one bad element fails the whole
		// parse.
		List<WCUserItem> membersTmp = new ArrayList<WCUserItem>();
		
		if(!jsonObj.isNull("members")) {
			
			JSONArray jsonArrItems = jsonObj.getJSONArray("members");
			
			int countTmp = jsonArrItems.length();
			
			for(int i = 0; i < countTmp; i++) {
				
				membersTmp.add(WCUserParser.parseItem(jsonArrItems.getJSONObject(i)));
			}
		}
		
		item.setMembers(membersTmp);
		
		// These flags are kept as raw ints rather than booleans, so a value such as 2 survives
		// unchanged; missing keys give 0.
		item.setIsMember(WCBaseParser.getIntWithDefault(jsonObj, "isMember"));
		
		item.setReceiveMsg(WCBaseParser.getIntWithDefault(jsonObj, "receiveMsg"));
		
		item.setWaitingForPassAddMember(WCBaseParser.getIntWithDefault(jsonObj, "waitingForPassAddMember"));
		
		item.setUserCRole(WCBaseParser.getIntWithDefault(jsonObj, "userCRole"));
		
		return item;
		
	}
}

/*
 * Turns one JSON post into a WCForumItem and calls itself for the main post, the replied-to post
 * and every entry in replyForums. Each nested post gets the same full mapping, including its own
 * replies and share. Recursion depth follows the JSON nesting with no limit here. Null input gives
 * null.
 */
package com.lanlaren.wisecity.model.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCForumItemParser {
	
	public static WCForumItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCForumItem item = null;
		
		if (jsonObj == null) {
			
			item = null;
		}else {
			
			item = new WCForumItem();
			
			item.setFlid(WCBaseParser.getIntWithDefault(jsonObj, "flid"));
			item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
			item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
			item.setCategoryId(WCBaseParser.getIntWithDefault(jsonObj, "categoryId"));
			item.setPower(WCBaseParser.getIntWithDefault(jsonObj, "power"));
			item.setBest(WCBaseParser.getIntWithDefault(jsonObj, "best"));
			item.setFloor(WCBaseParser.getIntWithDefault(jsonObj, "floor"));
			
			item.setForumMainId(WCBaseParser.getIntWithDefault(jsonObj, "forumMainId"));
			
			if (!jsonObj.isNull("forumMain")) {
				
				// A recursive call, so the main post may carry its own nested posts in turn.
				item.setForumMain(parseItem(jsonObj.getJSONObject("forumMain")));
			}
			
			item.setForumReplyToId(WCBaseParser.getIntWithDefault(jsonObj, "forumReplyToId"));
			
			if (!jsonObj.isNull("forumReplyTo")) {
				
				item.setForumReplyTo(parseItem(jsonObj.getJSONObject("forumReplyTo")));
			}
			
			// Replies are parsed recursively into a fresh list that is set even when empty, so
			// replyForums is never null after a successful parse.
			List<WCForumItem> evaluatesTmp = new ArrayList<WCForumItem>();
			if (!jsonObj.isNull("replyForums")) {
				
				JSONArray jsonArrEva = jsonObj.getJSONArray("replyForums");
				int countTmp = jsonArrEva.length();
				for (int i = 0; i < countTmp; i++) {
					
					// A non-object element makes getJSONObject throw, which aborts the whole post
					// rather than skipping the entry.
					evaluatesTmp.add(parseItem(jsonArrEva.getJSONObject(i)));
				}
				
			}
			item.setReplyForums(evaluatesTmp);
			
			item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
			
			if (!jsonObj.isNull("user")) {
				
				item.setUser(new WCUser().parseItem(jsonObj.getJSONObject("user")));
			}
			
			// replyToUserId is read apart from the nested replyToUser, which is parsed only when
			// present.
			item.setReplyToUserId(WCBaseParser.getIntWithDefault(jsonObj, "replyToUserId"));
			
			if (!jsonObj.isNull("replyToUser")) {
				
				item.setReplyToUser(new WCUser().parseItem(jsonObj.getJSONObject("replyToUser")));
			}
			
			item.setTitle(WCBaseParser.getStringWithDefault(jsonObj, "title"));
			item.setContent(WCBaseParser.getStringWithDefault(jsonObj, "content"));
			item.setVoice(WCBaseParser.getStringWithDefault(jsonObj, "voice"));
			
			item.setViewCount(WCBaseParser.getIntWithDefault(jsonObj, "viewCount"));
			item.setViewCountUniq(WCBaseParser.getIntWithDefault(jsonObj, "viewCountUniq"));
			item.setReplyCount(WCBaseParser.getIntWithDefault(jsonObj, "replyCount"));
			item.setSupportCount(WCBaseParser.getIntWithDefault(jsonObj, "supportCount"));
			
			item.setUpdateTime(WCBaseParser.getStringWithDefault(jsonObj, "updateTime"));
			item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
			
			// Split on semicolons as in deals: "x.png;y.png" gives two entries; an empty string
			// leaves images unset.
			String imagesTmp = WCBaseParser.getStringWithDefault(jsonObj, "images");
			if (imagesTmp != null && imagesTmp.length()>0) {
				item.setImages(imagesTmp.split(";"));
			}
			
			// WCForumFavoriteItemParser overwrites this with 1 when the post comes from a
			// favorite.
			item.setFavorited(WCBaseParser.getIntWithDefault(jsonObj, "favorited"));
			item.setSupported(WCBaseParser.getIntWithDefault(jsonObj, "supported"));
			
			if (!jsonObj.isNull("share")) {
				
				item.setShare(WCShareWebItemParser.parseItem(jsonObj.getJSONObject("share")));
			}
		}
		
		return item;
	}
	
}

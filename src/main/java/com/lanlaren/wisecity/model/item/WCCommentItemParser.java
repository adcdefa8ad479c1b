/*
 * Builds a WCCommentItem from JSON, including the nested user, an optional replied-to user, and a
 * list of reply comments parsed by calling this same method recursively. Null input returns null.
 */
package com.lanlaren.wisecity.model.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCCommentItemParser {

	public static WCCommentItem parseItem(JSONObject jsonObj)

	throws JSONException {

		WCCommentItem item = null;

		if (jsonObj == null) {

			return item;
		}

		item = new WCCommentItem();

		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));

		item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));

		item.setModuleId(WCBaseParser.getIntWithDefault(jsonObj, "moduleId"));

		item.setObjectId(WCBaseParser.getIntWithDefault(jsonObj, "objectId"));

		item.setReplyToCommentId(WCBaseParser.getIntWithDefault(jsonObj, "replyToCommentId"));

		item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
		// A user value that is not an object throws JSONException out of the method, unlike
		// replyToUser below.
		if (!jsonObj.isNull("user")) {

			item.setUser(WCUserParser.parseItem(jsonObj.getJSONObject("user")));
		}

		item.setReplyToUserId(WCBaseParser.getIntWithDefault(jsonObj,
				"replyToUserId"));
		
		// Any exception while reading replyToUser is swallowed, leaving it unset while parsing
		// continues.
		try {
			
			if (!jsonObj.isNull("replyToUser")) {
	
				item.setReplyToUser(WCUserParser.parseItem(
						jsonObj.getJSONObject("replyToUser")));
			}
		} catch (Exception e) {
			
			
		}
		

		item.setAuthorId(WCBaseParser.getIntWithDefault(jsonObj, "authorId"));

		item.setContent(WCBaseParser.getStringWithDefault(jsonObj, "content"));

		item.setReplyCount(WCBaseParser.getIntWithDefault(jsonObj, "replyCount"));

		item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));

		List<WCCommentItem> replysTmp = new ArrayList<WCCommentItem>();
		
		// Replies nest as deep as the JSON does; the list is set even when empty.
		if(!jsonObj.isNull("replyComments")) {

			JSONArray jsonArrEva = jsonObj.getJSONArray("replyComments");

			int countTmp = jsonArrEva.length();

			for (int i = 0; i < countTmp; i++) {
				
				replysTmp.add(WCCommentItemParser.parseItem(jsonArrEva.getJSONObject(i)));
			}
		}

		item.setReplyComments(replysTmp);

		return item;
	}

}

/*
 * Builds a WCClubEventAddMemberItem from one JSON object, copying ids, status, kind and the
 * message, reject message, time and title strings, with 0 or an empty string for absent keys; null
 * input yields null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCClubEventAddMemberItemParser {
	
	public static WCClubEventAddMemberItem parseItem(JSONObject jsonObj)
	
			throws JSONException {
		
		WCClubEventAddMemberItem item = null;
		
		if (jsonObj == null) {
			
			return item;
		}
		
		item = new WCClubEventAddMemberItem();
		
		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		
		item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
		
		item.setKind(WCBaseParser.getIntWithDefault(jsonObj, "kind"));
		
		item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
		// The nested user is parsed only when present and non-null; a non-object value makes
		// getJSONObject throw JSONException out of this method.
		if(!jsonObj.isNull("user")) {
			
			item.setUser(new WCUser().parseItem(jsonObj.getJSONObject("user")));
		}
		
		item.setObjectId(WCBaseParser.getIntWithDefault(jsonObj, "objectId"));
		
		item.setMessage(WCBaseParser.getStringWithDefault(jsonObj, "message"));
		
		item.setRejectMsg(WCBaseParser.getStringWithDefault(jsonObj, "rejectMsg"));
		
		item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
		
		item.setObjectTitle(WCBaseParser.getStringWithDefault(jsonObj, "objectTitle"));
		
		return item;
		
	}
}

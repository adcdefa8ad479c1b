/*
 * Builds a WCClubEventMemberItem from one JSON object: six int fields default to 0 when missing,
 * and the nested user is parsed only when present. Null input yields null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCClubEventMemberItemParser {

	public static WCClubEventMemberItem parseItem(JSONObject jsonObj)
			throws JSONException {
		WCClubEventMemberItem item = null;

		if (jsonObj == null) {

			return item;
		}

		item = new WCClubEventMemberItem();

		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
		item.setPreventMsg(WCBaseParser.getIntWithDefault(jsonObj, "preventMsg"));
		item.setObjectId(WCBaseParser.getIntWithDefault(jsonObj, "objectId"));
		item.setRole(WCBaseParser.getIntWithDefault(jsonObj, "role"));
		item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
		// A missing or null user leaves the field null; a non-object value throws JSONException.
		if(!jsonObj.isNull("user")){
			item.setUser(new WCUser().parseItem(jsonObj.getJSONObject("user")));
		}
		
		return item;
		
	}
}

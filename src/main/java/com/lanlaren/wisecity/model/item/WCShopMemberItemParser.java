/*
 * Builds a shop member object from a JSON object by reading each scalar field through the
 * WCBaseParser helpers and parsing a nested user when one is present; a null JSON object yields
 * null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShopMemberItemParser {

	public static WCShopMemberItem parseItem(JSONObject jsonObj)
			throws JSONException {
		WCShopMemberItem user = jsonObj == null ? null:new WCShopMemberItem();
		if(user != null)
		{
			user.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
			user.setKind(WCBaseParser.getIntWithDefault(jsonObj, "kind"));
			user.setShopId(WCBaseParser.getIntWithDefault(jsonObj, "shopId"));
			user.setPosition(WCBaseParser.getIntWithDefault(jsonObj, "position"));
			user.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
			
			// isNull is checked first because getJSONObject throws on an absent or null key; a
			// fresh WCUser does the parsing, which also stamps that user with the current time.
			if (!jsonObj.isNull("user")) user.setUser(new WCUser().parseItem(jsonObj.getJSONObject("user")));
			
			user.setName(WCBaseParser.getStringWithDefault(jsonObj, "name"));
			user.setPhone(WCBaseParser.getStringWithDefault(jsonObj, "phone"));
			user.setDesc(WCBaseParser.getStringWithDefault(jsonObj, "desc"));
			user.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
		}
		return user;
	}
}

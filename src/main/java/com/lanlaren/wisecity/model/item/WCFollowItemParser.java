/*
 * Builds a fresh WCFollowItem holding idd, kind, userId, an optional nested user and the add time;
 * null input gives null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCFollowItemParser {
	
	public static WCFollowItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCFollowItem item = null;
		
		if (jsonObj == null) {
			
			item = null;
		}else {
			
			item = new WCFollowItem();
			
			item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
			item.setKind(WCBaseParser.getIntWithDefault(jsonObj, "kind"));
			
			item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
			
			// The nested user is parsed only when the key is present and non-null, independent of
			// userId, so userId can be set while user stays unset.
			if (!jsonObj.isNull("user")) {
				
				item.setUser(new WCUser().parseItem(jsonObj.getJSONObject("user")));
			}
			item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
		}
		
		return item;
	}
}

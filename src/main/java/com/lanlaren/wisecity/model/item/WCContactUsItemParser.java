/*
 * Builds a WCContactUsItem from JSON, with kind defaulting to 0, name and phone trimmed or empty,
 * and null input giving null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCContactUsItemParser {
	
public static WCContactUsItem parseItem(JSONObject jsonObj)
	
	throws JSONException {
		
		WCContactUsItem item = null;
		
		if (jsonObj == null) {
			
			return item;
		}
		
		item = new WCContactUsItem();
		
		item.setKind(WCBaseParser.getIntWithDefault(jsonObj, "kind"));
		
		item.setName(WCBaseParser.getStringWithDefault(jsonObj, "name"));
		
		item.setPhone(WCBaseParser.getStringWithDefault(jsonObj, "phone"));
		
		return item;
		
	}
}

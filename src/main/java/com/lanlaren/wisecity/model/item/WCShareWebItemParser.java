/*
 * Builds a WCShareWebItem from one JSON object, taking its four string fields through
 * WCBaseParser's default-aware getter.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShareWebItemParser {
	/**
	 * Returns null for null input; missing keys yield WCBaseParser's string default.
	 */
	public static WCShareWebItem parseItem(JSONObject jsonObj) throws JSONException{
		if (jsonObj == null) return null;
		WCShareWebItem item = new WCShareWebItem();
		item.setTitle(WCBaseParser.getStringWithDefault(jsonObj, "title"));
		item.setContent(WCBaseParser.getStringWithDefault(jsonObj, "content"));
		item.setUrl(WCBaseParser.getStringWithDefault(jsonObj, "url"));
		item.setImageUrl(WCBaseParser.getStringWithDefault(jsonObj, "imageUrl"));
		return item;
	}
}

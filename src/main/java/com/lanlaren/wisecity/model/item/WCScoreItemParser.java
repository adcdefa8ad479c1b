/*
 * Builds a WCScoreItem from one JSON object, taking each field through WCBaseParser's
 * default-aware getters.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCScoreItemParser {
	/**
	 * Returns null for null input; addTime is kept as the raw string.
	 */
	public static WCScoreItem parseItem(JSONObject jsonObj) throws JSONException{
		if (jsonObj == null) return null;
		WCScoreItem item = new WCScoreItem();
		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		item.setScore(WCBaseParser.getIntWithDefault(jsonObj, "score"));
		item.setTitle(WCBaseParser.getStringWithDefault(jsonObj, "title"));
		item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
		return item;
	}
}

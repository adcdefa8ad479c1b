/*
 * Builds a WCPictureWordItem from one JSON object, taking each field through WCBaseParser's
 * default-aware getters.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCPictureWordItemParser {
	/**
	 * Returns null for null input. The height-to-width ratio is read as a double, unlike the other
	 * fields.
	 */
	public static WCPictureWordItem parseItem(JSONObject jsonObj) throws JSONException{
		if (jsonObj == null) return null;
		WCPictureWordItem item = new WCPictureWordItem();
		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		item.setContent(WCBaseParser.getStringWithDefault(jsonObj, "content"));
		item.setImage(WCBaseParser.getStringWithDefault(jsonObj, "image"));
		item.setHeightWidthRatio(WCBaseParser.getDoubleWithDefault(jsonObj, "heightWidthRatio"));
		return item;
	}
}

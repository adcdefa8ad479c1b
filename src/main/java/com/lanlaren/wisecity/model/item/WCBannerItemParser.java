/*
 * Turns one JSON object into a WCBannerItem by copying each key of the same name through
 * WCBaseParser's default-returning getters. A null object gives null; missing or null keys give 0,
 * false or an empty string, and strings are trimmed.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCBannerItemParser {

	public static WCBannerItem parseItem(JSONObject jsonObj)
			throws JSONException {

		WCBannerItem item = null;
		if (jsonObj == null) {
			return item;
		}

		item = new WCBannerItem();

		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		item.setKind(WCBaseParser.getIntWithDefault(jsonObj, "kind"));
		item.setObjectId(WCBaseParser.getIntWithDefault(jsonObj, "objectId"));
		item.setImage(WCBaseParser.getStringWithDefault(jsonObj, "image"));
		item.setBoardTitle(WCBaseParser.getStringWithDefault(jsonObj,
				"boardTitle"));
		// pureWeb and hasNew are read as numbers: 1 gives true, while 0, a negative or a
		// non-numeric value gives false.
		item.setPureWeb(WCBaseParser.getBooleanWithDefault(jsonObj, "pureWeb"));
		item.setWeburl(WCBaseParser.getStringWithDefault(jsonObj, "weburl"));
		item.setChildTopId(WCBaseParser.getIntWithDefault(jsonObj,
				"childTopId"));
		item.setLocalChildTopId(WCBaseParser.getIntWithDefault(jsonObj,
				"localChildTopId"));
		item.setChildLatestId(WCBaseParser.getIntWithDefault(jsonObj,
				"childLatestId"));
		item.setLocalChildLatestId(WCBaseParser.getIntWithDefault(jsonObj,
				"localChildLatestId"));
		item.setHasNew(WCBaseParser.getBooleanWithDefault(jsonObj, "hasNew"));

		return item;
	}
}

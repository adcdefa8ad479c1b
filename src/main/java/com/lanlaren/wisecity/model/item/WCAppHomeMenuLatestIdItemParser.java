/*
 * Fills a WCAppHomeMenuLatestIdItem from a JSON object, reading each of its seven int fields from
 * the key of the same name.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCAppHomeMenuLatestIdItemParser {

	/**
	 * Null input returns null; otherwise each key goes through WCBaseParser.getIntWithDefault, and
	 * any JSONException it raises passes to the caller.
	 */
	public static WCAppHomeMenuLatestIdItem parseItem(JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			return null;
		}
		WCAppHomeMenuLatestIdItem item = new WCAppHomeMenuLatestIdItem();
		item.setHmlipinche(WCBaseParser.getIntWithDefault(jsonObj, "hmlipinche"));
		item.setHmlihuaba(WCBaseParser.getIntWithDefault(jsonObj, "hmlihuaba"));
		item.setHmtidazhe(WCBaseParser.getIntWithDefault(jsonObj, "hmtidazhe"));
		item.setHmlizufang(WCBaseParser.getIntWithDefault(jsonObj, "hmlizufang"));
		item.setHmliershou(WCBaseParser.getIntWithDefault(jsonObj, "hmliershou"));
		item.setHmligongzuo(WCBaseParser.getIntWithDefault(jsonObj, "hmligongzuo"));
		item.setHmlihuwai(WCBaseParser.getIntWithDefault(jsonObj, "hmlihuwai"));
		return item;
	}

}

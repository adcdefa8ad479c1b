/*
 * Copies idd, dealId and addTime from JSON into an instance the caller made, and returns that same
 * instance so subclass parsers can cast it back; null JSON gives null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealFavoriteItemParser {

	public static WCDealFavoriteItem parseItem(JSONObject jsonObj, WCDealFavoriteItem item) throws JSONException{
		
		if (jsonObj == null) {
			
			item = null;
		}else {
			
			item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
			item.setDealId(WCBaseParser.getIntWithDefault(jsonObj, "dealId"));

			item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
		}
		
		return item;
	}
}

/*
 * Parses a house deal by letting the general deal parser fill the shared deal fields into a new
 * WCDealHouseItem, then adds kind, title, price and houseArea.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealHouseItemParser {

	public static WCDealHouseItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCDealHouseItem item = null;

		if (jsonObj == null) {
			
			item = null;
		}else {
			
			WCDealHouseItem newItem = new WCDealHouseItem();
			
			// The cast is valid because the general parser returns the instance it was given.
			item = (WCDealHouseItem) WCDealItemParser.parseItem(jsonObj, newItem);

			item.setKind(WCBaseParser.getIntWithDefault(jsonObj, "kind"));
			item.setTitle(WCBaseParser.getStringWithDefault(jsonObj, "title"));
			// Price stays as text, while houseArea is read as an int.
			item.setPrice(WCBaseParser.getStringWithDefault(jsonObj, "price"));
			item.setHouseArea(WCBaseParser.getIntWithDefault(jsonObj, "houseArea"));
		}
		
		return item;
	}
}

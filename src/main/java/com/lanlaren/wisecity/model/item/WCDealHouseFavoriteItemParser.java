/*
 * Builds a house favorite: the shared favorite fields come from the common favorite parser, then
 * the nested dealItem is parsed only when the key is present and non-null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealHouseFavoriteItemParser {

	public static WCDealHouseFavoriteItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCDealHouseFavoriteItem item = null;

		if (jsonObj == null) {
			
			item = null;
		}else {
			
			WCDealHouseFavoriteItem newItem = new WCDealHouseFavoriteItem();
			
			// The cast holds because the common parser returns newItem itself.
			item = (WCDealHouseFavoriteItem) WCDealFavoriteItemParser.parseItem(jsonObj, newItem);
			
			if (!jsonObj.isNull("dealItem")) {
				
				item.setDealItem(WCDealHouseItemParser.parseItem(jsonObj.getJSONObject("dealItem")));
				
				// Replaces the favorited value parsed from the nested JSON, so a deal reached here
				// reads as favorited.
				item.getDealItem().setFavorited(1);
			}
		}
		
		return item;
	}
}

/*
 * Builds a job favorite: shared favorite fields via the common favorite parser, then the nested
 * dealItem through the job deal parser when it is present and non-null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealJobFavoriteItemParser {

	public static WCDealJobFavoriteItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCDealJobFavoriteItem item = null;

		if (jsonObj == null) {
			
			item = null;
		}else {
			
			WCDealJobFavoriteItem newItem = new WCDealJobFavoriteItem();
			
			// The cast holds since the common parser hands back newItem.
			item = (WCDealJobFavoriteItem) WCDealFavoriteItemParser.parseItem(jsonObj, newItem);
			
			if (!jsonObj.isNull("dealItem")) {
				
				item.setDealItem(WCDealJobItemParser.parseItem(jsonObj.getJSONObject("dealItem")));
				
				// Overrides the nested deal's parsed favorited value with 1.
				item.getDealItem().setFavorited(1);
			}
		}
		
		return item;
	}
}

/*
 * Builds a used-goods favorite: shared favorite fields first through the common favorite parser,
 * then the nested dealItem through the used-goods parser when present and non-null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealUsedGoodsFavoriteItemParser {

	public static WCDealUsedGoodsFavoriteItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCDealUsedGoodsFavoriteItem item = null;

		if (jsonObj == null) {
			
			item = null;
		}else {
			
			WCDealUsedGoodsFavoriteItem newItem = new WCDealUsedGoodsFavoriteItem();
			
			// The cast holds because the common parser returns newItem.
			item = (WCDealUsedGoodsFavoriteItem) WCDealFavoriteItemParser.parseItem(jsonObj, newItem);
			
			if (!jsonObj.isNull("dealItem")) {
				
				item.setDealItem(WCDealUsedGoodsItemParser.parseItem(jsonObj.getJSONObject("dealItem")));
				
				// Overrides the nested deal's own favorited value with 1.
				item.getDealItem().setFavorited(1);
			}
		}
		
		return item;
	}
}

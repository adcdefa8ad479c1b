/*
 * Parses a used-goods deal: shared deal fields come from the general deal parser, then title, both
 * category ids, newOldPercent, priceType and price are added.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealUsedGoodsItemParser {

	public static WCDealUsedGoodsItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCDealUsedGoodsItem item = null;

		if (jsonObj == null) {
			
			item = null;
		}else {
			
			WCDealUsedGoodsItem newItem = new WCDealUsedGoodsItem();
			
			// The cast is valid since the general parser returns the instance passed in.
			item = (WCDealUsedGoodsItem) WCDealItemParser.parseItem(jsonObj, newItem);

			item.setTitle(WCBaseParser.getStringWithDefault(jsonObj, "title"));
			item.setCategoryId(WCBaseParser.getIntWithDefault(jsonObj, "categoryId"));
			item.setpCategoryId(WCBaseParser.getIntWithDefault(jsonObj, "pCategoryId"));
			item.setNewOldPercent(WCBaseParser.getIntWithDefault(jsonObj, "newOldPercent"));
			item.setPriceType(WCBaseParser.getIntWithDefault(jsonObj, "priceType"));
			// Price is text while priceType is an int; this parser makes no check between them.
			item.setPrice(WCBaseParser.getStringWithDefault(jsonObj, "price"));
		}
		
		return item;
	}
}

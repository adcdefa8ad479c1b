/*
 * Converts one JSON object into a WCShoppingCartProductItem by reading its id, title, price,
 * original price and count through the WCBaseParser default-value helpers.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCBaseParser;
import com.lanlaren.wisecity.model.item.WCShoppingCartProductItem;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShoppingCartProductItemParser {
	
	public static WCShoppingCartProductItem parseItem(JSONObject jsonObj) throws JSONException {
		// A null input yields null. Otherwise a new item is always returned, with each field taken
		// from its key through the WCBaseParser helpers.
		if(jsonObj == null){
			return null;
		}
		
		WCShoppingCartProductItem item = new WCShoppingCartProductItem();
		
		item.setItemId(WCBaseParser.getIntWithDefault(jsonObj, "itemId"));
		item.setItemTitle(WCBaseParser.getStringWithDefault(jsonObj, "itemTitle"));
		item.setPrice(WCBaseParser.getIntWithDefault(jsonObj, "price"));
		item.setOriginPrice(WCBaseParser.getIntWithDefault(jsonObj, "originPrice"));
		item.setCount(WCBaseParser.getIntWithDefault(jsonObj, "count"));
		
		return item;
	}
	
}

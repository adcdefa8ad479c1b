/*
 * Turns one JSON object into a WCShopItemCategoryItem, reading its scalar fields through the
 * WCBaseParser helpers and each entry of its nested "items" array through WCItemItemParser.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCBaseParser;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCItemItemParser;
import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCShopItemCategoryItemParser {
	
	public static WCShopItemCategoryItem parseItem(JSONObject jsonObj) throws JSONException {
		// A null input yields null rather than an empty item. Callers that add the result to a
		// list add that null as well.
		if(jsonObj == null){
			return null;
		}
		
		WCShopItemCategoryItem item = new WCShopItemCategoryItem();
		
		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		item.setShopId(WCBaseParser.getIntWithDefault(jsonObj, "shopId"));
		item.setPosition(WCBaseParser.getIntWithDefault(jsonObj, "position"));
		item.setTotal(WCBaseParser.getIntWithDefault(jsonObj, "total"));
		
		item.setCategoryName(WCBaseParser.getStringWithDefault(jsonObj, "categoryName"));
		
		List<WCItemItem> itemsTmp = new ArrayList<WCItemItem>();
		// A missing or null "items" key gives an empty list, so the item's list is never null. A
		// non-object element throws JSONException to the caller.
		if(!jsonObj.isNull("items")) {
			JSONArray jsonArrItems = jsonObj.getJSONArray("items");
			int countTmp = jsonArrItems.length();
			for(int i = 0; i < countTmp; i ++) {
				itemsTmp.add(WCItemItemParser.parseItem(jsonArrItems.getJSONObject(i)));
			}
		}
		item.setItems(itemsTmp);
		
		return item;
	}
	
}

/*
 * Turns the region JSON into a WCRegionData made of the "rv" version string and a flat list. The
 * list holds the children of every top-level entry, and the top-level entries themselves are
 * dropped.
 */
package com.lanlaren.wisecity.model.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCRegionDataParser {
	public static WCRegionData parseItem(JSONObject jsonObj) throws JSONException{
		if (jsonObj == null) return null;
		WCRegionData item = new WCRegionData();
		item.setVersion(WCBaseParser.getStringWithDefault(jsonObj, "rv"));
		List<WCRegionItem> areasTmp = new ArrayList<WCRegionItem>();
        // Example: two top-level entries with three children each give six items. Each child keeps
        // its own nested children and carries the parent's idd and showname set by
        // WCRegionItemParser.
        if(!jsonObj.isNull("its")){
			JSONArray jsonArrEva = jsonObj.getJSONArray("its");
			int countTmp = jsonArrEva.length();
			for(int i = 0 ; i < countTmp ; i++){
				WCRegionItem curParentRegionItem = WCRegionItemParser.parseItem(jsonArrEva.getJSONObject(i));
				if(curParentRegionItem.getChildren() != null && curParentRegionItem.getChildren().size() > 0){
					for(WCRegionItem wcRegionItemTmp:curParentRegionItem.getChildren()){
						areasTmp.add(wcRegionItemTmp);
					}
				}
			}
		}
		// Always set; the list is empty when "its" is absent.
		item.setItems(areasTmp);
		return item;
	}
}

/*
 * Recursively converts a region JSON object and its "children" array into a WCRegionItem tree.
 * Scalars come from WCBaseParser getters, and the "latlong" string is split into two integers and
 * scaled to degrees. Every child is stamped with its parent's idd and showname.
 */
package com.lanlaren.wisecity.model.item;

import com.lanlaren.wisecity.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCRegionItemParser {
	public static WCRegionItem parseItem(JSONObject jsonObj) throws JSONException{
		// Returns null for null input. A JSONException in any child aborts the whole subtree.
		if (jsonObj == null) return null;
		WCRegionItem item = new WCRegionItem();
		item.setEnableunexpand(WCBaseParser.getBooleanWithDefault(jsonObj, "enableunexpand"));
		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		item.setEnable(WCBaseParser.getIntWithDefault(jsonObj, "enable"));
		item.setShowname(WCBaseParser.getStringWithDefault(jsonObj, "showname"));
		item.setTotalname(WCBaseParser.getStringWithDefault(jsonObj, "totalname"));
		item.setWeathername(WCBaseParser.getStringWithDefault(jsonObj, "weathername"));
		item.setWeatherprovince(WCBaseParser.getStringWithDefault(jsonObj, "weatherprovince"));
		item.setWeathercityid(WCBaseParser.getStringWithDefault(jsonObj, "weathercityid"));
		item.setSearchTipsInCity(WCBaseParser.getStringWithDefault(jsonObj, "searchTipsInCity"));
		item.setSupermarket(WCBaseParser.getIntWithDefault(jsonObj, "supermarket"));
		
		if(!jsonObj.isNull("latlong")){
			String latlong = jsonObj.getString("latlong");
			// Parsing proceeds only when the string passes Constants.CHECK_VALID_STRING; otherwise
			// both coordinates stay 0.0.
			if(Constants.CHECK_VALID_STRING(latlong)){
				String[] latlongArr = latlong.split(",");
				// Fewer than two parts leaves both coordinates at 0.0, and parts after the second
				// are ignored.
				if(latlongArr != null && latlongArr.length >= 2){
					// Example: "30500000,114250000" yields latitude 30.5 and longitude 114.25. A
					// part that is not an integer throws NumberFormatException, which is not a
					// JSONException.
					item.setLatitude(Integer.parseInt(latlongArr[0])*1.0/1000000);
					item.setLongitude(Integer.parseInt(latlongArr[1])*1.0/1000000);
				}
			}
		}
		
		List<WCRegionItem> areasTmp = new ArrayList<WCRegionItem>();
        if(!jsonObj.isNull("children")){
			JSONArray jsonArrEva = jsonObj.getJSONArray("children");
			int countTmp = jsonArrEva.length();
			for(int i = 0 ; i < countTmp ; i++){
				// The recursion runs after idd and showname are set above, so the values copied
				// into each child are already final.
				WCRegionItem curChildRegionItem = parseItem(jsonArrEva.getJSONObject(i));
				curChildRegionItem.parentIddJustForAndroid = item.getIdd();
				curChildRegionItem.parentShownameJustForAndroid = item.getShowname();
				areasTmp.add(curChildRegionItem);
			}
		}
        // Always set, so callers can iterate children without a null check.
        item.setChildren(areasTmp);
		return item;
	}
}

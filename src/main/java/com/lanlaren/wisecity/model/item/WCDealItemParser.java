/*
 * Fills the fields shared by all deal kinds into an instance the caller created, so the house, job
 * and used-goods parsers share one mapping. Nested user and share objects are parsed only when
 * present, leaving those fields untouched otherwise. Returns the same instance, or null for null
 * JSON.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealItemParser {

	public static WCDealItem parseItem(JSONObject jsonObj, WCDealItem item) throws JSONException{
		
		if (jsonObj == null) {
			
			item = null;
		}else {
			
			item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
			item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
			item.setPower(WCBaseParser.getIntWithDefault(jsonObj, "power"));
			item.setSupplyOrDemand(WCBaseParser.getIntWithDefault(jsonObj, "supplyOrDemand"));
			
			item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
			
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// skips the nested parse.
			if (!jsonObj.isNull("user")) {
				
				item.setUser(WCUserParser.parseItem(jsonObj.getJSONObject("user")));
			}
			
			item.setDealPerson(WCBaseParser.getStringWithDefault(jsonObj, "dealPerson"));
			item.setDealPhone(WCBaseParser.getStringWithDefault(jsonObj, "dealPhone"));
			item.setDesc(WCBaseParser.getStringWithDefault(jsonObj, "desc"));
			
			item.setImageCount(WCBaseParser.getIntWithDefault(jsonObj, "imageCount"));
			String imagesTmp = WCBaseParser.getStringWithDefault(jsonObj, "images");
			// Images come as one semicolon-joined string: "a.jpg;b.jpg" gives two entries, and
			// String.split drops trailing empties, so "a.jpg;" gives one; an empty string leaves
			// images unset.
			if (imagesTmp != null && imagesTmp.length()>0) {
				item.setImages(imagesTmp.split(";"));
			}
			
			item.setAddress(WCBaseParser.getStringWithDefault(jsonObj, "address"));
			item.setLatitude(WCBaseParser.getDoubleWithDefault(jsonObj, "latitude"));
			item.setLongitude(WCBaseParser.getDoubleWithDefault(jsonObj, "longitude"));
			
			item.setCommentCount(WCBaseParser.getIntWithDefault(jsonObj, "commentCount"));
			// The favorite parsers overwrite this with 1 for deals reached through a favorite.
			item.setFavorited(WCBaseParser.getIntWithDefault(jsonObj, "favorited"));
			
			item.setUpdateTime(WCBaseParser.getStringWithDefault(jsonObj, "updateTime"));
			item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));

			if (!jsonObj.isNull("share")) {
				
				item.setShare(WCShareWebItemParser.parseItem(jsonObj.getJSONObject("share")));
			}			
		}
		
		return item;
	}
}

/*
 * Converts one order JSON object into a WCOrderItem. Scalar fields are copied through
 * WCBaseParser's default-aware getters, and nested objects go to the share, user, shop, address
 * and item parsers. Each nested parser receives only a non-null object, so an absent sub-object
 * leaves its field unset, while the item list is assigned whenever parsing completes. A
 * JSONException from any nested call aborts the whole order.
 */
package com.lanlaren.wisecity.model.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCOrderItemParser {
	
	/**
	 * Returns null for a null argument. Otherwise fields are filled in a fixed order, and the
	 * first malformed nested value throws, discarding the partly built item.
	 */
	public static WCOrderItem parseItem(JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) return null;
		WCOrderItem item = new WCOrderItem();
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// skips the share parser. A present value that is not an object makes getJSONObject throw.
		if(!jsonObj.isNull("share")){
			item.setShare(WCShareWebItemParser.parseItem(jsonObj.getJSONObject("share")));
		}
		// Scalar reads go through WCBaseParser, so a missing key yields that helper's default
		// instead of an exception.
		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		item.setType(WCBaseParser.getIntWithDefault(jsonObj, "type"));
		item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
		item.setEvaluated(WCBaseParser.getIntWithDefault(jsonObj, "evaluated"));
		item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
        if(!jsonObj.isNull("user")){
        	// The user goes through parseItem on a fresh WCUser instance rather than through a
        	// static parser like the other nested objects.
        	item.setUser(new WCUser().parseItem(jsonObj.getJSONObject("user")));
		}
		item.setShopId(WCBaseParser.getIntWithDefault(jsonObj, "shopId"));
        if(!jsonObj.isNull("shop")){
			item.setShop(WCShopItemParser.parseItem(jsonObj.getJSONObject("shop")));
		}
		item.setPayType(WCBaseParser.getIntWithDefault(jsonObj, "payType"));
		item.setTrafficType(WCBaseParser.getIntWithDefault(jsonObj, "trafficType"));
		item.setDeliveryType(WCBaseParser.getIntWithDefault(jsonObj, "deliveryType"));
		item.setDrawback(WCBaseParser.getIntWithDefault(jsonObj, "drawback"));
		item.setDrawbackStatus(WCBaseParser.getIntWithDefault(jsonObj, "drawbackStatus"));
		item.setDrawbackFee(WCBaseParser.getIntWithDefault(jsonObj, "drawbackFee"));
		item.setOutTradeNo(WCBaseParser.getStringWithDefault(jsonObj, "outTradeNo"));
		item.setTotalFee(WCBaseParser.getIntWithDefault(jsonObj, "totalFee"));
		item.setItemIdsAndCount(WCBaseParser.getStringWithDefault(jsonObj, "itemIdsAndCount"));
		item.setTotalCount(WCBaseParser.getIntWithDefault(jsonObj, "totalCount"));
		item.setItemsTotalPrice(WCBaseParser.getIntWithDefault(jsonObj, "itemsTotalPrice"));
		item.setDeliveryPrice(WCBaseParser.getIntWithDefault(jsonObj, "deliveryPrice"));
		item.setOnlinePayMinusPrice(WCBaseParser.getIntWithDefault(jsonObj, "onlinePayMinusPrice"));
		item.setFullMarkDownPrice(WCBaseParser.getIntWithDefault(jsonObj, "fullMarkDownPrice"));
		item.setFullMarkDownStepPrice(WCBaseParser.getIntWithDefault(jsonObj, "fullMarkDownStepPrice"));
		item.setFullGift(WCBaseParser.getStringWithDefault(jsonObj, "fullGift"));
		item.setFullGiftStepPrice(WCBaseParser.getIntWithDefault(jsonObj, "fullGiftStepPrice"));
		item.setNotes(WCBaseParser.getStringWithDefault(jsonObj, "notes"));
		item.setAddressId(WCBaseParser.getIntWithDefault(jsonObj, "addressId"));
        if(!jsonObj.isNull("address")){
			item.setAddress(WCMyAddressItemParser.parseItem(jsonObj.getJSONObject("address")));
		}
		item.setPickupAddress(WCBaseParser.getStringWithDefault(jsonObj, "pickupAddress"));
		item.setConsumeCode(WCBaseParser.getStringWithDefault(jsonObj, "consumeCode"));
		// The list is created even when "items" is absent or null, so callers get an empty list
		// rather than null. For example, an array of two objects yields two entries in array
		// order.
		List<WCItemItem> allItemsTmp = new ArrayList<WCItemItem>();
		if(!jsonObj.isNull("items")){
			JSONArray jsonArrItems = jsonObj.getJSONArray("items");
			int countTmp = jsonArrItems.length();
			for(int i = 0 ; i < countTmp ; i++){
				// Every array element must be a JSON object. A number or string element makes
				// getJSONObject throw, and the whole order fails.
				allItemsTmp.add(WCItemItemParser.parseItem(jsonArrItems.getJSONObject(i)));
			}
		}
        item.setItems(allItemsTmp);
		item.setShopSendOutTime(WCBaseParser.getStringWithDefault(jsonObj, "shopSendOutTime"));
		item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
		item.setDeliveryStatus(WCBaseParser.getIntWithDefault(jsonObj, "deliveryStatus"));
		item.setDeliveryUserId(WCBaseParser.getIntWithDefault(jsonObj, "deliveryUserId"));
		return item;
	}
}

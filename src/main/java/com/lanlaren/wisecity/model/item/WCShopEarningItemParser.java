/*
 * Builds a WCShopEarningItem from one JSON object, reading its scalar fields through
 * WCBaseParser's int and string getters and handing the nested "order" object to
 * WCOrderItemParser. A null input yields null rather than an empty item.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShopEarningItemParser
{
	public static WCShopEarningItem parseItem(JSONObject jsonObj) throws JSONException
	{
		WCShopEarningItem itemTmp = null;
		if (jsonObj == null)
		{
			return itemTmp;
		}
		itemTmp = new WCShopEarningItem();
		itemTmp.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		itemTmp.setType(WCBaseParser.getIntWithDefault(jsonObj, "type"));
		itemTmp.setShopId(WCBaseParser.getIntWithDefault(jsonObj, "shopId"));
		itemTmp.setOrderIdOrEOrR(WCBaseParser.getStringWithDefault(jsonObj, "orderIdOrEOrR"));
		// isNull is true both for a missing key and for an explicit JSON null, so in either case
		// order stays unset instead of getJSONObject throwing a JSONException.
		if (!jsonObj.isNull("order"))
		{
			itemTmp.setOrder(WCOrderItemParser.parseItem(jsonObj.getJSONObject("order")));
		}
		itemTmp.setEarning(WCBaseParser.getIntWithDefault(jsonObj, "earning"));
		itemTmp.setNotes(WCBaseParser.getStringWithDefault(jsonObj, "notes"));
		itemTmp.setPostingTime(WCBaseParser.getStringWithDefault(jsonObj, "postingTime"));
		itemTmp.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));

		return itemTmp;
	}
}

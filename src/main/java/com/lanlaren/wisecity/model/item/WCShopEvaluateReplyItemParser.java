/*
 * Turns one JSON object into a WCShopEvaluateReplyItem, copying ids, content and addTime through
 * WCBaseParser getters and parsing the nested user with a new WCUser. A null input returns null,
 * and a "user" value that is present but is not an object makes getJSONObject throw a
 * JSONException.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShopEvaluateReplyItemParser
{
	public static WCShopEvaluateReplyItem parseItem(JSONObject jsonObj) throws JSONException
	{
		WCShopEvaluateReplyItem itemTmp = null;
		if (jsonObj == null)
		{
			return itemTmp;
		}

		itemTmp = new WCShopEvaluateReplyItem();
		itemTmp.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		itemTmp.setShopEvaluateId(WCBaseParser.getIntWithDefault(jsonObj, "shopEvaluateId"));
		itemTmp.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
		if (!jsonObj.isNull("user"))
		{
			itemTmp.setUser((new WCUser()).parseItem(jsonObj.getJSONObject("user")));
		}
		itemTmp.setContent(WCBaseParser.getStringWithDefault(jsonObj, "content"));
		itemTmp.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));

		return itemTmp;
	}
}

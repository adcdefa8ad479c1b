/*
 * Builds a WCShopEvaluateItem from one JSON object: scalar fields come from WCBaseParser getters,
 * and the nested "user" object goes to the parseItem of a fresh WCUser instance. A null input
 * returns null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShopEvaluateItemParser
{
	public static WCShopEvaluateItem parseItem(JSONObject jsonObj) throws JSONException
	{
		WCShopEvaluateItem itemTmp = null;
		if (jsonObj == null)
		{
			return itemTmp;
		}

		itemTmp = new WCShopEvaluateItem();
		itemTmp.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		itemTmp.setShopId(WCBaseParser.getIntWithDefault(jsonObj, "shopId"));
		itemTmp.setShopItemId(WCBaseParser.getIntWithDefault(jsonObj, "shopItemId"));
		itemTmp.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
		// The user is parsed only when the key is present and not JSON null; otherwise user stays
		// unset while userId may still carry a value.
		if (!jsonObj.isNull("user"))
		{
			itemTmp.setUser((new WCUser()).parseItem(jsonObj.getJSONObject("user")));
		}
		itemTmp.setLevel(WCBaseParser.getIntWithDefault(jsonObj, "level"));
		itemTmp.setContent(WCBaseParser.getStringWithDefault(jsonObj, "content"));
		itemTmp.setReplyCount(WCBaseParser.getIntWithDefault(jsonObj, "replyCount"));
		itemTmp.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));

		return itemTmp;
	}
}

/*
 * Maps the four price keys of one JSON object onto a WCShopIncomeItem through WCBaseParser's int
 * getter. A null input returns null instead of an empty item.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShopIncomeItemParser
{
	public static WCShopIncomeItem parseItem(JSONObject jsonObj) throws JSONException
	{
		WCShopIncomeItem itemTmp = null;
		if (jsonObj == null)
		{
			return itemTmp;
		}
		itemTmp = new WCShopIncomeItem();
		itemTmp.setTotalEarnPrice(WCBaseParser.getIntWithDefault(jsonObj, "totalEarnPrice"));
		itemTmp.setExtractedPrice(WCBaseParser.getIntWithDefault(jsonObj, "extractedPrice"));
		itemTmp.setRemainingPrice(WCBaseParser.getIntWithDefault(jsonObj, "remainingPrice"));
		itemTmp.setDrawBackPrice(WCBaseParser.getIntWithDefault(jsonObj, "drawBackPrice"));

		return itemTmp;
	}
}

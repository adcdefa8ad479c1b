/*
 * Builds a tag object from a JSON object through the WCBaseParser helpers, reading the id as a
 * string and the checked flag as an int; null input yields null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCTagItemParser {
	public static WCTagItem parseItem(JSONObject jsonObj) throws JSONException
	{
		WCTagItem resultItem = jsonObj == null ? null:new WCTagItem();
		if(resultItem != null)
		{
			resultItem.setIdd(WCBaseParser.getStringWithDefault(jsonObj, "idd"));
			resultItem.setTitle(WCBaseParser.getStringWithDefault(jsonObj, "title"));
			resultItem.setChecked(WCBaseParser.getIntWithDefault(jsonObj, "checked"));
		}
		return resultItem;
	}

}

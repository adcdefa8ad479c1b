/*
 * Builds a WCClubEventBlacklistItem from JSON: idd and userId default to 0, the nested user is
 * parsed through WCUser only when its key is non-null, and null input returns null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCClubEventBlacklistItemParser {

	public static WCClubEventBlacklistItem parseItem(JSONObject jsonObj)
			throws JSONException {

		WCClubEventBlacklistItem item = null;

		if (jsonObj == null) {

			return item;
		}

		item = new WCClubEventBlacklistItem();

		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));

		item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
		if (!jsonObj.isNull("user")) {

			item.setUser(new WCUser().parseItem(jsonObj.getJSONObject("user")));
		}

		return item;

	}
}

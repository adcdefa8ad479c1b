/*
 * Fills a new WCDealCarpoolFavoriteItem with the shared favorite fields via
 * WCDealFavoriteItemParser, then parses the nested dealItem.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealCarpoolFavoriteItemParser {

	public static WCDealCarpoolFavoriteItem parseItem(JSONObject jsonObj)
			throws JSONException {
		WCDealCarpoolFavoriteItem item = null;

		if (jsonObj == null) {

			return item;
		}

		WCDealCarpoolFavoriteItem newItem = new WCDealCarpoolFavoriteItem();
		
		// The cast requires the shared parser to return a WCDealCarpoolFavoriteItem, such as the
		// instance passed in.
		item = (WCDealCarpoolFavoriteItem) WCDealFavoriteItemParser.parseItem(jsonObj, newItem);

		if (!jsonObj.isNull("dealItem")) {

			item.setDealItem(WCDealCarpoolItemParser.parseItem(jsonObj.getJSONObject("dealItem")));
		}
		
		// The deal is set to favorited 1 whatever its own JSON said; skipped when dealItem was
		// absent.
		if (item.getDealItem() != null) {
			item.getDealItem().setFavorited(1);
		}

		return item;

	}
}

/*
 * Parses a carpool deal in two steps. WCDealItemParser first fills the shared deal fields into a
 * fresh WCDealCarpoolItem. This method then adds the seat, price, car, place, coordinate and time
 * fields, using 0, 0.0 or an empty string for missing keys. Null input returns null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealCarpoolItemParser {

	public static WCDealCarpoolItem parseItem(JSONObject jsonObj)
			throws JSONException {
		WCDealCarpoolItem item = null;

		if (jsonObj == null) {

			return item;
		}

		WCDealCarpoolItem newItem = new WCDealCarpoolItem();

		// The shared parser must return a WCDealCarpoolItem, such as the one it was given, or this
		// cast throws ClassCastException.
		item = (WCDealCarpoolItem) WCDealItemParser.parseItem(jsonObj, newItem);

		// Read after the shared parse, so if that parse also sets kind, this value wins.
		item.setKind(WCBaseParser.getIntWithDefault(jsonObj, "kind"));

		item.setSeatNum(WCBaseParser.getIntWithDefault(jsonObj, "seatNum"));

		item.setRemainingSeatNum(WCBaseParser.getIntWithDefault(jsonObj,
				"remainingSeatNum"));

		// Price is read as an int; a JSON value of 12.5 comes back as 12.
		item.setPrice(WCBaseParser.getIntWithDefault(jsonObj, "price"));

		item.setCarModel(WCBaseParser.getStringWithDefault(jsonObj, "carModel"));

		item.setStartTimeMessage(WCBaseParser.getStringWithDefault(jsonObj,
				"startTimeMessage"));

		item.setStartPlace(WCBaseParser.getStringWithDefault(jsonObj,
				"startPlace"));

		// Start and end coordinates default to 0.0 when missing or unreadable.
		item.setStartLatitude(WCBaseParser.getDoubleWithDefault(jsonObj,
				"startLatitude"));

		item.setStartLongitude(WCBaseParser.getDoubleWithDefault(jsonObj,
				"startLongitude"));

		item.setEndPlace(WCBaseParser.getStringWithDefault(jsonObj, "endPlace"));

		item.setEndLatitude(WCBaseParser.getDoubleWithDefault(jsonObj,
				"endLatitude"));

		item.setEndLongitude(WCBaseParser.getDoubleWithDefault(jsonObj,
				"endLongitude"));

		item.setStartTime(WCBaseParser.getStringWithDefault(jsonObj, "startTime"));

		return item;

	}
}

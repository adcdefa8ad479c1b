/*
 * Maps a payment-order JSON object onto a GodWechatPayOrderItem, reading all seven values as
 * strings, the timestamp included.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class GodWechatPayOrderItemParser {

	/**
	 * Null input gives null. The JSON key "package" is stored through setOrderPackage, since
	 * package is a Java keyword and can't name a field.
	 */
	public static GodWechatPayOrderItem parseItem(JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			return null;
		}
		GodWechatPayOrderItem item = new GodWechatPayOrderItem();
		item.setAppid(WCBaseParser.getStringWithDefault(jsonObj, "appid"));
		item.setPartnerid(WCBaseParser.getStringWithDefault(jsonObj, "partnerid"));
		item.setPrepayid(WCBaseParser.getStringWithDefault(jsonObj, "prepayid"));
		item.setNoncestr(WCBaseParser.getStringWithDefault(jsonObj, "noncestr"));
		item.setTimestamp(WCBaseParser.getStringWithDefault(jsonObj, "timestamp"));
		item.setOrderPackage(WCBaseParser.getStringWithDefault(jsonObj, "package"));
		item.setSign(WCBaseParser.getStringWithDefault(jsonObj, "sign"));
		return item;
	}

}

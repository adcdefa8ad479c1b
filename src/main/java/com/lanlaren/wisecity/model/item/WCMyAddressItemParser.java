/*
 * Builds a WCMyAddressItem from a JSON object by copying each field through WCBaseParser; it has
 * no nested objects and keeps no state.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCMyAddressItemParser {
    public static WCMyAddressItem parseItem(JSONObject jsonObj) throws JSONException{
        // A null input returns null; any other input always yields a new item.
        if (jsonObj == null) {
            return null;
        }
        WCMyAddressItem item = new WCMyAddressItem();
        item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
        item.setIsDefault(WCBaseParser.getIntWithDefault(jsonObj, "isDefault"));
        item.setPhone(WCBaseParser.getStringWithDefault(jsonObj, "phone"));
        item.setUsername(WCBaseParser.getStringWithDefault(jsonObj, "username"));
        item.setDetailAddress(WCBaseParser.getStringWithDefault(jsonObj, "detailAddress"));
        item.setAddress(WCBaseParser.getStringWithDefault(jsonObj, "address"));
        // Coordinates are read as doubles, while every other numeric field here, including
        // distanceToShop, is read as an int.
        item.setLatitude(WCBaseParser.getDoubleWithDefault(jsonObj, "latitude"));
        item.setLongitude(WCBaseParser.getDoubleWithDefault(jsonObj, "longitude"));
        item.setInDistributionScope(WCBaseParser.getIntWithDefault(jsonObj, "inDistributionScope"));
        item.setDistanceToShop(WCBaseParser.getIntWithDefault(jsonObj, "distanceToShop"));
        item.setCurrentDeliveryPriceAccordingToDistance(WCBaseParser.getIntWithDefault(jsonObj, "currentDeliveryPriceAccordingToDistance"));
        return item;
    }
}

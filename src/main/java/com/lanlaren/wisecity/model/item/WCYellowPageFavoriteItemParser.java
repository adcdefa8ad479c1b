/*
 * Turns one favorite JSON object into a WCYellowPageFavoriteItem and hands the nested page to
 * WCYellowPageItemParser.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

/** YellowPageFavoriteItem 解析 **/
public class WCYellowPageFavoriteItemParser {
    public static WCYellowPageFavoriteItem parseItem(JSONObject jsonObj) throws JSONException {
        if (jsonObj == null) {
            return null;
        } else {
            WCYellowPageFavoriteItem item = new WCYellowPageFavoriteItem();
            item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
            item.setYellowPageId(WCBaseParser.getIntWithDefault(jsonObj, "yellowPageId"));
            // A missing or null yellowPage leaves the page null, while a non-object value makes
            // getJSONObject throw JSONException out of this method.
            if (!jsonObj.isNull("yellowPage")) {
                item.setYellowPage(WCYellowPageItemParser.parseItem(jsonObj.getJSONObject("yellowPage")));
            }
            item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
            // This runs after the nested parse, so the forced 1 overrides whatever favorited value
            // the nested JSON carried.
            if (item.getYellowPage() != null) {
                item .getYellowPage().setFavorited(1);  //在收藏列表将该字段置1，
            }
            
            
            return item;
        }
    }
  
    
}

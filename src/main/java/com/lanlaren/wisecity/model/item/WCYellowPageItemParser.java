/*
 * Maps one yellow-page JSON object onto a WCYellowPageItem. Scalars are read through WCBaseParser,
 * the nested user goes to WCUserParser, and the share block goes to WCShareWebItemParser. There is
 * no catch here, so a JSONException from a nested getJSONObject reaches the caller.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

/** YellowPageItem 解析 **/
public class WCYellowPageItemParser {
    public static WCYellowPageItem parseItem(JSONObject jsonObj) throws JSONException {
        if (jsonObj == null) {
            return null;
        } else {
            WCYellowPageItem item = new WCYellowPageItem();
            item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
            item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
            item.setPower(WCBaseParser.getIntWithDefault(jsonObj, "power"));
            item.setCategoryId(WCBaseParser.getIntWithDefault(jsonObj, "categoryId"));
            item.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
            // The user object is parsed only when present and non-null. WCUserParser catches its
            // own failures, so a malformed user body yields a partial user rather than an
            // exception, but a user value that is not an object still throws here.
            if (!jsonObj.isNull("user")) {
                item.setUser(WCUserParser.parseItem(jsonObj.getJSONObject("user")));
            }
            item.setShopId(WCBaseParser.getIntWithDefault(jsonObj, "shopId"));
            item.setAreaId(WCBaseParser.getIntWithDefault(jsonObj, "areaId"));
            item.setName(WCBaseParser.getStringWithDefault(jsonObj, "name"));
            item.setPhone(WCBaseParser.getStringWithDefault(jsonObj, "phone"));
            item.setDesc(WCBaseParser.getStringWithDefault(jsonObj, "desc"));
            item.setAddress(WCBaseParser.getStringWithDefault(jsonObj, "address"));
            item.setLatitude(WCBaseParser.getDoubleWithDefault(jsonObj, "latitude"));
            item.setLongitude(WCBaseParser.getDoubleWithDefault(jsonObj, "longitude"));
            item.setCommentCount(WCBaseParser.getIntWithDefault(jsonObj, "commentCount"));
            item.setUpdateTime(WCBaseParser.getStringWithDefault(jsonObj, "updateTime"));
            item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
            //在收藏列表将favorited字段置1，如果其它进入的话，提前判断是否已收藏
            item .setFavorited(WCBaseParser.getIntWithDefault(jsonObj, "favorited"));
            
            // share stays unset when the key is absent or holds JSON null.
            if (!jsonObj.isNull("share")) {
                item.setShare(WCShareWebItemParser.parseItem(jsonObj.getJSONObject("share")));
            }
            return item;
        }
    }
  
    
}

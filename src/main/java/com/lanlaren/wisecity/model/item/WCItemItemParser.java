/*
 * Turns a JSON object for a goods item into a WCItemItem in one static pass with no shared state.
 * Scalar fields go through WCBaseParser, and the images string is split into an array. Nested
 * shop, evaluation and share objects are handed to their own parsers. A JSONException from a
 * nested value of the wrong type is not caught and reaches the caller.
 */
package com.lanlaren.wisecity.model.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCItemItemParser {
    /**
     * A null input yields null, so callers holding an optional object can pass it straight
     * through.
     */
    public static WCItemItem parseItem(JSONObject jsonObj) throws JSONException{
        if (jsonObj == null) {
            return null;
        }
        WCItemItem item = new WCItemItem();
        item.setBuyCount(WCBaseParser.getIntWithDefault(jsonObj, "buyCount"));
        item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
        item.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
        item.setKind(WCBaseParser.getIntWithDefault(jsonObj, "kind"));
        item.setDirectBuy(WCBaseParser.getIntWithDefault(jsonObj, "directBuy"));
        item.setPower(WCBaseParser.getIntWithDefault(jsonObj, "power"));
        item.setShopId(WCBaseParser.getIntWithDefault(jsonObj, "shopId"));
        // The shop is parsed only when the key holds a non-null value; otherwise shop stays unset
        // while shopId is still copied.
        if (!jsonObj.isNull("shop")) {
            item.setShop(WCShopItemParser.parseItem(jsonObj.getJSONObject("shop")));
        }
        item.setShopPCategoryId(WCBaseParser.getIntWithDefault(jsonObj, "shopPCategoryId"));
        item.setShopCategoryId(WCBaseParser.getIntWithDefault(jsonObj, "shopCategoryId"));
        item.setShopItemCategoryId(WCBaseParser.getIntWithDefault(jsonObj, "shopItemCategoryId"));
        item.setRecommend(WCBaseParser.getIntWithDefault(jsonObj, "recommend"));
        item.setPosition(WCBaseParser.getIntWithDefault(jsonObj, "position"));
        item.setTitle(WCBaseParser.getStringWithDefault(jsonObj, "title"));
        item.setPrice(WCBaseParser.getIntWithDefault(jsonObj, "price"));
        item.setSales(WCBaseParser.getIntWithDefault(jsonObj, "sales"));
        item.setOriginPrice(WCBaseParser.getIntWithDefault(jsonObj, "originPrice"));
        item.setSalesDesc(WCBaseParser.getStringWithDefault(jsonObj, "salesDesc"));
        item.setDesc(WCBaseParser.getStringWithDefault(jsonObj, "desc"));
        item.setLimitCount(WCBaseParser.getIntWithDefault(jsonObj, "limitCount"));
        item.setTotalCount(WCBaseParser.getIntWithDefault(jsonObj, "totalCount"));
        item.setSoldCount(WCBaseParser.getIntWithDefault(jsonObj, "soldCount"));
        item.setStartTime(WCBaseParser.getStringWithDefault(jsonObj, "startTime"));
        item.setEndTime(WCBaseParser.getStringWithDefault(jsonObj, "endTime"));
        item.setUpdateTime(WCBaseParser.getStringWithDefault(jsonObj, "updateTime"));
        item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
        String imagesTmp = WCBaseParser.getStringWithDefault(jsonObj, "images");
        // images arrives as one semicolon-separated string, so "a.jpg;b.jpg" becomes a two-element
        // array. The empty check stops an empty string from becoming a one-element array holding
        // "", and leaves images unset instead.
        if (imagesTmp != null && imagesTmp.length() > 0) {
            item.setImages(imagesTmp.split(";"));
        }
        item.setCommentCount(WCBaseParser.getIntWithDefault(jsonObj, "commentCount"));
        item.setEvaluateCount(WCBaseParser.getIntWithDefault(jsonObj, "evaluateCount"));
        item.setFavoriteCount(WCBaseParser.getIntWithDefault(jsonObj, "favoriteCount"));
        item.setSupportCount(WCBaseParser.getIntWithDefault(jsonObj, "supportCount"));
        item.setViewCount(WCBaseParser.getIntWithDefault(jsonObj, "viewCount"));
        item.setFavorited(WCBaseParser.getIntWithDefault(jsonObj, "favorited"));
        item.setSupported(WCBaseParser.getIntWithDefault(jsonObj, "supported"));
        
        // The list is created before the key check, so evaluates is set to an empty list, not
        // null, when the key is missing or JSON null. Parsed elements keep the array's order.
        List<WCShopEvaluateItem> evaluatesTmp = new ArrayList<>();
        if (!jsonObj.isNull("evaluates")) {
            JSONArray jsonArrEva = jsonObj.getJSONArray("evaluates");
            int countTmp = jsonArrEva.length();
            for (int i = 0; i < countTmp; i++) {
                evaluatesTmp.add(WCShopEvaluateItemParser.parseItem(jsonArrEva.getJSONObject(i)));
            }
        }
        item.setEvaluates(evaluatesTmp);
        // share follows the same rule as shop: it is parsed only when present and non-null, and
        // otherwise left unset.
        if (!jsonObj.isNull("share")) {
            item.setShare(WCShareWebItemParser.parseItem(jsonObj.getJSONObject("share")));
        }
        return item;
    }
}

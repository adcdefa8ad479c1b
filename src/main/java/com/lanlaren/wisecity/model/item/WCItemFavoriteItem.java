/*
 * Represents one favorite entry: its id, a type code, the id of the favorited item, that item's
 * details when the server includes them, and the time it was added. parseItemFromJSONObj is the
 * only builder here; it copies the scalar fields through WCBaseParser and hands the nested item to
 * WCItemItemParser.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WCItemFavoriteItem implements Serializable{
    private static final long serialVersionUID = 1L;
    private int idd;
    private int type;
    private int itemId;
    private WCItemItem item;
    private String addTime;
    public int getIdd() {
        return idd;
    }
    public void setIdd(int idd) {
        this.idd = idd;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public int getItemId() {
        return itemId;
    }
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
    public WCItemItem getItem() {
        return item;
    }
    public void setItem(WCItemItem item) {
        this.item = item;
    }
    public String getAddTime() {
        return addTime;
    }
    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }
    public static WCItemFavoriteItem parseItemFromJSONObj(JSONObject jsonObj) throws JSONException{
        WCItemFavoriteItem item = new WCItemFavoriteItem();
        item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
        item.setType(WCBaseParser.getIntWithDefault(jsonObj, "type"));
        item.setItemId(WCBaseParser.getIntWithDefault(jsonObj, "itemId"));
        // isNull is true both for a missing key and for JSON null, so the nested item is parsed
        // only when a value is present and otherwise stays null.
        if (!jsonObj.isNull("item")) {
            item.setItem(WCItemItemParser.parseItem(jsonObj.getJSONObject("item")));
        }
        item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
        return item;
    }
}

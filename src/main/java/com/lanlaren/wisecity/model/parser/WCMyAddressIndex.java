/*
 * Keeps an in-memory list of addresses, paged by curPage, with no cache read or write. The list
 * exists only for this object's lifetime. parseList appends addresses from "objs", skipping any
 * whose idd is already held, and sets curPage and the date. The delete and set-default methods
 * change the list in place. None of the methods here are synchronized.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCMyAddressItem;
import com.lanlaren.wisecity.model.item.WCMyAddressItemParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCMyAddressIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** 上次更新时间 **/
	private Date lastUpdateDate;
	/** 取items数据来自缓存或网络 **/
	public boolean isFromNetSuccess = false;
	/** 该页数据是刷新的第一页数据 (由LoadMore触发的抓取的数据为false) **/
	public boolean isForceRefreshFirstPage;
	/** 以页分页 **/
	private int curPage;
	/** 一条条item数据 **/
	private List<WCMyAddressItem> items;
	/** 店铺标识 **/
	public int shopId;
	
	/**
	 * Starts empty, with curPage 0 and a null date, so hasMoreData is false until a parseList
	 * succeeds.
	 */
	public WCMyAddressIndex(int shopId) {
        this.shopId = shopId;

        if (items == null) {
            items = new ArrayList<WCMyAddressItem>();
        }
        items.clear();

        isForceRefreshFirstPage = false;
	}

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public List<WCMyAddressItem> getItems() {
        return items;
    }

    public void setItems(List<WCMyAddressItem> items) {
        this.items = items;
    }

    public int getCurPage() {
        return curPage;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    /**
     * Any curPage above zero counts as having another page.
     */
    public boolean hasMoreData() {
        return this.curPage > 0;
    }

    /**
     * Only the first matching idd is removed. The break keeps the for-each iterator from advancing
     * over the changed list. Nothing is saved.
     */
    public void deleteAMyAddressItem(int myAddressItemIdd) {
        for (WCMyAddressItem myAddressItem : this.items) {
            if (myAddressItem.getIdd() == myAddressItemIdd) {
                items.remove(myAddressItem);
                break;
            }
        }
    }

    // 将某个地址强制设置为默认地址，其余地址全部设置为非默认地址
    public void forceSetIsDefaultForAMyAddressItem(int myAddressItemIdd) {
        // If items 1, 2 and 3 are held and the target is 2, their isDefault flags end as 0, 1 and
        // 0. If no idd matches, every flag ends as 0.
        for (WCMyAddressItem myAddressItem : this.items) {
            myAddressItem.setIsDefault(0);
            if (myAddressItem.getIdd() == myAddressItemIdd) {
                myAddressItem.setIsDefault(1);
            }
        }
    }

    /**
     * Returns false when the object is null, "objs" or "curPage" is null, or a JSONException
     * occurs. Addresses appended before the exception remain.
     */
    public boolean parseList(JSONObject jsonObject) {
        boolean success = false;
        if (jsonObject != null
                && (!jsonObject.isNull("objs") && (!jsonObject.isNull("curPage")))) {
            try {
                JSONArray objs = jsonObject.getJSONArray("objs");
                int mCount = objs.length();

                if (items == null) {
                    items = new ArrayList<WCMyAddressItem>(mCount);
                }

                // 标志该页是刷新时抓取的首页数据,需要清空数据
                if (isForceRefreshFirstPage) {
                    this.items.clear();
                }

                // An object without "idd" never matches a held address, so it is always appended.
                for (int i = 0; i < mCount; i++) {
                    // 有可能是重复的 items! 比如重复刷新首页才此现象
                    JSONObject curJsonObj = objs.getJSONObject(i);
                    boolean thisIddHasExisted = false;
                    for (int j = 0; thisIddHasExisted == false
                            && j < this.items.size(); j++) {
                        WCMyAddressItem curItem = this.items.get(j);
                        if (!curJsonObj.isNull("idd")
                                && curJsonObj.getInt("idd") == curItem
                                        .getIdd()) {
                            thisIddHasExisted = true;
                        }
                    }

                    if (!thisIddHasExisted) {
                        items.add(WCMyAddressItemParser.parseItem(curJsonObj));
                    }
                }

                // A response curPage of 0 or less ends paging through hasMoreData.
                setCurPage(jsonObject.getInt("curPage"));
                setLastUpdateDate(new Date());

                success = true;
            } catch (JSONException e) {
            }
        }
        return success;
    }
}

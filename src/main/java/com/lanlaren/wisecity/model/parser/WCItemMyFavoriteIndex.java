/*
 * Keeps the current user's favorited items, paged by a fromId cursor and cached in one fixed file.
 * parseList appends a page from "objs" only after every object in it has parsed, then sets fromId
 * and the date and starts a thread to write the cache. deleteFavoritedItem matches on the
 * favorited item's itemId, not on its idd. It removes the first match and saves. parseList and
 * deleteFavoritedItem are synchronized, and the writer thread locks the same instance, so these
 * steps do not overlap on one object.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCItemFavoriteItem;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCItemMyFavoriteIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** 上次更新时间 **/
	private Date	        lastUpdateDate;
	/** 取条目数据来自缓存或网络 **/
	public boolean          isFromNetSuccess = false;
	/** 该页数据是刷新的第一页数据 (由LoadMore触发的抓取的数据为false) **/
	public boolean          isForceRefreshFirstPage;
	/** 以id分页 **/
	private int	            fromId;
	/** 一条条数据 **/
	private List<WCItemFavoriteItem> items;
	
	/**
	 * Starts from whatever the cache holds. With no usable cache it is empty, with fromId 0.
	 */
	public WCItemMyFavoriteIndex(){
		resetFromCache();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCItemFavoriteItem> getItems() {
		return items;
	}

	public void setItems(List<WCItemFavoriteItem> items) {
		this.items = items;
	}
	
	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

    public boolean hasMoreData(){
        return this.fromId > 0;
    }
    
    /**
     * Returns false when the object is null, "objs" or "fromId" is null, or parsing throws. There
     * is no duplicate check, so a repeated page adds its items again unless
     * isForceRefreshFirstPage clears the list first.
     */
    public synchronized boolean parseList(JSONObject jsonObject){
    	boolean success = false;
    	if (jsonObject != null && 
    			(!jsonObject.isNull("objs")) && (!jsonObject.isNull("fromId"))) {
    		try {
    			JSONArray objs = jsonObject.getJSONArray("objs");
    			int mCount = objs.length();
    			if (items == null){
    				items = new ArrayList<WCItemFavoriteItem>(mCount);
    			}
    			
    			// 标志该页是刷新时抓取的首页数据,需要清空数据
    			if (isForceRefreshFirstPage) {
    				this.items.clear();
    			}

    			List<WCItemFavoriteItem> parsedItems = new ArrayList<WCItemFavoriteItem>(mCount);
    			for (int i = 0; i < mCount; i++) {
    				parsedItems.add(WCItemFavoriteItem.parseItemFromJSONObj(objs.getJSONObject(i)));
    			}
    			items.addAll(parsedItems);

    			// fromId, date and cache change only after every object has parsed. On a
    			// JSONException, items keep what was already cleared, none of the page is added, and
    			// false is returned.
    			setFromId(jsonObject.getInt("fromId"));
    			setLastUpdateDate(new Date());

    			saveToCache(this);

    			success = true;
    		} catch (JSONException e) { }
    	}
    	
    	return success;
    }
    
    /* 删除收藏的条目 */
    public synchronized void deleteFavoritedItem(int toDeleteItemId){
    	// The loop stops right after remove, so the for-each iterator never advances over a
    	// changed list. If no itemId matches, nothing is removed or saved.
    	for (WCItemFavoriteItem itemFavoriteItem : items) {
			if (itemFavoriteItem.getItemId() == toDeleteItemId) {
				items.remove(itemFavoriteItem);
				saveToCache(this);
				break;
			}
		}
    }
	
	/* -------------------------- 缓存 -------------------------- */
	
	/* 重置*/
	private void resetFromCache(){
		// Restoring needs both a cached date and cached items. isForceRefreshFirstPage always ends
		// false, so the next parse appends unless the caller sets it.
		if (items == null) {
			items = new ArrayList<WCItemFavoriteItem>();
		}
		items.clear();
		
		WCItemMyFavoriteIndex tmp = readFromCache();
		if (tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			setLastUpdateDate(tmp.getLastUpdateDate());
			setFromId(tmp.getFromId());
			items.addAll(tmp.getItems());	
		}
		
		isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		// The file name carries no id. Its location comes from
		// FilePathUtil.getCachePathForCurrentUser.
		return FilePathUtil.getCachePathForCurrentUser("myfavoriteitems.info");
	}
	
	private WCItemMyFavoriteIndex readFromCache(){
		WCItemMyFavoriteIndex result = null;
		try {
			// Any exception leaves result null.
			result = (WCItemMyFavoriteIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
		}
		return result;
	}
	
	private void saveToCache(final WCItemMyFavoriteIndex index){
		if (index != null) {
			new Thread(new Runnable() {
				public void run() {
					synchronized (index) {
						// cachePath runs on the writer thread, and the live object is serialized
						// while holding its lock. Each save starts a new thread.
						FileHandler.writeObjectToFilePath(index, cachePath());
					}
				}
			}).start();
		}
	}
}

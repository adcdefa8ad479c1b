/*
 * Keeps the current user's blacklist of users, paged by a fromId cursor and cached in one fixed
 * file. parseList appends a page from "objs" only after every object in it has parsed, then sets
 * fromId and the date and starts a thread to write the cache. deleteABlacklistUserItem removes the
 * first user whose idd matches and saves. The two methods are synchronized, and the writer thread
 * locks the same instance, so they never overlap a write on this object.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.item.WCUserParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 黑名单
 *
 */
public class WCMyBlacklistIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** 上次更新时间 **/
	private Date	lastUpdateDate;
	/** 取items数据来自缓存或网络 **/
	public boolean isFromNetSuccess = false;
	/** 该页数据是刷新的第一页数据 (由LoadMore触发的抓取的数据为false) **/
	public boolean isForceRefreshFirstPage;
	/** 以id分页 **/
	private int	fromId;
	/** 一条条数据 **/
	private List<WCUserItem> items;
	
	/**
	 * Restores from the cache, or starts empty with fromId 0 when there is no usable cache.
	 */
	public WCMyBlacklistIndex(){
		resetFromCache();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCUserItem> getItems() {
		return items;
	}

	public void setItems(List<WCUserItem> items) {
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
	 * is no duplicate check, so without isForceRefreshFirstPage a repeated page is appended again.
	 */
	public synchronized boolean parseList(JSONObject jsonObject){
		boolean success = false;
		if (jsonObject != null &&
			(!jsonObject.isNull("objs")) && (!jsonObject.isNull("fromId"))) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				
				if(items == null){
					items = new ArrayList<WCUserItem>(mCount);
				}
				
				// 标志该页是刷新时抓取的首页数据,需要清空数据
				if (isForceRefreshFirstPage) {
					this.items.clear();
				}
				
				List<WCUserItem> parsedItems = new ArrayList<WCUserItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					parsedItems.add(WCUserParser
							.parseItem(objs.getJSONObject(i)));
				}
				items.addAll(parsedItems);

				// fromId, date and cache change only after every object has parsed. On a
				// JSONException, items keep what was already cleared, none of the page is added, and
				// false is returned.
				setFromId(jsonObject.getInt("fromId"));
				setLastUpdateDate(new Date());
				
				saveToCache(this);
				
				success = true;
			} catch (JSONException e) {
			}
		}
		return success;
    }
	
	//删除黑名单某条目
	public synchronized void deleteABlacklistUserItem(int userId){
		// The argument is compared with each user's idd. The loop stops after the first removal so
		// the iterator is not used on the changed list. If no user matches, nothing is saved.
		for (WCUserItem forumItem : this.items) {
			if (forumItem.getIdd() == userId) {
				items.remove(forumItem);
				saveToCache(this);
				break;
			}
		}
	}
	
	/* -------------------------- 缓存 -------------------------- */
	
	/* 重置 */
	private void resetFromCache(){
		// Restoring needs both a cached date and cached items. Otherwise the list is empty and
		// fromId is 0.
		if (items == null) {
			items = new ArrayList<WCUserItem>();
		}
		items.clear();
		
		WCMyBlacklistIndex tmp = readFromCache();
		if (tmp !=null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			setLastUpdateDate(tmp.getLastUpdateDate());
			setFromId(tmp.getFromId());
			items.addAll(tmp.getItems());	
		}
		
		isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		// The file name is fixed. Its location comes from FilePathUtil.getCachePathForCurrentUser.
		return FilePathUtil.getCachePathForCurrentUser("myblacklist.info");
	}
	
	private WCMyBlacklistIndex readFromCache(){
		WCMyBlacklistIndex result = null;
		try {
			// Any exception, such as a missing file or a failed cast, leaves result null.
			result = (WCMyBlacklistIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
		}
		return result;
	}
	
	private void saveToCache(final WCMyBlacklistIndex index){
		if (index != null) {
			// Each save starts its own thread, which resolves the path at write time and
			// serializes the live object while holding its lock.
			new Thread(new Runnable() {
				public void run() {
					synchronized (index) {
						FileHandler.writeObjectToFilePath(index, cachePath());
					}
				}
			}).start();
		}
	}
}

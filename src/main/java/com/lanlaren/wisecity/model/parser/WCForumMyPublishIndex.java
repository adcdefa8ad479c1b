/*
 * Keeps one user's published forum items, paged by a fromId cursor, and restores them from that
 * user's cache file when the object is built. parseList reads the "objs" and "fromId" fields of a
 * response. It empties the list first when isForceRefreshFirstPage is set, and appends the page
 * only after every object in it has parsed. It then updates fromId and the date and queues a cache
 * write. All writes run on one shared single-thread executor, each with a copy taken at call time,
 * so they finish in the order they were queued.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCForumItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我发表的帖子
 *
 */
public class WCForumMyPublishIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** 缓存写入按顺序逐个执行 **/
	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
	
	/** 上次更新时间 **/
	private Date	lastUpdateDate;
	/** 取条目数据来自缓存或网络 **/
	public boolean isFromNetSuccess = false;
	/** 该页数据是刷新的第一页数据 (由LoadMore触发的抓取的数据为false) **/
	public boolean isForceRefreshFirstPage;
	/** 以id分页 **/
	private int fromId;
	/** 一条条数据 **/
	private List<WCForumItem> items;
	/** 用户标识 **/
    public int userId;
	
	/**
	 * userId must be set before resetFromCache, because cachePath builds the file name from it.
	 */
	public WCForumMyPublishIndex(int userId){
        this.userId = userId;
		resetFromCache();
	}
	
	/* 复制一份用于写入缓存, 不读取缓存 */
	private WCForumMyPublishIndex(WCForumMyPublishIndex src){
		this.userId = src.userId;
		this.lastUpdateDate = src.lastUpdateDate;
		this.isFromNetSuccess = src.isFromNetSuccess;
		this.isForceRefreshFirstPage = src.isForceRefreshFirstPage;
		this.fromId = src.fromId;
		this.items = src.items == null ? null : new ArrayList<WCForumItem>(src.items);
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCForumItem> getItems() {
		return items;
	}

	public void setItems(List<WCForumItem> items) {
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
     * Only the first item with a matching idd is removed. The loop stops right after remove
     * because the for-each iterator would fail on its next step once the list has changed. If
     * nothing matches, no cache write is queued.
     */
    public void deleteAForumItem(int forumItemIdd){
    	for (WCForumItem forumItem : this.items) {
			if (forumItem.getIdd() == forumItemIdd) {
				items.remove(forumItem);
				saveToCache(this);
				break;
			}
		}
    }

	/**
	 * Returns false when the object is null, "objs" or "fromId" is missing or null, or a
	 * JSONException occurs. For example, with 20 items held and a 10-object page, the list ends at
	 * 10 when isForceRefreshFirstPage is true and at 30 otherwise. No duplicate check is made.
	 */
	public boolean parseList(JSONObject jsonObject){
		boolean success = false;
		if (jsonObject != null &&
			(!jsonObject.isNull("objs")) && (!jsonObject.isNull("fromId"))) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				
				if(items == null){
					items = new ArrayList<WCForumItem>(mCount);
				}
				
				// 标志该页是刷新时抓取的首页数据,需要清空数据
				if (isForceRefreshFirstPage) {
					this.items.clear();
				}
				
				List<WCForumItem> parsedItems = new ArrayList<WCForumItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					parsedItems.add(WCForumItemParser
							.parseItem(objs.getJSONObject(i)));
				}
				items.addAll(parsedItems);

				// fromId, date and cache change only after every object has parsed. On a
				// JSONException part way through, items keep whatever was already cleared, none of
				// the page is added, and false is returned.
				setFromId(jsonObject.getInt("fromId"));
				setLastUpdateDate(new Date());
				
				saveToCache(this);
				
				success = true;
			} catch (JSONException e) {
			}
		}
		return success;
    }
	
	/* -------------------------- 缓存 -------------------------- */
	
	/* 重置 */
	private void resetFromCache(){
		// The list is emptied first. If the cache is missing or lacks a date or items, the list
		// stays empty, fromId stays 0 and hasMoreData returns false.
		if (items == null) {
			items = new ArrayList<WCForumItem>();
		}
		items.clear();
		
		WCForumMyPublishIndex tmp = readFromCache();
		if (tmp !=null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			setLastUpdateDate(tmp.getLastUpdateDate());
			setFromId(tmp.getFromId());
			items.addAll(tmp.getItems());	
		}
		
		isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		// For userId 42 the file name is mypublishforums_42.info, placed by
		// FilePathUtil.getCachePathForCurrentUser.
		return FilePathUtil.getCachePathForCurrentUser("mypublishforums_"+this.userId+".info");
	}
	
	private WCForumMyPublishIndex readFromCache(){
		WCForumMyPublishIndex result = null;
		try {
			// Any exception, such as a missing file or a failed cast, leaves result null.
			result = (WCForumMyPublishIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * The copy and the path are both made on the caller's thread, so the queued write does not see
	 * later changes to this object. A null index is ignored.
	 */
	private void saveToCache(final WCForumMyPublishIndex index){
		if (index != null) {
			final WCForumMyPublishIndex snapshot = new WCForumMyPublishIndex(index);
			final String path = cachePath();
			CACHE_WRITER.execute(new Runnable() {
				public void run() {
					FileHandler.writeObjectToFilePath(snapshot, path);
				}
			});
		}
	}
}

/*
 * Keeps the current user's favorited-shop list, paged by a fromId cursor, and caches it in one
 * per-user file. The constructor loads that file. parseList appends each response page, and
 * deleteFavoritedShop removes one shop. Both then queue a copy of the index on a single shared
 * writer thread, so saves run in call order without blocking the caller.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCShopFavoriteItem;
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

public class WCShopMyFavoriteIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * One static thread shared by all instances. Writes are applied in submission order, so a
	 * later save overwrites an earlier one.
	 */
	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();

	private Date lastUpdateDate;
	private List<WCShopFavoriteItem> items;
	private int fromId;

	public WCShopMyFavoriteIndex() {
		this.resetFromCache();
	}

	private WCShopMyFavoriteIndex(WCShopMyFavoriteIndex source) {
		this.lastUpdateDate = source.lastUpdateDate;
		// Copies the list so the queued write is unaffected by later changes to this index. A null
		// list stays null instead of failing.
		this.items = source.items == null ? null : new ArrayList<WCShopFavoriteItem>(source.items);
		this.fromId = source.fromId;
		this.isForceRefreshFirstPage = source.isForceRefreshFirstPage;
		this.isFromNetSuccess = source.isFromNetSuccess;
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCShopFavoriteItem> getItems() {
		return items;
	}

	public void setItems(List<WCShopFavoriteItem> items) {
		this.items = items;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	
	public boolean hasMoreData() {
		// True only while fromId is positive. Without a usable cache it remains 0.
		return this.fromId > 0;
	}
	
	// Parameters
	public boolean isForceRefreshFirstPage; // When set, parseList clears previously loaded items first.
	public boolean isFromNetSuccess = false;
	
	// Functions
	public boolean parseList(JSONObject jsonObject) {
		
		if(jsonObject == null || jsonObject.isNull("objs") || jsonObject.isNull("fromId")) {
			return false; // Parse failed if response json has no objs.
		}
		
		try {
			JSONArray objs = jsonObject.getJSONArray("objs");
			int mCount = objs.length();
			if(this.items == null) {
				this.items = new ArrayList<WCShopFavoriteItem>(mCount);
			}
			
			if(this.isForceRefreshFirstPage) { // Force refresh current first page by clear all previous data.
				this.items.clear();
			}
			
			// Parsed into a temporary list first, so a JSONException partway leaves items as they
			// were, apart from a forced clear. No idd check is made, so repeated favorites are
			// appended again.
			List<WCShopFavoriteItem> parsedItems = new ArrayList<WCShopFavoriteItem>(mCount);
			for(int i = 0; i < mCount; i++) {
				parsedItems.add(WCShopFavoriteItem.parseItemFromJSONObj(objs.getJSONObject(i)));
			}
			this.items.addAll(parsedItems);
			
			this.setFromId(jsonObject.getInt("fromId"));
			this.setLastUpdateDate(new Date());
			
			this.saveToCache(this);
			
			return true;
		} catch (JSONException e) { /* Do nothing */ }
		
		return false;
	}

	/**
	 * Matches on shopId, not on the favorite's own id, and removes only the first match before
	 * saving. The break avoids ConcurrentModificationException from continuing the iteration.
	 */
	public void deleteFavoritedShop(int toDeleteShopId) {
		for(WCShopFavoriteItem shopFavoriteItem : items) {
			if(shopFavoriteItem.getShopId() == toDeleteShopId) {
				this.items.remove(shopFavoriteItem);
				this.saveToCache(this);
				break;
			}
		}
	}
	
	// <<< Functions for cache >>>
	private void resetFromCache() {
		if(this.items == null) { this.items = new ArrayList<WCShopFavoriteItem>(); }
		this.items.clear();
		
		WCShopMyFavoriteIndex tmp = this.readFromCache();
		// A cache entry lacking a date or a list is ignored, leaving fromId at 0 and the date
		// null.
		if(tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setFromId(tmp.getFromId());
			this.items.addAll(tmp.getItems());
		}
		
		this.isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		return FilePathUtil.getCachePathForCurrentUser("myfavoriteshops.info");
	}
	
	private WCShopMyFavoriteIndex readFromCache() {
		WCShopMyFavoriteIndex result = null;
		try {
			result = (WCShopMyFavoriteIndex)FileHandler.readObjectFromPath(this.cachePath());
		} catch (Exception e) {	/* Do nothing. */ }
		
		return result;
	}
	
	private void saveToCache(final WCShopMyFavoriteIndex iObject) {
		if(iObject != null) {
			final WCShopMyFavoriteIndex snapshot = new WCShopMyFavoriteIndex(iObject);
			CACHE_WRITER.execute(new Runnable() {
				@Override
				public void run() {
					// cachePath is called when the task runs on the writer thread.
					FileHandler.writeObjectToFilePath(snapshot, cachePath());
				}
			});
		}
	}
}

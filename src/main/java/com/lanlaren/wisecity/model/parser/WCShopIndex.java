/*
 * Keeps a paged list of shop items for one category and the current region, with no repeated idd
 * within a page. It merges each parsed JSON response into that list and saves the result to a
 * cache file named after the category and the region. The constructors and resetWithPCategory
 * reload the list from that file. parseList appends new pages and queues a copy of the index for
 * writing on one shared background thread, so saves run one after another in call order. The
 * curPage value from the response drives hasMoreData.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCShopItemParser;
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

public class WCShopIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances. Its single thread runs queued cache writes in submission order, so
	 * the last save requested is the last one written. Being static, it is not part of the
	 * serialized state.
	 */
	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
	
	private Date lastUpdateDate;
	private List<WCShopItem> items;
	private int curPage;

	public WCShopIndex() {
		resetWithPCategory(0);
	}
	
	public WCShopIndex(int pCategoryId_) {
		resetWithPCategory(pCategoryId_);
	}
	
	/**
	 * Used only for cache writes. The item list is a new ArrayList, so later adds or clears on
	 * this index do not change the queued snapshot, although the item objects themselves are
	 * shared.
	 */
	private WCShopIndex(WCShopIndex source) {
		this.pCategoryId = source.pCategoryId;
		this.isForceRefreshFirstPage = source.isForceRefreshFirstPage;
		this.isFromNetSuccess = source.isFromNetSuccess;
		this.lastUpdateDate = source.lastUpdateDate;
		this.curPage = source.curPage;
		this.items = new ArrayList<WCShopItem>(source.items);
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCShopItem> getItems() {
		return items;
	}

	public void setItems(List<WCShopItem> items) {
		this.items = items;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	
	/**
	 * True only while the last stored curPage is positive. A reset without a usable cache sets
	 * curPage to 0.
	 */
	public boolean hasMoreData() {
		return this.curPage > 0;
	}
	
	// Parameters
	public int pCategoryId;
	public boolean isForceRefreshFirstPage; // When set, parseList clears previously loaded items first.
	public boolean isFromNetSuccess = false;
	
	// Functions
	public boolean parseList(JSONObject jsonObject) {
		
		if(jsonObject == null || jsonObject.isNull("objs") || jsonObject.isNull("curPage")) {
			return false; // Parse failed if response json has no objs.
		}
		
		try {
			JSONArray objs = jsonObject.getJSONArray("objs");
			int mCount = objs.length();
			if(this.items == null) {
				this.items = new ArrayList<WCShopItem>(mCount);
			}
			
			if(this.isForceRefreshFirstPage) { // Force refresh current first page by clear all previous data.
				this.items.clear();
			}
			
			for(int i = 0; i < mCount; i++) {
				JSONObject curJsonObj = objs.getJSONObject(i);
				boolean thisIddHasExisted = false;
				// An incoming object whose idd matches any item already in the list is skipped,
				// including items added earlier from the same page. Objects without idd are always
				// added. Example: items with idd 3 and 5, plus a page with 5 and 7, gives 3, 5, 7.
				for(int j = 0; !thisIddHasExisted && (j < this.items.size()); j ++) {
					WCShopItem curItem = this.items.get(j);
					if(!curJsonObj.isNull("idd") && curJsonObj.getInt("idd") == curItem.getIdd()) {
						thisIddHasExisted = true;
					}
				}
				if(!thisIddHasExisted) {	this.items.add(WCShopItemParser.parseItem(curJsonObj)); }
			}
			
			// Reached only if every object parsed. On a JSONException, any clear and any items
			// already appended stay, while curPage, lastUpdateDate and the cache file keep their
			// old values.
			this.setCurPage(jsonObject.getInt("curPage"));
			this.setLastUpdateDate(new Date());
			
			this.saveToCache(this);
			
			return true;
		} catch (JSONException e) { /* Do nothing */ }
		
		return false;
	}
	
	public void resetWithPCategory(int pCategoryId_) {
		pCategoryId = pCategoryId_;
		resetFromCache();
	}
	
	// <<< Functions for cache >>>
	private void resetFromCache() {
		if(this.items == null) { this.items = new ArrayList<WCShopItem>(); }
		this.items.clear();
		
		// Reads the file for the pCategoryId just set and the current region, so it must run after
		// pCategoryId is assigned.
		WCShopIndex tmp = this.readFromCache();
		// A cache entry without a date or an item list is ignored. curPage and lastUpdateDate are
		// then reset to their initial values.
		if(tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setCurPage(tmp.getCurPage());
			this.items.addAll(tmp.getItems());
		} else {
			this.setLastUpdateDate(null);
			this.setCurPage(0);
		}
		
		this.isForceRefreshFirstPage = false;
	}
	
	/**
	 * Example: category 12 in region 3 gives shops12_3.info. With no current region the region
	 * part is 0. Switching region or category therefore reads and writes a different file.
	 */
	private String cachePath() {
		int curRid = WCRegion.instance().getCurrentRegionItem() == null ? 0 : WCRegion.instance().getCurrentRegionItem().getIdd();
		return FilePathUtil.getCachePathForCommon("shops" + pCategoryId + "_" + curRid + ".info");
	}
	
	private WCShopIndex readFromCache() {
		WCShopIndex result = null;
		try {
			// Any failure, including a missing file or a stored object of another class, yields
			// null, which resetFromCache treats as no cache.
			result = (WCShopIndex)FileHandler.readObjectFromPath(this.cachePath());
		} catch (Exception e) {	/* Do nothing. */ }
		
		return result;
	}
	
	private void saveToCache(final WCShopIndex iObject) {
		if(iObject != null) {
			// Written on the cache writer thread, one save after another, so parsing does not wait
			// on file IO. It serializes a copy taken now, and cachePath is evaluated here.
			final WCShopIndex snapshot = new WCShopIndex(iObject);
			final String path = cachePath();
			CACHE_WRITER.execute(new Runnable() {
				@Override
				public void run() {
					FileHandler.writeObjectToFilePath(snapshot, path);
				}
			});
		}
	}
}

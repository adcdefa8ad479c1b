/*
 * Holds the current user's published shop list, paged by curPage, in memory only. Nothing is read
 * from or written to a file despite the cache-named methods. parseList merges response pages,
 * skipping repeated idd values. resetDataFromCache and emptyCurrentCacheData clear the list to
 * different degrees.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCShopItemParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCShopMyPublishIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Date lastUpdateDate;
	private List<WCShopItem> items;
	private int curPage;

	public WCShopMyPublishIndex() {
		this.resetDataFromCache();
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
	
	public boolean hasMoreData() {
		// True only while curPage is positive, so it is false after emptyCurrentCacheData or on a
		// new instance.
		return this.curPage > 0;
	}
	
	// Parameters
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
				// Skips any incoming object whose idd matches an item already held. Example: held
				// 1 and 2, page 2 and 3 gives 1, 2, 3. Objects without idd are always added.
				for(int j = 0; !thisIddHasExisted && (j < this.items.size()); j ++) {
					WCShopItem curItem = this.items.get(j);
					if(!curJsonObj.isNull("idd") && curJsonObj.getInt("idd") == curItem.getIdd()) {
						thisIddHasExisted = true;
					}
				}
				if(!thisIddHasExisted) {	this.items.add(WCShopItemParser.parseItem(curJsonObj)); }
			}
			
			// On a JSONException this line is not reached, so curPage and the date keep their old
			// values while the list may already have changed.
			this.setCurPage(jsonObject.getInt("curPage"));
			this.setLastUpdateDate(new Date());
			
			return true;
		} catch (JSONException e) { /* Do nothing */ }
		
		return false;
	}
	
	// <<< Functions for cache >>>
	public void resetDataFromCache() {
		if(this.items == null) { this.items = new ArrayList<WCShopItem>(); }
		this.items.clear();
		
		this.isForceRefreshFirstPage = false;
	}
	
	/**
	 * Full reset: besides clearing the list, it drops the date and sets curPage to 0, which makes
	 * hasMoreData false.
	 */
	public void emptyCurrentCacheData() {
		if(this.items == null) { this.items = new ArrayList<WCShopItem>(); }
		this.items.clear();
		this.lastUpdateDate = null;
		this.curPage = 0;
		this.isForceRefreshFirstPage = false;
	}
}

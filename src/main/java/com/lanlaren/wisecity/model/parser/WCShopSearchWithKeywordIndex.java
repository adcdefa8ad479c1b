/*
 * Holds shop search results for one keyword, paged by curPage, in memory only. parseList merges
 * each response page and skips objects whose idd is already listed. resetWithKeywordForSearch
 * switches the keyword and empties the list, so the next pages start from an empty list.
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

public class WCShopSearchWithKeywordIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Date lastUpdateDate;
	private List<WCShopItem> items;
	private int curPage;

	public WCShopSearchWithKeywordIndex(String keywordForSearch_) {
		resetWithKeywordForSearch(keywordForSearch_);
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
		// True only while the last stored curPage is positive. A new instance starts at 0.
		return this.curPage > 0;
	}
	
	// Parameters
	public boolean isForceRefreshFirstPage; // When set, parseList clears previously loaded items first.
	public boolean isFromNetSuccess = false;
	/**
	 * Stored here for callers. The shown parsing and reset code does not read it.
	 */
	public String keywordForSearch;
	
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
				// An object is skipped when its idd equals that of any item already present,
				// including those added from this same page. Objects without idd are always added.
				for(int j = 0; !thisIddHasExisted && (j < this.items.size()); j ++) {
					WCShopItem curItem = this.items.get(j);
					if(!curJsonObj.isNull("idd") && curJsonObj.getInt("idd") == curItem.getIdd()) {
						thisIddHasExisted = true;
					}
				}
				if(!thisIddHasExisted) {	this.items.add(WCShopItemParser.parseItem(curJsonObj)); }
			}
			
			// Updated only once every object parsed, so a JSONException leaves curPage and the
			// date as before.
			this.setCurPage(jsonObject.getInt("curPage"));
			this.setLastUpdateDate(new Date());
			
			return true;
		} catch (JSONException e) { /* Do nothing */ }
		
		return false;
	}
	
	/**
	 * Only the list is cleared. curPage and lastUpdateDate keep the previous keyword's values
	 * until the next successful parse.
	 */
	public void resetWithKeywordForSearch(String keywordForSearch_) {
		keywordForSearch = keywordForSearch_;
		resetFromCache();
	}
	
	// <<< Functions for cache >>>
	private void resetFromCache() {
		if(this.items == null) { this.items = new ArrayList<WCShopItem>(); }
		this.items.clear();
		this.isForceRefreshFirstPage = false;
	}
}

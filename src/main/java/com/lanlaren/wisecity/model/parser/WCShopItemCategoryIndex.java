/*
 * Builds a list of item categories for one shop from paged JSON responses, with no caching. Each
 * parseList call appends all parsed entries, clearing first if isForceRefreshFirstPage is set, and
 * stores the response's fromId as the cursor that hasMoreData checks.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCShopItemCategoryIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Date lastUpdateDate;
	private List<WCShopItemCategoryItem> items;
	private int fromId;
	
	public WCShopItemCategoryIndex(int shopId_) {
		this.shopId = shopId_;
		// items is always null at this point, so a fresh empty list is created and the clear has
		// no effect.
		if(this.items == null) { this.items = new ArrayList<WCShopItemCategoryItem>(); }
		this.items.clear();
		this.isForceRefreshFirstPage = false;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCShopItemCategoryItem> getItems() {
		return items;
	}

	public void setItems(List<WCShopItemCategoryItem> items) {
		this.items = items;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	
	public boolean hasMoreData() {
		// True only while the stored fromId is positive. It starts at 0, so a new index reports no
		// more data until a response sets it.
		return this.fromId > 0;
	}
	
	// Parameters
	public int shopId;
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
				this.items = new ArrayList<WCShopItemCategoryItem>(mCount);
			}
			
			if(this.isForceRefreshFirstPage) { // Force refresh current first page by clear all previous data.
				this.items.clear();
			}
			
			// Parsing into a separate list first means a JSONException from any element leaves
			// items unchanged, apart from a forced clear. Unlike the idd-checked lists, entries
			// are not de-duplicated.
			List<WCShopItemCategoryItem> parsedItems = new ArrayList<WCShopItemCategoryItem>(mCount);
			for(int i = 0; i < mCount; i++) {
				parsedItems.add(WCShopItemCategoryItemParser.parseItem(objs.getJSONObject(i)));
			}
			this.items.addAll(parsedItems);
			
			// fromId is updated only after all objects parsed, so a failed parse keeps the
			// previous cursor.
			this.setFromId(jsonObject.getInt("fromId"));
			this.setLastUpdateDate(new Date());
			
			return true;
		} catch (JSONException e) { /* Do nothing */ }
		
		return false;
	}
}

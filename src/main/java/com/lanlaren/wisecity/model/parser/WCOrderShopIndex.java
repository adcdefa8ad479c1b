/*
 * Holds paged order items in memory, starting empty, with paging driven by the fromId each JSON
 * page returns. parseList appends every object of a page without checking for repeated ids, and
 * records fromId and the time. deleteAOrderItem drops the first item with a given idd, and
 * emptyCurrentCacheData returns the index to an empty state so that paging can start again.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.item.WCOrderItemParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCOrderShopIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	public int shopId;
	public boolean isForceRefreshFirstPage;
	private Date lastUpdateDate;
	private int fromId;
	private List<WCOrderItem> items;
	
	public boolean isFromNetSuccess = false;
	public int httpHandlerType;
	
	public WCOrderShopIndex() {
		resetFromCache();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCOrderItem> getItems() {
		return items;
	}

	public void setItems(List<WCOrderItem> items) {
		this.items = items;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	
	public boolean hasMoreData() {
		// A positive fromId means another page can be requested; 0 ends paging.
		return fromId > 0;
	}
	
	public boolean parseList(JSONObject jsonObject) {
		boolean success = false;
		if (jsonObject != null && !jsonObject.isNull("objs") && !jsonObject.isNull("fromId")) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				if (items == null) {
					items = new ArrayList<WCOrderItem>(mCount);
				}
				if (isForceRefreshFirstPage) {
					// A forced refresh clears the list before parsing, so a later parse failure
					// leaves it empty.
					items.clear();
				}
				// Parsing into a temporary list means a bad element throws before anything is
				// appended.
				List<WCOrderItem> parsedItems = new ArrayList<WCOrderItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					parsedItems.add(WCOrderItemParser.parseItem(objs.getJSONObject(i)));
				}
				items.addAll(parsedItems);
				// A non-numeric fromId throws after the page was appended, so false is returned
				// with the items already extended.
				setFromId(jsonObject.getInt("fromId"));
				setLastUpdateDate(new Date());
				
				success = true;
			} catch (JSONException e) {
				success = false;
			}
		}
		return success;
	}
	
	public void deleteAOrderItem(int orderItemIdd) {
		for (WCOrderItem orderItem : items) {
			if (orderItem.getIdd() == orderItemIdd) {
				// The break right after remove keeps the for-each from continuing over the changed
				// list; only the first match goes.
				items.remove(orderItem);
				break;
			}
		}
	}
	
	/**
	 * Only clears the list; no file is read, so fromId stays 0 and the date stays null.
	 */
	private void resetFromCache() {
		if (items == null) {
			items = new ArrayList<WCOrderItem>();
		}
		items.clear();
		isForceRefreshFirstPage = false;
	}
	
	/**
	 * Resets the date and fromId as well as the items, so hasMoreData is false until the next page
	 * is parsed.
	 */
	public void emptyCurrentCacheData() {
		if (items == null) {
			items = new ArrayList<WCOrderItem>();
		}
		items.clear();
		lastUpdateDate = null;
		fromId = 0;
		isForceRefreshFirstPage = false;
	}
}

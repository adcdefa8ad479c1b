/*
 * Holds a paged list of shop earning entries built only from server pages. It reads and writes no
 * cache, so every new instance starts empty. parseList parses a whole page before adding it and
 * stores fromId, where zero or less ends paging.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCShopEarningItem;
import com.lanlaren.wisecity.model.item.WCShopEarningItemParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCShopEarnIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	// time
	private Date lastUpdateDate;
	// data
	private List<WCShopEarningItem> items;
	private int fromId; // if 0,then end.

	public boolean isForceRefreshFirstPage;

	public boolean isFromNetSuccess = false;

	public int shopId;
	public int httpHandlerType;

	/**
	 * Field defaults leave items null here, so this always creates an empty list; lastUpdateDate
	 * stays null and fromId stays 0 until a page is parsed.
	 */
	public WCShopEarnIndex() {
		if (this.items == null) {
			this.items = new ArrayList<WCShopEarningItem>();
		}
		this.items.clear();
		this.isForceRefreshFirstPage = false;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCShopEarningItem> getItems() {
		return items;
	}

	public void setItems(List<WCShopEarningItem> items) {
		this.items = items;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public boolean hasMoreData() {
		return fromId > 0;
	}

	public boolean parseList(JSONObject jsonObject) {
		boolean result = false;
		if (jsonObject != null && !jsonObject.isNull("objs")
				&& !jsonObject.isNull("fromId")) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				if (items == null) {
					items = new ArrayList<WCShopEarningItem>(mCount);
				}
				// The list is cleared before parsing, so with the flag set a page that fails to
				// parse still leaves the list empty; the flag is never reset here.
				if (isForceRefreshFirstPage) {
					items.clear();
				}
				List<WCShopEarningItem> parsedItems = new ArrayList<WCShopEarningItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					parsedItems.add(WCShopEarningItemParser.parseItem(objs
							.getJSONObject(i)));
				}
				items.addAll(parsedItems);
				// Example: fromId 0 in the response makes hasMoreData return false.
				setFromId(jsonObject.getInt("fromId"));
				setLastUpdateDate(new Date());
				result = true;
			} catch (JSONException e) {
			}
		}
		return result;
	}
}

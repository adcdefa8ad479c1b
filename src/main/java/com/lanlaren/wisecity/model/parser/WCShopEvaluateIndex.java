/*
 * Holds a paged list of evaluations for one shopId and itemId pair. The list is restored from that
 * pair's cache file on construction and extended by parseList with each server page. parseList is
 * synchronized on the instance. saveToCache starts a new thread for each save, and that thread
 * locks the same instance before writing it, so the write waits for the running parseList to
 * finish. The live instance is written, not a copy.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCShopEvaluateItem;
import com.lanlaren.wisecity.model.item.WCShopEvaluateItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCShopEvaluateIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	// time
	private Date lastUpdateDate;
	// data
	private List<WCShopEvaluateItem> items;
	private int fromId; // if 0,then end.

	public boolean isForceRefreshFirstPage;

	public boolean isFromNetSuccess = false;

	private int shopId;
	private int itemId;

	/**
	 * Both ids are set before resetFromCache because cachePath builds the file name from them.
	 */
	public WCShopEvaluateIndex(int shopId, int itemId) {
		this.shopId = shopId;
		this.itemId = itemId;
		resetFromCache();
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCShopEvaluateItem> getItems() {
		return items;
	}

	public void setItems(List<WCShopEvaluateItem> items) {
		this.items = items;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	/**
	 * Zero or less, including the 0 left when nothing was cached, means no further page.
	 */
	public boolean hasMoreData() {
		return fromId > 0;
	}

	/**
	 * Entries are not checked for duplicate ids, so a repeated page is appended again unless
	 * isForceRefreshFirstPage is set. Returns false on a missing key or bad JSON, adding none of
	 * the page.
	 */
	public synchronized boolean parseList(JSONObject jsonObject) {
		boolean result = false;
		if (jsonObject != null && !jsonObject.isNull("objs")
				&& !jsonObject.isNull("fromId")) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				if (items == null) {
					items = new ArrayList<WCShopEvaluateItem>(mCount);
				}
				// The list is cleared before parsing, so a forced refresh that fails still leaves
				// the list empty; the flag is never reset here.
				if (isForceRefreshFirstPage) {
					items.clear();
				}
				List<WCShopEvaluateItem> parsedItems = new ArrayList<WCShopEvaluateItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					parsedItems.add(WCShopEvaluateItemParser.parseItem(objs
							.getJSONObject(i)));
				}
				items.addAll(parsedItems);
				setFromId(jsonObject.getInt("fromId"));
				setLastUpdateDate(new Date());
				saveToCache(this);
				result = true;
			} catch (JSONException e) {
			}
		}
		return result;
	}

	// 用于索引缓存数据
	private void resetFromCache() {
		if (this.items == null) {
			this.items = new ArrayList<WCShopEvaluateItem>();
		}
		this.items.clear();
		WCShopEvaluateIndex tmp = readFromCache();
		// A cached copy is used only when both a date and a list are present; otherwise the index
		// starts empty.
		if (tmp != null && tmp.getLastUpdateDate() != null
				&& tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setFromId(tmp.getFromId());
			this.items.addAll(tmp.getItems());
		}
		this.isForceRefreshFirstPage = false;
	}

	private String cachePath() {
		// Example: shopId 4 and itemId 9 give eval3_0_4_9.info, so each pair has its own file.
		String path = FilePathUtil.getCachePathForCommon("eval3_0_" + shopId
				+ "_" + itemId + ".info");
		return path;
	}

	private WCShopEvaluateIndex readFromCache() {
		WCShopEvaluateIndex result = null;
		try {
			result = ((WCShopEvaluateIndex) FileHandler
					.readObjectFromPath(cachePath()));
		} catch (Exception e) {
		}
		return result;
	}

	private void saveToCache(final WCShopEvaluateIndex tIndex) {
		if (tIndex != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Takes the same lock as parseList, so the instance is not serialized while
					// parseList is adding a page.
					synchronized (tIndex) {
						FileHandler.writeObjectToFilePath(tIndex, cachePath());
					}
				}
			}).start();
		}
	}
}

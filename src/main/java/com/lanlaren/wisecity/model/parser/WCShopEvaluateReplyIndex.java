/*
 * Holds a paged list of replies for one shop evaluation id. The list is restored from that id's
 * cache file on construction and extended by parseList with each server page. parseList parses a
 * whole page into a separate list before adding it and stores fromId, where zero or less ends
 * paging. It then queues a copy of the instance on one background thread shared by the class,
 * which writes the cache file that resetFromCache reads back.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCShopEvaluateReplyItem;
import com.lanlaren.wisecity.model.item.WCShopEvaluateReplyItemParser;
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

public class WCShopEvaluateReplyIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is shared by all instances and not serialized; queued saves are written one at
	 * a time in order.
	 */
	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
	// time
	private Date lastUpdateDate;
	// data
	private List<WCShopEvaluateReplyItem> items;
	private int fromId; // if 0,then end.

	public boolean isForceRefreshFirstPage;

	public boolean isFromNetSuccess = false;

	private int shopEvaluateId;

	public WCShopEvaluateReplyIndex(int shopEvaluateId) {
		// Set before resetFromCache because cachePath builds the file name from it.
		this.shopEvaluateId = shopEvaluateId;
		resetFromCache();
	}

	/**
	 * Snapshot for the cache writer: a new list holding the same reply objects, so later adds or
	 * clears on this instance do not change what is written.
	 */
	private WCShopEvaluateReplyIndex(WCShopEvaluateReplyIndex source) {
		this.shopEvaluateId = source.shopEvaluateId;
		this.lastUpdateDate = source.lastUpdateDate;
		this.items = source.items == null ? null
				: new ArrayList<WCShopEvaluateReplyItem>(source.items);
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

	public List<WCShopEvaluateReplyItem> getItems() {
		return items;
	}

	public void setItems(List<WCShopEvaluateReplyItem> items) {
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

	/**
	 * Replies are appended without an id check, so a repeated page duplicates entries unless
	 * isForceRefreshFirstPage is set. Returns false on a missing key or bad JSON, adding none
	 * of the page.
	 */
	public boolean parseList(JSONObject jsonObject) {
		boolean result = false;
		if (jsonObject != null && !jsonObject.isNull("objs")
				&& !jsonObject.isNull("fromId")) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				if (items == null) {
					items = new ArrayList<WCShopEvaluateReplyItem>(mCount);
				}
				// The list is cleared before parsing, so a forced refresh that fails still leaves
				// the list empty; the flag is never reset here.
				if (isForceRefreshFirstPage) {
					items.clear();
				}
				List<WCShopEvaluateReplyItem> parsedItems = new ArrayList<WCShopEvaluateReplyItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					parsedItems.add(WCShopEvaluateReplyItemParser.parseItem(objs
							.getJSONObject(i)));
				}
				items.addAll(parsedItems);
				// Example: a response with fromId 0 makes hasMoreData return false after this
				// page.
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
			this.items = new ArrayList<WCShopEvaluateReplyItem>();
		}
		this.items.clear();
		WCShopEvaluateReplyIndex tmp = readFromCache();
		// A cached copy is used only when both a date and a list are present; otherwise the index
		// starts empty with fromId 0.
		if (tmp != null && tmp.getLastUpdateDate() != null
				&& tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setFromId(tmp.getFromId());
			this.items.addAll(tmp.getItems());
		}
		this.isForceRefreshFirstPage = false;
	}

	private String cachePath() {
		// Example: shopEvaluateId 15 gives shopevaluatereplys3_0_15.info.
		String path = FilePathUtil.getCachePathForCommon("shopevaluatereplys3_0_"
				+ shopEvaluateId + ".info");
		return path;
	}

	private WCShopEvaluateReplyIndex readFromCache() {
		WCShopEvaluateReplyIndex result = null;
		try {
			// Returns null on any failure, such as a missing file or an object of another class.
			result = ((WCShopEvaluateReplyIndex) FileHandler
					.readObjectFromPath(cachePath()));
		} catch (Exception e) {
		}
		return result;
	}

	private void saveToCache(final WCShopEvaluateReplyIndex index) {
		if (index != null) {
			// The write runs on the cache writer thread, one save after another, with a copy of
			// this instance, so parseList returns before the file is written.
			final WCShopEvaluateReplyIndex snapshot = new WCShopEvaluateReplyIndex(index);
			CACHE_WRITER.execute(new Runnable() {
				@Override
				public void run() {
					FileHandler.writeObjectToFilePath(snapshot, cachePath());
				}
			});
		}
	}
}

/*
 * Holds a paged list of score entries. The list is restored from a cache file found through
 * getCachePathForCurrentUser on construction and extended by parseList with each server page.
 * parseList parses a whole page into a separate list before adding it and stores fromId, where
 * zero or less ends paging. It then queues a copy of the instance on one background thread shared
 * by the class, which writes the file that resetFromCache reads back.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCScoreItem;
import com.lanlaren.wisecity.model.item.WCScoreItemParser;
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

public class WCScoreIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every instance and not serialized; saves queued from parseList are written one at
	 * a time in the order they were queued.
	 */
	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
	// time
	private Date lastUpdateDate;
	// data
	private List<WCScoreItem> items;
	private int fromId; // if 0,then end.
	public boolean isForceRefreshFirstPage;
	public boolean isFromNetSuccess = false;

	public WCScoreIndex() {
		resetFromCache();
	}

	/**
	 * Builds the snapshot handed to the cache writer; the item list is copied into a new
	 * ArrayList, so later changes to this instance's list are not written.
	 */
	private WCScoreIndex(WCScoreIndex src) {
		this.lastUpdateDate = src.lastUpdateDate;
		this.items = src.items == null ? null : new ArrayList<WCScoreItem>(src.items);
		this.fromId = src.fromId;
		this.isForceRefreshFirstPage = src.isForceRefreshFirstPage;
		this.isFromNetSuccess = src.isFromNetSuccess;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCScoreItem> getItems() {
		return items;
	}

	public void setItems(List<WCScoreItem> items) {
		this.items = items;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	/**
	 * Example: a response with fromId 0 turns paging off, while a positive fromId allows another
	 * request.
	 */
	public boolean hasMoreData() {
		return fromId > 0;
	}

	/**
	 * Entries are not checked for duplicate ids. Parsing the same page twice without
	 * isForceRefreshFirstPage appends it twice. Returns false on a missing key or bad JSON,
	 * adding none of the page.
	 */
	public boolean parseList(JSONObject jsonObject) {
		boolean result = false;
		if (jsonObject != null && !jsonObject.isNull("objs")
				&& !jsonObject.isNull("fromId")) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				if (items == null) {
					items = new ArrayList<WCScoreItem>(mCount);
				}
				// The flag stays set until the caller changes it. Because the list is cleared
				// before the page is parsed, a forced refresh with bad JSON leaves the list empty.
				if (isForceRefreshFirstPage) {
					items.clear();
				}
				List<WCScoreItem> parsedItems = new ArrayList<WCScoreItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					parsedItems.add(WCScoreItemParser.parseItem(objs.getJSONObject(i)));
				}
				items.addAll(parsedItems);
				// The cache is queued only after fromId and the date are set, so the snapshot
				// carries both.
				setFromId(jsonObject.getInt("fromId"));
				setLastUpdateDate(new Date());
				saveToCache(this);
				result = true;
			} catch (JSONException e) {
			}
		}
		return result;
	}

	/**
	 * A cached copy is used only when both its date and its item list are present; otherwise the
	 * index starts empty with fromId 0, so hasMoreData is false.
	 */
	private void resetFromCache() {
		if (this.items == null) {
			this.items = new ArrayList<WCScoreItem>();
		}
		this.items.clear();
		WCScoreIndex tmp = readFromCache();
		if (tmp != null && tmp.getLastUpdateDate() != null
				&& tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setFromId(tmp.getFromId());
			this.items.addAll(tmp.getItems());
		}
		this.isForceRefreshFirstPage = false;
	}

	private String cachePath() {
		String path = FilePathUtil.getCachePathForCurrentUser("myscores.info");
		return path;
	}

	/**
	 * Returns null on any failure, including a missing file or an object of another class.
	 */
	private WCScoreIndex readFromCache() {
		WCScoreIndex result = null;
		try {
			result = ((WCScoreIndex) FileHandler.readObjectFromPath(cachePath()));
		} catch (Exception e) {
		}
		return result;
	}

	private void saveToCache(final WCScoreIndex index) {
		if (index != null) {
			// The write runs on the cache writer thread, one save after another, with a copy of
			// this instance, so parseList returns before the file is written.
			final WCScoreIndex snapshot = new WCScoreIndex(index);
			CACHE_WRITER.execute(new Runnable() {
				@Override
				public void run() {
					FileHandler.writeObjectToFilePath(snapshot, cachePath());
				}
			});
		}
	}
}

/*
 * Holds a paged list of sale items for the current region. The list is restored from a per-region
 * cache file on construction and extended by parseList with each server page. parseList skips
 * objects whose idd is already listed and stores the next page number. It then queues a copy of
 * the instance on one background thread shared by the class, which writes the cache file that
 * resetFromCache reads back.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCItemItemParser;
import com.lanlaren.wisecity.model.item.WCRegion;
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

public class WCSalesIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is not serialized, and writes from all instances run one at a time in queue
	 * order.
	 */
	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
	// time
	private Date lastUpdateDate;
	// data
	private List<WCItemItem> items;
	private int curPage;
	public boolean isForceRefreshFirstPage;
	public boolean isFromNetSuccess = false;

	public WCSalesIndex() {
		resetFromCache();
	}

	/**
	 * Snapshot for the cache writer: a new list holding the same item objects, so later adds or
	 * clears here do not change what is written.
	 */
	private WCSalesIndex(WCSalesIndex source) {
		this.lastUpdateDate = source.lastUpdateDate;
		this.items = source.items == null ? null : new ArrayList<WCItemItem>(source.items);
		this.curPage = source.curPage;
		this.isForceRefreshFirstPage = source.isForceRefreshFirstPage;
		this.isFromNetSuccess = source.isFromNetSuccess;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCItemItem> getItems() {
		return items;
	}

	public void setItems(List<WCItemItem> items) {
		this.items = items;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	/**
	 * Zero or less, including the 0 left when nothing was cached, means no further page.
	 */
	public boolean hasMoreData() {
		return curPage > 0;
	}

	public boolean parseList(JSONObject jsonObject) {
		boolean result = false;
		if (jsonObject != null && !jsonObject.isNull("objs")
				&& !jsonObject.isNull("curPage")) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				if (items == null) {
					items = new ArrayList<WCItemItem>(mCount);
				}
				// parseList never clears this flag, so while it stays set each page replaces the
				// list instead of adding to it.
				if (isForceRefreshFirstPage) {
					items.clear();
				}
				for (int i = 0; i < mCount; i++) {
					JSONObject curJsonObj = objs.getJSONObject(i);

					// skip objects whose idd is already in the list
					boolean thisIddHasExisted = false;
					// Matches also cover items added earlier from this same page. Example: the
					// list holds idd 3 and 5 and the page brings 5 and 7, so only 7 is added. An
					// object without idd is always added.
					for (int j = 0; !thisIddHasExisted && j < items.size(); j++) {
						WCItemItem curItem = items.get(j);
						if (!curJsonObj.isNull("idd")) {
							if (curJsonObj.getInt("idd") == curItem.getIdd()) {
								thisIddHasExisted = true;
							}
						}
					}
					if (!thisIddHasExisted) {
						items.add(WCItemItemParser.parseItem(curJsonObj));
					}
				}
				// A JSONException mid-loop keeps the objects already added but skips the page
				// number, the date and the cache write, and parseList returns false.
				setCurPage(jsonObject.getInt("curPage"));
				setLastUpdateDate(new Date());
				saveToCache(this);
				result = true;
			} catch (JSONException e) {
			}
		}
		return result;
	}

	private void resetFromCache() {
		if (this.items == null) {
			this.items = new ArrayList<WCItemItem>();
		}
		this.items.clear();
		WCSalesIndex tmp = readFromCache();
		// A cached copy counts only with both a date and a list; otherwise the index starts empty
		// with curPage 0.
		if (tmp != null && tmp.getLastUpdateDate() != null
				&& tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setCurPage(tmp.getCurPage());
			this.items.addAll(tmp.getItems());
		}
		this.isForceRefreshFirstPage = false;
	}

	private String cachePath() {
		// Example: region idd 12 gives itemsales_12.info, and no current region gives
		// itemsales_0.info.
		String path = FilePathUtil.getCachePathForCommon("itemsales_"
				+ (WCRegion.instance().getCurrentRegionItem() == null ? 0
						: WCRegion.instance().getCurrentRegionItem().getIdd())
				+ ".info");
		return path;
	}

	private WCSalesIndex readFromCache() {
		WCSalesIndex result = null;
		try {
			result = ((WCSalesIndex) FileHandler
					.readObjectFromPath(cachePath()));
		} catch (Exception e) {
		}
		return result;
	}

	private void saveToCache(final WCSalesIndex index) {
		if (index != null) {
			// The cache writer thread gets a copy of this instance and the path resolved now, so
			// later changes to the list or the region do not affect the write.
			final WCSalesIndex snapshot = new WCSalesIndex(index);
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

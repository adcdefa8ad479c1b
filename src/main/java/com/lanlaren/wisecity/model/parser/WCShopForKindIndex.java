/*
 * Holds a paged list of shops for one kind in the current region. The list is restored on
 * construction from a file keyed by kind and region, and parseList extends it with each server
 * page. parseList skips objects whose idd is already listed and stores the next page number. It
 * then queues a copy on one background thread shared by the class, which writes the file that
 * resetFromCache reads back.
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

public class WCShopForKindIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is not serialized; saves from all instances are written one at a time in queue
	 * order.
	 */
	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
	// time
	private Date lastUpdateDate;
	// data
	private List<WCShopItem> items;
	private int curPage;
	public boolean isForceRefreshFirstPage;
	public boolean isFromNetSuccess = false;

	public int kind;

	public WCShopForKindIndex(int kind) {
		// Set before resetFromCache because cachePath builds the file name from it.
		this.kind = kind;
		resetFromCache();
	}

	/**
	 * Snapshot for the cache writer: a new list holding the same shop objects, so later adds or
	 * clears here do not change what is written.
	 */
	private WCShopForKindIndex(WCShopForKindIndex source) {
		this.kind = source.kind;
		this.lastUpdateDate = source.lastUpdateDate;
		this.curPage = source.curPage;
		this.isForceRefreshFirstPage = source.isForceRefreshFirstPage;
		this.isFromNetSuccess = source.isFromNetSuccess;
		this.items = source.items == null ? null
				: new ArrayList<WCShopItem>(source.items);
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
					items = new ArrayList<WCShopItem>(mCount);
				}
				// The flag is never reset here, so while it stays set each page replaces the list.
				if (isForceRefreshFirstPage) {
					items.clear();
				}
				for (int i = 0; i < mCount; i++) {
					JSONObject curJsonObj = objs.getJSONObject(i);

					// skip objects whose idd is already in the list
					boolean thisIddHasExisted = false;
					// Also matches items added earlier from this same page. Example: the list
					// holds idd 3 and 5 and the page brings 5 and 7, so only 7 is added. An object
					// without idd is always added.
					for (int j = 0; !thisIddHasExisted && j < items.size(); j++) {
						WCShopItem curItem = items.get(j);
						if (!curJsonObj.isNull("idd")) {
							if (curJsonObj.getInt("idd") == curItem.getIdd()) {
								thisIddHasExisted = true;
							}
						}
					}
					if (!thisIddHasExisted) {
						items.add(WCShopItemParser.parseItem(curJsonObj));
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
			this.items = new ArrayList<WCShopItem>();
		}
		this.items.clear();
		WCShopForKindIndex tmp = readFromCache();
		// A cached copy is used only when both a date and a list are present; otherwise the index
		// starts empty with curPage 0.
		if (tmp != null && tmp.getLastUpdateDate() != null
				&& tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setCurPage(tmp.getCurPage());
			this.items.addAll(tmp.getItems());
		}
		this.isForceRefreshFirstPage = false;
	}

	private String cachePath() {
		// Example: kind 2 in region idd 7 gives shopskind2_7.info, and with no current region the
		// suffix is 0.
		int regionId = WCRegion.instance().getCurrentRegionItem() == null ? 0
				: WCRegion.instance().getCurrentRegionItem().getIdd();
		String path = FilePathUtil.getCachePathForCommon("shopskind" + kind
				+ "_" + regionId + ".info");
		return path;
	}

	private WCShopForKindIndex readFromCache() {
		WCShopForKindIndex result = null;
		try {
			result = ((WCShopForKindIndex) FileHandler
					.readObjectFromPath(cachePath()));
		} catch (Exception e) {
		}
		return result;
	}

	private void saveToCache(final WCShopForKindIndex index) {
		if (index != null) {
			final WCShopForKindIndex snapshot = new WCShopForKindIndex(index);
			// The path is resolved now, so a region change before the write does not move it to
			// the new region's file.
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

package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.model.item.WCYellowPageItemParser;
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

/**
 * Yellow page list for one category in the current region. Pages are merged by idd and mirrored to
 * a cache file keyed by category and region.
 */
public class WCYellowPageIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
	
	public boolean isForceRefreshFirstPage;
	
	/**
	 * isFromNetSuccess if true means the index is newest.
	 * isFromNetSuccess if false means the index is from cache and may be not newest.
	 */
	public boolean isFromNetSuccess = false;
	
	/**
	 * categoryId is a key.
	 */
	public int categoryId;
	
	public WCYellowPageIndex() {
		// With no argument, the category id is 0.
		this(0);
	}
	
	public WCYellowPageIndex(int categoryId_) {
		resetWithPCategory(categoryId_);
	}
	
	private WCYellowPageIndex(WCYellowPageIndex source) {
		categoryId = source.categoryId;
		lastUpdateDate = source.lastUpdateDate;
		curPage = source.curPage;
		isFromNetSuccess = source.isFromNetSuccess;
		isForceRefreshFirstPage = source.isForceRefreshFirstPage;
		items = source.items == null ? null : new ArrayList<WCYellowPageItem>(source.items);
	}
	
	private Date lastUpdateDate;
	
	/**
	 * @return the last date that get items from http.
	 */
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	
	private List<WCYellowPageItem> items;
	
	/**
	 * items store all the data.
	 */
	public List<WCYellowPageItem> getItems() {
		return items;
	}

	public void setItems(List<WCYellowPageItem> items) {
		this.items = items;
	}
	
	/**
	 * curPage is returned from server in case of that server will do a pagination search for the huge data.
	 * curPage is current page that is for service. if curPage == 0, means it does not have data for next loading request.
	 */
	private int curPage;

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	
	public boolean hasMoreData() {
		// A curPage of 0 or below means there is no next page.
		return curPage > 0;
	}
	
	/**
	 * updateAYellowPageItem update a yellowpage wc item with the same idd.
	 * @param yellowPageItem_
	 */
	public void updateAYellowPageItem(WCYellowPageItem yellowPageItem_) {
		// Only the first item with a matching idd is changed, in place, so references held
		// elsewhere see the new values. Nothing is saved when no idd matches.
		for (WCYellowPageItem yellowPageItem : items) {
			if (yellowPageItem.getIdd() == yellowPageItem_.getIdd()) {
				yellowPageItem.copyFromYellowPageItem(yellowPageItem_);
				saveToCache(this);
				
				break;
			}
		}
	}
	
	/**
	 * deleteAYellowPageItem delete a yellowpage wc item.
	 * @param yellowPageItemIdd
	 */
	public void deleteAYellowPageItem(int yellowPageItemIdd) {
		for (WCYellowPageItem yellowPageItem : items) {
			// The break right after remove is required: continuing a for-each loop after removing
			// from the list throws ConcurrentModificationException.
			if (yellowPageItem.getIdd() == yellowPageItemIdd) {
				items.remove(yellowPageItem);
				saveToCache(this);
				
				break;
			}
		}
	}
	
	/**
	 * parseList parse the jsonObject to get list
	 * @param jsonObject json object, of course
	 * @return if has parsed successful, return true.
	 */
	public boolean parseList(JSONObject jsonObject) {
		boolean ret = false;
		if (jsonObject != null) {
			//avoid the invalid case, and at least have the two key the cell in.
			if (!jsonObject.isNull("objs") && !jsonObject.isNull("curPage")) {
				try {
					JSONArray objs = jsonObject.getJSONArray("objs");
					int mCount = objs.length();
					if (items == null) {
						items = new ArrayList<WCYellowPageItem>(mCount);
					}
					
					if (isForceRefreshFirstPage) {
						items.clear();
					}
					
					// An entry whose idd is already in items, including ones added earlier in this
					// page, is skipped. Entries without idd are always added. e.g. items 4,5 and
					// page 5,6 adds only 6.
					for (int i = 0; i < mCount; i++) {
						JSONObject item = objs.getJSONObject(i);
						boolean thisIddHasExisted = false;
						for (int j = 0; !thisIddHasExisted && j < items.size(); j++) {
							WCYellowPageItem curItem = items.get(j);
							
							if (!item.isNull("idd")
									&& item.getInt("idd") == curItem
											.getIdd()) {
								thisIddHasExisted = true;
							}
						}
						
						if (!thisIddHasExisted) {
							items.add(WCYellowPageItemParser.parseItem(item));
						}
					}
					
					// A JSONException anywhere above skips this and the save and returns false,
					// keeping entries already added.
					setCurPage(jsonObject.getInt("curPage"));
					setLastUpdateDate(new Date());
					
					saveToCache(this);
					
					ret = true;
				} catch (JSONException e) {
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * resetWithPCategory reset current categoryId and items that have store
	 * @param categoryId_
	 */
	public void resetWithPCategory(int categoryId_) {
		// Switching category reloads items from that category's cache file and clears the
		// force-refresh flag.
		categoryId = categoryId_;
		resetFromCache();
	}
	
	/**
	 * resetFromCache read info from the cache and set current obj.
	 */
	private void resetFromCache() {
		if (items == null) {
			items = new ArrayList<WCYellowPageItem>();
		}
		items.clear();
		
		WCYellowPageIndex tmp = readFromCache();
		
		if (tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			setLastUpdateDate(tmp.getLastUpdateDate());
			setCurPage(tmp.getCurPage());
			items.addAll(tmp.getItems());
		}
		
		isForceRefreshFirstPage = false;
	}
	
	/**
	 * cachePath is the saving info.
	 * @return reuturn the absolute path of the cache saving info.
	 */
	private String cachePath() {
		// With no current region the region id is 0. e.g. category 3 in region 7 gives
		// "yellowpages3_7.info".
		int regionIdd = (WCRegion.instance().getCurrentRegionItem() == null ? 0 : WCRegion.instance().getCurrentRegionItem().getIdd());
		return FilePathUtil.getCachePathForCommon("yellowpages" + categoryId + "_" + regionIdd + ".info");
	}
	
	/**
	 * readFromCache if cache has the info, then read from the cache.
	 * @return if has the info in cache file path, return the info; otherwise return null.
	 */
	private WCYellowPageIndex readFromCache() {
		WCYellowPageIndex result = null;
		
		try {
			result = (WCYellowPageIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
			
		}
		
		return result;
	}
		
	/**
	 * saveToCache save iObject to cache via File IO.
	 * @param iObject object that should be saved in cache.
	 */
	private void saveToCache(final WCYellowPageIndex iObject) {
		if (iObject != null) {
			final WCYellowPageIndex copy = new WCYellowPageIndex(iObject);
			// cachePath runs on the calling thread, so the region current at save time
			// chooses the file.
			final String path = cachePath();
			
			CACHE_WRITER.execute(new Runnable() {

				@Override
				public void run() {
					FileHandler.writeObjectToFilePath(copy, path);
				}
				
			});
		}
	}
}

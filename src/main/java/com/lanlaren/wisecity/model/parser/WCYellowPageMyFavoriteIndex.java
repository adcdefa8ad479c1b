package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCYellowPageFavoriteItem;
import com.lanlaren.wisecity.model.item.WCYellowPageFavoriteItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's favorite yellow pages, paged by fromId and mirrored to a cache file under
 * that user's cache path.
 */
public class WCYellowPageMyFavoriteIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public boolean isForceRefreshFirstPage;
	
	/**
	 * isFromNetSuccess if true means the index is newest.
	 * isFromNetSuccess if false means the index is from cache and may be not newest.
	 */
	public boolean isFromNetSuccess = false;
	
	public WCYellowPageMyFavoriteIndex() {
		resetFromCache();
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
	
	private List<WCYellowPageFavoriteItem> items;
	
	/**
	 * items store all the data.
	 */
	public List<WCYellowPageFavoriteItem> getItems() {
		return items;
	}

	public void setItems(List<WCYellowPageFavoriteItem> items) {
		this.items = items;
	}
	
	/**
	 * fromId is returned from server in case of that server will do a pagination search for the huge data.
	 * we use fromId to decide whether should to request the next page.
	 */
	private int fromId;

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	
	public boolean hasMoreData() {
		// A fromId of 0 or below means there is no next page.
		return fromId > 0;
	}
	
	/**
	 * deleteAYellowPageFavoriteItem
	 * @param yellowPageItemIdd
	 * call this method when remove a yellowpage wc item from favorite.
	 */
	public synchronized void deleteAYellowPageFavoriteItem(int yellowPageItemIdd) {
		// Matching is on the yellow page id each favorite refers to, not on the favorite's own id.
		// Only the first match is removed.
		for (WCYellowPageFavoriteItem yellowPageFavoriteItem : items) {
			if (yellowPageFavoriteItem.getYellowPageId() == yellowPageItemIdd) {
				items.remove(yellowPageFavoriteItem);
				saveToCache(this);
				
				// Leaving the for-each loop right after remove avoids
				// ConcurrentModificationException.
				break;
			}
		}
	}
	
	/**
	 * parseList parse the jsonObject to get list
	 * @param jsonObject json object, of course
	 * @return if has parsed successful, return true.
	 */
	public synchronized boolean parseList(JSONObject jsonObject) {
		boolean ret = false;
		if (jsonObject != null) {
			//avoid the invalid case, and at least have the two key the cell in.
			if (!jsonObject.isNull("objs") && !jsonObject.isNull("fromId")) {
				// Reached only when both keys exist with non-null values; isNull also treats a
				// missing key as null.
				try {
					JSONArray objs = jsonObject.getJSONArray("objs");
					int mCount = objs.length();
					if (items == null) {
						items = new ArrayList<WCYellowPageFavoriteItem>(mCount);
					}
					
					// The flag stays set after this call, so each parse clears the list until
					// resetFromCache runs.
					if (isForceRefreshFirstPage) {
						items.clear();
					}
					// No duplicate check here: entries already in items are appended again.
					List<WCYellowPageFavoriteItem> parsedItems = new ArrayList<WCYellowPageFavoriteItem>(mCount);
					for (int i = 0; i < mCount; i++) {
						JSONObject item = objs.getJSONObject(i);
						parsedItems.add(WCYellowPageFavoriteItemParser.parseItem(item));
					}
					items.addAll(parsedItems);
					
					setFromId(jsonObject.getInt("fromId"));
					setLastUpdateDate(new Date());
					
					// Skipped when a JSONException is thrown above; no entries are appended then.
					saveToCache(this);
					
					ret = true;
				} catch (JSONException e) {
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * resetFromCache read info from the cache and set current obj.
	 */
	private void resetFromCache() {
		if (items == null) {
			items = new ArrayList<WCYellowPageFavoriteItem>();
		}
		// A missing cache leaves an empty list; the same list object is refilled.
		items.clear();
		
		WCYellowPageMyFavoriteIndex tmp = readFromCache();
		
		if (tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			setLastUpdateDate(tmp.getLastUpdateDate());
			setFromId(tmp.getFromId());
			items.addAll(tmp.getItems());
		}
		
		isForceRefreshFirstPage = false;
	}
	
	/**
	 * cachePath is the saving info.
	 * @return reuturn the absolute path of the cache saving info.
	 */
	private String cachePath() {
		return FilePathUtil.getCachePathForCurrentUser("myfavoriteyellowpages.info");
	}
	
	/**
	 * readFromCache if cache has the info, then read from the cache.
	 * @return if has the info in cache file path, return the info; otherwise return null.
	 */
	private WCYellowPageMyFavoriteIndex readFromCache() {
		WCYellowPageMyFavoriteIndex result = null;
		
		try {
			// Any exception while reading or casting yields null.
			result = (WCYellowPageMyFavoriteIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
			
		}
		
		return result;
	}
		
	/**
	 * saveToCache save iObject to cache via File IO.
	 * @param iObject object that should be saved in cache.
	 */
	private void saveToCache(final WCYellowPageMyFavoriteIndex iObject) {
		if (iObject != null) {
			
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (iObject) {
						FileHandler.writeObjectToFilePath(iObject, cachePath());
					}
				}
				
			}).start();
		}
	}
}

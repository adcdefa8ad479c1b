package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.model.item.WCYellowPageItemParser;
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
 * Yellow pages published by one user, paged by fromId and cached per user id under the current
 * user's cache path.
 */
public class WCYellowPageMyPublishIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public boolean isForceRefreshFirstPage;
	
	/**
	 * isFromNetSuccess if true means the index is newest.
	 * isFromNetSuccess if false means the index is from cache and may be not newest.
	 */
	public boolean isFromNetSuccess = false;
	
	public int userId;
	
	public WCYellowPageMyPublishIndex(int userId_) {
		userId = userId_;
		// userId must be set before resetFromCache, because cachePath uses it.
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
	 * updateAYellowPageItem update a yellowpage wc item with the same idd.
	 * @param yellowPageItem_
	 */
	public synchronized void updateAYellowPageItem(WCYellowPageItem yellowPageItem_) {
		// Only the first item with a matching idd is changed, in place. Nothing is saved when no
		// idd matches.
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
	public synchronized void deleteAYellowPageItem(int yellowPageItemIdd) {
		for (WCYellowPageItem yellowPageItem : items) {
			if (yellowPageItem.getIdd() == yellowPageItemIdd) {
				// Break right after remove: continuing the for-each loop afterwards throws
				// ConcurrentModificationException.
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
	public synchronized boolean parseList(JSONObject jsonObject) {
		boolean ret = false;
		if (jsonObject != null) {
			//avoid the invalid case, and at least have the two key the cell in.
			if (!jsonObject.isNull("objs") && !jsonObject.isNull("fromId")) {
				// Reached only when both keys exist with non-null values.
				try {
					JSONArray objs = jsonObject.getJSONArray("objs");
					int mCount = objs.length();
					if (items == null) {
						items = new ArrayList<WCYellowPageItem>(mCount);
					}
					
					// Not cleared here; every parse replaces the list until resetFromCache runs.
					if (isForceRefreshFirstPage) {
						items.clear();
					}
					// Unlike WCYellowPageIndex, entries are appended without checking for an
					// existing idd.
					List<WCYellowPageItem> parsedItems = new ArrayList<WCYellowPageItem>(mCount);
					for (int i = 0; i < mCount; i++) {
						JSONObject item = objs.getJSONObject(i);
						parsedItems.add(WCYellowPageItemParser.parseItem(item));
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
			items = new ArrayList<WCYellowPageItem>();
		}
		// A missing or rejected cache leaves an empty list; the list object is kept.
		items.clear();
		
		WCYellowPageMyPublishIndex tmp = readFromCache();
		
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
		// e.g. userId 15 gives "myyellowpages_15.info".
		return FilePathUtil.getCachePathForCurrentUser("myyellowpages_" + userId + ".info");
	}
	
	/**
	 * readFromCache if cache has the info, then read from the cache.
	 * @return if has the info in cache file path, return the info; otherwise return null.
	 */
	private WCYellowPageMyPublishIndex readFromCache() {
		WCYellowPageMyPublishIndex result = null;
		
		try {
			result = (WCYellowPageMyPublishIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
			
		}
		
		return result;
	}
		
	/**
	 * saveToCache save iObject to cache via File IO.
	 * @param iObject object that should be saved in cache.
	 */
	private void saveToCache(final WCYellowPageMyPublishIndex iObject) {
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

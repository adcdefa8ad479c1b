package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.item.WCUserParser;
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
 * Paged list of the current user's visitors, filled by parseList and mirrored to a cache file
 * under the current user's cache path.
 */
public class WCUserVisitorsIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public boolean isForceRefreshFirstPage;
	
	/**
	 * isFromNetSuccess if true means the index is newest.
	 * isFromNetSuccess if false means the index is from cache and may be not newest.
	 */
	public boolean isFromNetSuccess = false;
	
	public WCUserVisitorsIndex() {
		// The cache path depends on the current user, so the cached list loaded here is that
		// user's.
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
	
	private List<WCUserItem> items;
	
	/**
	 * items store all the data.
	 */
	public List<WCUserItem> getItems() {
		return items;
	}

	public void setItems(List<WCUserItem> items) {
		this.items = items;
	}
	
	/**
	 * fromId is returned from server in case of that server will do a pagination search for the huge data.
	 * if fromId <= 0, means it does not have data for next loading request.
	 */
	private int fromId;

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	
	public boolean hasMoreData() {
		// A fromId of 0 or below means there is no next page to request.
		return fromId > 0;
	}
	
	/**
	 * parseList parse the jsonObject to get list.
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
						items = new ArrayList<WCUserItem>(mCount);
					}
					
					// The flag is not cleared here, so every parse replaces the list until
					// resetFromCache runs.
					if (isForceRefreshFirstPage) {
						items.clear();
					}
					List<WCUserItem> parsedItems = new ArrayList<WCUserItem>(mCount);
					for (int i = 0; i < mCount; i++) {
						JSONObject item = objs.getJSONObject(i);
						parsedItems.add(WCUserParser.parseItem(item));
					}
					items.addAll(parsedItems);
					
					setFromId(jsonObject.getInt("fromId"));
					setLastUpdateDate(new Date());
					
					// Skipped when a JSONException is thrown above; no entry of the page is added
					// then.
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
			items = new ArrayList<WCUserItem>();
		}
		// A missing or unreadable cache leaves this list empty; the list object itself is kept.
		items.clear();
		
		WCUserVisitorsIndex tmp = readFromCache();
		
		// A cached copy lacking a date or an item list is ignored.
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
		return FilePathUtil.getCachePathForCurrentUser("myvisitors.info");
	}
	
	/**
	 * readFromCache if cache has the info, then read from the cache.
	 * @return if has the info in cache file path, return the info; otherwise return null.
	 */
	private WCUserVisitorsIndex readFromCache() {
		WCUserVisitorsIndex result = null;
		
		try {
			// Any exception while reading or casting yields null.
			result = (WCUserVisitorsIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
			
		}
		
		return result;
	}
		
	/**
	 * saveToCache save iObject to cache via File IO.
	 * @param iObject object that should be saved in cache.
	 */
	private void saveToCache(final WCUserVisitorsIndex iObject) {
		if (iObject != null) {
			
			// File IO runs on a new thread per save, off the caller's thread.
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

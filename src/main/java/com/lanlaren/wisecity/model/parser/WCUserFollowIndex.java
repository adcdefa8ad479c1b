package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCFollowItem;
import com.lanlaren.wisecity.model.item.WCFollowItemParser;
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
 * Paged follow list for one type and user, filled by parseList and mirrored to a cache file keyed
 * by both.
 */
public class WCUserFollowIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public boolean isForceRefreshFirstPage;
	
	/**
	 * isFromNetSuccess if true means the index is newest.
	 * isFromNetSuccess if false means the index is from cache and may be not newest.
	 */
	public boolean isFromNetSuccess = false;
	
	/**
	 * type of the follow list, part of the cache key.
	 */
	public int type;
	
	public int userId;
	
	public WCUserFollowIndex(int type_, int userId_) {
		// type and userId must be set before resetFromCache, because cachePath builds the file
		// name from them.
		type = type_;
		userId = userId_;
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
	
	private List<WCFollowItem> items;
	
	/**
	 * items store all the data.
	 */
	public List<WCFollowItem> getItems() {
		return items;
	}

	public void setItems(List<WCFollowItem> items) {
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
		// A fromId of 0 or below means the server has no further page.
		return fromId > 0;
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
						items = new ArrayList<WCFollowItem>(mCount);
					}
					
					// While this flag is set, every parse replaces the list instead of appending;
					// only resetFromCache clears it.
					if (isForceRefreshFirstPage) {
						items.clear();
					}
					List<WCFollowItem> parsedItems = new ArrayList<WCFollowItem>(mCount);
					for (int i = 0; i < mCount; i++) {
						JSONObject item = objs.getJSONObject(i);
						parsedItems.add(WCFollowItemParser.parseItem(item));
					}
					items.addAll(parsedItems);
					
					setFromId(jsonObject.getInt("fromId"));
					setLastUpdateDate(new Date());
					
					// Reached only if every entry and fromId parsed. A JSONException skips the
					// save and returns false, and no entry of the page is added.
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
			items = new ArrayList<WCFollowItem>();
		}
		// Clearing first means a missing cache leaves an empty list. The same list object is
		// refilled, so a list taken from getItems stays current.
		items.clear();
		
		WCUserFollowIndex tmp = readFromCache();
		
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
		// e.g. type 2, userId 15 gives "userfollows2_15.info".
		return FilePathUtil.getCachePathForCommon("userfollows" + type + "_" + userId + ".info");
	}
	
	/**
	 * readFromCache if cache has the info, then read from the cache.
	 * @return if has the info in cache file path, return the info; otherwise return null.
	 */
	private WCUserFollowIndex readFromCache() {
		WCUserFollowIndex result = null;
		
		try {
			// Any exception while reading or casting yields null, treated as no cache.
			result = (WCUserFollowIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
			
		}
		
		return result;
	}
		
	/**
	 * saveToCache save iObject to cache via File IO.
	 * @param iObject object that should be saved in cache.
	 */
	private void saveToCache(final WCUserFollowIndex iObject) {
		if (iObject != null) {
			
			// The write runs on its own thread, so parseList returns before the file is written.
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

/*
 * Keeps the event list for one user and one create-or-join type. The list is restored from a cache
 * file named by both values and is extended from paged JSON responses that carry a fromId.
 * parseList parses every object of a page into a separate list before appending, then stores
 * fromId and the time and saves the whole object to the cache on a background thread. Items are
 * appended as received, with no check for repeated ids.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCEventItem;
import com.lanlaren.wisecity.model.item.WCEventItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCMyCreateOrJoinEventsIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	public int userId;
	/**
	 * Second part of the cache file name, so each user and type pair has its own file.
	 */
	public int createOrJoinType;
	public boolean isForceRefreshFirstPage;
	private Date lastUpdateDate;
	private int fromId;
	private List<WCEventItem> items;
	
	public boolean isFromNetSuccess = false;
	
	public WCMyCreateOrJoinEventsIndex(int userId, int createOrJoinType) {
		this.userId = userId;
		this.createOrJoinType = createOrJoinType;
		resetFromCache();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCEventItem> getItems() {
		return items;
	}

	public void setItems(List<WCEventItem> items) {
		this.items = items;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	
	public boolean hasMoreData() {
		// A positive fromId means more can be fetched; a page that returns fromId 0 ends paging.
		return fromId > 0;
	}
	
	public synchronized boolean parseList(JSONObject jsonObject) {
		boolean success = false;
		if (jsonObject != null && !jsonObject.isNull("objs") && !jsonObject.isNull("fromId")) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				if (items == null) {
					items = new ArrayList<WCEventItem>(mCount);
				}
				if (isForceRefreshFirstPage) {
					// A forced refresh clears the list here, before parsing, so a later parse
					// failure leaves it empty.
					items.clear();
				}
				// Parsing into a temporary list first means a JSONException from any element
				// leaves the held items unchanged, apart from a forced-refresh clear.
				List<WCEventItem> parsedItems = new ArrayList<WCEventItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					parsedItems.add(WCEventItemParser.parseItem(objs.getJSONObject(i)));
				}
				items.addAll(parsedItems);
				// If fromId is not a number, getInt throws after the page was appended, and the
				// date and cache are left unchanged.
				setFromId(jsonObject.getInt("fromId"));
				setLastUpdateDate(new Date());
				
				saveToCache(this);
				
				success = true;
			} catch (JSONException e) {
				success = false;
			}
		}
		return success;
	}
	
	private void resetFromCache() {
		if (items == null) {
			items = new ArrayList<WCEventItem>();
		}
		items.clear();
		WCMyCreateOrJoinEventsIndex tmp = readFromCache();
		// A missing or incomplete cached copy leaves items empty, while date and fromId keep their
		// defaults of null and 0, so hasMoreData is false.
		if (tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			setLastUpdateDate(tmp.getLastUpdateDate());
			setFromId(tmp.getFromId());
			items.addAll(tmp.getItems());
		}
		isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		return FilePathUtil.getCachePathForCurrentUser("myevents_" + userId + "_" + createOrJoinType + ".info");
	}
	
	private WCMyCreateOrJoinEventsIndex readFromCache() {
		WCMyCreateOrJoinEventsIndex result = null;
		
		try{
			result = (WCMyCreateOrJoinEventsIndex)FileHandler.readObjectFromPath(cachePath());
		}catch(Exception e){
		}
		
		return result;
	}
	
	private void saveToCache(final WCMyCreateOrJoinEventsIndex iObject) {
		if (iObject != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Locking the index makes the write wait until the synchronized parseList that
					// started this thread has returned.
					synchronized (iObject) {
						FileHandler.writeObjectToFilePath(iObject, cachePath());
					}
				}
			}).start();
		}
	}
}

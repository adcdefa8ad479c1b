/*
 * Keeps one user's club list. The list is restored from a per-user cache file when the object is
 * built, and it grows page by page from JSON responses. parseList merges a page into the list,
 * skipping any object whose idd is already held, then records curPage and the time and writes the
 * whole object back to the cache on a background thread. deleteAClubItem also rewrites the cache.
 * The cache writer locks this same object, so a write started from a synchronized method waits
 * until that method returns.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCClubItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCMyClubIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Part of the cache file name, so each user id reads and writes its own file.
	 */
	public int userId;
	/**
	 * When true, the next parseList empties the list before merging, so that page replaces the
	 * list instead of extending it; resetFromCache sets it back to false.
	 */
	public boolean isForceRefreshFirstPage;
	private Date lastUpdateDate;
	private int curPage;
	private List<WCClubItem> items;
	
	public boolean isFromNetSuccess = false;
	
	public WCMyClubIndex(int userId) {
		resetWithPCategory(userId);
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCClubItem> getItems() {
		return items;
	}

	public void setItems(List<WCClubItem> items) {
		this.items = items;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	
	public boolean hasMoreData() {
		// Paging continues only while the stored curPage is positive, so a page that reports
		// curPage 0 ends it.
		return curPage > 0;
	}
	
	public synchronized void deleteAClubItem(int clubItemIdd) {
		for (WCClubItem clubItem : items) {
			if (clubItem.getIdd() == clubItemIdd) {
				// The break right after remove means the for-each iterator is never advanced past
				// a structural change to the list.
				items.remove(clubItem);
				saveToCache(this);
				break;
			}
		}
	}
	
	public synchronized boolean parseList(JSONObject jsonObject) {
		boolean success = false;
		if (jsonObject != null && !jsonObject.isNull("objs") && !jsonObject.isNull("curPage")) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				if (items == null) {
					items = new ArrayList<WCClubItem>(mCount);
				}
				if (isForceRefreshFirstPage) {
					items.clear();
				}
				for (int i = 0; i < mCount; i++) {
					JSONObject curJsonObj = objs.getJSONObject(i);
					
					//check if the item has exist
					boolean thisIddHasExisted = false;
					// Linear scan over the held items, so a page of n objects against m items
					// costs up to n times m comparisons. Example: with items idd 5 and 7 and a
					// page holding 7 and 9, only 9 is added, leaving three items.
					for (int j = 0; !thisIddHasExisted && j < items.size(); j++) {
						WCClubItem curItem = items.get(j);
						// An object with no idd never matches, so it is always appended.
						if (!curJsonObj.isNull("idd") && curJsonObj.getInt("idd") == curItem.getIdd()) {
							thisIddHasExisted = true;
						}
					}
					
					if (thisIddHasExisted == false) {
						items.add(WCClubItemParser.parseItem(curJsonObj));
					}
				}
				// If curPage is not a number, getInt throws after the items were already merged;
				// the date and cache then stay as they were and false is returned.
				setCurPage(jsonObject.getInt("curPage"));
				setLastUpdateDate(new Date());
				
				saveToCache(this);
				
				success = true;
			} catch (JSONException e) {
				success = false;
			}
		}
		return success;
	}
	
	public void resetWithPCategory(int userId) {
		this.userId = userId;
		resetFromCache();
	}
	
	private synchronized void resetFromCache() {
		if (items == null) {
			items = new ArrayList<WCClubItem>();
		}
		items.clear();
		// Any read or cast failure inside readFromCache comes back as null, which takes the else
		// branch below.
		WCMyClubIndex tmp = readFromCache();
		// A cached copy counts only if it has both a date and items; otherwise the list stays
		// empty and curPage and the date are cleared.
		if (tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			setLastUpdateDate(tmp.getLastUpdateDate());
			setCurPage(tmp.getCurPage());
			items.addAll(tmp.getItems());
		} else {
			setLastUpdateDate(null);
			setCurPage(0);
		}
		isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		return FilePathUtil.getCachePathForCommon("myclubs_" + userId + ".info");
	}
	
	private WCMyClubIndex readFromCache() {
		WCMyClubIndex result = null;
		
		try{
			result = (WCMyClubIndex)FileHandler.readObjectFromPath(cachePath());
		}catch(Exception e){
		}
		
		return result;
	}
	
	private void saveToCache(final WCMyClubIndex iObject) {
		if (iObject != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (iObject) {
						// Runs on its own thread, so the caller never waits for file I/O, and the
						// lock keeps the object from being serialized while a synchronized method
						// changes it.
						FileHandler.writeObjectToFilePath(iObject, cachePath());
					}
				}
			}).start();
		}
	}
}

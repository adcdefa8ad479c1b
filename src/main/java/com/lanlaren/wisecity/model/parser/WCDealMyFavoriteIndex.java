/*
 * Keeps the current user's favorite deals of one kind as a paged list, cached per user in a file
 * named from dealKind. The constructor loads that file. parseList picks a favorite parser by
 * dealKind, appends each page or first clears the list when isForceRefreshFirstPage is set, then
 * stores the cursor and the time and saves. deleteADealFavoriteItem removes a favorite by its deal
 * id and saves. Each save starts a new thread that locks the instance, so it waits for the
 * synchronized method that requested it.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCDealCarpoolFavoriteItemParser;
import com.lanlaren.wisecity.model.item.WCDealFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealHouseFavoriteItemParser;
import com.lanlaren.wisecity.model.item.WCDealJobFavoriteItemParser;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsFavoriteItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCDealMyFavoriteIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean isFromNetSuccess = false;
	
	private Date lastUpdateDate;
	/**
	 * Chooses both the parser used in parseList and the cache file name. For example, 3 gives
	 * myfavoritedeals3.info.
	 */
	public int dealKind;
	private List<WCDealFavoriteItem> items;
	/**
	 * Cursor from the server's "fromId". A value above zero makes hasMoreData report another page.
	 */
	private int fromId;
	
	public boolean isForceRefreshFirstPage;
	
	public WCDealMyFavoriteIndex(int dealKind_) {
		dealKind = dealKind_;
		
		resetFromCache();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCDealFavoriteItem> getItems() {
		return items;
	}

	public void setItems(List<WCDealFavoriteItem> items) {
		this.items = items;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public boolean hasMoreData() {
		return (this.fromId > 0);
	}
	
	/**
	 * Matches on getDealId, not on an item id, so the argument is the deal's id. Only the first
	 * match is removed, and the break ends the for-each loop before the iterator advances over the
	 * changed list. With no match, nothing is saved.
	 */
	public synchronized void deleteADealFavoriteItem(int dealItemIdd) {
		for (WCDealFavoriteItem dealFavoriteItem : this.items) {
			if (dealFavoriteItem.getDealId() == dealItemIdd) {
				this.items.remove(dealFavoriteItem);
				saveToCache(this);
				
				break;
			}
		}
	}

	public synchronized boolean parseList(JSONObject jsonObject) {
		boolean isSuccess = false;
		if (jsonObject != null) {
			// A response missing either key, or holding null for it, returns false with the list
			// untouched.
			if (jsonObject.isNull("objs") || jsonObject.isNull("fromId")) {
				return isSuccess;
			}
			
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				
				int mCount = objs.length();
				if (this.items == null) {
					this.items = new ArrayList<WCDealFavoriteItem>(mCount);
				}
				
				if (this.isForceRefreshFirstPage) {
					this.items.clear();
				}
				
				// Entries are parsed into this separate list and added together, so a
				// JSONException on any element appends none of the page.
				List<WCDealFavoriteItem> parsedItems = new ArrayList<WCDealFavoriteItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					// Only kinds 1, 2, 3 and 5 have parsers. For other kinds, each entry is
					// skipped, yet the cursor and date are still updated and true is returned.
					switch (dealKind) {
					case 1:
						parsedItems.add(WCDealUsedGoodsFavoriteItemParser.parseItem(objs.getJSONObject(i)));
						break;
					case 2:
						parsedItems.add(WCDealHouseFavoriteItemParser.parseItem(objs.getJSONObject(i)));
						break;
					case 3:
						parsedItems.add(WCDealJobFavoriteItemParser.parseItem(objs.getJSONObject(i)));
						break;
					case 5:
						parsedItems.add(WCDealCarpoolFavoriteItemParser.parseItem(objs.getJSONObject(i)));
						break;

					default:
						break;
					}
				}
				this.items.addAll(parsedItems);
				
				this.setFromId(jsonObject.getInt("fromId"));
				this.setLastUpdateDate(new Date());
				saveToCache(this);

				isSuccess = true;
			} catch (JSONException e) {
			}
		}
		
		return isSuccess;
	}
	
	private void resetFromCache() {
		if (this.items == null) {
			this.items = new ArrayList<WCDealFavoriteItem>();
		}
		this.items.clear();
		
		WCDealMyFavoriteIndex tmp = readFromCache();
		// Cached values are taken only when the file held both a date and a list. Otherwise the
		// cursor stays 0 and the date stays null.
		if (tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setFromId(tmp.getFromId());
			this.items.addAll(tmp.getItems());
		}
		
		this.isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		return FilePathUtil.getCachePathForCurrentUser("myfavoritedeals" + dealKind + ".info");
	}
	
	private WCDealMyFavoriteIndex readFromCache() {
		WCDealMyFavoriteIndex result = null;
		
		try {
			
			// Any exception, including a file holding another type, gives null here, which means
			// an empty cache.
			result = (WCDealMyFavoriteIndex)FileHandler.readObjectFromPath(this.cachePath());
			
		} catch (Exception e) {
		}
		
		return result;
	}
	
	private void saveToCache(final WCDealMyFavoriteIndex iObject) {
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

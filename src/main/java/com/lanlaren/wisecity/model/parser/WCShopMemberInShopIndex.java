/*
 * Keeps the paged member list of one shop for the current user and caches it in a per-user file
 * named after the shop id. The constructor loads that file. parseList merges response pages,
 * skipping repeated idd values, and deleteShopMember removes one entry. Both of these then start a
 * new thread to write the whole object. The two mutating methods and the writer thread all lock
 * the index itself, so a write does not overlap a merge or a delete.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCShopMemberItem;
import com.lanlaren.wisecity.model.item.WCShopMemberItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCShopMemberInShopIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Date lastUpdateDate;
	private List<WCShopMemberItem> items;
	private int curPage;

	public WCShopMemberInShopIndex(int shopId_) {
		this.shopId = shopId_;
		this.resetFromCache();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCShopMemberItem> getItems() {
		return items;
	}

	public void setItems(List<WCShopMemberItem> items) {
		this.items = items;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	
	public boolean hasMoreData() {
		return this.curPage > 0;
	}

	/**
	 * Removes only the first member with the given idd and saves. The break right after remove is
	 * required, since continuing the for-each after a removal would throw
	 * ConcurrentModificationException. If no id matches, nothing is saved.
	 */
	public synchronized void deleteShopMember(int toDeleteShopMemberId) {
		for(WCShopMemberItem shopMemberItem : this.items) {
			if(shopMemberItem.getIdd() == toDeleteShopMemberId) {
				this.items.remove(shopMemberItem);
				this.saveToCache(this);
				break;
			}
		}
	}
	
	// Parameters
	public int shopId;
	public boolean isForceRefreshFirstPage; // When set, parseList clears previously loaded items first.
	public boolean isFromNetSuccess = false;
	
	// Functions
	public synchronized boolean parseList(JSONObject jsonObject) {
		
		if(jsonObject == null || jsonObject.isNull("objs") || jsonObject.isNull("curPage")) {
			return false; // Parse failed if response json has no objs.
		}
		
		try {
			JSONArray objs = jsonObject.getJSONArray("objs");
			int mCount = objs.length();
			if(this.items == null) {
				this.items = new ArrayList<WCShopMemberItem>(mCount);
			}
			
			if(this.isForceRefreshFirstPage) { // Force refresh current first page by clear all previous data.
				this.items.clear();
			}
			
			for(int i = 0; i < mCount; i++) {
				JSONObject curJsonObj = objs.getJSONObject(i);
				boolean thisIddHasExisted = false;
				// An object whose idd equals that of any listed member, including one added
				// earlier from this page, is skipped. Objects lacking idd are always added.
				for(int j = 0; !thisIddHasExisted && (j < this.items.size()); j ++) {
					WCShopMemberItem curItem = this.items.get(j);
					if(!curJsonObj.isNull("idd") && curJsonObj.getInt("idd") == curItem.getIdd()) {
						thisIddHasExisted = true;
					}
				}
				if(!thisIddHasExisted) {	this.items.add(WCShopMemberItemParser.parseItem(curJsonObj)); }
			}
			
			// Set only after every object parsed. On a JSONException the list may already be
			// cleared or partly extended, but curPage and the date stay unchanged and no save is
			// started.
			this.setCurPage(jsonObject.getInt("curPage"));
			this.setLastUpdateDate(new Date());
			
			this.saveToCache(this);
			
			return true;
		} catch (JSONException e) { /* Do nothing */ }
		
		return false;
	}
	
	// <<< Functions for cache >>>
	private void resetFromCache() {
		if(this.items == null) { this.items = new ArrayList<WCShopMemberItem>(); }
		this.items.clear();
		
		WCShopMemberInShopIndex tmp = this.readFromCache();
		// Fields are left untouched when the cache is absent or incomplete. Because this runs only
		// from the constructor, they are then still 0 and null.
		if(tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setCurPage(tmp.getCurPage());
			this.items.addAll(tmp.getItems());
		}
		
		this.isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		// Example: shop 42 uses shopmembersin42.info under the current user's cache directory.
		return FilePathUtil.getCachePathForCurrentUser("shopmembersin" + shopId + ".info");
	}
	
	private WCShopMemberInShopIndex readFromCache() {
		WCShopMemberInShopIndex result = null;
		try {
			result = (WCShopMemberInShopIndex)FileHandler.readObjectFromPath(this.cachePath());
		} catch (Exception e) {	/* Do nothing. */ }
		
		return result;
	}
	
	private void saveToCache(final WCShopMemberInShopIndex iObject) {
		if(iObject != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Locks the index, the same monitor the synchronized methods use, and
					// serializes the live object, not a copy. cachePath is evaluated on this
					// thread.
					synchronized (iObject) {
						FileHandler.writeObjectToFilePath(iObject, cachePath());
					}
				}
			}).start();
		}
	}
}

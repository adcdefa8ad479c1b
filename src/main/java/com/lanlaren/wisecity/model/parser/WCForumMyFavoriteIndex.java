/*
 * Keeps the current user's favourite forum posts as a paged list cached in one file. The
 * constructor loads that file. parseList appends or replaces a page and records fromId, and
 * deleteAForumFavoriteItem removes one entry; each ends with a save. Both of these methods are
 * synchronized on the instance, and each save runs on a new thread that takes the same lock before
 * writing the live object.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCForumFavoriteItem;
import com.lanlaren.wisecity.model.item.WCForumFavoriteItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCForumMyFavoriteIndex implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Date lastUpdateDate;
	private List<WCForumFavoriteItem> items;
	private int fromId;
	
	public boolean isFromNetSuccess=false;
	public boolean isForceRefreshFirstPage;
	
	public WCForumMyFavoriteIndex(){
		super();
		
		this.resetFromCache();
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	public List<WCForumFavoriteItem> getItems() {
		return items;
	}
	public void setItems(List<WCForumFavoriteItem> items) {
		this.items = items;
	}
	public int getFromId() {
		return fromId;
	}
	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	
	public boolean hasMoreData(){
		if(this.fromId>0){
			return true;
		}
		return false;
	}

	/**
	 * Matches on getForumId rather than an idd, and only the first match is removed; the break
	 * right after remove avoids continuing the for-each over the changed list.
	 */
	public synchronized void deleteAForumFavoriteItem(int forumItemIdd){
		for (WCForumFavoriteItem forumFavoriteItem : this.items) {
			if(forumFavoriteItem.getForumId()==forumItemIdd){
				this.items.remove(forumFavoriteItem);
				saveToCache(this);
				break;
			}
		}
	}
	
	public synchronized boolean parseList(JSONObject jsonObject){
		if(jsonObject==null || jsonObject.isNull("objs") || jsonObject.isNull("fromId")){
			return false;
		}
		
		try {
			JSONArray objs=jsonObject.getJSONArray("objs");
			int mCount=objs.length();
			if(this.items==null){
				this.items=new ArrayList<WCForumFavoriteItem>(mCount);
			}
			// The clear happens before parsing, so under a forced refresh a JSONException leaves
			// the list empty.
			if(this.isForceRefreshFirstPage){
				this.items.clear();
			}
			// The side list keeps a failure partway through the array from adding part of a page.
			List<WCForumFavoriteItem> parsedItems = new ArrayList<WCForumFavoriteItem>(mCount);
			for (int i = 0; i < mCount; i++) {
				parsedItems.add(WCForumFavoriteItemParser.parseItem(objs.getJSONObject(i)));
			}
			this.items.addAll(parsedItems);
			
			// Example: fromId 0 in the response makes hasMoreData false.
			this.setFromId(jsonObject.getInt("fromId"));
			this.setLastUpdateDate(new Date());
			saveToCache(this);
			return true;
		} catch (JSONException e) {
		}
		
		return false;
	}
	
	private void resetFromCache(){
		if(this.items==null){
			this.items=new ArrayList<WCForumFavoriteItem>();
		}
		this.items.clear();
		
		WCForumMyFavoriteIndex tmp=this.readFromCache();
		// A cache is used only when it has both a date and an item list; otherwise the list stays
		// empty and fromId keeps its default of 0.
		if(tmp!=null && tmp.getLastUpdateDate()!=null && tmp.getItems()!=null){
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setFromId(tmp.getFromId());
			this.items.addAll(tmp.getItems());
		}
		
		this.isForceRefreshFirstPage=false;
	}
	
	private String cachePath(){
		// The name carries no key, so every instance reads and writes the file at the path this
		// call returns.
		return FilePathUtil.getCachePathForCurrentUser("myfavoriteforums.info");
	}
	private WCForumMyFavoriteIndex readFromCache(){
		WCForumMyFavoriteIndex result=null;
		try {
			result=(WCForumMyFavoriteIndex)FileHandler.readObjectFromPath(this.cachePath());
		} catch (Exception e) {
			
		}
		return result;
	}
	/**
	 * Each call starts its own thread, so two saves may finish in either order; the lock only
	 * keeps a write from overlapping the synchronized methods or another write.
	 */
	private void saveToCache(final WCForumMyFavoriteIndex iObject){
		if(iObject==null){
			return;
		}
		new Thread(new Runnable() {
            public void run() {
                synchronized (iObject) {
                    FileHandler.writeObjectToFilePath(iObject, cachePath());
                }
            }
        }).start();
	}
}

/*
 * Holds one user's published deals of one kind as a paged list that outlives the process through a
 * serialized cache file. The constructor loads the cache for the dealKind and userId pair.
 * parseList then appends a server page, or replaces the list under a forced refresh, and records
 * the next fromId. parseList, deleteADealItem and the seat update each end with saveToCache, which
 * copies the index and writes the copy on one shared background thread, so writes run in the order
 * they were requested.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCDealCarpoolItem;
import com.lanlaren.wisecity.model.item.WCDealCarpoolItemParser;
import com.lanlaren.wisecity.model.item.WCDealHouseItemParser;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCDealJobItemParser;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsItemParser;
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

public class WCDealMyPublishIndex implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every instance; a single-thread executor runs tasks one after another, so two
	 * saves never write the file at the same time.
	 */
	private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();
	
	private Date lastUpdateDate;
	private List<WCDealItem> items;
	/**
	 * Cursor for the next page as sent by the server; zero or below means no further page, as
	 * hasMoreData shows.
	 */
	private int fromId;
	
	public boolean isFromNetSuccess=false;
	/**
	 * When true, the next parseList empties the list before adding, so the page becomes the first
	 * page; resetFromCache sets it back to false.
	 */
	public boolean isForceRefreshFirstPage;

	public int dealKind;		//1为二手;2为房屋;3为招聘;5为拼单
	public int userId;
	
	/**
	 * Reads the cache at once, so dealKind and userId must be assigned first, because cachePath is
	 * built from them.
	 */
	public WCDealMyPublishIndex(int dealKind_,int userId_){
		super();
		dealKind=dealKind_;
		userId=userId_;
		
		this.resetFromCache();
	}
	
	/**
	 * Used by saveToCache; items gets a new list so later edits to the live list do not change
	 * what is written, while the item objects themselves stay shared.
	 */
	private WCDealMyPublishIndex(WCDealMyPublishIndex src){
		super();
		dealKind=src.dealKind;
		userId=src.userId;
		lastUpdateDate=src.lastUpdateDate;
		fromId=src.fromId;
		isFromNetSuccess=src.isFromNetSuccess;
		isForceRefreshFirstPage=src.isForceRefreshFirstPage;
		items=src.items==null?null:new ArrayList<WCDealItem>(src.items);
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	public List<WCDealItem> getItems() {
		return items;
	}
	public void setItems(List<WCDealItem> items) {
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
	 * Removes the first item whose idd matches and saves; with no match nothing is saved. The
	 * break right after remove is needed, because going on with the for-each over the changed
	 * ArrayList would throw ConcurrentModificationException.
	 */
	public void deleteADealItem(int dealItemIdd){
		for (WCDealItem dealItem : this.items) {
			if(dealItem.getIdd()==dealItemIdd){
				this.items.remove(dealItem);
				saveToCache(this);
				break;
			}
		}
	}
	
	/**
	 * The match is cast to WCDealCarpoolItem, so this fits only an index filled by the carpool
	 * parser (dealKind 5); an item of another type throws ClassCastException. Without a match
	 * nothing is saved.
	 */
	public void updateteADealCarpoolItemRemainingSeatNumber(int dealCarpoolItemId,int remainingSeatNumber){
		for (WCDealItem dealItem : this.items) {
			if(dealItem.getIdd()==dealCarpoolItemId){
				WCDealCarpoolItem dealCarpoolItem=(WCDealCarpoolItem)dealItem;
				
				dealCarpoolItem.setRemainingSeatNum(remainingSeatNumber);
				
				saveToCache(this);
				break;
			}
		}
	}
	
	/**
	 * Returns false with no change when objs or fromId is missing or null. Without a forced
	 * refresh the page is appended, and a JSONException midway adds none of the page and leaves
	 * fromId unchanged.
	 */
	public boolean parseList(JSONObject jsonObject){
		if(jsonObject==null || jsonObject.isNull("objs") || jsonObject.isNull("fromId")){
			return false;
		}
		
		try {
			JSONArray objs=jsonObject.getJSONArray("objs");
			int mCount=objs.length();
			if(this.items==null){
				this.items=new ArrayList<WCDealItem>(mCount);
			}
			if(this.isForceRefreshFirstPage){
				// This clear runs before any element is parsed, so under a forced refresh a
				// JSONException below leaves the list empty.
				this.items.clear();
			}
			// Parsing into a side list and adding it only after the whole array has parsed is what
			// keeps a failure midway from leaving part of a page.
			List<WCDealItem> parsedItems = new ArrayList<WCDealItem>(mCount);
			for (int i = 0; i < mCount; i++) {
				switch (this.dealKind) {
				case 1:
					parsedItems.add(WCDealUsedGoodsItemParser.parseItem(objs.getJSONObject(i)));
					break;
				case 2:
					parsedItems.add(WCDealHouseItemParser.parseItem(objs.getJSONObject(i)));
					break;
				case 3:
					parsedItems.add(WCDealJobItemParser.parseItem(objs.getJSONObject(i)));
					break;
				case 5:
					parsedItems.add(WCDealCarpoolItemParser.parseItem(objs.getJSONObject(i)));
					break;
				// An unknown dealKind adds nothing for the element, yet fromId and the date are
				// still updated and true is returned.
				default:
					break;
				}
			}
			this.items.addAll(parsedItems);
			
			// Example: a page whose fromId is 0 makes hasMoreData false, which ends paging.
			this.setFromId(jsonObject.getInt("fromId"));
			this.setLastUpdateDate(new Date());
			saveToCache(this);
			return true;
		} catch (JSONException e) {
		}
		
		return false;
	}
	
	/**
	 * items is emptied first, so a cache without a date or without items leaves an empty list and
	 * fromId at its default of 0.
	 */
	private void resetFromCache(){
		if(this.items==null){
			this.items=new ArrayList<WCDealItem>();
		}
		this.items.clear();
		
		WCDealMyPublishIndex tmp=this.readFromCache();
		if(tmp!=null && tmp.getLastUpdateDate()!=null && tmp.getItems()!=null){
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setFromId(tmp.getFromId());
			this.items.addAll(tmp.getItems());
		}
		
		this.isForceRefreshFirstPage=false;
	}
	
	private String cachePath(){
		// Example: dealKind 5 and userId 42 give the name mypublishdeals5_42.info, passed to
		// FilePathUtil.getCachePathForCurrentUser.
		return FilePathUtil.getCachePathForCurrentUser("mypublishdeals" + dealKind + "_" + userId + ".info");
	}
	/**
	 * Any failure, including a missing file or a failed cast, yields null, which resetFromCache
	 * treats as no cache.
	 */
	private WCDealMyPublishIndex readFromCache(){
		WCDealMyPublishIndex result=null;
		try {
			result=(WCDealMyPublishIndex)FileHandler.readObjectFromPath(this.cachePath());
		} catch (Exception e) {
			
		}
		return result;
	}
	private void saveToCache(final WCDealMyPublishIndex iObject){
		if(iObject==null){
			return;
		}
		// Written on a background thread, one save at a time, so callers do not block on file I/O.
		final WCDealMyPublishIndex snapshot=new WCDealMyPublishIndex(iObject);
		SAVE_EXECUTOR.execute(new Runnable() {
            public void run() {
                // cachePath is evaluated when the task runs, from this instance's public dealKind
                // and userId.
                FileHandler.writeObjectToFilePath(snapshot, cachePath());
            }
        });
	}
}

/*
 * Caches the events of one club, together with the club's own details, as a paged list stored in a
 * file per club. The constructor restores it from that file. parseList takes the optional club
 * object and a page of events, appends or replaces the list, records fromId and saves. Each save
 * starts a new thread that writes the live object while holding its monitor, the same lock
 * parseList takes, so a write and a parse do not overlap. forceDeleteFromCache removes the file
 * and leaves the in-memory data as it is.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCClubItemParser;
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

public class WCEventsInClubIndex implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Date lastUpdateDate;
	private List<WCEventItem> items;
	/**
	 * Details from the latest page that carried a club object, or from the cache; a page without
	 * one keeps the previous value.
	 */
	private WCClubItem club;
	private int fromId;
	
	public boolean isFromNetSuccess=false;
	public boolean isForceRefreshFirstPage;
	
	public int clubId;
	
	public WCEventsInClubIndex(int clubId_){
		super();
		clubId=clubId_;
		
		this.resetFromCache();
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
	public WCClubItem getClub() {
		return club;
	}
	public void setClub(WCClubItem club) {
		this.club = club;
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
	 * Synchronized so a background save cannot serialize the list while it is being changed here.
	 * A JSONException after the club is parsed keeps the new club but drops the page and returns
	 * false.
	 */
	public synchronized boolean parseList(JSONObject jsonObject){
		if(jsonObject==null || jsonObject.isNull("objs") || jsonObject.isNull("fromId")){
			return false;
		}
		
		try {
			if(!jsonObject.isNull("club")){
				this.club=WCClubItemParser.parseItem(jsonObject.getJSONObject("club"));
			}
			
			JSONArray objs=jsonObject.getJSONArray("objs");
			int mCount=objs.length();
			if(this.items==null){
				this.items=new ArrayList<WCEventItem>(mCount);
			}
			if(this.isForceRefreshFirstPage){
				this.items.clear();
			}
			// The side list keeps a failure partway through the array from adding part of a page.
			List<WCEventItem> parsedItems = new ArrayList<WCEventItem>(mCount);
			for (int i = 0; i < mCount; i++) {
				parsedItems.add(WCEventItemParser.parseItem(objs.getJSONObject(i)));
			}
			this.items.addAll(parsedItems);
			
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
			this.items=new ArrayList<WCEventItem>();
		}
		this.items.clear();
		
		WCEventsInClubIndex tmp=this.readFromCache();
		// A cache counts once it has a date, even with null items, which leaves an empty list; a
		// null cached club leaves club unchanged.
		if(tmp!=null && tmp.getLastUpdateDate()!=null){
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setFromId(tmp.getFromId());
			if(tmp.getItems()!=null){
				this.items.addAll(tmp.getItems());
			}
			if(tmp.getClub()!=null){
				this.club=tmp.getClub();
			}
		}
		
		this.isForceRefreshFirstPage=false;
	}
	
	/**
	 * Errors from the removal are ignored; the fields in memory keep their values, so a later save
	 * writes the file again.
	 */
	public void forceDeleteFromCache(){
		try {
			FileHandler.removeFileAtPath(this.cachePath());
		} catch (Exception e) {
			
		}
	}
	
	private String cachePath(){
		return FilePathUtil.getCachePathForCurrentUser("eventsinclub_" + clubId + ".info");
	}
	private WCEventsInClubIndex readFromCache(){
		WCEventsInClubIndex result=null;
		try {
			result=(WCEventsInClubIndex)FileHandler.readObjectFromPath(this.cachePath());
		} catch (Exception e) {
			
		}
		return result;
	}
	/**
	 * Each call starts its own thread, so two saves may finish in either order; the lock on
	 * iObject only keeps a write from overlapping parseList or another write.
	 */
	private void saveToCache(final WCEventsInClubIndex iObject){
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

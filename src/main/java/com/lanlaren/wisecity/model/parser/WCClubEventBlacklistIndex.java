/*
 * Holds a paged blacklist for one club or event, built in memory from JSON pages by parseList. It
 * is never read from or written to a cache, and resetFromCache only empties the list. fromId is
 * the paging cursor, and hasMoreData is true while it is positive. deleteABlacklistUserItem
 * removes an entry locally by id.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCClubEventBlacklistItem;
import com.lanlaren.wisecity.model.item.WCClubEventBlacklistItemParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCClubEventBlacklistIndex implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private Date lastUpdateDate;
    private List<WCClubEventBlacklistItem> items;
    private int fromId;
    
	public int clubOrEvent;
    public int objectId;       // 传入objectId表示社团Id或者活动Id

    
    public boolean isFromNetSuccess = false;
    /**
     * When set, the next parseList replaces the list instead of appending to it; parseList does
     * not clear the flag.
     */
    public boolean isForceRefreshFirstPage;
    
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }
    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
    public List<WCClubEventBlacklistItem> getItems() {
        return items;
    }
    public void setItems(List<WCClubEventBlacklistItem> items) {
        this.items = items;
    }
    public int getFromId() {
        return fromId;
    }
    public void setFromId(int fromId) {
        this.fromId = fromId;
    }
    public boolean hasMoreData() {
        return this.fromId > 0;
    }
    
	public WCClubEventBlacklistIndex(int clubOrEvent_, int objectId_) {
		super();
		this.clubOrEvent = clubOrEvent_;
		this.objectId = objectId_;
		resetFromCache();
	}
	
	/**
	 * Not synchronized and saves nothing; a page missing objs or fromId leaves everything
	 * unchanged and returns false.
	 */
	public boolean parseList(JSONObject jsonObject) {
	    boolean result = false;
	    if ((jsonObject != null) && !jsonObject.isNull("objs") && !jsonObject.isNull("fromId")) {
	        try {
	            JSONArray objs = jsonObject.getJSONArray("objs");
                final int mCount = objs.length();
                if (this.items == null) {
                    this.items = new ArrayList<WCClubEventBlacklistItem>(mCount);
                }
                if (this.isForceRefreshFirstPage) {
                	this.items.clear();
                }
                // Parsing into a temporary list means that a bad item adds none of the page and
                // leaves fromId as it was.
                List<WCClubEventBlacklistItem> parsedItems = new ArrayList<WCClubEventBlacklistItem>(mCount);
                for (int i = 0; i < mCount; i++) {
                    JSONObject curJsonObj = objs.getJSONObject(i);
                    parsedItems.add(WCClubEventBlacklistItemParser.parseItem(curJsonObj));
                }
                this.items.addAll(parsedItems);
                
                setFromId(jsonObject.getInt("fromId"));
                setLastUpdateDate(new Date());
                result = true;
	        }catch (JSONException e) {
	            
	        }
	    }
	    
	    return result;
	}
    
	/**
	 * Removes only the first item whose idd equals userId; with no match, the list is unchanged.
	 */
	public void deleteABlacklistUserItem(int userId) {
		for (WCClubEventBlacklistItem forumItem : items) {
			
			if (forumItem.getIdd() == userId) {
				items.remove(forumItem);
				// Leaving the loop right after remove avoids the ConcurrentModificationException
				// that the for-each iterator would throw on its next step.
				break;
			}
		}
	}
	
	private void resetFromCache() {
        if (this.items == null) {
            this.items = new ArrayList<WCClubEventBlacklistItem>();
        }
        this.items.clear();
        isForceRefreshFirstPage = false;
    }
}

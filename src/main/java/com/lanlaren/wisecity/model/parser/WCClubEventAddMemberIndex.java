/*
 * Keeps a paged list of member items for one type, clubOrEvent and objectId, restored from a
 * per-user cache file when constructed and extended one JSON page at a time by parseList. fromId
 * is the paging cursor from the server, and hasMoreData reports true while it is positive. Each
 * successful parse stamps lastUpdateDate and rewrites the whole object to the cache on a
 * background thread.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCClubEventAddMemberItem;
import com.lanlaren.wisecity.model.item.WCClubEventAddMemberItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCClubEventAddMemberIndex implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private Date lastUpdateDate;
    private List<WCClubEventAddMemberItem> items;
    private int fromId;
    
    public int type;
	public int clubOrEvent;
    public int objectId;       // 传入objectId表示社团Id或者活动Id
    
    
    public boolean isFromNetSuccess = false;
    /**
     * When true, parseList drops the current items before adding a page; parseList never clears
     * the flag, and only resetFromCache sets it back to false.
     */
    public boolean isForceRefreshFirstPage;
    
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }
    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
    public List<WCClubEventAddMemberItem> getItems() {
        return items;
    }
    public void setItems(List<WCClubEventAddMemberItem> items) {
        this.items = items;
    }
    public int getFromId() {
        return fromId;
    }
    public void setFromId(int fromId) {
        this.fromId = fromId;
    }
    /**
     * Example: fromId 40 gives true, and 0 or a negative value gives false.
     */
    public boolean hasMoreData() {
        return this.fromId > 0;
    }
    
	public WCClubEventAddMemberIndex(int type_, int clubOrEvent_,
			int objectId_) {
		super();
		this.type = type_;
		this.clubOrEvent = clubOrEvent_;
		this.objectId = objectId_;
		// Runs after the key fields are assigned because cachePath builds the file name from them.
		resetFromCache();
	}
	
	/**
	 * Synchronized so that the background cache write, which locks the same object, waits until
	 * this call has finished changing the list.
	 */
	public synchronized boolean parseList(JSONObject jsonObject) {
	    boolean result = false;
	    // Both keys must be present and non-null; otherwise nothing changes and false is returned.
	    if ((jsonObject != null) && !jsonObject.isNull("objs") && !jsonObject.isNull("fromId")) {
	        try {
	            JSONArray objs = jsonObject.getJSONArray("objs");
                final int mCount = objs.length();
                if (this.items == null) {
                    this.items = new ArrayList<WCClubEventAddMemberItem>(mCount);
                }
                if (this.isForceRefreshFirstPage) {
                	this.items.clear();
                }
                // The page is built in a separate list so that it is added all at once, and only
                // after every item has parsed.
                List<WCClubEventAddMemberItem> parsedItems = new ArrayList<WCClubEventAddMemberItem>(mCount);
                for (int i = 0; i < mCount; i++) {
                    JSONObject curJsonObj = objs.getJSONObject(i);
                    parsedItems.add(WCClubEventAddMemberItemParser.parseItem(curJsonObj));
                }
                this.items.addAll(parsedItems);
                
                // A JSONException partway through adds none of the page, keeps the old fromId and
                // returns false.
                setFromId(jsonObject.getInt("fromId"));
                setLastUpdateDate(new Date());
                saveToCache(this);
                result = true;
	        }catch (JSONException e) {
	            
	        }
	    }
	    
	    return result;
	}
    
	private void resetFromCache() {
        if (this.items == null) {
            this.items = new ArrayList<WCClubEventAddMemberItem>();
        }
        this.items.clear();
        WCClubEventAddMemberIndex tmp = readFromCache();
        // A cached copy is used only if it has both an update date and an item list; otherwise the
        // index starts empty with fromId 0.
        if ((tmp != null) && (tmp.getLastUpdateDate() != null) && (tmp.getItems() != null)) {
            setLastUpdateDate(tmp.getLastUpdateDate());
            setFromId(tmp.getFromId());
            this.items.addAll(tmp.getItems());
        }
        isForceRefreshFirstPage = false;
    }
	
	private String cachePath() {
        String path = FilePathUtil.getCachePathForCurrentUser("clubeventmembers_" + this.type + "_" + this.clubOrEvent + "_" + this.objectId + ".info");
        return path;
    }

    private WCClubEventAddMemberIndex readFromCache() {
        WCClubEventAddMemberIndex result = null;
        // A missing, unreadable or wrongly typed cache file yields null rather than an exception.
        try {
            result = (WCClubEventAddMemberIndex) FileHandler.readObjectFromPath(cachePath());
        } catch (Exception e) {
            
        }
        
        return result;
    }

    private void saveToCache(final WCClubEventAddMemberIndex iObject) {
    	
		if (iObject != null) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// cachePath is evaluated here on the writer thread, after the lock is taken.
					synchronized (iObject) {
						FileHandler.writeObjectToFilePath(iObject, cachePath());
					}
				}
			}).start();			
		}
    }
}

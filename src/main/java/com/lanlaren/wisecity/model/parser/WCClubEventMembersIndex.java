/*
 * Keeps a duplicate-free, paged member list for one club or event, restored from a per-user cache
 * on construction. parseList extends it from JSON pages that carry objs and curPage, and
 * optionally memberCount. Items are matched by their idd value, so a member already in the list is
 * not added again. Saves go through one shared single-thread executor, and each writes a copy of
 * the index taken on the calling thread. Writes therefore run one at a time in the order they were
 * requested, and the state from the last request ends up in the file.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCClubEventMemberItem;
import com.lanlaren.wisecity.model.item.WCClubEventMemberItemParser;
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

public class WCClubEventMembersIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances; its single worker thread keeps file writes in order.
     */
    private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
    
    private Date lastUpdateDate;
    private List<WCClubEventMemberItem> items;
    /**
     * Total reported by the server; it keeps its previous or cached value when a page omits it.
     */
    private int memberCount;
    private int curPage;
    
	public int clubOrEvent;
    public int objectId;       // 传入objectId表示社团Id或者活动Id

    
    public boolean isFromNetSuccess = false;
    public boolean isForceRefreshFirstPage;
    
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }
    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
    public int getMemberCount() {
		return memberCount;
	}
	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}
	public List<WCClubEventMemberItem> getItems() {
        return items;
    }
    public void setItems(List<WCClubEventMemberItem> items) {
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
    
	public WCClubEventMembersIndex(int clubOrEvent_, int objectId_) {
		super();
		this.clubOrEvent = clubOrEvent_;
		this.objectId = objectId_;
		resetFromCache();
	}

	/**
	 * Copies fields for a cache snapshot. The list is a new ArrayList holding the same item
	 * objects, so later adds or removes on the original do not reach a pending write.
	 */
	private WCClubEventMembersIndex(WCClubEventMembersIndex source) {
		super();
		this.clubOrEvent = source.clubOrEvent;
		this.objectId = source.objectId;
		this.lastUpdateDate = source.lastUpdateDate;
		this.memberCount = source.memberCount;
		this.curPage = source.curPage;
		this.items = (source.items == null) ? null : new ArrayList<WCClubEventMemberItem>(source.items);
		this.isFromNetSuccess = source.isFromNetSuccess;
		this.isForceRefreshFirstPage = source.isForceRefreshFirstPage;
	}
	
	public void deleteAMemberItem(int memberItemIdd) {
		// Stops after the first match. The break keeps the for-each iterator from failing after
		// remove, and the cache is rewritten only when something was removed.
		for (WCClubEventMemberItem memberItem : items) {
			
			if (memberItem.getIdd() == memberItemIdd) {
				items.remove(memberItem);
				saveToCache(this);
				break;
			}
			
		}
	}
	
	public boolean parseList(JSONObject jsonObject) {
	    boolean result = false;
	    if ((jsonObject != null) && !jsonObject.isNull("objs") && !jsonObject.isNull("curPage")) {
	        try {
	            JSONArray objs = jsonObject.getJSONArray("objs");
                final int mCount = objs.length();
                if (this.items == null) {
                    this.items = new ArrayList<WCClubEventMemberItem>(mCount);
                }
                if (this.isForceRefreshFirstPage) {
                	this.items.clear();
                }
                // Duplicate check example: with items holding idd 5, a page with idd 5 and 7 adds
                // only 7. Items added earlier in the same page are checked too, and an object
                // without idd is never treated as a duplicate.
                for (int i = 0; i < mCount; i++) {
                    JSONObject curJsonObj = objs.getJSONObject(i);
                    
                    boolean thisIddHasExisted = false;
                    for (int j = 0; (thisIddHasExisted == false) && (j < items.size()); j++) {
                    	WCClubEventMemberItem curItem = items.get(j);
                    	if (!curJsonObj.isNull("idd") && (curJsonObj.getInt("idd") == curItem.getIdd())) {
                    		thisIddHasExisted = true;
                    	}
                    }
                    if (thisIddHasExisted == false) {
                        // Items are added one by one, so a JSONException later in the page leaves
                        // the earlier ones in the list while curPage, the date and the cache stay
                        // unchanged.
                        this.items.add(WCClubEventMemberItemParser.parseItem(curJsonObj));
                    }
                }
                if (!jsonObject.isNull("memberCount")) {
                	setMemberCount(jsonObject.getInt("memberCount"));
                }
                setCurPage(jsonObject.getInt("curPage"));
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
            this.items = new ArrayList<WCClubEventMemberItem>();
        }
        this.items.clear();
        WCClubEventMembersIndex tmp = readFromCache();
        // Only lastUpdateDate is required; curPage and memberCount are restored even when the
        // cached item list is null.
        if ((tmp != null) && (tmp.getLastUpdateDate() != null)) {
            setLastUpdateDate(tmp.getLastUpdateDate());
            setCurPage(tmp.getCurPage());
            setMemberCount(tmp.memberCount);
            if (tmp.getItems() != null) {
                this.items.addAll(tmp.getItems());
            }
        }
        isForceRefreshFirstPage = false;
    }
	
    /**
     * Lets callers persist changes they made to the list returned by getItems.
     */
    public void forceSaveToCache() {
    	saveToCache(this);
    }
    
	private String cachePath() {
        String path = FilePathUtil.getCachePathForCurrentUser("clubeventmembers_" + this.clubOrEvent + "_" + this.objectId + ".info");
        return path;
    }

    private WCClubEventMembersIndex readFromCache() {
        WCClubEventMembersIndex result = null;
        try {
            result = (WCClubEventMembersIndex) FileHandler.readObjectFromPath(cachePath());
        } catch (Exception e) {
            
        }
        
        return result;
    }

    private void saveToCache(final WCClubEventMembersIndex iObject) {
    	
		if (iObject != null) {
			// The snapshot and path are taken now so that the queued write does not race with
			// later changes to this object.
			final WCClubEventMembersIndex snapshot = new WCClubEventMembersIndex(iObject);
			final String path = cachePath();
			CACHE_WRITER.execute(new Runnable() {
				
				@Override
				public void run() {
					FileHandler.writeObjectToFilePath(snapshot, path);					
				}
			});			
		}
    }
}

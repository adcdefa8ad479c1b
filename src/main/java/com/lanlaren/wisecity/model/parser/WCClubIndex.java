/*
 * Keeps a duplicate-free, paged list of clubs for the current region, restored on construction
 * from a cache file that is shared rather than per user. parseList extends it from JSON pages with
 * objs and curPage. curPage is the paging cursor, and hasMoreData is true while it is positive.
 * parseList and deleteAClubItem are synchronized on the index, and the cache write also locks it,
 * so a save started inside either method waits until that method returns before writing.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCClubItemParser;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCClubIndex implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private Date lastUpdateDate;
    private List<WCClubItem> items;
    private int curPage;
    
    
    public boolean isFromNetSuccess = false;
    public boolean isForceRefreshFirstPage;
    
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
        return this.curPage > 0;
    }
    
	public WCClubIndex() {
		super();
		resetFromCache();
	}
	
	/**
	 * Removes the first club with the given idd and saves. The break is required because the
	 * for-each iterator would throw after a removal, and with no match nothing is saved.
	 */
	public synchronized void deleteAClubItem(int clubItemIdd) {
		for (WCClubItem clubItem : items) {
			
			if (clubItem.getIdd() == clubItemIdd) {
				items.remove(clubItem);
				saveToCache(this);
				break;
			}
			
		}
	}

	/**
	 * A page without objs or curPage returns false and changes nothing.
	 */
	public synchronized boolean parseList(JSONObject jsonObject) {
	    boolean result = false;
	    if ((jsonObject != null) && !jsonObject.isNull("objs") && !jsonObject.isNull("curPage")) {
	        try {
	            JSONArray objs = jsonObject.getJSONArray("objs");
                final int mCount = objs.length();
                if (this.items == null) {
                    this.items = new ArrayList<WCClubItem>(mCount);
                }
                if (this.isForceRefreshFirstPage) {
                	this.items.clear();
                }
                for (int i = 0; i < mCount; i++) {
                    JSONObject curJsonObj = objs.getJSONObject(i);
                    
                    boolean thisIddHasExisted = false;
                    // Example: with clubs 3 and 9 held, a page of 9 and 12 adds only 12; a JSON
                    // object without idd is always added.
                    for (int j = 0; (thisIddHasExisted == false) && (j < items.size()); j++) {
                    	WCClubItem curItem = items.get(j);
                    	if (!curJsonObj.isNull("idd") && (curJsonObj.getInt("idd") == curItem.getIdd())) {
                    		thisIddHasExisted = true;
                    	}
                    }
                    if (thisIddHasExisted == false) {
                        this.items.add(WCClubItemParser.parseItem(curJsonObj));
                    }
                    
                }
                // Reached only if every item parsed; a JSONException above keeps the items added
                // so far but leaves curPage, the date and the cache untouched.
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
            this.items = new ArrayList<WCClubItem>();
        }
        this.items.clear();
        WCClubIndex tmp = readFromCache();
        // The cached copy is ignored unless it has both a date and a list, which leaves curPage at
        // 0 and hasMoreData false.
        if ((tmp != null) && (tmp.getLastUpdateDate() != null) && (tmp.getItems() != null)) {
            setLastUpdateDate(tmp.getLastUpdateDate());
            setCurPage(tmp.getCurPage());
            this.items.addAll(tmp.getItems());
        }
        isForceRefreshFirstPage = false;
    }
	
	private String cachePath() {
        // The region id is read when this runs, so a save after a region change goes to that
        // region's file; when there is no current region, the id is 0.
        String path = FilePathUtil.getCachePathForCommon("clubs_" + (WCRegion.instance().getCurrentRegionItem() == null ? 0 : WCRegion.instance().getCurrentRegionItem().getIdd()) + ".info");
        return path;
    }

    private WCClubIndex readFromCache() {
        WCClubIndex result = null;
        try {
            result = (WCClubIndex) FileHandler.readObjectFromPath(cachePath());
        } catch (Exception e) {
            
        }
        
        return result;
    }

    private void saveToCache(final WCClubIndex iObject) {
    	
		if (iObject != null) {
			final String path = cachePath();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The path is computed on the calling thread before the write starts.
					synchronized (iObject) {
						FileHandler.writeObjectToFilePath(iObject, path);
					}
				}
			}).start();			
		}
    }
}

/*
 * Caches one forum post list, keyed either by club and event or by type, category, main post and
 * reply target, and also by the current region. Both public constructors set the key fields and
 * load the matching cache; the reset methods change part of the key and reload. parseList adds the
 * optional main post mf, then the page's posts with duplicate idd values skipped, stores curPage
 * and saves. A save copies the index and computes the path on the caller's thread, then writes on
 * one shared worker thread in request order.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCForumItemParser;
import com.lanlaren.wisecity.model.item.WCRegion;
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

public class WCForumMainIndex implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
	
	private Date lastUpdateDate;
	private List<WCForumItem> items;
	private int curPage;
	
	public boolean isFromNetSuccess=false;
	public boolean isForceRefreshFirstPage;
	
	public int clubId;
	public int eventId;
	public int type;
	public int categoryId;
	public int mainId;
	public int replyToId;
	/**
	 * Main post from the last page that carried mf, or from the cache.
	 */
	public WCForumItem mainForumItem;
	
	/**
	 * Club and event form the key; type, category, main and reply fields are set to zero.
	 */
	public WCForumMainIndex(int clubId_,int eventId_){
		super();
		clubId=clubId_;
		eventId=eventId_;
		
		type = 0;
		categoryId = 0;
		mainId = 0;
		replyToId = 0;
		
		this.resetFromCache();
	}
	/**
	 * clubId and eventId stay at their default of zero here.
	 */
	public WCForumMainIndex(int type_,int categoryId_,int mainId_,int replyToId_){
		super();
		type = type_;
		categoryId = categoryId_;
		mainId = mainId_;
		replyToId = replyToId_;
		
		this.resetFromCache();
	}
	
	/**
	 * Copy for saving; items is a fresh list, while mainForumItem and the posts inside stay shared
	 * with the source.
	 */
	private WCForumMainIndex(WCForumMainIndex source){
		super();
		clubId=source.clubId;
		eventId=source.eventId;
		type=source.type;
		categoryId=source.categoryId;
		mainId=source.mainId;
		replyToId=source.replyToId;
		mainForumItem=source.mainForumItem;
		lastUpdateDate=source.lastUpdateDate;
		curPage=source.curPage;
		isFromNetSuccess=source.isFromNetSuccess;
		isForceRefreshFirstPage=source.isForceRefreshFirstPage;
		items=source.items==null?null:new ArrayList<WCForumItem>(source.items);
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	public List<WCForumItem> getItems() {
		return items;
	}
	public void setItems(List<WCForumItem> items) {
		this.items = items;
	}
	public int getCurPage() {
		return curPage;
	}
	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	
	public boolean hasMoreData(){
		if(this.curPage>0){
			return true;
		}
		return false;
	}

	/**
	 * Removes the first matching post and saves; the break right after remove avoids continuing
	 * the for-each over the changed list, which would throw ConcurrentModificationException.
	 */
	public void deleteAForumItem(int forumItemIdd){
		for (WCForumItem forumItem : this.items) {
			if(forumItem.getIdd()==forumItemIdd){
				this.items.remove(forumItem);
				saveToCache(this);
				break;
			}
		}
	}
	
	public boolean parseList(JSONObject jsonObject){
		if(jsonObject==null || jsonObject.isNull("objs") || jsonObject.isNull("curPage")){
			return false;
		}
		
		boolean shouldForceAddMainForum=false;
		
		try {
			if (!jsonObject.isNull("mf")) {
				this.mainForumItem = WCForumItemParser.parseItem(jsonObject.getJSONObject("mf"));
				shouldForceAddMainForum=true;
			}
			
			JSONArray objs=jsonObject.getJSONArray("objs");
			int mCount=objs.length();
			if(this.items==null){
				this.items=new ArrayList<WCForumItem>(mCount);
			}
			if(this.isForceRefreshFirstPage){
				this.items.clear();
			}
			// The main post is added before the page's posts, so the scan below skips a post whose
			// idd equals that of mf.
			if (shouldForceAddMainForum) {
				this.items.add(this.mainForumItem);
			}
			WCForumItem curItem;
			boolean thisIddHasExisted;
			JSONObject curJsonObj;
			for (int i = 0; i < mCount; i++) {
				curJsonObj=objs.getJSONObject(i);
				// skip entries whose idd is already in the list
				thisIddHasExisted=false;
				// Linear scan over all current items, including those just added from this page;
				// an entry without idd is never a duplicate.
				for (int j = 0; !thisIddHasExisted && j < this.items.size(); j++) {
					curItem=this.items.get(j);
					if(!curJsonObj.isNull("idd") && curJsonObj.getInt("idd")==curItem.getIdd()){
						thisIddHasExisted=true;
					}
				}
				if(!thisIddHasExisted){
					this.items.add(WCForumItemParser.parseItem(curJsonObj));
				}
			}
			
			// Example: curPage 0 in the response makes hasMoreData false.
			this.setCurPage(jsonObject.getInt("curPage"));
			this.setLastUpdateDate(new Date());
			saveToCache(this);
			return true;
		} catch (JSONException e) {
		}
		
		return false;
	}
	
	/**
	 * Switching key reloads that key's cache. With no cache, curPage and the date are cleared and
	 * mainForumItem keeps its old value.
	 */
	public void resetWithCategory(int categoryId_){
		this.categoryId=categoryId_;
		
		this.resetFromCache();
	}
	
	/**
	 * Changes type and main post, then loads that key's cache; categoryId, replyToId, clubId and
	 * eventId stay as they were.
	 */
	public void resetWithIndexTypeAndForumMainId(int indexType_,int forumMainId_){
		this.type=indexType_;
		this.mainId=forumMainId_;
		
		this.resetFromCache();
	}
	
	private void resetFromCache(){
		if(this.items==null){
			this.items=new ArrayList<WCForumItem>();
		}
		this.items.clear();
		
		WCForumMainIndex tmp=this.readFromCache();
		// A cache counts only with both a date and an item list; otherwise curPage 0 keeps
		// hasMoreData false until a page is parsed.
		if(tmp!=null && tmp.getLastUpdateDate()!=null && tmp.getItems()!=null){
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setCurPage(tmp.getCurPage());
			this.items.addAll(tmp.getItems());
			this.mainForumItem=tmp.mainForumItem;
		}else{
			this.setLastUpdateDate(null);
			this.setCurPage(0);
		}
		
		this.isForceRefreshFirstPage=false;
	}
	
	private String cachePath(){
		// Example: type 1, categoryId 2, other key fields 0 and region 7 give
		// forums1_2_0_0_0_0_7.info. The region is read at call time, so switching region points
		// the same key at another file; with no current region 0 is used.
		int curRegionId=0;
		
		if(WCRegion.instance().getCurrentRegionItem()!=null){
			curRegionId=WCRegion.instance().getCurrentRegionItem().getIdd();
		}
		
		return FilePathUtil.getCachePathForCommon("forums" + this.type + "_" + this.categoryId + "_" + this.mainId + "_" + this.replyToId + "_" + this.clubId + "_" + this.eventId + "_" + curRegionId + ".info");
	}
	private WCForumMainIndex readFromCache(){
		WCForumMainIndex result=null;
		// Any failure yields null, which resetFromCache treats as no cache.
		try {
			result=(WCForumMainIndex)FileHandler.readObjectFromPath(this.cachePath());
		} catch (Exception e) {
			
		}
		return result;
	}
	private void saveToCache(final WCForumMainIndex iObject){
		if(iObject==null){
			return;
		}
		// cachePath and the copy are taken on the calling thread, so the region and the data
		// written are those current when the save was requested.
		final String path = cachePath();
		final WCForumMainIndex copy = new WCForumMainIndex(iObject);
		CACHE_WRITER.execute(new Runnable() {
            public void run() {
                FileHandler.writeObjectToFilePath(copy, path);
            }
        });
	}
}

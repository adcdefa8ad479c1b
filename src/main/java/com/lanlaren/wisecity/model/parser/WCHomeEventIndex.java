/*
 * Keeps the home screen's event list, paged by curPage, together with a list of hot clubs, cached
 * in a file keyed by the current region. parseList replaces the hot clubs when the "hc" array is
 * non-empty. It then appends events from "objs", skipping any whose idd is already held, sets
 * curPage and the date, and starts a thread to write the cache. parseList is synchronized and the
 * writer thread locks the same instance, so a write never runs while a parse is under way on this
 * object. The constructor loads the cache for the region that is current at that moment.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCClubItemParser;
import com.lanlaren.wisecity.model.item.WCEventItem;
import com.lanlaren.wisecity.model.item.WCEventItemParser;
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

public class WCHomeEventIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/** 上次更新时间 **/
	private Date	lastUpdateDate;
	/** 取条目数据来自缓存或网络 **/
	public boolean isFromNetSuccess = false;
	/** 该页数据是刷新的第一页数据 (由LoadMore触发的抓取的数据为false) **/
	public boolean isForceRefreshFirstPage;
	/** 以页分页 **/
	private int curPage;
	/** 一条条数据 **/
	private List<WCEventItem> items;
	/** 热门乐群 **/
	private List<WCClubItem> hotClubs;
	
	public WCHomeEventIndex(){
		resetFromCache();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCClubItem> getHotClubs() {
		return hotClubs;
	}

	public void setHotClubs(List<WCClubItem> hotClubs) {
		this.hotClubs = hotClubs;
	}

	public List<WCEventItem> getItems() {
		return items;
	}

	public void setItems(List<WCEventItem> items) {
		this.items = items;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	
	public boolean hasMoreData(){
		return this.curPage > 0;
	}
	
	/**
	 * Requires non-null "objs" and "curPage" fields. A JSONException midway returns false, but hot
	 * clubs already replaced and events already appended stay in place, and curPage is left
	 * unchanged.
	 */
	public synchronized boolean parseList(JSONObject jsonObject){
		boolean success = false;
		if (jsonObject != null &&
				(!jsonObject.isNull("objs")) && (!jsonObject.isNull("curPage"))) {
			try {
				JSONArray objs;
				int mCount;
				
				// 热门乐群
				if (!jsonObject.isNull("hc")) {
					objs = jsonObject.getJSONArray("hc");
					mCount = objs.length();

					if (hotClubs == null) {
						hotClubs = new ArrayList<WCClubItem>(mCount);
					}

					// An empty "hc" array leaves the previous clubs in place instead of clearing
					// them. Only a non-empty array replaces them.
					if (mCount > 0) {
						this.hotClubs.clear();
						for (int i = 0; i < mCount; i++) {
							JSONObject curJsonObj = objs.getJSONObject(i);
							hotClubs.add(WCClubItemParser.parseItem(curJsonObj));
						}
					}
				}
				
				// 活动条目
				objs = jsonObject.getJSONArray("objs");
				mCount = objs.length();
				if(items == null){
					items = new ArrayList<WCEventItem>(mCount);
				}
				
				// 标志该页是刷新时抓取的首页数据,需要清空数据
				if (isForceRefreshFirstPage) {
					this.items.clear();
				}

				// Each incoming object is checked against every held item, including those added
				// earlier in this same page. If items 5 and 6 are held and the page brings 6 and
				// 7, only 7 is added, giving 5, 6, 7. An object without "idd" never matches and is
				// always added.
				for (int i = 0; i < mCount; i++) {
					// 有可能是重复的 items! 比如重复刷新首页才此现象
					JSONObject curJsonObj = objs.getJSONObject(i);
					boolean thisIddHasExisted = false;
					for (int j = 0; thisIddHasExisted == false
							&& j < this.items.size(); j++) {
						WCEventItem curItem = this.items.get(j);
						if (!curJsonObj.isNull("idd")
								&& curJsonObj.getInt("idd") == curItem
										.getIdd()) {
							thisIddHasExisted = true;
						}
					}

					if (!thisIddHasExisted) {
						items.add(WCEventItemParser.parseItem(curJsonObj));
					}
				}
				
				// The curPage value comes from the response. A value of 0 or less makes
				// hasMoreData false.
				setCurPage(jsonObject.getInt("curPage"));
				setLastUpdateDate(new Date());
				
				saveToCache(this);
				
				success = true;
			} catch (JSONException e) {
			}
		}
		return success;
	}
	
	/* -------------------------- 缓存 -------------------------- */
	
	/* 重置 */
	private void resetFromCache(){
		// Both lists are emptied first. Restoring needs only a cached date, and each list is then
		// filled only if the cached copy has it.
		if (items == null) {
			items = new ArrayList<WCEventItem>();
		}
		items.clear(); // 每次清空 items
		
		// 热门楽群
		if (hotClubs == null) {
			hotClubs = new ArrayList<WCClubItem>();
		}
		hotClubs.clear(); // 每次清空 hotClubs
		
		WCHomeEventIndex tmp = readFromCache();
		if (tmp !=null && tmp.getLastUpdateDate() != null) {
			setLastUpdateDate(tmp.getLastUpdateDate());
			setCurPage(tmp.getCurPage());
			
			if (tmp.getItems() != null) {
				items.addAll(tmp.getItems());
			}
			if (tmp.getHotClubs() != null) {
				hotClubs.addAll(tmp.getHotClubs());	
			}
		}
		
		isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		// With no current region the id falls back to 0. Region 3, for example, gives
		// homeevents_3.info under the common cache path.
		int regionId = WCRegion.instance().getCurrentRegionItem() == null ? 0 : WCRegion.instance().getCurrentRegionItem().getIdd();
		return FilePathUtil.getCachePathForCommon("homeevents_"+regionId+".info");
	}
	
	private WCHomeEventIndex readFromCache(){
		WCHomeEventIndex result = null;
		try {
			// Any exception, including a failed cast, yields null, so the constructor starts
			// empty.
			result = (WCHomeEventIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
		}
		return result;
	}
	
	private void saveToCache(final WCHomeEventIndex index){
		if (index != null) {
			// cachePath() is evaluated here, so it uses the region current when saveToCache was
			// called, not at write time.
			final String path = cachePath();
			// Each save starts its own thread, so writes from separate saves have no fixed order
			// between them. The live object is written, not a copy, while holding its lock.
			new Thread(new Runnable() {
				public void run() {
					synchronized (index) {
						FileHandler.writeObjectToFilePath(index, path);
					}
				}
			}).start();
		}
	}
}

/*
 * Keeps one shop's item list, paged by curPage and cached in a file named after shopId. parseList
 * appends items from "objs", skipping any whose idd is already held, then sets curPage and the
 * date and starts a thread to write the cache. The writer thread locks this instance, as parseList
 * does, so serialization and parsing on it never overlap. forceSaveToCache lets callers store the
 * list after changing it outside parseList.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCItemItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCItemIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/** 上次更新时间 **/
	private Date	lastUpdateDate;
	/** 取items数据来自缓存或网络 **/
	public boolean isFromNetSuccess = false;
	/** 该页数据是刷新的第一页数据 (由LoadMore触发的抓取的数据为false) **/
	public boolean isForceRefreshFirstPage;
	
	/** 以页分页 **/
	private int curPage;
	/** 一条条item数据 **/
	private List<WCItemItem> items;
	/** 标识是哪个店铺的数据 **/
	public int shopId;
	
	public WCItemIndex(int shopId){
		this.shopId = shopId;
		
		resetFromCache();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCItemItem> getItems() {
		return items;
	}

	public void setItems(List<WCItemItem> items) {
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
	
	// 在后台线程中把当前数据写入缓存
	public void forceSaveToCache(){
		// The getters and setters never save on their own, so changes made through them reach the
		// cache only by this call or a later parseList.
		saveToCache(this);
	}
	
	/**
	 * Returns false when the object is null, "objs" or "curPage" is null, or a JSONException
	 * occurs. Items appended before the exception stay in the list, and curPage is unchanged.
	 */
	public synchronized boolean parseList(JSONObject jsonObject){
		boolean success = false;
		if (jsonObject != null &&
				(!jsonObject.isNull("objs")) && (!jsonObject.isNull("curPage"))) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				
				if(items == null){
					items = new ArrayList<WCItemItem>(mCount);
				}
				
				// 标志该页是刷新时抓取的首页数据,需要清空数据
				if (isForceRefreshFirstPage) {
					this.items.clear();
				}
				
				// For example, if idd 1 and 2 are held and a page brings 2, 3 and 3, the result is
				// 1, 2, 3. The second 3 matches the one just added.
				for (int i = 0; i < mCount; i++) {
					// 有可能是重复的 items! 比如重复刷新首页才此现象
					JSONObject curJsonObj = objs.getJSONObject(i);
					boolean thisIddHasExisted = false;
					for (int j = 0; thisIddHasExisted == false
							&& j < this.items.size(); j++) {
						WCItemItem curItem = this.items.get(j);
						if (!curJsonObj.isNull("idd")
								&& curJsonObj.getInt("idd") == curItem
										.getIdd()) {
							thisIddHasExisted = true;
						}
					}

					if (!thisIddHasExisted) {
						items.add(WCItemItemParser.parseItem(curJsonObj));
					}
				}
				
				// Any value of 0 or less from the response makes hasMoreData false.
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
	private void resetFromCache(){
		// The cache is restored only when it has both a date and items. Otherwise the list is
		// empty and curPage is 0.
		if (items == null) {
			items = new ArrayList<WCItemItem>();
		}
		items.clear();
		
		WCItemIndex tmp = readFromCache();
		if (tmp !=null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			setLastUpdateDate(tmp.getLastUpdateDate());
			setCurPage(tmp.getCurPage());
			items.addAll(tmp.getItems());	
		}
		
		isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		// shopId 12, for example, gives items_12.info under the common cache path.
		return FilePathUtil.getCachePathForCommon("items_"+this.shopId+".info");
	}
	
	private WCItemIndex readFromCache(){
		WCItemIndex result = null;
		try {
			// Any read or cast failure leaves result null.
			result = (WCItemIndex) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
		}
		return result;
	}
	
	private void saveToCache(final WCItemIndex index){
		if (index != null) {
			new Thread(new Runnable() {
				public void run() {
					synchronized (index) {
						// cachePath runs inside the thread, so it reads shopId at write time, not
						// when the save was requested.
						FileHandler.writeObjectToFilePath(index, cachePath());
					}
				}
			}).start();
		}
	}
}

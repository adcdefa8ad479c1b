package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.model.item.WCYellowPageItemParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Yellow page search results for one keyword. They are held only in memory; nothing here reads or
 * writes a cache file.
 */
public class WCYellowPageSearchWithKeywordIndex implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public boolean isForceRefreshFirstPage;
	
	/**
	 * isFromNetSuccess if true means the index is newest.
	 * isFromNetSuccess if false means the index is from cache and may be not newest.
	 */
	public boolean isFromNetSuccess = false;
	
	public String keywordForSearch;
	
	public WCYellowPageSearchWithKeywordIndex(String keywordForSearch_) {
		resetWithKeywordForSearch(keywordForSearch_);
	}
	
	private Date lastUpdateDate;
	
	/**
	 * @return the last date that get items from http.
	 */
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	
	private List<WCYellowPageItem> items;
	
	/**
	 * items store all the data.
	 */
	public List<WCYellowPageItem> getItems() {
		return items;
	}

	public void setItems(List<WCYellowPageItem> items) {
		this.items = items;
	}
	
	/**
	 * curPage is returned from server in case of that server will do a pagination search for the huge data.
	 * curPage is current page that is for service. if curPage == 0, means it does not have data for next loading request.
	 */
	private int curPage;

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	
	public boolean hasMoreData() {
		// A curPage of 0 or below means there is no next page.
		return curPage > 0;
	}
	
	/**
	 * parseList parse the jsonObject to get list
	 * @param jsonObject json object, of course
	 * @return if has parsed successful, return true.
	 */
	public boolean parseList(JSONObject jsonObject) {
		boolean ret = false;
		if (jsonObject != null) {
			//avoid the invalid case, and at least have the two key the cell in.
			if (!jsonObject.isNull("objs") && !jsonObject.isNull("curPage")) {
				// Reached only when both keys exist with non-null values; isNull also treats a
				// missing key as null.
				try {
					JSONArray objs = jsonObject.getJSONArray("objs");
					int mCount = objs.length();
					if (items == null) {
						items = new ArrayList<WCYellowPageItem>(mCount);
					}
					
					// The flag stays set after this call, so each parse replaces the list until a
					// reset.
					if (isForceRefreshFirstPage) {
						items.clear();
					}
					
					// An entry whose idd is already in items, including ones added earlier in this
					// page, is skipped. Entries without idd are always added.
					for (int i = 0; i < mCount; i++) {
						JSONObject item = objs.getJSONObject(i);
						boolean thisIddHasExisted = false;
						for (int j = 0; !thisIddHasExisted && j < items.size(); j++) {
							WCYellowPageItem curItem = items.get(j);
							
							if (!item.isNull("idd")
									&& item.getInt("idd") == curItem
											.getIdd()) {
								thisIddHasExisted = true;
							}
						}
						
						if (!thisIddHasExisted) {
							items.add(WCYellowPageItemParser.parseItem(item));
						}
					}
					
					setCurPage(jsonObject.getInt("curPage"));
					setLastUpdateDate(new Date());
					
					// Returns false on a JSONException, though entries added before it remain.
					ret = true;
				} catch (JSONException e) {
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * resetWithKeywordForSearch reset current keywordForSearch and items that have store
	 * @param keywordForSearch_
	 */
	public void resetWithKeywordForSearch(String keywordForSearch_) {
		// A new keyword empties the current results and clears the force-refresh flag.
		keywordForSearch = keywordForSearch_;
		resetFromCache();
	}
	
	/**
	 * resetFromCache just clears the items; search results are not cached.
	 */
	private void resetFromCache() {
		if (items == null) {
			items = new ArrayList<WCYellowPageItem>();
		}
		// The list object is kept, so a list taken from getItems reflects the reset.
		items.clear();
		
		isForceRefreshFirstPage = false;
	}
}

/*
 * Holds paged order items in memory only, with no cache, and starts with an empty list. parseList
 * merges each JSON page into the list, skipping objects whose idd is already held, then stores
 * curPage and the time; hasMoreData reads that curPage. None of its methods take a lock.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.item.WCOrderItemParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCOrderDeliveryIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean isForceRefreshFirstPage;
	private Date lastUpdateDate;
	private int curPage;
	private List<WCOrderItem> items;
	
	public boolean isFromNetSuccess = false;
	
	public WCOrderDeliveryIndex() {
		// Fields start null, so this check and the clear just leave an empty list with curPage 0
		// and no date.
		if (items == null) {
			items = new ArrayList<WCOrderItem>();
		}
		items.clear();
		isForceRefreshFirstPage = false;
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCOrderItem> getItems() {
		return items;
	}

	public void setItems(List<WCOrderItem> items) {
		this.items = items;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	
	public boolean hasMoreData() {
		// True only while the last page reported a positive curPage; a reported 0 ends paging.
		return curPage > 0;
	}
	
	public boolean parseList(JSONObject jsonObject) {
		boolean success = false;
		if (jsonObject != null && !jsonObject.isNull("objs") && !jsonObject.isNull("curPage")) {
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				int mCount = objs.length();
				if (items == null) {
					items = new ArrayList<WCOrderItem>(mCount);
				}
				// With a forced refresh the page replaces the list, so removed orders disappear
				// instead of lingering.
				if (isForceRefreshFirstPage) {
					items.clear();
				}
				for (int i = 0; i < mCount; i++) {
					JSONObject curJsonObj = objs.getJSONObject(i);
					
					//check if the item has exist
					boolean thisIddHasExisted = false;
					// Compares against everything held, including items added earlier from this
					// same page. Example: held 3, page 3 and 4 gives items 3 and 4.
					for (int j = 0; !thisIddHasExisted && j < items.size(); j++) {
						WCOrderItem curItem = items.get(j);
						// An object with no idd never counts as a duplicate.
						if (!curJsonObj.isNull("idd") && curJsonObj.getInt("idd") == curItem.getIdd()) {
							thisIddHasExisted = true;
						}
					}
					
					//if no exist, then add it
					if (thisIddHasExisted == false) {
						items.add(WCOrderItemParser.parseItem(curJsonObj));
					}
				}
				// If curPage is not numeric, getInt throws after the merge, and false is returned
				// with the date unchanged.
				setCurPage(jsonObject.getInt("curPage"));
				setLastUpdateDate(new Date());
				
				success = true;
			} catch (JSONException e) {
				success = false;
			}
		}
		return success;
	}
}

/*
 * Holds a paged list of deal items for one kind, category and supply-or-demand filter, cached in a
 * file keyed by those values plus the current region. The constructor and
 * resetWithCategoryAndSupplyOrDemand reload the list from the matching file. parseList skips
 * entries whose idd is already held, picks a parser by dealKind, then stores curPage and the time
 * and saves. Saves copy the fields into a snapshot on the caller's thread and hand it to one
 * static single-thread executor. As a result, the file write never reads the live list, and writes
 * run in the order they were requested.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCDealCarpoolItem;
import com.lanlaren.wisecity.model.item.WCDealCarpoolItemParser;
import com.lanlaren.wisecity.model.item.WCDealHouseItemParser;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCDealJobItemParser;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsItemParser;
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

public class WCDealIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * One worker thread shared by every instance. Queued writes run one at a time, so the last
	 * save requested for a path is the one left on disk. Being static, it is not serialized with
	 * the object.
	 */
	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();

	public boolean isFromNetSuccess = false;
	
	private Date lastUpdateDate;
	public int dealKind;
	public int category;
	public int supplyOrDemand;
	private List<WCDealItem> items;
	/**
	 * Paging cursor from the server's "curPage". hasMoreData is true for any value above zero. It
	 * is reset to 0 when no cache exists for the current filter.
	 */
	private int curPage;
	
	public boolean isForceRefreshFirstPage;
	
	public WCDealIndex(int dealKind_, int category_, int supplyOrDemand_) {
		dealKind = dealKind_;
		
		resetWithCategoryAndSupplyOrDemand(category_, supplyOrDemand_);
	}
	
	/**
	 * Used only for snapshots. It skips resetFromCache, so making a snapshot reads no file.
	 */
	private WCDealIndex() {
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCDealItem> getItems() {
		return items;
	}

	public void setItems(List<WCDealItem> items) {
		this.items = items;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	public boolean hasMoreData() {
		return (this.curPage > 0);
	}
	
	/**
	 * Only the first item with a matching idd is removed, and the break stops the loop before the
	 * iterator sees the changed list. With no match, nothing is saved.
	 */
	public void deleteADealItem(int dealItemIdd) {
		for (WCDealItem dealItem : this.items) {
			if (dealItem.getIdd() == dealItemIdd) {
				this.items.remove(dealItem);
				saveToCache(this);
				
				break;
			}
		}
	}
	
	/**
	 * The matched item is cast to WCDealCarpoolItem, so the id must belong to a carpool entry or
	 * the cast throws ClassCastException. Only the first match is updated and saved.
	 */
	public void updateteADealCarpoolItemRemainingSeatNumber(int dealCarpoolItemId, int remainingSeatNumber) {
		for (WCDealItem dealItem : this.items) {
			if (dealItem.getIdd() == dealCarpoolItemId) {
				WCDealCarpoolItem dealCarpoolItem = (WCDealCarpoolItem)dealItem;
				dealCarpoolItem.setRemainingSeatNum(remainingSeatNumber);
				saveToCache(this);
				
				break;
			}
		}
	}

	public boolean parseList(JSONObject jsonObject) {
		boolean isSuccess = false;
		if (jsonObject != null) {
			if (jsonObject.isNull("objs") || jsonObject.isNull("curPage")) {
				return isSuccess;
			}
			
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				
				int mCount = objs.length();
				if (this.items == null) {
					this.items = new ArrayList<WCDealItem>(mCount);
				}
				
				if (this.isForceRefreshFirstPage) {
					this.items.clear();
				}
				
				for (int i = 0; i < mCount; i++) {
					JSONObject curJsonObj = objs.getJSONObject(i);
					
					// skip entries whose idd is already in the list
					boolean thisIddHasExisted = false;
					for (int j = 0; (!thisIddHasExisted && j < this.items.size()); j++) {
						WCDealItem curItem = this.items.get(j);
						
						// An entry without "idd" is never counted as a duplicate. Matching also
						// covers items added earlier in the same page. For example, with 7 and 9
						// held and a page of 9, 11, 11, only one 11 is added.
						if (!curJsonObj.isNull("idd") && 
							(curJsonObj.getInt("idd") == curItem.getIdd())) {
							thisIddHasExisted = true;
						}
					}
					
					if (!thisIddHasExisted) {
						// Only kinds 1, 2, 3 and 5 have parsers. For any other kind, entries are
						// dropped, yet curPage is still updated and true is returned.
						switch (dealKind) {
						case 1:
							this.items.add(WCDealUsedGoodsItemParser.parseItem(curJsonObj));
							break;
						case 2:
							this.items.add(WCDealHouseItemParser.parseItem(curJsonObj));
							break;
						case 3:
							this.items.add(WCDealJobItemParser.parseItem(curJsonObj));
							break;
						case 5:
							this.items.add(WCDealCarpoolItemParser.parseItem(curJsonObj));
							break;

						default:
							break;
						}
					}
				}

				this.setCurPage(jsonObject.getInt("curPage"));
				this.setLastUpdateDate(new Date());
				saveToCache(this);

				isSuccess = true;
			} catch (JSONException e) {
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * category and supplyOrDemand are part of the cache key, so they must be set before
	 * resetFromCache reads the file.
	 */
	public void resetWithCategoryAndSupplyOrDemand(int category_, int supplyOrDemand_) {
		category = category_;
		supplyOrDemand = supplyOrDemand_;
		
		resetFromCache();
	}
	
	private void resetFromCache() {
		if (this.items == null) {
			this.items = new ArrayList<WCDealItem>();
		}
		this.items.clear();
		
		WCDealIndex tmp = readFromCache();
		if (tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setCurPage(tmp.getCurPage());
			this.items.addAll(tmp.getItems());
		} else {
			this.setLastUpdateDate(null);
			this.setCurPage(0);
		}
		
		this.isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		// The region is read on every call, so a write uses the region current when the save
		// is requested. With no current region, the key uses 0.
		int curRegionIdd = (WCRegion.instance().getCurrentRegionItem() == null ? 0 : WCRegion.instance().getCurrentRegionItem().getIdd());

		// Example: dealKind 5, supplyOrDemand 1, category 2 and region 8 give deals5_1_2_8.info.
		return FilePathUtil.getCachePathForCommon("deals" + dealKind + "_" + supplyOrDemand + "_" + category + "_" + curRegionIdd + ".info");
	}
	
	private WCDealIndex readFromCache() {
		WCDealIndex result = null;
		
		try {
			
			// Any failure to read or cast the file yields null, which resetFromCache treats as a
			// cache miss.
			result = (WCDealIndex)FileHandler.readObjectFromPath(this.cachePath());
			
		} catch (Exception e) {
		}
		
		return result;
	}
	
	private void saveToCache(final WCDealIndex iObject) {
		if (iObject != null) {
			
			// The file is written on a background thread, so the caller returns before the write
			// finishes.
			final WCDealIndex snapshot = new WCDealIndex();
			snapshot.isFromNetSuccess = iObject.isFromNetSuccess;
			snapshot.lastUpdateDate = iObject.lastUpdateDate;
			snapshot.dealKind = iObject.dealKind;
			snapshot.category = iObject.category;
			snapshot.supplyOrDemand = iObject.supplyOrDemand;
			// A new list is made, so later adds and removes on items do not change what is
			// written. The item objects themselves are shared with the live list.
			snapshot.items = new ArrayList<WCDealItem>(iObject.items);
			snapshot.curPage = iObject.curPage;
			snapshot.isForceRefreshFirstPage = iObject.isForceRefreshFirstPage;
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

/*
 * Keeps the results of a keyword search for one deal kind as an in-memory paged list; it reads and
 * writes no file. resetWithKeywordForSearch stores the keyword and empties the list. parseList
 * then appends each server page, turning each JSON entry into an item with the parser chosen by
 * dealKind and skipping entries whose idd is already present. curPage holds the page value the
 * server returns and drives hasMoreData.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCDealCarpoolItemParser;
import com.lanlaren.wisecity.model.item.WCDealHouseItemParser;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCDealJobItemParser;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsItemParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCDealSearchWithKeywordIndex implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Date lastUpdateDate;
	private List<WCDealItem> items;
	/**
	 * Page value from the server's last response; hasMoreData treats any value above zero as a
	 * further page.
	 */
	private int curPage;
	
	public boolean isFromNetSuccess=false;
	public boolean isForceRefreshFirstPage;

	public int dealKind;		//1为二手;2为房屋;3为招聘;5为拼单
	/**
	 * Stored for callers; parseList does not read it.
	 */
	public String keywordForSearch;
	
	public WCDealSearchWithKeywordIndex(int dealKind_,String keywordForSearch_){
		super();
		dealKind=dealKind_;
		
		this.resetWithKeywordForSearch(keywordForSearch_);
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
	
	public boolean hasMoreData(){
		if(this.curPage>0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false with no change when the object is null or objs or curPage is null. Items go
	 * straight into the list, so a JSONException midway keeps the entries already added but leaves
	 * curPage and the date unchanged.
	 */
	public boolean parseList(JSONObject jsonObject){
		if(jsonObject==null || jsonObject.isNull("objs") || jsonObject.isNull("curPage")){
			return false;
		}
		
		try {
			JSONArray objs=jsonObject.getJSONArray("objs");
			int mCount=objs.length();
			if(this.items==null){
				this.items=new ArrayList<WCDealItem>(mCount);
			}
			if(this.isForceRefreshFirstPage){
				this.items.clear();
			}
			WCDealItem curItem;
			boolean thisIddHasExisted;
			JSONObject curJsonObj;
			for (int i = 0; i < mCount; i++) {
				curJsonObj=objs.getJSONObject(i);
				// skip entries whose idd is already in the list
				thisIddHasExisted=false;
				// Linear scan over all current items for each entry, including those added earlier
				// from the same page, so n entries against m items cost about n*m comparisons; an
				// entry without idd is never a duplicate.
				for (int j = 0; !thisIddHasExisted && j < this.items.size(); j++) {
					curItem=this.items.get(j);
					if(!curJsonObj.isNull("idd") && curJsonObj.getInt("idd")==curItem.getIdd()){
						thisIddHasExisted=true;
					}
				}
				if(!thisIddHasExisted){
					switch (this.dealKind) {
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
					// An unknown dealKind adds nothing, but curPage and the date are still
					// updated.
					default:
						break;
					}
				}
			}
			
			this.setCurPage(jsonObject.getInt("curPage"));
			this.setLastUpdateDate(new Date());
			return true;
		} catch (JSONException e) {
		}
		
		return false;
	}
	
	/**
	 * Clears the list so results for the old keyword do not mix with the new; curPage and
	 * lastUpdateDate keep their old values.
	 */
	public void resetWithKeywordForSearch(String keywordForSearch_){
		this.keywordForSearch=keywordForSearch_;
		
		this.resetFromCache();
	}
	
	private void resetFromCache(){
		if(this.items==null){
			this.items=new ArrayList<WCDealItem>();
		}
		this.items.clear();
		
		this.isForceRefreshFirstPage=false;
	}
}

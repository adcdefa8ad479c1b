/*
 * Holds a fixed list of ten yellow-page categories with ids 1 to 10 and maps between category id,
 * list position and title. One shared instance is created lazily and can be discarded, so the next
 * call rebuilds the default list.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WCYellowPageCategory implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/* 商家类型数据 */
	public WCYellowPageCategory() {
		// The field initializer has already created items before this body runs; ids are added in
		// ascending order, so a category's position equals its id minus one.
		items.add(new WCYellowPageCategoryItem(1, "餐饮美食"));
		items.add(new WCYellowPageCategoryItem(2, "休闲娱乐"));
		items.add(new WCYellowPageCategoryItem(3, "酒店旅游"));
		items.add(new WCYellowPageCategoryItem(4, "快递物流"));
		items.add(new WCYellowPageCategoryItem(5, "婚庆摄影"));
		items.add(new WCYellowPageCategoryItem(6, "装修建材"));
		items.add(new WCYellowPageCategoryItem(7, "维修回收"));
		items.add(new WCYellowPageCategoryItem(8, "商务服务"));
		items.add(new WCYellowPageCategoryItem(9, "本地单位"));
		items.add(new WCYellowPageCategoryItem(10, "其他"));
    }
	
	private List<WCYellowPageCategoryItem> items = new ArrayList<WCYellowPageCategoryItem>(10);
	
	public List<WCYellowPageCategoryItem> getItems() {
		return items;
	}

	public void setItems(List<WCYellowPageCategoryItem> items) {
		this.items = items;
	}

	/* singleton */
	private static WCYellowPageCategory mShopCategoryInstance;
	/**
	 * synchronized keeps two first-time callers from each building their own instance.
	 */
	public static synchronized WCYellowPageCategory instance() {
    	if (mShopCategoryInstance == null) {
    		mShopCategoryInstance = new WCYellowPageCategory();
    	}
    	return mShopCategoryInstance;
    }
	
	/**
	 * After a purge, the next instance() call rebuilds the ten defaults and drops any list set
	 * through setItems.
	 */
	public static synchronized void purgeInstance() {
        if (mShopCategoryInstance != null) {
            mShopCategoryInstance = null;
        }
    }
	
	public String getYellowPageCategoryTitleWithCategoryId(int categoryId_){
		for(WCYellowPageCategoryItem yellowPageCategoryItem : items){
			if(yellowPageCategoryItem.getIdd() == categoryId_){
				return yellowPageCategoryItem.getName();
			}
		}
		return "";
	}
	
	/**
	 * Linear scan by id: id 3 gives index 2. An unknown id also yields 0, the same index as the
	 * first category.
	 */
	public int getYellowPageCategoryIndex(int categoryId_){
		int index = 0;
		for(WCYellowPageCategoryItem yellowPageCategoryItem : items){
			if(yellowPageCategoryItem.getIdd() == categoryId_){
				return index;
			}
			index ++;
		}
		return 0;
	}

	/**
	 * An out-of-range index returns 0, an id that none of the default entries uses.
	 */
	public int getYellowPageCategoryId(int categoryIndex_){
		if(categoryIndex_ >= 0 && categoryIndex_ < items.size()){
			WCYellowPageCategoryItem yellowPageCategoryItem = items.get(categoryIndex_);
			return yellowPageCategoryItem.getIdd();
		}else{
			return 0;
		}
	}
}

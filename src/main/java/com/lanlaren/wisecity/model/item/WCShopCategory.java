/*
 * Holds a fixed table of ten shop categories and translates between category id, display name and
 * list position. instance() lazily creates one shared copy, and purgeInstance discards it so the
 * next call rebuilds the same table. Lookups scan items in order and fall back to "" or 0 when
 * nothing matches.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WCShopCategory implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The initial capacity of 10 matches the ten entries added by the constructor.
	 */
	private List<WCShopCategoryItem> items = new ArrayList<WCShopCategoryItem>(10);
	
	public List<WCShopCategoryItem> getItems() {
		return items;
	}

	public void setItems(List<WCShopCategoryItem> items) {
		this.items = items;
	}
	
	// Global data
	private static WCShopCategory mShopCategoryInstance = null;

	public static synchronized WCShopCategory instance() {
		if (mShopCategoryInstance == null) {
			mShopCategoryInstance = new WCShopCategory();
		}
		return mShopCategoryInstance;
	}
	
	public static synchronized void purgeInstance() {
		if( mShopCategoryInstance != null ) {
			mShopCategoryInstance = null;
		}
	}

	/**
	 * Ids run from 1 to 10 in list order, so an entry's index is its id minus one unless setItems
	 * replaces the list.
	 */
	public WCShopCategory() {
		items.add(new WCShopCategoryItem(1, "餐饮美食"));
		items.add(new WCShopCategoryItem(2, "酒店娱乐"));
		items.add(new WCShopCategoryItem(3, "超市百货"));
		items.add(new WCShopCategoryItem(4, "服饰箱包"));
		items.add(new WCShopCategoryItem(5, "家具建材"));
		items.add(new WCShopCategoryItem(6, "数码家电"));
		items.add(new WCShopCategoryItem(7, "礼品手工"));
		items.add(new WCShopCategoryItem(8, "农副粮油"));
		items.add(new WCShopCategoryItem(9, "本地服务"));
		items.add(new WCShopCategoryItem(10, "其他"));
	}
	
	/**
	 * Returns the name of the first entry with that id, or "" when none matches.
	 */
	public String getShopCategoryTitleWithCategoryId(int categoryId_){
		for(WCShopCategoryItem shopCategoryItem:items){
			if(shopCategoryItem.getIdd() == categoryId_){
				return shopCategoryItem.getName();
			}
		}
		
		return "";
	}
	
	/**
	 * Returns the position of the first matching entry, for example id 7 gives 6. An unknown id
	 * such as 42 gives 0, the same as id 1.
	 */
	public int getShopCategoryIndex(int categoryId_){
		int i = 0;
		for(WCShopCategoryItem shopCategoryItem:items){
			if(shopCategoryItem.getIdd() == categoryId_){
				return i;
			}
			i++;
		}
		
		return 0;
	}
	
	/**
	 * An index outside 0..size-1 returns 0, which matches no built-in category id.
	 */
	public int getShopCategoryId(int categoryIndex_){
		if(categoryIndex_ >= 0 && categoryIndex_ < items.size()){
			WCShopCategoryItem shopCategoryItem = items.get(categoryIndex_);
			return shopCategoryItem.getIdd();
		}
		
		return 0;
	}
}

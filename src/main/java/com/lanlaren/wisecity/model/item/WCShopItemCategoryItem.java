/*
 * Category record for one shop: name, id, position, shopId, a list of WCItemItem and a separate
 * total count.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

/**
 * A shop's own item category with its items. Filled by WCShopItemCategoryItemParser.
 */
public class WCShopItemCategoryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String categoryName;
	private int idd;
	/**
	 * setItems stores the caller's list itself, so later changes to that list show through
	 * getItems; the list is null until set.
	 */
	private List<WCItemItem> items;
	private int position;
	private int shopId;
	/**
	 * Set on its own, apart from items; nothing here ties it to items.size().
	 */
	private int total;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public List<WCItemItem> getItems() {
		return items;
	}

	public void setItems(List<WCItemItem> items) {
		this.items = items;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}

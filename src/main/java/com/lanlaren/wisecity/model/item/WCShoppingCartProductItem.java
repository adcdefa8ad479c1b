/*
 * One cart line: item id and title, an int count, and current and original prices as ints. No
 * total or discount is derived here.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * One line of the shopping cart: the item, its prices and the chosen count.
 */
public class WCShoppingCartProductItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Any int is accepted, including 0 or a negative number; the setter does no bounds check.
	 */
	private int count;
	private int originPrice;
	private int price;
	private int itemId;
	private String itemTitle;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getOriginPrice() {
		return originPrice;
	}

	public void setOriginPrice(int originPrice) {
		this.originPrice = originPrice;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}
}

/*
 * Adds used-goods fields to the shared deal fields through plain get/set pairs; priceType and
 * price are stored independently, so nothing here decides how the price is read for a given type.
 */
package com.lanlaren.wisecity.model.item;

/**
 * Used-goods deal (kind 1): title, categories, condition, price type and price on top of
 * the common deal fields. Filled by WCDealUsedGoodsItemParser.
 */
public class WCDealUsedGoodsItem extends WCDealItem {

	private static final long serialVersionUID = 1L;

	private int newOldPercent;
	private String price;
	private int priceType;
	private String title;
	private int pCategoryId;
	private int categoryId;

	public int getNewOldPercent() {
		return newOldPercent;
	}

	public void setNewOldPercent(int newOldPercent) {
		this.newOldPercent = newOldPercent;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The accessors keep the field's lowercase p right after get and set, so callers must spell
	 * them getpCategoryId and setpCategoryId exactly.
	 */
	public int getpCategoryId() {
		return pCategoryId;
	}

	public void setpCategoryId(int pCategoryId) {
		this.pCategoryId = pCategoryId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
}

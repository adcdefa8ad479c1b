/*
 * Favorite entry that also holds the parsed job deal it refers to.
 */
package com.lanlaren.wisecity.model.item;

public class WCDealJobFavoriteItem extends WCDealFavoriteItem {

	private static final long serialVersionUID = 1L;

	private WCDealJobItem dealItem;

	public WCDealJobItem getDealItem() {
		return dealItem;
	}

	public void setDealItem(WCDealJobItem dealItem) {
		this.dealItem = dealItem;
	}

}

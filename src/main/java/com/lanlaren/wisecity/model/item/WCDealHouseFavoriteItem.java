/*
 * Favorite entry that also holds the parsed house deal it points to.
 */
package com.lanlaren.wisecity.model.item;

public class WCDealHouseFavoriteItem extends WCDealFavoriteItem {

	private static final long serialVersionUID = 1L;

	private WCDealHouseItem dealItem;

	public WCDealHouseItem getDealItem() {
		return dealItem;
	}

	public void setDealItem(WCDealHouseItem dealItem) {
		this.dealItem = dealItem;
	}
}

/*
 * A WCDealFavoriteItem that also holds a WCDealCarpoolItem, set by
 * WCDealCarpoolFavoriteItemParser.
 */
package com.lanlaren.wisecity.model.item;

public class WCDealCarpoolFavoriteItem extends WCDealFavoriteItem {

	private static final long serialVersionUID = 1L;

	private WCDealCarpoolItem dealItem;

	public WCDealCarpoolItem getDealItem() {
		return dealItem;
	}

	public void setDealItem(WCDealCarpoolItem dealItem) {
		this.dealItem = dealItem;
	}

	
}

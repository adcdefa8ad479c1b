/*
 * Favorite entry that also holds the parsed used-goods deal it refers to.
 */
package com.lanlaren.wisecity.model.item;

public class WCDealUsedGoodsFavoriteItem extends WCDealFavoriteItem {

	private static final long serialVersionUID = 1L;

	private WCDealUsedGoodsItem dealItem;

	public WCDealUsedGoodsItem getDealItem() {
		return dealItem;
	}

	public void setDealItem(WCDealUsedGoodsItem dealItem) {
		this.dealItem = dealItem;
	}

}

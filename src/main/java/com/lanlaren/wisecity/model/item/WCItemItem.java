/*
 * Holds one shop item as private fields with get/set pairs, plus one public count that is changed
 * directly. It links to its shop, share object and evaluation list next to plain ids and counts,
 * and none is derived from another, so evaluateCount need not match the evaluates size and shopId
 * need not match the shop's id. The public count is not transient, so it is written out with the
 * item on serialization; it starts at 0 and nothing here bounds it by limitCount or totalCount.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

/**
 * A shop item (product): shop, prices, counts, time window, images and evaluations.
 * Filled by WCItemItemParser.
 */
public class WCItemItem implements Serializable {

	/**
	 * Fixed at 1; serializing also writes shop, share and each evaluation, so those types must be
	 * Serializable whenever the fields are non-null.
	 */
	private static final long serialVersionUID = 1L;

	private String addTime;
	private int buyCount;
	private int commentCount;
	private String desc;
	/**
	 * directBuy, recommend and status are plain ints; this class attaches no meaning to their
	 * values.
	 */
	private int directBuy;
	/**
	 * endTime and startTime are Strings with no format or order check.
	 */
	private String endTime;
	private int favoriteCount;
	private int favorited;
	private int idd;
	/**
	 * images is kept by reference, not copied; changes to the array returned by getImages show up
	 * in this item.
	 */
	private String[] images;
	private int kind;
	/**
	 * limitCount, totalCount, buyCount, sales and soldCount are all separate ints; none of them
	 * changes when another one does.
	 */
	private int limitCount;
	/**
	 * originPrice and price are independent ints; nothing here checks that price stays at or below
	 * originPrice or computes a discount.
	 */
	private int originPrice;
	private int price;
	private int sales;
	private WCShareWebItem share;
	private WCShopItem shop;
	private int shopId;
	private String startTime;
	private int status;
	private int supportCount;
	private int supported;
	private String title;
	private int totalCount;
	private int viewCount;
	private int evaluateCount;
	/**
	 * setEvaluates keeps the caller's list, not a copy.
	 */
	private List<WCShopEvaluateItem> evaluates;
	/**
	 * position is stored as given; nothing here keeps it unique among items.
	 */
	private int position;
	private int power;
	private int recommend;
	/**
	 * salesDesc is text kept apart from the sales number, so changing sales leaves it as it was.
	 */
	private String salesDesc;
	private int shopCategoryId;
	/**
	 * Three category ids are kept side by side with no relation enforced among them.
	 */
	private int shopItemCategoryId;
	private int shopPCategoryId;
	private int soldCount;
	private String updateTime;

	/**
	 * Count the user is choosing in the shop and cart screens; they read and change it directly.
	 */
	public int handlerCurrentCount;

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getBuyCount() {
		return buyCount;
	}

	public void setBuyCount(int buyCount) {
		this.buyCount = buyCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getDirectBuy() {
		return directBuy;
	}

	public void setDirectBuy(int directBuy) {
		this.directBuy = directBuy;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getFavoriteCount() {
		return favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public int getFavorited() {
		return favorited;
	}

	public void setFavorited(int favorited) {
		this.favorited = favorited;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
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

	public int getSales() {
		return sales;
	}

	public void setSales(int sales) {
		this.sales = sales;
	}

	public WCShareWebItem getShare() {
		return share;
	}

	public void setShare(WCShareWebItem share) {
		this.share = share;
	}

	public WCShopItem getShop() {
		return shop;
	}

	public void setShop(WCShopItem shop) {
		this.shop = shop;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSupportCount() {
		return supportCount;
	}

	public void setSupportCount(int supportCount) {
		this.supportCount = supportCount;
	}

	public int getSupported() {
		return supported;
	}

	public void setSupported(int supported) {
		this.supported = supported;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getEvaluateCount() {
		return evaluateCount;
	}

	public void setEvaluateCount(int evaluateCount) {
		this.evaluateCount = evaluateCount;
	}

	public List<WCShopEvaluateItem> getEvaluates() {
		return evaluates;
	}

	public void setEvaluates(List<WCShopEvaluateItem> evaluates) {
		this.evaluates = evaluates;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getRecommend() {
		return recommend;
	}

	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}

	public String getSalesDesc() {
		return salesDesc;
	}

	public void setSalesDesc(String salesDesc) {
		this.salesDesc = salesDesc;
	}

	public int getShopCategoryId() {
		return shopCategoryId;
	}

	public void setShopCategoryId(int shopCategoryId) {
		this.shopCategoryId = shopCategoryId;
	}

	public int getShopItemCategoryId() {
		return shopItemCategoryId;
	}

	public void setShopItemCategoryId(int shopItemCategoryId) {
		this.shopItemCategoryId = shopItemCategoryId;
	}

	public int getShopPCategoryId() {
		return shopPCategoryId;
	}

	public void setShopPCategoryId(int shopPCategoryId) {
		this.shopPCategoryId = shopPCategoryId;
	}

	public int getSoldCount() {
		return soldCount;
	}

	public void setSoldCount(int soldCount) {
		this.soldCount = soldCount;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}

/*
 * Holds one shop as a serializable bean. It stores identity, category and area ids, the owner,
 * text and image fields, location, counters, and delivery and price settings, plus nested lists of
 * item categories, items and evaluations. WCShopItemParser fills every field except
 * curSelectCategoryIndex from JSON. The class only stores values and does no validation or
 * derivation. Because it implements Serializable, any non-null referenced object (WCUserItem,
 * WCItemItem, WCShopItemCategoryItem, WCShopEvaluateItem, WCShareWebItem) must itself be
 * serializable for a shop holding it to be written out.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

public class WCShopItem implements Serializable
{
	/**
	 * Fixed stream identifier; changing it makes WCShopItem instances serialized under the current
	 * value fail to deserialize.
	 */
	private static final long serialVersionUID = -5775173650261377975L;

	/**
	 * Shows only the id and the name. For example, idd 12 with no name set prints "【12:null】",
	 * because string concatenation renders a null name as null.
	 */
	@Override
	public String toString()
	{
		return "【" + this.idd + ":" + this.name + "】";
	}

	/**
	 * A public field with no accessor. WCShopItemParser never sets it, so it starts at 0 and
	 * changes only by direct assignment. It is not transient, so its value is serialized along
	 * with the shop.
	 */
	public int curSelectCategoryIndex;
	private int idd;

	private int status;

	private int power;
	public int getPower()
	{
		return power;
	}

	public void setPower(int power)
	{
		this.power = power;
	}

	private int categoryId;
	/**
	 * The accessors keep the lowercase p (getpCategoryId/setpCategoryId), and WCShopItemParser
	 * calls setpCategoryId by that exact name.
	 */
	private int pCategoryId;
	private int areaId;
	private int marketId;
	private int vip;
	private int userId;
	/**
	 * Null unless the parsed JSON had a non-null "user" object; userId is read separately and can
	 * be set without it.
	 */
	private WCUserItem user;
	private String name;
	private String contacts;
	private String businessHours;
	private String brief;
	private String logo;
	private String mappin;
	private int validLicense;
	private String license1;
	private String license2;
	private String desc;
	private int entity;
	private String address;
	/**
	 * Latitude and longitude are the only double fields, read with
	 * WCBaseParser.getDoubleWithDefault rather than the int getter.
	 */
	private double latitude;
	private double longitude;
	private String updateTime;
	private String addTime;
	/**
	 * Produced by splitting the "images" string on semicolons. The field stays null when that
	 * string was null or empty.
	 */
	private String[] images;
	/**
	 * These four counters are stored as the JSON sent them; nothing here recomputes them from
	 * evaluates or any other list.
	 */
	private int evaluateCount;
	private int favoriteCount;
	private int supportCount;
	private int viewCount;
	private int favorited;
	private int supported;
	private String notice;
	/**
	 * A single WCItemItem, not a list. It is null when the JSON has no non-null "sales" object.
	 */
	private WCItemItem sales;
	/**
	 * The parser always sets this to a new list, which is empty when "allItems" is missing or
	 * null, so parsed shops never hold null here. A list passed to the setter is stored as given.
	 */
	private List<WCShopItemCategoryItem> allItems;
	private List<WCItemItem> shopItems;
	/**
	 * Read from its own key and never compared with shopItems.size(), so the two can differ, for
	 * example a total of 40 alongside 10 listed items.
	 */
	private int shopItemsTotal;
	/**
	 * Like allItems and shopItems, the parser sets this to a possibly empty list, never null.
	 */
	private List<WCShopEvaluateItem> evaluates;
	/**
	 * Read independently of evaluateCount and of evaluates.size(), so all three can disagree.
	 */
	private int commentCount;
	/**
	 * Null unless the JSON carried a non-null "share" object.
	 */
	private WCShareWebItem share;
	private String orderHours;
	/**
	 * These delivery and price settings are raw ints from the JSON; no unit, range or combination
	 * is applied to them here.
	 */
	private int needDelivery;
	private int deliveryType;
	private int playPrice;
	private int distributionPrice;
	private int distributionScope;
	private int onlinePayMinusPrice;

	/**
	 * Returns the stored list itself, so changes a caller makes to it change this shop.
	 */
	public List<WCShopItemCategoryItem> getAllItems()
	{
		return allItems;
	}

	public void setAllItems(List<WCShopItemCategoryItem> allItems)
	{
		this.allItems = allItems;
	}

	public String getOrderHours()
	{
		return orderHours;
	}

	public void setOrderHours(String orderHours)
	{
		this.orderHours = orderHours;
	}

	public int getNeedDelivery()
	{
		return needDelivery;
	}

	public void setNeedDelivery(int needDelivery)
	{
		this.needDelivery = needDelivery;
	}

	public int getDeliveryType()
	{
		return deliveryType;
	}

	public void setDeliveryType(int deliveryType)
	{
		this.deliveryType = deliveryType;
	}

	public int getPlayPrice()
	{
		return playPrice;
	}

	public void setPlayPrice(int playPrice)
	{
		this.playPrice = playPrice;
	}

	public int getDistributionPrice()
	{
		return distributionPrice;
	}

	public void setDistributionPrice(int distributionPrice)
	{
		this.distributionPrice = distributionPrice;
	}

	public int getDistributionScope()
	{
		return distributionScope;
	}

	public void setDistributionScope(int distributionScope)
	{
		this.distributionScope = distributionScope;
	}

	public int getOnlinePayMinusPrice()
	{
		return onlinePayMinusPrice;
	}

	public void setOnlinePayMinusPrice(int onlinePayMinusPrice)
	{
		this.onlinePayMinusPrice = onlinePayMinusPrice;
	}

	public WCShareWebItem getShare()
	{
		return share;
	}

	public void setShare(WCShareWebItem share)
	{
		this.share = share;
	}

	public int getIdd()
	{
		return idd;
	}

	public void setIdd(int idd)
	{
		this.idd = idd;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId(int categoryId)
	{
		this.categoryId = categoryId;
	}

	public int getpCategoryId()
	{
		return pCategoryId;
	}

	public void setpCategoryId(int pCategoryId)
	{
		this.pCategoryId = pCategoryId;
	}

	public int getAreaId()
	{
		return areaId;
	}

	public void setAreaId(int areaId)
	{
		this.areaId = areaId;
	}

	public int getMarketId()
	{
		return marketId;
	}

	public void setMarketId(int marketId)
	{
		this.marketId = marketId;
	}

	public int getVip()
	{
		return vip;
	}

	public void setVip(int vip)
	{
		this.vip = vip;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public WCUserItem getUser()
	{
		return user;
	}

	public void setUser(WCUserItem user)
	{
		this.user = user;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getContacts()
	{
		return contacts;
	}

	public void setContacts(String contacts)
	{
		this.contacts = contacts;
	}

	public String getBusinessHours()
	{
		return businessHours;
	}

	public void setBusinessHours(String businessHours)
	{
		this.businessHours = businessHours;
	}

	public String getBrief()
	{
		return brief;
	}

	public void setBrief(String brief)
	{
		this.brief = brief;
	}

	public String getLogo()
	{
		return logo;
	}

	public void setLogo(String logo)
	{
		this.logo = logo;
	}

	public String getMappin()
	{
		return mappin;
	}

	public void setMappin(String mappin)
	{
		this.mappin = mappin;
	}

	public int getValidLicense()
	{
		return validLicense;
	}

	public void setValidLicense(int validLicense)
	{
		this.validLicense = validLicense;
	}

	public String getLicense1()
	{
		return license1;
	}

	public void setLicense1(String license1)
	{
		this.license1 = license1;
	}

	public String getLicense2()
	{
		return license2;
	}

	public void setLicense2(String license2)
	{
		this.license2 = license2;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public int getEntity()
	{
		return entity;
	}

	public void setEntity(int entity)
	{
		this.entity = entity;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public String getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime(String updateTime)
	{
		this.updateTime = updateTime;
	}

	public String getAddTime()
	{
		return addTime;
	}

	public void setAddTime(String addTime)
	{
		this.addTime = addTime;
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into it changes this shop.
	 */
	public String[] getImages()
	{
		return images;
	}

	public void setImages(String[] images)
	{
		this.images = images;
	}

	public int getEvaluateCount()
	{
		return evaluateCount;
	}

	public void setEvaluateCount(int evaluateCount)
	{
		this.evaluateCount = evaluateCount;
	}

	public int getFavoriteCount()
	{
		return favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount)
	{
		this.favoriteCount = favoriteCount;
	}

	public int getSupportCount()
	{
		return supportCount;
	}

	public void setSupportCount(int supportCount)
	{
		this.supportCount = supportCount;
	}

	public int getViewCount()
	{
		return viewCount;
	}

	public void setViewCount(int viewCount)
	{
		this.viewCount = viewCount;
	}

	public int getFavorited()
	{
		return favorited;
	}

	public void setFavorited(int favorited)
	{
		this.favorited = favorited;
	}

	public int getSupported()
	{
		return supported;
	}

	public void setSupported(int supported)
	{
		this.supported = supported;
	}

	public String getNotice()
	{
		return notice;
	}

	public void setNotice(String notice)
	{
		this.notice = notice;
	}

	public WCItemItem getSales()
	{
		return sales;
	}

	public void setSales(WCItemItem sales)
	{
		this.sales = sales;
	}

	public List<WCItemItem> getShopItems()
	{
		return shopItems;
	}

	public void setShopItems(List<WCItemItem> shopItems)
	{
		this.shopItems = shopItems;
	}

	public int getShopItemsTotal()
	{
		return shopItemsTotal;
	}

	public void setShopItemsTotal(int shopItemsTotal)
	{
		this.shopItemsTotal = shopItemsTotal;
	}

	public List<WCShopEvaluateItem> getEvaluates()
	{
		return evaluates;
	}

	public void setEvaluates(List<WCShopEvaluateItem> evaluates)
	{
		this.evaluates = evaluates;
	}

	public int getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount(int commentCount)
	{
		this.commentCount = commentCount;
	}

}

/*
 * Holds one favorited-shop entry and, through parseItemFromJSONObj, builds itself from JSON.
 * Scalar fields are read through WCBaseParser, and the nested shop is read through
 * WCShopItemParser, so a whole WCShopItem tree can hang off each favorite.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShopFavoriteItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int idd;
	private int type;
	private int shopId;
	/**
	 * Stays null when the JSON has no "shop" key or holds a JSON null there; shopId is read on its
	 * own and may still be set.
	 */
	private WCShopItem shop;
	private String addTime;

	public int getIdd()
	{
		return idd;
	}

	public void setIdd(int idd)
	{
		this.idd = idd;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getShopId()
	{
		return shopId;
	}

	public void setShopId(int shopId)
	{
		this.shopId = shopId;
	}

	public WCShopItem getShop()
	{
		return shop;
	}

	public void setShop(WCShopItem shop)
	{
		this.shop = shop;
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
	 * Expects a non-null object, because jsonObj.isNull is called on it directly. Unlike the
	 * separate parser classes, it has no early return for null input.
	 */
	public static WCShopFavoriteItem parseItemFromJSONObj(JSONObject jsonObj) throws JSONException
	{
		WCShopFavoriteItem itemTmp = new WCShopFavoriteItem();
		itemTmp.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		itemTmp.setType(WCBaseParser.getIntWithDefault(jsonObj, "type"));
		itemTmp.setShopId(WCBaseParser.getIntWithDefault(jsonObj, "shopId"));
		if (!jsonObj.isNull("shop"))
		{
			itemTmp.setShop(WCShopItemParser.parseItem(jsonObj.getJSONObject("shop")));
		}
		itemTmp.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));

		return itemTmp;
	}
}

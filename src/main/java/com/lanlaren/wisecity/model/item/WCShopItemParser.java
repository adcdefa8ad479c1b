/*
 * Builds a complete WCShopItem from one JSON object in a single pass. Scalar fields go through
 * WCBaseParser getters. Nested objects go to their own parsers: WCUser, WCItemItemParser and
 * WCShareWebItemParser. Three arrays become lists through WCShopItemCategoryItemParser,
 * WCItemItemParser and WCShopEvaluateItemParser. A null input returns null; otherwise the three
 * lists are always non-null, and optional nested objects stay null when absent. Any JSONException
 * from a nested parser or a malformed array propagates out, so no partly built item is returned.
 */
package com.lanlaren.wisecity.model.item;

import com.lanlaren.wisecity.model.parser.WCShopItemCategoryItemParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCShopItemParser
{
	public static WCShopItem parseItem(JSONObject jsonObj) throws JSONException
	{
		WCShopItem itemTmp = null;
		if (jsonObj == null)
		{
			return itemTmp;
		}

		itemTmp = new WCShopItem();
		itemTmp.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		itemTmp.setStatus(WCBaseParser.getIntWithDefault(jsonObj, "status"));
		itemTmp.setPower(WCBaseParser.getIntWithDefault(jsonObj, "power"));
		itemTmp.setCategoryId(WCBaseParser.getIntWithDefault(jsonObj, "categoryId"));
		itemTmp.setpCategoryId(WCBaseParser.getIntWithDefault(jsonObj, "pCategoryId"));
		itemTmp.setAreaId(WCBaseParser.getIntWithDefault(jsonObj, "areaId"));
		itemTmp.setMarketId(WCBaseParser.getIntWithDefault(jsonObj, "marketId"));
		itemTmp.setVip(WCBaseParser.getIntWithDefault(jsonObj, "vip"));
		itemTmp.setUserId(WCBaseParser.getIntWithDefault(jsonObj, "userId"));
		// isNull covers both a missing key and a JSON null, so user is skipped in both cases. A
		// value that is present but is not an object still throws from getJSONObject.
		if (!jsonObj.isNull("user"))
		{
			itemTmp.setUser((new WCUser()).parseItem(jsonObj.getJSONObject("user")));
		}
		itemTmp.setName(WCBaseParser.getStringWithDefault(jsonObj, "name"));
		itemTmp.setContacts(WCBaseParser.getStringWithDefault(jsonObj, "contacts"));
		itemTmp.setBusinessHours(WCBaseParser.getStringWithDefault(jsonObj, "businessHours"));
		itemTmp.setBrief(WCBaseParser.getStringWithDefault(jsonObj, "brief"));
		itemTmp.setLogo(WCBaseParser.getStringWithDefault(jsonObj, "logo"));
		itemTmp.setMappin(WCBaseParser.getStringWithDefault(jsonObj, "mappin"));
		itemTmp.setValidLicense(WCBaseParser.getIntWithDefault(jsonObj, "validLicense"));
		itemTmp.setLicense1(WCBaseParser.getStringWithDefault(jsonObj, "license1"));
		itemTmp.setLicense2(WCBaseParser.getStringWithDefault(jsonObj, "license2"));
		itemTmp.setDesc(WCBaseParser.getStringWithDefault(jsonObj, "desc"));
		itemTmp.setEntity(WCBaseParser.getIntWithDefault(jsonObj, "entity"));
		itemTmp.setAddress(WCBaseParser.getStringWithDefault(jsonObj, "address"));
		itemTmp.setLatitude(WCBaseParser.getDoubleWithDefault(jsonObj, "latitude"));
		itemTmp.setLongitude(WCBaseParser.getDoubleWithDefault(jsonObj, "longitude"));
		itemTmp.setUpdateTime(WCBaseParser.getStringWithDefault(jsonObj, "updateTime"));
		itemTmp.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
		itemTmp.setCommentCount(WCBaseParser.getIntWithDefault(jsonObj, "commentCount"));
		// Images arrive as one semicolon-separated string, so "a.jpg;b.jpg" becomes {"a.jpg",
		// "b.jpg"}. String.split drops trailing empty parts, so "a.jpg;" gives just {"a.jpg"}.
		String strTmp = WCBaseParser.getStringWithDefault(jsonObj, "images");
		// Skipping null and empty strings leaves images null, instead of producing the one-element
		// array holding an empty string that "".split(";") would return.
		if (strTmp != null && strTmp.length() > 0)
		{
			itemTmp.setImages(strTmp.split(";"));
		}
		itemTmp.setEvaluateCount(WCBaseParser.getIntWithDefault(jsonObj, "evaluateCount"));
		itemTmp.setFavoriteCount(WCBaseParser.getIntWithDefault(jsonObj, "favoriteCount"));
		itemTmp.setSupportCount(WCBaseParser.getIntWithDefault(jsonObj, "supportCount"));
		itemTmp.setViewCount(WCBaseParser.getIntWithDefault(jsonObj, "viewCount"));
		itemTmp.setFavorited(WCBaseParser.getIntWithDefault(jsonObj, "favorited"));
		itemTmp.setSupported(WCBaseParser.getIntWithDefault(jsonObj, "supported"));
		itemTmp.setNotice(WCBaseParser.getStringWithDefault(jsonObj, "notice"));
		if (!jsonObj.isNull("sales"))
		{
			itemTmp.setSales(WCItemItemParser.parseItem(jsonObj.getJSONObject("sales")));
		}
		// The list is created before the check, so the shop gets an empty list rather than null
		// when "allItems" is missing or null.
		List<WCShopItemCategoryItem> allItemsTmp = new ArrayList<WCShopItemCategoryItem>();
		// All three loops share countTmp and index, and the first two also share jsonArrItems.
		// Each loop reassigns them before use, so no value carries over from one array to the
		// next.
		JSONArray jsonArrItems = null;
		int countTmp = 0;
		int index = 0;
		if (!jsonObj.isNull("allItems"))
		{
			jsonArrItems = jsonObj.getJSONArray("allItems");
			countTmp = jsonArrItems.length();
			for (index = 0; index < countTmp; index++)
			{
				// getJSONObject throws a JSONException if an element is null or not an object,
				// which aborts the parse of the whole shop.
				allItemsTmp.add(WCShopItemCategoryItemParser.parseItem(jsonArrItems.getJSONObject(index)));
			}
		}
		itemTmp.setAllItems(allItemsTmp);

		// Uses the same empty-list default as allItems. The separately read shopItemsTotal is not
		// checked against this list's size.
		List<WCItemItem> shopItemsTmp = new ArrayList<WCItemItem>();
		if (!jsonObj.isNull("shopItems"))
		{
			jsonArrItems = jsonObj.getJSONArray("shopItems");
			countTmp = jsonArrItems.length();
			for (index = 0; index < countTmp; index++)
			{
				shopItemsTmp.add(WCItemItemParser.parseItem(jsonArrItems.getJSONObject(index)));
			}
		}
		itemTmp.setShopItems(shopItemsTmp);
		itemTmp.setShopItemsTotal(WCBaseParser.getIntWithDefault(jsonObj, "shopItemsTotal"));
		// Each element becomes a WCShopEvaluateItem through WCShopEvaluateItemParser, which embeds
		// the evaluation's own user when one is present.
		List<WCShopEvaluateItem> evaluatesTmp = new ArrayList<WCShopEvaluateItem>();
		if (!jsonObj.isNull("evaluates"))
		{
			JSONArray jsonArrEva = jsonObj.getJSONArray("evaluates");
			countTmp = jsonArrEva.length();
			for (index = 0; index < countTmp; index++)
			{
				evaluatesTmp.add(WCShopEvaluateItemParser.parseItem(jsonArrEva.getJSONObject(index)));
			}
		}
		itemTmp.setEvaluates(evaluatesTmp);

		// share is left null when the key is missing or holds a JSON null.
		if (!jsonObj.isNull("share"))
		{
			itemTmp.setShare(WCShareWebItemParser.parseItem(jsonObj.getJSONObject("share")));
		}

		// The remaining delivery and price settings are independent keys, so the order of these
		// reads relative to the others has no effect on the result.
		itemTmp.setOrderHours(WCBaseParser.getStringWithDefault(jsonObj, "orderHours"));
		
		itemTmp.setNeedDelivery(WCBaseParser.getIntWithDefault(jsonObj, "needDelivery"));
		itemTmp.setDeliveryType(WCBaseParser.getIntWithDefault(jsonObj, "deliveryType"));
		itemTmp.setPlayPrice(WCBaseParser.getIntWithDefault(jsonObj, "playPrice"));
		itemTmp.setDistributionPrice(WCBaseParser.getIntWithDefault(jsonObj, "distributionPrice"));
		itemTmp.setDistributionScope(WCBaseParser.getIntWithDefault(jsonObj, "distributionScope"));
		itemTmp.setOnlinePayMinusPrice(WCBaseParser.getIntWithDefault(jsonObj, "onlinePayMinusPrice"));		
		return itemTmp;
	}
}

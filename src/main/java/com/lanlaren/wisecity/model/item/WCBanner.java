/*
 * Keeps the banner images, category menus and featured shops for the app, shop and yellow-page
 * home screens as one shared instance, saved to a cache file for each region. banner() creates
 * that instance lazily from the cache file, and parseJson replaces its lists with a server reply
 * and saves the result again. The per-section "has new" flags compare the latest ids reported by
 * the server with the ids stored locally. Each forceSet method stores a seen id, writes the cache
 * on a background thread and broadcasts a home-menu refresh. purgeBanner drops the instance, so
 * the next banner() call reads the cache file of whichever region is current then.
 */
package com.lanlaren.wisecity.model.item;

import android.content.Intent;

import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;
import com.lanlaren.wisecity.utils.GLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole object, including its lists and both id records, is written to the cache file and read
 * back by casting the stored object to this type.
 */
public class WCBanner implements Serializable {

	/**
	 * Changing this value makes existing cache files unreadable; readFromCache then returns null,
	 * and the instance starts without cached data.
	 */
	private static final long serialVersionUID = 1L;
	private List<WCShopItem> homeShops;
	private List<WCBannerItem> appHomeBanner;
	
	/** app首页菜单项 */
	private List<WCBannerItem> appHomeMenu;
	
	private List<WCBannerItem> shopHomeBanner;
	
	/** 商户首页菜单项 */
	private List<WCBannerItem> shopHomeMenu;
	
	private List<WCBannerItem> yellowPHomeBanner;
	
	/** 黄页首页菜单项 */
	private List<WCBannerItem> yellowPHomeMenu;
	/**
	 * Set only after a fully successful parseJson, copied from the cache by the boolean
	 * constructor, and nulled by deleteFromLocalAndClearInMemory.
	 */
	private Date lastUpdateDate;
	
	/** 服务器返回的各版块最新id等信息。 */
	public WCAppHomeMenuLatestIdItem appHomeMenuLatestIdItemFromNet;
	/** 本地记录的各版块最新id等信息。 */
	public WCAppHomeMenuLatestIdItem appHomeMenuLatestIdItemLocal;
	
	
	/**
	 * For kinds 2, 3, 10, 11, 12 and 13, returns true only when the server id is strictly larger
	 * than the local one. For example, a server carpool id of 120 against a local 115 gives true,
	 * and after forceSetDealCarpoolLatestIdd(120) it gives false. Kind 6 follows its own rule. Any
	 * other kind, including chat kind 14, returns false.
	 */
	public boolean hasNewWithBannerItemObjectId(int objectId_) {
		
		boolean hasNew = false;
		if(null != appHomeMenuLatestIdItemFromNet){
			
			switch (objectId_) {
				case 2: { /** 拼车 */
					// This dereferences the local record whenever the server record exists, which
					// the boolean constructor provides by creating an empty one.
					if(appHomeMenuLatestIdItemFromNet.getHmlipinche() > appHomeMenuLatestIdItemLocal.getHmlipinche()){
						hasNew = true;
					}
				}
				break;
				case 3: { /** 论坛 */
					if(appHomeMenuLatestIdItemFromNet.getHmlihuaba() > appHomeMenuLatestIdItemLocal.getHmlihuaba()){
						hasNew = true;
					}
				}
				break;
				case 6: { /** 优惠 */
					// Sales uses a top id rather than an increasing one, so any difference counts.
					// A server id of 8 against a local 12 gives true; a server id of 0 never does.
					if(appHomeMenuLatestIdItemFromNet.getHmtidazhe() > 0
							&& (appHomeMenuLatestIdItemFromNet.getHmtidazhe() != appHomeMenuLatestIdItemLocal.getHmtidazhe())
							){
						hasNew = true;
					}
				}
				break;
				case 10: { /** 租房 */
					if(appHomeMenuLatestIdItemFromNet.getHmlizufang() > appHomeMenuLatestIdItemLocal.getHmlizufang()){
						hasNew = true;
					}
				}
				break;
				case 11: { /** 二手 */
					if(appHomeMenuLatestIdItemFromNet.getHmliershou() > appHomeMenuLatestIdItemLocal.getHmliershou()){
						hasNew = true;
					}
				}
				break;
				case 12: { /** 工作 */
					if(appHomeMenuLatestIdItemFromNet.getHmligongzuo() > appHomeMenuLatestIdItemLocal.getHmligongzuo()){
						hasNew = true;
					}
				}
				break;
				case 13: { /** 活动 */
					if(appHomeMenuLatestIdItemFromNet.getHmlihuwai() > appHomeMenuLatestIdItemLocal.getHmlihuwai()){
						hasNew = true;
					}
				}
				break;
				default:
					break;
			}
		}
		
		return hasNew;
	}
	
	/** 强制设置活动最新的id，并刷新本地banner数据 */
	public void forceSetEventLatestIdd(int eventLatestIdd_) {
		
		/** 设置新活动id */
		appHomeMenuLatestIdItemLocal.setHmlihuwai(eventLatestIdd_);
		
		/** 刷新Banner数据 */
		refreshAfterResetLatestOrTopIdd(13);
	}
	/**
	 * Storing the server's forum id here makes hasNewWithBannerItemObjectId(3) return false until
	 * a later reply reports a larger id. The setters below do the same for kinds 2, 10, 12, 11 and
	 * 6.
	 */
	public void forceSetForumLatestIdd(int forumLatestIdd_) {
		appHomeMenuLatestIdItemLocal.setHmlihuaba(forumLatestIdd_);
		refreshAfterResetLatestOrTopIdd(3);
	}
	public void forceSetDealCarpoolLatestIdd(int dealCarpoolLatestIdd_) {
		appHomeMenuLatestIdItemLocal.setHmlipinche(dealCarpoolLatestIdd_);
		refreshAfterResetLatestOrTopIdd(2);
	}
	public void forceSetDealHouseLatestIdd(int dealHouseLatestIdd_) {
		appHomeMenuLatestIdItemLocal.setHmlizufang(dealHouseLatestIdd_);
		refreshAfterResetLatestOrTopIdd(10);
	}
	public void forceSetDealJobLatestIdd(int dealJobLatestIdd_) {
		appHomeMenuLatestIdItemLocal.setHmligongzuo(dealJobLatestIdd_);
		refreshAfterResetLatestOrTopIdd(12);
	}
	public void forceSetDealUsedGoodsLatestIdd(int dealUsedGoodsLatestIdd_) {
		appHomeMenuLatestIdItemLocal.setHmliershou(dealUsedGoodsLatestIdd_);
		refreshAfterResetLatestOrTopIdd(11);
	}
	public void forceSetSalesTopIdd(int salesTopIdd_) {
		appHomeMenuLatestIdItemLocal.setHmtidazhe(salesTopIdd_);
		refreshAfterResetLatestOrTopIdd(6);
	}
	
	/**
	 * 更新最新id后，缓存Banner数据并通知刷新界面
	 * @param homeMenuObjectKind
	 */
	public void refreshAfterResetLatestOrTopIdd(int homeMenuObjectKind) {
		
		/** 缓存Banner数据 */
		saveToCache(this);
		
		/** 通知刷新界面 */
		Intent intent = new Intent();
		// saveToCache only starts a thread, so this broadcast can be sent before the file has been
		// written.
		intent.setAction("kBroadcast_AppHome_Refresh_HomeMenuData");
		WCApplication.getApplication().sendBroadcast(intent);
	}
	
	/**
	 * 刷新聊天模块的新消息标记
	 * @param chatHasNew_
	 */
	public void refreshChatModuleHasNew(boolean chatHasNew_) {
		
		// Chat has no id in the latest-id record, so its flag is set directly on the matching menu
		// item instead of being derived.
		int homeMenuObjectKind = 14;
		
		if(null != appHomeMenu && appHomeMenu.size() > 0){
			
			boolean shouldContinue = true;
			// The loop stops at the first item with id 14. If no item matches, no flag changes,
			// but the cache is still saved and the broadcast still sent. A null or empty menu
			// skips both.
			for(int i = 0; shouldContinue && i < appHomeMenu.size(); i++){
				
				WCBannerItem bannerItem = appHomeMenu.get(i);
				if(bannerItem.getObjectId() == homeMenuObjectKind){
					
					bannerItem.setHasNew(chatHasNew_);
					shouldContinue = false;
				}
			}
			
			/** 缓存Banner数据 */
			saveToCache(this);
			
			/** 通知刷新界面 */
			Intent intent = new Intent();
			intent.setAction("kBroadcast_AppHome_Refresh_HomeMenuData");
			WCApplication.getApplication().sendBroadcast(intent);
		}
	}
	
	public List<WCShopItem> getHomeShops() {
		return homeShops;
	}

	public void setHomeShops(List<WCShopItem> homeShops) {
		this.homeShops = homeShops;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCBannerItem> getAppHomeBanner() {
		return appHomeBanner;
	}

	public void setAppHomeBanner(List<WCBannerItem> appHomeBanner) {
		this.appHomeBanner = appHomeBanner;
	}

	public void setAppHomeMenu(List<WCBannerItem> appHomeMenu) {
		this.appHomeMenu = appHomeMenu;
	}

	public List<WCBannerItem> getShopHomeBanner() {
		return shopHomeBanner;
	}

	public void setShopHomeBanner(List<WCBannerItem> shopHomeBanner) {
		this.shopHomeBanner = shopHomeBanner;
	}

	/**
	 * Returns the stored list when it has items. Otherwise it fills that same list with the eleven
	 * built-in entries and returns it, so the result is never null or empty. It shares the
	 * instance lock with parseJson and the cache writer.
	 */
	public synchronized List<WCBannerItem> getShopHomeMenu() {
		
		if(null != shopHomeMenu && shopHomeMenu.size() > 0){
			return shopHomeMenu;
		}
		
		if(null == shopHomeMenu){
			shopHomeMenu = new ArrayList<WCBannerItem>();
		}
		shopHomeMenu.clear();

	   	// In this default list, each item's id equals its position, 0 through 10.
	   	shopHomeMenu.add(new WCBannerItem(0,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwZb3HlgicgrcOqNOnBHNJZEgcctfgVDkq3cyxkfFCeFQFUpVLHNlv33c0LgLVHccKgxRl6AwBMCqTQ/0?wx_fmt=png",
				 "随便逛逛"));
		shopHomeMenu.add(new WCBannerItem(1,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30Rx86fuDC9DicD3XBqh8YgUQxYEZ7rbia5HOX14L8WOO6kr5ibhqdKs40y3Q/0",
				 "餐饮美食"));
		shopHomeMenu.add(new WCBannerItem(2,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxfiafVgZnhYFgeL8EtJfGRzwc8VfHcvCaQibqNAfaHSVaIr6Tv75rLcYA/0",
				 "酒店娱乐"));
		shopHomeMenu.add(new WCBannerItem(3,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30Rxr18K5MGy8Yl569zdtuRkb1f3MMJBib4bUTWJ8PnLFGicN2wBdEPzLsPQ/0",
				 "超市百货"));
		shopHomeMenu.add(new WCBannerItem(4,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxvLia204J9JR7WZT8GsWCekcSfoCbskhrHq9W0kwviarjfjMIiaib9GAI8w/0",
				 "服饰箱包"));
		shopHomeMenu.add(new WCBannerItem(5,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxYxmBpmvWd2WibTUw3Ulicic6oVo8vpbrzbtCyhNa99rwJHM8Tof0mEudA/0",
				 "家居建材"));
		shopHomeMenu.add(new WCBannerItem(6,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxkfUfSweyRTXDtcwKDpGp2iccmHzhWnT9gicEtuzbQkm6RE2Qf30OGicew/0",
				 "数码家电"));
		shopHomeMenu.add(new WCBannerItem(7,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxiaBbeumAnmtiabvC8NoibKCTJyfRaMR9kHEdBBe9fGSASnUoZKJx333Tw/0",
				 "礼品手工"));
		shopHomeMenu.add(new WCBannerItem(8,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30Rxn1ZY2mLK63qBkXmYrZguNib3XVibnQgP1q4bAJic7j1fickfn9EFvnGqsQ/0",
				 "农副粮油"));
		shopHomeMenu.add(new WCBannerItem(9,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxPHfEwjW8Xvv8o7NyJexUoewkPq5AX7PIPMGJj3LG7qsWjrQ6bZzEjw/0",
				 "本地服务"));
		shopHomeMenu.add(new WCBannerItem(10,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxCngKJrOSibYiawmAFH1Jzw6vQ1tuARu1RJC987ficibcfM5JXLYMicu0f3A/0",
				 "其他"));
		
		return shopHomeMenu;
	}

	public void setShopHomeMenu(List<WCBannerItem> shopHomeMenu) {
		this.shopHomeMenu = shopHomeMenu;
	}

	public List<WCBannerItem> getYellowPHomeBanner() {
		return yellowPHomeBanner;
	}

	public void setYellowPHomeBanner(List<WCBannerItem> yellowPHomeBanner) {
		this.yellowPHomeBanner = yellowPHomeBanner;
	}

	/**
	 * Works like getShopHomeMenu: a non-empty stored list is returned as is, and a null or empty
	 * one is refilled in place with eleven defaults.
	 */
	public synchronized List<WCBannerItem> getYellowPHomeMenu() {
		
		if(null != yellowPHomeMenu && yellowPHomeMenu.size() > 0){
			return yellowPHomeMenu;
		}
		
		if(null == yellowPHomeMenu){
			yellowPHomeMenu = new ArrayList<WCBannerItem>();
		}
		yellowPHomeMenu.clear();
		
		yellowPHomeMenu.add(new WCBannerItem(0,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwZb3HlgicgrcOqNOnBHNJZEgQRn3ib5bHPqovK4k5Zldfy2tSTxib7h6oYMk1IoGQDzlUnNrEFiakVAcg/0?wx_fmt=png",
				 "全城电话"));
   	
		yellowPHomeMenu.add(new WCBannerItem(1,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxrL3yjtKw4c4ibFiaBVY4Isce5vRp7zQt6LzKRTwd7Z1op4HbdQT4Z5Sg/0",
				 "餐饮美食"));
		yellowPHomeMenu.add(new WCBannerItem(2,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxicDjb9hxvLicJ8BWJl2YfAZGSVgz6acEFnibQHAyxKwjsBicAibrbjiaUKTA/0",
				 "休闲娱乐"));
		yellowPHomeMenu.add(new WCBannerItem(3,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxNfbiaViaSCXpHFw4QCgyvQKadASibLliakt0xO2aLuuia6tWmaibYl1ozyiaQ/0",
				 "酒店旅游"));
		yellowPHomeMenu.add(new WCBannerItem(4,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30Rx4MD2jZjel6P9XQU4p74ZqvRyGeXcaY1KWhAwxmTMQYacaiawzabicxHA/0",
				"快递物流"));
		yellowPHomeMenu.add(new WCBannerItem(5,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxV4OM7VQ57VtoDAs8onUJj72Xbwa7ngj0yWNcrNNEibiae7Wv3R7o16pw/0",
				 "婚庆摄影"));
		yellowPHomeMenu.add(new WCBannerItem(6,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxABxvyJtCzuHqEcGxPE5Z5QgicO67fcC4icb0DKH3XkTsKy62AfD1u0fg/0",
				 "装修建材"));
		yellowPHomeMenu.add(new WCBannerItem(7,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxvnD0gLPQ4b9icqGtU440KeHxG9nD39lk0WRDYA2UuSr0a2tgmibicVnTQ/0",
				 "维修回收"));
		yellowPHomeMenu.add(new WCBannerItem(8,
				"https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30Rxehu6eDJkOMWuakmP1YibiaRfGfTubT5XA3hdia6FP3HhlVf8n7BbzKE9g/0",
				"商务服务"));
		yellowPHomeMenu.add(new WCBannerItem(9,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30Rx2AGMAdgNktbISibBkmdAdGmVWOdbdhYTV62ZiaFSQ2yo24yric9oaH5pg/0",
				 "本地单位"));
		yellowPHomeMenu.add(new WCBannerItem(10,
				 "https://mmbiz.qlogo.cn/mmbiz/A5NXceDiaDwa5RJAwK17eSxzSqz1R30RxCg4qpCl397ic5LndXTw8tN3zwHwvLfGs6iae06FgkL9s0ZZGplKEHcTg/0",
				 "其他"));

		return yellowPHomeMenu;
	}

	public void setYellowPHomeMenu(List<WCBannerItem> yellowPHomeMenu) {
		this.yellowPHomeMenu = yellowPHomeMenu;
	}

	/**
	 * The shared instance. It is created by banner() and released by purgeBanner(), both under the
	 * class lock, which is separate from each instance's lock.
	 */
	private static WCBanner mBannerInstance;
	/**
	 * The first call after a start or a purge goes through the boolean constructor, which loads
	 * the current region's cache file.
	 */
	public synchronized static WCBanner banner(){
		if (mBannerInstance == null) {
			mBannerInstance = new WCBanner(true);
		}
		return mBannerInstance;
	}
	/**
	 * Callers that still hold the old instance keep using it; only later banner() calls get a
	 * fresh one.
	 */
	public synchronized static void purgeBanner(){
		if (mBannerInstance != null) {
			mBannerInstance = null;
		}
	}
	
	/***
	 * App首页是否有大图推荐
	 * @return
	 */
	public boolean hasAppHomeBannerItemData() {
		// Reads the static field rather than this, so the result is false after purgeBanner even
		// when called on an instance that still holds banner items.
		return mBannerInstance != null && this.appHomeBanner != null && this.appHomeBanner.size() > 0;
	}

	/***
	 * 商户首页大图推荐
	 * @return
	 */
	public boolean hasShopHomeBannerItemData() {
		return mBannerInstance != null && this.shopHomeBanner != null && this.shopHomeBanner.size() > 0;
	}

	/***
	 * 黄页首页大图推荐
	 * @return
	 */
	public boolean hasYellowPageBannerItemData() {
		return mBannerInstance != null && this.yellowPHomeBanner != null && this.yellowPHomeBanner.size() > 0;
	}
	
	/***
	 * 解析banner数据
	 * @param jsonStrResult
	 */
	public synchronized void parseJson(String jsonStrResult) {
		// Keys hb, sb, yb and si are all required (the menus sm and ym are optional); a
		// JSONException partway through leaves the lists already parsed replaced and skips both
		// the date update and the cache write. A state other than 0 or a null data changes nothing.
		if (jsonStrResult == null) {
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStrResult);
			// A missing "state" key makes getInt throw, and the catch below returns with nothing
			// changed. A non-zero state returns before any list is touched.
			if (jsonObj == null || jsonObj.getInt("state") != 0
					|| jsonObj.isNull("data")) {
				return;
			}
			JSONObject jsonData = jsonObj.getJSONObject("data");
			
			/** Banner数据 */
			JSONArray jsonArr = jsonData.getJSONArray("hb");
			if (this.appHomeBanner == null) {
				this.appHomeBanner = new ArrayList<WCBannerItem>();
			}
			// Lists are cleared and refilled in place, so callers that already hold a reference
			// from a getter see the new contents.
			this.appHomeBanner.clear();
			int mCount = jsonArr.length();
			for (int i = 0; i < mCount; i++) {
				WCBannerItem item = WCBannerItemParser.parseItem(jsonArr
						.getJSONObject(i));
				this.appHomeBanner.add(item);
			}

			// When "hmlib" is absent, the previous server ids are kept, and so are the "has new"
			// results based on them.
			if(!jsonData.isNull("hmlib")){
				appHomeMenuLatestIdItemFromNet = WCAppHomeMenuLatestIdItemParser.parseItem(jsonData.getJSONObject("hmlib"));
			}
			
			jsonArr = jsonData.getJSONArray("sb"); /** Shop */
			if (shopHomeBanner == null) {
				shopHomeBanner = new ArrayList<WCBannerItem>();
			}
			shopHomeBanner.clear();
			mCount = jsonArr.length();
			for (int i = 0; i < mCount; i++) {
				WCBannerItem item = WCBannerItemParser.parseItem(jsonArr
						.getJSONObject(i));
				this.shopHomeBanner.add(item);
			}
			
			if(!jsonData.isNull("sm")){ /** Shop home menu */
				jsonArr = jsonData.getJSONArray("sm");
				// Calling the getter guarantees a non-null list; the defaults it may add are
				// cleared at once. An empty "sm" array leaves the list empty, and the next
				// getShopHomeMenu call refills it with defaults.
				getShopHomeMenu().clear();
				for (int i = 0; i < jsonArr.length(); i++) {
					this.shopHomeMenu.add(WCBannerItemParser.parseItem(jsonArr.getJSONObject(i)));
				}
			}
			
			jsonArr = jsonData.getJSONArray("yb"); /** Yellow Page*/
			if (yellowPHomeBanner == null) {
				yellowPHomeBanner = new ArrayList<WCBannerItem>();
			}
			yellowPHomeBanner.clear();
			mCount = jsonArr.length();
			for (int i = 0; i < mCount; i++) {
				WCBannerItem item = WCBannerItemParser.parseItem(jsonArr
						.getJSONObject(i));
				this.yellowPHomeBanner.add(item);
			}

			if(!jsonData.isNull("ym")){ /** Yellow Page home menu (optional) */
				jsonArr = jsonData.getJSONArray("ym");
				// Follows the same steps as the shop menu: server items replace the defaults
				// entirely, and an empty "ym" array brings the defaults back on the next getter
				// call.
				getYellowPHomeMenu().clear();
				for (int i = 0; i < jsonArr.length(); i++) {
					this.yellowPHomeMenu.add(WCBannerItemParser.parseItem(jsonArr.getJSONObject(i)));
				}
			}

			jsonArr = jsonData.getJSONArray("si"); /** Home Shop*/
			if (this.homeShops == null) {
				this.homeShops = new ArrayList<WCShopItem>();
			}
			this.homeShops.clear();
			mCount = jsonArr.length();
			for (int i = 0; i < mCount; i++) {
				WCShopItem shopItem = WCShopItemParser.parseItem(jsonArr.getJSONObject(i));
				this.homeShops.add(shopItem);
			}
			
			// Reached only when all four required arrays have parsed, so the date marks a complete
			// refresh.
			this.setLastUpdateDate(new Date());
			saveToCache(this);
		} catch (JSONException e) {
			// The caller gets no signal of failure. An unchanged lastUpdateDate is the only sign
			// that the parse stopped partway.
			return;
		}
	}

	/**
	 * Leaves every field null, including appHomeMenuLatestIdItemLocal, which the forceSet methods
	 * dereference.
	 */
	public WCBanner() { }
	
	/**
	 * Takes the lists and records from the cached object by reference. Reading the shop and
	 * yellow-page menus through their getters fills in the defaults when the cached menus are
	 * empty. Afterwards homeShops and the local id record are always non-null, while the banner
	 * lists stay null if there was no cache.
	 */
	public WCBanner(boolean fromLocal) {
		if (fromLocal) {
			WCBanner banner = readFromCache();
			if (banner != null) {
				setLastUpdateDate(banner.getLastUpdateDate());
				appHomeMenuLatestIdItemFromNet = banner.appHomeMenuLatestIdItemFromNet;
				appHomeMenuLatestIdItemLocal = banner.appHomeMenuLatestIdItemLocal;
				setAppHomeBanner(banner.getAppHomeBanner());
				setShopHomeBanner(banner.getShopHomeBanner());
				setShopHomeMenu(banner.getShopHomeMenu());
				setYellowPHomeBanner(banner.getYellowPHomeBanner());
				setYellowPHomeMenu(banner.getYellowPHomeMenu());
				setHomeShops(banner.getHomeShops());
			}
		}
		if (this.homeShops == null) {
			this.homeShops = new ArrayList<WCShopItem>();
		}
		if (null == appHomeMenuLatestIdItemLocal) {
			appHomeMenuLatestIdItemLocal = new WCAppHomeMenuLatestIdItem();
		}
	}

	/**
	 * Deletes the current region's cache file and replaces both id records with empty ones. The
	 * banner and shop lists are cleared in place, but the two menus are kept. No refresh broadcast
	 * is sent.
	 */
	public synchronized void deleteFromLocalAndClearInMemory() {
		clearCurrentCache();
		appHomeMenuLatestIdItemFromNet = new WCAppHomeMenuLatestIdItem();
		appHomeMenuLatestIdItemLocal = new WCAppHomeMenuLatestIdItem();
		if (this.homeShops != null) {
			this.homeShops.clear();
		}
		if (this.appHomeBanner != null) {
			this.appHomeBanner.clear();
		}
		if (this.shopHomeBanner != null) {
			this.shopHomeBanner.clear();
		}
		if (this.yellowPHomeBanner != null) {
			this.yellowPHomeBanner.clear();
		}
		this.lastUpdateDate = null;
	}

	/**
	 * 清除本地缓存
	 */
	public static void clearCurrentCache() {
		// The removal result is only logged, so a file that could not be deleted goes unnoticed by
		// callers.
		boolean result = FileHandler.removeFileAtPath(cachePath());
		GLog.d("清除Banner: " + result);
	}
	
	private static WCBanner readFromCache() {
		WCBanner obj = null;
		try {
			// Any failure, whether a missing file, an unreadable file or an object of another
			// type, yields null.
			obj = (WCBanner) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) { }
		return obj;
	}
	
	/**
	 * Each call starts its own thread, and nothing orders them. The thread writes the shared
	 * instance as it stands when it runs, so changes made after this call may be included; it
	 * holds the instance's lock, so the lists are not changed while they are written. The file is
	 * that of the region current at this call.
	 */
	private static void saveToCache(final WCBanner iObject) {
		if (iObject != null) {
			// The path is resolved here, before the thread starts, so a later region switch does
			// not redirect this write.
			final String path = cachePath();
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (iObject) {
						FileHandler.writeObjectToFilePath(iObject, path);
					}
				}
			}).start();
		}
	}
	
	private static String cachePath() {
		// Builds a file name from the current region's idd, or 0 when no region is selected. For
		// example, region 7 gives "banner3_2_7.info". Reading, saving and clearing all resolve
		// this name at call time.
		return FilePathUtil.getCachePathForCommon("banner3_2_" 
									+ ( WCRegion.instance().getCurrentRegionItem() == null 
											? 0 
													: WCRegion.instance().getCurrentRegionItem().getIdd() )
									+ ".info");
	}

}

/*
 * Robolectric tests that drive the app's deal screens from the main tab through browsing,
 * filtering, searching, publishing, calling, favorites, owner tools and maps. Each test seeds rows
 * into the in-process server with addDeal and opens a deal home screen by tapping a module on the
 * main tab's first page. From there it follows the Intents each screen starts and builds the next
 * Activity from each one. Rows are read back through titles, position and title. These match on a
 * per-test tag prefix, so rows left in the server by other tests are ignored. Shared state is the
 * server's data, the logged-in user and the static otherUser id.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.idleOneSecond;
import static com.lanlaren.wisecity.AppTestSupport.text;
import static com.lanlaren.wisecity.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.activity.base.WCMapShowActivity;
import com.lanlaren.wisecity.activity.base.WCMapShowCarpoolStartAndEndPlaceActivity;
import com.lanlaren.wisecity.model.item.WCDealCarpoolItem;
import com.lanlaren.wisecity.model.item.WCDealFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealHouseItem;
import com.lanlaren.wisecity.model.item.WCDealJobItem;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.wheel.widget.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Deals (used goods 1, house 2, job 3, carpool 5): browse, search, publish, call, favorites, my deals, seats, map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealTest {

	/**
	 * JUnit applies this rule around every test method; what it checks is defined in
	 * AppTestSupport.
	 */
	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/** Each test is a new start of the app: FastClickUtil has seen no tap yet. */
	@Before
	public void newStart() throws Exception {
		AppTestSupport.freshStart();
	}

	@Test
	public void usedGoodsListFiltersBySupplyOrDemandAndOpensADeal() throws Exception {
		// The nanoTime tag makes every title unique to this run, so titles(list, tag) counts only
		// the three rows added here.
		String tag = "deal-" + System.nanoTime();
		// The owner argument 2 is stored as the row's userId as given; only 0 is replaced by the
		// shared other user.
		addDeal(1, 1, tag + " 旧自行车", 2);
		addDeal(1, 1, tag + " 二手冰箱", 2);
		addDeal(1, 2, tag + " 求购书桌", 2);
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_2ershou_relativelayout);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 3);
		// The list shows the rows newest first: insertion order was bicycle, fridge, wanted desk,
		// and the assertion expects the reverse.
		assertEquals("[求购书桌, 二手冰箱, 旧自行车]", titles(list, tag).toString());

		idleOneSecond();
		home.findViewById(R.id.nav_title_btn_behind_titletext).performClick();
		// The filter menu is a PopupWindow, so it is fetched as the application's latest popup
		// rather than from the activity.
		PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		idleOneSecond();
		// Entry 1 keeps supply rows only: the two rows added with supplyOrDemand 1 stay, and the
		// one added with 2 drops out.
		filter.getContentView().findViewById(R.id.popup_menu_cate_textview_1).performClick();
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 2);
		assertEquals("出售二手", text(home, R.id.nav_title_title_text));
		assertEquals("[二手冰箱, 旧自行车]", titles(list, tag).toString());

		// The list has been filtered at this point, so openRow looks the row up among the
		// remaining adapter items.
		DealDetailActivity detail = openRow(home, list, tag + " 旧自行车");
		assertEquals(tag + " 旧自行车", text(detail, R.id.deal_detail_textview_title));
		assertEquals("出售", text(detail, R.id.deal_detail_textview_type));
		// "200" is the fixed price that addDeal writes for every row.
		assertEquals("200", text(detail, R.id.deal_detail_usedgoods_textview_price));
		AppTestSupport.screenshot(detail, "deal-usedgoods-detail");
	}

	@Test
	public void publishUsedGoodsWithTwoPhotosAndAPlaceFromTheMap() throws Exception {
		AppTestSupport.login("13800000002", "123456");
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_2ershou_relativelayout);
		menu(home, R.id.popup_menu_search_and_create_cate_textview_1);
		AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择发布类型", shadowOf(type).getTitle().toString());
		// Item 0 of the publish-type dialog leads to DealCreateActivity, which is built from the
		// Intent the home screen started.
		shadowOf(type).clickOnItem(0);
		DealCreateActivity create = Robolectric.buildActivity(DealCreateActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();

		// The modulo keeps at most five digits of the timer in the title.
		String title = "deal-" + System.nanoTime() % 100000 + " 台灯";
		addPhoto(create, 1);
		addPhoto(create, 2);
		type(create, R.id.deal_create_et_title, title);
		type(create, R.id.deal_create_usedgoods_et_price, "35");
		// Wheel indexes are zero-based; the server row later shows the index plus one, so index 1
		// gives priceType "2" and kind index 3 gives pCategoryId "4".
		pick(create, R.id.deal_create_usedgoods_relativelayout_pricetype, 1);
		pick(create, R.id.deal_create_usedgoods_relativelayout_kind, 3);
		pick(create, R.id.deal_create_usedgoods_relativelayout_newoldpercent, 0);
		// The POI string has the form name|address|latitude|longitude; the address field then
		// shows the first two parts joined by a space.
		placeFromMap(create, R.id.deal_create_iv_address_tip, "人民路口|东城县人民路2号|30.2512|120.1634");
		assertEquals("人民路口 东城县人民路2号", text(create, R.id.deal_create_et_address));
		type(create, R.id.deal_create_et_desc, "全新未拆封");
		type(create, R.id.deal_create_et_contact_person, "张店主");
		// The phone field is already filled with the logged-in account's number before anything is
		// typed into it.
		assertEquals("13800000002", text(create, R.id.deal_create_et_contact_phonenum));

		idleOneSecond();
		create.findViewById(R.id.deal_create_btn_do).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要发布吗？", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the publish is confirmed, a share prompt appears; its negative button skips
		// sharing, and idling the main looper lets the screen finish.
		dialog("请点击右下角“分享”按钮").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(create.isFinishing());

		// The server row is found by the unique title, because the id is not known on the client
		// side.
		Map<String, Object> row = AppTestSupport.server().rows("deal").stream()
				.filter(r -> title.equals(r.get("title"))).findFirst().get();
		// Uploaded image URLs are stored as one ';'-separated string, so two photos split into two
		// entries under the server's base URL.
		String[] images = row.get("images").toString().split(";");
		assertEquals(2, images.length);
		assertTrue(images[1].startsWith(AppTestSupport.server().getBaseUrl() + "p/du/d_"));
		assertEquals("2", row.get("priceType"));
		assertEquals("4", row.get("pCategoryId"));
		assertEquals("30.2512", row.get("latitude"));

		// After publishing, the create screen starts the detail screen of the new deal; "1/2"
		// shows the first of the two photos.
		DealDetailActivity detail = Robolectric.buildActivity(DealDetailActivity.class,
				shadowOf(create).getNextStartedActivity()).setup().get();
		assertEquals(title, text(detail, R.id.deal_detail_textview_title));
		assertEquals("1/2", text(detail, R.id.deal_detail_tv_photo_index));
		assertEquals("人民路口 东城县人民路2号", text(detail, R.id.deal_detail_textview_address));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.deal_detail_imageview_address_pic).getVisibility());
		AppTestSupport.screenshot(detail, "deal-published-usedgoods");
	}

	@Test
	public void searchJobsByKeyword() throws Exception {
		String tag = "deal-" + System.nanoTime();
		// For kind 3, addDeal stores the title under jobTitle, which is the field the job list and
		// title() read.
		addDeal(3, 1, tag + " 招聘仓库管理员", 2);
		addDeal(3, 2, tag + " 求职仓库保管", 2);
		addDeal(3, 1, tag + " 招聘厨师", 2);
		AppTestSupport.login("13800000002", "123456");
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_3gongzuo_relativelayout);
		menu(home, R.id.popup_menu_search_and_create_cate_textview_0);
		AlertDialog ask = dialog("请输入关键词");
		((EditText) shadowOf(ask).getView()).setText(" 仓库 ");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(home).getNextStartedActivity();
		// The search screen is told which deal kind to search through the dealKind extra, here 3
		// for jobs.
		assertEquals(3, open.getIntExtra("dealKind", 0));
		DealSearchForKeyActivity search = Robolectric.buildActivity(DealSearchForKeyActivity.class, open).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) search.findViewById(R.id.deal_search_for_key_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 2);
		assertEquals("[求职仓库保管, 招聘仓库管理员]", titles(list, tag).toString());
		openRow(search, list, tag + " 招聘仓库管理员");
	}

	@Test
	public void callThePosterOfAHouseDealButNotOfAnExpiredOne() throws Exception {
		String tag = "deal-" + System.nanoTime();
		addDeal(2, 1, tag + " 出租两室", 0);
		addDeal(2, 1, tag + " 出租门面", 0);
		int expired = addDeal(2, 1, tag + " 出租车库", 0);
		// Status 101 set directly on the server row is what makes the detail screen answer the
		// call button with the expired toast.
		AppTestSupport.server().set("deal", expired, "status", 101);
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_4zufang_relativelayout);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 3);
		for (String title : new String[] {"出租两室", "出租门面"}) {
			DealDetailActivity detail = openRow(home, list, tag + " " + title);
			idleOneSecond();
			detail.findViewById(R.id.common_detail_bottom_ib_tel).performClick();
			AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
			// The expected number is rebuilt the same way addDeal built it: hashCode masked with
			// 0xfff gives 0 to 4095, padded to four digits, so a masked value of 37 yields
			// 13900000037.
			String phone = "1390000" + String.format("%04d", (tag + " " + title).hashCode() & 0xfff);
			// The contact dialog lists the contact person and the phone joined by a colon.
			assertEquals("李四:" + phone, contact.getListView().getAdapter().getItem(0).toString());
			shadowOf(contact).clickOnItem(0);
			// Choosing the entry opens the dialer with a tel: URI rather than placing the call.
			Intent dial = shadowOf(detail).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:" + phone, dial.getData().toString());
		}
		DealDetailActivity old = openRow(home, list, tag + " 出租车库");
		idleOneSecond();
		old.findViewById(R.id.common_detail_bottom_ib_tel).performClick();
		assertEquals("已过期", ShadowToast.getTextOfLatestToast());
		// For the expired deal no Intent is started at all, only the toast is shown.
		assertNull(shadowOf(old).getNextStartedActivity());
	}

	@Test
	public void favoriteTwoCarpoolsAndSeeThemInMyFavorites() throws Exception {
		String tag = "deal-" + System.nanoTime();
		// For kind 5, addDeal stores the title as startPlace, so the carpool list shows it as the
		// start place.
		addDeal(5, 1, tag + " 东城车站", 0);
		addDeal(5, 2, tag + " 东城医院", 0);
		AppTestSupport.login("13800000002", "123456");
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_6pinche_relativelayout);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 2);
		for (String title : new String[] {"东城车站", "东城医院"}) {
			DealDetailActivity detail = openRow(home, list, tag + " " + title);
			idleOneSecond();
			detail.findViewById(R.id.common_detail_bottom_ib_favorite).performClick();
			// The toast is awaited because the favorite answer arrives from a background request;
			// the reset that follows keeps the next pass from matching this toast.
			AppTestSupport.waitUntil(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
		}
		// Entry 2 of the "+" menu opens the favorites screen, which uses the same list view id as
		// the home screen.
		menu(home, R.id.popup_menu_search_and_create_cate_textview_2);
		DealMyFavoriteActivity favorites = Robolectric.buildActivity(DealMyFavoriteActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		PullToRefreshListView favoriteList = (PullToRefreshListView) favorites.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(favoriteList, tag).size() == 2);
		// Favorites also come newest first: the hospital deal was favorited second and is listed
		// first.
		assertEquals("[东城医院, 东城车站]", titles(favoriteList, tag).toString());

		// cancelling one (asked first) takes it out of the favorites list
		DealDetailActivity detail = openRow(favorites, favoriteList, tag + " 东城医院");
		// The favorites screen stays alive behind the detail screen, so the list is checked on
		// that screen itself.
		idleOneSecond();
		detail.findViewById(R.id.common_detail_bottom_ib_favorite).performClick();
		// Un-favoriting asks for confirmation first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> titles(favoriteList, tag).size() == 1);
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myPublishedHouseDealsOpenWithTheOwnersTools() throws Exception {
		String tag = "deal-" + System.nanoTime();
		// Rows added with owner 2 are the only ones the logged-in account's own list is expected
		// to show; the owner-0 row belongs to another user and must stay out.
		addDeal(2, 1, tag + " 出租单间", 2);
		addDeal(2, 2, tag + " 求租商铺", 2);
		addDeal(2, 1, tag + " 别人的房", 0);
		AppTestSupport.login("13800000002", "123456");
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_4zufang_relativelayout);
		menu(home, R.id.popup_menu_search_and_create_cate_textview_3);
		DealMyPublishActivity mine = Robolectric.buildActivity(DealMyPublishActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 2);
		assertEquals("[求租商铺, 出租单间]", titles(list, tag).toString());
		DealDetailActivity detail = openRow(mine, list, tag + " 出租单间");
		// The owner's detail screen differs from a visitor's: the right title button reads delete,
		// the operation bar is shown and the report row is hidden.
		assertEquals("删除", text(detail, R.id.nav_title_btn_right));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.deal_detail_linearlayout_operation).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.common_detail_report_linearlayout).getVisibility());
		// the owner asks for promotion (置顶) through the contact screen
		idleOneSecond();
		// Set-to-top does not change the deal; it opens ContactUsActivity with the isSetToTop
		// flag.
		detail.findViewById(R.id.deal_detail_btn_set_to_top).performClick();
		Intent promote = shadowOf(detail).getNextStartedActivity();
		assertEquals(ContactUsActivity.class.getName(), promote.getComponent().getClassName());
		assertTrue(promote.getBooleanExtra("isSetToTop", false));
	}

	@Test
	public void publishACarpoolThenUpdateItsSeatsAndDeleteIt() throws Exception {
		AppTestSupport.login("13800000002", "123456");
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_6pinche_relativelayout);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.deal_home_pulltorefresh_listview);
		menu(home, R.id.popup_menu_search_and_create_cate_textview_1);
		shadowOf(dialog("请选择发布类型")).clickOnItem(0);
		DealCreateActivity create = Robolectric.buildActivity(DealCreateActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		String tag = "deal-" + System.nanoTime() % 100000;
		String start = tag + " 东城汽车站";
		// the framework's clock (which the date picker's calendar reads) shows the real time, as on a phone
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
		idleOneSecond();
		create.findViewById(R.id.deal_create_carpool_relativelayout_starttime).performClick();
		// The date picker is confirmed with the time it starts with.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pick_ymdhm_datetime_btn_ok).performClick();
		type(create, R.id.deal_create_carpool_et_starttime_message, "早上八点");
		type(create, R.id.deal_create_et_startplace, start);
		type(create, R.id.deal_create_et_endplace, "西城县政府");
		// Seat wheel index 3 shows up as four remaining seats on the detail screen, the index plus
		// one.
		pick(create, R.id.deal_create_carpool_et_seatnumber, 3);
		type(create, R.id.deal_create_carpool_et_price, "15");
		type(create, R.id.deal_create_carpool_et_carmodel, "白色轿车");
		type(create, R.id.deal_create_et_contact_person, "张店主");
		idleOneSecond();
		create.findViewById(R.id.deal_create_btn_do).performClick();
		dialog("确定要发布吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog("请点击右下角“分享”按钮").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DealDetailActivity detail = Robolectric.buildActivity(DealDetailActivity.class,
				shadowOf(create).getNextStartedActivity()).setup().get();
		assertEquals("余4座", text(detail, R.id.deal_detail_carpool_textview_supply_remainingseatnum));
		// The home list opened before publishing refreshes on its own and picks up the new
		// carpool.
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 1);

		// the owner sets the seats left to 2; the home list follows
		pick(detail, R.id.deal_detail_btn_update, 2);
		dialog("确定更新座位数为2？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A successful update finishes the detail screen, so its finishing state is the signal to
		// wait for.
		AppTestSupport.waitUntil(() -> detail.isFinishing());
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
		// The deal's server id is read from the refreshed list item, so it can be matched against
		// the server row.
		int id = ((WCDealCarpoolItem) list.getRefreshableView().getAdapter().getItem(position(list, start))).getIdd();
		// The server keeps remainingSeatNum as the string "2", while the list item returns it as
		// an int.
		assertEquals("2", AppTestSupport.server().rows("deal").stream().filter(r -> r.get("idd").equals(id)).findFirst().get()
				.get("remainingSeatNum"));
		// The item in the home list reflects the new seat count without the list being reopened.
		assertEquals(2, ((WCDealCarpoolItem) list.getRefreshableView().getAdapter().getItem(position(list, start))).getRemainingSeatNum());

		// then deletes it from the detail screen; the home list drops it
		DealDetailActivity again = openRow(home, list, start);
		assertEquals("余2座", text(again, R.id.deal_detail_carpool_textview_supply_remainingseatnum));
		// On the owner's detail screen the right title button deletes the deal once the
		// confirmation is accepted.
		again.findViewById(R.id.nav_title_btn_right).performClick();
		dialog("确定要删除这条内容吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> again.isFinishing());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(AppTestSupport.server().rows("deal").stream().noneMatch(r -> r.get("idd").equals(id)));
		// The list drops the row only after pending main-thread work runs, so the looper is idled
		// before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, titles(list, tag).size());
	}

	@Test
	public void mapsShowTheDealsPlaceAndTheCarpoolRoute() throws Exception {
		String tag = "deal-" + System.nanoTime();
		int goods = addDeal(1, 1, tag + " 旧书架", 0);
		// The coordinates and address are written straight into the server row, because addDeal
		// sets none of them.
		AppTestSupport.server().set("deal", goods, "latitude", 30.2512);
		AppTestSupport.server().set("deal", goods, "longitude", 120.1634);
		AppTestSupport.server().set("deal", goods, "address", "人民路2号");
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_2ershou_relativelayout);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 1);
		DealDetailActivity detail = openRow(home, list, tag + " 旧书架");
		idleOneSecond();
		detail.findViewById(R.id.deal_detail_imageview_address_pic).performClick();
		// The map screen centers its camera on the deal's own coordinates.
		LatLng place = mapCenter(shadowOf(detail).getNextStartedActivity(), WCMapShowActivity.class);
		assertEquals(30.2512, place.latitude, 1e-9);
		assertEquals(120.1634, place.longitude, 1e-9);

		int carpool = addDeal(5, 1, tag + " 东城", 0);
		// The start and end coordinates are also set on the server row directly, one key at a
		// time.
		for (Object[] kv : new Object[][] {{"startLatitude", 30.2}, {"startLongitude", 120.0}, {"endLatitude", 30.4}, {"endLongitude", 120.2}}) {
			AppTestSupport.server().set("deal", carpool, (String) kv[0], kv[1]);
		}
		DealHomeActivity carpools = openDealHome(R.id.main_tab_home_header_module_6pinche_relativelayout);
		PullToRefreshListView carpoolList = (PullToRefreshListView) carpools.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(carpoolList, tag).size() == 1);
		DealDetailActivity route = openRow(carpools, carpoolList, tag + " 东城");
		idleOneSecond();
		route.findViewById(R.id.deal_detail_carpool_imageview_startandend_pic).performClick();
		LatLng middle = mapCenter(shadowOf(route).getNextStartedActivity(), WCMapShowCarpoolStartAndEndPlaceActivity.class);
		// The route map centers on the midpoint: (30.2 + 30.4) / 2 = 30.3 and (120.0 + 120.2) / 2
		// = 120.1.
		assertEquals(30.3, middle.latitude, 1e-9);
		assertEquals(120.1, middle.longitude, 1e-9);
	}

	@Test
	public void commentsReportAndShareOpenForTheDeal() throws Exception {
		String tag = "deal-" + System.nanoTime();
		int job = addDeal(3, 1, tag + " 招聘司机", 0);
		int carpool = addDeal(5, 1, tag + " 西城", 0);
		AppTestSupport.login("13800000002", "123456");
		// Each case holds the home module, the row title, the server id, the expected comment
		// moduleId and the expected report kind.
		Object[][] cases = {{R.id.main_tab_home_header_module_3gongzuo_relativelayout, tag + " 招聘司机", job, 7, 8},
				{R.id.main_tab_home_header_module_6pinche_relativelayout, tag + " 西城", carpool, 4, 10}};
		for (Object[] c : cases) {
			DealHomeActivity home = openDealHome((Integer) c[0]);
			PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.deal_home_pulltorefresh_listview);
			AppTestSupport.waitUntil(() -> titles(list, tag).size() == 1);
			DealDetailActivity detail = openRow(home, list, (String) c[1]);
			idleOneSecond();
			detail.findViewById(R.id.common_detail_bottom_ib_comment).performClick();
			Intent comments = shadowOf(detail).getNextStartedActivity();
			assertEquals(WCCommentListActivity.class.getName(), comments.getComponent().getClassName());
			assertEquals(c[3], comments.getIntExtra("moduleId", 0));
			assertEquals(c[2], comments.getIntExtra("objectId", 0));
			// Both deals were added with owner 0, so the author passed to the comments screen is
			// the shared otherUser id.
			assertEquals(otherUser, comments.getIntExtra("authorUserId", 0));
			idleOneSecond();
			detail.findViewById(R.id.common_detail_report_textview_report).performClick();
			Intent report = shadowOf(detail).getNextStartedActivity();
			assertEquals(WCReportActivity.class.getName(), report.getComponent().getClassName());
			assertEquals(c[4], report.getIntExtra("kind", 0));
			assertEquals(c[2], report.getIntExtra("objectId", 0));
			idleOneSecond();
			detail.findViewById(R.id.common_detail_bottom_ib_share).performClick();
			// Share starts a chooser, and the text being shared sits inside the chooser's
			// EXTRA_INTENT and ends with the deal's id.
			Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("share/deal/" + c[2]));
		}
	}

	@Test
	public void publishingAsksForALoginThenForTheRequiredFields() throws Exception {
		// With the stored user purged, the "+" button asks for a login first instead of opening
		// the menu.
		WCUser.purgeUser();
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_2ershou_relativelayout);
		idleOneSecond();
		home.findViewById(R.id.nav_title_imagebtn_right).performClick();
		AlertDialog ask = dialog("提示");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WCLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		idleOneSecond();
		// After logging in, the same home screen now opens the menu.
		AppTestSupport.login("13800000002", "123456");
		menu(home, R.id.popup_menu_search_and_create_cate_textview_1);
		shadowOf(dialog("请选择发布类型")).clickOnItem(0);
		DealCreateActivity create = Robolectric.buildActivity(DealCreateActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// Validation runs in field order: an empty title is rejected before the price is looked
		// at, and once a title is given the missing price is reported.
		String[][] steps = {{"", "请填写标题"}, {"旧电脑", "请填写售价"}};
		for (String[] step : steps) {
			type(create, R.id.deal_create_et_title, step[0]);
			idleOneSecond();
			create.findViewById(R.id.deal_create_btn_do).performClick();
			assertEquals(step[1], ShadowToast.getTextOfLatestToast());
		}
		type(create, R.id.deal_create_usedgoods_et_price, "800");
		pick(create, R.id.deal_create_usedgoods_relativelayout_pricetype, 0);
		pick(create, R.id.deal_create_usedgoods_relativelayout_kind, 1);
		pick(create, R.id.deal_create_usedgoods_relativelayout_newoldpercent, 1);
		type(create, R.id.deal_create_et_desc, "能正常开机");
		type(create, R.id.deal_create_et_address, "东城县");
		// Activities started earlier are cleared, so the next check sees only what this publish
		// attempt starts.
		shadowOf(create).clearNextStartedActivities();
		idleOneSecond();
		create.findViewById(R.id.deal_create_btn_do).performClick();
		// no place picked on the map yet: the map picker opens
		assertEquals("长按地图，设置地点", ShadowToast.getTextOfLatestToast());
		assertEquals(WCMapLatLongSelectActivity.class.getName(),
				shadowOf(create).getNextStartedActivityForResult().intent.getComponent().getClassName());
		placeFromMap(create, R.id.deal_create_iv_address_tip, "东城中学|东城县学府路1号|30.2544|120.1611");
		type(create, R.id.deal_create_et_contact_person, "张店主");
		// "0571123" has seven digits, so it fails the eleven-digit phone rule and publishing
		// stops.
		type(create, R.id.deal_create_et_contact_phonenum, "0571123");
		idleOneSecond();
		create.findViewById(R.id.deal_create_btn_do).performClick();
		assertEquals("请填写11位电话号码", ShadowToast.getTextOfLatestToast());
		// None of the rejected attempts reached the server.
		assertTrue(AppTestSupport.server().rows("deal").stream().noneMatch(r -> "旧电脑".equals(r.get("title"))));
	}

	@Test
	public void jobListLoadsTheSecondPageAtItsEnd() throws Exception {
		String tag = "P-" + System.nanoTime();
		// 23 rows make one full page of 20 and a second page of 3.
		for (int i = 1; i <= 23; i++) addDeal(3, 1, tag + " 岗位" + i, 0);
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_3gongzuo_relativelayout);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 20);
		// Newest first, so the last row added, number 23, opens the first page.
		assertEquals("岗位23", titles(list, tag).get(0));
		ListView lv = list.getRefreshableView();
		// Selecting the last row scrolls the list to its end, which triggers loading of the next
		// page.
		lv.setSelection(lv.getCount() - 1);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 23);
		assertEquals("岗位1", titles(list, tag).get(22));
	}

	@Test
	public void houseListFiltersByTheHouseKind() throws Exception {
		String tag = "E1h-" + System.nanoTime();
		int[] kinds = {1, 3, 3};
		String[] titles = {"出租两居", "卖学区房", "卖临街铺"};
		for (int i = 0; i < 3; i++) {
			// All kinds here are odd, so every row gets supplyOrDemand 1; the kind is then
			// overwritten on the server, because addDeal always writes 1.
			int id = addDeal(2, kinds[i] % 2 == 1 ? 1 : 2, tag + " " + titles[i], 0);
			AppTestSupport.server().set("deal", id, "kind", kinds[i]);
		}
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_4zufang_relativelayout);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 3);
		idleOneSecond();
		home.findViewById(R.id.nav_title_btn_behind_titletext).performClick();
		PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		idleOneSecond();
		// Filter entry 3 keeps the two rows whose kind is 3 and drops the kind-1 rental.
		filter.getContentView().findViewById(R.id.popup_menu_cate_textview_3).performClick();
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 2);
		assertEquals("卖房", text(home, R.id.nav_title_title_text));
		assertEquals("[卖临街铺, 卖学区房]", titles(list, tag).toString());
	}

	// ------------------------------------------------------------------ helpers

	private static int otherUser;

	/** A deal stored as the server's data (a test's input); owner 0 = another user than the seed's. */
	static int addDeal(int kind, int supplyOrDemand, String title, int owner) throws Exception {
		// One map carries the fields of every deal kind, so a single helper serves used goods,
		// houses, jobs and carpools; only the title key changes with the kind.
		Map<String, Object> d = new HashMap<>();
		d.put("dealKind", kind);
		d.put("supplyOrDemand", supplyOrDemand);
		// Kind 3 puts the title under jobTitle and kind 5 under startPlace; these are the same
		// getters title() reads back.
		d.put(kind == 3 ? "jobTitle" : kind == 5 ? "startPlace" : "title", title);
		d.put("kind", 1);
		d.put("price", "200");
		d.put("priceType", 1);
		d.put("pCategoryId", 1);
		d.put("newOldPercent", 2);
		d.put("houseArea", 90);
		d.put("endPlace", "西城县");
		d.put("seatNum", 4);
		d.put("remainingSeatNum", 3);
		d.put("carModel", "轿车");
		// The start time is the current wall-clock time in the server's date format.
		d.put("startTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		d.put("startTimeMessage", "上午");
		d.put("desc", "八成新，自取");
		d.put("dealPerson", "李四");
		// The phone is derived from the title, so a test can rebuild the same number later without
		// storing it.
		d.put("dealPhone", "1390000" + String.format("%04d", title.hashCode() & 0xfff));
		// Owner 0 is resolved to one shared extra user, created on first need and reused through
		// the static field afterwards.
		if (owner == 0) {
			if (otherUser == 0) {
				otherUser = AppTestSupport.addRow("user", "phone", "13800000009", "password", "123456", "username", "李四");
			}
			owner = otherUser;
		}
		d.put("userId", owner);
		d.put("status", 1);
		// Returns the id the server assigns, which tests use to edit the row or to compare Intent
		// extras.
		return AppTestSupport.server().add("deal", d);
	}

	/** Taps the list row with this title and builds the detail screen from the Intent the list built. */
	static DealDetailActivity openRow(Activity screen, PullToRefreshListView list, String title) {
		idleOneSecond();
		// Rows are looked up in the adapter, and the same index is passed as both position and id
		// to the click.
		ListView rows = list.getRefreshableView();
		int pos = position(list, title);
		rows.performItemClick(rows.getChildAt(pos), pos, pos);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(DealDetailActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(DealDetailActivity.class, open).setup().get();
	}

	/** From the start: the home tab's module opens DealHomeActivity with the Intent the home tab builds. */
	static DealHomeActivity openDealHome(int moduleId) throws Exception {
		// Every call starts a new main tab, so the deal home screen always comes from the Intent
		// the home page builds.
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		// The home page is page 0 of the ViewPager, found by the tag FragmentPagerAdapter gives
		// its fragments: android:switcher, the pager id and the page index.
		View homeTab = main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":0").getView();
		idleOneSecond();
		homeTab.findViewById(moduleId).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(DealHomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DealHomeActivity.class, intent).setup().get();
	}

	/** The "+" menu of a deal or yellow-page home screen, then one of its entries. */
	static void menu(Activity home, int entry) {
		idleOneSecond();
		// The "+" button opens a popup, and the requested entry is clicked inside that popup's
		// content view.
		home.findViewById(R.id.nav_title_imagebtn_right).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		idleOneSecond();
		popup.getContentView().findViewById(entry).performClick();
	}

	/** Waits for the dialog with this title (answers come from background threads). */
	static AlertDialog dialog(String title) throws Exception {
		// Polls until a dialog with this title is the latest one; String.valueOf turns a null
		// title into "null" instead of throwing.
		AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens a PickSingle wheel and confirms the given index. */
	static void pick(Activity a, int opener, int index) {
		idleOneSecond();
		a.findViewById(opener).performClick();
		View wheel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((WheelView) wheel.findViewById(R.id.pick_single_wheelview)).setCurrentItem(index);
		wheel.findViewById(R.id.pick_title_btn_ok).performClick();
		// Idling the main looper lets the chosen value reach the screen before the caller reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The map picker, as the screen opens it for a result: the located place's nearby list, first entry. */
	static void placeFromMap(Activity a, int opener, String poi) throws Exception {
		// These properties are set only while the picker runs; the finally block clears them even
		// if an assertion fails, so later tests never see them.
		System.setProperty("wisecity.location.lat", "30.25");
		System.setProperty("wisecity.location.lng", "120.16");
		System.setProperty("wisecity.poi", poi);
		try {
			idleOneSecond();
			a.findViewById(opener).performClick();
			// The screen opens the picker for a result, so the test builds that picker itself from
			// the recorded Intent.
			ShadowActivity.IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(WCMapLatLongSelectActivity.class.getName(), forResult.intent.getComponent().getClassName());
			WCMapLatLongSelectActivity map = Robolectric.buildActivity(WCMapLatLongSelectActivity.class, forResult.intent).setup().get();
			ListView places = (ListView) map.findViewById(R.id.map_latlong_select_listview_current_locations);
			// The nearby list fills in asynchronously; the test waits until it is visible and has
			// at least one row.
			AppTestSupport.waitUntil(() -> places.getVisibility() == View.VISIBLE && places.getChildCount() > 0);
			places.performItemClick(places.getChildAt(0), 0, 0);
			assertTrue(map.isFinishing());
			// The picker's result code and Intent are passed back to the opener as its activity
			// result.
			shadowOf(a).receiveResult(forResult.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		} finally {
			System.clearProperty("wisecity.location.lat");
			System.clearProperty("wisecity.location.lng");
			System.clearProperty("wisecity.poi");
		}
	}

	/** "添加照片" -> "相册": the gallery answers with a picture file, which the screen uploads. */
	static void addPhoto(DealCreateActivity create, int n) throws Exception {
		GridView grid = (GridView) create.findViewById(R.id.deal_create_choosephoto_module_gridview);
		// The count before the pick is kept, so the wait knows when exactly one new thumbnail has
		// appeared.
		int before = grid.getAdapter().getCount();
		idleOneSecond();
		create.findViewById(R.id.deal_create_choosephoto_module_relativelayout_pick).performClick();
		// Item 1 of the source dialog is the gallery choice, which starts an ACTION_PICK for a
		// result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult forResult = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, forResult.intent.getAction());
		// n changes both the file name and the int argument, so each call supplies a different
		// picture.
		Uri uri = AppTestSupport.galleryPicture("gallery-" + n, 0xFF336699 + n);
		shadowOf(create).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().setData(uri));
		AppTestSupport.waitUntil(() -> grid.getAdapter().getCount() == before + 1);
		// the grid shows the picked picture from its local copy
		View thumb = grid.getAdapter().getView(before, null, grid);
		ImageView shown = (ImageView) thumb.findViewById(R.id.deal_create_choosephoto_module_imageview_item);
		assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap() != null);
	}

	/** Builds the map screen from the Intent the detail screen built; where its camera points. */
	static LatLng mapCenter(Intent intent, Class<? extends WCMapShowActivity> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		WCMapShowActivity map = Robolectric.buildActivity(screen, intent).setup().get();
		// The camera target is read from the AMap held by the screen's map fragment.
		AMap aMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_show_map)).getMap();
		return aMap.getCameraPosition().target;
	}

	/**
	 * Lists the titles of rows whose title starts with the tag, with the tag and the following
	 * space removed, so "deal-123 旧自行车" gives "旧自行车". Rows without a title, or from other tests,
	 * are skipped, and the adapter's order is kept.
	 */
	static List<String> titles(PullToRefreshListView list, String tag) {
		List<String> out = new ArrayList<>();
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			String t = title(o);
			if (t != null && t.startsWith(tag)) out.add(t.substring(tag.length() + 1));
		}
		return out;
	}

	/**
	 * Returns the first adapter index whose full title matches exactly, and throws AssertionError
	 * if no row matches.
	 */
	static int position(PullToRefreshListView list, String title) {
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (title.equals(title(o))) return i;
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Favorite items wrap a deal and are unwrapped through getDealItem by reflection; each deal
	 * type then returns the field addDeal stored its title in. Any other object, including null,
	 * gives null.
	 */
	static String title(Object o) {
		if (o instanceof WCDealFavoriteItem) {
			try {
				o = o.getClass().getMethod("getDealItem").invoke(o);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		if (o instanceof WCDealUsedGoodsItem) return ((WCDealUsedGoodsItem) o).getTitle();
		if (o instanceof WCDealHouseItem) return ((WCDealHouseItem) o).getTitle();
		if (o instanceof WCDealJobItem) return ((WCDealJobItem) o).getJobTitle();
		if (o instanceof WCDealCarpoolItem) return ((WCDealCarpoolItem) o).getStartPlace();
		return null;
	}
}

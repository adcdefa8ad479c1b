/*
 * Robolectric tests that drive the customer side of the shop screens from start to finish. Each
 * test first seeds rows into the test server through the helpers at the bottom, such as shop,
 * item, category, evaluate, reply, favorite and user. It then starts the main tab with
 * startInRegion or opens a screen directly, and moves through the screens with click and tap,
 * catching each started activity with nextScreen. Because loading runs asynchronously, list
 * contents are read by building adapter views in texts and polled with AppTestSupport.waitUntil.
 * Rows must be seeded before the screen that loads them opens, and customer logs in before any
 * action that needs a user.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.nextScreen;
import static com.lanlaren.wisecity.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.GWeather;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shops, customer side: categories and kinds, search, a shop's page and cart, details, items, sales, favorites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

	/**
	 * A rule built by AppTestSupport that wraps every test in this class.
	 */
	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/**
	 * Each test's clock starts anew; the double-tap guard must not remember an earlier test's taps.
	 * Nor does a test find the region, banner, weather and user an earlier test picked.
	 */
	@Before
	public void forgetEarlierTaps() throws Exception {
		AppTestSupport.freshStart();
	}

	@Test
	public void categoryMenuListsTheShopsOfTheCategory() throws Exception {
		// Two gift shops go in pCategoryId 7 and one restaurant in category 1 with kind 1; the
		// restaurant must not show up in the gift list.
		shop("礼品甲店", 7, 0);
		shop("礼品乙店", 7, 0);
		shop("饭店丙", 1, 1);
		ActivityController<MainTabActivity> main = startInRegion();
		View home = tab(main, 0);
		click(home, R.id.main_tab_home_header_module_1guangjie_relativelayout);
		ShopHomeActivity shopHome = nextScreen(main.get(), ShopHomeActivity.class);
		GridView menu = (GridView) shopHome.findViewById(R.id.shop_home_gridview_menu);
		// A GridView has no header row, so texts reads from position 0 and lists every menu title.
		assertEquals("[随便逛逛, 餐饮美食, 超市百货, 礼品手工]", texts(menu.getAdapter(), menu, R.id.banner_home_menu_textview_title, 0).toString());
		// Position 3 is the fourth entry, 礼品手工. The list it opens must hold the two category-7
		// shops.
		tap(menu, 3);
		ShopsListActivity list = nextScreen(shopHome, ShopsListActivity.class);
		ListView rows = rowsWith(list, R.id.shops_list_pulltorefresh_listview, R.id.listview_shops_list_tv_title, "礼品甲店");
		// mine keeps only rows starting with 礼品 or 饭店, which hides rows left by earlier tests. 饭店
		// is kept so that the restaurant's absence is checked. The shop added later is listed
		// first.
		assertEquals("[礼品乙店, 礼品甲店]", mine(rows, R.id.listview_shops_list_tv_title, "礼品", "饭店").toString());
		// texts starts at 1 to skip the pull-to-refresh header, so an index in that list plus 1
		// gives the adapter position.
		tap(rows, 1 + texts(rows.getAdapter(), rows, R.id.listview_shops_list_tv_title, 1).indexOf("礼品甲店"));
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ShopHomePageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("礼品甲店", open.getStringExtra("initialShopName"));
	}

	@Test
	public void categoryListLoadsItsSecondPageAtTheEnd() throws Exception {
		// Twenty-three shops are seeded so that the first page cannot hold them all.
		for (int i = 1; i <= 23; i++) shop("分页店" + i, 1, 0);
		// Counts every category-1 shop on the server, including any left by earlier tests, which
		// is the size the list should reach after the second page loads.
		int total = (int) AppTestSupport.server().rows("shop").stream().filter(r -> Integer.valueOf(1).equals(r.get("pCategoryId"))).count();
		ActivityController<MainTabActivity> main = startInRegion();
		click(tab(main, 0), R.id.main_tab_home_header_module_1guangjie_relativelayout);
		ShopHomeActivity shopHome = nextScreen(main.get(), ShopHomeActivity.class);
		tap((GridView) shopHome.findViewById(R.id.shop_home_gridview_menu), 1);
		ShopsListActivity list = nextScreen(shopHome, ShopsListActivity.class);
		// The test expects the first page to hold 20 rows.
		ListView rows = list(list, R.id.shops_list_pulltorefresh_listview, 20);
		// The newest shop, 分页店23, comes first.
		assertEquals("分页店23", texts(rows.getAdapter(), rows, R.id.listview_shops_list_tv_title, 1).get(0));
		// Selecting the last row scrolls the list to its end, which should trigger the next page.
		// Idling the main looper lets the posted scroll work run.
		rows.setSelection(rows.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		list(list, R.id.shops_list_pulltorefresh_listview, total);
		// The oldest shop, 分页店1, only shows up once the second page has been appended.
		assertTrue(texts(rows.getAdapter(), rows, R.id.listview_shops_list_tv_title, 1).contains("分页店1"));
	}

	@Test
	public void kindModuleListsTheShopsOfTheKind() throws Exception {
		shop("外卖甲店", 1, 1);
		shop("外卖乙店", 1, 1);
		shop("酒店丙", 2, 2);
		// Kind 1 maps to the waimai module in kindList, and the nav title must read 美食外卖.
		ShopsListForKindActivity list = kindList(1);
		assertEquals("美食外卖", ((TextView) list.findViewById(R.id.nav_title_title_text)).getText().toString());
		ListView rows = rowsWith(list, R.id.shops_list_pulltorefresh_listview, R.id.main_tab_home_shopitem_textview_shopname, "外卖甲店");
		// 酒店丙 has kind 2, so the prefix filter must not find it in the kind-1 list.
		assertEquals("[外卖乙店, 外卖甲店]", mine(rows, R.id.main_tab_home_shopitem_textview_shopname, "外卖", "酒店").toString());
		// the kind list's adapter ends with an empty row
		assertEquals("", texts(rows.getAdapter(), rows, R.id.main_tab_home_shopitem_textview_shopname, rows.getAdapter().getCount() - 1).get(0));
		// The tap must open the shop page with the shop's name passed in initialShopName.
		tap(rows, 1 + texts(rows.getAdapter(), rows, R.id.main_tab_home_shopitem_textview_shopname, 1).indexOf("外卖乙店"));
		assertEquals("外卖乙店", shadowOf(list).getNextStartedActivity().getStringExtra("initialShopName"));
	}

	@Test
	public void searchByNameAfterLogin() throws Exception {
		// Three shops share category 3, but only two have names containing the search key 搜索.
		shop("搜索一号店", 3, 0);
		shop("搜索二号店", 3, 0);
		shop("别的店", 3, 0);
		ActivityController<MainTabActivity> main = startInRegion();
		// Login comes before the search. The test name says the search runs after login.
		customer("13900000011");
		click(tab(main, 0), R.id.main_tab_home_header_module_1guangjie_relativelayout);
		ShopHomeActivity shopHome = nextScreen(main.get(), ShopHomeActivity.class);
		// The right nav button opens a dialog whose view is the EditText used for the key.
		click(shopHome, R.id.nav_title_btn_right);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("请输入店铺名称", shadowOf(ask).getTitle().toString());
		((EditText) shadowOf(ask).getView()).setText("搜索");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShopSearchForKeyActivity search = nextScreen(shopHome, ShopSearchForKeyActivity.class);
		ListView rows = rowsWith(search, R.id.shop_search_for_key_pulltorefresh_listview, R.id.listview_shops_list_tv_title, "搜索一号店");
		// 别的店 is included in the prefix filter so that its absence from the results is checked.
		assertEquals("[搜索二号店, 搜索一号店]", mine(rows, R.id.listview_shops_list_tv_title, "搜索", "别的").toString());
	}

	@Test
	public void shopPageShowsCategoriesAndFillsTheCart() throws Exception {
		// Category 8 with kind 4 puts the shop in the kind-4 list that openShop reads.
		int shopId = shop("购物店", 8, 4);
		int rice = category(shopId, "粮油");
		int drinks = category(shopId, "饮品");
		// Prices are in fen. 小米 costs 1200 against an original 1500, and 黑米 has no discount.
		item(shopId, rice, "小米", 1200, 1500);
		item(shopId, rice, "黑米", 800, 800);
		item(shopId, drinks, "豆浆", 300, 300);
		ShopHomePageActivity page = openShop(4, "购物店");
		ListView cats = (ListView) page.findViewById(R.id.shop_home_page_listview_category);
		ListView items = (ListView) page.findViewById(R.id.shop_home_page_listview_items);
		assertEquals("[粮油, 饮品]", texts(cats.getAdapter(), cats, R.id.listview_shop_home_page_category_textview_title, 0).toString());
		// Only the first category's items show until another category is tapped.
		assertEquals("[小米, 黑米]", texts(items.getAdapter(), items, R.id.listview_shop_home_page_item_textview_title, 0).toString());
		Button confirm = (Button) page.findViewById(R.id.shopping_cart_bottom_view_btn_confirm);
		// With an empty cart, the button shows the shop's playPrice of 1000 fen, seeded by shopOf,
		// as a ¥10 minimum.
		assertEquals("¥10起购", confirm.getText().toString());
		plus(items, 0);
		plus(items, 0);
		// Two 小米 and one 黑米 come to 1200×2 + 800 = 3200 fen, shown as ¥32. The saving is
		// (1500−1200)×2 + 0 = 600 fen, shown as ¥6. The count is 3.
		plus(items, 1);
		assertEquals("3", text(page, R.id.shopping_cart_bottom_view_textview_count));
		assertEquals("共 ¥32", text(page, R.id.shopping_cart_bottom_view_textview_currentcost));
		assertEquals("已优惠 ¥6", text(page, R.id.shopping_cart_bottom_view_textview_deliverycost));
		// Once the total passes the minimum, the button is enabled and its text changes.
		assertTrue(confirm.isEnabled());
		assertEquals("选好了", confirm.getText().toString());
		// The category list has no header, so position 1 is 饮品.
		tap(cats, 1);
		assertEquals("[豆浆]", texts(items.getAdapter(), items, R.id.listview_shop_home_page_item_textview_title, 0).toString());
		tap(items, 0);
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(WCItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The item detail gets the shop's id as shopId.
		assertEquals(shopId, detail.getIntExtra("shopId", 0));
	}

	@Test
	public void shopDetailsFavoriteLikeAndEvaluations() throws Exception {
		int shopId = shop("详情店", 8, 4);
		// The notice is set after the shop is created, because shopOf does not seed one.
		AppTestSupport.server().set("shop", shopId, "notice", "今日八折");
		// The 5-star evaluation's id is kept so that both replies attach to it.
		int good = evaluate(shopId, 5, "东西新鲜");
		evaluate(shopId, 3, "送货慢了");
		reply(good, "谢谢惠顾");
		reply(good, "下次再来");
		ShopHomePageActivity page = openShop(4, "详情店");
		// Favorite and like need a user, so a customer logs in before the details screen opens.
		customer("13900000012");
		click(page, R.id.shop_home_page_head_relativelayout);
		ShopBaseinfoActivity info = nextScreen(page, ShopBaseinfoActivity.class);
		assertEquals("详情店", text(info, R.id.shop_baseinfo_tv_shop_name));
		// The contacts and address come from the values that shopOf seeds: 0571-1234, and 东城县 plus
		// the name.
		assertEquals("0571-1234", text(info, R.id.shop_detail_module_baseinfo_tv_contacts));
		assertEquals("东城县详情店", text(info, R.id.shop_detail_module_baseinfo_tv_address));
		assertEquals("今日八折", text(info, R.id.shop_detail_module_notice_tv_content));
		assertEquals("客户评价（2）", text(info, R.id.common_detail_evaluate_tip_view_textview_title));

		click(info, R.id.shop_detail_bottom_ib_favorite);
		// The server call is asynchronous, so the test waits for the toast before checking the
		// count.
		AppTestSupport.waitUntil(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(info, R.id.shop_detail_count_tv_favoritecount));
		click(info, R.id.shop_detail_bottom_ib_support);
		AppTestSupport.waitUntil(() -> "已赞".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(info, R.id.shop_detail_count_tv_supportcount));
		// The favorite and the like each add a row to the favorite table for this shop's id, which
		// makes 2.
		assertEquals(2, AppTestSupport.server().rows("favorite").stream().filter(f -> shopId == (int) f.get("objectId")).count());

		click(info, R.id.common_detail_evaluate_tip_view_linearlayout);
		WCEvaluateAllActivity all = nextScreen(info, WCEvaluateAllActivity.class);
		// There is one header plus two evaluations, with the newest, 送货慢了, first.
		ListView rows = list(all, R.id.evaluate_all_pulltorefresh_listview, 2);
		assertEquals("[送货慢了, 东西新鲜]", texts(rows.getAdapter(), rows, R.id.evaluate_all_item_tv_content, 1).toString());
		// Position 2 is the second evaluation after the header, 东西新鲜, which has the replies.
		tap(rows, 2);
		WCEvaluateReplyListActivity replies = nextScreen(all, WCEvaluateReplyListActivity.class);
		ListView thread = list(replies, R.id.evaluate_reply_list_pulltorefresh_listview, 3);
		// The thread shows the evaluation first, then its replies newest first.
		assertEquals("[东西新鲜, 下次再来, 谢谢惠顾]", texts(thread.getAdapter(), thread, R.id.evaluate_all_item_tv_content, 1).toString());
	}

	@Test
	public void favoriteNeedsLoginAndAnEndedSaleIsSaid() throws Exception {
		int shopId = shop("未登录店", 8, 4);
		// Category 0 and prices of 0 are used for a sale row; kind 3 is what makes it a sale here.
		int sale = item(shopId, 0, "开业酬宾", 0, 0);
		AppTestSupport.server().set("item", sale, "kind", 3);
		ShopHomePageActivity page = openShop(4, "未登录店");
		// Clearing the cached user makes the favorite tap hit the login check.
		WCUser.clearCacheUser();
		click(page, R.id.shop_home_page_head_relativelayout);
		ShopBaseinfoActivity info = nextScreen(page, ShopBaseinfoActivity.class);
		click(info, R.id.shop_detail_bottom_ib_favorite);
		assertEquals("请先登录", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// Nothing reaches the server when no user is logged in.
		assertEquals(0, AppTestSupport.server().rows("favorite").stream().filter(f -> shopId == (int) f.get("objectId")).count());
		// a sale that ended after the page loaded: the server refuses (1001), the sales page says so and closes
		AppTestSupport.server().set("item", sale, "kind", 1);
		// The sales module was built from the page data loaded while the item was still kind 3.
		click(info, R.id.shop_detail_module_sales_ll);
		ShopSalesDetailActivity sales = nextScreen(info, ShopSalesDetailActivity.class);
		// The sales screen closes itself once the server refuses, and the toast text is then read.
		AppTestSupport.waitUntil(sales::isFinishing);
		assertEquals("暂无促销", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownerTapReturnsToTheUserPageTheShopCameFrom() throws Exception {
		// The owner is a user row of this test's own, so the user page lists only these two shops.
		int owner = user("13900000020", "老板甲");
		int first = shopOf(owner, "老板甲一店", 8, 4);
		shopOf(owner, "老板甲二店", 8, 4);
		ShopHomePageActivity page = openShop(4, "老板甲一店");
		click(page, R.id.shop_home_page_head_relativelayout);
		ShopBaseinfoActivity info = nextScreen(page, ShopBaseinfoActivity.class);
		// The owner's name loads asynchronously into the nav title.
		AppTestSupport.waitUntil(() -> "老板甲".equals(text(info, R.id.nav_title_user_tv_name)));
		click(info, R.id.nav_title_user_ll);
		MyHomePageActivity home = nextScreen(info, MyHomePageActivity.class);
		// The user page lists the owner's shops. The second shop's title must show in section 2
		// before that section is tapped.
		AppTestSupport.waitUntil(() -> "老板甲二店".equals(text(home, R.id.my_home_page_section_shop_2_tv_title)));
		// the shop it came from closes the user page; the other opens that shop
		click(home, R.id.my_home_page_section_shop_2_main_linearlayout);
		ShopHomePageActivity second = nextScreen(home, ShopHomePageActivity.class);
		AppTestSupport.waitUntil(() -> second.findViewById(R.id.shop_home_page_relativelayout_main).getVisibility() == View.VISIBLE);
		click(second, R.id.shop_home_page_head_relativelayout);
		ShopBaseinfoActivity secondInfo = nextScreen(second, ShopBaseinfoActivity.class);
		click(secondInfo, R.id.nav_title_user_ll);
		// The second shop came from this user page, so tapping the owner finishes the details
		// screen instead of opening another user page.
		assertTrue(secondInfo.isFinishing());
		assertEquals(null, shadowOf(secondInfo).getNextStartedActivity());
		// first is only checked to be a real row id.
		assertTrue(first > 0);
	}

	@Test
	public void connectivityChangesReachTheShopDetailsScreen() throws Exception {
		shop("断网店", 8, 4);
		ShopHomePageActivity page = openShop(4, "断网店");
		click(page, R.id.shop_home_page_head_relativelayout);
		ShopBaseinfoActivity info = nextScreen(page, ShopBaseinfoActivity.class);
		ConnectivityManager cm = (ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The receiver reads the connectivity manager when the broadcast arrives, so the network
		// state is set first.
		info.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitUntil(() -> !NetworkChangeReceiver.networkIsAvailable);
		// ShadowNetworkInfo.newInstance builds a connected Wi-Fi NetworkInfo without a real
		// device.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		// NetworkInfo.getTypeName returns mTypeName, which newInstance does not fill, so it is set
		// by reflection.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		info.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitUntil(() -> NetworkChangeReceiver.networkIsAvailable);
	}

	@Test
	public void itemDetailBuysDirectlyOrFillsTheCart() throws Exception {
		int shopId = shop("直购店", 8, 4);
		int cat = category(shopId, "乳品");
		int milk = item(shopId, cat, "整箱牛奶", 4500, 4500);
		// Only the milk is marked directBuy; the bread goes through the cart.
		AppTestSupport.server().set("item", milk, "directBuy", 1);
		int bread = item(shopId, cat, "面包", 600, 600);
		ShopHomePageActivity page = openShop(4, "直购店");
		customer("13900000013");
		ListView items = (ListView) page.findViewById(R.id.shop_home_page_listview_items);
		tap(items, 0);
		WCItemDetailActivity detail = nextScreen(page, WCItemDetailActivity.class);
		assertEquals("整箱牛奶", text(detail, R.id.item_detail_textview_title));
		// direct buy starts at one piece
		assertEquals("1", text(detail, R.id.shopping_count_handler_view_textview_shopping_count));
		// One tap of + from the starting count of 1 makes 2.
		click(detail, R.id.shopping_count_handler_view_imageview_shopping_plus);
		click(detail, R.id.item_detail_bottom_btn_directbuy);
		Intent buy = shadowOf(detail).getNextStartedActivity();
		assertEquals(PayingBillActivity.class.getName(), buy.getComponent().getClassName());
		// ordersForSending is "itemId,count", here the milk's id with a count of 2.
		assertEquals(milk + ",2", buy.getStringExtra("ordersForSending"));
		// Direct buy must not clear the cart when the order succeeds. The default of true makes
		// the check fail if the extra is missing.
		assertEquals(false, buy.getBooleanExtra("initialShouldClearCartWhenOrderSuccess", true));
		PayingBillActivity bill = Robolectric.buildActivity(PayingBillActivity.class, buy).setup().get();
		// The bill is built from the same intent. Two milks at 4500 fen come to 9000 fen, shown as
		// ¥90.
		AppTestSupport.waitUntil(() -> "¥90".equals(text(bill, R.id.paying_bill_bottom_bar_textview_total_fee)));

		// the other item goes through the cart, which the shop page shows too
		tap(items, 1);
		WCItemDetailActivity cartDetail = nextScreen(page, WCItemDetailActivity.class);
		// A cart item starts at 0 here, so two taps give a count of 2.
		click(cartDetail, R.id.shopping_count_handler_view_imageview_shopping_plus);
		click(cartDetail, R.id.shopping_count_handler_view_imageview_shopping_plus);
		assertEquals("2", text(cartDetail, R.id.shopping_cart_bottom_view_textview_count));
		// The shop page's cart bar shows the same cart as the detail screen.
		assertEquals("2", text(page, R.id.shopping_cart_bottom_view_textview_count));
		// Two breads at 600 fen come to 1200 fen, shown as ¥12.
		assertEquals("共 ¥12", text(page, R.id.shopping_cart_bottom_view_textview_currentcost));
		click(cartDetail, R.id.shopping_cart_bottom_view_btn_confirm);
		// Confirming the cart sends the bread's id with a count of 2.
		assertEquals(bread + ",2", shadowOf(cartDetail).getNextStartedActivity().getStringExtra("ordersForSending"));
	}

	@Test
	public void discountsListItemsAndSalesAndOpenThem() throws Exception {
		int shopId = shop("打折店", 8, 4);
		int cat = category(shopId, "水果");
		// The apple is discounted (1000 against 1600). The banana, with equal prices, must be left
		// out of the list.
		int apple = item(shopId, cat, "红富士苹果", 1000, 1600);
		item(shopId, cat, "原价香蕉", 500, 500);
		int sale = item(shopId, 0, "周末全场八折", 0, 0);
		// A sale is an item of kind 3, and its desc becomes the promotion text.
		AppTestSupport.server().set("item", sale, "kind", 3);
		AppTestSupport.server().set("item", sale, "desc", "周六周日全场商品八折");
		ActivityController<MainTabActivity> main = startInRegion();
		customer("13900000014");
		// The 5dazhe module of the home tab opens the discount list.
		click(tab(main, 0), R.id.main_tab_home_header_module_5dazhe_relativelayout);
		ItemRecommendActivity list = nextScreen(main.get(), ItemRecommendActivity.class);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.item_recommend_pulltorefresh_listview)).getRefreshableView();
		// The list loads asynchronously, so the test waits until the apple is listed.
		AppTestSupport.waitUntil(() -> texts(rows.getAdapter(), rows, R.id.listview_item_recommend_textview_title, 1).contains("红富士苹果"));
		List<String> titles = texts(rows.getAdapter(), rows, R.id.listview_item_recommend_textview_title, 1);
		// The sale must sit directly above the apple, and the undiscounted banana must be absent.
		// The message prints the titles if this fails.
		assertTrue(titles.toString(), titles.indexOf("周末全场八折") == titles.indexOf("红富士苹果") - 1 && !titles.contains("原价香蕉"));
		// The row is built fresh from the adapter, adding 1 for the header.
		View appleRow = rows.getAdapter().getView(1 + titles.indexOf("红富士苹果"), null, rows);
		assertEquals("打折店", text(appleRow, R.id.listview_item_recommend_textview_shop_name));
		assertEquals("¥10", text(appleRow, R.id.listview_item_recommend_item_textview_price)); // prices are kept in fen

		// the sale opens its promotion page
		tap(rows, 1 + titles.indexOf("周末全场八折"));
		ShopSalesDetailActivity sales = nextScreen(list, ShopSalesDetailActivity.class);
		AppTestSupport.waitUntil(() -> "周末全场八折".equals(text(sales, R.id.shop_sales_detail_tv_title)));
		assertEquals("周六周日全场商品八折", text(sales, R.id.shop_sales_detail_tv_content));
		assertEquals("打折店", text(sales, R.id.welfare_detail_module_shop_tv_title));

		// an item opens its own page: favorite, like, and on to its shop
		tap(rows, 1 + titles.indexOf("红富士苹果"));
		// The apple opens its own item page, not the sales page.
		ShopItemDetailActivity item = nextScreen(list, ShopItemDetailActivity.class);
		AppTestSupport.waitUntil(() -> "红富士苹果".equals(text(item, R.id.shop_item_detail_tv_title)));
		assertEquals("¥10", text(item, R.id.shop_item_detail_tv_price));
		click(item, R.id.shop_detail_bottom_ib_favorite);
		AppTestSupport.waitUntil(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
		click(item, R.id.shop_detail_bottom_ib_support);
		AppTestSupport.waitUntil(() -> "已赞".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(item, R.id.shop_detail_count_tv_supportcount));
		// The right nav button opens the item's shop page, passing its shopId.
		click(item, R.id.nav_title_btn_right);
		assertEquals(shopId, shadowOf(item).getNextStartedActivity().getIntExtra("shopId", 0));
		// The favorite and the like each add a favorite row for the apple's id.
		assertEquals(2, AppTestSupport.server().rows("favorite").stream().filter(f -> apple == (int) f.get("objectId")).count());
	}

	@Test
	public void myFavoriteShopsListAndRemove() throws Exception {
		int first = shop("收藏一店", 8, 4);
		int second = shop("收藏二店", 8, 4);
		ActivityController<MainTabActivity> main = startInRegion();
		customer("13900000015");
		// The logged-in user's id is needed to seed favorites that belong to this user.
		int me = WCUser.user().currentUserIdOrNoUser();
		// Favorites are seeded straight on the server, without using the app.
		favorite("shop", first, me);
		favorite("shop", second, me);
		main.get().findViewById(R.id.main_tab_viewpager);
		((android.support.v4.view.ViewPager) main.get().findViewById(R.id.main_tab_viewpager)).setCurrentItem(3, false);
		// Idling lets the pager attach the new fragment before its view is read.
		shadowOf(Looper.getMainLooper()).idle();
		click(tab(main, 3), R.id.main_tab_my_relativelayout_shoucang_shop);
		ShopMyFavoriteActivity mine = nextScreen(main.get(), ShopMyFavoriteActivity.class);
		ListView rows = list(mine, R.id.shop_my_favorite_pulltorefresh_listview, 2);
		// The shop favorited last comes first.
		assertEquals("[收藏二店, 收藏一店]", texts(rows.getAdapter(), rows, R.id.listview_shop_my_favorite_textview_name, 1).toString());
		tap(rows, 1);
		// Position 1 is the first row after the header, 收藏二店.
		assertEquals(second, shadowOf(mine).getNextStartedActivity().getIntExtra("shopId", 0));
		// The favorited icon is clicked on a freshly built view of row 1. It asks to confirm
		// before removing.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.listview_shop_my_favorite_linearlayout_favorited_icon).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("不再关注该店铺吗？", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A count of 2 means one header plus the one remaining row.
		AppTestSupport.waitUntil(() -> rows.getAdapter().getCount() == 2);
		assertEquals("[收藏一店]", texts(rows.getAdapter(), rows, R.id.listview_shop_my_favorite_textview_name, 1).toString());
		// Only this user's favorite rows are counted, so rows from other tests don't matter.
		assertEquals(1, AppTestSupport.server().rows("favorite").stream().filter(f -> me == (int) f.get("userId")).count());
	}

	@Test
	public void myFavoriteItemsOpenedByIntent() throws Exception {
		int shopId = shop("商品收藏店", 8, 4);
		int tea = item(shopId, 0, "龙井茶", 8800, 8800);
		int cup = item(shopId, 0, "紫砂杯", 3000, 3000);
		customer("13900000016");
		int me = WCUser.user().currentUserIdOrNoUser();
		favorite("item", tea, me);
		favorite("item", cup, me);
		// The screen is opened directly with an intent, with no main tab.
		ShopItemMyFavoriteActivity mine = Robolectric.buildActivity(ShopItemMyFavoriteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopItemMyFavoriteActivity.class)).setup().get();
		ListView rows = list(mine, R.id.shop_item_my_favorite_pulltorefresh_listview, 2);
		// The item favorited last, 紫砂杯, comes first.
		assertEquals("[紫砂杯, 龙井茶]", texts(rows.getAdapter(), rows, R.id.listview_item_my_favorite_textview_name, 1).toString());
		tap(rows, 2);
		// Position 2 is 龙井茶, whose id must be passed as itemId.
		assertEquals(tea, shadowOf(mine).getNextStartedActivity().getIntExtra("itemId", 0));
		// Removing row 1 drops 紫砂杯 and leaves 龙井茶.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.listview_item_my_favorite_linearlayout_favorited_icon).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("不再关注该商品吗？", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> rows.getAdapter().getCount() == 2);
		assertEquals("[龙井茶]", texts(rows.getAdapter(), rows, R.id.listview_item_my_favorite_textview_name, 1).toString());
	}

	// ------------------------------------------------------------------ helpers

	static int shop(String name, int pCategoryId, int kind) throws Exception {
		// Every shop made this way has owner userId 2; shopOf takes any owner, as the owner test
		// does.
		return shopOf(2, name, pCategoryId, kind);
	}

	static int user(String phone, String name) throws Exception {
		// The password matches the one customer passes to loginAs. The new row's id is returned.
		return AppTestSupport.addRow("user", "phone", phone, "password", "654321", "username", name, "valid", 1,
				"chatEnable", 1);
	}

	/** A favorite the user made earlier (module shop or item), as the server keeps it. */
	static void favorite(String module, int id, int userId) throws Exception {
		// Returns nothing; the tests find favorite rows again through the server's rows.
		AppTestSupport.addRow("favorite", "module", module, "objectId", id, "userId", userId, "kind", 1);
	}

	static int evaluate(int shopId, int level, String content) throws Exception {
		// The returned id is what reply takes as shopEvaluateId.
		return AppTestSupport.addRow("evaluate", "userId", 2, "shopId", shopId, "level", level, "content", content);
	}

	static int reply(int evaluateId, String content) throws Exception {
		return AppTestSupport.addRow("evaluateReply", "userId", 2, "shopEvaluateId", evaluateId,
				"content", content);
	}

	/** A shop of the test's own. */
	static int shopOf(int owner, String name, int pCategoryId, int kind) throws Exception {
		// The address is 东城县 followed by the name, and the contacts are 0571-1234, which the
		// details test reads back.
		int id = AppTestSupport.addRow("shop", "userId", owner, "name", name, "brief", name + "简介",
				"pCategoryId", pCategoryId, "kind", kind, "status", 1, "address", "东城县" + name, "contacts", "0571-1234",
				"playPrice", 1000, "distributionPrice", 200, "regionId", 11);
		// The id is only known after addRow returns, so the shopId column is filled in a second
		// step.
		AppTestSupport.server().set("shop", id, "shopId", id);
		return id;
	}

	static int category(int shopId, String name) throws Exception {
		return AppTestSupport.addRow("shopItemCategory", "shopId", shopId, "categoryName", name);
	}

	static int item(int shopId, int categoryId, String title, int price, int originPrice) throws Exception {
		// Items start as kind 1 with a stock of 50. Tests change kind to 3 to make a sale.
		int id = AppTestSupport.addRow("item", "shopId", shopId, "userId", 2, "shopItemCategoryId", categoryId,
				"kind", 1, "status", 0, "title", title, "price", price, "originPrice", originPrice, "totalCount", 50);
		// As with shops, the itemId column can only be set once the row id exists.
		AppTestSupport.server().set("item", id, "itemId", id);
		return id;
	}

	/** A customer of the test's own, logged in through the app's login screen. */
	static void customer(String phone) throws Exception {
		// The name comes from the phone number's suffix: "13900000011".substring(7) is "0011",
		// which gives 顾客0011. A phone shorter than 7 characters would throw.
		user(phone, "顾客" + phone.substring(7));
		loginAs(phone, "654321");
	}

	/** Logs in through the app's login screen, leaving no earlier user behind (nor its requests still running). */
	static void loginAs(String phone, String password) throws Exception {
		// Logging out first keeps an earlier user's data out of the new login.
		AccountTest.forgetUser();
		// A one-second idle lets the earlier user's pending work settle and clears the double-tap
		// guard.
		AppTestSupport.idleOneSecond();
		AppTestSupport.login(phone, password);
		// The login only counts if the cached user now has this phone.
		assertEquals(phone, WCUser.user().getItem().getPhone());
	}

	/** The shops of a kind, from the home tab's second module row. */
	static ShopsListForKindActivity kindList(int kind) throws Exception {
		// Index 0 is a placeholder so that kinds 1 to 4 index the four module ids directly. A kind
		// above 4 throws ArrayIndexOutOfBoundsException.
		int[] modules = {0, R.id.main_tab_home_header_module_21waimai_relativelayout, R.id.main_tab_home_header_module_22jiudian_relativelayout,
				R.id.main_tab_home_header_module_23bendifuwu_relativelayout, R.id.main_tab_home_header_module_24jiajubaihuo_relativelayout};
		ActivityController<MainTabActivity> main = startInRegion();
		click(tab(main, 0), modules[kind]);
		return nextScreen(main.get(), ShopsListForKindActivity.class);
	}

	/** A shop's page, opened from the list of its kind (the only shop of that name there). */
	static ShopHomePageActivity openShop(int kind, String name) throws Exception {
		// Each call starts the main tab afresh, region pick included.
		ShopsListForKindActivity list = kindList(kind);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.shops_list_pulltorefresh_listview)).getRefreshableView();
		// The list loads asynchronously, so the test waits until the name shows past the header.
		AppTestSupport.waitUntil(() -> texts(rows.getAdapter(), rows, R.id.main_tab_home_shopitem_textview_shopname, 1).contains(name));
		tap(rows, 1 + texts(rows.getAdapter(), rows, R.id.main_tab_home_shopitem_textview_shopname, 1).indexOf(name));
		ShopHomePageActivity page = nextScreen(list, ShopHomePageActivity.class);
		// The main layout only becomes visible once the shop's data has loaded.
		AppTestSupport.waitUntil(() -> page.findViewById(R.id.shop_home_page_relativelayout_main).getVisibility() == View.VISIBLE);
		return page;
	}

	/** The + of an item row, as the row is shown. */
	static void plus(ListView items, int position) {
		// The row is built fresh with no convertView. Its + handler still reaches the adapter's
		// cart.
		items.getAdapter().getView(position, null, items).findViewById(R.id.shopping_count_handler_view_imageview_shopping_plus).performClick();
		// Idling runs the UI updates the click posts, such as the cart bar's count and total.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start, with the region picked through the region screen as on a first start. */
	static ActivityController<MainTabActivity> startInRegion() throws Exception {
		// The cached region, banner and weather are purged so that the start looks like a first
		// start and asks for a region.
		WCRegion.purgeInstance();
		WCBanner.purgeBanner();
		GWeather.purgeWeather();
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		// The first dialog on start is answered with its negative button, which leads on to the
		// region picker.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The main tab is paused and stopped because the picker opens over it.
		main.pause().stop();
		WCManageRegionActivity picker = nextScreen(main.get(), WCManageRegionActivity.class);
		GridView grid = (GridView) picker.findViewById(R.id.manage_region_gridview);
		// The grid is shown once its regions load; the test expects 3 of them.
		AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
		// The second region is picked at position 1, with id 1.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// Coming back to the main tab reloads it for the picked region.
		main.restart().resume();
		// A non-null update date means the banner has loaded for the new region.
		AppTestSupport.waitUntil(() -> WCBanner.banner().getLastUpdateDate() != null);
		return main;
	}

	static View tab(ActivityController<MainTabActivity> main, int index) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<index>". A page
		// that has not been created yet gives null here, and the call then throws a
		// NullPointerException.
		return main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":" + index).getView();
	}

	/** A pull-to-refresh list once it holds the header and n rows. */
	static ListView list(Activity a, int id, int n) throws Exception {
		// The count includes header views. With one header, n = 2 waits for a count of 3.
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		AppTestSupport.waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n + lv.getHeaderViewsCount());
		return lv;
	}

	/** A pull-to-refresh list once a row shows the text (other tests' rows may be there too). */
	static ListView rowsWith(Activity a, int id, int textId, String text) throws Exception {
		// It waits only for the text to appear, not for a count, so leftover rows do not block it.
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		AppTestSupport.waitUntil(() -> lv.getAdapter() != null && texts(lv.getAdapter(), lv, textId, 1).contains(text));
		return lv;
	}

	/** The rows' texts that start with one of the prefixes, in list order. */
	static List<String> mine(ListView lv, int textId, String... prefixes) {
		List<String> out = new ArrayList<>();
		for (String t : texts(lv.getAdapter(), lv, textId, 1)) {
			// Each text is checked against every prefix, and a match keeps it in list order.
			for (String p : prefixes) if (t.startsWith(p)) out.add(t);
		}
		return out;
	}

	/**
	 * from is 0 for lists without a header and 1 to skip the pull-to-refresh header.
	 */
	static List<String> texts(ListAdapter adapter, AdapterView<?> parent, int id, int from) {
		List<String> out = new ArrayList<>();
		for (int i = from; i < adapter.getCount(); i++) {
			// Each row is built fresh through getView with no convertView, so rows off screen are
			// read too.
			out.add(((TextView) adapter.getView(i, null, parent).findViewById(id)).getText().toString());
		}
		return out;
	}

	/** A tap on a row, after the app's 500 ms double-tap guard. */
	static void tap(AdapterView<?> parent, int position) {
		// Idling a second first gets past the double-tap guard, so taps in a row each count.
		AppTestSupport.idleOneSecond();
		// The click gets the same view, position and adapter item id that a real tap would give.
		parent.performItemClick(parent.getAdapter().getView(position, null, parent), position, parent.getAdapter().getItemId(position));
	}

	/** A tap on a view, after the app's 500 ms double-tap guard. */
	static void click(Activity a, int id) {
		// Searching from the decor view finds any view in the activity's window.
		click(a.getWindow().getDecorView(), id);
	}

	static void click(View in, int id) {
		// AppTestSupport.tap does the tap. A missing id would pass null to it.
		AppTestSupport.tap(in.findViewById(id));
	}
}

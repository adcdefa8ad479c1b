/*
 * Drives the supermarket, checkout, my-orders and evaluation screens end to end under Robolectric,
 * against the test server that AppTestSupport exposes, and checks both what the screens show and
 * the order, evaluation and reply rows the server stores. Tests seed rows directly with order and
 * address, move orders along with paidAndAccepted and receive, and read results back with mine and
 * find. The status values checked run from 0 (unpaid) through 3 (marked paid here) and 6 (accepted
 * by the shop) to 10 (received). Screens started for a result only see that result after result
 * hands it over, so each sub-screen step ends with that call.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.nextScreen;
import static com.lanlaren.wisecity.AppTestSupport.text;
import static com.lanlaren.wisecity.ShopTest.click;
import static com.lanlaren.wisecity.ShopTest.customer;
import static com.lanlaren.wisecity.ShopTest.startInRegion;
import static com.lanlaren.wisecity.ShopTest.tab;
import static com.lanlaren.wisecity.ShopTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCShoppingCartManager;
import com.lanlaren.wisecity.model.item.WCUser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The supermarket tab, checkout, pay on the spot, my orders, cancel and re-pay, receipt, evaluations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	@Before
	public void forgetEarlierTaps() throws Exception {
		AppTestSupport.freshStart();
	}

	@Test
	public void supermarketTabShowsTheRegionsSupermarketAndFillsTheCart() throws Exception {
		ActivityController<MainTabActivity> main = startInRegion();
		View market = supermarket(main);
		ListView cats = (ListView) market.findViewById(R.id.main_tab_supermarket_listview_category);
		ListView items = (ListView) market.findViewById(R.id.main_tab_supermarket_listview_items);
		// the seed's categories and items come first (the shop's owner may add more)
		assertEquals("[米面粮油, 酒水饮料]", texts(cats.getAdapter(), cats, R.id.listview_shop_home_page_category_textview_title, 0).subList(0, 2).toString());
		assertEquals("[东北大米 5kg, 菜籽油 5L]", texts(items.getAdapter(), items, R.id.listview_shop_home_page_item_textview_title, 0).subList(0, 2).toString());
		click(market, R.id.main_tab_supermarket_textview_notice);
		assertEquals("满20元县城内免费送货", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// One of each of the first two items: 3500 + 6900 = 10400 fen, which the cart bar shows as
		// "共 ¥104" with a count of 2.
		ShopTest.plus(items, 0);
		ShopTest.plus(items, 1);
		Button confirm = (Button) market.findViewById(R.id.shopping_cart_bottom_view_btn_confirm);
		assertEquals("2", ((TextView) market.findViewById(R.id.shopping_cart_bottom_view_textview_count)).getText().toString());
		assertEquals("共 ¥104", ((TextView) market.findViewById(R.id.shopping_cart_bottom_view_textview_currentcost)).getText().toString());
		assertEquals("选好了", confirm.getText().toString());
		// Switching category swaps the item list only; the cart bar is not re-checked, but the
		// checkout below still runs on the cart filled above.
		ShopTest.tap(cats, 1);
		assertEquals("[矿泉水 550ml, 橙汁 1L]", texts(items.getAdapter(), items, R.id.listview_shop_home_page_item_textview_title, 0).subList(0, 2).toString());
		// the cart's checkout asks for a login first
		WCUser.clearCacheUser();
		// With the cached user cleared, the confirm button shows a login dialog instead of opening
		// the bill.
		click(market, R.id.shopping_cart_bottom_view_btn_confirm);
		assertEquals("请先登录", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void anotherRegionShowsItsOwnSupermarket() throws Exception {
		ActivityController<MainTabActivity> main = startInRegion();
		View market = supermarket(main);
		((ViewPager) main.get().findViewById(R.id.main_tab_viewpager)).setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		click(tab(main, 0), R.id.nav_title_common_region_ll_regionmain);
		WCManageRegionActivity regions = nextScreen(main.get(), WCManageRegionActivity.class);
		GridView grid = (GridView) regions.findViewById(R.id.manage_region_gridview);
		// The grid fills asynchronously; tapping before its three cells exist would miss.
		AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
		ShopTest.tap(grid, 2);
		assertTrue(regions.isFinishing());
		// Pausing and resuming the main screen is what lets it pick up the region just chosen
		// before the supermarket page is shown again.
		main.pause().resume();
		((ViewPager) main.get().findViewById(R.id.main_tab_viewpager)).setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		ListView cats = (ListView) market.findViewById(R.id.main_tab_supermarket_listview_category);
		ListView items = (ListView) market.findViewById(R.id.main_tab_supermarket_listview_items);
		// The item list reloads asynchronously for the new region's shop, so the test waits for
		// one of its items rather than reading at once.
		AppTestSupport.waitUntil(() -> texts(items.getAdapter(), items, R.id.listview_shop_home_page_item_textview_title, 0).contains("抽纸 10包"));
		assertEquals("日用百货", texts(cats.getAdapter(), cats, R.id.listview_shop_home_page_category_textview_title, 0).get(0));
		ShopTest.plus(items, 0);
		// The cart is kept per shop, so the item lands under shop 102, not the first region's shop
		// 101.
		assertEquals(1, WCShoppingCartManager.sharedInstance().cartItemWithShopId(102).itemTotalCount);
	}

	@Test
	public void checkoutWithDeliveryAddressAndNotesLeavesTheOrderUnpaid() throws Exception {
		ActivityController<MainTabActivity> main = startInRegion();
		customer("13900000021");
		int me = WCUser.user().currentUserIdOrNoUser();
		address(me, "王先生", "东城县人民路9号", 30251000, 120161000);
		address(me, "王先生", "西城县中山路1号", 30200000, 119900000);
		View market = supermarket(main);
		ListView items = (ListView) market.findViewById(R.id.main_tab_supermarket_listview_items);
		// Item 0 twice and item 1 once: 2 × 3500 + 6900 = 13900 fen, the "¥139" awaited on the
		// bill.
		ShopTest.plus(items, 0);
		ShopTest.plus(items, 0);
		ShopTest.plus(items, 1);
		click(market, R.id.shopping_cart_bottom_view_btn_confirm);
		PayingBillActivity bill = nextScreen(main.get(), PayingBillActivity.class);
		AppTestSupport.waitUntil(() -> "¥139".equals(text(bill, R.id.paying_bill_bottom_bar_textview_total_fee)));
		ViewGroup lines = (ViewGroup) bill.findViewById(R.id.paying_bill_module_items_customlistview);
		assertEquals("东北大米 5kg x2, 菜籽油 5L x1", rows(lines, R.id.listview_paying_bill_items_textview_title, R.id.listview_paying_bill_items_textview_buy_count));

		// notes, through the notes screen and its result
		click(bill, R.id.paying_bill_notes_relativelayout);
		PayingBillEditNotesActivity notes = nextScreen(bill, PayingBillEditNotesActivity.class);
		((EditText) notes.findViewById(R.id.paying_bill_edit_notes_et_content)).setText("放门口");
		click(notes, R.id.paying_bill_edit_notes_btn_save);
		// The notes text only reaches the bill once the notes screen's result is handed back.
		result(bill, notes);
		assertEquals("放门口", text(bill, R.id.paying_bill_notes_textview_notes));

		// delivery: the order button first asks for an address, picked from my list
		click(bill, R.id.paying_bill_traffictype_ib_songhuo);
		// With delivery chosen and no address set, ordering shows a toast and opens the address
		// list instead of placing the order.
		click(bill, R.id.paying_bill_bottom_bar_textview_do_order_btn);
		assertEquals("请设置收货地址", ShadowToast.getTextOfLatestToast());
		MyAddressListActivity addresses = nextScreen(bill, MyAddressListActivity.class);
		// The list is asked for 2, yet rows 1 and 2 are tapped below; both seeded addresses are
		// shown.
		ListView rows = ShopTest.list(addresses, R.id.my_address_list_pulltorefresh_listview, 2);
		// the newer address lies beyond the shop's delivery range (5 km)
		ShopTest.tap(rows, 1);
		assertEquals("不在该店的配送范围内，请选择其他地址", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		// Row 2 is the address added first, which is within range; its result fills the bill's
		// name field.
		ShopTest.tap(rows, 2);
		result(bill, addresses);
		assertEquals("王先生", text(bill, R.id.paying_bill_traffictype_textview_songhuo_myaddressitem_name));
		// Delivery raises the total from 13900 to 14200 fen, so it adds 300 fen.
		assertEquals("¥142", text(bill, R.id.paying_bill_bottom_bar_textview_total_fee));

		click(bill, R.id.paying_bill_bottom_bar_textview_do_order_btn);
		// Placing the order ends in a pay request; waiting on it means the server row below
		// already exists.
		AppTestSupport.waitUntil(() -> WXAPIFactory.lastPayReq != null);
		Map<String, Object> order = mine(me).get(0);
		// The prepay id is built from the order's own id, matching the outTradeNo pattern that
		// order() stores.
		assertEquals("prepay_WC" + order.get("idd"), WXAPIFactory.lastPayReq.prepayId);
		// Item ids 301 and 302 with their counts, in the same "id,count;id,count" form that
		// order() parses.
		assertEquals("301,2;302,1", order.get("itemIdsAndCount"));
		assertEquals("放门口", order.get("notes"));
		// Delivery is stored as traffic type 2; orders seeded by order() use 1.
		assertEquals(2, order.get("trafficType"));
		assertEquals(14200, order.get("totalFee"));
		// WeChat Pay answers nothing: the order stays unpaid; the cart it came from is empty
		assertEquals(0, order.get("status"));
		assertEquals(0, WCShoppingCartManager.sharedInstance().cartItemWithShopId(101).itemTotalCount);
	}

	@Test
	public void payOnTheSpotAsksForAnAmountAndConfirmsIt() throws Exception {
		ActivityController<MainTabActivity> main = startInRegion();
		customer("13900000022");
		int me = WCUser.user().currentUserIdOrNoUser();
		View market = supermarket(main);
		// The right button of the supermarket's title bar opens the pay-on-the-spot screen for the
		// current shop.
		click(market, R.id.nav_title_btn_right);
		PayingDirectlyActivity pay = nextScreen(main.get(), PayingDirectlyActivity.class);
		assertEquals("东城便民超市", text(pay, R.id.paying_directly_textview_shopname));
		click(pay, R.id.paying_directly_btn_pay);
		assertEquals("请输入消费金额", ShadowToast.getTextOfLatestToast());
		((EditText) pay.findViewById(R.id.paying_directly_et_price)).setText(".");
		// Resetting first makes sure the next assertion sees a new toast, not the one from the
		// empty field.
		ShadowToast.reset();
		click(pay, R.id.paying_directly_btn_pay);
		assertEquals("请输入消费金额", ShadowToast.getTextOfLatestToast());
		((EditText) pay.findViewById(R.id.paying_directly_et_price)).setText("12.5");
		click(pay, R.id.paying_directly_btn_pay);
		AlertDialog check = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The confirmation repeats the typed amount; 12.5 yuan is stored as 1250 fen.
		assertEquals("12.5元", shadowOf(check).getMessage().toString());
		check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> WXAPIFactory.lastPayReq != null);
		((EditText) pay.findViewById(R.id.paying_directly_et_price)).setText("30");
		click(pay, R.id.paying_directly_btn_pay);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> mine(me).size() == 2);
		// mine lists newest first, so the 30-yuan order (3000) comes before the 12.5-yuan one
		// (1250).
		assertEquals("[3000, 1250]", "[" + mine(me).get(0).get("totalFee") + ", " + mine(me).get(1).get("totalFee") + "]");
		assertEquals(0, mine(me).get(0).get("status"));
	}

	@Test
	public void myOrdersByChannelAndTheDetailWithPickupCode() throws Exception {
		customer("13900000023");
		int me = WCUser.user().currentUserIdOrNoUser();
		int unpaid = order(me, "301,2", 0);
		// 303 × 3 = 3 × 200 = 600 fen; with a consume code and paid and accepted, this becomes the
		// pickup order.
		int pickup = order(me, "303,3", 0);
		AppTestSupport.server().set("order", pickup, "consumeCode", "20261216");
		paidAndAccepted("13900000023", pickup);
		// The main screen starts only after the rows are seeded, so the order list loads them on
		// first open.
		ActivityController<MainTabActivity> main = startInRegion();
		((ViewPager) main.get().findViewById(R.id.main_tab_viewpager)).setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		click(tab(main, 3), R.id.main_tab_my_relativelayout_wodedingdan);
		MyOrdersListActivity orders = nextScreen(main.get(), MyOrdersListActivity.class);
		ListView rows = ShopTest.list(orders, R.id.my_orders_list_pulltorefresh_listview, 2);
		// Read from position 1: ¥6 is the newer pickup order (600 fen) and ¥70 the older unpaid
		// one (2 × 3500 = 7000 fen).
		assertEquals("[¥6, ¥70]", texts(rows.getAdapter(), rows, R.id.listview_my_orders_list_item_textview_total_fee, 1).toString());
		assertEquals("东城便民超市", ((TextView) rows.getAdapter().getView(1, null, rows)
				.findViewById(R.id.listview_my_orders_list_item_textview_title)).getText().toString());

		// the "to pay" channel holds only the unpaid order
		click(orders, R.id.my_orders_list_channel_linearlayout2);
		// Two adapter positions with the single unpaid order at position 1, so position 0 holds no
		// order; the all channel goes back to 3 for both orders.
		AppTestSupport.waitUntil(() -> rows.getAdapter().getCount() == 2);
		assertEquals(unpaid, ((com.lanlaren.wisecity.model.item.WCOrderItem) rows.getAdapter().getItem(1)).getIdd());
		click(orders, R.id.my_orders_list_channel_linearlayout1);
		AppTestSupport.waitUntil(() -> rows.getAdapter().getCount() == 3);

		// Row 1 in the all channel is the newest order, the pickup one.
		ShopTest.tap(rows, 1);
		OrderDetailActivity detail = nextScreen(orders, OrderDetailActivity.class);
		AppTestSupport.waitUntil(() -> "消费密码: 20261216".equals(text(detail, R.id.order_detail_orderinfo_qrcode_textview_code)));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.order_detail_orderinfo_qrcode_linearlayout_main).getVisibility());
		// The QR image is decoded back to text; it carries the same code as the label, after a
		// scheme prefix.
		assertEquals("zwxordconco://20261216", decode(((BitmapDrawable) ((ImageView) detail
				.findViewById(R.id.order_detail_orderinfo_qrcode_imageview_qrcode)).getDrawable()).getBitmap()));
		assertEquals("矿泉水 550ml x3", rows((ViewGroup) detail.findViewById(R.id.order_detail_module_items_customlistview),
				R.id.listview_paying_bill_items_textview_title, R.id.listview_paying_bill_items_textview_buy_count));
	}

	@Test
	public void unpaidOrderIsPaidAgainOrCancelled() throws Exception {
		customer("13900000024");
		int me = WCUser.user().currentUserIdOrNoUser();
		int first = order(me, "301,1", 0);
		int second = order(me, "304,2", 0);
		OrderDetailActivity detail = detail(first, false);
		// Re-paying an unpaid order asks for a new payment with that order's own prepay id.
		click(detail, R.id.order_detail_bottom_bar_textview_do_repay_order_button);
		AppTestSupport.waitUntil(() -> WXAPIFactory.lastPayReq != null);
		assertEquals("prepay_WC" + first, WXAPIFactory.lastPayReq.prepayId);
		// Index 1 in newest-first order is the older order, first, still unpaid after the re-pay
		// request.
		assertEquals(0, mine(me).get(1).get("status"));
		click(detail, R.id.order_detail_bottom_bar_textview_do_cancel_pay_order_button);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定取消订单吗？", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(detail::isFinishing);
		assertEquals("已取消", ShadowToast.getTextOfLatestToast());
		// Cancelling removes the row from the server, leaving only the second order.
		assertEquals(1, mine(me).size());

		// an order paid meanwhile (the pay provider's notice) can't be paid again
		OrderDetailActivity other = detail(second, false);
		// The status flips on the server after the detail screen has loaded, so only the re-pay
		// call can notice it.
		AppTestSupport.server().set("order", second, "status", 3);
		click(other, R.id.order_detail_bottom_bar_textview_do_repay_order_button);
		AppTestSupport.waitUntil(() -> "订单已过期,请重新下单".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void paidOrderAcceptedByTheShopIsReceived() throws Exception {
		customer("13900000025");
		int me = WCUser.user().currentUserIdOrNoUser();
		int first = order(me, "302,1", 0);
		int second = order(me, "301,1", 0);
		// unpaid: nothing to receive
		OrderDetailActivity unpaid = detail(first, false);
		assertEquals(View.GONE, unpaid.findViewById(R.id.order_detail_bottom_bar_textview_do_confirm_receive_button).getVisibility());
		paidAndAccepted("13900000025", first, second);
		OrderDetailActivity detail = detail(first, false);
		assertEquals("待自取", text(detail, R.id.order_detail_orderinfo_textview_status));
		// hurrying the shop dials one of its numbers
		click(detail, R.id.order_detail_bottom_bar_textview_do_tel_cuidan_button);
		// The hurry dialog lists the shop's numbers; picking the first starts a dial intent.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("tel:0571-00000101", shadowOf(detail).getNextStartedActivity().getData().toString());
		// Only the first order is received: it moves from 6 to 10, while the second, also
		// accepted, stays at 6.
		receive(detail);
		assertEquals("已收货", ShadowToast.getTextOfLatestToast());
		assertEquals(10, find(first).get("status"));
		assertEquals(6, find(second).get("status"));
	}

	@Test
	public void finishedOrderIsEvaluatedOnceAndTheEvaluationAnswered() throws Exception {
		customer("13900000026");
		int me = WCUser.user().currentUserIdOrNoUser();
		int id = order(me, "304,1", 0);
		paidAndAccepted("13900000026", id);
		// The order must be received before the evaluate button shows; receive closes its screen,
		// so a new detail screen is opened.
		receive(detail(id, false));
		OrderDetailActivity detail = detail(id, false);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.order_detail_bottom_bar_textview_do_evaluate_button).getVisibility());
		click(detail, R.id.order_detail_bottom_bar_textview_do_evaluate_button);
		WCEvaluateCreateActivity create = nextScreen(detail, WCEvaluateCreateActivity.class);
		// Submitting with no content is refused with a toast, and no evaluation is stored.
		click(create, R.id.evaluate_create_btn_do);
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		((RatingBar) create.findViewById(R.id.evaluate_create_ratingbar)).setRating(4);
		((EditText) create.findViewById(R.id.evaluate_create_et_content)).setText("橙汁很新鲜");
		click(create, R.id.evaluate_create_btn_do);
		AppTestSupport.waitUntil(create::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> evaluation = AppTestSupport.server().rows("evaluate").stream()
				.filter(e -> Integer.valueOf(me).equals(e.get("userId"))).findFirst().get();
		// The stored level is the rating bar's 4, and the shop is 101 because order() always seeds
		// shop 101.
		assertEquals("[橙汁很新鲜, 4, 101]", "[" + evaluation.get("content") + ", " + evaluation.get("level") + ", " + evaluation.get("shopId") + "]");
		// once evaluated, the order says so and offers no second evaluation
		OrderDetailActivity again = detail(id, false);
		assertEquals("已评价", text(again, R.id.order_detail_orderinfo_textview_status));
		assertEquals(View.GONE, again.findViewById(R.id.order_detail_bottom_bar_textview_do_evaluate_button).getVisibility());

		// the evaluation is answered from its reply list
		Intent open = new Intent(RuntimeEnvironment.getApplication(), WCEvaluateAllActivity.class);
		// itemId 0 opens the shop's evaluations rather than one item's.
		open.putExtra("shopId", 101);
		open.putExtra("itemId", 0);
		WCEvaluateAllActivity all = Robolectric.buildActivity(WCEvaluateAllActivity.class, open).setup().get();
		// The expected row count is the number of evaluation rows for shop 101, whatever earlier
		// seeding added.
		ListView list = ShopTest.list(all, R.id.evaluate_all_pulltorefresh_listview, AppTestSupport.server().rows("evaluate").stream()
				.filter(e -> Integer.valueOf(101).equals(e.get("shopId"))).toArray().length);
		// Row 1 is taken to be the evaluation just written; the reply list opens from it.
		ShopTest.tap(list, 1);
		WCEvaluateReplyListActivity replies = nextScreen(all, WCEvaluateReplyListActivity.class);
		click(replies, R.id.evaluate_reply_list_btn_do_create_reply);
		WCEvaluateCreateActivity reply = nextScreen(replies, WCEvaluateCreateActivity.class);
		((EditText) reply.findViewById(R.id.evaluate_create_et_content)).setText("谢谢好评");
		click(reply, R.id.evaluate_create_btn_do);
		AppTestSupport.waitUntil(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
		// The reply is stored under the same user who wrote the evaluation, since that user is
		// still logged in.
		assertEquals("谢谢好评", AppTestSupport.server().rows("evaluateReply").stream()
				.filter(r -> Integer.valueOf(me).equals(r.get("userId"))).findFirst().get().get("content"));
	}

	// ------------------------------------------------------------------ helpers

	/** The supermarket tab, once its shop has loaded. */
	static View supermarket(ActivityController<MainTabActivity> main) throws Exception {
		((ViewPager) main.get().findViewById(R.id.main_tab_viewpager)).setCurrentItem(1, false);
		// Idling the main looper lets the page change settle before the page view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View market = tab(main, 1);
		// Both checks are needed: the layout turns visible, and the item list gets rows from the
		// asynchronous shop load.
		AppTestSupport.waitUntil(() -> market.findViewById(R.id.main_tab_supermarket_relativelayout_main).getVisibility() == View.VISIBLE
				&& ((ListView) market.findViewById(R.id.main_tab_supermarket_listview_items)).getAdapter().getCount() > 0);
		return market;
	}

	/** An order of the user's at the supermarket (shop 101), as the order API would have stored it. */
	static int order(int userId, String itemsAndCounts, int status) throws Exception {
		// Prices are in fen keyed by item id, so "301,2;302,1" gives 2 × 3500 + 6900 = 13900.
		int total = 0;
		Map<Integer, Integer> prices = Map.of(301, 3500, 302, 6900, 303, 200, 304, 900);
		for (String pair : itemsAndCounts.split(";")) {
			// Each pair is "id,count"; an unknown id makes prices.get return null and the unboxing
			// throws, and a blank pair fails parseInt.
			total += prices.get(Integer.parseInt(pair.split(",")[0])) * Integer.parseInt(pair.split(",")[1]);
		}
		// The row is seeded as a self-pickup order (trafficType 1), not yet evaluated, with the
		// total fee equal to the items' price.
		int id = AppTestSupport.addRow("order", "userId", userId, "shopId", 101, "type", 1, "status", status,
				"payType", 2, "trafficType", 1, "itemIdsAndCount", itemsAndCounts, "itemsTotalPrice", total,
				"totalFee", total, "evaluated", 0, "drawbackStatus", 0);
		// The trade number "WC" + id is what the pay request's prepay id is built from in the
		// tests above.
		AppTestSupport.server().set("order", id, "outTradeNo", "WC" + id);
		return id;
	}

	/** The pay provider's notice marks the buyer's orders paid; the shop accepts each in its own order screen. */
	static void paidAndAccepted(String buyerPhone, int... orderIds) throws Exception {
		// Marking every order paid comes before the shop's login, since the shop can only accept
		// paid orders.
		for (int id : orderIds) AppTestSupport.server().set("order", id, "status", 3);
		// The shop owner's account accepts the orders; the buyer is logged back in afterwards so
		// later steps run as the buyer.
		ShopTest.loginAs("13800000002", "123456");
		for (int id : orderIds) {
			OrderDetailActivity boss = detail(id, true);
			click(boss, R.id.order_detail_bottom_bar_textview_do_accept_order_button);
			// Each acceptance is awaited until the server row reaches 6 before the next order is
			// opened.
			AppTestSupport.waitUntil(() -> Integer.valueOf(6).equals(find(id).get("status")));
		}
		ShopTest.loginAs(buyerPhone, "654321");
	}

	/** The buyer confirms on the order's page that the order has arrived. */
	static void receive(OrderDetailActivity detail) throws Exception {
		click(detail, R.id.order_detail_bottom_bar_textview_do_confirm_receive_button);
		// The dialog's title is checked so the positive button pressed belongs to the receive
		// question.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定已经收货吗？", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The detail screen closes after a successful receive; waiting on that keeps later steps
		// from racing the server update.
		AppTestSupport.waitUntil(detail::isFinishing);
	}

	static Map<String, Object> find(int orderId) {
		try {
			// The checked exception, and the NoSuchElementException when no row has that id, both
			// become an IllegalStateException, which lets lambdas passed to waitUntil call this.
			return AppTestSupport.server().rows("order").stream().filter(o -> Integer.valueOf(orderId).equals(o.get("idd"))).findFirst().get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An order's page as the order lists open it (the shop's list with isShopBossModule), once loaded. */
	static OrderDetailActivity detail(int orderId, boolean boss) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
		intent.putExtra("orderId", orderId);
		// The shop-side flag is added only for the shop's view, which shows the accept button.
		if (boss) intent.putExtra("isShopBossModule", true);
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		// setup runs create through resume, but the order loads asynchronously; a non-empty status
		// text marks the load as done.
		AppTestSupport.waitUntil(() -> detail.findViewById(R.id.order_detail_relativelayout_main).getVisibility() == View.VISIBLE
				&& text(detail, R.id.order_detail_orderinfo_textview_status).length() > 0);
		return detail;
	}

	static String decode(Bitmap bitmap) throws Exception {
		// getPixels fills this array row by row, with a stride of the bitmap's width.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The pixels go through a luminance source and a hybrid binarizer to the QR reader, which
		// throws if no code is found.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	/** "title count" of each row of a list laid out as plain child views. */
	static String rows(ViewGroup lines, int titleId, int countId) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.getChildCount(); i++) {
			View row = lines.getChildAt(i);
			// Rows are joined with ", " and each row is "title count", e.g. "矿泉水 550ml x3".
			sb.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(titleId)).getText()).append(' ')
					.append(((TextView) row.findViewById(countId)).getText());
		}
		return sb.toString();
	}

	/** An address of the user's, as the address screens would have stored it (millionths of a degree). */
	static int address(int userId, String name, String place, int lat, int lng) throws Exception {
		// Coordinates are whole millionths of a degree, so 30251000 means 30.251°; the phone and
		// the non-default flag are fixed for every seeded address.
		return AppTestSupport.addRow("address", "userId", userId, "username", name, "phone", "13900009999",
				"address", place, "detailAddress", place, "latitude", lat, "longitude", lng, "isDefault", 0);
	}

	/** The user's orders as the server keeps them, newest first. */
	static List<Map<String, Object>> mine(int userId) {
		List<Map<String, Object>> rows;
		try {
			rows = AppTestSupport.server().rows("order");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Only this user's rows are kept, so orders seeded for other customers don't shift the
		// indexes the tests use.
		rows.removeIf(r -> !Integer.valueOf(userId).equals(r.get("userId")));
		// Reversing yields newest first as long as rows() returns rows oldest first.
		java.util.Collections.reverse(rows);
		return rows;
	}

	/** Hands a finished screen's result to the screen that started it for a result, as Android does. */
	static void result(Activity caller, Activity finished) {
		// Only a finishing screen has a final result; a screen still open would hand back nothing
		// meaningful.
		assertTrue(finished.isFinishing());
		// The finished screen's starting intent lets Robolectric match the result to the request
		// the caller made.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// Idling runs the caller's result handling and any UI updates it posts before the test
		// reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

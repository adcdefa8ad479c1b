package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.ShopTest.click;
import static com.lanlaren.wisecity.ShopTest.customer;
import static com.lanlaren.wisecity.ShopTest.next;
import static com.lanlaren.wisecity.ShopTest.startInRegion;
import static com.lanlaren.wisecity.ShopTest.tab;
import static com.lanlaren.wisecity.ShopTest.text;
import static com.lanlaren.wisecity.ShopTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.WCShoppingCartManager;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The supermarket tab, checkout, pay on the spot, my orders, cancel and re-pay, receipt, evaluations. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	@Before
	public void forgetEarlierTaps() throws Exception {
		java.lang.reflect.Field last = FastClickUtil.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, -500);
		WXAPIFactory.lastPayReq = null;
	}

	@Test
	public void supermarketTabShowsTheRegionsSupermarketAndFillsTheCart() throws Exception {
		ActivityController<MainTabActivity> main = startInRegion();
		View market = supermarket(main);
		ListView cats = (ListView) market.findViewById(R.id.main_tab_supermarket_listview_category);
		ListView items = (ListView) market.findViewById(R.id.main_tab_supermarket_listview_items);
		assertEquals("[米面粮油, 酒水饮料]", texts(cats.getAdapter(), cats, R.id.listview_shop_home_page_category_textview_title, 0).toString());
		assertEquals("[东北大米 5kg, 菜籽油 5L]", texts(items.getAdapter(), items, R.id.listview_shop_home_page_item_textview_title, 0).toString());
		assertEquals("满20元县城内免费送货", ((TextView) market.findViewById(R.id.main_tab_supermarket_textview_notice)).getText().toString());
		ShopTest.plus(items, 0);
		ShopTest.plus(items, 1);
		Button confirm = (Button) market.findViewById(R.id.shopping_cart_bottom_view_btn_confirm);
		assertEquals("2", ((TextView) market.findViewById(R.id.shopping_cart_bottom_view_textview_count)).getText().toString());
		assertEquals("共 ¥104", ((TextView) market.findViewById(R.id.shopping_cart_bottom_view_textview_currentcost)).getText().toString());
		assertEquals("选好了", confirm.getText().toString());
		ShopTest.tap(cats, 1);
		assertEquals("[矿泉水 550ml, 橙汁 1L]", texts(items.getAdapter(), items, R.id.listview_shop_home_page_item_textview_title, 0).toString());
		// the cart's checkout asks for a login first
		WCUser.purgeUser();
		click(market, R.id.shopping_cart_bottom_view_btn_confirm);
		assertEquals("请先登录", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void checkoutWithDeliveryAddressAndNotesLeavesTheOrderUnpaid() throws Exception {
		ActivityController<MainTabActivity> main = startInRegion();
		customer("13900000021");
		int me = WCUser.user().currentUserIdOrNoUser();
		address(me, "王先生", "东城县人民路9号", 30.251, 120.161);
		View market = supermarket(main);
		ListView items = (ListView) market.findViewById(R.id.main_tab_supermarket_listview_items);
		ShopTest.plus(items, 0);
		ShopTest.plus(items, 0);
		ShopTest.plus(items, 1);
		click(market, R.id.shopping_cart_bottom_view_btn_confirm);
		PayingBillActivity bill = next(main.get(), PayingBillActivity.class);
		AppTestSupport.waitUntil(() -> "¥139".equals(text(bill, R.id.paying_bill_bottom_bar_textview_total_fee)));
		ViewGroup lines = (ViewGroup) bill.findViewById(R.id.paying_bill_module_items_customlistview);
		assertEquals("东北大米 5kg x2, 菜籽油 5L x1", rows(lines, R.id.listview_paying_bill_items_textview_title, R.id.listview_paying_bill_items_textview_buy_count));

		// notes, through the notes screen and its result
		click(bill, R.id.paying_bill_notes_relativelayout);
		PayingBillEditNotesActivity notes = next(bill, PayingBillEditNotesActivity.class);
		((EditText) notes.findViewById(R.id.paying_bill_edit_notes_et_content)).setText("放门口");
		click(notes, R.id.paying_bill_edit_notes_btn_save);
		result(bill, notes);
		assertEquals("放门口", text(bill, R.id.paying_bill_notes_textview_notes));

		// delivery: the order button first asks for an address, picked from my list
		click(bill, R.id.paying_bill_traffictype_ib_songhuo);
		click(bill, R.id.paying_bill_bottom_bar_textview_do_order_btn);
		assertEquals("请设置收货地址", ShadowToast.getTextOfLatestToast());
		MyAddressListActivity addresses = next(bill, MyAddressListActivity.class);
		ListView rows = ShopTest.list(addresses, R.id.my_address_list_pulltorefresh_listview, 1);
		ShopTest.tap(rows, 1);
		result(bill, addresses);
		assertEquals("王先生", text(bill, R.id.paying_bill_traffictype_textview_songhuo_myaddressitem_name));
		assertEquals("¥142", text(bill, R.id.paying_bill_bottom_bar_textview_total_fee));

		click(bill, R.id.paying_bill_bottom_bar_textview_do_order_btn);
		AppTestSupport.waitUntil(() -> WXAPIFactory.lastPayReq != null);
		Map<String, Object> order = mine(me).get(0);
		assertEquals("prepay_WC" + order.get("idd"), WXAPIFactory.lastPayReq.prepayId);
		assertEquals("301,2;302,1", order.get("itemIdsAndCount"));
		assertEquals("放门口", order.get("notes"));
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
		click(market, R.id.nav_title_btn_right);
		PayingDirectlyActivity pay = next(main.get(), PayingDirectlyActivity.class);
		assertEquals("东城便民超市", text(pay, R.id.paying_directly_textview_shopname));
		click(pay, R.id.paying_directly_btn_pay);
		assertEquals("请输入消费金额", ShadowToast.getTextOfLatestToast());
		((EditText) pay.findViewById(R.id.paying_directly_et_price)).setText("12.5");
		click(pay, R.id.paying_directly_btn_pay);
		AlertDialog check = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("12.5元", shadowOf(check).getMessage().toString());
		check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> WXAPIFactory.lastPayReq != null);
		((EditText) pay.findViewById(R.id.paying_directly_et_price)).setText("30");
		click(pay, R.id.paying_directly_btn_pay);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> mine(me).size() == 2);
		assertEquals("[3000, 1250]", "[" + mine(me).get(0).get("totalFee") + ", " + mine(me).get(1).get("totalFee") + "]");
		assertEquals(0, mine(me).get(0).get("status"));
	}

	// ------------------------------------------------------------------ helpers

	/** The supermarket tab, once its shop has loaded. */
	static View supermarket(ActivityController<MainTabActivity> main) throws Exception {
		((ViewPager) main.get().findViewById(R.id.main_tab_viewpager)).setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		View market = tab(main, 1);
		AppTestSupport.waitUntil(() -> market.findViewById(R.id.main_tab_supermarket_relativelayout_main).getVisibility() == View.VISIBLE
				&& ((ListView) market.findViewById(R.id.main_tab_supermarket_listview_items)).getAdapter().getCount() > 0);
		return market;
	}

	/** "title count" of each row of a list laid out as plain child views. */
	static String rows(ViewGroup lines, int titleId, int countId) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.getChildCount(); i++) {
			View row = lines.getChildAt(i);
			sb.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(titleId)).getText()).append(' ')
					.append(((TextView) row.findViewById(countId)).getText());
		}
		return sb.toString();
	}

	/** An address of the user's, as the address screens would have stored it. */
	static int address(int userId, String name, String place, double lat, double lng) throws Exception {
		Map<String, Object> f = new HashMap<>();
		f.put("userId", userId);
		f.put("username", name);
		f.put("phone", "13900009999");
		f.put("address", place);
		f.put("detailAddress", place);
		f.put("latitude", lat);
		f.put("longitude", lng);
		f.put("isDefault", 0);
		return AppTestSupport.server().add("address", f);
	}

	/** The user's orders as the server keeps them, newest first. */
	static List<Map<String, Object>> mine(int userId) {
		List<Map<String, Object>> rows;
		try {
			rows = AppTestSupport.server().rows("order");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		rows.removeIf(r -> !Integer.valueOf(userId).equals(r.get("userId")));
		java.util.Collections.reverse(rows);
		return rows;
	}

	/** Hands a finished screen's result to the screen that started it for a result, as Android does. */
	static void result(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}

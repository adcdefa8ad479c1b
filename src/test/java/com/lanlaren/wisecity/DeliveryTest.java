/*
 * Tests the courier flow: orders waiting for a courier are listed, a courier takes some, and a
 * taken order is refused. Each test starts with freshStart and seeds users, an address and orders
 * through addRow and server().set. It then logs in as the courier, builds
 * DeliveryOrderListActivity from an Intent and polls its pull-to-refresh list with waitUntil. The
 * order helper inserts an order waiting for a courier. The accept helper finds that order's row by
 * its count text, taps its accept button and confirms. Results are checked both on screen and in
 * the stored order rows.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.addRow;
import static com.lanlaren.wisecity.AppTestSupport.idleOneSecond;
import static com.lanlaren.wisecity.AppTestSupport.storedRows;
import static com.lanlaren.wisecity.ClubTest.confirm;
import static com.lanlaren.wisecity.ClubTest.next;
import static com.lanlaren.wisecity.ClubTest.num;
import static com.lanlaren.wisecity.ClubTest.phone;
import static com.lanlaren.wisecity.ClubTest.rowTexts;
import static com.lanlaren.wisecity.ClubTest.rowView;
import static com.lanlaren.wisecity.ClubTest.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Courier deliveries: nothing in the app starts DeliveryOrderListActivity, so it is opened with
 * its Intent; it opens MyDeliveryOrderListActivity. The orders waiting for a courier are the
 * server's own data (deliveryStatus 1), put in by the test as the operator would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeliveryTest {

	/**
	 * Wraps every test in this class with the rule built by AppTestSupport.
	 */
	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	@Before
	public void newProcess() throws Exception {
		AppTestSupport.freshStart();
	}

	@Test
	public void aCourierTakesOrdersAndSeesThemInHisDeliveries() throws Exception {
		int buyer = user("delivery-buyer");
		int courier = user("delivery-courier");
		int rival = user("delivery-rival");
		int home = addRow("address", "userId", buyer, "username", "王先生", "phone", "13900000000", "address", "东城县",
				"detailAddress", "人民路8号", "latitude", 30.25, "longitude", 120.16);
		// The item counts 2, 3 and 1 double as row labels, because accept and the waits find rows
		// by the text "待接单 共N件". Counts must therefore differ between orders in one test.
		int first = order(buyer, home, 2);
		int second = order(buyer, home, 3);
		int taken = order(buyer, home, 1);
		// Marking this order as taken by the rival (deliveryStatus 2 with a non-zero
		// deliveryUserId) makes its row show "已被抢" instead of a pending count.
		AppTestSupport.server().set("order", taken, "deliveryStatus", 2);
		AppTestSupport.server().set("order", taken, "deliveryUserId", rival);
		AppTestSupport.login(phone("delivery-courier"), "123456");
		DeliveryOrderListActivity orders = Robolectric.buildActivity(DeliveryOrderListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeliveryOrderListActivity.class)).setup().get();
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.delivery_order_list_pulltorefresh_listview)).getRefreshableView();
		int count = R.id.listview_delivery_order_list_item_textview_itemtotalcount;
		// The list loads asynchronously, so the test polls until all three rows are present before
		// checking any of them.
		AppTestSupport.waitUntil(() -> rowTexts(list, count).containsAll(List.of("待接单 共2件", "待接单 共3件", "已被抢")));
		// Row 0's title is built from the address row: the username in 【】, a newline, the
		// detailAddress, then the address in [].
		assertEquals("【王先生】\n人民路8号 [东城县]", rowTexts(list, R.id.listview_delivery_order_list_item_textview_usertitle).get(0));

		accept(list, "待接单 共2件");
		AppTestSupport.waitUntil(() -> "接单成功".equals(ShadowToast.getTextOfLatestToast()));
		// Waits for the row to change to 已接单 before the next accept, so the two row lookups do not
		// race the list refresh.
		AppTestSupport.waitUntil(() -> rowTexts(list, count).contains("已接单 共2件"));
		accept(list, "待接单 共3件");
		AppTestSupport.waitUntil(() -> rowTexts(list, count).contains("已接单 共3件"));
		// Stored rows are matched on "idd". Both accepted orders must now name this courier, while
		// the rival's order is left untouched.
		assertEquals(courier, num(storedRows("order").stream().filter(r -> num(r.get("idd")) == first).findFirst().get().get("deliveryUserId")));
		assertEquals(courier, num(storedRows("order").stream().filter(r -> num(r.get("idd")) == second).findFirst().get().get("deliveryUserId")));

		idleOneSecond();
		orders.findViewById(R.id.delivery_order_list_btn_view_my_delivery_order_list).performClick();
		MyDeliveryOrderListActivity mine = next(orders, MyDeliveryOrderListActivity.class);
		ListView myList = ((PullToRefreshListView) mine.findViewById(R.id.my_delivery_order_list_pulltorefresh_listview)).getRefreshableView();
		// Expects the order taken second (3 items) above the one taken first (2 items).
		AppTestSupport.waitUntil(() -> rowTexts(myList, count).equals(List.of("已接单 共3件", "已接单 共2件")));
		AppTestSupport.screenshot(orders, "delivery-orders");
		AppTestSupport.screenshot(mine, "my-delivery-orders");
	}

	@Test
	public void anOrderTakenMeanwhileIsRefused() throws Exception {
		int buyer = user("late-buyer");
		int rival = user("late-rival");
		user("late-courier");
		int home = addRow("address", "userId", buyer, "username", "李女士", "phone", "13900000001", "address", "西城县",
				"detailAddress", "中山路2号", "latitude", 30.2, "longitude", 119.9);
		int order = order(buyer, home, 4);
		AppTestSupport.login(phone("late-courier"), "123456");
		DeliveryOrderListActivity orders = Robolectric.buildActivity(DeliveryOrderListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeliveryOrderListActivity.class)).setup().get();
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.delivery_order_list_pulltorefresh_listview)).getRefreshableView();
		int count = R.id.listview_delivery_order_list_item_textview_itemtotalcount;
		AppTestSupport.waitUntil(() -> rowTexts(list, count).contains("待接单 共4件"));
		// The order is taken on the server only after the list has shown it as pending, so the
		// screen still offers 接单 but the server refuses it.
		AppTestSupport.server().set("order", order, "deliveryStatus", 2);
		AppTestSupport.server().set("order", order, "deliveryUserId", rival);
		accept(list, "待接单 共4件");
		// The refusal is checked as an alert dialog's message rather than a toast, polled until
		// the dialog is showing.
		AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& "该订单已被接走".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
		// The refused accept must not overwrite the rival's deliveryUserId.
		assertEquals(rival, num(storedRows("order").stream().filter(r -> num(r.get("idd")) == order).findFirst().get().get("deliveryUserId")));
	}

	/** An order of the seed's shop 101, sent out by the shop and waiting for a courier. */
	static int order(int buyer, int address, int count) throws Exception {
		// deliveryStatus 1 with deliveryUserId 0 is the waiting state that the list shows as 待接单.
		// itemIdsAndCount is built from the count, so count 2 gives "303,2".
		return addRow("order", "userId", buyer, "shopId", 101, "addressId", address, "type", 1, "status", 9, "totalCount", count,
				"itemIdsAndCount", "303," + count, "deliveryStatus", 1, "deliveryUserId", 0, "trafficType", 2,
				"shopSendOutTime", "2030-01-01 10:00:00");
	}

	/** The row's 接单 button, then 确定. */
	static void accept(ListView list, String countText) {
		// The rowView position is one past the index in rowTexts: the second text (index 1) is
		// tapped as row view 2. A text not found gives indexOf -1, which becomes position 0.
		int at = rowTexts(list, R.id.listview_delivery_order_list_item_textview_itemtotalcount).indexOf(countText) + 1;
		idleOneSecond();
		rowView(list, at).findViewById(R.id.listview_delivery_order_list_item_linearlayout_accept).performClick();
		// confirm answers the confirmation dialog that the accept tap opens.
		confirm();
	}
}

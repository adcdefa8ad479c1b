/*
 * Drives the shop owner's management screens under Robolectric against the test server: item
 * stock, category moves and edits, sorting and deleting items and categories, the VIP gate on paid
 * features, accepting, shipping and refusing orders, order paging and filtering, income records,
 * employees, code scanning, the customer view of the shop and two older screens. Each test seeds
 * server rows with addRow or vipShop, then opens the manage board with openBoard. It reaches each
 * child screen by building the activity from the intent the previous screen started, since
 * Robolectric does not launch it. It then checks toasts, list contents and stored rows. The
 * helpers share the main looper, so most UI steps idle it or waitFor a condition before asserting.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.addRow;
import static com.lanlaren.wisecity.AppTestSupport.storedRows;
import static com.lanlaren.wisecity.AppTestSupport.type;
import static com.lanlaren.wisecity.ShopOwnerTest.confirm;
import static com.lanlaren.wisecity.ShopOwnerTest.drain;
import static com.lanlaren.wisecity.ShopOwnerTest.next;
import static com.lanlaren.wisecity.ShopOwnerTest.openBoard;
import static com.lanlaren.wisecity.ShopOwnerTest.ownShop;
import static com.lanlaren.wisecity.ShopOwnerTest.row;
import static com.lanlaren.wisecity.ShopOwnerTest.tap;
import static com.lanlaren.wisecity.ShopOwnerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;
import com.lanlaren.wisecity.model.item.WCShopMemberItem;
import com.mobeta.android.dslv.DragSortListView;
import com.zxing.activity.CaptureActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shop owner, part 2: items and categories, incoming orders, income, employees, scan, the shop as customers see it, old screens. */
@RunWith(RobolectricTestRunner.class)
public class ShopOwnerManageTest {

	/**
	 * Applied around every test in this class; what it checks at the end is defined in
	 * AppTestSupport.
	 */
	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/** Leaves the app as a new start finds it, for the tests after these in the JVM. */
	@After
	public void endProcess() throws Exception {
		// Runs after each test, whether it passed or failed.
		AppTestSupport.freshStart();
	}

	/** A VIP shop of the seed owner (VIP set on the stand-in's stored shop) with two categories of two items each. */
	static int vipShop(String name) throws Exception {
		// Prices below are in fen, as the editor test shows: typing 5.5 stores 550. Positions 0 to
		// 3 run across both categories, so the second category starts at 2.
		int id = ownShop(name, 1);
		AppTestSupport.server().set("shop", id, "vip", 1);
		// Category positions 0 and 1 give the order the screens show: 五金 first, then 工具. openItems
		// waits for exactly these two categories.
		int c1 = addRow("shopItemCategory", "shopId", id, "categoryName", "五金", "position", 0);
		int c2 = addRow("shopItemCategory", "shopId", id, "categoryName", "工具", "position", 1);
		addRow("item", "shopId", id, "userId", 2, "shopItemCategoryId", c1, "kind", 1, "status", 1, "position", 0, "title", "螺丝 100只", "price", 500, "originPrice", 600, "totalCount", 100, "desc", "");
		addRow("item", "shopId", id, "userId", 2, "shopItemCategoryId", c1, "kind", 1, "status", 1, "position", 1, "title", "合页 2只", "price", 800, "originPrice", 800, "totalCount", 50, "desc", "");
		addRow("item", "shopId", id, "userId", 2, "shopItemCategoryId", c2, "kind", 1, "status", 1, "position", 2, "title", "锤子", "price", 2500, "originPrice", 3000, "totalCount", 10, "desc", "");
		addRow("item", "shopId", id, "userId", 2, "shopItemCategoryId", c2, "kind", 1, "status", 1, "position", 3, "title", "扳手", "price", 1800, "originPrice", 1800, "totalCount", 20, "desc", "");
		return id;
	}

	/** The id of the shop's row whose key holds the value. */
	static int idOf(String table, int shop, String key, String value) {
		// Both sides go through String.valueOf because stored values may be numbers or strings.
		// findFirst().get() throws NoSuchElementException when no row matches, which makes a
		// missing row fail the test at once.
		return Integer.parseInt(String.valueOf(storedRows(table).stream().filter(r -> value.equals(r.get(key))
				&& String.valueOf(shop).equals(String.valueOf(r.get("shopId")))).findFirst().get().get("idd")));
	}

	/**
	 * Joins the titles of item entries and the names of category entries in adapter order as
	 * List.toString, for example "[锤子, 扳手]". Entries of any other type, such as a list header, are
	 * skipped, so the result lines up with the expected strings however many extra entries the
	 * adapter holds.
	 */
	static String titles(ListAdapter adapter) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof WCItemItem) out.add(((WCItemItem) o).getTitle());
			if (o instanceof WCShopItemCategoryItem) out.add(((WCShopItemCategoryItem) o).getCategoryName());
		}
		return out.toString();
	}

	/** Taps the action sheet button with the text. */
	static void actionSheet(Activity activity, String text) {
		// Idles first so the sheet's views are attached to the window before the search.
		shadowOf(Looper.getMainLooper()).idle();
		// The sheet is found by walking the whole decor view, not through a dialog shadow.
		Button button = findButton((ViewGroup) activity.getWindow().getDecorView(), text);
		assertTrue("no action sheet button " + text, button != null);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth first: it returns the first Button whose text matches exactly and descends into nested
	 * groups. It returns null if none matches, which actionSheet turns into a failed assertion.
	 */
	static Button findButton(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
			if (v instanceof ViewGroup) {
				Button b = findButton((ViewGroup) v, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** Answers the latest dialog whose view is an EditText with the text, then confirms. */
	static void answer(String text) {
		// Expects the latest dialog's custom view to be the EditText itself. Any other view type
		// throws ClassCastException.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the positive button's handler and any toast or request it posts can run before
		// the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits 200 ms of looper time, then forces a 480 by 800 pixel measure and layout. This gives
	 * the list children real positions, which drag, fling and getChildAt need; without it the rows
	 * would have zero height.
	 */
	static void layout(Activity activity) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	static void touch(View list, int action, float x, float y) {
		// Down time and event time are both 0 and the meta state is 0. Only the action and
		// coordinates matter to the lists.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		list.dispatchTouchEvent(e);
		// Returns the event to the MotionEvent pool once the list has handled it.
		e.recycle();
	}

	/** Drags the row by its handle onto the other row, as on the DragSortListView. */
	static void drag(DragSortListView list, int from, int to) {
		// getChildAt takes an index among visible rows, so the adapter position is offset by the
		// first visible position.
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		View handle = row.findViewById(R.id.drag_handle);
		int[] h = new int[2], l = new int[2];
		handle.getLocationInWindow(h);
		list.getLocationInWindow(l);
		// Converts the handle's centre from window coordinates to the list's own coordinates. For
		// example, a handle at window x 440 and 24 pixels wide, in a list at window x 0, gives x =
		// 440 + 12 = 452.
		float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
		View target = list.getChildAt(to - list.getFirstVisiblePosition());
		// The drop point is the vertical middle of the target row, already in list coordinates
		// because getTop is relative to the parent.
		float ty = target.getTop() + target.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// One move halfway and one onto the target, so the list sees a drag in progress before the
		// drop.
		touch(list, MotionEvent.ACTION_MOVE, x, (y + ty) / 2);
		touch(list, MotionEvent.ACTION_MOVE, x, ty);
		touch(list, MotionEvent.ACTION_UP, x, ty);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Flings the row sideways off the DragSortListView. */
	static void fling(DragSortListView list, int position) {
		// The y is the row's vertical middle and stays constant. The x goes 10, 100 to 400 within
		// the 480 pixel width, so the gesture is a sideways swipe rather than a drag.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 10, y);
		touch(list, MotionEvent.ACTION_MOVE, 100, y);
		touch(list, MotionEvent.ACTION_MOVE, 400, y);
		touch(list, MotionEvent.ACTION_UP, 400, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ShopItemsManageActivity openItems(String shop) throws Exception {
		// Works only for a shop made by vipShop, because the wait below expects exactly two
		// categories.
		ShopManageBoardActivity board = openBoard(shop);
		drain(board);
		tap(board, R.id.shop_manage_board_relativelayout_manage_items_inshop);
		// The activity is built from the intent the board started, so the extras it receives are
		// the board's own.
		ShopItemsManageActivity items = Robolectric.buildActivity(ShopItemsManageActivity.class,
				next(board, ShopItemsManageActivity.class)).setup().get();
		ListView categories = (ListView) items.findViewById(R.id.shop_items_manage_listview_category);
		// The category adapter is set when the shop's categories arrive, so it may still be null
		// right after setup.
		waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 2);
		return items;
	}

	@Test
	public void manageItemsStockCategoryAndBaseInfo() throws Exception {
		int shop = vipShop("东街五金店");
		ShopItemsManageActivity items = openItems("东街五金店");
		ListView list = (ListView) items.findViewById(R.id.shop_items_manage_listview_items);
		// Only the first category's items show at first.
		assertEquals("[螺丝 100只, 合页 2只]", titles(list.getAdapter()));

		// stock
		AppTestSupport.idleOneSecond();
		list.performItemClick(null, 0, 0);
		actionSheet(items, "配置库存");
		// The stored count changes from the seeded 100 to 80.
		answer("80");
		waitFor(() -> "配置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("80", row("item", idOf("item", shop, "title", "螺丝 100只")).get("totalCount"));

		// move to the other category
		list.performItemClick(null, 1, 1);
		actionSheet(items, "移动至分类");
		// Item 1 of the category dialog is the second category, 工具, so the item leaves the shown
		// list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[螺丝 100只]", titles(list.getAdapter()));
		assertEquals(String.valueOf(idOf("shopItemCategory", shop, "categoryName", "工具")),
				row("item", idOf("item", shop, "title", "合页 2只")).get("shopItemCategoryId"));

		// base info, in the item editor the sheet opens
		drain(items);
		list.performItemClick(null, 0, 0);
		actionSheet(items, "修改基本信息");
		Intent intent = next(items, ShopItemCreateActivity.class);
		assertEquals("螺丝 100只", intent.getStringExtra("item_title"));
		ShopItemCreateActivity edit = Robolectric.buildActivity(ShopItemCreateActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		type(edit, R.id.shop_item_create_tv_title, "不锈钢螺丝 100只");
		// A lone dot must be refused with a toast, and nothing is stored.
		type(edit, R.id.shop_item_create_et_price, ".");
		tap(edit, R.id.shop_item_create_btn_do);
		assertEquals("价格输入错误", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.shop_item_create_et_price, "5.5");
		tap(edit, R.id.shop_item_create_btn_do);
		confirm();
		// The editor finishes only after the confirm dialog and the save succeed.
		waitFor(edit::isFinishing);
		Map<String, Object> stored = row("item", idOf("item", shop, "title", "不锈钢螺丝 100只"));
		// 5.5 yuan is stored as 550 fen.
		assertEquals("550", stored.get("price"));
		// Hands the editor's result back to the manage screen, which refreshes its list from it.
		shadowOf(items).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("[不锈钢螺丝 100只]", titles(list.getAdapter()));

		// a price in fen that a float holds only approximately is sent as typed
		drain(items);
		list.performItemClick(null, 0, 0);
		actionSheet(items, "修改基本信息");
		Intent again = next(items, ShopItemCreateActivity.class);
		ShopItemCreateActivity reedit = Robolectric.buildActivity(ShopItemCreateActivity.class, again).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// 2.35 has no exact binary form, so multiplying by 100 can give a value just under 235; a
		// conversion that truncated it would store 234.
		type(reedit, R.id.shop_item_create_et_price, "2.35");
		tap(reedit, R.id.shop_item_create_btn_do);
		confirm();
		waitFor(reedit::isFinishing);
		assertEquals("235", row("item", idOf("item", shop, "title", "不锈钢螺丝 100只")).get("price"));
		shadowOf(items).receiveResult(again, shadowOf(reedit).getResultCode(), shadowOf(reedit).getResultIntent());

		// preview as the item page
		drain(items);
		list.performItemClick(null, 0, 0);
		actionSheet(items, "查看商品详情");
		Intent preview = next(items, WCItemDetailActivity.class);
		// The item is passed as a Serializable WCItemItem together with the shop id.
		assertEquals("不锈钢螺丝 100只", ((WCItemItem) preview.getSerializableExtra("itemItem")).getTitle());
		assertEquals(shop, preview.getIntExtra("shopId", 0));
	}

	@Test
	public void reorderAndDeleteItems() throws Exception {
		int shop = vipShop("东街工具店");
		ShopItemsManageActivity items = openItems("东街工具店");
		ListView categories = (ListView) items.findViewById(R.id.shop_items_manage_listview_category);
		// The category list has no header here, so position 1 is the second category, 工具.
		categories.performItemClick(null, 1, 1);
		ListView list = (ListView) items.findViewById(R.id.shop_items_manage_listview_items);
		assertEquals("[锤子, 扳手]", titles(list.getAdapter()));

		// The right title button toggles sort mode. The first tap shows the DragSortListView and
		// the second submits the new order and hides it.
		tap(items, R.id.nav_title_btn_right);
		DragSortListView sort = (DragSortListView) items.findViewById(R.id.shop_items_manage_dragsort_listview);
		assertEquals(View.VISIBLE, sort.getVisibility());
		layout(items);
		drag(sort, 0, 1);
		// Dragging row 0 onto row 1 swaps the two items.
		assertEquals("[扳手, 锤子]", titles(sort.getAdapter()));
		tap(items, R.id.nav_title_btn_right);
		waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", String.valueOf(row("item", idOf("item", shop, "title", "扳手")).get("position")));
		// The seeded positions 2 and 3 are rewritten from the list order, so 扳手 now has 0 and 锤子
		// has 1.
		assertEquals("1", String.valueOf(row("item", idOf("item", shop, "title", "锤子")).get("position")));
		assertEquals(View.GONE, sort.getVisibility());

		// Sort mode is entered again, because deleting is also done from the sort list.
		tap(items, R.id.nav_title_btn_right);
		layout(items);
		// Row 1 is now 锤子, the item the checks below expect to be gone.
		fling(sort, 1);
		assertEquals("确定要删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		confirm();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[扳手]", titles(sort.getAdapter()));
		// Checks the stored rows as well as the adapter, so a row dropped only from the list would
		// fail.
		assertTrue(storedRows("item").stream().noneMatch(r -> "锤子".equals(r.get("title")) && String.valueOf(shop).equals(String.valueOf(r.get("shopId")))));
	}

	@Test
	public void manageItemCategories() throws Exception {
		int shop = vipShop("东街杂货店");
		ShopManageBoardActivity board = openBoard("东街杂货店");
		drain(board);
		tap(board, R.id.shop_manage_board_relativelayout_manage_shopitem_category);
		ShopItemCategoryManageActivity cats = Robolectric.buildActivity(ShopItemCategoryManageActivity.class,
				next(board, ShopItemCategoryManageActivity.class)).setup().get();
		ListView list = ((PullToRefreshListView) cats.findViewById(R.id.shop_item_category_manage_pulltorefresh_listview)).getRefreshableView();
		// This list comes from a PullToRefreshListView, whose adapter also holds a header; titles
		// skips it.
		waitFor(() -> titles(list.getAdapter()).equals("[五金, 工具]"));

		tap(cats, R.id.shop_item_category_manage_btn_do_add);
		// An empty name is refused with a toast and the dialog is not retried.
		answer("");
		assertEquals("请重新输入", ShadowToast.getTextOfLatestToast());
		for (String name : new String[] {"清洁用品", "厨房用品"}) {
			tap(cats, R.id.shop_item_category_manage_btn_do_add);
			answer(name);
			// Each add waits for its own name, so the two requests finish in order and the list
			// keeps insertion order.
			waitFor(() -> titles(list.getAdapter()).contains(name));
		}
		assertEquals("[五金, 工具, 清洁用品, 厨房用品]", titles(list.getAdapter()));

		AppTestSupport.idleOneSecond();
		// In this pull list position 0 is the header, so position 2 is the second category, 工具,
		// renamed below.
		list.performItemClick(null, 2, 2);
		answer("工具配件");
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[五金, 工具配件, 清洁用品, 厨房用品]", titles(list.getAdapter()));
		assertTrue(storedRows("shopItemCategory").stream().anyMatch(r -> "工具配件".equals(r.get("categoryName"))));

		tap(cats, R.id.nav_title_btn_right);
		DragSortListView sort = (DragSortListView) cats.findViewById(R.id.shop_item_category_manage_dragsort_listview);
		layout(cats);
		// The sort list has no header, so row 3 is 厨房用品. Moving it to the top gives the order
		// 厨房用品, 五金, 工具配件, 清洁用品 and the positions 0, 1, 2, 3.
		drag(sort, 3, 0);
		tap(cats, R.id.nav_title_btn_right);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", String.valueOf(row("shopItemCategory", idOf("shopItemCategory", shop, "categoryName", "厨房用品")).get("position")));
		assertEquals("1", String.valueOf(row("shopItemCategory", idOf("shopItemCategory", shop, "categoryName", "五金")).get("position")));

		tap(cats, R.id.nav_title_btn_right);
		layout(cats);
		// After the reorder, row 3 is 清洁用品.
		fling(sort, 3);
		confirm();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[厨房用品, 五金, 工具配件]", titles(sort.getAdapter()));
		assertTrue(storedRows("shopItemCategory").stream().noneMatch(r -> "清洁用品".equals(r.get("categoryName"))));
	}

	@Test
	public void paidCellsRefuseAShopThatIsNotVip() throws Exception {
		// Made with ownShop alone, so the shop keeps its default non-VIP state.
		ownShop("东街书店", 1);
		ShopManageBoardActivity board = openBoard("东街书店");
		drain(board);
		for (int cell : new int[] {R.id.shop_manage_board_relativelayout_view_shop_orderslist,
				R.id.shop_manage_board_relativelayout_view_shopincome, R.id.shop_manage_board_relativelayout_manage_items_inshop,
				R.id.shop_manage_board_relativelayout_manage_shopitem_category}) {
			// Resets the dialog shadow so the latest dialog is the one this tap showed and not one
			// left from the previous cell.
			ShadowAlertDialog.reset();
			tap(board, cell);
			assertEquals("该功能仅对VIP店铺开放，请联系我们开通VIP",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// No activity may start for a refused cell.
			assertTrue(shadowOf(board).getNextStartedActivity() == null);
		}
	}

	/**
	 * itemIdsAndCount takes the form "itemId,count". The order is stored with status 0, and the
	 * server row is then set to status 3.
	 */
	static int order(int shop, int customer, String items, int fee) throws Exception {
		int id = addRow("order", "userId", customer, "shopId", shop, "type", 1, "status", 0, "payType", 1, "trafficType", 1,
				"deliveryType", 1, "itemIdsAndCount", items, "totalCount", 1, "itemsTotalPrice", fee, "deliveryPrice", 0,
				"totalFee", fee, "notes", "", "evaluated", 0, "drawback", 1, "drawbackStatus", 0, "deliveryStatus", 0,
				"deliveryUserId", 0);
		AppTestSupport.server().set("order", id, "status", 3); // the pay provider's notice: paid
		return id;
	}

	static OrderDetailActivity openOrder(ShopOrdersListActivity orders, int orderId) throws Exception {
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.shop_orders_list_pulltorefresh_listview)).getRefreshableView();
		// -1 stays if the order is not in the list.
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof WCOrderItem && ((WCOrderItem) o).getIdd() == orderId) position = i;
		}
		// Index 0 holds the list's header, so an order found in the list sits at 1 or above.
		assertTrue(position > 0);
		drain(orders);
		list.performItemClick(null, position, position);
		Intent intent = next(orders, OrderDetailActivity.class);
		// The list marks the detail as opened by the shop owner, which is what shows the accept
		// and refuse buttons waited for below.
		assertTrue(intent.getBooleanExtra("isShopBossModule", false));
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		View accept = detail.findViewById(R.id.order_detail_bottom_bar_textview_do_dis_accept_order_button);
		waitFor(() -> accept.getVisibility() == View.VISIBLE);
		return detail;
	}

	@Test
	public void handleIncomingOrders() throws Exception {
		int shop = vipShop("东街水果店");
		int customer = addRow("user", "phone", "13800000055", "password", "555555", "username", "买家小王", "valid", 1);
		int item = idOf("item", shop, "title", "螺丝 100只");
		// The first order is for two of the item at 1000 fen, and the second is for one at 500
		// fen.
		int first = order(shop, customer, item + ",2", 1000);
		int second = order(shop, customer, item + ",1", 500);
		ShopManageBoardActivity board = openBoard("东街水果店");
		drain(board);
		tap(board, R.id.shop_manage_board_relativelayout_view_shop_orderslist);
		Intent listIntent = next(board, ShopOrdersListActivity.class);
		ShopOrdersListActivity orders = Robolectric.buildActivity(ShopOrdersListActivity.class, listIntent).setup().get();
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.shop_orders_list_pulltorefresh_listview)).getRefreshableView();
		// Two orders plus the header give at least three entries.
		waitFor(() -> list.getAdapter().getCount() >= 3);

		OrderDetailActivity detail = openOrder(orders, first);
		drain(detail);
		tap(detail, R.id.nav_title_btn_right);
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The share text joins the order id, the item count and a share link under the server's
		// base URL.
		assertEquals("订单WC" + first + "，共1件 " + AppTestSupport.server().getBaseUrl() + "share/order/" + first,
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		tap(detail, R.id.order_detail_bottom_bar_textview_do_accept_order_button);
		waitFor(detail::isFinishing);
		assertEquals("已接受,请尽快发货", ShadowToast.getTextOfLatestToast());
		// Accepting moves the order from status 3 to 6.
		assertEquals("6", String.valueOf(row("order", first).get("status")));

		detail = openOrder(orders, first);
		tap(detail, R.id.order_detail_bottom_bar_textview_do_confirm_send_button);
		confirm();
		waitFor(detail::isFinishing);
		assertEquals("已发货", ShadowToast.getTextOfLatestToast());
		// Confirming shipment moves it from 6 to 9.
		assertEquals("9", String.valueOf(row("order", first).get("status")));

		detail = openOrder(orders, second);
		tap(detail, R.id.order_detail_bottom_bar_textview_do_dis_accept_order_button);
		confirm();
		waitFor(detail::isFinishing);
		assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
		// Refusing the second, still paid, order sets it to -1.
		assertEquals("-1", String.valueOf(row("order", second).get("status")));
	}

	/**
	 * Counts only order entries, so the header and any other rows are left out of the paging
	 * checks.
	 */
	static int orderRows(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof WCOrderItem) n++;
		}
		return n;
	}

	@Test
	public void ordersListPagesAndKeepsToItsChannel() throws Exception {
		int shop = vipShop("东街米店");
		int item = idOf("item", shop, "title", "合页 2只");
		// 21 paid orders plus 1 refused order make 22, more than the 20 the first page is expected
		// to show.
		for (int i = 0; i < 21; i++) {
			order(shop, 2, item + ",1", 800);
		}
		AppTestSupport.server().set("order", order(shop, 2, item + ",3", 2400), "status", -1);
		ShopManageBoardActivity board = openBoard("东街米店");
		drain(board);
		tap(board, R.id.shop_manage_board_relativelayout_view_shop_orderslist);
		ShopOrdersListActivity orders = Robolectric.buildActivity(ShopOrdersListActivity.class,
				next(board, ShopOrdersListActivity.class)).setup().get();
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.shop_orders_list_pulltorefresh_listview)).getRefreshableView();
		waitFor(() -> orderRows(list) == 20);
		layout(orders);
		// Selecting the last entry after a layout scrolls to the end, which should load the
		// remaining 2 orders.
		list.setSelection(list.getAdapter().getCount() - 1);
		layout(orders);
		waitFor(() -> orderRows(list) == 22);

		tap(orders, R.id.shop_orders_list_channel_linearlayout6);
		// Channel 6 should show only the refused order, which the next line checks as the first
		// entry after the header.
		waitFor(() -> orderRows(list) == 1);
		assertEquals(-1, ((WCOrderItem) list.getAdapter().getItem(1)).getStatus());
	}

	@Test
	public void shopIncomeAndItsRecords() throws Exception {
		int shop = vipShop("东街茶叶店");
		int item = idOf("item", shop, "title", "螺丝 100只");
		addRow("earning", "shopId", shop, "type", 1, "earning", 3500, "postingTime", "2026-12-01 10:00:00",
				"orderIdOrEOrR", order(shop, 2, item + ",7", 3500));
		addRow("earning", "shopId", shop, "type", 1, "earning", 1250, "postingTime", "2026-12-02 10:00:00",
				"orderIdOrEOrR", order(shop, 2, item + ",2", 1250));
		// A type 2 row has no order reference.
		addRow("earning", "shopId", shop, "type", 2, "earning", 2000, "postingTime", "2026-12-03 10:00:00");
		ShopManageBoardActivity board = openBoard("东街茶叶店");
		drain(board);
		tap(board, R.id.shop_manage_board_relativelayout_view_shopincome);
		ShopIncomeActivity income = Robolectric.buildActivity(ShopIncomeActivity.class, next(board, ShopIncomeActivity.class)).setup().get();
		TextView remaining = (TextView) income.findViewById(R.id.shop_income_textview_remainingprice);
		// Waiting until the remaining amount is drawn is what shows the data has arrived. The
		// expected figures fit the two type 1 rows, 3500 + 1250 = 4750 fen, less the type 2 row of
		// 2000 fen, giving 2750 fen or 27.50; the 2000 fen shows as 20.
		waitFor(() -> remaining.getText().toString().equals("27.50"));
		assertEquals("20", ((TextView) income.findViewById(R.id.shop_income_textview_extractedgprice)).getText().toString());

		// Each row holds the cell to tap, the title the record screen shows and how many records
		// it should list. Two type 1 rows appear under income records and one type 2 row under
		// withdrawals.
		for (Object[] c : new Object[][] {{R.id.shop_income_relativelayout_listdetail, "收入流水", 2},
				{R.id.shop_income_relativelayout_extractedprice, "提现记录", 1}}) {
			tap(income, (Integer) c[0]);
			Intent intent = next(income, ShopEarningListActivity.class);
			ShopEarningListActivity records = Robolectric.buildActivity(ShopEarningListActivity.class, intent).setup().get();
			assertEquals(c[1], ((TextView) records.findViewById(R.id.nav_title_title_text)).getText().toString());
			ListView list = ((PullToRefreshListView) records.findViewById(R.id.shop_earning_list_pulltorefresh_listview)).getRefreshableView();
			// One entry is the list's header, so it is subtracted from the count.
			waitFor(() -> list.getAdapter().getCount() - 1 == (Integer) c[2]);
		}
	}

	@Test
	public void manageEmployees() throws Exception {
		ownShop("东街鞋店", 1);
		addRow("user", "phone", "13800000061", "password", "1", "username", "店员甲", "valid", 1);
		addRow("user", "phone", "13800000062", "password", "1", "username", "店员乙", "valid", 1);
		ShopManageBoardActivity board = openBoard("东街鞋店");
		drain(board);
		tap(board, R.id.shop_manage_board_relativelayout_manage_shop_emplyee);
		ShopManageEmployeeActivity staff = Robolectric.buildActivity(ShopManageEmployeeActivity.class,
				next(board, ShopManageEmployeeActivity.class)).setup().get();
		ListView list = ((PullToRefreshListView) staff.findViewById(R.id.shop_manage_employee_pulltorefresh_listview)).getRefreshableView();
		// The bottom bar becomes visible once the employee list has loaded, so adding can start.
		waitFor(() -> staff.findViewById(R.id.shop_manage_employee_relativelayout_bottom).getVisibility() == View.VISIBLE);

		tap(staff, R.id.shop_manage_employee_btn_do_add_employee);
		// Seven digits are refused on the phone with a toast before any request.
		answer("1380000");
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		tap(staff, R.id.shop_manage_employee_btn_do_add_employee);
		answer("13900000000");
		// An eleven digit number with no user shows a dialog rather than a toast, so the check
		// waits on the dialog message.
		waitFor(() -> "该手机号尚未注册".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		for (String[] who : new String[][] {{"13800000061", "店员甲", "收银小张"}, {"13800000062", "店员乙", "送货小李"}}) {
			drain(staff);
			tap(staff, R.id.shop_manage_employee_btn_do_add_employee);
			answer(who[0]);
			// Adding a registered number first asks the server, then opens the remark screen, so
			// the test waits for that start.
			waitFor(() -> shadowOf(staff).peekNextStartedActivity() != null);
			Intent intent = next(staff, ShopManageEmployeeUpdateRemarkNameActivity.class);
			// The remark screen is given the user's stored username to prefill.
			assertEquals(who[1], intent.getStringExtra("nameForCreate"));
			ShopManageEmployeeUpdateRemarkNameActivity remark = Robolectric.buildActivity(
					ShopManageEmployeeUpdateRemarkNameActivity.class, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			type(remark, R.id.shop_manage_employee_update_remark_name_et_name, who[2]);
			type(remark, R.id.shop_manage_employee_update_remark_name_et_phone, who[0]);
			tap(remark, R.id.nav_title_btn_right);
			waitFor(remark::isFinishing);
			shadowOf(staff).receiveResult(intent, shadowOf(remark).getResultCode(), shadowOf(remark).getResultIntent());
			// The list shows the remark name typed on that screen, not the username.
			waitFor(() -> names(list).contains(who[2]));
		}
		assertEquals("[收银小张, 送货小李]", names(list));

		// remark name of the first
		drain(staff);
		AppTestSupport.idleOneSecond();
		// Position 1 is the first employee, after the header.
		list.performItemClick(null, 1, 1);
		Intent intent = next(staff, ShopManageEmployeeUpdateRemarkNameActivity.class);
		ShopManageEmployeeUpdateRemarkNameActivity remark = Robolectric.buildActivity(
				ShopManageEmployeeUpdateRemarkNameActivity.class, intent).setup().get();
		type(remark, R.id.shop_manage_employee_update_remark_name_et_name, "收银组长");
		tap(remark, R.id.nav_title_btn_right);
		waitFor(remark::isFinishing);
		shadowOf(staff).receiveResult(intent, shadowOf(remark).getResultCode(), shadowOf(remark).getResultIntent());
		waitFor(() -> names(list).equals("[收银组长, 送货小李]"));

		// call the second, then remove it through its row's delete button
		layout(staff);
		drain(staff);
		// After layout, child 0 is the header, so child 2 is the second employee's row. Its phone
		// button starts a dial intent rather than a call.
		list.getChildAt(2).findViewById(R.id.listview_shop_manage_employee_ll_tel).performClick();
		Intent dial = shadowOf(staff).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:13800000062", dial.getAction() + " " + dial.getData());
		list.getChildAt(2).findViewById(R.id.listview_shop_manage_employee_ll_delete).performClick();
		// Deleting needs the confirm dialog before the request is sent.
		confirm();
		waitFor(() -> names(list).equals("[收银组长]"));
		assertTrue(storedRows("shopMember").stream().noneMatch(r -> "送货小李".equals(r.get("name"))));
	}

	/**
	 * Collects the names of member entries in adapter order in List.toString form, skipping the
	 * header.
	 */
	static String names(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof WCShopMemberItem) out.add(((WCShopMemberItem) o).getName());
		}
		return out.toString();
	}

	@Test
	public void scanACustomersCode() throws Exception {
		ownShop("东街早点铺", 1);
		ShopManageBoardActivity board = openBoard("东街早点铺");
		for (String code : new String[] {"WC1001:00012345", "WC1002:00067890"}) {
			drain(board);
			// The scan activity reads this system property and, as asserted below, finishes at
			// once with RESULT_OK and the property's value in the "result" extra.
			System.setProperty("wisecity.zxing.scan", code);
			tap(board, R.id.shop_manage_board_relativelayout_view_saoyisao);
			CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, next(board, CaptureActivity.class)).setup().get();
			assertTrue(scan.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
			assertEquals(code, shadowOf(scan).getResultIntent().getStringExtra("result"));
		}
		// Cleared so no later test in the JVM sees a scan value.
		System.clearProperty("wisecity.zxing.scan");
	}

	@Test
	public void viewTheShopAsCustomersSeeIt() throws Exception {
		vipShop("东街文具店");
		ShopManageBoardActivity board = openBoard("东街文具店");
		drain(board);
		tap(board, R.id.shop_manage_board_relativelayout_view_shop_homepage);
		ShopHomePageActivity home = Robolectric.buildActivity(ShopHomePageActivity.class, next(board, ShopHomePageActivity.class)).setup().get();
		ListView list = (ListView) home.findViewById(R.id.shop_home_page_listview_items);
		// The home page first shows the first category's two items.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("东街文具店", ((TextView) home.findViewById(R.id.nav_title_title_text)).getText().toString());
		assertEquals("[螺丝 100只, 合页 2只]", titles(list.getAdapter()));
		assertEquals("[五金, 工具]", titles(((ListView) home.findViewById(R.id.shop_home_page_listview_category)).getAdapter()));
	}

	@Test
	public void oldItemListAndTipsOpenedByIntent() throws Exception {
		int shop = vipShop("东街灯具店");
		openBoard("东街灯具店");
		// Opened straight by intent with the extras it reads: the shop, its owner's user id and
		// the owner flag.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopItemsActivity.class);
		intent.putExtra("shopId", shop);
		intent.putExtra("shopUserId", 2);
		intent.putExtra("isOwner", true);
		ShopItemsActivity old = Robolectric.buildActivity(ShopItemsActivity.class, intent).setup().get();
		assertEquals("管理店内商品", ((TextView) old.findViewById(R.id.nav_title_title_text)).getText().toString());
		ListView list = ((PullToRefreshListView) old.findViewById(R.id.shop_items_pulltorefresh_listview)).getRefreshableView();
		// This screen lists all four items of the shop across both categories, in position order.
		waitFor(() -> titles(list.getAdapter()).equals("[螺丝 100只, 合页 2只, 锤子, 扳手]"));

		tap(old, R.id.nav_title_btn_right);
		DragSortListView sort = (DragSortListView) old.findViewById(R.id.shop_items_dragsort_listview);
		layout(old);
		// Row 0 dropped on row 3 moves 螺丝 100只 to the end and shifts the others up one.
		drag(sort, 0, 3);
		assertEquals("[合页 2只, 锤子, 扳手, 螺丝 100只]", titles(sort.getAdapter()));
		tap(old, R.id.nav_title_btn_right);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// The stored position follows the list index, so the moved item gets 3.
		assertEquals("3", String.valueOf(row("item", idOf("item", shop, "title", "螺丝 100只")).get("position")));

		tap(old, R.id.nav_title_btn_right);
		layout(old);
		// Row 0 is now 合页 2只.
		fling(sort, 0);
		confirm();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[锤子, 扳手, 螺丝 100只]", titles(sort.getAdapter()));

		ShopManageTipActivity tip = Robolectric.buildActivity(ShopManageTipActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopManageTipActivity.class)).setup().get();
		assertEquals("手机开店须知", ((TextView) tip.findViewById(R.id.nav_title_title_text)).getText().toString());
		assertTrue(((TextView) tip.findViewById(R.id.shop_manage_tip_tv_tip_content)).getText().toString().startsWith("1. 高级会员(svip)"));
		tap(tip, R.id.nav_title_imagebtn_back);
		assertTrue(tip.isFinishing());
	}
}

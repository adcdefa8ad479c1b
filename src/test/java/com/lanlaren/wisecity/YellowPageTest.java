/*
 * Tests the yellow pages screens end to end against the test server. Rows are seeded with
 * addEntry, openHome drives a first start of the app to the yellow page home, and openRow and
 * position find list rows by their full name. Each test prefixes its entry names with a tag built
 * from System.nanoTime, so names() keeps only that test's rows even when the server holds rows
 * from other tests. The static otherUser holds the id of the second user, created by the first
 * addEntry call whose owner is 0.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.idleOneSecond;
import static com.lanlaren.wisecity.AppTestSupport.text;
import static com.lanlaren.wisecity.AppTestSupport.type;
import static com.lanlaren.wisecity.DealTest.dialog;
import static com.lanlaren.wisecity.DealTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.amap.api.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.activity.base.WCMapShowActivity;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCBannerItem;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCYellowPageFavoriteItem;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Yellow pages (常用电话): categories and lists, call, search, publish and edit, favorites, my entries, comment/report/map/share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YellowPageTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/** Each test is a new start of the app: FastClickUtil has seen no tap yet. */
	@Before
	public void newStart() throws Exception {
		AppTestSupport.freshStart();
	}

	@Test
	public void categoryMenuFromTheServerListsItsEntriesWhichCallAndOpen() throws Exception {
		// The tag makes these names unique; names(rows, tag) later returns only these rows with
		// the tag stripped.
		String tag = "yp-" + System.nanoTime();
		addEntry(tag + " 老街面馆", 1, "13911110001", 0);
		addEntry(tag + " 江边饭店", 1, "13911110002", 0);
		addEntry(tag + " 城东快递", 4, "13911110003", 0);
		YellowPageHomeActivity home = openHome();
		GridView grid = (GridView) home.findViewById(R.id.yellowpage_home_gridview_menu);
		List<String> menu = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			WCBannerItem item = (WCBannerItem) grid.getAdapter().getItem(i);
			assertEquals("menu2_default", item.getImage());
			menu.add(item.getBoardTitle());
		}
		// The server's menu has 11 entries; position 1 is 餐饮美食, the category the two restaurant
		// entries were added under with id 1.
		assertEquals(11, menu.size());
		assertEquals("餐饮美食", menu.get(1));
		// A one-second idle precedes each tap in this class.
		idleOneSecond();
		// Position 1 leads to categoryId 1, checked on the next line, so a grid position and its
		// category id coincide here.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("categoryId", 0));
		YellowPageListActivity list = Robolectric.buildActivity(YellowPageListActivity.class, open).setup().get();
		PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		// The list loads its rows asynchronously, so this polls until both tagged rows are in the
		// adapter.
		AppTestSupport.waitUntil(() -> names(rows, tag).size() == 2);
		// The entry added second comes first, so the list shows newer entries first.
		assertEquals("[江边饭店, 老街面馆]", names(rows, tag).toString());

		ListView lv = rows.getRefreshableView();
		for (String name : new String[] {"江边饭店", "老街面馆"}) {
			int pos = position(rows, tag + " " + name);
			// ListView children cover only the visible rows, so the child index is the adapter
			// position minus the first visible position.
			lv.getChildAt(pos - lv.getFirstVisiblePosition()).findViewById(R.id.listview_yellowpage_home_relativelayout_tel).performClick();
			Intent dial = shadowOf(list).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			// 江边饭店 was stored with 13911110002 and 老街面馆 with 13911110001, so the dial URI ends in
			// 2 or 1 accordingly.
			assertEquals("tel:1391111000" + (name.equals("江边饭店") ? 2 : 1), dial.getData().toString());
		}
		YellowPageDetailActivity detail = openRow(list, rows, tag + " 老街面馆");
		assertEquals(tag + " 老街面馆", text(detail, R.id.yellowpage_detail_textview_title));
		assertEquals("餐饮美食", text(detail, R.id.yellowpage_detail_textview_type));
		AppTestSupport.screenshot(home, "yellowpage-home");
	}


	@Test
	public void searchThePhoneBook() throws Exception {
		String tag = "yp-" + System.nanoTime();
		// Only two of the three names contain 开锁, so a search for that keyword must return exactly
		// those two.
		addEntry(tag + " 东城开锁", 7, "13911110011", 0);
		addEntry(tag + " 开锁换锁王师傅", 7, "13911110012", 0);
		addEntry(tag + " 家电维修", 7, "13911110013", 0);
		AppTestSupport.login("13800000002", "123456");
		YellowPageHomeActivity home = openHome();
		menu(home, R.id.popup_menu_search_and_create_cate_textview_0);
		AlertDialog ask = dialog("请输入关键词");
		((EditText) shadowOf(ask).getView()).setText("开锁");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		YellowPageSearchForKeyActivity search = Robolectric.buildActivity(YellowPageSearchForKeyActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		PullToRefreshListView rows = (PullToRefreshListView) search.findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> names(rows, tag).size() == 2);
		// Newest first again: 开锁换锁王师傅 was added after 东城开锁.
		assertEquals("[开锁换锁王师傅, 东城开锁]", names(rows, tag).toString());
		assertEquals(tag + " 东城开锁", text(openRow(search, rows, tag + " 东城开锁"), R.id.yellowpage_detail_textview_title));
	}

	@Test
	public void publishAnEntryWithAMapPlaceThenEditItFromMyEntries() throws Exception {
		AppTestSupport.login("13800000002", "123456");
		YellowPageHomeActivity home = openHome();
		menu(home, R.id.popup_menu_search_and_create_cate_textview_1);
		YellowPageCreateActivity create = Robolectric.buildActivity(YellowPageCreateActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// Taking nanoTime modulo 100000 keeps the tag to at most 8 characters. The name is then at
		// most 13 characters, and 14 after the edit appends 站, both within the form's 15-character
		// title limit.
		String tag = "yp-" + System.nanoTime() % 100000;
		String name = tag + " 顺风快递";
		type(create, R.id.yellowpage_create_et_title, name);
		DealTest.pick(create, R.id.yellowpage_create_relativelayout_kind, 3);
		assertEquals("快递物流", text(create, R.id.yellowpage_create_et_kind));
		type(create, R.id.yellowpage_create_et_desc, "县城内当日达");
		// The place string's fields are separated by "|". The detail screen later joins the first
		// two with a space, and the server stores the latitude as "30.2533".
		DealTest.placeFromMap(create, R.id.yellowpage_create_iv_address_tip, "快递站|东城县解放路5号|30.2533|120.1711");
		// The phone field is prefilled with the logged-in account's number.
		assertEquals("13800000002", text(create, R.id.yellowpage_create_et_phonenum));
		idleOneSecond();
		create.findViewById(R.id.yellowpage_create_btn_do).performClick();
		dialog("确定要发布吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The negative button closes the share hint, after which the form finishes.
		dialog("请点击右下角“分享”按钮").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(create.isFinishing());
		// The server stores field values as strings, as the next two assertions show.
		Map<String, Object> row = AppTestSupport.server().rows("yellowPage").stream()
				.filter(r -> name.equals(r.get("name"))).findFirst().get();
		assertEquals("4", row.get("categoryId"));
		assertEquals("30.2533", row.get("latitude"));
		YellowPageDetailActivity created = Robolectric.buildActivity(YellowPageDetailActivity.class,
				shadowOf(create).getNextStartedActivity()).setup().get();
		assertEquals("快递站 东城县解放路5号", text(created, R.id.yellowpage_detail_textview_address));

		// edit: my entries -> the entry -> 修改, as the detail screen opens the form for a result
		menu(home, R.id.popup_menu_search_and_create_cate_textview_3);
		YellowPageMyPublishActivity mine = Robolectric.buildActivity(YellowPageMyPublishActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		PullToRefreshListView rows = (PullToRefreshListView) mine.findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> names(rows, tag).size() == 1);
		YellowPageDetailActivity detail = openRow(mine, rows, name);
		idleOneSecond();
		detail.findViewById(R.id.yellowpage_detail_btn_update).performClick();
		// The detail screen starts the form for a result. The activities are built separately, so
		// the result is handed back by hand with receiveResult once the form finishes.
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(detail).getNextStartedActivityForResult();
		YellowPageCreateActivity edit = Robolectric.buildActivity(YellowPageCreateActivity.class, forResult.intent).setup().get();
		assertEquals(name, text(edit, R.id.yellowpage_create_et_title));
		type(edit, R.id.yellowpage_create_et_title, name + "站");
		type(edit, R.id.yellowpage_create_et_phonenum, "13922223333");
		idleOneSecond();
		edit.findViewById(R.id.yellowpage_create_btn_do).performClick();
		dialog("确定要修改吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> edit.isFinishing());
		shadowOf(detail).receiveResult(forResult.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(name + "站", text(detail, R.id.yellowpage_detail_textview_title));
		// The edited phone is checked on the server row with the same idd as the published row.
		assertEquals("13922223333", AppTestSupport.server().rows("yellowPage").stream()
				.filter(r -> r.get("idd").equals(row.get("idd"))).findFirst().get().get("phone"));
		// The idle lets the my-entries list reload, so it shows the edited name with the tag
		// stripped.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[顺风快递站]", names(rows, tag).toString());
	}

	@Test
	public void favoriteTwoEntriesAndSeeThemInMyFavorites() throws Exception {
		String tag = "yp-" + System.nanoTime();
		addEntry(tag + " 婚纱摄影", 5, "13911110041", 0);
		addEntry(tag + " 婚庆策划", 5, "13911110042", 0);
		AppTestSupport.login("13800000002", "123456");
		YellowPageHomeActivity home = openHome();
		YellowPageListActivity list = openCategory(home, 5);
		PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> names(rows, tag).size() == 2);
		for (String name : new String[] {"婚纱摄影", "婚庆策划"}) {
			YellowPageDetailActivity detail = openRow(list, rows, tag + " " + name);
			idleOneSecond();
			detail.findViewById(R.id.common_detail_bottom_ib_favorite).performClick();
			// Each favorite succeeds only once its 已收藏 toast appears. Resetting the toast
			// afterwards stops the second loop from matching the first toast.
			AppTestSupport.waitUntil(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
		}
		menu(home, R.id.popup_menu_search_and_create_cate_textview_2);
		YellowPageMyFavoriteActivity favorites = Robolectric.buildActivity(YellowPageMyFavoriteActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		PullToRefreshListView favoriteRows = (PullToRefreshListView) favorites.findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> names(favoriteRows, tag).size() == 2);
		// The entry favorited last is listed first.
		assertEquals("[婚庆策划, 婚纱摄影]", names(favoriteRows, tag).toString());

		YellowPageDetailActivity detail = openRow(favorites, favoriteRows, tag + " 婚纱摄影");
		idleOneSecond();
		detail.findViewById(R.id.common_detail_bottom_ib_favorite).performClick();
		// Tapping favorite on an entry that is already favorited asks before removing it; the
		// favorites list then drops to one row.
		dialog("确定取消收藏吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> names(favoriteRows, tag).size() == 1);
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myEntriesListAndDeleteOne() throws Exception {
		String tag = "yp-" + System.nanoTime();
		// The two entries with owner 2 appear in the logged-in account's entries, while the one
		// with owner 0 belongs to otherUser and does not.
		addEntry(tag + " 东城水电维修", 7, "13911110051", 2);
		addEntry(tag + " 东城家政", 8, "13911110052", 2);
		addEntry(tag + " 别人的电话", 8, "13911110053", 0);
		AppTestSupport.login("13800000002", "123456");
		YellowPageHomeActivity home = openHome();
		menu(home, R.id.popup_menu_search_and_create_cate_textview_3);
		YellowPageMyPublishActivity mine = Robolectric.buildActivity(YellowPageMyPublishActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		PullToRefreshListView rows = (PullToRefreshListView) mine.findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> names(rows, tag).size() == 2);
		assertEquals("[东城家政, 东城水电维修]", names(rows, tag).toString());
		YellowPageDetailActivity detail = openRow(mine, rows, tag + " 东城家政");
		// On the account's own entry, the right title button reads 删除.
		assertEquals("删除", text(detail, R.id.nav_title_btn_right));
		idleOneSecond();
		detail.findViewById(R.id.nav_title_btn_right).performClick();
		dialog("确定要删除这条电话信息吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the delete is confirmed, the detail screen finishes; the list refresh and the
		// server row are checked next.
		AppTestSupport.waitUntil(() -> detail.isFinishing());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[东城水电维修]", names(rows, tag).toString());
		assertTrue(AppTestSupport.server().rows("yellowPage").stream().noneMatch(r -> (tag + " 东城家政").equals(r.get("name"))));
	}

	@Test
	public void commentReportMapAndShareOpenForTheEntry() throws Exception {
		String tag = "yp-" + System.nanoTime();
		// addEntry returns the new row's id, and the intents below must carry it as objectId.
		int[] ids = {addEntry(tag + " 东城医院", 9, "13911110061", 0), addEntry(tag + " 东城车站", 9, "13911110062", 0)};
		double[][] places = {{30.2561, 120.1702}, {30.2488, 120.1555}};
		for (int i = 0; i < 2; i++) {
			// addEntry stores no coordinates, so each entry gets its place afterwards through the
			// server.
			AppTestSupport.server().set("yellowPage", ids[i], "latitude", places[i][0]);
			AppTestSupport.server().set("yellowPage", ids[i], "longitude", places[i][1]);
		}
		AppTestSupport.login("13800000002", "123456");
		YellowPageHomeActivity home = openHome();
		YellowPageListActivity list = openCategory(home, 9);
		PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> names(rows, tag).size() == 2);
		String[] names = {"东城医院", "东城车站"};
		for (int i = 0; i < 2; i++) {
			YellowPageDetailActivity detail = openRow(list, rows, tag + " " + names[i]);
			idleOneSecond();
			detail.findViewById(R.id.common_detail_bottom_ib_comment).performClick();
			Intent comments = shadowOf(detail).getNextStartedActivity();
			assertEquals(WCCommentListActivity.class.getName(), comments.getComponent().getClassName());
			assertEquals(3, comments.getIntExtra("moduleId", 0));
			assertEquals(ids[i], comments.getIntExtra("objectId", 0));
			// Both entries were added with owner 0, so their author is otherUser.
			assertEquals(otherUser, comments.getIntExtra("authorUserId", 0));
			idleOneSecond();
			detail.findViewById(R.id.common_detail_report_textview_report).performClick();
			Intent report = shadowOf(detail).getNextStartedActivity();
			assertEquals(WCReportActivity.class.getName(), report.getComponent().getClassName());
			assertEquals(5, report.getIntExtra("kind", 0));
			assertEquals(ids[i], report.getIntExtra("objectId", 0));
			idleOneSecond();
			detail.findViewById(R.id.yellowpage_detail_imageview_address_pic).performClick();
			LatLng center = DealTest.mapCenter(shadowOf(detail).getNextStartedActivity(), WCMapShowActivity.class);
			assertEquals(places[i][0], center.latitude, 1e-9);
			assertEquals(places[i][1], center.longitude, 1e-9);
			idleOneSecond();
			detail.findViewById(R.id.common_detail_bottom_ib_share).performClick();
			Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			// The share tap starts a chooser whose EXTRA_INTENT holds the send intent. That
			// intent's text must end in share/yellowPage/<id>.
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("share/yellowPage/" + ids[i]));
		}
	}


	@Test
	public void publishFormChecksItsFieldsAndSendsNothingUntilThen() throws Exception {
		AppTestSupport.login("13800000002", "123456");
		YellowPageHomeActivity home = openHome();
		menu(home, R.id.popup_menu_search_and_create_cate_textview_1);
		YellowPageCreateActivity create = Robolectric.buildActivity(YellowPageCreateActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// This title is 17 characters, over the 15 allowed, so the first tap only raises the
		// length toast.
		type(create, R.id.yellowpage_create_et_title, "东城县第一人民医院急诊中心电话号码");
		idleOneSecond();
		create.findViewById(R.id.yellowpage_create_btn_do).performClick();
		assertEquals("标题最多15个字", ShadowToast.getTextOfLatestToast());
		type(create, R.id.yellowpage_create_et_title, "急诊中心");
		idleOneSecond();
		create.findViewById(R.id.yellowpage_create_btn_do).performClick();
		// With no category chosen, the tap raises the category toast and opens the picker popup
		// used below.
		assertEquals("请选择分类吧", ShadowToast.getTextOfLatestToast());
		// the category picker opened by itself
		View wheel = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((com.lanlaren.wisecity.wheel.widget.WheelView) wheel.findViewById(R.id.pick_single_wheelview)).setCurrentItem(8);
		wheel.findViewById(R.id.pick_title_btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("本地单位", text(create, R.id.yellowpage_create_et_kind));
		type(create, R.id.yellowpage_create_et_desc, "24小时");
		// "120" has 3 digits, not the 11 the form requires, so the third tap also stops with a
		// toast, and the check below finds no row on the server.
		type(create, R.id.yellowpage_create_et_phonenum, "120");
		idleOneSecond();
		create.findViewById(R.id.yellowpage_create_btn_do).performClick();
		assertEquals("联系电话11位数字", ShadowToast.getTextOfLatestToast());
		assertTrue(AppTestSupport.server().rows("yellowPage").stream().noneMatch(r -> "急诊中心".equals(r.get("name"))));
	}


	@Test
	public void categoryListLoadsTheSecondPageAtItsEnd() throws Exception {
		String tag = "FP-" + System.nanoTime();
		// Adds 22 entries to category 8, with phones 13911110011 for i=1 through 13911110032 for
		// i=22.
		for (int i = 1; i <= 22; i++) addEntry(tag + " 商务" + i, 8, "139111100" + (10 + i), 0);
		YellowPageListActivity list = openCategory(openHome(), 8);
		PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		// The first load shows 20 of the 22 rows. Selecting the last row reaches the list's end,
		// which loads the remaining 2.
		AppTestSupport.waitUntil(() -> names(rows, tag).size() == 20);
		ListView lv = rows.getRefreshableView();
		lv.setSelection(lv.getCount() - 1);
		AppTestSupport.waitUntil(() -> names(rows, tag).size() == 22);
		// Newest first, so the 22nd row, at index 21, is the first entry added, 商务1.
		assertEquals("商务1", names(rows, tag).get(21));
	}

	// ------------------------------------------------------------------ helpers

	private static int otherUser;

	/** An entry stored as the server's data (a test's input); owner 0 = another user than the seed's. */
	static int addEntry(String name, int categoryId, String phone, int owner) throws Exception {
		// Owner 0 stands for the other user: the first such call adds that user and caches its id,
		// and each later call reuses it.
		if (owner == 0) {
			if (otherUser == 0) {
				otherUser = AppTestSupport.addRow("user", "phone", "13800000008", "password", "123456", "username", "王五");
			}
			owner = otherUser;
		}
		// Returns the new yellow page row's id; status is always 1 here.
		return AppTestSupport.addRow("yellowPage", "name", name, "categoryId", categoryId, "phone", phone,
				"desc", "营业时间 8:00-20:00", "address", "东城县人民路", "userId", owner, "status", 1);
	}

	/** From a first start: the region asked for and picked (东城县), the banner reply in, then the home tab's 常用电话 module. */
	static YellowPageHomeActivity openHome() throws Exception {
		// Clearing the cached region and banner makes the start behave as a first start, so the
		// region question appears again.
		WCRegion.purgeInstance();
		WCBanner.purgeBanner();
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		AlertDialog ask = dialog("请选择您所在地域");
		// The negative button leads to the region picker, which the tab screen starts.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tab screen is paused and stopped while the picker is in front, then restarted and
		// resumed after the pick, as returning to it would do.
		main.pause().stop();
		WCManageRegionActivity picker = Robolectric.buildActivity(WCManageRegionActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		GridView regions = (GridView) picker.findViewById(R.id.manage_region_gridview);
		// The picker's grid fills asynchronously; the test waits until it is visible with three
		// regions before tapping index 1.
		AppTestSupport.waitUntil(() -> regions.getVisibility() == View.VISIBLE && regions.getChildCount() == 3);
		regions.performItemClick(regions.getChildAt(1), 1, 1);
		main.restart().resume();
		// The home tab is used only after the banner reply has set its update date.
		AppTestSupport.waitUntil(() -> WCBanner.banner().getLastUpdateDate() != null);
		View homeTab = main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":0").getView();
		idleOneSecond();
		homeTab.findViewById(R.id.main_tab_home_header_module_8changyongdianhua_relativelayout).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(YellowPageHomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(YellowPageHomeActivity.class, intent).setup().get();
	}

	/** The home screen's menu entry whose objectId is the category. */
	static YellowPageListActivity openCategory(YellowPageHomeActivity home, int categoryId) {
		GridView grid = (GridView) home.findViewById(R.id.yellowpage_home_gridview_menu);
		idleOneSecond();
		// The grid position is used as the category id, as the first test shows with position 1
		// giving categoryId 1.
		grid.performItemClick(grid.getChildAt(categoryId), categoryId, categoryId);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(categoryId, open.getIntExtra("categoryId", 0));
		return Robolectric.buildActivity(YellowPageListActivity.class, open).setup().get();
	}

	static YellowPageDetailActivity openRow(Activity screen, PullToRefreshListView list, String name) {
		idleOneSecond();
		ListView rows = list.getRefreshableView();
		int pos = position(list, name);
		// The child index is offset by the first visible position, as in the first test, while the
		// adapter position is passed on as is.
		rows.performItemClick(rows.getChildAt(pos - rows.getFirstVisiblePosition()), pos, pos);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(YellowPageDetailActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(YellowPageDetailActivity.class, open).setup().get();
	}

	/**
	 * Returns the names, in adapter order, of the rows whose name starts with tag, with the tag
	 * and the space after it removed; for example, "yp-123 老街面馆" becomes "老街面馆".
	 */
	static List<String> names(PullToRefreshListView list, String tag) {
		List<String> out = new ArrayList<>();
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			String n = name(lv.getAdapter().getItem(i));
			if (n != null && n.startsWith(tag)) out.add(n.substring(tag.length() + 1));
		}
		return out;
	}

	/**
	 * Returns the first adapter index whose full name matches exactly, or fails the test with an
	 * AssertionError if there is none.
	 */
	static int position(PullToRefreshListView list, String name) {
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (name.equals(name(lv.getAdapter().getItem(i)))) return i;
		}
		throw new AssertionError("no row " + name);
	}

	static String name(Object o) {
		// Favorite rows wrap an entry, so the entry is unwrapped first. Any other item yields
		// null, which names skips and position never matches.
		if (o instanceof WCYellowPageFavoriteItem) o = ((WCYellowPageFavoriteItem) o).getYellowPage();
		return o instanceof WCYellowPageItem ? ((WCYellowPageItem) o).getName() : null;
	}
}

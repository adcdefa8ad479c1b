package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.DealTest.dialog;
import static com.lanlaren.wisecity.DealTest.menu;
import static com.lanlaren.wisecity.DealTest.set;
import static com.lanlaren.wisecity.DealTest.tap;
import static com.lanlaren.wisecity.DealTest.text;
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
import com.lanlaren.wisecity.utils.FastClickUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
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

	/** Each test is a new start of the app: FastClickUtil has seen no tap yet. */
	@Before
	public void newStart() throws Exception {
		java.lang.reflect.Field last = FastClickUtil.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, -500);
	}

	@Test
	public void categoryMenuFromTheServerListsItsEntriesWhichCallAndOpen() throws Exception {
		String tag = "F1-" + System.nanoTime();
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
		assertEquals(11, menu.size());
		assertEquals("餐饮美食", menu.get(1));
		tap();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("categoryId", 0));
		YellowPageListActivity list = Robolectric.buildActivity(YellowPageListActivity.class, open).setup().get();
		PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> names(rows, tag).size() == 2);
		assertEquals("[江边饭店, 老街面馆]", names(rows, tag).toString());

		ListView lv = rows.getRefreshableView();
		for (String name : new String[] {"江边饭店", "老街面馆"}) {
			int pos = position(rows, tag + " " + name);
			lv.getChildAt(pos - lv.getFirstVisiblePosition()).findViewById(R.id.listview_yellowpage_home_relativelayout_tel).performClick();
			Intent dial = shadowOf(list).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:1391111000" + (name.equals("江边饭店") ? 2 : 1), dial.getData().toString());
		}
		YellowPageDetailActivity detail = openRow(list, rows, tag + " 老街面馆");
		assertEquals(tag + " 老街面馆", text(detail, R.id.yellowpage_detail_textview_title));
		assertEquals("餐饮美食", text(detail, R.id.yellowpage_detail_textview_type));
		AppTestSupport.screenshot(home, "yellowpage-home");
	}

	// ------------------------------------------------------------------ helpers

	private static int otherUser;

	/** An entry stored as the server's data (a test's input); owner 0 = another user than the seed's. */
	static int addEntry(String name, int categoryId, String phone, int owner) throws Exception {
		if (owner == 0) {
			if (otherUser == 0) {
				Map<String, Object> u = new HashMap<>();
				u.put("phone", "13800000008");
				u.put("password", "123456");
				u.put("username", "王五");
				otherUser = AppTestSupport.server().add("user", u);
			}
			owner = otherUser;
		}
		Map<String, Object> e = new HashMap<>();
		e.put("name", name);
		e.put("categoryId", categoryId);
		e.put("phone", phone);
		e.put("desc", "营业时间 8:00-20:00");
		e.put("address", "东城县人民路");
		e.put("userId", owner);
		e.put("status", 1);
		return AppTestSupport.server().add("yellowPage", e);
	}

	/** From a first start: the region asked for and picked (东城县), the banner reply in, then the home tab's 常用电话 module. */
	static YellowPageHomeActivity openHome() throws Exception {
		WCRegion.purgeInstance();
		WCBanner.purgeBanner();
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		AlertDialog ask = dialog("请选择您所在地域");
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.pause().stop();
		WCManageRegionActivity picker = Robolectric.buildActivity(WCManageRegionActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		GridView regions = (GridView) picker.findViewById(R.id.manage_region_gridview);
		AppTestSupport.waitUntil(() -> regions.getVisibility() == View.VISIBLE && regions.getChildCount() == 3);
		regions.performItemClick(regions.getChildAt(1), 1, 1);
		main.restart().resume();
		AppTestSupport.waitUntil(() -> WCBanner.banner().getLastUpdateDate() != null);
		View homeTab = main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":0").getView();
		tap();
		homeTab.findViewById(R.id.main_tab_home_header_module_8changyongdianhua_relativelayout).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(YellowPageHomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(YellowPageHomeActivity.class, intent).setup().get();
	}

	static YellowPageDetailActivity openRow(Activity screen, PullToRefreshListView list, String name) {
		tap();
		ListView rows = list.getRefreshableView();
		int pos = position(list, name);
		rows.performItemClick(rows.getChildAt(pos - rows.getFirstVisiblePosition()), pos, pos);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(YellowPageDetailActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(YellowPageDetailActivity.class, open).setup().get();
	}

	static List<String> names(PullToRefreshListView list, String tag) {
		List<String> out = new ArrayList<>();
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			String n = name(lv.getAdapter().getItem(i));
			if (n != null && n.startsWith(tag)) out.add(n.substring(tag.length() + 1));
		}
		return out;
	}

	static int position(PullToRefreshListView list, String name) {
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (name.equals(name(lv.getAdapter().getItem(i)))) return i;
		}
		throw new AssertionError("no row " + name);
	}

	static String name(Object o) {
		if (o instanceof WCYellowPageFavoriteItem) o = ((WCYellowPageFavoriteItem) o).getYellowPage();
		return o instanceof WCYellowPageItem ? ((WCYellowPageItem) o).getName() : null;
	}
}

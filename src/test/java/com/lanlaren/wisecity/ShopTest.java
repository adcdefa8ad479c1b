package com.lanlaren.wisecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.GWeather;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCRegion;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shops, customer side: categories and kinds, search, a shop's page and cart, details, items, sales, favorites. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	@Test
	public void categoryMenuListsTheShopsOfTheCategory() throws Exception {
		shop("礼品甲店", 7, 0);
		shop("礼品乙店", 7, 0);
		shop("饭店丙", 1, 1);
		ActivityController<MainTabActivity> main = startInRegion();
		View home = tab(main, 0);
		click(home, R.id.main_tab_home_header_module_1guangjie_relativelayout);
		ShopHomeActivity shopHome = next(main.get(), ShopHomeActivity.class);
		GridView menu = (GridView) shopHome.findViewById(R.id.shop_home_gridview_menu);
		assertEquals("[随便逛逛, 餐饮美食, 超市百货, 礼品手工]", texts(menu.getAdapter(), menu, R.id.banner_home_menu_textview_title, 0).toString());
		tap(menu, 3);
		ShopsListActivity list = next(shopHome, ShopsListActivity.class);
		ListView rows = list(list, R.id.shops_list_pulltorefresh_listview, 2);
		assertEquals("[礼品乙店, 礼品甲店]", texts(rows.getAdapter(), rows, R.id.listview_shops_list_tv_title, 1).toString());
		tap(rows, 2);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ShopHomePageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("礼品甲店", open.getStringExtra("initialShopName"));
	}

	// ------------------------------------------------------------------ helpers

	/** A shop of the test's own, owned by the seed's shop owner (user 2). */
	static int shop(String name, int pCategoryId, int kind) throws Exception {
		Map<String, Object> f = new HashMap<>();
		f.put("userId", 2);
		f.put("name", name);
		f.put("brief", name + "简介");
		f.put("pCategoryId", pCategoryId);
		f.put("kind", kind);
		f.put("status", 1);
		f.put("address", "东城县" + name);
		f.put("contacts", "0571-1234");
		f.put("playPrice", 1000);
		f.put("distributionPrice", 200);
		f.put("regionId", 11);
		int id = AppTestSupport.server().add("shop", f);
		AppTestSupport.server().set("shop", id, "shopId", id);
		return id;
	}

	/** The start, with the region picked through the region screen as on a first start. */
	static ActivityController<MainTabActivity> startInRegion() throws Exception {
		WCRegion.purgeInstance();
		WCBanner.purgeBanner();
		GWeather.purgeWeather();
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.pause().stop();
		WCManageRegionActivity picker = next(main.get(), WCManageRegionActivity.class);
		GridView grid = (GridView) picker.findViewById(R.id.manage_region_gridview);
		AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		main.restart().resume();
		AppTestSupport.waitUntil(() -> WCBanner.banner().getLastUpdateDate() != null);
		return main;
	}

	static View tab(ActivityController<MainTabActivity> main, int index) {
		return main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":" + index).getView();
	}

	/** The screen the activity started, built with the Intent it built. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** A pull-to-refresh list once it holds the header and n rows. */
	static ListView list(Activity a, int id, int n) throws Exception {
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		AppTestSupport.waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n + lv.getHeaderViewsCount());
		return lv;
	}

	static List<String> texts(ListAdapter adapter, AdapterView<?> parent, int id, int from) {
		List<String> out = new ArrayList<>();
		for (int i = from; i < adapter.getCount(); i++) {
			out.add(((TextView) adapter.getView(i, null, parent).findViewById(id)).getText().toString());
		}
		return out;
	}

	/** A tap on a row, after the app's 500 ms double-tap guard. */
	static void tap(AdapterView<?> parent, int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		parent.performItemClick(parent.getAdapter().getView(position, null, parent), position, parent.getAdapter().getItemId(position));
	}

	/** A tap on a view, after the app's 500 ms double-tap guard. */
	static void click(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	static void click(View in, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		in.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

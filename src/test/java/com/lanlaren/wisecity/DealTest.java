package com.lanlaren.wisecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Deals (used goods 1, house 2, job 3, carpool 5): browse, search, publish, call, favorites, my deals, seats, map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealTest {

	@Test
	public void usedGoodsListFiltersBySupplyOrDemandAndOpensADeal() throws Exception {
		String tag = "E1-" + System.nanoTime();
		addDeal(1, 1, tag + " 旧自行车", "13900000001");
		addDeal(1, 1, tag + " 二手冰箱", "13900000002");
		addDeal(1, 2, tag + " 求购书桌", "13900000003");
		DealHomeActivity home = openDealHome(R.id.main_tab_home_header_module_2ershou_relativelayout);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.deal_home_pulltorefresh_listview);
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 3);
		assertEquals("[求购书桌, 二手冰箱, 旧自行车]", titles(list, tag).toString());

		tap();
		home.findViewById(R.id.nav_title_btn_behind_titletext).performClick();
		PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		tap();
		filter.getContentView().findViewById(R.id.popup_menu_cate_textview_1).performClick();
		AppTestSupport.waitUntil(() -> titles(list, tag).size() == 2);
		assertEquals("出售二手", ((TextView) home.findViewById(R.id.nav_title_title_text)).getText().toString());
		assertEquals("[二手冰箱, 旧自行车]", titles(list, tag).toString());

		tap();
		ListView rows = list.getRefreshableView();
		int pos = position(list, tag + " 旧自行车");
		rows.performItemClick(rows.getChildAt(pos), pos, pos);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(DealDetailActivity.class.getName(), open.getComponent().getClassName());
		DealDetailActivity detail = Robolectric.buildActivity(DealDetailActivity.class, open).setup().get();
		assertEquals(tag + " 旧自行车", ((TextView) detail.findViewById(R.id.deal_detail_textview_title)).getText().toString());
		assertEquals("出售", ((TextView) detail.findViewById(R.id.deal_detail_textview_type)).getText().toString());
		assertEquals("200", ((TextView) detail.findViewById(R.id.deal_detail_usedgoods_textview_price)).getText().toString());
		AppTestSupport.screenshot(detail, "deal-usedgoods-detail");
	}

	// ------------------------------------------------------------------ helpers

	static int addDeal(int kind, int supplyOrDemand, String title, String phone) throws Exception {
		Map<String, Object> d = new HashMap<>();
		d.put("dealKind", kind);
		d.put("supplyOrDemand", supplyOrDemand);
		d.put(kind == 3 ? "jobTitle" : "title", title);
		d.put("price", "200");
		d.put("priceType", 1);
		d.put("pCategoryId", 1);
		d.put("newOldPercent", 2);
		d.put("desc", "八成新，自取");
		d.put("dealPerson", "李四");
		d.put("dealPhone", phone);
		d.put("userId", 2);
		d.put("status", 1);
		return AppTestSupport.server().add("deal", d);
	}

	/** From the start: the home tab's module opens DealHomeActivity with the Intent the home tab builds. */
	static DealHomeActivity openDealHome(int moduleId) throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View homeTab = main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":0").getView();
		tap();
		homeTab.findViewById(moduleId).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(DealHomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DealHomeActivity.class, intent).setup().get();
	}

	/** Lets the 500 ms double-tap guard pass. */
	static void tap() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static List<String> titles(PullToRefreshListView list, String tag) {
		List<String> out = new ArrayList<>();
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			String t = o instanceof WCDealItem ? title((WCDealItem) o) : null;
			if (t != null && t.startsWith(tag)) out.add(t.substring(tag.length() + 1));
		}
		return out;
	}

	static int position(PullToRefreshListView list, String title) {
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof WCDealItem && title.equals(title((WCDealItem) o))) return i;
		}
		throw new AssertionError("no row " + title);
	}

	static String title(WCDealItem d) {
		if (d instanceof WCDealUsedGoodsItem) return ((WCDealUsedGoodsItem) d).getTitle();
		return null;
	}
}

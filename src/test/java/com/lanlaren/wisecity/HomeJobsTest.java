package com.lanlaren.wisecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.model.item.GWeather;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCBannerItem;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.server.BackendServer;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home area's jobs from the home tab (region 西城县, with the test's own banners, weather,
 * contact numbers and picture news on the backend stand-in): banner kinds, weather, picture news
 * and its full-screen pictures, contact us, the web page, and the push receiver.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

	private ActivityController<MainTabActivity> main;
	private View home;

	/** A first start: the region asked for and 西城县 picked; waits until the home tab shows the banners titled. */
	private void startHomeInXiCheng(String... bannerTitles) throws Exception {
		WCRegion.purgeInstance();
		WCBanner.purgeBanner();
		GWeather.purgeWeather();
		main = AppTestSupport.startMainTab();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		WCManageRegionActivity picker = Robolectric.buildActivity(WCManageRegionActivity.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.manage_region_gridview);
		AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		main.restart().resume();
		home = main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":0").getView();
		AppTestSupport.waitUntil(() -> {
			for (String title : bannerTitles) {
				if (bannerIndex(title) < 0) return false;
			}
			return true;
		});
	}

	private static int bannerIndex(String title) {
		List<?> list = WCBanner.banner().getAppHomeBanner();
		for (int i = 0; list != null && i < list.size(); i++) {
			if (title.equals(((WCBannerItem) list.get(i)).getBoardTitle())) return i;
		}
		return -1;
	}

	/** Taps the banner page with this title, as the user does; returns the Intent the home tab started (or null). */
	private Intent tapBanner(String title) {
		ViewPager banners = (ViewPager) home.findViewById(R.id.main_banner_view_pager);
		int index = bannerIndex(title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		banners.setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < banners.getChildCount(); i++) {
			View page = banners.getChildAt(i);
			if (title.equals(((TextView) page.findViewById(R.id.main_banner_textview_title)).getText().toString())
					&& ((TextView) page.findViewById(R.id.main_banner_textview_pageindex)).getText().toString()
							.startsWith("「" + (index + 1) + "/")) {
				page.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(main.get()).getNextStartedActivity();
			}
		}
		throw new AssertionError("no banner page " + title);
	}

	private static void addBanner(int kind, int objectId, String title) throws Exception {
		AppTestSupport.server().add("banner", Map.of("regionId", 12, "kind", kind, "objectId", objectId, "boardTitle", title));
	}

	/** The screen and the extras the Intent carries, e.g. "ShopHomePageActivity{shopId=102}". */
	private static String describe(Intent intent) {
		if (intent == null) return "none";
		Map<String, Object> extras = new TreeMap<>();
		Bundle b = intent.getExtras();
		if (b != null) {
			for (String k : b.keySet()) extras.put(k, b.get(k));
		}
		String cls = intent.getComponent() == null ? "?" : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
		return cls + extras;
	}

	private static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(id);
			if (tv != null && tv.getVisibility() == View.VISIBLE) out.add(tv.getText().toString());
		}
		return out;
	}

	// A3: each banner kind opens its screen with the id it carries
	@Test
	public void bannerKindsOpenTheirScreens() throws Exception {
		addBanner(1, 0, "A3联系");
		addBanner(2, 102, "A3店铺");
		addBanner(2, 0, "A3逛街");
		addBanner(3, 305, "A3商品");
		addBanner(3, 0, "A3无商品");
		addBanner(4, 101, "A3折扣");
		addBanner(4, 0, "A3推荐");
		addBanner(6, 41, "A3图文");
		addBanner(10, 51, "A3帖子");
		addBanner(13, 0, "A3拼车");
		addBanner(14, 0, "A3租房");
		addBanner(15, 0, "A3二手");
		addBanner(16, 0, "A3工作");
		AppTestSupport.server().add("banner", Map.of("regionId", 12, "kind", 7, "boardTitle", "A3网页", "weburl", "http://127.0.0.1/a3"));
		String[] titles = {"A3联系", "A3店铺", "A3逛街", "A3商品", "A3无商品", "A3折扣", "A3推荐", "A3图文", "A3网页", "A3帖子",
				"A3拼车", "A3租房", "A3二手", "A3工作"};
		startHomeInXiCheng(titles);
		List<String> opened = new ArrayList<>();
		for (String title : titles) {
			opened.add(describe(tapBanner(title)));
		}
		assertEquals(List.of("ContactUsActivity{isSetToTop=false}",
				"ShopHomePageActivity{shopId=102}",
				"ShopHomeActivity{}",
				"ShopItemDetailActivity{isOwner=false, itemId=305, shopId=0, shopUserId=0, showNaviRightShop=true}",
				"none",
				"ShopSalesDetailActivity{shopId=101, showNaviRightShop=true}",
				"ItemRecommendActivity{}",
				"PictureWordDetailActivity{pictureWordId=41}",
				"WCWebViewActivity{webTitle=A3网页, webUrlString=http://127.0.0.1/a3}",
				"ForumDetailActivity{mainForumItemIdd=51}",
				"DealHomeActivity{dealKind=5}",
				"DealHomeActivity{dealKind=2}",
				"DealHomeActivity{dealKind=1}",
				"DealHomeActivity{dealKind=3}"), opened);
	}
}

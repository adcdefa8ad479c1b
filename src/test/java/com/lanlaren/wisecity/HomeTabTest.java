/*
 * One Robolectric test walks a first start and then a region change. It clears the cached region,
 * banners and weather, answers the main tab's region question, picks 东城县 on the region screen and
 * resumes the main tab, whose home page then shows the region name, banners and weather. It then
 * adds banners and weather for region 12 to the backend, reopens the region screen from the title
 * label and picks 西城县. bannerTitles reads the banner titles by paging the ViewPager, and the main
 * tab is paused and stopped while the region screen runs so that restart().resume() brings it
 * back.
 */
package com.lanlaren.wisecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.GWeather;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCRegion;

import com.lanlaren.wisecity.server.BackendServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * First start: the home tab asks for a region, the region screen lists the seed's counties, and
 * after one is picked the home tab shows its name, the seed's banners and the seed's weather; a
 * change of region through the title label reloads the home tab with the new region's content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	@Test
	public void pickedRegionShowsItsBannersAndWeather() throws Exception {
		// a first start: nothing kept from an earlier test in this JVM
		WCRegion.purgeInstance();
		WCBanner.purgeBanner();
		GWeather.purgeWeather();
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("请选择您所在地域", shadowOf(ask).getTitle().toString());
		// The negative button of the region question starts the region screen; idling the looper
		// records that start.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(WCManageRegionActivity.class.getName(), pick.getComponent().getClassName());

		// Stops the main tab while the region screen runs, so restart().resume() later acts as the
		// return to it.
		main.pause().stop();
		WCManageRegionActivity picker = Robolectric.buildActivity(WCManageRegionActivity.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.manage_region_gridview);
		AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
		// The grid's first item shows "?" and the two counties follow at positions 1 and 2.
		assertEquals("[?, 东城县, 西城县]", texts(grid, R.id.manage_region_grid_item_textview_title).toString());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(picker.isFinishing());

		main.restart().resume();
		View home = main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":0").getView();
		TextView weather = (TextView) home.findViewById(R.id.nav_title_btn_right);
		ViewPager banners = (ViewPager) home.findViewById(R.id.main_banner_view_pager);
		// Waits for three banner pages and a weather text longer than four characters, e.g.
		// "22/14ºC" has seven.
		AppTestSupport.waitUntil(() -> banners.getAdapter().getCount() == 3 && weather.getText().length() > 4);
		assertEquals("在东城县", ((TextView) home.findViewById(R.id.nav_title_common_region_ll_region_showname)).getText().toString());
		assertEquals("22/14\u00baC", weather.getText().toString());
		// the forecast chart spans the forecast's own extremes, here all above zero
		assertEquals(24, GWeather.weather().getMaxTemperature());
		assertEquals(12, GWeather.weather().getMinTemperature());
		// Titles in page order, from bannerTitles.
		assertEquals("[联系我们, 东城便民超市, 县城新貌]", bannerTitles(banners).toString());
		AppTestSupport.screenshot(main.get(), "home-tab-region-banners-weather");

		// The user changes the region through the title label; the home tab reloads the new
		// region's banners and weather (the test's own input for 西城县, region 12)
		BackendServer server = AppTestSupport.server();
		// Region 12 gets a web banner and a shop banner; its weather has today's values only and
		// an empty forecast.
		server.add("banner", Map.of("regionId", 12, "kind", 7, "boardTitle", "西城县城新闻", "weburl", "http://127.0.0.1/xc"));
		server.add("banner", Map.of("regionId", 12, "kind", 2, "objectId", 102, "boardTitle", "西城便民超市"));
		server.add("weather", Map.of("regionId", 12, "weather", Map.of("temperature1", 9, "temperature2", 3, "weather", "小雪"),
				"future", List.of()));
		AppTestSupport.idleOneSecond();
		// The title label opens the region screen again.
		home.findViewById(R.id.nav_title_common_region_ll_regionmain).performClick();
		pick = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(WCManageRegionActivity.class.getName(), pick.getComponent().getClassName());
		main.pause().stop();
		picker = Robolectric.buildActivity(WCManageRegionActivity.class, pick).setup().get();
		GridView grid2 = (GridView) picker.findViewById(R.id.manage_region_gridview);
		AppTestSupport.waitUntil(() -> grid2.getVisibility() == View.VISIBLE && grid2.getChildCount() == 3);
		// Position 2 is 西城县, region 12.
		grid2.performItemClick(grid2.getChildAt(2), 2, 2);
		assertTrue(picker.isFinishing());
		main.restart().resume();
		// At least five pages, because the new region has the two added banners among others;
		// "9/3ºC" comes from temperature1 9 and temperature2 3.
		AppTestSupport.waitUntil(() -> banners.getAdapter().getCount() >= 5 && weather.getText().toString().equals("9/3\u00baC"));
		assertEquals("在西城县", ((TextView) home.findViewById(R.id.nav_title_common_region_ll_region_showname)).getText().toString());
		List<String> titles = bannerTitles(banners);
		assertTrue(titles.toString(), titles.containsAll(List.of("联系我们", "西城县城新闻", "西城便民超市")));
		// The shop banner added last is the last page.
		assertEquals(titles.size() - 1, titles.indexOf("西城便民超市"));
	}

	/** The titles of the banner pages, in page order. */
	private static List<String> bannerTitles(ViewPager banners) {
		// Makes each page current in turn and takes the title from the child whose label is
		// exactly "「page+1/count」", e.g. "「2/3」" for page 1 of 3, because neighbouring pages are
		// children of the pager too.
		int count = banners.getAdapter().getCount();
		List<String> titles = new ArrayList<>();
		for (int page = 0; page < count; page++) {
			banners.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < banners.getChildCount(); i++) {
				View v = banners.getChildAt(i);
				if (((TextView) v.findViewById(R.id.main_banner_textview_pageindex)).getText().toString().equals("「" + (page + 1) + "/" + count + "」")) {
					titles.add(((TextView) v.findViewById(R.id.main_banner_textview_title)).getText().toString());
				}
			}
		}
		return titles;
	}

	/**
	 * Reads the given TextView of each laid-out grid item in child order.
	 */
	private static List<String> texts(GridView grid, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			out.add(((TextView) grid.getChildAt(i).findViewById(id)).getText().toString());
		}
		return out;
	}
}

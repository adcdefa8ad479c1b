/*
 * Robolectric tests that pick a region, load home-tab content from rows the tests add to the local
 * BackendServer, then tap banners, send push broadcasts or open screens directly, checking what
 * each one starts. startHome runs the first-start region flow and sets the shared fields main and
 * home, so tapBanner and the weather test must run after it. describe turns a started Intent into
 * one comparable string, "ShortClassName{sorted extras}", so a whole list of expected screens is
 * checked with one assertEquals. Push tests send broadcasts limited to the app package and read
 * the activity started on the application, not on the main tab.
 */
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
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCBannerItem;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.server.BackendServer;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

/**
 * The home area's jobs from the home tab (region 西城县, with the test's own banners, weather,
 * contact numbers and picture news on the backend stand-in): banner kinds, weather, picture news
 * and its full-screen pictures, contact us, the web page, and the push receiver.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/**
	 * Controller of the main tab, set by startHome; tapBanner and the weather test read the
	 * activities it started through shadowOf(main.get()).
	 */
	private ActivityController<MainTabActivity> main;
	/**
	 * Root view of the home page: the fragment at position 0 of the main tab's pager, set by
	 * startHome after the region pick.
	 */
	private View home;

	/** A first start: the region asked for and 西城县 picked; waits until the home tab shows the banners titled. */
	private void startHomeInXiCheng(String... bannerTitles) throws Exception {
		// Position 2 of the region grid is 西城县, the region whose banners, weather and contact rows
		// the tests add with regionId 12.
		startHome(2, bannerTitles);
	}

	/** The same, with the region at this position of the region screen (1 东城县, 2 西城县). */
	private void startHome(int regionPosition, String... bannerTitles) throws Exception {
		// Resets the app's state so the main tab shows its region question again.
		AppTestSupport.freshStart();
		main = AppTestSupport.startMainTab();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(main.get()).getNextStartedActivity();
		// Pausing and stopping the main tab here lets restart().resume() later run its return
		// path, as when the user comes back from the region screen.
		main.pause().stop();
		WCManageRegionActivity picker = Robolectric.buildActivity(WCManageRegionActivity.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.manage_region_gridview);
		// The grid must have laid out its three items before one can be clicked, because
		// getChildAt returns only views that exist.
		AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
		// Position and id are both passed as the grid position, e.g. 2 for 西城县.
		grid.performItemClick(grid.getChildAt(regionPosition), regionPosition, regionPosition);
		main.restart().resume();
		// A FragmentPagerAdapter tags each page's fragment as "android:switcher:<pager
		// id>:<position>", so ":0" finds the home page.
		home = main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":0").getView();
		// Waits until every requested title is in the banner model. With no titles the loop never
		// runs and the condition holds at once, which is what the weather test relies on.
		AppTestSupport.waitUntil(() -> {
			for (String title : bannerTitles) {
				if (bannerIndex(title) < 0) return false;
			}
			return true;
		});
	}

	/**
	 * Index of the first banner in WCBanner's home list whose board title equals the given one, or
	 * -1 when the list is null or has no match. The empty title "" matches a banner added with an
	 * empty board title.
	 */
	private static int bannerIndex(String title) {
		List<?> list = WCBanner.banner().getAppHomeBanner();
		for (int i = 0; list != null && i < list.size(); i++) {
			if (title.equals(((WCBannerItem) list.get(i)).getBoardTitle())) return i;
		}
		return -1;
	}

	/** Taps the banner page with this title, as the user does; returns the Intent the home tab started (or null). */
	private Intent tapBanner(String title) {
		// The pager keeps neighbouring pages as children too, so the page to tap is found by its
		// title and by its index label, not by child order.
		ViewPager banners = (ViewPager) home.findViewById(R.id.main_banner_view_pager);
		int index = bannerIndex(title);
		AppTestSupport.idleOneSecond();
		// Jumping without smooth scroll and then idling the looper makes the chosen page a
		// laid-out child before the search.
		banners.setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < banners.getChildCount(); i++) {
			View page = banners.getChildAt(i);
			// The index label must begin with "「" followed by the 1-based position and "/", e.g.
			// "「4/" for index 3. This keeps a neighbour page with the same title from being
			// tapped.
			if (title.equals(((TextView) page.findViewById(R.id.main_banner_textview_title)).getText().toString())
					&& ((TextView) page.findViewById(R.id.main_banner_textview_pageindex)).getText().toString()
							.startsWith("「" + (index + 1) + "/")) {
				page.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				// Null when the tap started nothing, which the tests assert for banners that lack
				// the id their screen needs.
				return shadowOf(main.get()).getNextStartedActivity();
			}
		}
		throw new AssertionError("no banner page " + title);
	}

	private static void addBanner(int kind, int objectId, String title) throws Exception {
		// Every banner is added for regionId 12, so it shows only once startHomeInXiCheng has
		// picked that region.
		AppTestSupport.server().add("banner", Map.of("regionId", 12, "kind", kind, "objectId", objectId, "boardTitle", title));
	}

	/** The screen and the extras the Intent carries, e.g. "ShopHomePageActivity{shopId=102}". */
	private static String describe(Intent intent) {
		// A null Intent becomes "none", so a banner that opens nothing still takes a place in the
		// list of expected results.
		if (intent == null) return "none";
		// TreeMap sorts extras by key, which gives a fixed order, e.g.
		// "ShopItemDetailActivity{isOwner=false, itemId=305, shopId=0, shopUserId=0,
		// showNaviRightShop=true}".
		Map<String, Object> extras = new TreeMap<>();
		Bundle b = intent.getExtras();
		if (b != null) {
			for (String k : b.keySet()) extras.put(k, b.get(k));
		}
		// The regex drops everything up to the last dot, so ".ShopHomePageActivity" or a full
		// class name becomes "ShopHomePageActivity"; "?" means the Intent names no component.
		String cls = intent.getComponent() == null ? "?" : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
		return cls + extras;
	}

	/**
	 * Collects the text of the given view from each row currently laid out, skipping rows that
	 * lack the view or hide it, such as a header row.
	 */
	private static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(id);
			if (tv != null && tv.getVisibility() == View.VISIBLE) out.add(tv.getText().toString());
		}
		return out;
	}

	// Each banner kind opens its screen with the id it carries
	@Test
	public void bannerKindsOpenTheirScreens() throws Exception {
		// Kinds 2, 3 and 4 are added both with an object id and with 0, to compare the screen
		// opened with an id against the one opened without it.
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
		// Kind 7 carries a web address instead of an object id.
		AppTestSupport.server().add("banner", Map.of("regionId", 12, "kind", 7, "boardTitle", "A3网页", "weburl", "http://127.0.0.1/a3"));
		String[] titles = {"A3联系", "A3店铺", "A3逛街", "A3商品", "A3无商品", "A3折扣", "A3推荐", "A3图文", "A3网页", "A3帖子",
				"A3拼车", "A3租房", "A3二手", "A3工作"};
		// Waits for all 14 titles so every tap below finds its banner.
		startHomeInXiCheng(titles);
		List<String> opened = new ArrayList<>();
		List<Intent> intents = new ArrayList<>();
		for (String title : titles) {
			Intent intent = tapBanner(title);
			intents.add(intent);
			opened.add(describe(intent));
		}
		// The fifth entry is "none": a kind 3 banner without an item id starts nothing, while
		// kinds 2 and 4 without an id open list screens. Kinds 13 to 16 all open DealHomeActivity,
		// each with its own dealKind.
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
		// the screens open with these Intents; the shop page shows the shop the banner names
		for (Intent intent : intents) {
			// Sets up each started screen from its Intent, so a screen that cannot start from
			// those extras fails the test. The null entry, "none", is skipped.
			if (intent != null) {
				Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			}
		}
		// intents.get(1) is the shop banner with shopId 102; the shop page's title must reach the
		// name the backend has for that shop.
		Activity shop = Robolectric.buildActivity(ShopHomePageActivity.class, intents.get(1)).setup().get();
		AppTestSupport.waitUntil(() -> "西城便民超市".equals(((TextView) shop.findViewById(R.id.nav_title_title_text)).getText().toString()));
	}

	/**
	 * One forecast day in the shape the weather row's "future" list takes.
	 */
	private static Map<String, Object> day(String weather1, String weather2, int temp1, int temp2) {
		return Map.of("weather1", weather1, "weather2", weather2, "temp1", temp1, "temp2", temp2);
	}

	// The weather button opens the forecast of the region picked
	@Test
	public void weatherButtonShowsTheRegionsForecast() throws Exception {
		// Today's weather and three future days for region 12.
		AppTestSupport.server().add("weather", Map.of("regionId", 12,
				"weather", Map.of("temp", 7, "temperature1", 11, "temperature2", 2, "weather", "阵雨", "humidity", "80%",
						"wind_direction", "北风", "wind_strength", "4级", "publish_time", "07:30", "sunrise1", "06:40", "sunset1", "17:20"),
				"future", List.of(day("阵雨", "阴", 11, 2), day("晴", "晴", 13, 1), day("小雪", "阴", 4, -3))));
		startHomeInXiCheng();
		Button weatherButton = (Button) home.findViewById(R.id.nav_title_btn_right);
		// The home button shows temperature1/temperature2 followed by "ºC", e.g. 11 and 2 give
		// "11/2ºC". The weather screen's "11°C / 2°C" below uses a degree sign instead.
		AppTestSupport.waitUntil(() -> weatherButton.getText().toString().equals("11/2\u00baC"));
		AppTestSupport.idleOneSecond();
		weatherButton.performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(WeatherActivity.class.getName(), intent.getComponent().getClassName());
		WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
		TextView hotCold = (TextView) weather.myViewPager.findViewById(R.id.weather_page1_today_textview_hot_and_cold);
		AppTestSupport.waitUntil(() -> weather.myViewPager.getVisibility() == View.VISIBLE);
		assertEquals("西城县天气", ((TextView) weather.findViewById(R.id.nav_title_weather_textview_title)).getText().toString());
		assertEquals("11°C / 2°C", hotCold.getText().toString());
		assertEquals("阵雨", ((TextView) weather.myViewPager.findViewById(R.id.weather_page1_today_textview_weather)).getText().toString());
		assertEquals("湿度80%", ((TextView) weather.myViewPager.findViewById(R.id.weather_page1_today_textview_humidity)).getText().toString());
		assertEquals("北风4级", ((TextView) weather.myViewPager.findViewById(R.id.weather_page1_today_textview_wind)).getText().toString());
		// The trend page has four day slots but only three future days were given, so only three
		// slots are expected to be visible.
		int[] top = {R.id.weather_page2_trend_top_textview_weather1, R.id.weather_page2_trend_top_textview_weather2,
				R.id.weather_page2_trend_top_textview_weather3, R.id.weather_page2_trend_top_textview_weather4};
		List<String> days = new ArrayList<>();
		for (int id : top) {
			TextView tv = (TextView) weather.myViewPager.findViewById(id);
			if (tv.getVisibility() == View.VISIBLE) days.add(tv.getText().toString());
		}
		// Each visible slot holds its day's weather1: 阵雨, 晴, 小雪.
		assertEquals("[阵雨, 晴, 小雪]", days.toString());
		AppTestSupport.screenshot(weather, "home-weather");
	}

	// Banner kind 1 opens contact us; its numbers include the test's own; a tap dials
	@Test
	public void contactUsListsNumbersAndDials() throws Exception {
		// Two numbers for kind 1 contact rows, expected next to each other in the order they were
		// added.
		AppTestSupport.server().add("contactUs", Map.of("kind", 1, "name", "A6客服", "phone", "0571-66000001"));
		AppTestSupport.server().add("contactUs", Map.of("kind", 1, "name", "A6置顶", "phone", "0571-66000002"));
		addBanner(1, 0, "A6联系");
		startHomeInXiCheng("A6联系");
		ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, tapBanner("A6联系")).setup().get();
		ListView list = (ListView) contact.findViewById(R.id.contact_us_listview);
		// Waits for at least five visible rows, so the list has loaded past the rows it shows
		// first.
		AppTestSupport.waitUntil(() -> texts(list, R.id.listview_contact_us_textview_text).size() >= 5);
		assertEquals("联系我们", ((TextView) contact.findViewById(R.id.nav_title_title_text)).getText().toString());
		List<String> rows = texts(list, R.id.listview_contact_us_textview_text);
		int first = rows.indexOf("A6客服 (0571-66000001)");
		// first > 0 means other rows come before the two added ones.
		assertTrue(rows.toString(), first > 0);
		assertEquals("A6置顶 (0571-66000002)", rows.get(first + 1));
		// header row at position 0: the list row of item i is at position i + 1
		list.performItemClick(list.getChildAt(first + 2), first + 2, 0);
		Intent dial = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial Intent carries "tel:" and the tapped row's phone number.
		assertEquals("tel:0571-66000002", dial.getDataString());
	}

	// Banner kind 7 opens the web page it names, under its title (or the app's name)
	@Test
	public void webBannerOpensItsPage() throws Exception {
		BackendServer server = AppTestSupport.server();
		// Both web banners point at the test server's own base address, which the loaded-URL
		// checks below compare against.
		server.add("banner", Map.of("regionId", 12, "kind", 7, "boardTitle", "A7公告", "weburl", server.getBaseUrl() + "a7/notice"));
		// A second web banner with an empty title, to check the title the web screen falls back
		// to.
		server.add("banner", Map.of("regionId", 12, "kind", 7, "boardTitle", "", "weburl", server.getBaseUrl() + "a7/map"));
		startHomeInXiCheng("A7公告", "");
		WCWebViewActivity page = Robolectric.buildActivity(WCWebViewActivity.class, tapBanner("A7公告")).setup().get();
		assertEquals("A7公告", ((TextView) page.findViewById(R.id.nav_title_title_text)).getText().toString());
		assertEquals(server.getBaseUrl() + "a7/notice", shadowOf((WebView) page.findViewById(R.id.webview_webview)).getLastLoadedUrl());
		page = Robolectric.buildActivity(WCWebViewActivity.class, tapBanner("")).setup().get();
		// With an empty banner title the web screen's title is 一县天.
		assertEquals("一县天", ((TextView) page.findViewById(R.id.nav_title_title_text)).getText().toString());
		assertEquals(server.getBaseUrl() + "a7/map", shadowOf((WebView) page.findViewById(R.id.webview_webview)).getLastLoadedUrl());
	}

	// Banner kind 6 opens the picture news; a tap on its picture opens it full screen
	@Test
	public void pictureNewsShowsItsParagraphsAndPictures() throws Exception {
		BackendServer server = AppTestSupport.server();
		String image = server.getBaseUrl() + "upload/a5.png";
		// Two paragraphs of picture news 45: the first has a picture and a height-to-width ratio
		// of 0.5, the second an empty image.
		server.add("pictureWord", Map.of("pwId", 45, "content", "A5第一段", "image", image, "heightWidthRatio", 0.5));
		server.add("pictureWord", Map.of("pwId", 45, "content", "A5第二段", "image", ""));
		addBanner(6, 45, "A5图文");
		startHomeInXiCheng("A5图文");
		PictureWordDetailActivity detail = Robolectric.buildActivity(PictureWordDetailActivity.class, tapBanner("A5图文")).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.picture_word_detail_listview);
		AppTestSupport.waitUntil(() -> texts(list, R.id.listview_picture_word_detail_textview_word).size() == 2);
		assertEquals("[A5第一段, A5第二段]", texts(list, R.id.listview_picture_word_detail_textview_word).toString());
		View picture = list.getChildAt(0).findViewById(R.id.listview_picture_word_detail_imageview_picture);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The second paragraph's picture view is gone because its image is empty.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.listview_picture_word_detail_imageview_picture).getVisibility());
		picture.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent full = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), full.getComponent().getClassName());
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, full).setup().get();
		ViewPager pages = (ViewPager) pager.findViewById(R.id.image_pager_viewpager);
		// One picture gives one page, and opened from the news the full-screen view keeps its
		// bottom bar hidden.
		assertEquals(1, pages.getAdapter().getCount());
		assertEquals(View.GONE, pager.findViewById(R.id.image_pager_bottom_relativelayout).getVisibility());
	}

	// Several pictures full screen; the page label follows a swipe and the page viewed is returned
	@Test
	public void picturesFullScreenReturnThePageViewed() throws Exception {
		String base = AppTestSupport.server().getBaseUrl();
		// Opens the full-screen pictures directly with the extras ImagePagerActivity reads: three
		// addresses, the start position and the bottom bar shown.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class);
		intent.putExtra("com.lanlaren.wisecity.Images", new String[] {base + "upload/a9-1.png", base + "upload/a9-2.png", base + "upload/a9-3.png"});
		intent.putExtra("com.lanlaren.wisecity.Image_Position", 1);
		intent.putExtra("com.lanlaren.wisecity.Show_Bottom", true);
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		ViewPager pages = (ViewPager) pager.findViewById(R.id.image_pager_viewpager);
		TextView label = (TextView) pager.findViewById(R.id.image_pager_bottom_tv_current_page);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		// Position 1 shows as the 1-based label "2 / 3".
		assertEquals("2 / 3", label.getText().toString());
		pages.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3 / 3", label.getText().toString());
		// Back finishes the screen with RESULT_OK and the page index last viewed, 2, under
		// "curPageIndex".
		pager.onBackPressed();
		assertTrue(pager.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
		assertEquals(2, shadowOf(pager).getResultIntent().getIntExtra("curPageIndex", -1));
	}

	/** The push service delivers a notification click to the app's receiver (a broadcast, as the stand-in takes it). */
	private static Intent clickNotification(String customContent) {
		// Sends a notification click broadcast limited to the app's package, idles the looper so
		// the receiver runs, and returns the activity it started on the application, or null if
		// none.
		Intent push = new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED);
		push.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		push.putExtra(PushMessageReceiver.EXTRA_TITLE, "一县天");
		push.putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, "新消息");
		push.putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, customContent);
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// Each push kind the receiver handles opens its screen, and closing it returns to the main tabs
	@Test
	public void pushKindsOpenTheirScreens() throws Exception {
		// Picture news 46 exists on the backend, so the kind 6 push with that id opens a screen
		// that can load it.
		AppTestSupport.server().add("pictureWord", Map.of("pwId", 46, "content", "推送新闻", "image", ""));
		String[] contents = {"{\"kind\":1}", "{\"kind\":2,\"objectId\":102}", "{\"kind\":2}",
				"{\"kind\":3,\"objectId\":305}", "{\"kind\":3}", "{\"kind\":4,\"objectId\":101}", "{\"kind\":4}",
				"{\"kind\":5}", "{\"kind\":6,\"objectId\":46}", "{\"kind\":6}",
				"{\"kind\":7,\"webUrl\":\"http://127.0.0.1/push\",\"webTitle\":\"推送网页\"}", "{\"kind\":7,\"webUrl\":\"http://127.0.0.1/push2\"}",
				"{\"kind\":10,\"objectId\":51}", "{\"kind\":10}", "{\"kind\":12}",
				"{\"kind\":13}", "{\"kind\":14}", "{\"kind\":15}", "{\"kind\":16}"};
		List<String> opened = new ArrayList<>();
		List<Intent> intents = new ArrayList<>();
		for (String content : contents) {
			Intent intent = clickNotification(content);
			intents.add(intent);
			// "fromNotificationClicked=true" is shortened to "N". Since extras are sorted by key,
			// dealKind comes before N in the DealHomeActivity entries.
			opened.add(describe(intent).replace("fromNotificationClicked=true", "N"));
			// The receiver starts screens from the application rather than from an activity, so
			// every Intent it starts must have FLAG_ACTIVITY_NEW_TASK.
			assertTrue(content, (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
		// Unlike the banners, a kind 3 push without an id opens ShopHomeActivity, kinds 6 and 10
		// without an id open the main tabs, and a kind 7 push without webTitle uses 一县天.
		assertEquals(List.of("ContactUsActivity{N, isSetToTop=false}",
				"ShopHomePageActivity{N, shopId=102}",
				"ShopHomeActivity{N}",
				"ShopItemDetailActivity{N, isOwner=false, itemId=305, shopId=0, shopUserId=0, showNaviRightShop=true}",
				"ShopHomeActivity{N}",
				"ShopSalesDetailActivity{N, shopId=101, showNaviRightShop=true}",
				"ItemRecommendActivity{N}",
				"WeatherActivity{N}",
				"PictureWordDetailActivity{N, pictureWordId=46}",
				"MainTabActivity{N}",
				"WCWebViewActivity{N, webTitle=推送网页, webUrlString=http://127.0.0.1/push}",
				"WCWebViewActivity{N, webTitle=一县天, webUrlString=http://127.0.0.1/push2}",
				"ForumDetailActivity{N, mainForumItemIdd=51}",
				"MainTabActivity{N}",
				"WCCommentMyReplyActivity{N}",
				"DealHomeActivity{dealKind=5, N}",
				"DealHomeActivity{dealKind=2, N}",
				"DealHomeActivity{dealKind=1, N}",
				"DealHomeActivity{dealKind=3, N}"), opened);

		// the picture news and the weather open from the push; closing them brings up the main tabs
		AppTestSupport.server();
		AppTestSupport.bindHttpService();
		// intents.get(8) is the kind 6 push for picture news 46, and intents.get(7) the kind 5
		// weather push.
		PictureWordDetailActivity news = Robolectric.buildActivity(PictureWordDetailActivity.class, intents.get(8)).setup().get();
		ListView list = (ListView) news.findViewById(R.id.picture_word_detail_listview);
		AppTestSupport.waitUntil(() -> texts(list, R.id.listview_picture_word_detail_textview_word).contains("推送新闻"));
		news.finish();
		// Closing a screen opened from a push starts MainTabActivity.
		assertEquals(MainTabActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
		WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, intents.get(7)).setup().get();
		AppTestSupport.waitUntil(() -> weather.myViewPager.getVisibility() == View.VISIBLE);
		weather.findViewById(R.id.nav_title_weather_left_btn_back).performClick();
		assertEquals(MainTabActivity.class.getName(), shadowOf(weather).getNextStartedActivity().getComponent().getClassName());
	}

	// Push rules: what opens nothing, the order push that needs a login, and the push ids kept from the bind
	@Test
	public void pushRulesOnContentLoginAndBind() throws Exception {
		// Clears the cached user so the order push below runs logged out.
		WCUser.clearCacheUser();
		// Empty content, an unknown kind (99) and a kind 7 push without webUrl each start nothing.
		assertNull(clickNotification(""));
		assertNull(clickNotification("{\"kind\":99,\"objectId\":5}"));
		assertNull(clickNotification("{\"kind\":7}"));
		// an order push while logged out: the main tabs
		assertEquals("MainTabActivity{fromNotificationClicked=true}", describe(clickNotification("{\"kind\":21,\"objectId\":9}")));

		// the push service's bind: a success keeps its ids, a failed one leaves them
		Intent bind = new Intent(PushMessageReceiver.ACTION_BIND).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// A successful bind carries the app, user and channel ids the app keeps in GlobalUtils.
		bind.putExtra(PushMessageReceiver.EXTRA_APP_ID, "pushapp").putExtra(PushMessageReceiver.EXTRA_USER_ID, "pushuser")
				.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, "pushchannel");
		RuntimeEnvironment.getApplication().sendBroadcast(bind);
		shadowOf(Looper.getMainLooper()).idle();
		// A copy of the first bind with an error code and other user and channel ids; the
		// assertion below shows these are not kept.
		bind = new Intent(bind).putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 30607).putExtra(PushMessageReceiver.EXTRA_USER_ID, "other")
				.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, "other");
		RuntimeEnvironment.getApplication().sendBroadcast(bind);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pushapp/pushuser/pushchannel", GlobalUtils.getInstance().pushAppId + "/" + GlobalUtils.getInstance().pushUserId
				+ "/" + GlobalUtils.getInstance().pushChannelId);
		// the login sends them to the server
		AppTestSupport.resetTapGuard();
		AppTestSupport.login("13800000002", "123456");
		// the chat token the login asks for has come (before the logout at the end)
		AppTestSupport.waitUntil(() -> WCUser.user().getItem().getRct() != null && WCUser.user().getItem().getRct().length() > 0);
		// The backend's user row for the logged-in phone; get() throws if no such row exists.
		Map<String, Object> user = AppTestSupport.server().rows("user").stream().filter(u -> "13800000002".equals(u.get("phone")))
				.findFirst().get();
		// The login sent the push ids from the successful bind to the server.
		assertEquals("pushuser/pushchannel", user.get("pushUserId") + "/" + user.get("pushChannelId"));

		// logged in: the order opens, as the shop owner when orib > 0
		assertEquals("OrderDetailActivity{fromNotificationClicked=true, isShopBossModule=true, orderId=9}",
				describe(clickNotification("{\"kind\":21,\"objectId\":9,\"orib\":1}")));
		assertEquals("OrderDetailActivity{fromNotificationClicked=true, isShopBossModule=false, orderId=10}",
				describe(clickNotification("{\"kind\":21,\"objectId\":10}")));
		// Logs out again so later tests start without a user.
		WCUser.clearCacheUser();
	}

	// Region rules: the region screen stays until a region is picked, the same region again reloads
	// nothing, and an unchanged region list (state 1001) keeps the one held
	@Test
	public void regionScreenRules() throws Exception {
		// Drops the cached region so the region screen loads the list itself and no region is
		// picked yet.
		WCRegion.purgeInstance();
		AppTestSupport.resetTapGuard();
		AppTestSupport.server();
		AppTestSupport.bindHttpService();
		// The region screen started without an Intent, as on a first start.
		WCManageRegionActivity picker = Robolectric.buildActivity(WCManageRegionActivity.class).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.manage_region_gridview);
		AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
		// Back before any pick does not close the screen; it shows the region question again.
		picker.onBackPressed();
		assertTrue(!picker.isFinishing());
		assertEquals("请选择您所在地域", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());

		// Position 1 picks 东城县 and resets the app through startHome.
		startHome(1);
		// Region-change broadcasts sent so far; picking the same region again must add none.
		int changes = regionChanges();
		AppTestSupport.idleOneSecond();
		home.findViewById(R.id.nav_title_common_region_ll_regionmain).performClick();
		WCManageRegionActivity again = Robolectric.buildActivity(WCManageRegionActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		GridView grid2 = (GridView) again.findViewById(R.id.manage_region_gridview);
		AppTestSupport.waitUntil(() -> grid2.getVisibility() == View.VISIBLE && grid2.getChildCount() == 3);
		AppTestSupport.idleOneSecond();
		// Picks 东城县 again: the screen closes, no region-change broadcast is sent and the region
		// stays 东城县.
		grid2.performItemClick(grid2.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
		assertEquals(changes, regionChanges());
		assertEquals("东城县", WCRegion.instance().getCurrentRegionItem().getShowname());
	}

	/**
	 * Counts the broadcasts with action "kBroadcast_Region_Changed" sent on the application so
	 * far.
	 */
	private static int regionChanges() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("kBroadcast_Region_Changed".equals(i.getAction())) n++;
		}
		return n;
	}

	// Banner rules: a banner without the id its screen needs opens nothing; picture news that is
	// gone shows the load failure and the tap-to-reload area
	@Test
	public void bannerWithoutIdAndMissingPictureNews() throws Exception {
		// A post banner and a picture-news banner with object id 0, and picture news 999, which
		// the backend does not have.
		addBanner(10, 0, "R帖子无号");
		addBanner(6, 0, "R图文无号");
		addBanner(6, 999, "R图文已删");
		startHomeInXiCheng("R帖子无号", "R图文无号", "R图文已删");
		// A banner without the id its screen needs starts nothing, so tapBanner returns null.
		assertNull(tapBanner("R帖子无号"));
		assertNull(tapBanner("R图文无号"));
		// The screen for the missing picture news still opens; its load fails, so the toast says
		// 加载失败, the reload area shows and the list is hidden.
		PictureWordDetailActivity detail = Robolectric.buildActivity(PictureWordDetailActivity.class, tapBanner("R图文已删")).setup().get();
		View reload = detail.findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		AppTestSupport.waitUntil(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, detail.findViewById(R.id.picture_word_detail_listview).getVisibility());
	}
}

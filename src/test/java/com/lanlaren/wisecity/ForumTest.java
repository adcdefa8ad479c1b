/*
 * Drives the app's forum screens end to end under Robolectric against a local test server whose
 * tables the tests seed and read back directly. The static helpers insert topic and floor rows,
 * reach the forum tab or a topic screen, and read what a pull-to-refresh list shows with its
 * header rows left out. Each test seeds rows, opens a screen by tapping through MainTabActivity or
 * by building the activity from an intent, and waits with AppTestSupport.waitUntil for loads that
 * finish asynchronously. It then acts through taps, dialogs and popups and checks both the views
 * and the stored server rows. The only state the helpers share is the server and the current
 * WCUser.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AccountTest.dialog;
import static com.lanlaren.wisecity.AccountTest.next;
import static com.lanlaren.wisecity.AccountTest.open;
import static com.lanlaren.wisecity.AccountTest.press;
import static com.lanlaren.wisecity.AccountTest.tap;
import static com.lanlaren.wisecity.AppTestSupport.text;
import static com.lanlaren.wisecity.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.WCForumFavoriteItem;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.Constants;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The forum tab: boards and topics, reading a thread, posting with pictures, replies, favorites,
 * likes, my topics, deleting, reporting and sharing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumTest {

	/**
	 * JUnit applies this rule, built by AppTestSupport, around every test method.
	 */
	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	@Before
	public void noUserYet() throws Exception {
		// Runs before every test, so no test sees rows, a login or a logged-in user left by
		// another; freshStart comes before the HTTP service is bound.
		AppTestSupport.freshStart();
		AppTestSupport.bindHttpService();
	}

	// ------------------------------------------------------------------ helpers

	static final String NOW = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());

	/**
	 * Inserts a topic row: type 1, forumMainId 0, floor 0 and status 1, with content made from the
	 * title. For example, topic(2, 4, "D1问答一") stores content "D1问答一的内容", which the first test
	 * expects as the topic's first row. Returns the id from addRow, which tests compare with the
	 * stored idd and pass to openTopic.
	 */
	static int topic(int userId, int category, String title) throws Exception {
		return AppTestSupport.addRow("forum", "userId", userId, "title", title, "content", title + "的内容",
				"categoryId", category, "type", 1, "forumMainId", 0, "forumReplyToId", 0, "floor", 0, "status", 1,
				"updateTime", NOW);
	}

	/**
	 * Inserts a reply row of type 2 whose forumMainId points at the topic. The caller picks the
	 * floor number; tests start at 2, the same floor the app gives a first reply in
	 * replyToTheTopicAndToAFloor.
	 */
	static int floor(int mainId, int userId, int floor, String content) throws Exception {
		return AppTestSupport.addRow("forum", "userId", userId, "content", content, "type", 2,
				"forumMainId", mainId, "forumReplyToId", 0, "floor", floor, "updateTime", NOW);
	}

	/**
	 * Scans the table linearly for a row whose idd matches and returns null when none does; the
	 * delete tests use that null as proof the row is gone.
	 */
	static Map<String, Object> stored(String table, int id) throws Exception {
		for (Map<String, Object> r : AppTestSupport.server().rows(table)) {
			// idd is read through Number, so the match holds whether the server stores it as an
			// Integer or a Long.
			if (((Number) r.get("idd")).intValue() == id) return r;
		}
		return null;
	}

	static View forumTab(ActivityController<MainTabActivity> main) {
		// Tapping the third tab image brings the forum page in. Its fragment is then found by the
		// tag a ViewPager page gets, "android:switcher:" plus the pager id plus ":2" for position
		// 2.
		tap(main.get().findViewById(R.id.main_tab_imagetag_2));
		return main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":2").getView();
	}

	/** The topics (or floors) a pull-to-refresh list shows, without its header rows. */
	static List<WCForumItem> shown(PullToRefreshListView ptr) {
		// The adapter also holds header rows, which the instanceof checks below drop.
		ListAdapter a = ptr.getRefreshableView().getAdapter();
		List<WCForumItem> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof WCForumItem) out.add((WCForumItem) a.getItem(i));
			// Favorite rows are unwrapped to their topic, so a favorites list is read through
			// titles just like a topic list.
			if (a.getItem(i) instanceof WCForumFavoriteItem) out.add(((WCForumFavoriteItem) a.getItem(i)).getForum());
		}
		return out;
	}

	static List<String> titles(PullToRefreshListView ptr) {
		List<String> out = new ArrayList<>();
		for (WCForumItem f : shown(ptr)) out.add(f.getTitle());
		return out;
	}

	static List<String> contents(PullToRefreshListView ptr) {
		List<String> out = new ArrayList<>();
		for (WCForumItem f : shown(ptr)) out.add(f.getContent());
		return out;
	}

	/** A row of the list as its adapter builds it (index among the data rows). */
	static View row(PullToRefreshListView ptr, int index) {
		ListView list = ptr.getRefreshableView();
		// Calls the wrapped adapter directly, so index 0 is the first data row with no header
		// offset; tapRow positions, by contrast, count the header. Passing a null convertView
		// builds a fresh view each call, so tests fetch the row again after the data changes.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(index, null, list);
	}

	static View popupView(int id) {
		// Takes the most recently shown popup window from the application shadow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Fails here if the tap before it opened no popup, rather than later with a null view.
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	static PullToRefreshListView homeList(View forum) {
		return (PullToRefreshListView) forum.findViewById(R.id.forum_home_pulltorefresh_listview);
	}

	/** Taps the forum list's row (position 0 is the pull-to-refresh header) as the user does. */
	static void tapRow(PullToRefreshListView ptr, int position) {
		// Lets one second of app time pass before the click.
		AppTestSupport.idleOneSecond();
		// performItemClick gets no view; the position is also passed as the row id.
		ptr.getRefreshableView().performItemClick(null, position, position);
	}

	static ForumDetailActivity detail(Activity from) throws Exception {
		// next takes the intent that `from` started and checks that it targets
		// ForumDetailActivity; open then builds that screen.
		ForumDetailActivity d = open(ForumDetailActivity.class, next(from, ForumDetailActivity.class));
		PullToRefreshListView list = detailList(d);
		// The screen counts as ready only once its bottom bar is visible and the list holds the
		// server's answer.
		AppTestSupport.waitUntil(() -> d.findViewById(R.id.forum_detail_bottom_relativelayout).getVisibility() == View.VISIBLE
				&& loaded(list));
		return d;
	}

	/** The server's answer is shown (not only the screen's cache): the refresh header is gone again. */
	static boolean loaded(PullToRefreshListView ptr) {
		// Child 0 of the pull-to-refresh view is the refresh header that the doc comment relies
		// on. A topic always lists at least its own row, so an empty list also counts as not
		// loaded.
		return ptr.getChildAt(0).getVisibility() == View.GONE && !shown(ptr).isEmpty();
	}

	static PullToRefreshListView detailList(Activity d) {
		return (PullToRefreshListView) d.findViewById(R.id.forum_detail_pulltorefresh_listview);
	}

	static ForumDetailActivity openTopic(int id) throws Exception {
		// Opens a topic directly through the "mainForumItemIdd" extra, skipping the list. Unlike
		// detail, it waits only for the list, not for the bottom bar.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ForumDetailActivity.class).putExtra("mainForumItemIdd", id);
		ForumDetailActivity d = open(ForumDetailActivity.class, i);
		AppTestSupport.waitUntil(() -> loaded(detailList(d)));
		return d;
	}

	static ActivityController<MainTabActivity> loggedIn(String phone, String pwd) throws Exception {
		// Logs in through the app's own screens, not AppTestSupport.login, so the main tab sees
		// the login happen.
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		WCLoginActivity login = AccountTest.loginScreen(main);
		AccountTest.phoneLogin(login, phone, pwd);
		// Login is asynchronous; the logged-in user must exist before later screens ask for it.
		AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
		// Takes the login screen's follow-up intent back to MainTabActivity, so the next intents
		// the tests read are the forum's own.
		next(login, MainTabActivity.class);
		return main;
	}

	// ------------------------------------------------------------------ boards

	@Test
	public void boardsListTheirTopicsAndARowOpensTheTopic() throws Exception {
		// Categories 2 and 4 match the popup rows textview_2 and textview_4 used below. The
		// unfiltered home list shows all three topics.
		topic(2, 2, "D1杂谈一");
		topic(2, 2, "D1杂谈二");
		topic(2, 4, "D1问答一");
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View forum = forumTab(main);
		PullToRefreshListView list = homeList(forum);
		AppTestSupport.waitUntil(() -> titles(list).containsAll(List.of("D1杂谈一", "D1杂谈二", "D1问答一")));

		tap(forum.findViewById(R.id.nav_title_btn_behind_titletext));
		// Choosing a board also changes the title bar to that board's name.
		tap(popupView(R.id.popup_menu_forum_cate_textview_2));
		assertEquals("百姓杂谈", text(forum, R.id.nav_title_title_text));
		AppTestSupport.waitUntil(() -> titles(list).contains("D1杂谈一") && !titles(list).contains("D1问答一"));
		// Both board-2 topics share the same NOW timestamp, yet the one inserted later is listed
		// first.
		assertEquals(List.of("D1杂谈二", "D1杂谈一"), titles(list).subList(0, 2));

		tap(forum.findViewById(R.id.nav_title_btn_behind_titletext));
		tap(popupView(R.id.popup_menu_forum_cate_textview_4));
		AppTestSupport.waitUntil(() -> titles(list).contains("D1问答一") && !titles(list).contains("D1杂谈一"));

		// Adds 1 because position 0 is the pull-to-refresh header.
		tapRow(list, 1 + titles(list).indexOf("D1问答一"));
		ForumDetailActivity d = detail(main.get());
		assertEquals("D1问答一", text(d.getWindow().getDecorView(), R.id.forum_detail_header_textview_title));
		// The category label wraps the board name in brackets, here board 4.
		assertEquals("[你问我答]", text(d.getWindow().getDecorView(), R.id.forum_detail_header_textview_category));
		assertEquals("D1问答一的内容", shown(detailList(d)).get(0).getContent());
	}

	@Test
	public void aBoardPagesOnWhenScrolledToItsEnd() throws Exception {
		// Seeds 25 topics into board 1, more than one page holds.
		for (int i = 0; i < 25; i++) topic(2, 1, "D1翻页" + i);
		// total counts every top-level board-1 topic on the server, including any the fresh start
		// already provides, so the test assumes no exact count. With only these 25, the pages
		// would be 20 and 5.
		int total = (int) AppTestSupport.server().rows("forum").stream()
				.filter(r -> "1".equals(String.valueOf(r.get("categoryId"))) && "0".equals(String.valueOf(r.get("forumMainId")))).count();
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View forum = forumTab(main);
		PullToRefreshListView list = homeList(forum);
		tap(forum.findViewById(R.id.nav_title_btn_behind_titletext));
		tap(popupView(R.id.popup_menu_forum_cate_textview_1));
		// The first page holds 20 topics.
		AppTestSupport.waitUntil(() -> shown(list).size() == 20);
		// Newest first: "D1翻页24" opens the list and the oldest, "D1翻页0", is not on page one.
		assertEquals("D1翻页24", titles(list).get(0));
		assertFalse(titles(list).contains("D1翻页0"));
		ListView lv = list.getRefreshableView();
		// Selecting the last row scrolls to the list's end, which must load the next page until
		// every board-1 topic is shown.
		lv.setSelection(lv.getCount() - 1);
		AppTestSupport.waitUntil(() -> shown(list).size() == total);
		assertTrue(titles(list).contains("D1翻页0"));
	}

	// ------------------------------------------------------------------ a thread

	@Test
	public void aThreadShowsAllFloorsOnlyThePosterOrReversed() throws Exception {
		// The second user lets the test tell the topic's poster apart from other posters.
		int other = AccountTest.addUser("13900000901", "pass901", "楼下网友");
		int id = topic(2, 3, "D2法律问题");
		floor(id, other, 2, "二楼网友");
		floor(id, 2, 3, "三楼楼主补充");
		floor(id, other, 4, "四楼网友");
		ForumDetailActivity d = openTopic(id);
		PullToRefreshListView list = detailList(d);
		AppTestSupport.waitUntil(() -> contents(list).size() == 4);
		// Row 0 is the topic itself, followed by its floors in ascending order.
		assertEquals(List.of("D2法律问题的内容", "二楼网友", "三楼楼主补充", "四楼网友"), contents(list));

		tap(d.findViewById(R.id.nav_title_btn_behind_titletext));
		// Popup row 1 keeps only rows by the topic's poster: the topic and floor 3.
		tap(popupView(R.id.popup_menu_forum_detail_cate_textview_1));
		assertEquals("只看楼主", text(d.getWindow().getDecorView(), R.id.nav_title_title_text));
		AppTestSupport.waitUntil(() -> contents(list).equals(List.of("D2法律问题的内容", "三楼楼主补充")));

		tap(d.findViewById(R.id.nav_title_btn_behind_titletext));
		// Popup row 0 goes back to all floors.
		tap(popupView(R.id.popup_menu_forum_detail_cate_textview_0));
		AppTestSupport.waitUntil(() -> loaded(list) && contents(list).size() == 4); // all floors reloaded before the reverse tap
		tap(d.findViewById(R.id.forum_detail_bottom_ib_reverse));
		// The reverse button stays selected after the tap.
		assertTrue(d.findViewById(R.id.forum_detail_bottom_ib_reverse).isSelected());
		// Reversal flips only the floors; the topic stays as row 0.
		AppTestSupport.waitUntil(() -> contents(list).equals(List.of("D2法律问题的内容", "四楼网友", "三楼楼主补充", "二楼网友")));
	}

	// ------------------------------------------------------------------ share

	@Test
	public void shareHandsTheTopicsTitleAndLinkToTheChooserAndThePushButtonStaysHidden() throws Exception {
		// Two topics show that the share text carries each topic's own title and id, not fixed
		// values.
		for (String title : new String[] { "D11分享一", "D11分享二" }) {
			int id = topic(2, 1, title);
			ForumDetailActivity d = openTopic(id);
			// The bottom button with id forum_detail_bottom_ib_sssppp must be hidden on every
			// topic.
			assertEquals(View.GONE, d.findViewById(R.id.forum_detail_bottom_ib_sssppp).getVisibility());
			tap(d.findViewById(R.id.forum_detail_bottom_ib_share));
			// Sharing starts a chooser whose EXTRA_INTENT carries the subject and a link ending in
			// share/forum/ and the topic id.
			Intent chooser = shadowOf(d).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT));
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("share/forum/" + id));
		}
	}

	// ------------------------------------------------------------------ posting a topic

	static void addPicture(ForumCreateActivity create, Uri picture, int count) throws Exception {
		// Opens the "添加照片" dialog; item 1 must start an ACTION_PICK intent.
		tap(create.findViewById(R.id.forum_create_choosephoto_module_relativelayout_pick));
		AppTestSupport.waitUntil(() -> dialog("添加照片") != null);
		shadowOf(dialog("添加照片")).clickOnItem(1);
		Intent pick = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Feeds the picker's result back with the picture's Uri, as the gallery would.
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		GridView grid = (GridView) create.findViewById(R.id.forum_create_choosephoto_module_gridview);
		// count is the running total of pictures after this one (1, then 2), because the grid
		// keeps the earlier pictures.
		AppTestSupport.waitUntil(() -> grid.getAdapter().getCount() == count);
		// The toast confirms the upload finished, not just that the grid grew.
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
	}

	/** "+" on the forum tab, then one of its popup rows. */
	static void plusMenu(View forum, int rowId) {
		// The "+" button opens a popup; rowId picks one of its rows.
		tap(forum.findViewById(R.id.nav_title_imagebtn_right));
		tap(popupView(rowId));
	}

	@Test
	public void postATopicWithPicturesInAChosenBoard() throws Exception {
		// Posting needs a login, so this test logs in through the app first.
		ActivityController<MainTabActivity> main = loggedIn("13800000002", "123456");
		View forum = forumTab(main);
		String[] titles = { "D3带图话题一", "D3带图话题二" };
		for (int n = 0; n < 2; n++) {
			plusMenu(forum, R.id.popup_menu_forum_home_right_cate_textview_0);
			AppTestSupport.waitUntil(() -> dialog("选择板块") != null);
			// Dialog item 5 + n picks the board. Its name is kForumCategoryNames[5 + n], but the
			// stored categoryId is 6 + n, one more than the index: for n = 0, item 5 stores
			// category 6.
			shadowOf(dialog("选择板块")).clickOnItem(5 + n);
			Intent i = next(main.get(), ForumCreateActivity.class);
			ForumCreateActivity create = open(ForumCreateActivity.class, i);
			assertEquals(Constants.kForumCategoryNames[5 + n], text(create.getWindow().getDecorView(), R.id.forum_create_category_textview));
			addPicture(create, AppTestSupport.galleryPicture("d3-" + n + "-a", Color.RED), 1);
			addPicture(create, AppTestSupport.galleryPicture("d3-" + n + "-b", Color.BLUE), 2);
			type(create, R.id.forum_create_et_title, titles[n]);
			type(create, R.id.forum_create_et_content, "配两张图");
			tap(create.findViewById(R.id.forum_create_btn_do));
			// Sending asks for confirmation first; the screen finishes only after the server
			// accepts.
			press("确定要发表吗？", DialogInterface.BUTTON_POSITIVE);
			AppTestSupport.waitUntil(() -> create.isFinishing());
			assertEquals("发表成功", ShadowToast.getTextOfLatestToast());

			Map<String, Object> posted = null;
			// Keeps the last row with this title; each run uses a title no other row shares.
			for (Map<String, Object> r : AppTestSupport.server().rows("forum")) {
				if (titles[n].equals(r.get("title"))) posted = r;
			}
			assertEquals(String.valueOf(6 + n), String.valueOf(posted.get("categoryId")));
			// The server stores both picture URLs in one field, separated by ';'.
			String[] images = String.valueOf(posted.get("images")).split(";");
			assertEquals(2, images.length);
			for (String url : images) {
				// Each URL must sit under the server's p/f/f_2_ path.
				assertTrue(url, url.startsWith(AppTestSupport.server().getBaseUrl() + "p/f/f_2_"));
				// Each picture is fetched over HTTP to prove the upload stored a real JPEG.
				java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
				assertEquals(200, c.getResponseCode());
				assertEquals("image/jpeg", c.getContentType());
			}
			// A final copy of n for use inside the lambda.
			final int k = n;
			// After posting, a hint dialog appears and the home list must already hold the new
			// topic. The dialog is dismissed so it does not cover later taps.
			AppTestSupport.waitUntil(() -> dialog("进入一个话题，点击右下角“分享”按钮") != null && titles(homeList(forum)).contains(titles[k]));
			dialog("进入一个话题，点击右下角“分享”按钮").dismiss();

			// the topic shows its pictures; the second opens the picture pager on it
			tapRow(homeList(forum), 1 + titles(homeList(forum)).indexOf(titles[n]));
			ForumDetailActivity d = detail(main.get());
			View first = row(detailList(d), 0);
			// With two pictures, the third picture view stays hidden.
			assertEquals(View.GONE, first.findViewById(R.id.forum_detail_item_imageview_pic2).getVisibility());
			// pic1 shows the second picture, so the pager gets both URLs in order and opens on "2
			// / 2".
			tap(first.findViewById(R.id.forum_detail_item_imageview_pic1));
			Intent pager = next(d, com.lanlaren.wisecity.activity.base.ImagePagerActivity.class);
			assertEquals(List.of(images), List.of(pager.getStringArrayExtra("com.lanlaren.wisecity.Images")));
			Activity pictures = open(com.lanlaren.wisecity.activity.base.ImagePagerActivity.class, pager);
			assertEquals("2 / 2", text(pictures.getWindow().getDecorView(), R.id.image_pager_bottom_tv_current_page));
		}
	}

	@Test
	public void aTopicNeedsATitleAndContentAndTheForumMenuNeedsALogin() throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View forum = forumTab(main);
		// With no user, "+" opens a "提示" prompt instead of the menu; its positive button leads to
		// the login screen.
		tap(forum.findViewById(R.id.nav_title_imagebtn_right));
		press("提示", DialogInterface.BUTTON_POSITIVE);
		next(main.get(), WCLoginActivity.class);

		// Logs in without the app's screens, then opens the create screen directly with doType 1
		// and board index 0.
		AppTestSupport.login("13800000002", "123456");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ForumCreateActivity.class)
				.putExtra("doType", 1).putExtra("initialCategoryIndex", 0);
		ForumCreateActivity create = open(ForumCreateActivity.class, i);
		// Checks run in order: empty title, then title length, then empty content. Each failure
		// only shows a toast.
		tap(create.findViewById(R.id.forum_create_btn_do));
		assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
		// This title is 31 characters, one over the 30-character limit.
		type(create, R.id.forum_create_et_title, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		tap(create.findViewById(R.id.forum_create_btn_do));
		assertEquals("标题最多30个字", ShadowToast.getTextOfLatestToast());
		type(create, R.id.forum_create_et_title, "只有标题");
		tap(create.findViewById(R.id.forum_create_btn_do));
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		// No failed check closes the screen.
		assertFalse(create.isFinishing());
	}
	// ------------------------------------------------------------------ replies

	static ForumCreateActivity replyScreen(Activity from, int doType) {
		Intent i = next(from, ForumCreateActivity.class);
		// doType 2 replies to the topic and doType 3 to a floor, as the reply tests use them.
		assertEquals(doType, i.getIntExtra("doType", 0));
		return open(ForumCreateActivity.class, i);
	}

	/** Writes the reply, confirms it, and hands its result back to the screen that asked for it. */
	static void sendReply(Activity from, ForumCreateActivity create, String content) throws Exception {
		// Only the content is typed; the title field keeps its prefilled text.
		type(create, R.id.forum_create_et_content, content);
		tap(create.findViewById(R.id.forum_create_btn_do));
		press("确定要发表吗？", DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.waitUntil(() -> create.isFinishing());
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// The create screen leaves RESULT_OK behind. Callers then pass that result to the detail
		// screen themselves through onActivityResult, since the screens are built separately here.
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
	}

	@Test
	public void replyToTheTopicAndToAFloor() throws Exception {
		int other = AccountTest.addUser("13900001001", "pass1001", "楼主甲");
		// Both topics belong to another user, so the reply is not the poster's own.
		int[] topics = { topic(other, 5, "D4求助一"), topic(other, 5, "D4求助二") };
		loggedIn("13800000002", "123456");
		for (int id : topics) {
			ForumDetailActivity d = openTopic(id);
			PullToRefreshListView list = detailList(d);
			tap(d.findViewById(R.id.forum_detail_bottom_ib_reply));
			ForumCreateActivity create = replyScreen(d, 2);
			// The reply title is prefilled with "回复楼主: " and the topic's stored title.
			assertEquals("回复楼主: " + stored("forum", id).get("title"), text(create.getWindow().getDecorView(), R.id.forum_create_et_title));
			sendReply(d, create, "楼主好，我来回答");
			// Request code 1000 with RESULT_OK makes the detail screen reload its floors.
			d.onActivityResult(1000, Activity.RESULT_OK, new Intent());
			AppTestSupport.waitUntil(() -> contents(list).contains("楼主好，我来回答"));
			WCForumItem reply = shown(list).get(1);
			// The first reply to a topic with no floors becomes floor 2.
			assertEquals(2, reply.getFloor());

			// the topic's poster's floor (row 0) answered by a floor reply
			tap(row(list, 1).findViewById(R.id.comment_bottom_handle_view_linearlayout_reply));
			// The reply button on a floor row opens the create screen with doType 3.
			ForumCreateActivity create3 = replyScreen(d, 3);
			sendReply(d, create3, "补充一句");
			d.onActivityResult(1000, Activity.RESULT_OK, new Intent());
			// Only the floor's reply count changes; the nested reply does not become a row of its
			// own.
			AppTestSupport.waitUntil(() -> shown(list).size() > 1 && shown(list).get(1).getReplyCount() == 1);
			Map<String, Object> sub = null;
			for (Map<String, Object> r : AppTestSupport.server().rows("forum")) {
				// Finds the nested reply by its content and by forumReplyToId, which must be the
				// floor's idd.
				if ("补充一句".equals(r.get("content")) && String.valueOf(reply.getIdd()).equals(String.valueOf(r.get("forumReplyToId")))) sub = r;
			}
			assertEquals(String.valueOf(id), String.valueOf(sub.get("forumMainId")));
			// The floor answered belongs to the logged-in user, so replyToUserId is that user's
			// id, 2.
			assertEquals("2", String.valueOf(sub.get("replyToUserId")));
			// The floor row shows the count of replies under it.
			assertEquals("更多1条回复...", text(row(list, 1), R.id.comment_single_reply_tip_view_textview_replycount));
		}
	}

	static Button button(View root, String label) {
		// Searches depth first and returns the first Button, in child order, whose text equals
		// label exactly. Returns null when none matches.
		if (root instanceof Button && label.equals(((Button) root).getText().toString())) return (Button) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i), label);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test
	public void aFloorsRepliesOpenAndMyReplyIsDeletedThereAndTheFloorReported() throws Exception {
		int other = AccountTest.addUser("13900001101", "pass1101", "层主乙");
		loggedIn("13800000002", "123456");
		for (int k = 1; k <= 2; k++) {
			final int n = k;
			// Each pass uses its own topic and floor so the two runs do not see each other's
			// replies.
			int id = topic(other, 7, "D5协会" + n);
			int fl = floor(id, other, 2, "二楼层主" + n);
			ForumDetailActivity d = openTopic(id);
			PullToRefreshListView list = detailList(d);
			// Row 1 is the other user's floor 2; the logged-in user answers it.
			tap(row(list, 1).findViewById(R.id.comment_bottom_handle_view_linearlayout_reply));
			sendReply(d, replyScreen(d, 3), "我的楼中楼" + n);
			d.onActivityResult(1000, Activity.RESULT_OK, new Intent());
			AppTestSupport.waitUntil(() -> shown(list).size() > 1 && shown(list).get(1).getReplyCount() == 1);

			// The reply-count tip opens the floor's replies on ForumReplyActivity.
			tap(row(list, 1).findViewById(R.id.comment_single_reply_tip_view_linearlayout));
			ForumReplyActivity replies = open(ForumReplyActivity.class, next(d, ForumReplyActivity.class));
			PullToRefreshListView rlist = (PullToRefreshListView) replies.findViewById(R.id.comment_reply_list_pulltorefresh_listview);
			AppTestSupport.waitUntil(() -> contents(rlist).equals(List.of("我的楼中楼" + n)));

			// my reply: the action sheet offers delete
			AppTestSupport.idleOneSecond();
			// Position 2 reaches the single reply; the positions before it belong to the list's
			// leading rows. The reply is the user's own, so the sheet offers delete.
			rlist.getRefreshableView().performItemClick(null, 2, 2);
			// Runs pending main-thread work so the action sheet exists before its button is
			// searched for.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// The sheet's buttons sit in the activity's own window, so the search starts from its
			// decor view.
			tap(button(replies.getWindow().getDecorView(), "删除"));
			press("温馨提示", DialogInterface.BUTTON_POSITIVE);
			AppTestSupport.waitUntil(() -> contents(rlist).isEmpty());
			// The reply row must be gone from the server as well as from the list.
			for (Map<String, Object> r : AppTestSupport.server().rows("forum")) assertFalse(("我的楼中楼" + n).equals(r.get("content")));

			// the floor itself is someone else's: report it
			tap(replies.findViewById(R.id.comment_bottom_handle_view_linearlayout_report));
			Intent report = next(replies, WCReportActivity.class);
			// The report intent carries kind 4, the floor's id as objectId and its author as
			// userId2.
			assertEquals(4, report.getIntExtra("kind", 0));
			assertEquals(fl, report.getIntExtra("objectId", 0));
			assertEquals(other, report.getIntExtra("userId2", 0));
		}
	}

	// ------------------------------------------------------------------ reports

	@Test
	public void reportAFloorNeedsAReasonAndIsStored() throws Exception {
		int other = AccountTest.addUser("13900001201", "pass1201", "被举报人");
		int id = topic(other, 8, "D10养生");
		// Both floors belong to another user, so each row offers report and hides delete.
		int[] floors = { floor(id, other, 2, "可疑广告一"), floor(id, other, 3, "可疑广告二") };
		loggedIn("13800000002", "123456");
		ForumDetailActivity d = openTopic(id);
		PullToRefreshListView list = detailList(d);
		AppTestSupport.waitUntil(() -> shown(list).size() == 3);
		for (int i = 0; i < 2; i++) {
			View r = row(list, i + 1);
			assertEquals(View.GONE, r.findViewById(R.id.comment_bottom_handle_view_linearlayout_delete).getVisibility());
			tap(r.findViewById(R.id.comment_bottom_handle_view_linearlayout_report));
			WCReportActivity report = open(WCReportActivity.class, next(d, WCReportActivity.class));
			// Sending with no reason only shows a toast and keeps the screen open.
			tap(report.findViewById(R.id.report_create_btn_do));
			assertEquals("请填写举报原因", ShadowToast.getTextOfLatestToast());
			type(report, R.id.report_create_et_content, "广告" + i);
			tap(report.findViewById(R.id.report_create_btn_do));
			press("确定要举报吗？", DialogInterface.BUTTON_POSITIVE);
			AppTestSupport.waitUntil(() -> report.isFinishing());
			assertEquals("感谢您的举报\n我们尽快处理", ShadowToast.getTextOfLatestToast());
		}
		// Counts rows that match a floor's id, its reason, kind 4 and the author. Exactly two must
		// match, one per report.
		int stored = 0;
		for (Map<String, Object> r : AppTestSupport.server().rows("report")) {
			for (int i = 0; i < 2; i++) {
				if (String.valueOf(floors[i]).equals(String.valueOf(r.get("objectId"))) && ("广告" + i).equals(r.get("content"))
						&& "4".equals(String.valueOf(r.get("kind"))) && String.valueOf(other).equals(String.valueOf(r.get("userId2")))) stored++;
			}
		}
		assertEquals(2, stored);
	}

	// ------------------------------------------------------------------ favorites and likes

	@Test
	public void favoriteTopicsShowUnderMyFavoritesUntilUnfavorited() throws Exception {
		// The topics are the logged-in user's own; favoriting one's own topics is allowed.
		int[] ids = { topic(2, 9, "D6农村一"), topic(2, 9, "D6农村二") };
		ActivityController<MainTabActivity> main = loggedIn("13800000002", "123456");
		for (int id : ids) {
			ForumDetailActivity d = openTopic(id);
			tap(d.findViewById(R.id.forum_detail_bottom_ib_favorite));
			// The favorite button's selected state flips once the server answers.
			AppTestSupport.waitUntil(() -> d.findViewById(R.id.forum_detail_bottom_ib_favorite).isSelected());
			assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		}
		View forum = forumTab(main);
		plusMenu(forum, R.id.popup_menu_forum_home_right_cate_textview_1);
		ForumMyFavoriteActivity favs = open(ForumMyFavoriteActivity.class, next(main.get(), ForumMyFavoriteActivity.class));
		PullToRefreshListView list = (PullToRefreshListView) favs.findViewById(R.id.forum_favorite_publish_pulltorefresh_listview);
		// My favorites lists the most recent favorite first.
		AppTestSupport.waitUntil(() -> titles(list).equals(List.of("D6农村二", "D6农村一")));

		// Position 2 is the second data row, after the header: "D6农村一".
		tapRow(list, 2);
		ForumDetailActivity d = detail(favs);
		assertEquals("D6农村一", shown(detailList(d)).get(0).getTitle());
		tap(d.findViewById(R.id.forum_detail_bottom_ib_favorite));
		// Unfavoriting needs confirmation; the toast text marks that the server call finished.
		press("确定要取消关注该话题吗？", DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.waitUntil(() -> "取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		// The favorites list does not drop the topic by itself; the title bar's right button
		// reloads it.
		tap(favs.findViewById(R.id.nav_title_btn_right));
		AppTestSupport.waitUntil(() -> titles(list).equals(List.of("D6农村二")));
	}

	@Test
	public void likesCountAndCanBeTakenBack() throws Exception {
		// A second user, so the like count can reach 2.
		AccountTest.addUser("13900001301", "pass1301", "点赞人");
		int id = topic(2, 10, "D7招商");
		String[][] users = { { "13800000002", "123456" }, { "13900001301", "pass1301" } };
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		for (int i = 0; i < 2; i++) {
			// Drops the current user before each login, so each pass likes as a different user.
			AccountTest.forgetUser();
			AccountTest.phoneLogin(AccountTest.loginScreen(main), users[i][0], users[i][1]);
			AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
			ForumDetailActivity d = openTopic(id);
			tap(d.findViewById(R.id.forum_detail_bottom_ib_support));
			AppTestSupport.waitUntil(() -> d.findViewById(R.id.forum_detail_bottom_ib_support).isSelected());
			assertEquals("已赞", ShadowToast.getTextOfLatestToast());
			// After the i-th user's like, the count reads i + 1.
			assertEquals(String.valueOf(i + 1), text(d.getWindow().getDecorView(), R.id.forum_detail_header_tv_supportcount));
		}
		// Reopened as the second user, whose like shows as selected.
		ForumDetailActivity d = openTopic(id);
		assertTrue(d.findViewById(R.id.forum_detail_bottom_ib_support).isSelected());
		tap(d.findViewById(R.id.forum_detail_bottom_ib_support));
		press("确定要取消赞吗？", DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.waitUntil(() -> "取消赞".equals(ShadowToast.getTextOfLatestToast()));
		// Taking the like back lowers the count from 2 to 1 and clears the selected state.
		assertEquals("1", text(d.getWindow().getDecorView(), R.id.forum_detail_header_tv_supportcount));
		assertFalse(d.findViewById(R.id.forum_detail_bottom_ib_support).isSelected());
	}

	@Test
	public void favoriteAndLikeAskForALogin() throws Exception {
		int id = topic(2, 1, "D6未登录");
		ForumDetailActivity d = openTopic(id);
		// Without a login, favorite and like each open a "提示" prompt whose positive button leads
		// to the login screen.
		tap(d.findViewById(R.id.forum_detail_bottom_ib_favorite));
		press("提示", DialogInterface.BUTTON_POSITIVE);
		next(d, WCLoginActivity.class);
		tap(d.findViewById(R.id.forum_detail_bottom_ib_support));
		press("提示", DialogInterface.BUTTON_POSITIVE);
		next(d, WCLoginActivity.class);
		// No favorite row may exist for the topic afterwards.
		assertTrue(AppTestSupport.server().rows("favorite").stream().noneMatch(f -> String.valueOf(id).equals(String.valueOf(f.get("objectId")))));
	}

	// ------------------------------------------------------------------ my topics and replies

	@Test
	public void myTopicsListThemAndDeletingOneRemovesItEverywhere() throws Exception {
		int me = AccountTest.addUser("13900001401", "pass1401", "发帖人");
		// Three of the logged-in user's topics plus one by user 2, which must not show under my
		// topics.
		int[] ids = { topic(me, 2, "D8我的一"), topic(me, 2, "D8我的二"), topic(me, 2, "D8我的三") };
		topic(2, 2, "D8别人的");
		ActivityController<MainTabActivity> main = loggedIn("13900001401", "pass1401");
		View forum = forumTab(main);
		PullToRefreshListView home = homeList(forum);
		// Waits until the home list has loaded, because the deletions below must also reach this
		// list.
		AppTestSupport.waitUntil(() -> titles(home).contains("D8我的一"));
		plusMenu(forum, R.id.popup_menu_forum_home_right_cate_textview_2);
		ForumMyPublishActivity mine = open(ForumMyPublishActivity.class, next(main.get(), ForumMyPublishActivity.class));
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.forum_favorite_publish_pulltorefresh_listview);
		// My topics lists newest first.
		AppTestSupport.waitUntil(() -> titles(list).equals(List.of("D8我的三", "D8我的二", "D8我的一")));

		for (int k = 0; k < 2; k++) {
			// Position 1 is the first data row, so each pass opens the newest remaining topic.
			tapRow(list, 1);
			// Built through a controller, not open, so the screen can be taken through its
			// lifecycle below.
			ActivityController<ForumDetailActivity> dc = Robolectric.buildActivity(ForumDetailActivity.class,
					next(mine, ForumDetailActivity.class)).setup();
			ForumDetailActivity d = dc.get();
			PullToRefreshListView dl = detailList(d);
			AppTestSupport.waitUntil(() -> loaded(dl));
			String title = shown(dl).get(0).getTitle();
			// Deleting row 0, the topic itself, finishes the detail screen.
			tap(row(dl, 0).findViewById(R.id.comment_bottom_handle_view_linearlayout_delete));
			press("温馨提示", DialogInterface.BUTTON_POSITIVE);
			AppTestSupport.waitUntil(() -> d.isFinishing());
			dc.pause().stop().destroy(); // as Android ends a finished screen, with its receivers
			// The home list drops the topic without being reloaded.
			assertFalse(titles(home).contains(title));
			// Pass 0 deletes "D8我的三" (ids[2]) and pass 1 deletes "D8我的二" (ids[1]).
			assertTrue(stored("forum", ids[2 - k]) == null);
			// My topics does not update by itself; the right title button reloads it.
			tap(mine.findViewById(R.id.nav_title_btn_right));
			AppTestSupport.waitUntil(() -> !titles(list).contains(title));
		}
		// Only the oldest topic is left.
		assertEquals(List.of("D8我的一"), titles(list));
	}

	@Test
	public void deleteMyReplyFloor() throws Exception {
		int other = AccountTest.addUser("13900001501", "pass1501", "题主丙");
		// The topic belongs to another user, while both floors are the logged-in user's.
		int id = topic(other, 6, "D9校园");
		int[] mine = { floor(id, 2, 2, "我的二楼"), floor(id, 2, 3, "我的三楼") };
		loggedIn("13800000002", "123456");
		ForumDetailActivity d = openTopic(id);
		PullToRefreshListView list = detailList(d);
		AppTestSupport.waitUntil(() -> shown(list).size() == 3);
		// The topic's row offers no delete to a user who did not post it.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.comment_bottom_handle_view_linearlayout_delete).getVisibility());
		for (int i = 0; i < 2; i++) {
			// Always deletes row 1: first "我的二楼", then "我的三楼", which has moved up into row 1.
			tap(row(list, 1).findViewById(R.id.comment_bottom_handle_view_linearlayout_delete));
			press("温馨提示", DialogInterface.BUTTON_POSITIVE);
			// Rows left after pass i: 2 after the first deletion, 1 after the second.
			final int left = 2 - i;
			AppTestSupport.waitUntil(() -> shown(list).size() == left);
			assertTrue(stored("forum", mine[i]) == null);
		}
		// Deleting floors leaves the screen open and the topic row stored, unlike deleting the
		// topic.
		assertFalse(d.isFinishing());
		assertTrue(stored("forum", id) != null);
	}
}

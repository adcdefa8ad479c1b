package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AccountTest.dialog;
import static com.lanlaren.wisecity.AccountTest.next;
import static com.lanlaren.wisecity.AccountTest.open;
import static com.lanlaren.wisecity.AccountTest.press;
import static com.lanlaren.wisecity.AccountTest.tap;
import static com.lanlaren.wisecity.AccountTest.text;
import static com.lanlaren.wisecity.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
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

	@Before
	public void noUserYet() throws Exception {
		WCUser.clearCacheUser();
		AppTestSupport.server();
		AppTestSupport.bindHttpService();
		AccountTest.freshClock();
	}

	// ------------------------------------------------------------------ helpers

	static final String NOW = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());

	static int topic(int userId, int category, String title) throws Exception {
		Map<String, Object> f = new HashMap<>();
		f.put("userId", userId);
		f.put("title", title);
		f.put("content", title + "的内容");
		f.put("categoryId", category);
		f.put("type", 1);
		f.put("forumMainId", 0);
		f.put("forumReplyToId", 0);
		f.put("floor", 1);
		f.put("status", 1);
		f.put("updateTime", NOW);
		return AppTestSupport.server().add("forum", f);
	}

	static int floor(int mainId, int userId, int floor, String content) throws Exception {
		Map<String, Object> f = new HashMap<>();
		f.put("userId", userId);
		f.put("content", content);
		f.put("type", 2);
		f.put("forumMainId", mainId);
		f.put("forumReplyToId", 0);
		f.put("floor", floor);
		f.put("updateTime", NOW);
		return AppTestSupport.server().add("forum", f);
	}

	static Map<String, Object> stored(String table, int id) throws Exception {
		for (Map<String, Object> r : AppTestSupport.server().rows(table)) {
			if (((Number) r.get("idd")).intValue() == id) return r;
		}
		return null;
	}

	static View forumTab(ActivityController<MainTabActivity> main) {
		tap(main.get().findViewById(R.id.main_tab_imagetag_2));
		return main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":2").getView();
	}

	/** The topics (or floors) a pull-to-refresh list shows, without its header rows. */
	static List<WCForumItem> shown(PullToRefreshListView ptr) {
		ListAdapter a = ptr.getRefreshableView().getAdapter();
		List<WCForumItem> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof WCForumItem) out.add((WCForumItem) a.getItem(i));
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
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(index, null, list);
	}

	static View popupView(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	static PullToRefreshListView homeList(View forum) {
		return (PullToRefreshListView) forum.findViewById(R.id.forum_home_pulltorefresh_listview);
	}

	/** Taps the forum list's row (position 0 is the pull-to-refresh header) as the user does. */
	static void tapRow(PullToRefreshListView ptr, int position) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		ptr.getRefreshableView().performItemClick(null, position, position);
	}

	static ForumDetailActivity detail(Activity from) throws Exception {
		ForumDetailActivity d = open(ForumDetailActivity.class, next(from, ForumDetailActivity.class));
		PullToRefreshListView list = detailList(d);
		AppTestSupport.waitUntil(() -> d.findViewById(R.id.forum_detail_bottom_relativelayout).getVisibility() == View.VISIBLE
				&& !shown(list).isEmpty());
		return d;
	}

	static PullToRefreshListView detailList(Activity d) {
		return (PullToRefreshListView) d.findViewById(R.id.forum_detail_pulltorefresh_listview);
	}

	static ForumDetailActivity openTopic(int id) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ForumDetailActivity.class).putExtra("mainForumItemIdd", id);
		ForumDetailActivity d = open(ForumDetailActivity.class, i);
		AppTestSupport.waitUntil(() -> !shown(detailList(d)).isEmpty());
		return d;
	}

	static ActivityController<MainTabActivity> loggedIn(String phone, String pwd) throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		WCLoginActivity login = AccountTest.loginScreen(main);
		AccountTest.phoneLogin(login, phone, pwd);
		AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
		return main;
	}

	// ------------------------------------------------------------------ D1

	@Test
	public void boardsListTheirTopicsAndARowOpensTheTopic() throws Exception {
		topic(2, 2, "D1杂谈一");
		topic(2, 2, "D1杂谈二");
		topic(2, 4, "D1问答一");
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View forum = forumTab(main);
		PullToRefreshListView list = homeList(forum);
		AppTestSupport.waitUntil(() -> titles(list).containsAll(List.of("D1杂谈一", "D1杂谈二", "D1问答一")));

		tap(forum.findViewById(R.id.nav_title_btn_behind_titletext));
		tap(popupView(R.id.popup_menu_forum_cate_textview_2));
		assertEquals("百姓杂谈", text(forum, R.id.nav_title_title_text));
		AppTestSupport.waitUntil(() -> titles(list).contains("D1杂谈一") && !titles(list).contains("D1问答一"));
		assertEquals(List.of("D1杂谈二", "D1杂谈一"), titles(list).subList(0, 2));

		tap(forum.findViewById(R.id.nav_title_btn_behind_titletext));
		tap(popupView(R.id.popup_menu_forum_cate_textview_4));
		AppTestSupport.waitUntil(() -> titles(list).contains("D1问答一") && !titles(list).contains("D1杂谈一"));

		tapRow(list, 1 + titles(list).indexOf("D1问答一"));
		ForumDetailActivity d = detail(main.get());
		assertEquals("D1问答一", text(d.getWindow().getDecorView(), R.id.forum_detail_header_textview_title));
		assertEquals("[你问我答]", text(d.getWindow().getDecorView(), R.id.forum_detail_header_textview_category));
		assertEquals("D1问答一的内容", shown(detailList(d)).get(0).getContent());
	}

	// ------------------------------------------------------------------ D2

	@Test
	public void aThreadShowsAllFloorsOnlyThePosterOrReversed() throws Exception {
		int other = AccountTest.addUser("13900000901", "pass901", "楼下网友");
		int id = topic(2, 3, "D2法律问题");
		floor(id, other, 2, "二楼网友");
		floor(id, 2, 3, "三楼楼主补充");
		floor(id, other, 4, "四楼网友");
		ForumDetailActivity d = openTopic(id);
		PullToRefreshListView list = detailList(d);
		AppTestSupport.waitUntil(() -> contents(list).size() == 4);
		assertEquals(List.of("D2法律问题的内容", "二楼网友", "三楼楼主补充", "四楼网友"), contents(list));

		tap(d.findViewById(R.id.nav_title_btn_behind_titletext));
		tap(popupView(R.id.popup_menu_forum_detail_cate_textview_1));
		assertEquals("只看楼主", text(d.getWindow().getDecorView(), R.id.nav_title_title_text));
		AppTestSupport.waitUntil(() -> contents(list).equals(List.of("D2法律问题的内容", "三楼楼主补充")));

		tap(d.findViewById(R.id.nav_title_btn_behind_titletext));
		tap(popupView(R.id.popup_menu_forum_detail_cate_textview_0));
		tap(d.findViewById(R.id.forum_detail_bottom_ib_reverse));
		assertTrue(d.findViewById(R.id.forum_detail_bottom_ib_reverse).isSelected());
		AppTestSupport.waitUntil(() -> contents(list).equals(List.of("D2法律问题的内容", "四楼网友", "三楼楼主补充", "二楼网友")));
	}

	// ------------------------------------------------------------------ D11, D12

	@Test
	public void shareHandsTheTopicsTitleAndLinkToTheChooserAndThePushButtonStaysHidden() throws Exception {
		for (String title : new String[] { "D11分享一", "D11分享二" }) {
			int id = topic(2, 1, title);
			ForumDetailActivity d = openTopic(id);
			assertEquals(View.GONE, d.findViewById(R.id.forum_detail_bottom_ib_sssppp).getVisibility());
			tap(d.findViewById(R.id.forum_detail_bottom_ib_share));
			Intent chooser = shadowOf(d).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT));
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("share/forum/" + id));
		}
	}

	// ------------------------------------------------------------------ D3

	/** The phone's gallery, as the album picker answers: a picture's file path in MediaStore's DATA column. */
	public static class Gallery extends ContentProvider {
		static final String AUTHORITY = "wisecity.test.gallery";

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { uri.getQueryParameter("path") });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A picture in the gallery: a PNG of one colour. */
	static Uri picture(String name, int color) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.parse("content://" + Gallery.AUTHORITY + "/images/" + name + "?path=" + Uri.encode(f.getAbsolutePath()));
	}

	static void addPicture(ForumCreateActivity create, Uri picture, int count) throws Exception {
		tap(create.findViewById(R.id.forum_create_choosephoto_module_relativelayout_pick));
		AppTestSupport.waitUntil(() -> dialog("添加照片") != null);
		shadowOf(dialog("添加照片")).clickOnItem(1);
		Intent pick = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		GridView grid = (GridView) create.findViewById(R.id.forum_create_choosephoto_module_gridview);
		AppTestSupport.waitUntil(() -> grid.getAdapter().getCount() == count);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
	}

	/** "+" on the forum tab, then one of its popup rows. */
	static void plusMenu(View forum, int rowId) {
		tap(forum.findViewById(R.id.nav_title_imagebtn_right));
		tap(popupView(rowId));
	}

	@Test
	public void postATopicWithPicturesInAChosenBoard() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
		ActivityController<MainTabActivity> main = loggedIn("13800000002", "123456");
		View forum = forumTab(main);
		String[] titles = { "D3带图话题一", "D3带图话题二" };
		for (int n = 0; n < 2; n++) {
			plusMenu(forum, R.id.popup_menu_forum_home_right_cate_textview_0);
			AppTestSupport.waitUntil(() -> dialog("选择板块") != null);
			shadowOf(dialog("选择板块")).clickOnItem(5 + n);
			Intent i = next(main.get(), ForumCreateActivity.class);
			ForumCreateActivity create = open(ForumCreateActivity.class, i);
			assertEquals(Constants.kForumCategoryNames[5 + n], text(create.getWindow().getDecorView(), R.id.forum_create_category_textview));
			addPicture(create, picture("d3-" + n + "-a", Color.RED), 1);
			addPicture(create, picture("d3-" + n + "-b", Color.BLUE), 2);
			type(create, R.id.forum_create_et_title, titles[n]);
			type(create, R.id.forum_create_et_content, "配两张图");
			tap(create.findViewById(R.id.forum_create_btn_do));
			press("确定要发表吗？", DialogInterface.BUTTON_POSITIVE);
			AppTestSupport.waitUntil(() -> create.isFinishing());
			assertEquals("发表成功", ShadowToast.getTextOfLatestToast());

			Map<String, Object> posted = null;
			for (Map<String, Object> r : AppTestSupport.server().rows("forum")) {
				if (titles[n].equals(r.get("title"))) posted = r;
			}
			assertEquals(String.valueOf(6 + n), String.valueOf(posted.get("categoryId")));
			String[] images = String.valueOf(posted.get("images")).split(";");
			assertEquals(2, images.length);
			for (String url : images) {
				assertTrue(url, url.startsWith(AppTestSupport.server().getBaseUrl() + "p/f/f_2_"));
				java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
				assertEquals(200, c.getResponseCode());
				assertEquals("image/jpeg", c.getContentType());
			}
			final int k = n;
			AppTestSupport.waitUntil(() -> dialog("进入一个话题，点击右下角“分享”按钮") != null && titles(homeList(forum)).contains(titles[k]));
			dialog("进入一个话题，点击右下角“分享”按钮").dismiss();
		}
	}

	@Test
	public void aTopicNeedsATitleAndContentAndTheForumMenuNeedsALogin() throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View forum = forumTab(main);
		tap(forum.findViewById(R.id.nav_title_imagebtn_right));
		press("提示", DialogInterface.BUTTON_POSITIVE);
		next(main.get(), WCLoginActivity.class);

		AppTestSupport.login("13800000002", "123456");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ForumCreateActivity.class)
				.putExtra("doType", 1).putExtra("initialCategoryIndex", 0);
		ForumCreateActivity create = open(ForumCreateActivity.class, i);
		tap(create.findViewById(R.id.forum_create_btn_do));
		assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
		type(create, R.id.forum_create_et_title, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		tap(create.findViewById(R.id.forum_create_btn_do));
		assertEquals("标题最多30个字", ShadowToast.getTextOfLatestToast());
		type(create, R.id.forum_create_et_title, "只有标题");
		tap(create.findViewById(R.id.forum_create_btn_do));
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
	}
}

/*
 * Drives the app's social screens under Robolectric: a user's home page, the visitors list,
 * followers and followed users, the blacklist, everything a user has posted, profile and avatar
 * editing, and hobby tags. Each test seeds users and rows on the test server with newUser and
 * addRow, logs in through loginAs, and then walks the screens. It moves between screens by tapping
 * views and taking the started activity with nextScreen. Because loading is asynchronous, every
 * check on list contents or toasts first polls with AppTestSupport.waitUntil. It finally asserts
 * both the visible text and the rows the server ended up holding. Most navigation and list helpers
 * come from MyTabTest, and MyTabTest uses the shared ones defined here.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.addRow;
import static com.lanlaren.wisecity.AppTestSupport.nextScreen;
import static com.lanlaren.wisecity.AppTestSupport.tap;
import static com.lanlaren.wisecity.AppTestSupport.text;
import static com.lanlaren.wisecity.MyTabTest.clickRow;
import static com.lanlaren.wisecity.MyTabTest.find;
import static com.lanlaren.wisecity.MyTabTest.loaded;
import static com.lanlaren.wisecity.MyTabTest.loginAs;
import static com.lanlaren.wisecity.MyTabTest.myHomePage;
import static com.lanlaren.wisecity.MyTabTest.newUser;
import static com.lanlaren.wisecity.MyTabTest.rowCount;
import static com.lanlaren.wisecity.MyTabTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A user's home page, visitors, follows, blacklist, posts, profile and hobby tags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MySocialTest {

	/**
	 * JUnit wraps every test method in this rule from AppTestSupport, the same rule MyTabTest
	 * uses.
	 */
	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/**
	 * This single list id serves the visitors screen, both follow lists and the blacklist screen,
	 * so every user-list test below reads rows through it.
	 */
	private static final int VISITORS = R.id.my_visitors_pulltorefresh_listview;
	/**
	 * Text view inside each user row that holds the user name; rows() joins these per row with
	 * '|'.
	 */
	private static final int USER_NAME = R.id.listview_user_item_textview_user_name;

	/**
	 * Runs before each test so that no login or seeded row from an earlier test method leaks into
	 * the next one.
	 */
	@Before
	public void freshStart() throws Exception {
		AppTestSupport.freshStart();
	}

	/**
	 * Reads the home page header's three visitor slots in order and joins the names of the shown
	 * ones with '|'. With two visitors seeded, the later-added visitor fills slot 1 and the
	 * earlier one fills slot 2, giving "访客乙|访客甲".
	 */
	static String visitorNames(MyHomePageActivity page) {
		int[] slots = { R.id.my_home_page_section_header_visitorusers_user_1_textview_username,
				R.id.my_home_page_section_header_visitorusers_user_2_textview_username,
				R.id.my_home_page_section_header_visitorusers_user_3_textview_username };
		int[] cells = { R.id.my_home_page_section_header_visitorusers_user_1_relativelayout,
				R.id.my_home_page_section_header_visitorusers_user_2_relativelayout,
				R.id.my_home_page_section_header_visitorusers_user_3_relativelayout };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < slots.length; i++) {
			// Visibility is tested on the slot's cell layout, not on the name text view, so an
			// empty slot adds neither a name nor a separator.
			if (page.findViewById(cells[i]).getVisibility() != View.VISIBLE) continue;
			// The separator goes only between names, so a single visitor yields just the name with
			// no '|'.
			if (sb.length() > 0) sb.append('|');
			sb.append(text(page, slots[i]));
		}
		return sb.toString();
	}

	/** My home page, then the list of who visited it. */
	static MyVisitorsActivity myVisitors(MyHomePageActivity mine, int count) throws Exception {
		tap(mine.findViewById(R.id.my_home_page_section_header_visitorusers_linearlayout_main));
		MyVisitorsActivity visitors = nextScreen(mine, MyVisitorsActivity.class);
		AppTestSupport.waitUntil(() -> rowCount(visitors, VISITORS) == count);
		return visitors;
	}

	/**
	 * Checks the owner's view of their own home page, then one visitor's page as seen by the
	 * owner.
	 */
	@Test
	public void myHomePageAndWhoVisitedIt() throws Exception {
		// The extra key/value pairs override newUser's defaults. The ';'-separated tags "美食;旅游"
		// are shown on the page as "【爱好】美食, 旅游".
		int me = newUser("阿华", "tags", "美食;旅游", "customLocation", "东城县人民路");
		int first = newUser("访客甲", "tags", "旅游");
		int second = newUser("访客乙");
		// In a visitor row, userId is the one who visited and objectId is the visited user.
		addRow("visitor", "userId", first, "objectId", me);
		addRow("visitor", "userId", second, "objectId", me);
		loginAs(me);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		assertEquals("阿华", text(mine, R.id.nav_title_title_text));
		assertEquals("【爱好】美食, 旅游", text(mine, R.id.my_home_page_section_header_textview_tags));
		assertEquals("地区: 东城县人民路", text(mine, R.id.my_home_page_section_header_textview_location));
		assertEquals("我发布的拼车", text(mine, R.id.my_home_page_module_deal_carpool_textview_title));
		// The common-tags section, which holds the follow and chat buttons elsewhere, is hidden on
		// the viewer's own page.
		assertEquals(View.GONE, mine.findViewById(R.id.my_home_page_section_common_tags_linearlayout_main).getVisibility());
		assertEquals("访客乙|访客甲", visitorNames(mine));

		MyVisitorsActivity visitors = myVisitors(mine, 2);
		assertEquals("访客乙|访客甲", rows(visitors, VISITORS, USER_NAME));
		// Positions are adapter positions, with the header at 0. For rows "访客乙|访客甲", position 1 is
		// 访客乙 and position 2 is 访客甲, so this opens the first visitor's page.
		clickRow(visitors, VISITORS, 2);
		MyHomePageActivity his = loaded(nextScreen(visitors, MyHomePageActivity.class));
		assertEquals("访客甲", text(his, R.id.nav_title_title_text));
		assertEquals("TA发布的拼车", text(his, R.id.my_home_page_module_deal_carpool_textview_title));
		// The viewer's tags are 美食 and 旅游 and this visitor's tags are 旅游. The only shared tag, 旅游,
		// is what the common-hobby line shows.
		assertEquals("（共同爱好）旅游", text(his, R.id.my_home_page_section_common_tags_textview_commontags));
		// The recent-visitors section shows only on one's own page.
		assertEquals(View.GONE, his.findViewById(R.id.my_home_page_section_lately_visitors_linearlayout_main).getVisibility());
	}

	/**
	 * Follows two fans back by two different routes, unfollows once with confirmation, and then
	 * checks the following list.
	 */
	@Test
	public void followUsersFromMyFollowersAndBrowseFollowLists() throws Exception {
		int me = newUser("阿强");
		int fan1 = newUser("粉丝一");
		int fan2 = newUser("粉丝二");
		// In a follow row, userId follows objectId, so both rows make the logged-in user followed
		// twice. That is why the followed count reads "2".
		addRow("follow", "userId", fan1, "objectId", me);
		addRow("follow", "userId", fan2, "objectId", me);
		loginAs(me);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		assertEquals("2", text(mine, R.id.my_home_page_section_number_textview_followed_count));
		tap(mine.findViewById(R.id.my_home_page_section_number_linearlayout_followed_count));
		UserFollowsActivity fans = nextScreen(mine, UserFollowsActivity.class);
		assertEquals("粉丝", text(fans, R.id.nav_title_title_text));
		AppTestSupport.waitUntil(() -> rowCount(fans, VISITORS) == 2);
		assertEquals("粉丝二|粉丝一", rows(fans, VISITORS, USER_NAME));

		// follow back from the list's own button
		ListView fanRows = ((PullToRefreshListView) fans.findViewById(VISITORS)).getRefreshableView();
		// Builds the row view at adapter position 2, the second data row (粉丝一), and taps its own
		// follow text view, without opening that user's page.
		tap(fanRows.getAdapter().getView(2, null, fanRows).findViewById(R.id.listview_user_item_textview_follow));
		// After following 粉丝一 back, the row texts read "关注|相互关注": 粉丝二 is still unfollowed and 粉丝一
		// is now mutual.
		AppTestSupport.waitUntil(() -> rows(fans, VISITORS, R.id.listview_user_item_textview_follow).equals("关注|相互关注"));

		// and from the other fan's home page: follow, unfollow (asked first), follow again
		clickRow(fans, VISITORS, 1);
		// Row 1 is 粉丝二, the fan not followed yet, so its button starts at "关注".
		MyHomePageActivity fan = loaded(nextScreen(fans, MyHomePageActivity.class));
		TextView followButton = (TextView) fan.findViewById(R.id.my_home_page_section_common_tags_textview_follow);
		assertEquals("关注", followButton.getText().toString());
		tap(followButton);
		AppTestSupport.waitUntil(() -> "相互关注".equals(followButton.getText().toString()));
		// Tapping while mutual does not unfollow at once. It opens a confirmation dialog, and only
		// its positive button does the unfollow.
		tap(followButton);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("真的要取消关注吗？", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> "关注".equals(followButton.getText().toString()));
		// Counts every follow row touching the logged-in user. The two fans' rows plus the earlier
		// follow-back of 粉丝一 give 3. The row for 粉丝二 is gone after the unfollow, so the unfollow
		// removes a server row rather than flagging it.
		assertEquals(3, AppTestSupport.server().rows("follow").stream()
				.filter(f -> ((Number) f.get("userId")).intValue() == me || ((Number) f.get("objectId")).intValue() == me).count());
		tap(followButton);
		AppTestSupport.waitUntil(() -> "相互关注".equals(followButton.getText().toString()));

		// A new main tab is started to reopen the home page, so the counts are loaded again from
		// the server instead of reusing the first page.
		MyHomePageActivity again = myHomePage(AppTestSupport.startMainTab());
		assertEquals("2", text(again, R.id.my_home_page_section_number_textview_following_count));
		tap(again.findViewById(R.id.my_home_page_section_number_linearlayout_following_count));
		UserFollowsActivity following = nextScreen(again, UserFollowsActivity.class);
		assertEquals("关注", text(following, R.id.nav_title_title_text));
		AppTestSupport.waitUntil(() -> rowCount(following, VISITORS) == 2);
		assertEquals("粉丝二|粉丝一", rows(following, VISITORS, USER_NAME));
		// Both users now follow the logged-in user and are followed by them, so each row of the
		// following list shows the mutual state.
		assertEquals("相互关注|相互关注", rows(following, VISITORS, R.id.listview_user_item_textview_follow));
	}

	/**
	 * Blacklists both visitors from their pages, then removes one of them through the blacklist
	 * screen.
	 */
	@Test
	public void blacklistUsersThenTakeOneOffMyBlacklist() throws Exception {
		int me = newUser("阿丽");
		int pest1 = newUser("骚扰甲");
		int pest2 = newUser("骚扰乙");
		addRow("visitor", "userId", pest1, "objectId", me);
		addRow("visitor", "userId", pest2, "objectId", me);
		loginAs(me);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		MyVisitorsActivity visitors = myVisitors(mine, 2);
		// Row 1 then row 2 of the visitors list, which are 骚扰乙 and then 骚扰甲. Item 0 of each page's
		// more dialog is the blacklist action.
		for (int row = 1; row <= 2; row++) {
			clickRow(visitors, VISITORS, row);
			MyHomePageActivity pest = loaded(nextScreen(visitors, MyHomePageActivity.class));
			tap(pest.findViewById(R.id.nav_title_btn_right));
			AlertDialog more = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("拉入黑名单", more.getListView().getAdapter().getItem(0).toString());
			shadowOf(more).clickOnItem(0);
			// The result arrives asynchronously, so the test polls for the toast instead of
			// reading it right after the click.
			AppTestSupport.waitUntil(() -> "已拉黑".equals(ShadowToast.getTextOfLatestToast()));
		}

		// a blacklisted user's page offers to take them off again, and chat is refused
		clickRow(visitors, VISITORS, 1);
		MyHomePageActivity pest = loaded(nextScreen(visitors, MyHomePageActivity.class));
		// The refusal toast is read right after the tap with no wait, so the blacklist check for
		// chat happens without a server round trip.
		tap(pest.findViewById(R.id.my_home_page_section_common_tags_textview_chat));
		assertEquals("不允许你勾搭", ShadowToast.getTextOfLatestToast());
		tap(pest.findViewById(R.id.nav_title_btn_right));
		// For a user already blacklisted, item 0 of the same dialog flips to the removal action.
		assertEquals("移出黑名单", ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString());

		// The logged-in user's own page was kept open from before, so its more menu is tapped
		// without reopening it.
		tap(mine.findViewById(R.id.nav_title_btn_right));
		AlertDialog more = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("我的黑名单", more.getListView().getAdapter().getItem(0).toString());
		shadowOf(more).clickOnItem(0);
		MyBlacklistActivity blacklist = nextScreen(mine, MyBlacklistActivity.class);
		AppTestSupport.waitUntil(() -> rowCount(blacklist, VISITORS) == 2);
		// 骚扰乙 was blacklisted first and 骚扰甲 second, yet 骚扰甲 is listed first, so the
		// later-blacklisted user leads the list.
		assertEquals("骚扰甲|骚扰乙", rows(blacklist, VISITORS, USER_NAME));
		clickRow(blacklist, VISITORS, 2);
		// Clicking a blacklist row opens a sheet of buttons in the activity's window, and
		// sheetButton finds the removal button in it by its exact text.
		sheetButton(blacklist, "移出黑名单").performClick();
		AppTestSupport.waitUntil(() -> rowCount(blacklist, VISITORS) == 1);
		assertEquals("骚扰甲", rows(blacklist, VISITORS, USER_NAME));
		// The user's server rows in the blacklist table drop from 2 to 1, so removal deletes the
		// row.
		assertEquals(1, AppTestSupport.server().rows("blacklist").stream()
				.filter(b -> ((Number) b.get("userId")).intValue() == me).count());
	}

	/** All texts of each data row of a pull-to-refresh list, a row's texts joined by spaces, rows by '|'. */
	static String rowTexts(Activity a, int listId) {
		ListView list = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		StringBuilder sb = new StringBuilder();
		// Data rows are picked by position: the loop starts past the header views and stops before
		// the footer views. With one header, two rows and no footer, the count is 3 and i runs
		// over 1 and 2. rows() in MyTabTest instead skips items that are null.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			if (sb.length() > 0) sb.append('|');
			// Every visible text contributes a trailing space, and trim drops the last one before
			// the rows are joined.
			sb.append(texts(list.getAdapter().getView(i, null, list)).trim());
		}
		return sb.toString();
	}

	/**
	 * Collects text depth first. Only a text view's own visibility is tested, so a visible text
	 * inside a hidden parent layout is still included. Buttons and edit texts count as text views
	 * here.
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
		}
		StringBuilder sb = new StringBuilder();
		// Views that are neither text views nor groups, such as images, contribute nothing.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** Taps a module of the home page, waits for the list it opens to hold count rows, opens its first row. */
	static <T extends Activity> T openList(MyHomePageActivity page, int module, Class<T> cls, int listId, int count,
			Class<?> detail) throws Exception {
		tap(page.findViewById(module));
		T list = nextScreen(page, cls);
		// Waits for exactly count data rows. Each deal list opened below shows only its own kind,
		// so the counts differ per module.
		AppTestSupport.waitUntil(() -> rowCount(list, listId) == count);
		// Opens the first data row.
		clickRow(list, listId, 1);
		// Only the class of the started detail screen is compared; the detail screen is never
		// built. getNextStartedActivity consumes the intent, so the next openList sees only what
		// its own click starts.
		assertEquals(detail.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		return list;
	}

	/**
	 * Seeds a second user with posts of every module, then opens each list from that user's home
	 * page as seen by the logged-in visitor.
	 */
	@Test
	public void everythingAUserPostedOpensFromTheirHomePage() throws Exception {
		int me = newUser("阿明");
		int poster = newUser("发帖人");
		int other = newUser("活动发起人");
		addRow("visitor", "userId", poster, "objectId", me);
		// The dealKind 1 rows are the ones the used-goods module counts and lists below, dealKind
		// 5 the carpool ones, 3 the job one and 2 the house one.
		addRow("deal", "userId", poster, "dealKind", 1, "status", 1, "title", "旧自行车", "price", 100);
		addRow("deal", "userId", poster, "dealKind", 1, "status", 1, "title", "九成新冰箱", "price", 800);
		addRow("deal", "userId", poster, "dealKind", 5, "status", 1, "startPlace", "东城", "endPlace", "西城", "seatNum", 3, "startTime", "2026-12-20 08:00:00");
		addRow("deal", "userId", poster, "dealKind", 5, "status", 1, "startPlace", "西城", "endPlace", "省城", "seatNum", 2, "startTime", "2026-12-21 09:30:00");
		addRow("deal", "userId", poster, "dealKind", 3, "status", 1, "jobTitle", "招聘司机", "company", "东城物流");
		addRow("deal", "userId", poster, "dealKind", 2, "status", 1, "title", "两室一厅出租", "price", 1200);
		addRow("forum", "userId", poster, "type", 1, "forumMainId", 0, "categoryId", 1, "title", "县城哪里吃早饭", "updateTime", "2026-12-01 08:00:00");
		addRow("forum", "userId", poster, "type", 1, "forumMainId", 0, "categoryId", 2, "title", "周末去爬山", "updateTime", "2026-12-02 08:00:00");
		// Every club gets a member row for its owner with coe 1. Events below get coe 2, so the
		// same member table serves both.
		for (String title : new String[] { "骑行俱乐部", "读书会" }) {
			int club = addRow("club", "userId", poster, "title", title, "status", 1);
			addRow("member", "coe", 1, "objectId", club, "userId", poster, "role", 1, "status", 1);
		}
		// The first two events belong to the poster. The third belongs to another user with the
		// poster added at role 3, so the poster's created count is 2 and joined count is 1.
		for (String title : new String[] { "春游踏青", "篮球友谊赛", "读书分享会" }) {
			int owner = title.equals("读书分享会") ? other : poster;
			int event = addRow("event", "userId", owner, "title", title, "status", 1);
			addRow("member", "coe", 2, "objectId", event, "userId", owner, "role", 1, "status", 1);
			if (owner == other) addRow("member", "coe", 2, "objectId", event, "userId", poster, "role", 3, "status", 1);
		}
		addRow("yellowPage", "userId", poster, "name", "东城开锁", "phone", "0571-1000", "categoryId", 1, "status", 1);
		addRow("yellowPage", "userId", poster, "name", "西城家电维修", "phone", "0571-2000", "categoryId", 1, "status", 1);

		loginAs(me);
		MyVisitorsActivity visitors = myVisitors(myHomePage(AppTestSupport.startMainTab()), 1);
		clickRow(visitors, VISITORS, 1);
		MyHomePageActivity page = loaded(nextScreen(visitors, MyHomePageActivity.class));
		// The two used-goods deals give "2条", and the two carpool deals give the carpool
		// subtitle's "2条".
		assertEquals("2条", text(page, R.id.my_home_page_module_deal_usedgoods_textview_subtitle));
		assertEquals("2条", text(page, R.id.my_home_page_module_deal_carpool_textview_subtitle));
		assertEquals("2", text(page, R.id.my_home_page_section_number_textview_forum_count));
		assertEquals("2", text(page, R.id.my_home_page_section_number_textview_event_create_count));
		assertEquals("1", text(page, R.id.my_home_page_section_number_textview_event_join_count));

		DealMyListActivity used = openList(page, R.id.my_home_page_module_deal_usedgoods_linearlayout, DealMyListActivity.class,
				R.id.deal_my_list_pulltorefresh_listview, 2, DealDetailActivity.class);
		// The row text itself is the failure message, so a mismatch shows what the list held. The
		// pattern demands that the later-added fridge comes before the bicycle.
		assertTrue(rowTexts(used, R.id.deal_my_list_pulltorefresh_listview), rowTexts(used, R.id.deal_my_list_pulltorefresh_listview)
				.matches(".*九成新冰箱.*\\|.*旧自行车.*"));
		DealMyListActivity carpool = openList(page, R.id.my_home_page_module_deal_carpool_linearlayout, DealMyListActivity.class,
				R.id.deal_my_list_pulltorefresh_listview, 2, DealDetailActivity.class);
		// The later carpool run, 西城 to 省城, is listed first.
		assertTrue(rowTexts(carpool, R.id.deal_my_list_pulltorefresh_listview), rowTexts(carpool, R.id.deal_my_list_pulltorefresh_listview)
				.matches(".*西城.*省城.*\\|.*东城.*西城.*"));
		DealMyListActivity job = openList(page, R.id.my_home_page_module_deal_job_linearlayout, DealMyListActivity.class,
				R.id.deal_my_list_pulltorefresh_listview, 1, DealDetailActivity.class);
		assertTrue(rowTexts(job, R.id.deal_my_list_pulltorefresh_listview).contains("招聘司机"));
		DealMyListActivity house = openList(page, R.id.my_home_page_module_deal_house_linearlayout, DealMyListActivity.class,
				R.id.deal_my_list_pulltorefresh_listview, 1, DealDetailActivity.class);
		assertTrue(rowTexts(house, R.id.deal_my_list_pulltorefresh_listview).contains("两室一厅出租"));

		ForumMyListActivity topics = openList(page, R.id.my_home_page_section_number_linearlayout_forum_count, ForumMyListActivity.class,
				R.id.forum_my_list_pulltorefresh_listview, 2, ForumDetailActivity.class);
		assertTrue(rowTexts(topics, R.id.forum_my_list_pulltorefresh_listview),
				rowTexts(topics, R.id.forum_my_list_pulltorefresh_listview).matches(".*周末去爬山.*\\|.*县城哪里吃早饭.*"));
		ClubMyListActivity clubs = openList(page, R.id.my_home_page_section_number_linearlayout_club_count, ClubMyListActivity.class,
				R.id.club_my_list_pulltorefresh_listview, 2, ClubDetailActivity.class);
		assertTrue(rowTexts(clubs, R.id.club_my_list_pulltorefresh_listview),
				rowTexts(clubs, R.id.club_my_list_pulltorefresh_listview).matches(".*读书会.*\\|.*骑行俱乐部.*"));
		// The event lists reuse the club list's view id, so club_my_list_pulltorefresh_listview is
		// correct here.
		EventMyListActivity created = openList(page, R.id.my_home_page_section_number_linearlayout_event_create_count,
				EventMyListActivity.class, R.id.club_my_list_pulltorefresh_listview, 2, EventDetailActivity.class);
		assertTrue(rowTexts(created, R.id.club_my_list_pulltorefresh_listview),
				rowTexts(created, R.id.club_my_list_pulltorefresh_listview).matches(".*篮球友谊赛.*\\|.*春游踏青.*"));
		EventMyListActivity joined = openList(page, R.id.my_home_page_section_number_linearlayout_event_join_count,
				EventMyListActivity.class, R.id.club_my_list_pulltorefresh_listview, 1, EventDetailActivity.class);
		// The joined list holds only the event where the poster is a role 3 member.
		assertTrue(rowTexts(joined, R.id.club_my_list_pulltorefresh_listview).contains("读书分享会"));
		YellowPageMyListActivity phones = openList(page, R.id.my_home_page_module_yellowpage_linearlayout, YellowPageMyListActivity.class,
				R.id.yellowpage_list_pulltorefresh_listview, 2, YellowPageDetailActivity.class);
		assertTrue(rowTexts(phones, R.id.yellowpage_list_pulltorefresh_listview),
				rowTexts(phones, R.id.yellowpage_list_pulltorefresh_listview).matches(".*西城家电维修.*\\|.*东城开锁.*"));
	}

	/** A JPEG as a camera or the gallery would hand it over. */
	static byte[] photo(int color) {
		// Fills an 800x600 bitmap with one colour and compresses it as JPEG at quality 90.
		// Different colours give different byte arrays, which makes the uploaded pictures tell
		// apart.
		Bitmap bm = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** What a camera or crop app does with EXTRA_OUTPUT: writes the picture there. */
	static void writeTo(Uri uri, byte[] picture) {
		// Registers a supplier on the shadow content resolver, so each time the app opens this uri
		// it gets a new stream over the same bytes.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
	}

	/** Answers the picture intent the screen started as the system app would, and returns the next one it starts. */
	static Intent answer(Activity a, Intent request, Intent data) {
		// Feeds RESULT_OK and data back as the result of the given request. Idling the main looper
		// runs what the screen posts in response, so the following started intent is recorded
		// before it is read.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Index 0 leads to the camera intent and index 1 to the album pick, as the edit test checks.
	 */
	static void pickAvatar(WCPersonalUpdateActivity edit, int which) {
		tap(edit.findViewById(R.id.personal_update_iv_avatar));
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("设置个人头像", shadowOf(choose).getTitle().toString());
		shadowOf(choose).clickOnItem(which);
		// Idles so the intent started by the chosen item is already recorded when the caller reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Edits hobby tags, a camera avatar, sex and location, and then an album avatar, and checks
	 * both the screens and the stored user row.
	 */
	@Test
	public void editMyProfileAvatarAndHobbyTags() throws Exception {
		// The user starts with sex 1; choosing the female radio button later stores "0".
		int me = newUser("阿美", "sex", 1);
		loginAs(me);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		tap(mine.findViewById(R.id.my_home_page_section_header_visitorusers_textview_edit_personal_info));
		WCPersonalUpdateActivity edit = nextScreen(mine, WCPersonalUpdateActivity.class);
		assertEquals("点击设置爱好", text(edit, R.id.personal_update_et_user_tags));

		// hobby tags: two picked from the server's list, one new one proposed
		tap(edit.findViewById(R.id.personal_update_et_user_tags));
		Intent tagsRequest = shadowOf(edit).getNextStartedActivity();
		// The tags screen is built by hand from the captured intent, not through nextScreen, so
		// that its result can be handed back to the edit screen with receiveResult below.
		MyPersonTagActivity tags = Robolectric.buildActivity(MyPersonTagActivity.class, tagsRequest).setup().get();
		GridView grid = (GridView) tags.findViewById(R.id.my_person_tag_main_gridview);
		// Waits for the server's tag list to fill the grid with at least six cells.
		AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() >= 6);
		// Scans the whole grid for each wanted title and clicks every matching cell. Before each
		// click it idles for a second, as clickRow does before its clicks.
		for (String title : new String[] { "美食", "读书" }) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				View cell = grid.getAdapter().getView(i, null, grid);
				if (title.equals(text(cell, R.id.gridview_my_person_tag_textview_title))) {
					AppTestSupport.idleOneSecond();
					grid.performItemClick(cell, i, i);
				}
			}
		}
		tap(tags.findViewById(R.id.my_person_tag_bottom_addbutton_relativelayout));
		AlertDialog propose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		find(propose.getWindow().getDecorView(), EditText.class).setText("钓鱼");
		propose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A proposed tag is stored on the server but cannot be picked yet, so the saved tags stay
		// the two picked ones.
		AppTestSupport.waitUntil(() -> "提交成功，审核通过后即可选择该标签".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(AppTestSupport.server().rows("tag").stream().anyMatch(t -> "钓鱼".equals(t.get("title"))));
		tap(tags.findViewById(R.id.nav_title_btn_right));
		AppTestSupport.waitUntil(tags::isFinishing);
		// Passes the tags screen's result code and intent to the edit screen, as the system would
		// when the tags screen finishes.
		shadowOf(edit).receiveResult(tagsRequest, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
		assertEquals("【爱好】美食, 读书", text(edit, R.id.personal_update_et_user_tags));
		// The stored tags are the picked titles joined by ';', while the edit field shows them
		// with "【爱好】" and ", ".
		assertEquals("美食;读书", user(me).get("tags"));

		// avatar from the camera, cropped, uploaded
		pickAvatar(edit, 0);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names where the shot must be written, and writeTo puts the red picture
		// there.
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeTo(shot, photo(Color.RED));
		// The camera answers with no data intent, so the app reads the shot from EXTRA_OUTPUT. It
		// then starts a crop whose input is that same uri.
		Intent crop = answer(edit, camera, null);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(shot, crop.getData());
		// The crop's own output uri gets a different picture, the blue one, which the app then
		// uploads.
		writeTo(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), photo(Color.BLUE));
		answer(edit, crop, null);
		AppTestSupport.waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

		((RadioGroup) edit.findViewById(R.id.personal_update_radiogroup_sex)).check(R.id.personal_update_radiobtn_sex_female);
		((EditText) edit.findViewById(R.id.personal_update_et_user_custom_location)).setText("西城县");
		// Saving finishes the edit screen and writes sex, location and the uploaded avatar to the
		// user row.
		tap(edit.findViewById(R.id.nav_title_btn_right));
		AppTestSupport.waitUntil(edit::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> stored = user(me);
		// String.valueOf makes the check hold whether the server stores sex as a number or as a
		// string.
		assertEquals("0", String.valueOf(stored.get("sex")));
		assertEquals("西城县", stored.get("customLocation"));
		String cameraAvatar = (String) stored.get("avatar");
		// Avatar urls live under the server's base url at "p/ua/a_". The full value is kept to
		// compare with the album avatar later.
		assertTrue(cameraAvatar, cameraAvatar.startsWith(AppTestSupport.server().getBaseUrl() + "p/ua/a_"));
		// The page that was already open shows the new location without being reopened.
		assertEquals("地区: 西城县", text(mine, R.id.my_home_page_section_header_textview_location));

		// a second avatar, picked from the album
		tap(mine.findViewById(R.id.my_home_page_section_header_visitorusers_textview_edit_personal_info));
		WCPersonalUpdateActivity again = nextScreen(mine, WCPersonalUpdateActivity.class);
		// A second edit screen loads the saved location, so the first save reached the server.
		assertEquals("西城县", text(again, R.id.personal_update_et_user_custom_location));
		pickAvatar(again, 1);
		Intent album = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// The album pick answers with a content uri of its own choosing, and writeTo makes it
		// readable.
		Uri picked = Uri.parse("content://media/external/images/media/42");
		writeTo(picked, photo(Color.GREEN));
		// Unlike the camera, the album answer carries the picked uri as data, and the crop request
		// takes that uri as its input.
		Intent crop2 = answer(again, album, new Intent().setData(picked));
		assertEquals(picked, crop2.getData());
		writeTo(crop2.getParcelableExtra(MediaStore.EXTRA_OUTPUT), photo(Color.GREEN));
		answer(again, crop2, null);
		AppTestSupport.waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		tap(again.findViewById(R.id.nav_title_btn_right));
		AppTestSupport.waitUntil(again::isFinishing);
		String albumAvatar = (String) user(me).get("avatar");
		// A second upload must produce a different avatar url from the camera one, under the same
		// prefix.
		assertTrue(albumAvatar, albumAvatar.startsWith(AppTestSupport.server().getBaseUrl() + "p/ua/a_") && !albumAvatar.equals(cameraAvatar));
	}

	/**
	 * A location over the length limit must be refused before anything is sent.
	 */
	@Test
	public void profileLocationLongerThanTenIsRefused() throws Exception {
		int me = newUser("阿长");
		loginAs(me);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		tap(mine.findViewById(R.id.my_home_page_section_header_visitorusers_textview_edit_personal_info));
		WCPersonalUpdateActivity edit = nextScreen(mine, WCPersonalUpdateActivity.class);
		((EditText) edit.findViewById(R.id.personal_update_et_user_custom_location)).setText("本省东城县人民路一号大院");
		// The entered location "本省东城县人民路一号大院" is 12 characters, over the 10 the toast names, so
		// saving is refused synchronously.
		tap(edit.findViewById(R.id.nav_title_btn_right));
		assertEquals("最多10个字", ShadowToast.getTextOfLatestToast());
		assertTrue(!edit.isFinishing());
		// newUser never sets customLocation, so a null here shows that nothing was written.
		assertEquals(null, user(me).get("customLocation"));
	}

	static Map<String, Object> user(int id) throws Exception {
		// Matches on the server's idd column. findFirst().get() throws NoSuchElementException when
		// no user has that id.
		return AppTestSupport.server().rows("user").stream().filter(u -> ((Number) u.get("idd")).intValue() == id).findFirst().get();
	}

	/**
	 * 23 visitors fill one page of 20 and a second page of 3.
	 */
	@Test
	public void visitorsListLoadsItsSecondPage() throws Exception {
		int me = newUser("人气王");
		// Each visitor is a new user, so visitor names 访客1 to 访客23 follow the order in which they
		// were added.
		for (int i = 1; i <= 23; i++) addRow("visitor", "userId", newUser("访客" + i), "objectId", me);
		loginAs(me);
		MyVisitorsActivity visitors = myVisitors(myHomePage(AppTestSupport.startMainTab()), 20);
		ListView list = ((PullToRefreshListView) visitors.findViewById(VISITORS))
				.getRefreshableView();
		// Selecting the last adapter position scrolls to the list's end. The 100 ms idle lets the
		// scroll handling ask for the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AppTestSupport.waitUntil(() -> rowCount(visitors, VISITORS) == 23);
		// Newest first: visitor 23 leads and visitor 1 ends the list after both pages are merged.
		assertTrue(rows(visitors, VISITORS, USER_NAME).startsWith("访客23|访客22|"));
		assertTrue(rows(visitors, VISITORS, USER_NAME).endsWith("|访客2|访客1"));
	}

	@Test
	public void hobbyTagsStopAtTheMostAllowed() throws Exception {
		// Adds each of the three tags only when no tag row has that title yet, so the grid can
		// reach nine cells without duplicate titles.
		for (String t : new String[] { "钓鱼", "书法", "下棋" }) {
			if (AppTestSupport.server().rows("tag").stream().noneMatch(r -> t.equals(r.get("title")))) addRow("tag", "title", t);
		}
		int me = newUser("爱好多");
		loginAs(me);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		tap(mine.findViewById(R.id.my_home_page_section_header_visitorusers_textview_edit_personal_info));
		WCPersonalUpdateActivity edit = nextScreen(mine, WCPersonalUpdateActivity.class);
		tap(edit.findViewById(R.id.personal_update_et_user_tags));
		MyPersonTagActivity tags = nextScreen(edit, MyPersonTagActivity.class);
		GridView grid = (GridView) tags.findViewById(R.id.my_person_tag_main_gridview);
		AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() >= 9);
		// Clicks the first nine cells in turn, with a one-second idle before each. The ninth is
		// refused.
		for (int i = 0; i < 9; i++) {
			AppTestSupport.idleOneSecond();
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		}
		// The refusal shows as this toast while the tags screen stays open.
		assertEquals("最多选8项", ShadowToast.getTextOfLatestToast());
		tap(tags.findViewById(R.id.nav_title_btn_right));
		AppTestSupport.waitUntil(tags::isFinishing);
		// The stored tagIds are ids joined by ',', so eight picks like "a,b,c,d,e,f,g,h" split
		// into 8 pieces.
		assertEquals(8, String.valueOf(user(me).get("tagIds")).split(",").length);
	}

	static View sheetButton(Activity a, String title) {
		// Idles first so the sheet opened by the preceding click is laid out, then searches only
		// the activity's own window for a view with exactly this text.
		shadowOf(Looper.getMainLooper()).idle();
		View v = MyTabTest.findText(a.getWindow().getDecorView(), title);
		// Fails the test with the button's text instead of returning null to the caller.
		if (v == null) throw new AssertionError("no button " + title);
		return v;
	}
}

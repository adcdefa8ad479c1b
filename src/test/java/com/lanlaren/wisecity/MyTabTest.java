/*
 * Drives the app's "my" tab under Robolectric: the account summary and check-in, points history,
 * chat lists for one-to-one and group chats, identity verification with two ID photos, delivery
 * addresses, and replies to the user's posts. It also holds the helpers MySocialTest imports:
 * newUser seeds a user row on the test server, loginAs goes through the real login and waits for
 * the chat client to connect, and myTab and myHomePage reach the tab and the home page. The list
 * helpers rows, rowCount and clickRow, and the view search helpers find and findText, complete the
 * set. Tests build screens started for a result by hand from the captured intent and hand each
 * result back with receiveResult. They poll with waitUntil wherever the app loads asynchronously.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.addRow;
import static com.lanlaren.wisecity.AppTestSupport.nextScreen;
import static com.lanlaren.wisecity.AppTestSupport.tap;
import static com.lanlaren.wisecity.AppTestSupport.text;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.GlobalUtils;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The "my" tab: account summary, check-in and points, chats, identity, addresses, replies to me. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyTabTest {

	/**
	 * JUnit applies this rule from AppTestSupport around each test method.
	 */
	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/**
	 * A shared counter for phone numbers, seeded from nanoTime modulo 1,000,000, so that different
	 * runs and users start at different numbers.
	 */
	private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

	/** Each test is a new start of the app. */
	@Before
	public void freshStart() throws Exception {
		// Puts AppTestSupport back at its start before every test.
		AppTestSupport.freshStart();
	}

	/** A user of the test's own, stored on the stand-in server; returns its id. */
	static int newUser(String name, Object... more) throws Exception {
		// Sets defaults for every column a login needs, then applies the extra pairs. The extras
		// must come as String key and value in alternation: an odd count throws
		// ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
		Map<String, Object> u = new HashMap<>();
		// Adds 1 to the counter and keeps the last eight digits, zero-padded, after "137". With
		// the counter at 123456, the next phone is "13700123457".
		u.put("phone", "137" + String.format("%08d", PHONES.incrementAndGet() % 100000000));
		// loginAs reads this password back from the server row, so each user logs in with "pw"
		// plus their name.
		u.put("password", "pw" + name);
		u.put("username", name);
		u.put("avatar", "");
		u.put("sex", 1);
		u.put("valid", 1);
		u.put("verifyPhone", 1);
		u.put("score", 0);
		u.put("chatEnable", 1);
		// Extras are applied after the defaults, so a pair like "score", 40 replaces the default
		// score of 0.
		for (int i = 0; i < more.length; i += 2) u.put((String) more[i], more[i + 1]);
		// The returned value is the id the server assigns, which the tests then use as userId and
		// objectId in other rows.
		return AppTestSupport.server().add("user", u);
	}

	/**
	 * Logs in as the stored user with this id through the app's login screen, and waits until the
	 * login's chat connection (token fetched from the server) is made for this user.
	 */
	static void loginAs(int userId) throws Exception {
		// Drops the current login first, so an earlier test user's session does not satisfy the
		// wait below.
		AccountTest.forgetUser();
		for (Map<String, Object> u : AppTestSupport.server().rows("user")) {
			// If no row has this id, the loop ends and the method returns without logging anyone
			// in and without failing.
			if (((Number) u.get("idd")).intValue() == userId) {
				AppTestSupport.login((String) u.get("phone"), (String) u.get("password"));
				// The chat user id is "wcus" followed by the app user id, so the wait ends only
				// once the chat connection belongs to this user.
				AppTestSupport.waitUntil(() -> ("wcus" + userId).equals(RongIMClient.getInstance().getCurrentUserId()));
				return;
			}
		}
	}

	/** The start, then the "my" tab's view. */
	static View myTab(ActivityController<MainTabActivity> main) {
		// Tab index 3 is the "my" tab. Idling lets the view pager attach its fragment before the
		// lookup.
		main.get().findViewById(R.id.main_tab_imagetag_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the page
		// index, which is how page 3's fragment is found.
		return main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":3").getView();
	}

	/** The screen an implicit Intent of the app (the chat kit's rong:// links) opens, as the manifest routes it. */
	static <T extends Activity> T followView(Activity from, Class<T> cls) {
		// Resolves the implicit intent through the package manager, so the assertion checks the
		// manifest's routing before the target screen is built and set up with that intent.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0).activityInfo.name);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The first view of this class under root. */
	static <V extends View> V find(View root, Class<V> cls) {
		// Searches in pre-order, root first and then children left to right, and returns null when
		// nothing matches.
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), cls);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** The first text view under root showing exactly this text. */
	static TextView findText(View root, String title) {
		// Compares the whole shown text exactly, so a partial match or extra whitespace is not
		// found.
		if (root instanceof TextView && title.equals(((TextView) root).getText().toString())) return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView v = findText(((ViewGroup) root).getChildAt(i), title);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** My home page from the my tab's user row, once loaded. */
	static MyHomePageActivity myHomePage(ActivityController<MainTabActivity> main) throws Exception {
		// The user row of the my tab opens the logged-in user's own home page.
		tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_userinfo));
		return loaded(nextScreen(main.get(), MyHomePageActivity.class));
	}

	static MyHomePageActivity loaded(MyHomePageActivity page) throws Exception {
		// The page's scroll view turning VISIBLE is the sign that its data has loaded.
		AppTestSupport.waitUntil(() -> page.findViewById(R.id.my_home_page_main_scrollview).getVisibility() == View.VISIBLE);
		return page;
	}

	/**
	 * User "from" (following "to") logs in, goes my tab, own home page, following list, the other's
	 * home page, chat, and sends the text in the conversation screen.
	 */
	static void chatFromHomePage(int from, int to, String toName, String message) throws Exception {
		// The follow row is added first so the following list holds exactly one row, the
		// recipient, to click.
		AppTestSupport.addRow("follow", "userId", from, "objectId", to);
		loginAs(from);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		tap(mine.findViewById(R.id.my_home_page_section_number_linearlayout_following_count));
		UserFollowsActivity follows = nextScreen(mine, UserFollowsActivity.class);
		// A single followed user means waiting for one data row.
		AppTestSupport.waitUntil(() -> rowCount(follows, R.id.my_visitors_pulltorefresh_listview) == 1);
		clickRow(follows, R.id.my_visitors_pulltorefresh_listview, 1);
		MyHomePageActivity other = loaded(nextScreen(follows, MyHomePageActivity.class));
		assertEquals(toName, text(other, R.id.nav_title_title_text));
		tap(other.findViewById(R.id.my_home_page_section_common_tags_textview_chat));
		ConversationActivity chat = followView(other, ConversationActivity.class);
		assertEquals(toName, text(chat, R.id.nav_title_title_text));
		// The conversation fragment's first EditText and first Button, found depth first, are the
		// input box and the send button.
		View talk = chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView();
		find(talk, EditText.class).setText(message);
		find(talk, Button.class).performClick();
		// Idles so the send reaches the chat client before the screen is finished.
		shadowOf(Looper.getMainLooper()).idle();
		// Finishing the chat screen leaves the screens below it as they were for the next login.
		chat.finish();
	}

	static void clickRow(Activity a, int listId, int position) {
		// Positions count the header as 0, so position 1 is the first data row, and the row id
		// comes from the adapter.
		ListView list = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		// Idles a second of looper time before the click, as every list click in these tests does.
		AppTestSupport.idleOneSecond();
		// The row view is built fresh from the adapter and passed to performItemClick, so the item
		// click listener runs as for a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		// Idles so any screen the click starts is recorded for getNextStartedActivity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of one view id in each shown data row of a pull-to-refresh list (header row skipped). */
	static String rows(Activity a, int listId, int textId) {
		ListView list = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows are dropped by a null adapter item, not by position. Unlike rowTexts in
			// MySocialTest, this also drops any data row whose item is null.
			if (item == null) continue;
			View row = list.getAdapter().getView(i, null, list);
			if (sb.length() > 0) sb.append('|');
			sb.append(text(row, textId));
		}
		return sb.toString();
	}

	static int rowCount(Activity a, int listId) {
		ListView list = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		// With one header, two data rows and no footer, the count is 3 - 1 - 0 = 2. A load-more
		// footer therefore never counts as a row.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Checks the logged-in tab's score line, a daily check-in, and the points history it creates.
	 */
	@Test
	public void accountSummaryCheckInAndPointsHistory() throws Exception {
		// The score starts at 40, so the score line reads "40/" plus the next level's score as
		// computed by GlobalUtils.
		int me = newUser("签到用户", "score", 40);
		loginAs(me);
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View tab = myTab(main);
		assertEquals("签到用户", text(tab, R.id.main_tab_my_textview_username));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.main_tab_my_linearlayout_logonuser_module).getVisibility());
		assertEquals("40/" + GlobalUtils.getScoreForNextLevelWithScore(40),
				text(tab, R.id.main_tab_my_textview_user_score));

		Button checkIn = (Button) tab.findViewById(R.id.main_tab_my_btn_checkin);
		assertEquals("立即签到", checkIn.getText().toString());
		tap(checkIn);
		// The button turns disabled once the check-in has been answered, which is the point to
		// read the dialog and texts.
		AppTestSupport.waitUntil(() -> !checkIn.isEnabled());
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A check-in adds 5 points, so the score line moves to 45 with the next level recomputed
		// for 45.
		assertEquals("签到成功 +5", shadowOf(done).getTitle().toString());
		assertEquals("连续签1天", checkIn.getText().toString());
		assertEquals("45/" + GlobalUtils.getScoreForNextLevelWithScore(45),
				text(tab, R.id.main_tab_my_textview_user_score));

		// This score row is added after the check-in, so the history shows it above the check-in:
		// newest first.
		AppTestSupport.addRow("score", "userId", me, "score", -10, "title", "兑换礼品");
		tap(tab.findViewById(R.id.main_tab_my_relativelayout_userscore));
		MyScoreDetailActivity history = nextScreen(main.get(), MyScoreDetailActivity.class);
		AppTestSupport.waitUntil(() -> rowCount(history, R.id.my_score_detail_pulltorefresh_listview) == 2);
		assertEquals("兑换礼品|每日签到", rows(history, R.id.my_score_detail_pulltorefresh_listview, R.id.listview_my_score_detail_textview_title));
		// Scores are shown signed: "-10" for the spending and "+5" for the check-in.
		assertEquals("-10|+5", rows(history, R.id.my_score_detail_pulltorefresh_listview, R.id.listview_my_score_detail_textview_score));
	}

	/**
	 * Two users write to the same recipient, who then opens the chat list and one conversation.
	 */
	@Test
	public void chatsListNamesEachConversationAndOpensIt() throws Exception {
		int me = newUser("小红");
		int ming = newUser("小明");
		int gang = newUser("小刚");
		// Each call logs in as the sender, so the chats exist before the recipient's own login
		// below.
		chatFromHomePage(ming, me, "小红", "你好，我是小明");
		chatFromHomePage(gang, me, "小红", "周末一起打球吗");

		loginAs(me);
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_wodegoudaxiaoxi));
		ConversationListActivity chats = followView(main.get(), ConversationListActivity.class);
		ListView list = find(chats.findViewById(android.R.id.content), ListView.class);
		// The wait needs both rows and the earlier sender in the second row, since the row order
		// and the row texts both fill in asynchronously.
		AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 2
				&& ((TextView) list.getAdapter().getView(1, null, list)).getText().toString().startsWith("小明"));
		// Each conversation row is a single TextView holding the peer's name, a newline and the
		// last message. The later sender's chat is listed first.
		assertEquals("小刚\n周末一起打球吗", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("小明\n你好，我是小明", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

		// Position 1 here is the second conversation. This list has no header, so positions match
		// rows directly.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ConversationActivity chat = followView(chats, ConversationActivity.class);
		assertEquals("小明", text(chat, R.id.nav_title_title_text));
		// the sender's name in the conversation leads to his home page too
		ListView said = find(chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView(), ListView.class);
		View line = said.getAdapter().getView(0, null, said);
		// The first message line starts with the sender's name followed by ": ".
		assertEquals("小明: ", find(line, TextView.class).getText().toString());
		find(line, TextView.class).performClick();
		Intent portrait = shadowOf(chat).getNextStartedActivity();
		assertEquals(MyHomePageActivity.class.getName(), portrait.getComponent().getClassName());
		// Tapping the sender's name starts the home page with the sender's id in the "userId"
		// extra.
		assertEquals(ming, portrait.getIntExtra("userId", 0));
		Button home = (Button) chat.findViewById(R.id.nav_title_btn_right);
		// The one-to-one chat's right title button leads to the peer's home page.
		assertEquals("TA的主页", home.getText().toString());
		tap(home);
		MyHomePageActivity his = loaded(nextScreen(chat, MyHomePageActivity.class));
		assertEquals("小明", text(his, R.id.nav_title_title_text));
	}

	/** The camera's part: writes the photo file for the media row it was handed. */
	static void cameraShot(Intent capture, int color) throws Exception {
		// The capture intent names the media row that the camera must fill.
		Uri row = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// nanoTime makes the cache file name differ for each shot, so the two ID photos do not
		// overwrite one another.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM_" + System.nanoTime() + ".jpg");
		Bitmap bm = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Maps the media row uri to the written file in AppTestSupport's media store table. The
		// test using this calls AppTestSupport.mediaStore() before any shot.
		AppTestSupport.MediaStoreRows.FILES.put(row, file.getAbsolutePath());
	}

	/** 手机开店, then the create-shop button of a user not yet verified: the identity screen. */
	static WCUserIdentifyActivity identityScreen(ActivityController<MainTabActivity> main) throws Exception {
		tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_shoujikaidian));
		ShopMyActivity shops = nextScreen(main.get(), ShopMyActivity.class);
		// The bottom bar turns visible once the shop list has loaded, and only then is the create
		// button tapped.
		AppTestSupport.waitUntil(() -> shops.findViewById(R.id.shop_my_relativelayout_bottom).getVisibility() == View.VISIBLE);
		tap(shops.findViewById(R.id.shop_my_btn_do_create_shop));
		assertEquals("\u8bf7\u5148\u9a8c\u8bc1\u8eab\u4efd", ShadowToast.getTextOfLatestToast());
		WCUserIdentifyActivity identify = nextScreen(shops, WCUserIdentifyActivity.class);
		// The name field turning visible shows that the identity screen has loaded its state.
		AppTestSupport.waitUntil(() -> identify.findViewById(R.id.user_identify_et_name).getVisibility() == View.VISIBLE);
		return identify;
	}

	@Test
	public void verifyMyIdentityWithBothIdPhotos() throws Exception {
		// Prepares AppTestSupport's media store before any camera shot is written.
		AppTestSupport.mediaStore();
		int me = newUser("待认证");
		loginAs(me);
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		WCUserIdentifyActivity identify = identityScreen(main);
		View ok = identify.findViewById(R.id.nav_title_btn_right);
		assertEquals(View.VISIBLE, ok.getVisibility());

		// the checks before anything is sent
		tap(ok);
		assertEquals("\u8bf7\u8f93\u5165\u771f\u5b9e\u59d3\u540d", ShadowToast.getTextOfLatestToast());
		((EditText) identify.findViewById(R.id.user_identify_et_name)).setText("李小四");
		((EditText) identify.findViewById(R.id.user_identify_et_code)).setText("33010019900101");
		// The 14-digit code "33010019900101" is refused, while the 18-digit "330100199001011234"
		// passes to the next check.
		tap(ok);
		assertEquals("\u8bf7\u8f93\u5165\u8eab\u4efd\u8bc1\u53f7\u7801", ShadowToast.getTextOfLatestToast());
		((EditText) identify.findViewById(R.id.user_identify_et_code)).setText("330100199001011234");
		tap(ok);
		assertEquals("\u8bf7\u62cd\u6444\u672c\u4eba\u534a\u8eab\u7167", ShadowToast.getTextOfLatestToast());

		int[] cards = { R.id.user_identify_iv_identityCard_1, R.id.user_identify_iv_identityCard_2 };
		for (int i = 0; i < 2; i++) {
			// Clears old toasts, so the wait below sees this card's upload toast and not the
			// previous card's.
			ShadowToast.reset();
			tap(identify.findViewById(cards[i]));
			Intent capture = shadowOf(identify).getNextStartedActivity();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
			// Different colours per card give the two uploads different picture bytes.
			cameraShot(capture, i == 0 ? Color.CYAN : Color.MAGENTA);
			// The result carries no data, so the app reads the picture from the media row named in
			// the capture intent.
			shadowOf(identify).receiveResult(capture, Activity.RESULT_OK, null);
			AppTestSupport.waitUntil(() -> "\u4e0a\u4f20\u6210\u529f".equals(ShadowToast.getTextOfLatestToast()));
		}
		tap(ok);
		// Waits for the dialog with this message after the submit. Its negative button closes the
		// screen, as the isFinishing check confirms.
		AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null
				&& "\u8bf7\u7b49\u5f85\u5ba1\u6838".equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(identify.isFinishing());
		// The submitted request is found by userId. findFirst().get() fails the test if nothing
		// was sent.
		Map<String, Object> sent = AppTestSupport.server().rows("userIdentify").stream()
				.filter(r -> ((Number) r.get("userId")).intValue() == me).findFirst().get();
		assertEquals("李小四", sent.get("realname"));
		assertEquals("330100199001011234", sent.get("identityCode"));
		String base = AppTestSupport.server().getBaseUrl();
		// Each card is uploaded under its own prefix below the server's base url.
		assertTrue(String.valueOf(sent.get("identityCard1")).startsWith(base + "p/ui/iCard1_"));
		assertTrue(String.valueOf(sent.get("identityCard2")).startsWith(base + "p/ui/iCard2_"));

		// waiting for review, then passed by the operator
		WCUserIdentifyActivity waiting = identityScreen(main);
		assertEquals("\u7b49\u5f85\u5ba1\u6838", text(waiting, R.id.nav_title_title_text));
		assertEquals("李小四", text(waiting, R.id.user_identify_et_name));
		int request = ((Number) sent.get("idd")).intValue();
		// The request's status is changed straight on the server, to 2 and then to 1, and the
		// screen is reopened each time to see how it reacts.
		AppTestSupport.server().set("userIdentify", request, "status", 2);
		identityScreen(main);
		assertEquals("\u5ba1\u6838\u88ab\u62d2\u7edd", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		AppTestSupport.server().set("userIdentify", request, "status", 1);
		WCUserIdentifyActivity passed = identityScreen(main);
		assertEquals("\u8ba4\u8bc1\u901a\u8fc7", text(passed, R.id.nav_title_title_text));
		assertEquals("330100199001011234", text(passed, R.id.user_identify_et_code));
		// After the passed state is loaded, the cached user itself reports a passed identity.
		assertTrue(WCUser.user().hasPassedIdentity());
	}

	/** The address list from the my tab. */
	static MyAddressListActivity addresses(ActivityController<MainTabActivity> main, int count) throws Exception {
		tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_shouhuodizhi));
		MyAddressListActivity list = nextScreen(main.get(), MyAddressListActivity.class);
		// Waits for exactly count rows, so the list for a new user needs 0.
		AppTestSupport.waitUntil(() -> rowCount(list, ADDRESSES) == count);
		return list;
	}

	/**
	 * Shared list id of the address list screen, used by every address helper and test.
	 */
	static final int ADDRESSES = R.id.my_address_list_pulltorefresh_listview;

	/** Fills the form, picks the place on the map (the list of places near the located point), saves. */
	static void fillAndSave(MyAddressListActivity list, MyAddressCreateActivity form, Intent request, String name, String phone,
			String detail, int place) throws Exception {
		((EditText) form.findViewById(R.id.my_address_create_et_user_name)).setText(name);
		((EditText) form.findViewById(R.id.my_address_create_et_user_phone)).setText(phone);
		((EditText) form.findViewById(R.id.my_address_create_et_address)).setText(detail);
		// The location field starts the map picker for a result. The picker is built by hand from
		// that intent so its result can be handed back.
		tap(form.findViewById(R.id.my_address_create_et_location_address));
		Intent pick = shadowOf(form).getNextStartedActivity();
		WCMapLatLongSelectActivity map = Robolectric.buildActivity(WCMapLatLongSelectActivity.class, pick).setup().get();
		ListView near = (ListView) map.findViewById(R.id.map_latlong_select_listview_current_locations);
		// Waits for the picker to list exactly the two places given in the wisecity.poi property.
		// This list has no header, so place is both the position and the id.
		AppTestSupport.waitUntil(() -> near.getVisibility() == View.VISIBLE && near.getAdapter().getCount() == 2);
		near.performItemClick(near.getAdapter().getView(place, null, near), place, place);
		// Picking a place finishes the picker at once, leaving its result code and intent to
		// forward.
		assertTrue(map.isFinishing());
		shadowOf(form).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		// Saving asks for confirmation first, and its positive button performs the save.
		tap(form.findViewById(R.id.my_address_create_btn_do));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(form::isFinishing);
		// Forwards the form's result to the list screen, which makes the list load the new row.
		shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	@Test
	public void addEditDeleteAndDefaultMyAddresses() throws Exception {
		// The app's location and nearby places come from these system properties. Each place in
		// wisecity.poi is name|address|lat|lng, and places are separated by ';'.
		System.setProperty("wisecity.location.lat", "30.25");
		System.setProperty("wisecity.location.lng", "120.16");
		System.setProperty("wisecity.poi", "人民广场|东城县人民路1号|30.251|120.161;东城中学|东城县学府路2号|30.255|120.165");
		// The finally block clears the three properties even when an assertion fails, so later
		// tests do not see them.
		try {
			int me = newUser("收货人");
			loginAs(me);
			ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
			MyAddressListActivity list = addresses(main, 0);
			// Creates two addresses, the first after exercising the form's checks. Address i picks
			// place i, so the first gets 人民广场 and the second gets 东城中学.
			for (int i = 0; i < 2; i++) {
				tap(list.findViewById(R.id.my_address_list_btn_do_create_address));
				Intent create = shadowOf(list).getNextStartedActivity();
				MyAddressCreateActivity form = Robolectric.buildActivity(MyAddressCreateActivity.class, create).setup().get();
				if (i == 0) {
					// the checks before saving
					tap(form.findViewById(R.id.my_address_create_btn_do));
					assertEquals("请填写收货人姓名", ShadowToast.getTextOfLatestToast());
					((EditText) form.findViewById(R.id.my_address_create_et_user_name)).setText("张三");
					((EditText) form.findViewById(R.id.my_address_create_et_user_phone)).setText("2380000111");
					// "2380000111" is refused, while the numbers saved below are 11 digits
					// starting with "1".
					tap(form.findViewById(R.id.my_address_create_btn_do));
					assertEquals("收货人手机号有误", ShadowToast.getTextOfLatestToast());
				}
				fillAndSave(list, form, create, i == 0 ? "张三" : "李四", i == 0 ? "13800000111" : "13900000222",
						i == 0 ? "3号楼201" : "教工宿舍5栋", i);
				// A final copy of the expected count for the lambda in the wait.
				int saved = i + 1;
				AppTestSupport.waitUntil(() -> rowCount(list, ADDRESSES) == saved);
			}
			// Newest first. Each row shows the detail text followed by the place name and address
			// in brackets.
			assertEquals("教工宿舍5栋 [东城中学 东城县学府路2号]|3号楼201 [人民广场 东城县人民路1号]",
					rows(list, ADDRESSES, R.id.listview_my_address_list_item_textview_address));
			// Server rows come in insertion order: the first stored row has 人民广场's latitude and
			// the second has 东城中学's longitude.
			List<Map<String, Object>> stored = mine("address", me);
			assertEquals("30.251", String.valueOf(stored.get(0).get("latitude")));
			assertEquals("120.165", String.valueOf(stored.get(1).get("longitude")));

			// edit the second address (row 2: 张三)
			ListView rowsView = ((PullToRefreshListView) list.findViewById(ADDRESSES)).getRefreshableView();
			// Adapter position 2 is the second data row, the older address of 张三, and its edit
			// link is clicked in place.
			rowsView.getAdapter().getView(2, null, rowsView).findViewById(R.id.listview_my_address_list_item_linearlayout_edit).performClick();
			Intent edit = shadowOf(list).getNextStartedActivity();
			MyAddressCreateActivity form = Robolectric.buildActivity(MyAddressCreateActivity.class, edit).setup().get();
			// The edit form opens filled from the stored row.
			assertEquals("张三", ((EditText) form.findViewById(R.id.my_address_create_et_user_name)).getText().toString());
			((EditText) form.findViewById(R.id.my_address_create_et_address)).setText("3号楼302");
			tap(form.findViewById(R.id.my_address_create_btn_do));
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestSupport.waitUntil(form::isFinishing);
			assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
			// As with creation, the form's result goes back to the list so it shows the changed
			// detail.
			shadowOf(list).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
			AppTestSupport.waitUntil(() -> rows(list, ADDRESSES, R.id.listview_my_address_list_item_textview_address).contains("3号楼302"));

			// make 李四 the default, then delete 张三
			rowsView.getAdapter().getView(1, null, rowsView).findViewById(R.id.listview_my_address_list_item_linearlayout_isdefault).performClick();
			// The default link of position 1, the row of 李四, was clicked on the line above. The
			// toast is awaited before the server row is checked.
			AppTestSupport.waitUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("1", String.valueOf(mine("address", me).stream().filter(a -> "李四".equals(a.get("username"))).findFirst().get().get("isDefault")));
			// Position 2 is still 张三's row. Deleting asks for confirmation first.
			rowsView.getAdapter().getView(2, null, rowsView).findViewById(R.id.listview_my_address_list_item_linearlayout_delete).performClick();
			AlertDialog sure = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("真的要删除该收货地址吗？", shadowOf(sure).getTitle().toString());
			sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestSupport.waitUntil(() -> rowCount(list, ADDRESSES) == 1);
			assertEquals("李四", rows(list, ADDRESSES, R.id.listview_my_address_list_item_textview_name));
			// The row is deleted on the server too, leaving one address for this user.
			assertEquals(1, mine("address", me).size());
		} finally {
			System.clearProperty("wisecity.location.lat");
			System.clearProperty("wisecity.location.lng");
			System.clearProperty("wisecity.poi");
		}
	}

	@Test
	public void myAddressListLoadsItsSecondPage() throws Exception {
		int me = newUser("地址多");
		// 23 addresses for one user, so the first page of 20 is followed by a second page of 3.
		for (int i = 1; i <= 23; i++) addRow("address", "userId", me, "username", "收货人" + i, "phone", "13800000111", "address", i + "号楼");
		loginAs(me);
		MyAddressListActivity list = addresses(AppTestSupport.startMainTab(), 20);
		ListView rowsView = ((PullToRefreshListView) list.findViewById(ADDRESSES)).getRefreshableView();
		// Selecting the last position scrolls to the end. The 100 ms idle lets the list ask for
		// the next page.
		rowsView.setSelection(rowsView.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AppTestSupport.waitUntil(() -> rowCount(list, ADDRESSES) == 23);
		// Newest first across both pages, so the first two added end the list.
		assertTrue(rows(list, ADDRESSES, R.id.listview_my_address_list_item_textview_name).endsWith("|收货人2|收货人1"));
	}

	static List<Map<String, Object>> mine(String table, int me) throws Exception {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : AppTestSupport.server().rows(table)) {
			// Compares as strings, so a userId stored as a number or as text both match. The
			// server's row order is kept.
			if (String.valueOf(me).equals(String.valueOf(r.get("userId")))) out.add(r);
		}
		return out;
	}

	/**
	 * Two replies to the user's posts each open the screen for their own module.
	 */
	@Test
	public void repliesToMeOpenTheirThread() throws Exception {
		int me = newUser("楼主");
		int other = newUser("热心人");
		int deal = addRow("deal", "userId", me, "dealKind", 5, "status", 1,
				"startPlace", "东城", "endPlace", "西城", "startTime", "2026-12-20 08:00:00");
		int topic = addRow("forum", "userId", me, "type", 1, "forumMainId", 0, "title", "求推荐早餐",
				"categoryId", 1, "updateTime", "2026-12-01 07:00:00");
		// The comment on the deal uses moduleId 4 and the one on the forum topic uses moduleId 8,
		// with authorId pointing at the post's owner.
		addRow("comment", "userId", other, "moduleId", 4, "objectId", deal, "authorId", me,
				"content", "还有座位吗");
		addRow("comment", "userId", other, "moduleId", 8, "objectId", topic, "authorId", me,
				"replyToUserId", me, "content", "东门的包子好吃");
		loginAs(me);
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_liuyanban));
		WCCommentMyReplyActivity replies = nextScreen(main.get(), WCCommentMyReplyActivity.class);
		int list = R.id.comment_my_reply_pulltorefresh_listview;
		AppTestSupport.waitUntil(() -> rowCount(replies, list) == 2);
		// The reply added later, on the topic, is row 1.
		assertEquals("东门的包子好吃|还有座位吗", rows(replies, list, R.id.comment_my_reply_item_textview_content));
		assertEquals("热心人|热心人", rows(replies, list, R.id.comment_my_reply_item_textview_user_name));

		clickRow(replies, list, 1);
		Intent thread = shadowOf(replies).getNextStartedActivity();
		assertEquals(ForumDetailActivity.class.getName(), thread.getComponent().getClassName());
		// The topic reply opens the forum thread with the topic's id in "mainForumItemIdd".
		assertEquals(topic, thread.getIntExtra("mainForumItemIdd", 0));
		clickRow(replies, list, 2);
		Intent comments = shadowOf(replies).getNextStartedActivity();
		assertEquals(WCCommentListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(4, comments.getIntExtra("moduleId", 0));
		assertEquals(deal, comments.getIntExtra("objectId", 0));
		// The deal reply opens the comment list carrying moduleId 4, the deal's id and the owner's
		// id.
		assertEquals(me, comments.getIntExtra("authorUserId", 0));
	}

	/** Opens the group chat of the detail screen's club or event and writes in it. */
	static void groupChat(Activity detail, int chatButton, String title, String rightButton, String message) throws Exception {
		// The detail screen's chat bar starts the chat through an implicit intent, which
		// followView checks against the manifest.
		tap(detail.findViewById(chatButton));
		ConversationActivity chat = followView(detail, ConversationActivity.class);
		assertEquals(title, text(chat, R.id.nav_title_title_text));
		// The group chat's right title button names what the chat belongs to: "俱乐部" for a club and
		// "活动" for an event.
		assertEquals(rightButton, text(chat, R.id.nav_title_btn_right));
		View talk = chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView();
		find(talk, EditText.class).setText(message);
		find(talk, Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		chat.finish();
	}

	/**
	 * Writes in a club's and an event's group chat, then checks how both are named in the chat
	 * list and that a chat leads back to its club.
	 */
	@Test
	public void groupChatsOfMyClubAndEventAreNamedInMyChats() throws Exception {
		int me = newUser("群主");
		int mate = newUser("群友");
		int club = addRow("club", "userId", me, "title", "登山俱乐部", "status", 1);
		int event = addRow("event", "userId", me, "title", "周末烧烤", "status", 1);
		// Both users are members of the club (coe 1) and of the event (coe 2): role 1 for the
		// owner and role 3 for the other.
		for (int who : new int[] { me, mate }) {
			addRow("member", "coe", 1, "objectId", club, "userId", who, "role", who == me ? 1 : 3);
			addRow("member", "coe", 2, "objectId", event, "userId", who, "role", who == me ? 1 : 3);
		}
		loginAs(me);
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		MyHomePageActivity mine = myHomePage(main);

		tap(mine.findViewById(R.id.my_home_page_section_number_linearlayout_club_count));
		ClubMyListActivity clubs = nextScreen(mine, ClubMyListActivity.class);
		AppTestSupport.waitUntil(() -> rowCount(clubs, R.id.club_my_list_pulltorefresh_listview) == 1);
		clickRow(clubs, R.id.club_my_list_pulltorefresh_listview, 1);
		ClubDetailActivity clubPage = nextScreen(clubs, ClubDetailActivity.class);
		// isShown also requires every parent to be visible, so the wait covers the whole bottom
		// bar being shown.
		AppTestSupport.waitUntil(() -> clubPage.findViewById(R.id.club_detail_bottom_bar_linearlayout_to_chat).isShown());
		groupChat(clubPage, R.id.club_detail_bottom_bar_linearlayout_to_chat, "登山俱乐部", "俱乐部", "周六几点集合？");

		tap(mine.findViewById(R.id.my_home_page_section_number_linearlayout_event_create_count));
		EventMyListActivity events = nextScreen(mine, EventMyListActivity.class);
		AppTestSupport.waitUntil(() -> rowCount(events, R.id.club_my_list_pulltorefresh_listview) == 1);
		clickRow(events, R.id.club_my_list_pulltorefresh_listview, 1);
		EventDetailActivity eventPage = nextScreen(events, EventDetailActivity.class);
		AppTestSupport.waitUntil(() -> eventPage.findViewById(R.id.event_detail_bottom_bar_linearlayout_to_chat).isShown());
		groupChat(eventPage, R.id.event_detail_bottom_bar_linearlayout_to_chat, "周末烧烤", "活动", "记得带炭");

		tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_wodegoudaxiaoxi));
		ConversationListActivity chats = followView(main.get(), ConversationListActivity.class);
		ListView list = find(chats.findViewById(android.R.id.content), ListView.class);
		// The event chat was written to last, so it is listed first. Its name carries "[活动] " in
		// front, while the club chat shows its plain title.
		AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 2
				&& ((TextView) list.getAdapter().getView(0, null, list)).getText().toString().startsWith("[活动] 周末烧烤"));
		assertEquals("[活动] 周末烧烤\n记得带炭", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("登山俱乐部\n周六几点集合？", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ConversationActivity chat = followView(chats, ConversationActivity.class);
		assertEquals("登山俱乐部", text(chat, R.id.nav_title_title_text));
		// The club chat's right button starts the club's detail screen with its id in "clubId".
		tap(chat.findViewById(R.id.nav_title_btn_right));
		Intent clubAgain = shadowOf(chat).getNextStartedActivity();
		assertEquals(ClubDetailActivity.class.getName(), clubAgain.getComponent().getClassName());
		assertEquals(club, clubAgain.getIntExtra("clubId", 0));
	}

	/**
	 * Starts logged out, logs in through the tab's prompt, and checks that the same tab view fills
	 * in.
	 */
	@Test
	public void loggedOutMyTabAsksToLogInThenShowsTheAccount() throws Exception {
		int me = newUser("新来的");
		// newUser only stores the row. Clearing the cached user makes the app start with nobody
		// logged in.
		WCUser.clearCacheUser();
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View tab = myTab(main);
		// Logged out, the name is empty and the account module and score row are GONE.
		assertEquals("", text(tab, R.id.main_tab_my_textview_username));
		assertEquals(View.GONE, tab.findViewById(R.id.main_tab_my_linearlayout_logonuser_module).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.main_tab_my_relativelayout_userscore).getVisibility());
		Button checkIn = (Button) tab.findViewById(R.id.main_tab_my_btn_checkin);
		// The check-in button doubles as a login prompt while nobody is logged in.
		assertEquals("立即登录", checkIn.getText().toString());
		tap(checkIn);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("请先登录", shadowOf(ask).getMessage().toString());
		// The dialog's positive button starts the login screen.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WCLoginActivity login = nextScreen(main.get(), WCLoginActivity.class);
		// The login fields take the phone and the password straight from the user's server row.
		Map<String, Object> row = AppTestSupport.server().rows("user").stream()
				.filter(u -> ((Number) u.get("idd")).intValue() == me).findFirst().get();
		((EditText) login.findViewById(R.id.login_et_phonenum)).setText((String) row.get("phone"));
		((EditText) login.findViewById(R.id.login_et_code)).setText((String) row.get("password"));
		tap(login.findViewById(R.id.login_btn_dologin));
		// The tab view obtained before login updates in place, so the same reference shows the new
		// name.
		AppTestSupport.waitUntil(() -> "新来的".equals(text(tab, R.id.main_tab_my_textview_username)));
		// Login also connects the chat client as "wcus" plus the id.
		AppTestSupport.waitUntil(() -> ("wcus" + me).equals(RongIMClient.getInstance().getCurrentUserId()));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.main_tab_my_linearlayout_logonuser_module).getVisibility());
		// Once logged in, the same button reads as check-in again.
		assertEquals("立即签到", checkIn.getText().toString());
	}
}

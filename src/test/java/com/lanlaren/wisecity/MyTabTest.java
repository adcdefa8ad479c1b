package com.lanlaren.wisecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.WCUser;

import io.rong.imlib.RongIMClient;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The "my" tab: account summary, check-in and points, chats, identity, addresses, replies to me. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyTabTest {

	private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

	/**
	 * Each test is a new start of the app, but the app's statics outlive it in Robolectric's class
	 * loader while the clock starts again: FastClickUtil's last tap time is put back as at a start.
	 */
	@Before
	public void freshStart() throws Exception {
		java.lang.reflect.Field last = com.lanlaren.wisecity.utils.FastClickUtil.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, -500L);
	}

	/** A user of the test's own, stored on the stand-in server; returns its id. */
	static int newUser(String name, Object... more) throws Exception {
		Map<String, Object> u = new HashMap<>();
		u.put("phone", "137" + String.format("%08d", PHONES.incrementAndGet() % 100000000));
		u.put("password", "pw" + name);
		u.put("username", name);
		u.put("avatar", "");
		u.put("sex", 1);
		u.put("valid", 1);
		u.put("verifyPhone", 1);
		u.put("score", 0);
		u.put("chatEnable", 1);
		for (int i = 0; i < more.length; i += 2) u.put((String) more[i], more[i + 1]);
		return AppTestSupport.server().add("user", u);
	}

	/** Logs in as the stored user with this id through the app's login screen. */
	static void loginAs(int userId) throws Exception {
		WCUser.clearCacheUser();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (Map<String, Object> u : AppTestSupport.server().rows("user")) {
			if (((Number) u.get("idd")).intValue() == userId) {
				AppTestSupport.login((String) u.get("phone"), (String) u.get("password"));
				return;
			}
		}
	}

	/** The start, then the "my" tab's view. */
	static View myTab(ActivityController<MainTabActivity> main) {
		main.get().findViewById(R.id.main_tab_imagetag_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":3").getView();
	}

	/** A tap past FastClickUtil's double-tap guard. */
	static void tap(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the activity started, built with the Intent the app made. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The screen an implicit Intent of the app (the chat kit's rong:// links) opens, as the manifest routes it. */
	static <T extends Activity> T followView(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0).activityInfo.name);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The first view of this class under root. */
	static <V extends View> V find(View root, Class<V> cls) {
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
		tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_userinfo));
		return loaded(follow(main.get(), MyHomePageActivity.class));
	}

	static MyHomePageActivity loaded(MyHomePageActivity page) throws Exception {
		AppTestSupport.waitUntil(() -> page.findViewById(R.id.my_home_page_main_scrollview).getVisibility() == View.VISIBLE);
		return page;
	}

	/**
	 * User "from" (following "to") logs in, goes my tab, own home page, following list, the other's
	 * home page, chat, and sends the text in the conversation screen.
	 */
	static void chatFromHomePage(int from, int to, String toName, String message) throws Exception {
		Map<String, Object> f = new HashMap<>();
		f.put("userId", from);
		f.put("objectId", to);
		AppTestSupport.server().add("follow", f);
		loginAs(from);
		AppTestSupport.waitUntil(() -> ("wcus" + from).equals(RongIMClient.getInstance().getCurrentUserId()));
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		tap(mine.findViewById(R.id.my_home_page_section_number_linearlayout_following_count));
		UserFollowsActivity follows = follow(mine, UserFollowsActivity.class);
		AppTestSupport.waitUntil(() -> rowCount(follows, R.id.my_visitors_pulltorefresh_listview) == 1);
		clickRow(follows, R.id.my_visitors_pulltorefresh_listview, 1);
		MyHomePageActivity other = loaded(follow(follows, MyHomePageActivity.class));
		assertEquals(toName, text(other, R.id.nav_title_title_text));
		tap(other.findViewById(R.id.my_home_page_section_common_tags_textview_chat));
		ConversationActivity chat = followView(other, ConversationActivity.class);
		assertEquals(toName, text(chat, R.id.nav_title_title_text));
		View talk = chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView();
		find(talk, EditText.class).setText(message);
		find(talk, Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		chat.finish();
	}

	static void clickRow(Activity a, int listId, int position) {
		ListView list = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of one view id in each shown data row of a pull-to-refresh list (header row skipped). */
	static String rows(Activity a, int listId, int textId) {
		ListView list = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item == null) continue;
			View row = list.getAdapter().getView(i, null, list);
			if (sb.length() > 0) sb.append('|');
			sb.append(text(row, textId));
		}
		return sb.toString();
	}

	static int rowCount(Activity a, int listId) {
		ListView list = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void accountSummaryCheckInAndPointsHistory() throws Exception {
		int me = newUser("签到用户", "score", 40);
		loginAs(me);
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View tab = myTab(main);
		assertEquals("签到用户", text(tab, R.id.main_tab_my_textview_username));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.main_tab_my_linearlayout_logonuser_module).getVisibility());
		assertEquals("40/" + com.lanlaren.wisecity.utils.GlobalUtils.getScoreForNextLevelWithScore(40),
				text(tab, R.id.main_tab_my_textview_user_score));

		Button checkIn = (Button) tab.findViewById(R.id.main_tab_my_btn_checkin);
		assertEquals("立即签到", checkIn.getText().toString());
		tap(checkIn);
		AppTestSupport.waitUntil(() -> !checkIn.isEnabled());
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("签到成功 +5", shadowOf(done).getTitle().toString());
		assertEquals("连续签1天", checkIn.getText().toString());
		assertEquals("45/" + com.lanlaren.wisecity.utils.GlobalUtils.getScoreForNextLevelWithScore(45),
				text(tab, R.id.main_tab_my_textview_user_score));

		Map<String, Object> bonus = new HashMap<>();
		bonus.put("userId", me);
		bonus.put("score", -10);
		bonus.put("title", "兑换礼品");
		AppTestSupport.server().add("score", bonus);
		tap(tab.findViewById(R.id.main_tab_my_relativelayout_userscore));
		MyScoreDetailActivity history = follow(main.get(), MyScoreDetailActivity.class);
		AppTestSupport.waitUntil(() -> rowCount(history, R.id.my_score_detail_pulltorefresh_listview) == 2);
		assertEquals("兑换礼品|每日签到", rows(history, R.id.my_score_detail_pulltorefresh_listview, R.id.listview_my_score_detail_textview_title));
		assertEquals("-10|+5", rows(history, R.id.my_score_detail_pulltorefresh_listview, R.id.listview_my_score_detail_textview_score));
	}

	@Test
	public void chatsListNamesEachConversationAndOpensIt() throws Exception {
		int me = newUser("小红");
		int ming = newUser("小明");
		int gang = newUser("小刚");
		chatFromHomePage(ming, me, "小红", "你好，我是小明");
		chatFromHomePage(gang, me, "小红", "周末一起打球吗");

		loginAs(me);
		AppTestSupport.waitUntil(() -> ("wcus" + me).equals(RongIMClient.getInstance().getCurrentUserId()));
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_wodegoudaxiaoxi));
		ConversationListActivity chats = followView(main.get(), ConversationListActivity.class);
		ListView list = find(chats.findViewById(android.R.id.content), ListView.class);
		AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 2
				&& ((TextView) list.getAdapter().getView(1, null, list)).getText().toString().startsWith("小明"));
		assertEquals("小刚\n周末一起打球吗", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("小明\n你好，我是小明", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ConversationActivity chat = followView(chats, ConversationActivity.class);
		assertEquals("小明", text(chat, R.id.nav_title_title_text));
		Button home = (Button) chat.findViewById(R.id.nav_title_btn_right);
		assertEquals("TA的主页", home.getText().toString());
		tap(home);
		MyHomePageActivity his = loaded(follow(chat, MyHomePageActivity.class));
		assertEquals("小明", text(his, R.id.nav_title_title_text));
	}
}

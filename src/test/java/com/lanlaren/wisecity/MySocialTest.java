package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.MyTabTest.clickRow;
import static com.lanlaren.wisecity.MyTabTest.follow;
import static com.lanlaren.wisecity.MyTabTest.loaded;
import static com.lanlaren.wisecity.MyTabTest.loginAs;
import static com.lanlaren.wisecity.MyTabTest.myHomePage;
import static com.lanlaren.wisecity.MyTabTest.newUser;
import static com.lanlaren.wisecity.MyTabTest.rowCount;
import static com.lanlaren.wisecity.MyTabTest.rows;
import static com.lanlaren.wisecity.MyTabTest.tap;
import static com.lanlaren.wisecity.MyTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A user's home page, visitors, follows and blacklist. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MySocialTest {

	private static final int VISITORS = R.id.my_visitors_pulltorefresh_listview;
	private static final int USER_NAME = R.id.listview_user_item_textview_user_name;

	@Before
	public void freshStart() throws Exception {
		new MyTabTest().freshStart();
	}

	static void add(String table, Object... fields) throws Exception {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < fields.length; i += 2) m.put((String) fields[i], fields[i + 1]);
		AppTestSupport.server().add(table, m);
	}

	static String visitorNames(MyHomePageActivity page) {
		int[] slots = { R.id.my_home_page_section_header_visitorusers_user_1_textview_username,
				R.id.my_home_page_section_header_visitorusers_user_2_textview_username,
				R.id.my_home_page_section_header_visitorusers_user_3_textview_username };
		int[] cells = { R.id.my_home_page_section_header_visitorusers_user_1_relativelayout,
				R.id.my_home_page_section_header_visitorusers_user_2_relativelayout,
				R.id.my_home_page_section_header_visitorusers_user_3_relativelayout };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < slots.length; i++) {
			if (page.findViewById(cells[i]).getVisibility() != View.VISIBLE) continue;
			if (sb.length() > 0) sb.append('|');
			sb.append(text(page, slots[i]));
		}
		return sb.toString();
	}

	/** My home page, then the list of who visited it. */
	static MyVisitorsActivity myVisitors(MyHomePageActivity mine, int count) throws Exception {
		tap(mine.findViewById(R.id.my_home_page_section_header_visitorusers_linearlayout_main));
		MyVisitorsActivity visitors = follow(mine, MyVisitorsActivity.class);
		AppTestSupport.waitUntil(() -> rowCount(visitors, VISITORS) == count);
		return visitors;
	}

	@Test
	public void myHomePageAndWhoVisitedIt() throws Exception {
		int me = newUser("阿华", "tags", "美食;旅游", "customLocation", "东城县人民路");
		int first = newUser("访客甲", "tags", "旅游");
		int second = newUser("访客乙");
		add("visitor", "userId", first, "objectId", me);
		add("visitor", "userId", second, "objectId", me);
		loginAs(me);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		assertEquals("阿华", text(mine, R.id.nav_title_title_text));
		assertEquals("【爱好】美食, 旅游", text(mine, R.id.my_home_page_section_header_textview_tags));
		assertEquals("地区: 东城县人民路", text(mine, R.id.my_home_page_section_header_textview_location));
		assertEquals("我发布的拼车", text(mine, R.id.my_home_page_module_deal_carpool_textview_title));
		assertEquals(View.GONE, mine.findViewById(R.id.my_home_page_section_common_tags_linearlayout_main).getVisibility());
		assertEquals("访客乙|访客甲", visitorNames(mine));

		MyVisitorsActivity visitors = myVisitors(mine, 2);
		assertEquals("访客乙|访客甲", rows(visitors, VISITORS, USER_NAME));
		clickRow(visitors, VISITORS, 2);
		MyHomePageActivity his = loaded(follow(visitors, MyHomePageActivity.class));
		assertEquals("访客甲", text(his, R.id.nav_title_title_text));
		assertEquals("TA发布的拼车", text(his, R.id.my_home_page_module_deal_carpool_textview_title));
		assertEquals("（共同爱好）旅游", text(his, R.id.my_home_page_section_common_tags_textview_commontags));
		assertEquals(View.GONE, his.findViewById(R.id.my_home_page_section_lately_visitors_linearlayout_main).getVisibility());
	}

	@Test
	public void followUsersFromMyFollowersAndBrowseFollowLists() throws Exception {
		int me = newUser("阿强");
		int fan1 = newUser("粉丝一");
		int fan2 = newUser("粉丝二");
		add("follow", "userId", fan1, "objectId", me);
		add("follow", "userId", fan2, "objectId", me);
		loginAs(me);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		assertEquals("2", text(mine, R.id.my_home_page_section_number_textview_followed_count));
		tap(mine.findViewById(R.id.my_home_page_section_number_linearlayout_followed_count));
		UserFollowsActivity fans = follow(mine, UserFollowsActivity.class);
		assertEquals("粉丝", text(fans, R.id.nav_title_title_text));
		AppTestSupport.waitUntil(() -> rowCount(fans, VISITORS) == 2);
		assertEquals("粉丝二|粉丝一", rows(fans, VISITORS, USER_NAME));

		for (int row = 1; row <= 2; row++) {
			clickRow(fans, VISITORS, row);
			MyHomePageActivity fan = loaded(follow(fans, MyHomePageActivity.class));
			View followButton = fan.findViewById(R.id.my_home_page_section_common_tags_textview_follow);
			assertEquals("关注", ((android.widget.TextView) followButton).getText().toString());
			tap(followButton);
			AppTestSupport.waitUntil(() -> "相互关注".equals(((android.widget.TextView) followButton).getText().toString()));
			if (row == 1) {
				// unfollow asks first, then follows back again
				tap(followButton);
				AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				assertEquals("真的要取消关注吗？", shadowOf(ask).getTitle().toString());
				ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				AppTestSupport.waitUntil(() -> "关注".equals(((android.widget.TextView) followButton).getText().toString()));
				assertEquals(2, AppTestSupport.server().rows("follow").stream()
						.filter(f -> ((Number) f.get("userId")).intValue() == me || ((Number) f.get("objectId")).intValue() == me).count());
				tap(followButton);
				AppTestSupport.waitUntil(() -> "相互关注".equals(((android.widget.TextView) followButton).getText().toString()));
			}
		}

		MyHomePageActivity again = myHomePage(AppTestSupport.startMainTab());
		assertEquals("2", text(again, R.id.my_home_page_section_number_textview_following_count));
		tap(again.findViewById(R.id.my_home_page_section_number_linearlayout_following_count));
		UserFollowsActivity following = follow(again, UserFollowsActivity.class);
		assertEquals("关注", text(following, R.id.nav_title_title_text));
		AppTestSupport.waitUntil(() -> rowCount(following, VISITORS) == 2);
		assertEquals("粉丝一|粉丝二", rows(following, VISITORS, USER_NAME));
		assertEquals("相互关注|相互关注", rows(following, VISITORS, R.id.listview_user_item_textview_follow));
	}

	@Test
	public void blacklistUsersThenTakeOneOffMyBlacklist() throws Exception {
		int me = newUser("阿丽");
		int pest1 = newUser("骚扰甲");
		int pest2 = newUser("骚扰乙");
		add("visitor", "userId", pest1, "objectId", me);
		add("visitor", "userId", pest2, "objectId", me);
		loginAs(me);
		MyHomePageActivity mine = myHomePage(AppTestSupport.startMainTab());
		MyVisitorsActivity visitors = myVisitors(mine, 2);
		for (int row = 1; row <= 2; row++) {
			clickRow(visitors, VISITORS, row);
			MyHomePageActivity pest = loaded(follow(visitors, MyHomePageActivity.class));
			tap(pest.findViewById(R.id.nav_title_btn_right));
			AlertDialog more = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("拉入黑名单", more.getListView().getAdapter().getItem(0).toString());
			shadowOf(more).clickOnItem(0);
			AppTestSupport.waitUntil(() -> "已拉黑".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		}

		// a blacklisted user's page offers to take them off again, and chat is refused
		clickRow(visitors, VISITORS, 1);
		MyHomePageActivity pest = loaded(follow(visitors, MyHomePageActivity.class));
		tap(pest.findViewById(R.id.my_home_page_section_common_tags_textview_chat));
		assertEquals("不允许你勾搭", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		tap(pest.findViewById(R.id.nav_title_btn_right));
		assertEquals("移出黑名单", ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString());

		tap(mine.findViewById(R.id.nav_title_btn_right));
		AlertDialog more = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("我的黑名单", more.getListView().getAdapter().getItem(0).toString());
		shadowOf(more).clickOnItem(0);
		MyBlacklistActivity blacklist = follow(mine, MyBlacklistActivity.class);
		AppTestSupport.waitUntil(() -> rowCount(blacklist, VISITORS) == 2);
		assertEquals("骚扰甲|骚扰乙", rows(blacklist, VISITORS, USER_NAME));
		clickRow(blacklist, VISITORS, 2);
		sheetButton(blacklist, "移出黑名单").performClick();
		AppTestSupport.waitUntil(() -> rowCount(blacklist, VISITORS) == 1);
		assertEquals("骚扰甲", rows(blacklist, VISITORS, USER_NAME));
		assertEquals(1, AppTestSupport.server().rows("blacklist").stream()
				.filter(b -> ((Number) b.get("userId")).intValue() == me).count());
	}

	static View sheetButton(Activity a, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		View v = MyTabTest.findText(a.getWindow().getDecorView(), title);
		if (v == null) throw new AssertionError("no button " + title);
		return v;
	}
}

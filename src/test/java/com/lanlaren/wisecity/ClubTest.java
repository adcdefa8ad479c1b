/*
 * Drives the club screens end to end under Robolectric against the BackendServer that
 * AppTestSupport starts. Each test stores its users, clubs, memberships and requests as server
 * rows, and logs in through the real login screen when it needs to. It then walks from the main
 * tab through ClubActivity and ClubListActivity by tapping views, and checks both what the screens
 * show and which rows the server then holds. The helpers at the end share that navigation, find
 * list rows and sheet buttons by their shown text, and build each next screen from the Intent the
 * app started. Most taps come after idleOneSecond so the app's 500 ms double-tap guard lets them
 * through.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.addRow;
import static com.lanlaren.wisecity.AppTestSupport.idleOneSecond;
import static com.lanlaren.wisecity.AppTestSupport.storedRows;
import static com.lanlaren.wisecity.AppTestSupport.text;
import static com.lanlaren.wisecity.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Clubs (户外娱乐): the feed, the club list and a club's page, joining, creating and running a club. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClubTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/** Each test is a new start of the app. */
	@Before
	public void newProcess() throws Exception {
		// freshStart puts the app's statics back as at a start, so a user or region cached by an
		// earlier test in the same class loader does not leak into this one.
		AppTestSupport.freshStart();
	}

	@Test
	public void feedShowsEventsAndHotClubsAndOpensThem() throws Exception {
		// user and club return the ids the server assigns, and the event rows below refer to them
		// through userId and clubId.
		int owner = user("feed-owner");
		int club = club(owner, "骑行俱乐部", 0);
		// This event has no clubId, so only the feed should list it. The second event is tied to
		// the club, so it shows both in the feed and on the club's page.
		addRow("event", "userId", owner, "title", "江边夜跑", "address", "滨江公园", "startTime", "2030-05-01 19:00:00");
		addRow("event", "userId", owner, "clubId", club, "title", "环湖骑行", "address", "湖滨", "startTime", "2030-05-02 08:00:00");
		ClubActivity clubs = clubActivity();
		// The fragment tag is the one a FragmentPagerAdapter gives the page at position 0 of the
		// pager with this id, so this reaches the feed page's view.
		View feed = clubs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.club_viewpager + ":0").getView();
		// getRefreshableView gives the ListView inside the pull-to-refresh wrapper; rowTexts and
		// clickRow work on its adapter.
		ListView list = ((PullToRefreshListView) feed.findViewById(R.id.club_home_pulltorefresh_listview)).getRefreshableView();
		// The list fills from a background request, so the wait is for the club's event itself
		// rather than for any row.
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_event_item_textview_title).contains("环湖骑行"));
		List<String> titles = rowTexts(list, R.id.listview_event_item_textview_title);
		// The club event starts on 05-02 and the other on 05-01, so the later start must sit
		// higher. If 江边夜跑 were missing, its indexOf would be -1 and the check would fail.
		assertTrue(titles.toString(), titles.indexOf("环湖骑行") < titles.indexOf("江边夜跑"));
		// The first hot-club slot in the header shows the only club stored for this test.
		assertEquals("骑行俱乐部", text(feed, R.id.club_home_header_module_clubs_1_textview_title));
		AppTestSupport.screenshot(clubs, "club-home");

		// clickRow goes through performItemClick, so the list's own item listener opens the event.
		clickRow(list, R.id.listview_event_item_textview_title, "江边夜跑");
		EventDetailActivity event = next(clubs, EventDetailActivity.class);
		AppTestSupport.waitUntil(() -> text(event, R.id.event_detail_baseinfo_textview_title).equals("江边夜跑"));
		assertEquals("滨江公园", text(event, R.id.event_detail_baseinfo_textview_location));

		feed.findViewById(R.id.club_home_header_module_clubs_relativelayout_club1).performClick();
		ClubDetailActivity detail = next(clubs, ClubDetailActivity.class);
		AppTestSupport.waitUntil(() -> text(detail, R.id.club_detail_header_textview_title).equals("骑行俱乐部"));
		ListView events = ((PullToRefreshListView) detail.findViewById(R.id.club_detail_pulltorefresh_listview)).getRefreshableView();
		// The exact list proves the club page shows only its own event and leaves out the one with
		// no clubId.
		AppTestSupport.waitUntil(() -> rowTexts(events, R.id.listview_event_item_textview_title).equals(List.of("环湖骑行")));
		AppTestSupport.screenshot(detail, "club-detail");
	}

	@Test
	public void clubListShowsClubsAndOpensOne() throws Exception {
		int owner = user("list-owner");
		club(owner, "摄影俱乐部", 0);
		club(owner, "登山俱乐部", 0);
		ClubListActivity clubList = clubList();
		ListView list = ((PullToRefreshListView) clubList.findViewById(R.id.club_list_pulltorefresh_listview)).getRefreshableView();
		// containsAll, because the test fixes no order between the two clubs.
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_club_item_textview_title).containsAll(List.of("摄影俱乐部", "登山俱乐部")));
		clickRow(list, R.id.listview_club_item_textview_title, "摄影俱乐部");
		ClubDetailActivity detail = next(clubList, ClubDetailActivity.class);
		AppTestSupport.waitUntil(() -> text(detail, R.id.club_detail_header_textview_title).equals("摄影俱乐部"));
		// a club without events keeps its header in view above the tip
		AppTestSupport.waitUntil(() -> text(detail, R.id.listview_no_data_textview_tip).equals("该俱乐部暂无活动"));
		// Work posted after the tip appeared runs first, so the positions read below come from a
		// finished layout.
		idleOneSecond();
		int[] header = new int[2], tip = new int[2];
		View headerView = detail.findViewById(R.id.club_detail_header_linearlayout_main);
		headerView.getLocationInWindow(header);
		detail.findViewById(R.id.listview_no_data_framelayout).getLocationInWindow(tip);
		// The header must be shown and have height, or a collapsed header would pass the position
		// check trivially. Its bottom must also lie at or above the tip's top: a header at y=100
		// with height 300 ends at 400, so the tip must start at 400 or lower.
		assertTrue(headerView.isShown() && headerView.getHeight() > 0 && header[1] + headerView.getHeight() <= tip[1]);
	}

	@Test
	public void joiningAClubAsksForAMessageWhenItNeedsApproval() throws Exception {
		int owner = user("join-owner");
		int open = club(owner, "开放俱乐部", 0);
		int closed = club(owner, "审核俱乐部", 1);
		int member = user("join-member");
		// phone gives the same number that user stored, and "123456" is the password user stores.
		AppTestSupport.login(phone("join-member"), "123456");
		ClubListActivity clubList = clubList();
		ListView list = ((PullToRefreshListView) clubList.findViewById(R.id.club_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_club_item_textview_title).contains("审核俱乐部"));

		clickRow(list, R.id.listview_club_item_textview_title, "开放俱乐部");
		ClubDetailActivity detail = next(clubList, ClubDetailActivity.class);
		View join = detail.findViewById(R.id.club_detail_bottom_bar_textview_join_club);
		AppTestSupport.waitUntil(() -> text(detail, R.id.club_detail_header_textview_title).length() > 0);
		// The tap comes only after the title has loaded, so the screen already holds the club it
		// is joining.
		join.performClick();
		// The join answers from a background thread, so the latest toast is polled rather than
		// read at once.
		AppTestSupport.waitUntil(() -> "成功加入".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.club_detail_bottom_bar_linearlayout_joinedbuttons).getVisibility());
		// Exactly one member row means the join was stored once and under this user.
		assertEquals(1, count("member", r -> num(r.get("objectId")) == open && num(r.get("userId")) == member));

		// The clock moves past the double-tap guard before the row tap that follows the join tap.
		idleOneSecond();
		// The list screen built earlier is used again to open the second club.
		clickRow(list, R.id.listview_club_item_textview_title, "审核俱乐部");
		ClubDetailActivity second = next(clubList, ClubDetailActivity.class);
		View join2 = second.findViewById(R.id.club_detail_bottom_bar_textview_join_club);
		AppTestSupport.waitUntil(() -> text(second, R.id.club_detail_header_textview_title).equals("审核俱乐部"));
		join2.performClick();
		// For this club, stored with joinLimit 1, the join tap opens a dialog instead of sending a
		// request at once. Its positive button is tapped first with the message left empty.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleOneSecond();
		// The later addMember count of 1 shows that the empty attempt stored no request.
		assertEquals("请填写验证信息", ShadowToast.getTextOfLatestToast());
		idleOneSecond();
		join2.performClick();
		ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(ask).getView()).setText("我喜欢登山");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> "已发出验证申请".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, count("addMember", r -> num(r.get("objectId")) == closed && "我喜欢登山".equals(r.get("message"))));
		// The club still has no member row for this user, only the pending request.
		assertEquals(0, count("member", r -> num(r.get("objectId")) == closed && num(r.get("userId")) == member));
	}

	@Test
	public void aBlacklistedUserIsToldWhyHeCannotJoin() throws Exception {
		int owner = user("black-owner");
		int club = club(owner, "严格俱乐部", 0);
		int banned = user("black-banned");
		// The cblack row links the user to this club; coe is given as in the other membership
		// rows.
		addRow("cblack", "coe", 1, "objectId", club, "userId", banned);
		AppTestSupport.login(phone("black-banned"), "123456");
		ClubListActivity clubList = clubList();
		ListView list = ((PullToRefreshListView) clubList.findViewById(R.id.club_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_club_item_textview_title).contains("严格俱乐部"));
		clickRow(list, R.id.listview_club_item_textview_title, "严格俱乐部");
		ClubDetailActivity detail = next(clubList, ClubDetailActivity.class);
		View join = detail.findViewById(R.id.club_detail_bottom_bar_textview_join_club);
		AppTestSupport.waitUntil(() -> text(detail, R.id.club_detail_header_textview_title).length() > 0);
		join.performClick();
		// The null check covers the time before any dialog exists, and isShowing rules out an old
		// dialog that has closed.
		AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& "你已被管理员拉黑".equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()));
		// Even with the dialog shown, no member row must have been written.
		assertEquals(0, count("member", r -> num(r.get("objectId")) == club && num(r.get("userId")) == banned));
	}

	@Test
	public void createAClubWithALogoThenEditIt() throws Exception {
		user("create-owner");
		AppTestSupport.login(phone("create-owner"), "123456");
		ClubListActivity clubList = clubList();
		clubList.findViewById(R.id.club_list_bottom_addbutton_relativelayout).performClick();
		ClubCreateActivity create = next(clubList, ClubCreateActivity.class);
		idleOneSecond();
		create.findViewById(R.id.club_create_btn_do).performClick();
		idleOneSecond();
		// The first tap, with nothing filled in, is refused for the missing logo before any other
		// field is checked.
		assertEquals("请设置俱乐部Logo", ShadowToast.getTextOfLatestToast());
		AppTestSupport.screenshot(create, "club-create");
		create.findViewById(R.id.club_create_iv_logo).performClick();
		pickFromAlbum(create);
		// The logo is uploaded to the server, so the toast is polled.
		AppTestSupport.waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		idleOneSecond();
		create.findViewById(R.id.club_create_btn_do).performClick();
		idleOneSecond();
		// With a logo set, the next missing field named is the club's name.
		assertEquals("请填写俱乐部名", ShadowToast.getTextOfLatestToast());
		type(create, R.id.club_create_et_club_title, "钓鱼俱乐部");
		type(create, R.id.club_create_et_club_location, "东城水库");
		type(create, R.id.club_create_et_club_brief, "一竿在手");
		type(create, R.id.club_create_et_club_desc, "每周六早上出发");
		// The join-limit row is tapped, but the stored joinLimit is not checked.
		create.findViewById(R.id.club_create_linearlayout_joinlimit).performClick();
		idleOneSecond();
		create.findViewById(R.id.club_create_btn_do).performClick();
		// The create button asks for confirmation before anything is sent.
		confirm();
		AppTestSupport.waitUntil(create::isFinishing);
		// The club is found by its title, since the server chooses its id.
		Map<String, Object> stored = AppTestSupport.server().rows("club").stream().filter(r -> "钓鱼俱乐部".equals(r.get("title")))
				.findFirst().get();
		assertEquals("东城水库", stored.get("address"));
		assertEquals("每周六早上出发", stored.get("desc"));
		// Only the prefix is checked because the server's port changes from run to run; the logo
		// must point at a file the local server serves.
		assertTrue(stored.get("logo").toString(), stored.get("logo").toString().startsWith("http://127.0.0.1:"));

		// create.getIntent() is the Intent the list started for a result, so Robolectric routes
		// RESULT_OK to that request and the list reloads.
		shadowOf(clubList).receiveResult(create.getIntent(), Activity.RESULT_OK, new Intent());
		ListView list = ((PullToRefreshListView) clubList.findViewById(R.id.club_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_club_item_textview_title).contains("钓鱼俱乐部"));
		clickRow(list, R.id.listview_club_item_textview_title, "钓鱼俱乐部");
		ClubBaseinfoActivity info = baseinfo(next(clubList, ClubDetailActivity.class), "钓鱼俱乐部");
		sheet(info, "修改基本资料");
		ClubCreateActivity edit = next(info, ClubCreateActivity.class);
		assertEquals("钓鱼俱乐部", text(edit, R.id.club_create_et_club_title));
		assertEquals("一竿在手", text(edit, R.id.club_create_et_club_brief));
		type(edit, R.id.club_create_et_club_brief, "夜钓更有趣");
		edit.findViewById(R.id.club_create_btn_do).performClick();
		confirm();
		AppTestSupport.waitUntil(edit::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The edited row is matched by the idd of the row created above, so an edit that stored a
		// new row instead would not be found.
		Map<String, Object> updated = AppTestSupport.server().rows("club").stream().filter(r -> stored.get("idd").equals(r.get("idd")))
				.findFirst().get();
		assertEquals("夜钓更有趣", updated.get("brief"));
		assertEquals("钓鱼俱乐部", updated.get("title"));
		// Handing back RESULT_OK makes the base-info screen load the club again; its slogan view
		// shows the edited brief.
		shadowOf(info).receiveResult(edit.getIntent(), Activity.RESULT_OK, new Intent());
		AppTestSupport.waitUntil(() -> "夜钓更有趣".equals(text(info, R.id.club_baseinfo_baseinfo_textview_slogan)));
	}

	@Test
	public void creatorAgreesOrRefusesApplicationsAndRemovesAMember() throws Exception {
		int owner = user("apply-owner");
		int club = club(owner, "读书俱乐部", 1);
		int agreed = user("apply-agreed");
		int refused = user("apply-refused");
		int member = user("apply-member");
		addRow("member", "coe", 1, "objectId", club, "userId", member, "role", 3, "status", 1);
		// Both requests are stored with status 1. The refusal below must turn the refused one to
		// status 3, and the waiting count must read 2 before any answer.
		addRow("addMember", "coe", 1, "kind", 1, "objectId", club, "userId", agreed, "status", 1, "message", "想一起读书");
		addRow("addMember", "coe", 1, "kind", 1, "objectId", club, "userId", refused, "status", 1, "message", "路过");
		AppTestSupport.login(phone("apply-owner"), "123456");
		ClubBaseinfoActivity info = openBaseinfo("读书俱乐部");
		// The waiting count shows the two stored requests.
		assertEquals("2", text(info, R.id.club_baseinfo_waiting_for_apply_textview_forum_count));
		AppTestSupport.screenshot(info, "club-baseinfo");
		idleOneSecond();
		info.findViewById(R.id.club_baseinfo_waiting_for_apply_relativelayout_main).performClick();
		ClubEventWaitingForPassMemberActivity waiting = next(info, ClubEventWaitingForPassMemberActivity.class);
		ListView list = ((PullToRefreshListView) waiting.findViewById(R.id.clubevent_myapply_formember_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_clubevent_waitingforpass_member_item_textview_user_name)
				.containsAll(List.of("apply-agreed", "apply-refused")));
		// Tapping a request opens an action sheet; tapSheet then finds its button by the shown
		// text.
		clickRow(list, R.id.listview_clubevent_waitingforpass_member_item_textview_user_name, "apply-agreed");
		tapSheet(waiting, "同意");
		AppTestSupport.waitUntil(() -> "已同意".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, count("member", r -> num(r.get("objectId")) == club && num(r.get("userId")) == agreed));
		// The agreed request has to drop out of the waiting list once it is answered.
		AppTestSupport.waitUntil(() -> !rowTexts(list, R.id.listview_clubevent_waitingforpass_member_item_textview_user_name).contains("apply-agreed"));

		clickRow(list, R.id.listview_clubevent_waitingforpass_member_item_textview_user_name, "apply-refused");
		tapSheet(waiting, "拒绝");
		// Refusing asks for a reason in a dialog whose custom view is an EditText.
		AlertDialog reason = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(reason).getView()).setText("人数已够");
		confirm();
		// The wait is on the server row reaching status 3, since this step is not checked through
		// a toast.
		AppTestSupport.waitUntil(() -> count("addMember", r -> num(r.get("userId")) == refused && num(r.get("status")) == 3) == 1);
		assertEquals("人数已够", AppTestSupport.server().rows("addMember").stream().filter(r -> num(r.get("userId")) == refused)
				.findFirst().get().get("rejectMsg"));
		assertEquals(0, count("member", r -> num(r.get("objectId")) == club && num(r.get("userId")) == refused));

		idleOneSecond();
		info.findViewById(R.id.club_baseinfo_members_relativelayout).performClick();
		ClubEventMembersActivity members = next(info, ClubEventMembersActivity.class);
		ListView mlist = ((PullToRefreshListView) members.findViewById(R.id.my_visitors_pulltorefresh_listview)).getRefreshableView();
		// The refused user must not appear; only the owner, the stored member and the agreed
		// applicant do.
		AppTestSupport.waitUntil(() -> rowTexts(mlist, R.id.listview_user_item_textview_user_name)
				.containsAll(List.of("apply-owner", "apply-member", "apply-agreed")));
		clickRow(mlist, R.id.listview_user_item_textview_user_name, "apply-member");
		tapSheet(members, "删除该会员");
		confirm();
		AppTestSupport.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count("member", r -> num(r.get("objectId")) == club && num(r.get("userId")) == member));
		// After the delete, the list holds exactly the other two members, in this order.
		assertEquals(List.of("apply-owner", "apply-agreed"), rowTexts(mlist, R.id.listview_user_item_textview_user_name));
	}

	@Test
	public void creatorEditsTheNoticeClearsTheBlacklistAndDissolvesTheClub() throws Exception {
		int owner = user("notice-owner");
		int club = club(owner, "跑步俱乐部", 0);
		int banned = user("notice-banned");
		int banned2 = user("notice-banned2");
		addRow("cblack", "coe", 1, "objectId", club, "userId", banned);
		addRow("cblack", "coe", 1, "objectId", club, "userId", banned2);
		AppTestSupport.login(phone("notice-owner"), "123456");
		ClubBaseinfoActivity info = openBaseinfo("跑步俱乐部");

		sheet(info, "编辑俱乐部公告");
		ClubEditNoticeActivity notice = next(info, ClubEditNoticeActivity.class);
		notice.findViewById(R.id.club_edit_notice_btn_update).performClick();
		idleOneSecond();
		// An empty notice is refused with a toast and nothing is sent.
		assertEquals("请填写公告内容吧", ShadowToast.getTextOfLatestToast());
		type(notice, R.id.club_edit_notice_et_content, "周日早上六点集合");
		idleOneSecond();
		notice.findViewById(R.id.club_edit_notice_btn_update).performClick();
		confirm();
		AppTestSupport.waitUntil(notice::isFinishing);
		// returnResult passes the notice screen's own result code and Intent, not a RESULT_OK set
		// by the test as in the create test.
		returnResult(info, notice);
		assertEquals("周日早上六点集合", AppTestSupport.server().rows("club").stream().filter(r -> num(r.get("idd")) == club)
				.findFirst().get().get("notice"));
		// contains, because the notice view may show more than the text typed.
		assertTrue(text(info, R.id.club_baseinfo_club_textview_notice).contains("周日早上六点集合"));

		sheet(info, "俱乐部内的黑名单");
		ClubEventBlacklistActivity black = next(info, ClubEventBlacklistActivity.class);
		ListView blist = ((PullToRefreshListView) black.findViewById(R.id.clubevent_blacklist_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(blist, R.id.listview_user_item_textview_user_name)
				.containsAll(List.of("notice-banned", "notice-banned2")));
		clickRow(blist, R.id.listview_user_item_textview_user_name, "notice-banned");
		tapSheet(black, "移出黑名单");
		// Only the other banned user is left in the list after the removal.
		AppTestSupport.waitUntil(() -> rowTexts(blist, R.id.listview_user_item_textview_user_name).equals(List.of("notice-banned2")));
		assertEquals(0, count("cblack", r -> num(r.get("objectId")) == club && num(r.get("userId")) == banned));

		sheet(info, "解散该俱乐部");
		confirm();
		AppTestSupport.waitUntil(() -> "已删除".equals(ShadowToast.getTextOfLatestToast()));
		// Dissolving closes the base-info screen and removes the club's row.
		assertTrue(info.isFinishing());
		assertEquals(0, count("club", r -> num(r.get("idd")) == club));
	}

	@Test
	public void aMemberQuitsTheClub() throws Exception {
		int owner = user("quit-owner");
		int club = club(owner, "羽毛球俱乐部", 0);
		int member = user("quit-member");
		addRow("member", "coe", 1, "objectId", club, "userId", member, "role", 3, "status", 1);
		AppTestSupport.login(phone("quit-member"), "123456");
		ClubBaseinfoActivity info = openBaseinfo("羽毛球俱乐部");
		// For a plain member the sheet offers to quit the club.
		sheet(info, "退出该俱乐部");
		confirm();
		AppTestSupport.waitUntil(() -> "已退出".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count("member", r -> num(r.get("objectId")) == club && num(r.get("userId")) == member));
		// Quitting removes only the member's own row; the owner's row stays.
		assertEquals(1, count("member", r -> num(r.get("objectId")) == club && num(r.get("userId")) == owner));
	}

	@Test
	public void clubListLoadsTheNextPageAtItsEnd() throws Exception {
		int owner = user("page-owner");
		List<String> mine = new ArrayList<>();
		// 25 clubs are more than one page of the list holds.
		for (int i = 1; i <= 25; i++) {
			club(owner, "翻页俱乐部" + i, 0);
			mine.add("翻页俱乐部" + i);
		}
		ClubListActivity clubList = clubList();
		ListView list = ((PullToRefreshListView) clubList.findViewById(R.id.club_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_club_item_textview_title).contains("翻页俱乐部25"));
		List<String> first = rowTexts(list, R.id.listview_club_item_textview_title);
		// The first page holds 20 rows with 翻页俱乐部25 in it, so 翻页俱乐部5 can only arrive with a later
		// page.
		assertEquals(20, first.size());
		assertTrue(first.toString(), !first.contains("翻页俱乐部5"));
		// Selecting the last adapter position brings the list to its end, where it loads the next
		// page.
		list.setSelection(list.getAdapter().getCount() - 1);
		idleOneSecond();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_club_item_textview_title).containsAll(mine));
		List<String> all = rowTexts(list, R.id.listview_club_item_textview_title);
		// Equal sizes mean no title appears twice, so the next page repeats nothing from the
		// first.
		assertEquals(all.size(), new java.util.HashSet<>(all).size());
	}

	@Test
	public void aLoggedOutVisitorIsAskedToLogInAndOnlyGetsShare() throws Exception {
		// No login follows, so the app runs with no user kept.
		com.lanlaren.wisecity.model.item.WCUser.clearCacheUser(); // a start with no user kept
		int owner = user("visitor-owner");
		club(owner, "游客俱乐部", 0);
		ClubListActivity clubList = clubList();
		ListView list = ((PullToRefreshListView) clubList.findViewById(R.id.club_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_club_item_textview_title).contains("游客俱乐部"));
		clickRow(list, R.id.listview_club_item_textview_title, "游客俱乐部");
		ClubDetailActivity detail = next(clubList, ClubDetailActivity.class);
		AppTestSupport.waitUntil(() -> text(detail, R.id.club_detail_header_textview_title).equals("游客俱乐部"));
		idleOneSecond();
		detail.findViewById(R.id.club_detail_bottom_bar_textview_join_club).performClick();
		idleOneSecond();
		// Without a user, the join tap answers with a login prompt.
		assertEquals("请先登录", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		ClubBaseinfoActivity info = baseinfo(detail, "游客俱乐部");
		idleOneSecond();
		info.findViewById(R.id.nav_title_btn_right).performClick();
		idleOneSecond();
		// find matches only shown TextViews, so these two checks show which buttons the visitor's
		// sheet offers.
		assertTrue(find(info.getWindow().getDecorView(), "分享") != null);
		assertTrue(find(info.getWindow().getDecorView(), "举报") == null);
	}

	// ------------------------------------------------------------------ helpers

	/** From the start to the club list, the club's page and its base info. */
	static ClubBaseinfoActivity openBaseinfo(String title) throws Exception {
		ClubListActivity clubList = clubList();
		ListView list = ((PullToRefreshListView) clubList.findViewById(R.id.club_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_club_item_textview_title).contains(title));
		clickRow(list, R.id.listview_club_item_textview_title, title);
		return baseinfo(next(clubList, ClubDetailActivity.class), title);
	}

	/** Hands the finished screen's result to the screen that started it, as Android does. */
	static void returnResult(Activity parent, Activity child) {
		// The result code and Intent come from what the child set, so the parent sees the same
		// answer it would on a device.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idleOneSecond();
	}

	/** Taps the shown action sheet's button with the title. */
	static void tapSheet(Activity a, String title) {
		// The clock moves before the lookup so the sheet is in place and the guard passes. It
		// moves again after the tap so the tap's posted work runs before the caller goes on.
		idleOneSecond();
		View b = find(a.getWindow().getDecorView(), title);
		if (b == null) throw new AssertionError("no sheet button " + title);
		b.performClick();
		idleOneSecond();
	}

	/** ClubDetailActivity, once it shows the club, then its header: ClubBaseinfoActivity, once loaded. */
	static ClubBaseinfoActivity baseinfo(ClubDetailActivity detail, String title) throws Exception {
		// The header is tapped only once it shows the club, so the base-info screen opens for the
		// right one.
		AppTestSupport.waitUntil(() -> text(detail, R.id.club_detail_header_textview_title).equals(title));
		idleOneSecond();
		detail.findViewById(R.id.club_detail_header_relativelayout_club_baseinfo).performClick();
		ClubBaseinfoActivity info = next(detail, ClubBaseinfoActivity.class);
		AppTestSupport.waitUntil(() -> text(info, R.id.club_baseinfo_club_textview_title).equals(title));
		return info;
	}

	/** Taps the title bar's right button and then the action sheet's button with the title. */
	static void sheet(Activity a, String title) throws Exception {
		idleOneSecond();
		a.findViewById(R.id.nav_title_btn_right).performClick();
		tapSheet(a, title);
	}

	static View find(View v, String text) {
		// The search goes depth first and returns the first match. Hidden views with the same text
		// are passed over, so a sheet that has been closed cannot be tapped.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The latest dialog's positive button, as the user taps it. */
	static void confirm() {
		// The clock moves before the tap so the dialog is in place and the guard passes, and again
		// afterwards so the request it starts gets going.
		idleOneSecond();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleOneSecond();
	}

	/** The logo dialog's 相册, then the album's and the cropper's answers, as Android returns them. */
	static void pickFromAlbum(Activity a) throws Exception {
		idleOneSecond();
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 1 is the second entry of the chooser list, the album.
		shadowOf(choose).clickOnItem(1);
		idleOneSecond();
		// The app starts the album pick for a result, and a file Uri of a blue picture is handed
		// back as its data.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		java.io.File f = AppTestSupport.pictureFile("album", android.graphics.Color.BLUE);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
		idleOneSecond();
		// Once the picked picture arrives, the app starts the crop for a result.
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop answers with a null data Intent, so the picture is written to the EXTRA_OUTPUT
		// Uri that the crop Intent carries.
		MySocialTest.writeTo(crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), MySocialTest.photo(android.graphics.Color.BLUE));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
	}

	/** From the start: the home tab's 户外娱乐 module opens ClubActivity. */
	static ClubActivity clubActivity() throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		View home = main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":0").getView();
		// The clock moves past the guard, since starting the main tab may itself have counted as a
		// tap.
		idleOneSecond();
		home.findViewById(R.id.main_tab_home_header_module_7huwaiyule_relativelayout).performClick();
		return next(main.get(), ClubActivity.class);
	}

	/** ClubActivity's feed, then its more-clubs header: ClubListActivity. */
	static ClubListActivity clubList() throws Exception {
		ClubActivity clubs = clubActivity();
		View feed = clubs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.club_viewpager + ":0").getView();
		idleOneSecond();
		feed.findViewById(R.id.club_home_header_relativelayout_more_club).performClick();
		return next(clubs, ClubListActivity.class);
	}

	/** A club as the server keeps it, with its creator as member. */
	static int club(int owner, String title, int joinLimit) throws Exception {
		// The club row carries the owner as both userId and creatorId. A second row makes the
		// owner a member with role 1, and the club's id is returned.
		int id = addRow("club", "userId", owner, "creatorId", owner, "title", title, "brief", title + "口号", "address", "东城",
				"joinLimit", joinLimit, "status", 1);
		addRow("member", "coe", 1, "objectId", id, "userId", owner, "role", 1, "status", 1);
		return id;
	}

	static String phone(String name) {
		// The hash is taken to eight digits, so both user and login get the same 11-digit number
		// for a name. A hashCode of -123456789 gives 123456789 % 100000000 = 23456789, so the
		// phone is "13923456789".
		return "139" + String.format("%08d", Math.abs(name.hashCode()) % 100000000);
	}

	static int user(String name) throws Exception {
		// The stored password is the "123456" that the tests pass to login.
		return addRow("user", "username", name, "phone", phone(name), "password", "123456", "avatar", "", "sex", 1, "valid", 1,
				"role", 0, "verifyPhone", 1, "score", 0, "chatEnable", 1);
	}

	static int count(String table, Predicate<Map<String, Object>> test) {
		return (int) storedRows(table).stream().filter(test).count();
	}

	static int num(Object o) {
		// Server values may come back as Double or String, so "3.0" becomes 3, and a missing field
		// counts as 0.
		return o == null ? 0 : (int) Double.parseDouble(o.toString());
	}

	/** The screen the activity started, set up with the Intent the app built (earlier starts, such as the login's, are passed over). */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		idleOneSecond();
		Intent intent;
		// getNextStartedActivity hands out each started Intent in order, so starts of other
		// screens are used up and skipped. If none is left, the assertion fails.
		do {
			intent = shadowOf(from).getNextStartedActivity();
			assertTrue("no start of " + cls.getSimpleName(), intent != null);
		} while (intent.getComponent() == null || !cls.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The text each data row of the list shows at the view id, as the list's adapter makes the rows. */
	static List<String> rowTexts(ListView list, int id) {
		List<String> out = new ArrayList<>();
		// getCount also counts header and footer views; those have no view with this id, so they
		// add no text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = rowView(list, i).findViewById(id);
			if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		}
		return out;
	}

	static View rowView(ListView list, int position) {
		// A row on screen comes from the list's own children, so a tap reaches the real view. A
		// row off screen is built fresh by the adapter. With the first visible position at 3 and 5
		// children, positions 3 to 7 come from the children and position 9 from the adapter.
		int first = list.getFirstVisiblePosition();
		if (position >= first && position - first < list.getChildCount()) return list.getChildAt(position - first);
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the row whose view id shows the text, as the list passes the tap on. */
	static void clickRow(ListView list, int id, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = rowView(list, i);
			View v = row.findViewById(id);
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
				// The tap passes the row's position and the adapter's item id, as the list does
				// for a real tap.
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// The error names the texts that were found, so a failure shows what the list held.
		throw new AssertionError("no row " + text + " in " + rowTexts(list, id));
	}
}

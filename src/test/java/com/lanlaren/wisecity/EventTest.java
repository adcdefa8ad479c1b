/*
 * Tests events and the club screens around them: creating events from the feed and inside a club,
 * joining, quitting, cancelling, a full event, group chat through RongIM, club and event topics,
 * the My tab's lists, and the logged-out My tab. Each test resets with freshStart and seeds server
 * rows through addRow and the event helper. It logs in, taps through screens, takes each opened
 * activity with next, and polls asynchronous loading with waitUntil. Results are checked both in
 * views and in stored rows. openEvent and openClubDetail navigate from the start screens to a
 * loaded detail screen. first, shows, rowTextsAll and collect search view trees. chat resolves and
 * builds the conversation screen that RongIM's Intent opens.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.addRow;
import static com.lanlaren.wisecity.AppTestSupport.idleOneSecond;
import static com.lanlaren.wisecity.AppTestSupport.storedRows;
import static com.lanlaren.wisecity.AppTestSupport.text;
import static com.lanlaren.wisecity.AppTestSupport.type;
import static com.lanlaren.wisecity.ClubTest.clickRow;
import static com.lanlaren.wisecity.ClubTest.club;
import static com.lanlaren.wisecity.ClubTest.clubActivity;
import static com.lanlaren.wisecity.ClubTest.confirm;
import static com.lanlaren.wisecity.ClubTest.count;
import static com.lanlaren.wisecity.ClubTest.next;
import static com.lanlaren.wisecity.ClubTest.num;
import static com.lanlaren.wisecity.ClubTest.phone;
import static com.lanlaren.wisecity.ClubTest.rowTexts;
import static com.lanlaren.wisecity.ClubTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.WCEventItemParser;
import com.lanlaren.wisecity.model.item.WCLocalClubGroupItemForRC;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Events (活动): creating one, joining, quitting and cancelling it, group chat, topics, my clubs and events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventTest {

	/**
	 * Wraps every test in this class with the rule built by AppTestSupport.
	 */
	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	@Before
	public void newProcess() throws Exception {
		AppTestSupport.freshStart();
	}

	@Test
	public void createAnEventFromTheFeedAndInsideAClub() throws Exception {
		int owner = user("event-creator");
		int club = club(owner, "徒步俱乐部", 0);
		AppTestSupport.login(phone("event-creator"), "123456");
		// the picker's limits come from the wall clock, its calendar from the device clock: set the device clock to the wall's
		android.os.SystemClock.setCurrentTimeMillis(new java.util.Date().getTime() + 60000);
		ClubActivity clubs = clubActivity();
		// FragmentPagerAdapter tags its page fragments "android:switcher:<pager id>:<position>",
		// so position 0 gives the feed page's view.
		View feed = clubs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.club_viewpager + ":0").getView();
		idleOneSecond();
		feed.findViewById(R.id.nav_title_btn_right).performClick();
		EventCreateActivity create = next(clubs, EventCreateActivity.class);
		idleOneSecond();
		// Checks the validation order one step at a time: an empty title is reported first, then a
		// missing start time, each as the latest toast.
		create.findViewById(R.id.event_create_btn_do).performClick();
		idleOneSecond();
		assertEquals("请填写活动主题", ShadowToast.getTextOfLatestToast());
		type(create, R.id.event_create_et_event_title, "周末烧烤");
		create.findViewById(R.id.event_create_btn_do).performClick();
		idleOneSecond();
		assertEquals("请设置活动开始时间", ShadowToast.getTextOfLatestToast());
		// No tap on the start-time field precedes this, yet pickStartTimeOk asserts that a picker
		// is showing. The in-club flow below taps the field first.
		pickStartTimeOk();
		assertTrue(text(create, R.id.event_create_et_event_starttime).startsWith("活动开始时间: "));
		type(create, R.id.event_create_et_event_location, "江边");
		type(create, R.id.event_create_et_event_desc, "自带食材");
		type(create, R.id.event_create_et_event_limit_count, "10");
		create.findViewById(R.id.event_create_btn_do).performClick();
		confirm();
		AppTestSupport.waitUntil(create::isFinishing);
		assertEquals("发起成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> first = storedRows("event").stream().filter(r -> "周末烧烤".equals(r.get("title"))).findFirst().get();
		assertEquals("江边", first.get("address"));
		// limitCount is stored as the text that was typed ("10"), not as a number.
		assertEquals("10", first.get("limitCount"));
		// An event created from the feed has clubId 0.
		assertEquals(0, num(first.get("clubId")));
		// the same screen, opened to edit that event, shows the event's own title, place and text
		EventCreateActivity edit = Robolectric.buildActivity(EventCreateActivity.class, new Intent(clubs, EventCreateActivity.class)
				.putExtra("eventItem", WCEventItemParser.parseItem(new JSONObject(first)))).setup().get();
		assertEquals("活动修改", text(edit, R.id.nav_title_title_text));
		assertEquals("周末烧烤|江边|自带食材", text(edit, R.id.event_create_et_event_title) + "|"
				+ text(edit, R.id.event_create_et_event_location) + "|" + text(edit, R.id.event_create_et_event_desc));

		ClubDetailActivity detail = openClubDetail(club);
		// The joined bottom buttons, which hold the create-event button, appear only once the
		// detail has loaded for the owner.
		AppTestSupport.waitUntil(() -> detail.findViewById(R.id.club_detail_bottom_bar_linearlayout_joinedbuttons).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.club_detail_bottom_bar_linearlayout_to_create_event).performClick();
		EventCreateActivity inClub = next(detail, EventCreateActivity.class);
		assertTrue(text(inClub, R.id.event_create_tv_top_tip).contains("徒步俱乐部"));
		type(inClub, R.id.event_create_et_event_title, "山顶看日出");
		idleOneSecond();
		inClub.findViewById(R.id.event_create_et_event_starttime).performClick();
		idleOneSecond();
		pickStartTimeOk();
		type(inClub, R.id.event_create_et_event_location, "北山");
		type(inClub, R.id.event_create_et_event_desc, "凌晨四点出发");
		type(inClub, R.id.event_create_et_event_limit_count, "5");
		inClub.findViewById(R.id.event_create_btn_do).performClick();
		confirm();
		AppTestSupport.waitUntil(inClub::isFinishing);
		assertEquals(club, num(storedRows("event").stream().filter(r -> "山顶看日出".equals(r.get("title"))).findFirst().get().get("clubId")));
		// The creator's own member row for the feed event has coe 2 (event), role 1, and objectId
		// set to that event's idd.
		assertEquals(1, count("member", r -> num(r.get("coe")) == 2 && num(r.get("userId")) == owner
				&& num(r.get("objectId")) == num(first.get("idd")) && num(r.get("role")) == 1));
	}

	@Test
	public void joinQuitAndCancelAnEvent() throws Exception {
		int owner = user("join-event-owner");
		// Two events: the guest joins and quits the first, and the owner cancels the second.
		int event = event(owner, 0, "看电影", 0);
		int other = event(owner, 0, "打台球", 0);
		int guest = user("join-event-guest");
		AppTestSupport.login(phone("join-event-guest"), "123456");
		EventDetailActivity detail = openEvent("看电影");
		View join = detail.findViewById(R.id.event_detail_bottom_bar_textview_join_event);
		AppTestSupport.screenshot(detail, "event-detail");
		assertEquals("+我要参加", text(detail, R.id.event_detail_bottom_bar_textview_join_event));
		join.performClick();
		AppTestSupport.waitUntil(() -> "成功加入".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我要退出", text(detail, R.id.event_detail_bottom_bar_textview_to_quit_or_cancel_event));
		// "2人" counts the owner, whom the event helper adds as a member, plus the guest.
		assertEquals("2人", text(detail, R.id.event_detail_member_forum_count_textview_member_count));
		assertEquals(1, count("member", r -> num(r.get("coe")) == 2 && num(r.get("objectId")) == event && num(r.get("userId")) == guest));
		idleOneSecond();
		detail.findViewById(R.id.event_detail_member_forum_count_relativelayout_members).performClick();
		ClubEventMembersActivity members = next(detail, ClubEventMembersActivity.class);
		ListView mlist = ((PullToRefreshListView) members.findViewById(R.id.my_visitors_pulltorefresh_listview)).getRefreshableView();
		// Members are listed owner first, then the guest who just joined.
		AppTestSupport.waitUntil(() -> rowTexts(mlist, R.id.listview_user_item_textview_user_name)
				.equals(List.of("join-event-owner", "join-event-guest")));
		idleOneSecond();
		detail.findViewById(R.id.event_detail_bottom_bar_linearlayout_to_quit_or_cancel_event).performClick();
		idleOneSecond();
		assertEquals("真的要退出活动吗？", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		confirm();
		AppTestSupport.waitUntil(() -> "已退出".equals(ShadowToast.getTextOfLatestToast()));
		// Quitting closes the detail screen, and the guest's member row is removed.
		assertTrue(detail.isFinishing());
		assertEquals(0, count("member", r -> num(r.get("coe")) == 2 && num(r.get("objectId")) == event && num(r.get("userId")) == guest));

		AppTestSupport.login(phone("join-event-owner"), "123456");
		EventDetailActivity mine = openEvent("打台球");
		assertEquals("取消活动", text(mine, R.id.event_detail_bottom_bar_textview_to_quit_or_cancel_event));
		mine.findViewById(R.id.event_detail_bottom_bar_linearlayout_to_quit_or_cancel_event).performClick();
		confirm();
		AppTestSupport.waitUntil(() -> "已取消".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(mine.isFinishing());
		// The cancelled event's stored status is expected to be 7, while the event that was only
		// quit keeps status 1.
		assertEquals(7, num(storedRows("event").stream().filter(r -> num(r.get("idd")) == other).findFirst().get().get("status")));
		assertEquals(1, num(storedRows("event").stream().filter(r -> num(r.get("idd")) == event).findFirst().get().get("status")));
		EventDetailActivity cancelled = openEvent("打台球");
		// Reopening the cancelled event shows 已取消 on the join button.
		assertEquals("已取消", text(cancelled, R.id.event_detail_bottom_bar_textview_join_event));
	}

	@Test
	public void aFullEventRefusesANewMember() throws Exception {
		int owner = user("full-event-owner");
		int event = event(owner, 0, "双人网球", 0);
		// The owner's member row already fills a limit of 1, so any join is refused.
		AppTestSupport.server().set("event", event, "limitCount", 1);
		user("full-event-guest");
		AppTestSupport.login(phone("full-event-guest"), "123456");
		EventDetailActivity detail = openEvent("双人网球");
		detail.findViewById(R.id.event_detail_bottom_bar_textview_join_event).performClick();
		AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& "人数已满".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
		assertEquals("+我要参加", text(detail, R.id.event_detail_bottom_bar_textview_join_event));
		// Only the owner's member row remains: the refused join stored nothing.
		assertEquals(1, count("member", r -> num(r.get("coe")) == 2 && num(r.get("objectId")) == event));
	}

	@Test
	public void groupChatForAClubAndAnEvent() throws Exception {
		int owner = user("chat-owner");
		int club = club(owner, "象棋俱乐部", 0);
		int member = user("chat-member");
		// Club memberships use coe 1 and event memberships use coe 2. Role 3 is used here for
		// plain members, and the helpers use role 1 for creators.
		addRow("member", "coe", 1, "objectId", club, "userId", member, "role", 3, "status", 1);
		int event = event(owner, 0, "象棋比赛", 0);
		addRow("member", "coe", 2, "objectId", event, "userId", member, "role", 3, "status", 1);
		// An event whose only member is its owner, used at the end to hit the no-participants
		// toast.
		event(owner, 0, "独自散步", 0);
		AppTestSupport.login(phone("chat-member"), "123456");

		ClubDetailActivity detail = openClubDetail(club);
		// The chat count 2 is the owner plus the member added above.
		assertEquals("群聊(2)", text(detail, R.id.club_detail_bottom_bar_textview_to_chat));
		ConversationActivity clubChat = chat(detail, R.id.club_detail_bottom_bar_linearlayout_to_chat);
		assertEquals("俱乐部", text(clubChat, R.id.nav_title_btn_right));
		// Club groups are keyed "wccl" plus the club id and event groups "wcev" plus the event id.
		// The polling lasts until the group's name has been cached.
		AppTestSupport.waitUntil(() -> WCLocalClubGroupItemForRC.sharedInstance().getLocalUserRCWithGroupId("wccl" + club) != null);
		assertEquals("象棋俱乐部", WCLocalClubGroupItemForRC.sharedInstance().getLocalUserRCWithGroupId("wccl" + club).getUsername());

		// The conversation screen's input has no id used here, so the first EditText in a
		// depth-first walk is taken.
		android.widget.EditText input = (android.widget.EditText) first(clubChat.getWindow().getDecorView(), android.widget.EditText.class);
		input.setText("今晚八点开局");
		ClubTest.find(clubChat.getWindow().getDecorView(), "发送").performClick();
		idleOneSecond();
		AppTestSupport.waitUntil(() -> shows(clubChat.getWindow().getDecorView(), "今晚八点开局"));
		AppTestSupport.screenshot(clubChat, "club-chat");

		// a group the chat list does not know the name of yet: the kit asks the app's provider, which asks event/viewForRCApi
		int unseen = event(owner, 0, "象棋复盘", 0);
		addRow("member", "coe", 2, "objectId", unseen, "userId", member, "role", 3, "status", 1);
		// Starts the conversation through RongIM directly, then checks and builds the screen its
		// Intent resolves to, as chat does.
		io.rong.imkit.RongIM.getInstance().startConversation(clubChat, io.rong.imlib.model.Conversation.ConversationType.GROUP, "wcev" + unseen, null);
		Intent view = shadowOf(clubChat).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), clubChat.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ConversationActivity unseenChat = Robolectric.buildActivity(ConversationActivity.class, view).setup().get();
		// An event group's shown name is "[活动] " followed by the event title.
		AppTestSupport.waitUntil(() -> shows(unseenChat.getWindow().getDecorView(), "[活动] 象棋复盘"));
		assertEquals("活动", text(unseenChat, R.id.nav_title_btn_right));

		EventDetailActivity eventDetail = openEvent("象棋比赛");
		ConversationActivity eventChat = chat(eventDetail, R.id.event_detail_bottom_bar_linearlayout_to_chat);
		assertEquals("活动", text(eventChat, R.id.nav_title_btn_right));
		assertEquals("[活动] 象棋比赛", WCLocalClubGroupItemForRC.sharedInstance().getLocalUserRCWithGroupId("wcev" + event).getUsername());

		AppTestSupport.login(phone("chat-owner"), "123456");
		EventDetailActivity alone = openEvent("独自散步");
		alone.findViewById(R.id.event_detail_bottom_bar_linearlayout_to_chat).performClick();
		idleOneSecond();
		// With the owner as the only member, the chat tap gives a toast instead of opening a
		// conversation.
		assertEquals("尚未有人参与，不能发起群聊", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topicsOfAClubAndOfAnEvent() throws Exception {
		int owner = user("topic-owner");
		int club = club(owner, "书法俱乐部", 0);
		int event = event(owner, club, "书法展", 0);
		// Three topics: one in the club only, one in the club and the event, and one outside both.
		addRow("forum", "userId", owner, "clubId", club, "title", "练字心得", "content", "每天一页", "categoryId", 6, "forumMainId", 0, "updateTime", "2030-01-01 08:00:00");
		addRow("forum", "userId", owner, "clubId", club, "eventId", event, "title", "展览安排", "content", "周六布展", "categoryId", 6, "forumMainId", 0, "updateTime", "2030-01-01 08:00:00");
		addRow("forum", "userId", owner, "title", "别处的话题", "content", "无关", "categoryId", 1, "forumMainId", 0, "updateTime", "2030-01-01 08:00:00");
		AppTestSupport.login(phone("topic-owner"), "123456");

		ClubDetailActivity detail = openClubDetail(club);
		// The club count 2 includes the topic that also belongs to the event and excludes the
		// unrelated one.
		assertEquals("2", text(detail, R.id.club_detail_header_textview_forum_count));
		detail.findViewById(R.id.club_detail_header_relativelayout_forum).performClick();
		ClubEventForumActivity clubTopics = next(detail, ClubEventForumActivity.class);
		ListView list = ((PullToRefreshListView) clubTopics.findViewById(R.id.forum_my_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.forum_home_textview_title).size() == 2);
		// Expects the topic added second listed first; both share the same updateTime.
		assertEquals(List.of("展览安排", "练字心得"), rowTexts(list, R.id.forum_home_textview_title));
		clickRow(list, R.id.forum_home_textview_title, "练字心得");
		Intent open = shadowOf(clubTopics).getNextStartedActivity();
		assertEquals(ForumDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(num(storedRows("forum").stream().filter(r -> "练字心得".equals(r.get("title"))).findFirst().get().get("idd")),
				open.getIntExtra("mainForumItemIdd", 0));

		idleOneSecond();
		detail.findViewById(R.id.club_detail_bottom_bar_linearlayout_to_create_forum).performClick();
		ForumCreateActivity create = next(detail, ForumCreateActivity.class);
		type(create, R.id.forum_create_et_title, "新手求帖");
		type(create, R.id.forum_create_et_content, "推荐什么字帖");
		idleOneSecond();
		create.findViewById(R.id.forum_create_btn_do).performClick();
		confirm();
		AppTestSupport.waitUntil(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Object> posted = storedRows("forum").stream().filter(r -> "新手求帖".equals(r.get("title"))).findFirst().get();
		assertEquals(club, num(posted.get("clubId")));
		// A topic posted from the club screen gets the club id and eventId 0.
		assertEquals(0, num(posted.get("eventId")));

		EventDetailActivity eventDetail = openEvent("书法展");
		eventDetail.findViewById(R.id.event_detail_member_forum_count_relativelayout_forums).performClick();
		ClubEventForumActivity eventTopics = next(eventDetail, ClubEventForumActivity.class);
		ListView elist = ((PullToRefreshListView) eventTopics.findViewById(R.id.forum_my_list_pulltorefresh_listview)).getRefreshableView();
		// The event's topic list shows only the topic carrying its eventId.
		AppTestSupport.waitUntil(() -> rowTexts(elist, R.id.forum_home_textview_title).equals(List.of("展览安排")));
		idleOneSecond();
		eventDetail.findViewById(R.id.event_detail_bottom_bar_linearlayout_to_create_forum).performClick();
		ForumCreateActivity createInEvent = next(eventDetail, ForumCreateActivity.class);
		type(createInEvent, R.id.forum_create_et_title, "展品清单");
		type(createInEvent, R.id.forum_create_et_content, "二十幅作品");
		idleOneSecond();
		createInEvent.findViewById(R.id.forum_create_btn_do).performClick();
		confirm();
		// The test polls the stored rows rather than a toast to know the post has landed.
		AppTestSupport.waitUntil(() -> count("forum", r -> "展品清单".equals(r.get("title"))) == 1);
		Map<String, Object> inEvent = storedRows("forum").stream().filter(r -> "展品清单".equals(r.get("title"))).findFirst().get();
		assertEquals(event, num(inEvent.get("eventId")));
		// The event belongs to the club, so its new topic carries both the event id and the club
		// id.
		assertEquals(club, num(inEvent.get("clubId")));
	}

	@Test
	public void myClubsEventsAndApplications() throws Exception {
		int other = user("my-other");
		int me = user("my-me");
		int mine = club(me, "我的俱乐部", 0);
		int joined = club(other, "加入的俱乐部", 0);
		addRow("member", "coe", 1, "objectId", joined, "userId", me, "role", 3, "status", 1);
		club(other, "别人的俱乐部", 0);
		// A club created with joinLimit 1. The pending application below points at it.
		int waiting = club(other, "待审核俱乐部", 1);
		event(me, 0, "我发起的活动", 0);
		int joinedEvent = event(other, 0, "我参加的活动", 0);
		addRow("member", "coe", 2, "objectId", joinedEvent, "userId", me, "role", 3, "status", 1);
		event(other, 0, "别人的活动", 0);
		// A pending application (addMember) by this user to join that club; its objectTitle is
		// what the apply list shows.
		addRow("addMember", "coe", 1, "kind", 1, "objectId", waiting, "userId", me, "status", 1, "message", "请通过", "objectTitle", "待审核俱乐部");
		AppTestSupport.login(phone("my-me"), "123456");
		ClubActivity clubs = clubActivity();
		clubs.findViewById(R.id.club_tab_1).performClick();
		idleOneSecond();
		// After tapping tab 1 and idling, the My page's fragment is found by the pager tag with
		// position 1.
		View my = clubs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.club_viewpager + ":1").getView();

		my.findViewById(R.id.club_my_relativelayout_my_club_list).performClick();
		ClubMyListActivity myClubs = next(clubs, ClubMyListActivity.class);
		ListView clubList = ((PullToRefreshListView) myClubs.findViewById(R.id.club_my_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(clubList, R.id.listview_club_item_textview_title).size() == 2);
		// The list shows only clubs the user owns or has joined, with the joined club above the
		// owned one.
		assertEquals(List.of("加入的俱乐部", "我的俱乐部"), rowTexts(clubList, R.id.listview_club_item_textview_title));
		idleOneSecond();
		myClubs.findViewById(R.id.nav_title_btn_right).performClick();
		ClubCreateActivity create = next(myClubs, ClubCreateActivity.class);
		idleOneSecond();
		create.findViewById(R.id.club_create_iv_logo).performClick();
		ClubTest.pickFromAlbum(create);
		AppTestSupport.waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		type(create, R.id.club_create_et_club_title, "新建的俱乐部");
		type(create, R.id.club_create_et_club_location, "西城");
		type(create, R.id.club_create_et_club_brief, "新口号");
		type(create, R.id.club_create_et_club_desc, "新介绍");
		idleOneSecond();
		create.findViewById(R.id.club_create_btn_do).performClick();
		confirm();
		AppTestSupport.waitUntil(create::isFinishing);
		// Hands the finished create screen's result back to the list, which then reloads with the
		// new club on top.
		ClubTest.returnResult(myClubs, create);
		AppTestSupport.waitUntil(() -> rowTexts(clubList, R.id.listview_club_item_textview_title)
				.equals(List.of("新建的俱乐部", "加入的俱乐部", "我的俱乐部")));
		// A club created through this screen is stored with joinLimit 1.
		assertEquals(1, num(storedRows("club").stream().filter(r -> "新建的俱乐部".equals(r.get("title"))).findFirst().get().get("joinLimit")));

		idleOneSecond();
		my.findViewById(R.id.club_my_relativelayout_my_create_event).performClick();
		EventMyListActivity created = next(clubs, EventMyListActivity.class);
		ListView createdList = ((PullToRefreshListView) created.findViewById(R.id.club_my_list_pulltorefresh_listview)).getRefreshableView();
		// Created events and joined events open the same list activity; the row tapped on the My
		// page decides which one it shows.
		AppTestSupport.waitUntil(() -> rowTexts(createdList, R.id.listview_event_item_textview_title).equals(List.of("我发起的活动")));

		idleOneSecond();
		my.findViewById(R.id.club_my_relativelayout_my_join_event).performClick();
		EventMyListActivity joinedEvents = next(clubs, EventMyListActivity.class);
		ListView joinedList = ((PullToRefreshListView) joinedEvents.findViewById(R.id.club_my_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(joinedList, R.id.listview_event_item_textview_title).equals(List.of("我参加的活动")));

		idleOneSecond();
		my.findViewById(R.id.club_my_relativelayout_my_apply).performClick();
		ClubEventMyApplyForMemberActivity applies = next(clubs, ClubEventMyApplyForMemberActivity.class);
		ListView applyList = ((PullToRefreshListView) applies.findViewById(R.id.clubevent_myapply_formember_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(applyList, R.id.listview_clubevent_myapply_formember_textview_title)
				.equals(List.of("加入俱乐部: 待审核俱乐部")));
		// A pending application shows the status text 等待验证.
		assertEquals(List.of("等待验证"), rowTexts(applyList, R.id.listview_clubevent_myapply_formember_textview_status));
		clickRow(applyList, R.id.listview_clubevent_myapply_formember_textview_title, "加入俱乐部: 待审核俱乐部");
		ClubDetailActivity detail = next(applies, ClubDetailActivity.class);
		AppTestSupport.waitUntil(() -> text(detail, R.id.club_detail_header_textview_title).equals("待审核俱乐部"));
	}

	@Test
	public void myTabAsksALoggedOutUserToLogIn() throws Exception {
		com.lanlaren.wisecity.model.item.WCUser.clearCacheUser(); // a start with no user kept
		ClubActivity clubs = clubActivity();
		clubs.findViewById(R.id.club_tab_1).performClick();
		idleOneSecond();
		assertEquals("请先登录", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// The pager stays on page 0 while the login prompt is up.
		assertEquals(0, ((android.support.v4.view.ViewPager) clubs.findViewById(R.id.club_viewpager)).getCurrentItem());
	}

	// ------------------------------------------------------------------ helpers

	static View first(View v, Class<?> cls) {
		// Depth-first, pre-order: a matching view is returned before its children are searched.
		// The method returns null when nothing under v matches.
		if (cls.isInstance(v)) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = first(((android.view.ViewGroup) v).getChildAt(i), cls);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Whether a shown text view (or list row) under v holds the text. */
	static boolean shows(View v, String text) {
		// Matches on containment, so "[活动] 象棋复盘" is found inside a longer row text.
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) return true;
		// A ListView's rows are read through its adapter, so rows not attached as children are
		// searched too.
		if (v instanceof ListView) {
			for (String t : rowTextsAll((ListView) v)) if (t.contains(text)) return true;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	static List<String> rowTextsAll(ListView list) {
		List<String> out = new java.util.ArrayList<>();
		// A list without an adapter gives an empty result; otherwise every adapter position is
		// built as a row view and read.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			collect(ClubTest.rowView(list, i), out);
		}
		return out;
	}

	static void collect(View v, List<String> out) {
		// Adds every TextView's text in pre-order, including empty texts and those of views that
		// are not visible.
		if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Taps the chat button; RongIM's Intent opens the screen Android resolves it to (ConversationActivity). */
	static ConversationActivity chat(android.app.Activity detail, int button) {
		// Idles before and after the tap. The started Intent is then read from the detail screen's
		// shadow and resolved through the package manager, to prove it lands on
		// ConversationActivity.
		idleOneSecond();
		detail.findViewById(button).performClick();
		idleOneSecond();
		Intent view = shadowOf(detail).getNextStartedActivity();
		android.content.pm.ResolveInfo to = detail.getPackageManager().resolveActivity(view, 0);
		assertEquals(ConversationActivity.class.getName(), to.activityInfo.name);
		ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, view).setup().get();
		idleOneSecond();
		return chat;
	}

	/** An event as the server keeps it, with its creator as member. */
	static int event(int owner, int club, String title, int joinLimit) throws Exception {
		// The address and description are derived from the title, so "看电影" gives "看电影地点" and
		// "看电影介绍". The start time is fixed in 2030.
		int id = addRow("event", "userId", owner, "creatorId", owner, "clubId", club, "title", title, "address", title + "地点",
				"desc", title + "介绍", "startTime", "2030-06-01 09:00:00", "status", 1, "joinLimit", joinLimit);
		// Adds the owner as an event member (coe 2, role 1), so every event starts with one
		// member. The member and limit checks rely on this.
		addRow("member", "coe", 2, "objectId", id, "userId", owner, "role", 1, "status", 1);
		return id;
	}

	/** From the start, the feed's row for the event: EventDetailActivity, once loaded. */
	static EventDetailActivity openEvent(String title) throws Exception {
		// The event must appear in the feed's first page, since the method polls only that list
		// before clicking its row.
		ClubActivity clubs = clubActivity();
		View feed = clubs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.club_viewpager + ":0").getView();
		ListView list = ((PullToRefreshListView) feed.findViewById(R.id.club_home_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_event_item_textview_title).contains(title));
		clickRow(list, R.id.listview_event_item_textview_title, title);
		EventDetailActivity detail = next(clubs, EventDetailActivity.class);
		// Returns only after the detail screen shows this title, so callers read loaded data.
		AppTestSupport.waitUntil(() -> text(detail, R.id.event_detail_baseinfo_textview_title).equals(title));
		idleOneSecond();
		return detail;
	}

	/** From the start, the club list's row for the club: ClubDetailActivity, once loaded. */
	static ClubDetailActivity openClubDetail(int club) throws Exception {
		// Looks up the club's title from its stored row by idd. The row is then found in the club
		// list by that title, so titles must be unique within a test.
		String title = storedRows("club").stream().filter(r -> num(r.get("idd")) == club).findFirst().get().get("title").toString();
		ClubListActivity clubList = ClubTest.clubList();
		ListView list = ((PullToRefreshListView) clubList.findViewById(R.id.club_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_club_item_textview_title).contains(title));
		clickRow(list, R.id.listview_club_item_textview_title, title);
		ClubDetailActivity detail = next(clubList, ClubDetailActivity.class);
		AppTestSupport.waitUntil(() -> text(detail, R.id.club_detail_header_textview_title).equals(title));
		idleOneSecond();
		return detail;
	}

	/** The start-time picker the screen showed: its OK, taking the time it offers (now). */
	static void pickStartTimeOk() {
		// Takes the application's latest popup window, which is the picker opened last. The test
		// fails if that popup is not showing.
		PopupWindow picker = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(picker.isShowing());
		picker.getContentView().findViewById(R.id.pick_ymdhm_datetime_btn_ok).performClick();
		idleOneSecond();
	}
}

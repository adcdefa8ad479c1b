/*
 * Robolectric tests that drive the comment list, comment create, reply thread and report screens,
 * then check both the visible rows and the rows stored in the test backend. Each test seeds users
 * and rows through AppTestSupport.addRow or the comment helper, logs in where needed, and opens
 * the list either by tapping through a detail screen (commentsFromDetail) or with a hand-built
 * Intent (commentList). Screens are chained with ClubTest.next and results handed back with
 * returnResult. Assertions mostly run inside waitUntil so that asynchronous loads can land before
 * the check.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.addRow;
import static com.lanlaren.wisecity.AppTestSupport.idleOneSecond;
import static com.lanlaren.wisecity.AppTestSupport.storedRows;
import static com.lanlaren.wisecity.AppTestSupport.text;
import static com.lanlaren.wisecity.AppTestSupport.type;
import static com.lanlaren.wisecity.ClubTest.clickRow;
import static com.lanlaren.wisecity.ClubTest.confirm;
import static com.lanlaren.wisecity.ClubTest.count;
import static com.lanlaren.wisecity.ClubTest.next;
import static com.lanlaren.wisecity.ClubTest.num;
import static com.lanlaren.wisecity.ClubTest.phone;
import static com.lanlaren.wisecity.ClubTest.returnResult;
import static com.lanlaren.wisecity.ClubTest.rowTexts;
import static com.lanlaren.wisecity.ClubTest.rowView;
import static com.lanlaren.wisecity.ClubTest.tapSheet;
import static com.lanlaren.wisecity.ClubTest.user;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Comments (留言) on a shop, an item, a yellow page and a deal, their reply threads, and reports.
 * The comment list opens from the detail screens, or with the Intent they build: moduleId (1 shop,
 * 2 item, 3 yellow page, 4-7 deals by kind), objectId and the author's user id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentTest {

	/**
	 * The support rule wraps every test in this class.
	 */
	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	@Before
	public void newProcess() throws Exception {
		// Runs before every test, so each test seeds its own users and rows instead of depending
		// on test order.
		AppTestSupport.freshStart();
	}

	/**
	 * For each of four module ids, the test seeds one comment, opens the list from the matching
	 * detail screen, and checks that an empty submit is refused. It then posts a comment, checks
	 * that it shows above the seeded one, and checks its stored fields.
	 */
	@Test
	public void readAndPostCommentsOnAShopAnItemAYellowPageAndADeal() throws Exception {
		int author = user("comment-author");
		int other = user("comment-other");
		int me = user("comment-me");
		int shop = addRow("shop", "userId", author, "name", "留言小店", "address", "东城", "status", 1);
		int item = addRow("item", "userId", author, "shopId", shop, "title", "留言商品", "price", 100, "kind", 1, "status", 1);
		int page = addRow("yellowPage", "userId", author, "name", "修锁电话", "phone", "0571-1234", "categoryId", 91, "status", 1,
				"updateTime", "2030-01-01 08:00:00");
		int deal = addRow("deal", "userId", author, "dealKind", 1, "title", "留言自行车", "price", 200, "status", 1,
				"updateTime", "2030-01-01 08:00:00", "images", "");
		// Pairs of {moduleId, objectId}; 6 is the module id paired here with the dealKind 1 deal,
		// and commentsFromDetail routes any id other than 1 to 3 through its deal branch.
		int[][] targets = { { 1, shop }, { 2, item }, { 3, page }, { 6, deal } };
		for (int[] t : targets) {
			// Seeded as the other user with replyTo 0, so each target starts with one top-level
			// comment such as "先来看看1".
			comment(other, t[0], t[1], "先来看看" + t[0], 0);
		}
		// Logging in only after seeding means the new comment's stored userId can be told apart
		// from the seeded one.
		AppTestSupport.login(phone("comment-me"), "123456");
		for (int[] t : targets) {
			WCCommentListActivity list = commentsFromDetail(t[0]);
			// Confirms that the detail screen passed the right object id into the list's Intent.
			assertEquals(t[1], list.getIntent().getIntExtra("objectId", 0));
			ListView rowsView = listOf(list);
			AppTestSupport.waitUntil(() -> rowTexts(rowsView, R.id.comment_list_item_textview_content).equals(List.of("先来看看" + t[0])));
			idleOneSecond();
			list.findViewById(R.id.comment_list_bottom_btn_do_create_comment).performClick();
			WCCommentCreateActivity create = next(list, WCCommentCreateActivity.class);
			idleOneSecond();
			create.findViewById(R.id.comment_create_btn_do).performClick();
			idleOneSecond();
			// Submitting before typing must be refused with this toast, and the create screen
			// stays open.
			assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
			type(create, R.id.comment_create_et_content, "我的留言" + t[0]);
			idleOneSecond();
			create.findViewById(R.id.comment_create_btn_do).performClick();
			// A successful post finishes the create screen, which is the signal to check the toast
			// and return its result.
			AppTestSupport.waitUntil(create::isFinishing);
			assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
			// Hands the create screen's result back to the list, after which the list must show
			// the new comment first, ahead of the seeded one.
			returnResult(list, create);
			AppTestSupport.waitUntil(() -> rowTexts(rowsView, R.id.comment_list_item_textview_content)
					.equals(List.of("我的留言" + t[0], "先来看看" + t[0])));
			// Finds the stored row by its unique content, since the id of the newly posted comment
			// is not returned to the test.
			Map<String, Object> stored = storedRows("comment").stream().filter(r -> ("我的留言" + t[0]).equals(r.get("content"))).findFirst().get();
			assertEquals(me, num(stored.get("userId")));
			assertEquals(t[0], num(stored.get("moduleId")));
			assertEquals(t[1], num(stored.get("objectId")));
			// A top-level comment is stored as a reply to the object's author, with
			// replyToCommentId 0.
			assertEquals(author, num(stored.get("replyToUserId")));
			assertEquals(0, num(stored.get("replyToCommentId")));
		}
	}

	/**
	 * Covers a reply thread: it opens the replies under a comment, posts a reply, deletes that
	 * reply from the thread, and then deletes the user's own top-level comment from the list.
	 */
	@Test
	public void replyToACommentDeleteMyReplyAndMyComment() throws Exception {
		int author = user("thread-author");
		int other = user("thread-other");
		int me = user("thread-me");
		int page = addRow("yellowPage", "userId", author, "name", "搬家公司", "phone", "0571-5678");
		// Thread setup: other asks a question, author replies to it, and me posts a separate
		// top-level comment.
		int first = comment(other, 3, page, "价格公道吗", 0);
		comment(author, 3, page, "很公道", first);
		int mine = comment(me, 3, page, "我也想问", 0);
		AppTestSupport.login(phone("thread-me"), "123456");
		WCCommentListActivity list = commentList(3, page, author);
		ListView rowsView = listOf(list);
		// Only the two top-level comments become list rows; the author's reply is shown as a count
		// under its parent.
		AppTestSupport.waitUntil(() -> rowTexts(rowsView, R.id.comment_list_item_textview_content).size() == 2);
		// List positions run one ahead of the rowTexts index, so an index of 0 becomes position 1
		// for rowView.
		int at = rowTexts(rowsView, R.id.comment_list_item_textview_content).indexOf("价格公道吗") + 1;
		assertEquals("更多1条回复...", ((android.widget.TextView) rowView(rowsView, at)
				.findViewById(R.id.comment_single_reply_tip_view_textview_replycount)).getText().toString());
		idleOneSecond();
		rowView(rowsView, at).findViewById(R.id.comment_single_reply_tip_view_linearlayout).performClick();
		WCCommentReplyActivity thread = next(list, WCCommentReplyActivity.class);
		// The reply screen's list lives inside a pull-to-refresh wrapper, so the inner ListView is
		// taken from it.
		ListView replies = ((PullToRefreshListView) thread.findViewById(R.id.comment_reply_list_pulltorefresh_listview)).getRefreshableView();
		AppTestSupport.waitUntil(() -> replies(replies).equals(List.of("thread-author: 很公道")));
		// The parent comment's text appears once in the reply screen, apart from the reply rows.
		assertEquals(List.of("价格公道吗"), rowTexts(replies, R.id.comment_list_item_textview_content));
		AppTestSupport.screenshot(list, "comment-list");
		AppTestSupport.screenshot(thread, "comment-reply");

		idleOneSecond();
		thread.findViewById(R.id.comment_bottom_handle_view_linearlayout_reply).performClick();
		WCCommentCreateActivity reply = next(thread, WCCommentCreateActivity.class);
		type(reply, R.id.comment_create_et_content, "谢谢回答");
		idleOneSecond();
		reply.findViewById(R.id.comment_create_btn_do).performClick();
		AppTestSupport.waitUntil(reply::isFinishing);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> stored = storedRows("comment").stream().filter(r -> "谢谢回答".equals(r.get("content"))).findFirst().get();
		// A reply made from the thread points at the parent comment and at that comment's author
		// (other), not at the object's author.
		assertEquals(first, num(stored.get("replyToCommentId")));
		assertEquals(other, num(stored.get("replyToUserId")));
		returnResult(thread, reply);
		AppTestSupport.waitUntil(() -> replies(replies).equals(List.of("thread-author: 很公道", "thread-me: 谢谢回答")));

		// Reply rows sit two positions past their replies() index, so index 1 gives position 3.
		int myReply = replies(replies).indexOf("thread-me: 谢谢回答") + 2;
		// Tapping one's own reply opens an action sheet, where deleting must then be confirmed.
		replies.performItemClick(rowView(replies, myReply), myReply, 0);
		tapSheet(thread, "删除");
		confirm();
		AppTestSupport.waitUntil(() -> count("comment", r -> "谢谢回答".equals(r.get("content"))) == 0);
		AppTestSupport.waitUntil(() -> replies(replies).equals(List.of("thread-author: 很公道")));

		// Same one-position offset as above, applied to the main list after returning from the
		// thread.
		int myRow = rowTexts(rowsView, R.id.comment_list_item_textview_content).indexOf("我也想问") + 1;
		idleOneSecond();
		rowView(rowsView, myRow).findViewById(R.id.comment_bottom_handle_view_linearlayout_delete).performClick();
		confirm();
		// "idd" is the id column of stored rows; the check waits until no stored row carries the
		// deleted comment's id.
		AppTestSupport.waitUntil(() -> count("comment", r -> num(r.get("idd")) == mine) == 0);
		AppTestSupport.waitUntil(() -> rowTexts(rowsView, R.id.comment_list_item_textview_content).equals(List.of("价格公道吗")));
	}

	/**
	 * Reports a comment from the list and a club from its base info screen, checking the
	 * empty-reason toast and the stored report rows.
	 */
	@Test
	public void reportACommentAndAClub() throws Exception {
		int author = user("report-author");
		int other = user("report-other");
		user("report-me");
		// This deal has dealKind 5 and is opened below as module 4.
		int deal = addRow("deal", "userId", author, "dealKind", 5, "startPlace", "东城", "endPlace", "西城");
		int bad = comment(other, 4, deal, "广告广告", 0);
		int club = ClubTest.club(other, "可疑俱乐部", 0);
		AppTestSupport.login(phone("report-me"), "123456");
		WCCommentListActivity list = commentList(4, deal, author);
		ListView rowsView = listOf(list);
		AppTestSupport.waitUntil(() -> rowTexts(rowsView, R.id.comment_list_item_textview_content).equals(List.of("广告广告")));
		idleOneSecond();
		// Position 1 is the only comment row, "广告广告".
		rowView(rowsView, 1).findViewById(R.id.comment_bottom_handle_view_linearlayout_report).performClick();
		WCReportActivity report = next(list, WCReportActivity.class);
		AppTestSupport.screenshot(report, "report");
		report.findViewById(R.id.report_create_btn_do).performClick();
		idleOneSecond();
		assertEquals("请填写举报原因", ShadowToast.getTextOfLatestToast());
		type(report, R.id.report_create_et_content, "发广告");
		idleOneSecond();
		report.findViewById(R.id.report_create_btn_do).performClick();
		// Submitting a report asks for confirmation before the report screen finishes.
		confirm();
		AppTestSupport.waitUntil(report::isFinishing);
		// A comment report is stored with kind 11, the comment's id, and the comment's author in
		// userId2.
		assertEquals(1, count("report", r -> num(r.get("kind")) == 11 && num(r.get("objectId")) == bad
				&& num(r.get("userId2")) == other && "发广告".equals(r.get("content"))));

		// The club report reuses the same report screen, reached through the base info screen's
		// action sheet.
		ClubBaseinfoActivity info = ClubTest.openBaseinfo("可疑俱乐部");
		ClubTest.sheet(info, "举报");
		WCReportActivity clubReport = next(info, WCReportActivity.class);
		type(clubReport, R.id.report_create_et_content, "虚假信息");
		idleOneSecond();
		clubReport.findViewById(R.id.report_create_btn_do).performClick();
		confirm();
		AppTestSupport.waitUntil(clubReport::isFinishing);
		// A club report is stored with kind 12 and the club's creator in userId2.
		assertEquals(1, count("report", r -> num(r.get("kind")) == 12 && num(r.get("objectId")) == club
				&& num(r.get("userId2")) == other && "虚假信息".equals(r.get("content"))));
	}

	/**
	 * With no cached user, tapping the post button must show a "请先登录" dialog instead of opening
	 * the create screen.
	 */
	@Test
	public void postingACommentAsksALoggedOutUserToLogIn() throws Exception {
		com.lanlaren.wisecity.model.item.WCUser.clearCacheUser(); // a start with no user kept
		int author = user("guest-author");
		int page = addRow("yellowPage", "userId", author, "name", "开锁", "phone", "0571-0000");
		// The list is opened directly, without a login, so no session exists.
		WCCommentListActivity list = commentList(3, page, author);
		idleOneSecond();
		list.findViewById(R.id.comment_list_bottom_btn_do_create_comment).performClick();
		idleOneSecond();
		assertEquals("请先登录", String.valueOf(org.robolectric.Shadows.shadowOf(
				(android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getMessage()));
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * The comment list as each detail screen opens it: the shop's home page and its base info (1),
	 * the item detail as a home banner opens it (2), the yellow page list's row and its detail (3),
	 * the used-goods list's row and its detail (6). The shop, item, page and deal are the last ones
	 * the test stored with the titles below.
	 */
	static WCCommentListActivity commentsFromDetail(int moduleId) throws Exception {
		// Server and HTTP binding are set up before any activity is built, because each screen
		// below loads its data on creation.
		AppTestSupport.server();
		AppTestSupport.bindHttpService();
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		android.app.Activity detail;
		// Default comment button for the yellow page and deal detail screens; shop screens use
		// their own button id.
		int button = R.id.common_detail_bottom_ib_comment;
		switch (moduleId) {
		case 1: {
			ShopHomePageActivity home = Robolectric.buildActivity(ShopHomePageActivity.class, new Intent(app, ShopHomePageActivity.class)
					.putExtra("shopId", last("shop", "name", "留言小店"))).setup().get();
			// Waits for the shop's name in the title bar, which shows that the home page has
			// loaded before its header is tapped.
			AppTestSupport.waitUntil(() -> text(home, R.id.nav_title_title_text).equals("留言小店"));
			idleOneSecond();
			// The header opens the shop's base info screen, which holds the comment button for
			// module 1.
			home.findViewById(R.id.shop_home_page_head_relativelayout).performClick();
			detail = next(home, ShopBaseinfoActivity.class);
			button = R.id.shop_detail_bottom_ib_comment;
			break;
		}
		case 2: {
			// Built with the extras a home banner passes; the item is looked up by its title
			// through last().
			ShopItemDetailActivity item = Robolectric.buildActivity(ShopItemDetailActivity.class, new Intent(app, ShopItemDetailActivity.class)
					.putExtra("showNaviRightShop", true).putExtra("isOwner", false).putExtra("shopUserId", 0).putExtra("shopId", 0)
					.putExtra("itemId", last("item", "title", "留言商品"))).setup().get();
			AppTestSupport.waitUntil(() -> text(item, R.id.shop_item_detail_tv_title).equals("留言商品"));
			detail = item;
			button = R.id.shop_detail_bottom_ib_comment;
			break;
		}
		case 3: {
			// Category 91 matches the seeded yellow page, so that page appears in this list.
			YellowPageListActivity pages = Robolectric.buildActivity(YellowPageListActivity.class, new Intent(app, YellowPageListActivity.class)
					.putExtra("categoryId", 91).putExtra("title", "开锁修锁")).setup().get();
			ListView list = ((PullToRefreshListView) pages.findViewById(R.id.yellowpage_list_pulltorefresh_listview)).getRefreshableView();
			AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_yellowpage_home_textview_title).contains("修锁电话"));
			clickRow(list, R.id.listview_yellowpage_home_textview_title, "修锁电话");
			detail = next(pages, YellowPageDetailActivity.class);
			break;
		}
		default: {
			// dealKind 1 matches the seeded deal, so it appears among the used-goods rows.
			DealHomeActivity deals = Robolectric.buildActivity(DealHomeActivity.class, new Intent(app, DealHomeActivity.class)
					.putExtra("dealKind", 1)).setup().get();
			ListView list = ((PullToRefreshListView) deals.findViewById(R.id.deal_home_pulltorefresh_listview)).getRefreshableView();
			AppTestSupport.waitUntil(() -> rowTexts(list, R.id.listview_deal_usedgoods_home_textview_title).contains("留言自行车"));
			clickRow(list, R.id.listview_deal_usedgoods_home_textview_title, "留言自行车");
			detail = next(deals, DealDetailActivity.class);
			break;
		}
		}
		// After the detail screen is reached, its comment button opens the list for that module
		// and object.
		idleOneSecond();
		detail.findViewById(button).performClick();
		return next(detail, WCCommentListActivity.class);
	}

	/**
	 * Returns the largest idd among rows whose key equals value; for example, two shops named 留言小店
	 * with idd 3 and 7 give 7. getAsInt throws if no row matches.
	 */
	static int last(String table, String key, String value) {
		return storedRows(table).stream().filter(r -> value.equals(r.get(key))).mapToInt(r -> num(r.get("idd"))).max().getAsInt();
	}

	/** Each reply row as "user: content", without the time the row adds. */
	static List<String> replies(ListView list) {
		List<String> out = new java.util.ArrayList<>();
		// Strips trailing whitespace plus two space-separated tokens, so "a: b X Y" becomes "a:
		// b"; text that lacks that ending is left unchanged.
		for (String t : rowTexts(list, R.id.comment_reply_item_textview_content)) out.add(t.replaceFirst("\\s+\\S+ \\S+$", ""));
		return out;
	}

	/**
	 * Stores a visible comment (status 1) and returns its new id; replyTo 0 makes a top-level
	 * comment, and any other value is the parent comment's id.
	 */
	static int comment(int user, int moduleId, int objectId, String content, int replyTo) throws Exception {
		return addRow("comment", "userId", user, "moduleId", moduleId, "objectId", objectId, "content", content,
				"replyToCommentId", replyTo, "status", 1);
	}

	/** The comment list as the detail screens open it. */
	static WCCommentListActivity commentList(int moduleId, int objectId, int authorUserId) throws Exception {
		// Same setup as commentsFromDetail, but the list is built straight from an Intent carrying
		// moduleId, objectId and authorUserId.
		AppTestSupport.server();
		AppTestSupport.bindHttpService();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WCCommentListActivity.class);
		intent.putExtra("moduleId", moduleId);
		intent.putExtra("objectId", objectId);
		intent.putExtra("authorUserId", authorUserId);
		return Robolectric.buildActivity(WCCommentListActivity.class, intent).setup().get();
	}

	static ListView listOf(WCCommentListActivity list) {
		// The comment rows sit in the ListView inside the list screen's pull-to-refresh view.
		return ((PullToRefreshListView) list.findViewById(R.id.comment_list_pulltorefresh_listview)).getRefreshableView();
	}
}

/*
 * Drives the shop-owner screens end to end under Robolectric, checking both the toasts and the
 * rows the backend server ends up holding, read through storedRows and row. Each test logs in,
 * usually as the seeded owner, and reaches ShopMyActivity or a shop's ShopManageBoardActivity
 * through real clicks. It then builds every screen the app asks for from the intent the previous
 * screen queued, and hands results back with receiveResult. The started-activity queue, the latest
 * dialog and the latest toast are shared, so the order of steps matters: next and drain consume
 * queued intents, and waitFor polls for asynchronous work. endProcess resets the app after every
 * test.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.storedRows;
import static com.lanlaren.wisecity.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.view.GDragViewGroup;
import com.lanlaren.wisecity.wheel.widget.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shop owner, part 1: my shops and the manage board, opening a shop, shop info, notice, album, licence, items, sales. */
@RunWith(RobolectricTestRunner.class)
public class ShopOwnerTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/** Leaves the app as a new start finds it, for the tests after these in the JVM. */
	@After
	public void endProcess() throws Exception {
		AppTestSupport.freshStart();
	}

	/** The start, the seed owner's login, tab "my" and its "手机开店" row: the ShopMyActivity the app opens. */
	static ShopMyActivity openMyShops() throws Exception {
		// The seed owner signs in here; the shops this login creates are stored with userId 2, the
		// same owner ownShop writes rows for.
		ActivityController<MainTabActivity> main = start("13800000002", "123456");
		// The click switches the pager; idling the looper and then the clock lets the page and its
		// fragment settle before the fragment is looked up.
		main.get().findViewById(R.id.main_tab_imagetag_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppTestSupport.idleOneSecond();
		// FragmentPagerAdapter tags its pages "android:switcher:<pagerId>:<position>", so position
		// 3 is the fourth page, the "my" tab; the row click only queues the intent, which the next
		// line builds into an activity.
		main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":3")
				.getView().findViewById(R.id.main_tab_my_relativelayout_shoujikaidian).performClick();
		ShopMyActivity my = Robolectric.buildActivity(ShopMyActivity.class, next(main.get(), ShopMyActivity.class)).setup().get();
		ListView list = ((PullToRefreshListView) my.findViewById(R.id.shop_my_pulltorefresh_listview)).getRefreshableView();
		// Adapter position 0 is not a shop (shopNames skips it and openBoard adds 1 for it), so a
		// count above 1 means at least one shop row has loaded.
		waitFor(() -> list.getAdapter().getCount() > 1);
		return my;
	}

	/**
	 * A first start in this JVM: no user kept from an earlier test, and the tap guard's last tap
	 * (a static that outlives the test's clock) put behind; then the start and the app's login.
	 */
	static ActivityController<MainTabActivity> start(String phone, String password) throws Exception {
		AppTestSupport.freshStart();
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		AppTestSupport.login(phone, password);
		return main;
	}

	/** The manage board of the named shop, as ShopMyActivity opens it from its row. */
	static ShopManageBoardActivity openBoard(String shop) throws Exception {
		ShopMyActivity my = openMyShops();
		ListView list = ((PullToRefreshListView) my.findViewById(R.id.shop_my_pulltorefresh_listview)).getRefreshableView();
		// Adds 1 to step over the non-shop entry at position 0; a name that is not listed gives
		// indexOf -1 and so row 0, which is not a shop row.
		int row = shopNames(my).indexOf(shop) + 1;
		list.performItemClick(null, row, row);
		return Robolectric.buildActivity(ShopManageBoardActivity.class, next(my, ShopManageBoardActivity.class)).setup().get();
	}

	/**
	 * Pops intents off the application-wide started queue until one names cls, discarding every
	 * other intent on the way, so those can no longer be found later; it fails once the queue runs
	 * dry without a match.
	 */
	static Intent next(Activity from, Class<?> cls) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
		assertTrue("not started: " + cls.getSimpleName(), intent != null);
		return intent;
	}

	static void tap(Activity activity, int id) {
		AppTestSupport.tap(activity.findViewById(id));
	}

	/** Picks "相册" in the latest item dialog, answers the gallery with the picture and the crop with OK. */
	static void pickFromAlbumAndCrop(Activity activity, Uri picture) {
		// Item 1 of the choice dialog is the album entry; the gallery is answered with the picture
		// URI as result data.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop is answered with null data, so a red photo is written to the crop's
		// EXTRA_OUTPUT target first, leaving a file there when the screen handles RESULT_OK.
		MySocialTest.writeTo(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), MySocialTest.photo(Color.RED));
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
	}

	/** The map picker the screen opened, answered by the AMap stand-in's POI search; its first place is picked. */
	static void pickPlace(Activity from, String poi) throws Exception {
		// poi has the form "name|address|lat|lng"; for "南街菜场|东城县南街3号|30.26|120.17", field 2 gives
		// latitude 30.26 and field 3 gives longitude 120.17.
		System.setProperty("wisecity.poi", poi);
		System.setProperty("wisecity.location.lat", poi.split("\\|")[2]);
		System.setProperty("wisecity.location.lng", poi.split("\\|")[3]);
		Intent intent = next(from, WCMapLatLongSelectActivity.class);
		WCMapLatLongSelectActivity map = Robolectric.buildActivity(WCMapLatLongSelectActivity.class, intent).setup().get();
		ListView places = (ListView) map.findViewById(R.id.map_latlong_select_listview_current_locations);
		waitFor(() -> places.getAdapter().getCount() > 0);
		places.performItemClick(null, 0, 0);
		// Picking a place finishes the map screen; its result code and intent are then delivered
		// to the opener under the same intent.
		assertTrue(map.isFinishing());
		System.clearProperty("wisecity.poi");
		System.clearProperty("wisecity.location.lat");
		System.clearProperty("wisecity.location.lng");
		shadowOf(from).receiveResult(intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
	}

	static void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click runs the work the button posted, such as the request that ends in
		// a toast or a finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openShopsWithLogoAndPlace() throws Exception {
		ShopMyActivity my = openMyShops();
		// Each entry holds the shop name, the POI string for pickPlace, and the contact phone,
		// which also names the logo file.
		String[][] shops = {{"南街水果店", "南街菜场|东城县南街3号|30.26|120.17", "13900000009"},
				{"南街早餐店", "南街小学|东城县南街9号|30.27|120.18", "13900000010"}};
		for (String[] input : shops) {
			tap(my, R.id.shop_my_btn_do_create_shop);
			Intent createIntent = next(my, ShopCreateActivity.class);
			ShopCreateActivity create = Robolectric.buildActivity(ShopCreateActivity.class, createIntent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			type(create, R.id.shop_create_et_shop_name, input[0]);
			// A first submit with only a name stops at the logo check, and the second one below
			// stops at the address: the screen checks the logo before the address.
			tap(create, R.id.shop_create_btn_do);
			assertEquals("请添加店面形象", ShadowToast.getTextOfLatestToast());
			pickFromAlbumAndCrop(create, Uri.fromFile(AppTestSupport.pictureFile("logo-" + input[2], Color.RED)));
			// The upload finishes asynchronously, so the test waits for its toast before going on.
			waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
			type(create, R.id.shop_create_et_shop_contacts, input[2]);
			type(create, R.id.shop_create_et_shop_businesshour, "7:00-20:00");
			tap(create, R.id.shop_create_btn_do);
			assertEquals("请填写店面地址", ShadowToast.getTextOfLatestToast());
			tap(create, R.id.shop_create_iv_shop_address_tip);
			pickPlace(create, input[1]);
			String[] place = input[1].split("\\|");
			// The address field joins the place name and address with a space, e.g. "南街菜场
			// 东城县南街3号".
			assertEquals(place[0] + " " + place[1], ((EditText) create.findViewById(R.id.shop_create_et_shop_address)).getText().toString());
			type(create, R.id.shop_create_et_shop_brief, "新店开张");
			type(create, R.id.shop_create_et_shop_desc, "欢迎光临" + input[0]);
			tap(create, R.id.shop_create_btn_do);
			confirm();
			waitFor(create::isFinishing);
			// The newest stored shop row is the one just created; for the first entry the expected
			// string is "南街水果店|13900000009|30.26|2".
			Map<String, Object> shop = last(storedRows("shop"));
			assertEquals(input[0] + "|" + input[2] + "|" + place[2] + "|2", shop.get("name") + "|" + shop.get("contacts")
					+ "|" + shop.get("latitude") + "|" + shop.get("userId"));
			assertTrue(shop.get("logo").toString().contains("/p/sl/l_"));

			// Delivering the create screen's result makes the list reload; both iterations then
			// find the new shop first, so the list shows the newest shop first.
			shadowOf(my).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
			waitFor(() -> shopNames(my).contains(input[0]));
			assertEquals(input[0], shopNames(my).get(0));
		}
	}

	@Test
	public void myShopsRowDoesNothingLoggedOut() throws Exception {
		AppTestSupport.freshStart();
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		main.get().findViewById(R.id.main_tab_imagetag_3).performClick();
		AppTestSupport.idleOneSecond();
		// Earlier screens queued intents on the shared queue; draining them makes the null check
		// below see only what the row click started.
		drain(main.get());
		main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":3")
				.getView().findViewById(R.id.main_tab_my_relativelayout_shoujikaidian).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(main.get()).getNextStartedActivity() == null);
	}

	@Test
	public void openingAShopNeedsIdentityFirst() throws Exception {
		// A fresh user with no shops, so ShopMyActivity shows its empty tip and the create button
		// asks for identity first.
		AppTestSupport.server().add("user", new HashMap<>(Map.of("phone", "13800000077", "password", "777777",
				"username", "新用户", "valid", 1)));
		start("13800000077", "777777");
		// Built without an intent, straight from the logged-in state.
		ShopMyActivity my = Robolectric.buildActivity(ShopMyActivity.class).setup().get();
		TextView tip = (TextView) my.findViewById(R.id.listview_no_data_textview_tip);
		waitFor(() -> tip.getText().toString().equals("亲~赶紧的开店吧\n\n点击“我要开店”"));
		tap(my, R.id.shop_my_btn_do_create_shop);
		assertEquals("请先验证身份", ShadowToast.getTextOfLatestToast());
		next(my, WCUserIdentifyActivity.class);
	}

	/**
	 * Keeps only WCShopItem entries, in adapter order, so index i of the result is adapter
	 * position i + 1 while position 0 is the only non-shop entry.
	 */
	static List<String> shopNames(ShopMyActivity my) {
		ListView list = ((PullToRefreshListView) my.findViewById(R.id.shop_my_pulltorefresh_listview)).getRefreshableView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof WCShopItem) names.add(((WCShopItem) o).getName());
		}
		return names;
	}

	@Test
	public void editShopInfo() throws Exception {
		int id = ownShop("北街五金店", 1);
		ShopManageBoardActivity board = openBoard("北街五金店");
		tap(board, R.id.shop_manage_board_relativelayout_update_shop_baseinfo);
		Intent intent = next(board, ShopCreateActivity.class);
		ShopCreateActivity edit = Robolectric.buildActivity(ShopCreateActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The edit screen is the create screen opened with the shop's current values filled in.
		assertEquals("北街五金店", ((EditText) edit.findViewById(R.id.shop_create_et_shop_name)).getText().toString());
		type(edit, R.id.shop_create_et_shop_contacts, "0571-88880101");
		type(edit, R.id.shop_create_et_shop_brief, "粮油饮料，送货上门");
		tap(edit, R.id.shop_create_btn_do);
		confirm();
		waitFor(edit::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> shop = row("shop", id);
		assertEquals("0571-88880101", shop.get("contacts"));
		assertEquals("粮油饮料，送货上门", shop.get("brief"));
		assertEquals("北街五金店", shop.get("name"));
		// After the edit's result arrives, finishing the board reports RESULT_OK with
		// shouldReloadMyShop set, the flag its caller reads to refresh the list.
		shadowOf(board).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		board.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
		assertTrue(shadowOf(board).getResultIntent().getBooleanExtra("shouldReloadMyShop", false));
	}

	@Test
	public void editAndDeleteTheNotice() throws Exception {
		int id = ownShop("北街面馆", 1);
		// The notice is set on the server before the board opens, so the board loads it and passes
		// it to the notice screen.
		AppTestSupport.server().set("shop", id, "notice", "满20元县城内免费送货");
		ShopManageBoardActivity board = openBoard("北街面馆");
		tap(board, R.id.shop_manage_board_relativelayout_update_shopnotice);
		Intent intent = next(board, WCShopNoticeManageActivity.class);
		WCShopNoticeManageActivity notice = Robolectric.buildActivity(WCShopNoticeManageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("满20元县城内免费送货", ((EditText) notice.findViewById(R.id.shop_notice_manage_et_content)).getText().toString());
		type(notice, R.id.shop_notice_manage_et_content, "本周六停业一天");
		tap(notice, R.id.shop_notice_manage_btn_update);
		confirm();
		waitFor(notice::isFinishing);
		assertEquals("本周六停业一天", row("shop", id).get("notice"));
		shadowOf(board).receiveResult(intent, shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());

		tap(board, R.id.shop_manage_board_relativelayout_update_shopnotice);
		intent = next(board, WCShopNoticeManageActivity.class);
		// The second opening already carries the edited text as "content", which shows that the
		// board took the first screen's result.
		assertEquals("本周六停业一天", intent.getStringExtra("content"));
		WCShopNoticeManageActivity again = Robolectric.buildActivity(WCShopNoticeManageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tap(again, R.id.shop_notice_manage_btn_delete);
		confirm();
		waitFor(again::isFinishing);
		assertEquals("已删除公告", ShadowToast.getTextOfLatestToast());
		// Deleting leaves an empty notice string on the row rather than removing the field.
		assertEquals("", row("shop", id).get("notice"));
	}

	/** The gallery's answer: the picture's row in the media store, as the album screen queries it. */
	static void answerGallery(Activity activity, Intent pick, String name) throws Exception {
		// insert makes an empty media-store row and update then fills its DATA column; the row
		// URI, not the file, is what the screen receives.
		Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, AppTestSupport.pictureFile(name, Color.RED).getPath());
		activity.getContentResolver().update(row, values, null, null);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
	}

	/** The camera's answer: the photo it wrote, put in the media store row the screen made. */
	static void answerCamera(Activity activity, Intent capture, String name) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, AppTestSupport.pictureFile(name, Color.RED).getPath());
		// The screen made the EXTRA_OUTPUT row before launching the camera; the test fills that
		// row and answers with an empty intent, so the screen has only its own row to read from.
		Uri row = (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		activity.getContentResolver().update(row, values, null, null);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
	}

	static void addAlbumPhoto(WCShopManageAlbumActivity album, String name) throws Exception {
		GDragViewGroup grid = (GDragViewGroup) album.findViewById(R.id.shop_manage_album_gdrag_viewgroup);
		// The last child is the add tile, so before counts the photos plus that tile.
		int before = grid.getChildCount();
		AppTestSupport.idleOneSecond();
		grid.getChildAt(before - 1).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = shadowOf(album).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		answerGallery(album, pick, name);
		// A new photo cell is added beside the tile, e.g. 1 child (tile only) becomes 2.
		waitFor(() -> grid.getChildCount() == before + 1);
	}

	/** Long-presses the cell and drops it on another, as the drag grid takes it. */
	static void drag(GDragViewGroup grid, int from, int to) {
		// Measuring at an exact width of 480 and laying out gives the cells real positions;
		// without it getLeft and getTop would still be 0.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		grid.layout(0, 0, 480, grid.getMeasuredHeight());
		assertTrue(grid.getChildAt(from).performLongClick());
		View target = grid.getChildAt(to);
		// An ACTION_UP 2 px inside the target's top-left corner drops the dragged cell onto that
		// cell.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, target.getLeft() + 2, target.getTop() + 2, 0));
	}

	@Test
	public void manageTheShopAlbum() throws Exception {
		int id = ownShop("北街花店", 1);
		ShopManageBoardActivity board = openBoard("北街花店");
		tap(board, R.id.shop_manage_board_relativelayout_update_shopphotoes);
		Intent intent = next(board, WCShopManageAlbumActivity.class);
		WCShopManageAlbumActivity album = Robolectric.buildActivity(WCShopManageAlbumActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		addAlbumPhoto(album, "front");
		addAlbumPhoto(album, "inside");
		// Photos are stored as one ";"-joined string of URLs, two after two adds.
		String[] stored = row("shop", id).get("images").toString().split(";");
		assertEquals(2, stored.length);
		assertTrue(stored[0].contains("/p/sp/p_") && stored[1].contains("/p/sp/p_"));

		tap(album, R.id.nav_title_btn_right);
		GDragViewGroup grid = (GDragViewGroup) album.findViewById(R.id.shop_manage_album_gdrag_viewgroup);
		// The first tap on the right button enters edit mode, where the grid holds only the 2
		// photos and the add tile is gone (it held 3 children before).
		assertEquals(2, grid.getChildCount());
		drag(grid, 0, 1);
		tap(album, R.id.nav_title_btn_right);
		waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		// Saving after the drag swaps the stored order.
		assertEquals(stored[1] + ";" + stored[0], row("shop", id).get("images"));

		tap(album, R.id.nav_title_btn_right);
		// Cell 0 is now stored[1]; deleting it and saving leaves only stored[0].
		grid.getChildAt(0).performClick();
		confirm();
		tap(album, R.id.nav_title_btn_right);
		waitFor(() -> row("shop", id).get("images").equals(stored[0]));
		album.finish();
		assertEquals(stored[0], shadowOf(album).getResultIntent().getStringExtra("photos"));
	}

	@Test
	public void albumTakesAtMostTwelvePhotos() throws Exception {
		int id = ownShop("北街相馆", 1);
		StringBuilder eleven = new StringBuilder();
		// Builds 11 URLs such as "<baseUrl>p/sp/old1.jpg", joined with ";".
		for (int i = 1; i <= 11; i++) eleven.append(i > 1 ? ";" : "").append(AppTestSupport.server().getBaseUrl()).append("p/sp/old").append(i).append(".jpg");
		AppTestSupport.server().set("shop", id, "images", eleven.toString());
		ShopManageBoardActivity board = openBoard("北街相馆");
		tap(board, R.id.shop_manage_board_relativelayout_update_shopphotoes);
		WCShopManageAlbumActivity album = Robolectric.buildActivity(WCShopManageAlbumActivity.class,
				next(board, WCShopManageAlbumActivity.class)).setup().get();
		GDragViewGroup grid = (GDragViewGroup) album.findViewById(R.id.shop_manage_album_gdrag_viewgroup);
		// 11 photos plus the add tile make 12 children, with the tile at index 11.
		assertEquals(12, grid.getChildCount());
		View addTile = grid.getChildAt(11);
		AppTestSupport.idleOneSecond();
		addTile.performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		answerGallery(album, shadowOf(album).getNextStartedActivity(), "twelfth");
		waitFor(() -> row("shop", id).get("images").toString().split(";").length == 12);
		// Once the twelfth photo is stored the tile is removed, so the grid still counts 12, all
		// of them photos.
		waitFor(() -> addTile.getParent() == null);
		assertEquals(12, grid.getChildCount());
	}

	@Test
	public void verifyTheBusinessLicence() throws Exception {
		// validLicense 0 makes the board show the licence as not yet verified and open the
		// verification screen.
		int id = ownShop("北街药店", 0);
		ShopManageBoardActivity board = openBoard("北街药店");
		assertEquals("营业执照（尚未验证）",
				((TextView) board.findViewById(R.id.shop_manage_board_textview_title_shoplicense)).getText().toString());
		tap(board, R.id.shop_manage_board_relativelayout_view_shop_license);
		Intent intent = next(board, ShopIdentifyActivity.class);
		ShopIdentifyActivity identify = Robolectric.buildActivity(ShopIdentifyActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tap(identify, R.id.nav_title_btn_right);
		// Submitting checks, in order, the text, the first licence photo and then the second
		// photo.
		assertEquals("请输入验证信息", ShadowToast.getTextOfLatestToast());
		type(identify, R.id.shop_identify_et_content, "北街药店 营业执照 No.3301");
		tap(identify, R.id.nav_title_btn_right);
		assertEquals("请拍摄营业执照", ShadowToast.getTextOfLatestToast());
		// The camera intent is read with getNextStartedActivity, so older queued intents are
		// drained first to make sure it is the capture.
		drain(identify);
		tap(identify, R.id.shop_identify_iv_license_1);
		answerCamera(identify, shadowOf(identify).getNextStartedActivity(), "licence");
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clears the toasts shown so far, so the checks that follow see only new ones.
		ShadowToast.reset();
		tap(identify, R.id.nav_title_btn_right);
		assertEquals("请拍摄手持营业执照的照片", ShadowToast.getTextOfLatestToast());
		drain(identify);
		tap(identify, R.id.shop_identify_iv_license_2);
		answerCamera(identify, shadowOf(identify).getNextStartedActivity(), "licence-in-hand");
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		tap(identify, R.id.nav_title_btn_right);
		waitFor(() -> !storedRows("shopIdentify").isEmpty());
		Map<String, Object> row = storedRows("shopIdentify").get(0);
		// shopId is stored as a string; type "1" is the value this screen submits.
		assertEquals(String.valueOf(id), row.get("shopId"));
		assertEquals("1", row.get("type"));
		assertTrue(row.get("license1").toString().contains("/p/si/li1_"));
		assertTrue(row.get("license2").toString().contains("/p/si/li2_"));
		waitFor(() -> "上传成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The success dialog's negative button is the one that closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(identify.isFinishing());
	}

	@Test
	public void addingItemsNeedsAVipShop() throws Exception {
		int id = ownShop("北街超市", 1);
		ShopManageBoardActivity board = openBoard("北街超市");
		// Drained so the null check below proves that the tap started nothing.
		drain(board);
		tap(board, R.id.shop_manage_board_relativelayout_create_item_inshop);
		assertEquals("该功能仅对VIP店铺开放，请联系我们开通VIP",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(shadowOf(board).getNextStartedActivity() == null);

		AppTestSupport.server().set("shop", id, "vip", 1);
		// Reopening (a full fresh start through openMyShops) makes the board read the shop's new
		// vip value.
		board = openBoard("北街超市");
		// Each entry holds the title, the price and the original price; the second entry leaves
		// the original price empty.
		for (String[] item : new String[][] {{"洗衣液 2kg", "29.9", "39.9"}, {"牙膏 120g", "8.5", ""}}) {
			tap(board, R.id.shop_manage_board_relativelayout_create_item_inshop);
			Intent intent = next(board, ShopItemCreateActivity.class);
			ShopItemCreateActivity create = Robolectric.buildActivity(ShopItemCreateActivity.class, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			tap(create, R.id.shop_item_create_btn_do);
			assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
			drain(create);
			tap(create, R.id.shop_item_create_btn_manage_album);
			Intent albumIntent = next(create, WCShopManageAlbumActivity.class);
			WCShopManageAlbumActivity album = Robolectric.buildActivity(WCShopManageAlbumActivity.class, albumIntent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			addAlbumPhoto(album, "item-" + item[1]);
			album.finish();
			// The album's result returns its photos string to the item screen, which submits it
			// with the item.
			shadowOf(create).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
			type(create, R.id.shop_item_create_tv_title, item[0]);
			type(create, R.id.shop_item_create_et_price, item[1]);
			type(create, R.id.shop_item_create_et_origin_price, item[2]);
			tap(create, R.id.shop_item_create_btn_do);
			confirm();
			waitFor(create::isFinishing);
			assertTrue(shadowOf(create).getResultIntent().getStringExtra("items_jsonStrResult").contains(item[0]));
		}
		List<Map<String, Object>> items = storedRows("item");
		Map<String, Object> a = items.get(items.size() - 2), b = items.get(items.size() - 1);
		// Prices are stored in cents: "29.9" becomes 2990 and "39.9" becomes 3990; sales 74
		// matches 2990*100/3990 = 74.9 cut to a whole number, and kind 1 marks a normal item.
		assertEquals("洗衣液 2kg|2990|3990|74|true|1", a.get("title") + "|" + a.get("price") + "|" + a.get("originPrice")
				+ "|" + a.get("sales") + "|" + a.get("shopId").equals(String.valueOf(id)) + "|" + a.get("kind"));
		// An empty original price is stored as 0, and sales is then 100.
		assertEquals("牙膏 120g|850|0|100", b.get("title") + "|" + b.get("price") + "|" + b.get("originPrice") + "|" + b.get("sales"));
		assertTrue(a.get("images").toString().contains("/p/ip/p_") && b.get("images").toString().contains("/p/ip/p_"));
	}

	static void pickDate(Activity activity, int id, int daysLater) {
		tap(activity, id);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		WheelView day = (WheelView) popup.getContentView().findViewById(R.id.pick_ymd_date_wheelview_day);
		// Moves the day wheel forward, capped at index 27, the 28th day, which every month has.
		day.setCurrentItem(Math.min(27, day.getCurrentItem() + daysLater));
		popup.getContentView().findViewById(R.id.pick_ymd_date_btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createEditAndDeleteTheSalesPromotion() throws Exception {
		int id = ownShop("北街粮油店", 1);
		ShopManageBoardActivity board = openBoard("北街粮油店");
		tap(board, R.id.shop_manage_board_relativelayout_update_shop_sales);
		Intent intent = next(board, ShopItemCreateActivity.class);
		ShopItemCreateActivity sales = Robolectric.buildActivity(ShopItemCreateActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		type(sales, R.id.shop_item_create_tv_title, "周末粮油九折");
		type(sales, R.id.shop_item_create_et_content, "米面粮油全场九折");
		tap(sales, R.id.shop_item_sales_manage_btn_update);
		assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
		// The failed check leaves a popup open; it is dismissed so that pickDate works with the
		// popup its own tap opens.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		pickDate(sales, R.id.shop_item_create_sales_relativelayout_start_time, 0);
		// The end date is two days after the start date.
		pickDate(sales, R.id.shop_item_create_sales_relativelayout_end_time, 2);
		tap(sales, R.id.shop_item_sales_manage_btn_update);
		confirm();
		waitFor(sales::isFinishing);
		Map<String, Object> row = last(storedRows("item"));
		// A promotion is an item row of kind 3 tied to the shop.
		assertEquals("周末粮油九折|3|" + id, row.get("title") + "|" + row.get("kind") + "|" + row.get("shopId"));
		shadowOf(board).receiveResult(intent, shadowOf(sales).getResultCode(), shadowOf(sales).getResultIntent());

		tap(board, R.id.shop_manage_board_relativelayout_update_shop_sales);
		intent = next(board, ShopItemCreateActivity.class);
		// The board now passes the saved promotion's title, so this opening edits it instead of
		// creating a new one.
		assertEquals("周末粮油九折", intent.getStringExtra("item_title"));
		ShopItemCreateActivity edit = Robolectric.buildActivity(ShopItemCreateActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		type(edit, R.id.shop_item_create_tv_title, "周末粮油八折");
		tap(edit, R.id.shop_item_sales_manage_btn_update);
		confirm();
		waitFor(edit::isFinishing);
		assertEquals("周末粮油八折", last(storedRows("item")).get("title"));
		shadowOf(board).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		tap(board, R.id.shop_manage_board_relativelayout_update_shop_sales);
		intent = next(board, ShopItemCreateActivity.class);
		ShopItemCreateActivity delete = Robolectric.buildActivity(ShopItemCreateActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tap(delete, R.id.shop_item_sales_manage_btn_delete);
		confirm();
		waitFor(delete::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// kind is compared as a string, since the stored value may be a number or text; no kind-3
		// row may remain for this shop.
		assertTrue(storedRows("item").stream().noneMatch(r -> "3".equals(String.valueOf(r.get("kind"))) && String.valueOf(id).equals(r.get("shopId"))));
	}

	/**
	 * A shop of the seed owner, stored on the backend stand-in as this test's own input (so the
	 * seed shops other tests read stay as they are); not VIP, licence checked unless told.
	 */
	static int ownShop(String name, int validLicense) throws Exception {
		// The address puts the name's length in, e.g. "北街五金店" (5 characters) gives "东城县北街5号"; the
		// row id addRow returns is the shop id.
		return AppTestSupport.addRow("shop", "userId", 2, "name", name, "contacts", "0571-22223333",
				"businessHours", "9:00-18:00", "brief", name + "，欢迎光临", "desc", "本店" + name,
				"address", "东城县北街" + name.length() + "号", "latitude", 30.25, "longitude", 120.16, "status", 1, "vip", 0,
				"validLicense", validLicense, "pCategoryId", 4, "regionId", 11, "notice", "", "images", "");
	}

	static Map<String, Object> row(String table, int id) {
		// Ids are compared as strings, so a numeric "idd" still matches; the result is null when
		// no row matches.
		return storedRows(table).stream().filter(r -> String.valueOf(r.get("idd")).equals(String.valueOf(id))).findFirst().orElse(null);
	}

	/** Waits as AppTestSupport does; a time-out names the latest toast. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		try {
			// On a time-out the latest toast goes into the message, since a toast is usually where
			// the app reports what went wrong.
			AppTestSupport.waitUntil(condition);
		} catch (AssertionError e) {
			throw new AssertionError("timed out; latest toast: " + ShadowToast.getTextOfLatestToast(), e);
		}
	}

	/** Forgets the activities started so far (the queue is the application's, shared by all screens). */
	static void drain(Activity activity) {
		// The loop body is empty: each call pops one intent until none is left.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	static Map<String, Object> last(List<Map<String, Object>> rows) {
		// An empty list throws IndexOutOfBoundsException here.
		return rows.get(rows.size() - 1);
	}

	@Test
	public void myShopsListTheOwnersShopsAndOpenTheBoard() throws Exception {
		ownShop("北街茶馆", 1);
		ownShop("北街酒馆", 1);
		ShopMyActivity my = openMyShops();
		ListView list = ((PullToRefreshListView) my.findViewById(R.id.shop_my_pulltorefresh_listview)).getRefreshableView();
		// The shop added last comes first in the list.
		assertEquals("[北街酒馆, 北街茶馆]", shopNames(my).subList(0, 2).toString());
		AppTestSupport.idleOneSecond();
		// An exact 480x2000 layout makes the list create row views; child 2 is adapter position 2,
		// the second shop, because the list shows position 0 at the top.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		View row = list.getChildAt(2);
		assertEquals("北街茶馆", ((TextView) row.findViewById(R.id.shop_my_item_tv_shop_name)).getText().toString());
		assertEquals("北街茶馆，欢迎光临", ((TextView) row.findViewById(R.id.shop_my_item_tv_shop_brief)).getText().toString());
		list.performItemClick(row, 2, 0);
		ShopManageBoardActivity board = Robolectric.buildActivity(ShopManageBoardActivity.class,
				next(my, ShopManageBoardActivity.class)).setup().get();
		assertEquals("[查看店铺主页] 北街茶馆",
				((TextView) board.findViewById(R.id.shop_manage_board_textview_title_shopname)).getText().toString());
		assertEquals("营业执照（已验证）",
				((TextView) board.findViewById(R.id.shop_manage_board_textview_title_shoplicense)).getText().toString());
		drain(board);
		// A verified licence answers with a toast and starts no screen, which the drain above lets
		// the null check prove.
		tap(board, R.id.shop_manage_board_relativelayout_view_shop_license);
		assertEquals("已验证", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(board).getNextStartedActivity() == null);
		AppTestSupport.screenshot(board, "shop-manage-board");
	}
}

package com.lanlaren.wisecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.server.BackendServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Account area: phone login from the "my" tab, WeChat login and its first-time link, register and
 * reset password with the SMS stand-in's code, settings (log out, about us, change password,
 * change username, bind a phone), MyActivity, and the expired session that asks for a login.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void noUserYet() throws Exception {
		WCUser.clearCacheUser();
		System.clearProperty("wisecity.wechat.identity");
		AppTestSupport.server();
		freshClock();
	}

	/** The clock starts again with each test; so does the app's last-tap time, as in a new process. */
	static void freshClock() throws Exception {
		java.lang.reflect.Field last = com.lanlaren.wisecity.utils.FastClickUtil.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, -500);
	}

	// ------------------------------------------------------------------ helpers

	/** The user as a fresh install has it: none (once the last login's chat token and cache write are done). */
	static void forgetUser() throws Exception {
		AppTestSupport.waitUntil(() -> !WCUser.user().isLogon() || WCUser.user().getItem().getRct().length() > 0);
		Thread.sleep(300);
		WCUser.clearCacheUser();
		assertFalse(WCUser.user().isLogon());
	}

	static void tap(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The showing alert dialog with this title (progress dialogs are alerts too). */
	static AlertDialog dialog(String title) {
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog d = ShadowDialog.getShownDialogs().get(i);
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static void press(String title, int button) throws Exception {
		AppTestSupport.waitUntil(() -> dialog(title) != null);
		tap(dialog(title).getButton(button));
	}

	static Intent next(Activity from, Class<?> expected) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static View myTab(ActivityController<MainTabActivity> main) {
		tap(main.get().findViewById(R.id.main_tab_imagetag_3));
		return main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":3").getView();
	}

	static int addUser(String phone, String password, String name) throws Exception {
		Map<String, Object> u = new HashMap<>();
		u.put("phone", phone);
		u.put("password", password);
		u.put("username", name);
		u.put("valid", 1);
		u.put("verifyPhone", 1);
		u.put("score", 0);
		return AppTestSupport.server().add("user", u);
	}

	static Map<String, Object> stored(int userId) throws Exception {
		for (Map<String, Object> u : AppTestSupport.server().rows("user")) {
			if (((Number) u.get("idd")).intValue() == userId) return u;
		}
		return null;
	}

	/** From the "my" tab: "立即登录" -> "请先登录" -> the login screen the app opens. */
	static WCLoginActivity loginScreen(ActivityController<MainTabActivity> main) throws Exception {
		View my = myTab(main);
		tap(my.findViewById(R.id.main_tab_my_btn_checkin));
		press("提示", DialogInterface.BUTTON_POSITIVE);
		return open(WCLoginActivity.class, next(main.get(), WCLoginActivity.class));
	}

	static void phoneLogin(WCLoginActivity login, String phone, String password) {
		type(login, R.id.login_et_phonenum, phone);
		type(login, R.id.login_et_code, password);
		tap(login.findViewById(R.id.login_btn_dologin));
	}

	// ------------------------------------------------------------------ B1

	@Test
	public void phoneLoginKeepsTheUserAndItsSessionServesLaterRequests() throws Exception {
		addUser("13900000101", "abc123", "李四");
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		String[][] users = { { "13800000002", "123456", "东城超市" }, { "13900000101", "abc123", "李四" } };
		for (String[] u : users) {
			forgetUser();
			WCLoginActivity login = loginScreen(main);
			phoneLogin(login, u[0], u[1]);
			AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
			assertEquals(u[2], WCUser.user().getItem().getUsername());
			next(login, MainTabActivity.class);
			assertTrue(login.isFinishing());
			View my = myTab(main);
			assertEquals(u[2], text(my, R.id.main_tab_my_textview_username));
			// check-in needs the session: the Sid kept at login goes with it
			tap(my.findViewById(R.id.main_tab_my_btn_checkin));
			AppTestSupport.waitUntil(() -> dialog("签到成功 +5") != null);
		}
	}

	@Test
	public void loginRefusesABadPhoneAnEmptyPasswordAndAWrongPassword() throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		WCLoginActivity login = loginScreen(main);
		phoneLogin(login, "1380000", "123456");
		assertEquals("亲~手机号有误", ShadowToast.getTextOfLatestToast());
		phoneLogin(login, "13800000002", "  ");
		assertEquals("亲~输入密码吧", ShadowToast.getTextOfLatestToast());
		phoneLogin(login, "13800000002", "654321");
		AppTestSupport.waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(WCUser.user().isLogon());
		assertFalse(login.isFinishing());
	}

	// ------------------------------------------------------------------ B2

	@Test
	public void wechatLoginLinksAPhoneAccountOrMakesANewOneTheFirstTime() throws Exception {
		int owner = addUser("13900000201", "pass201", "王五");
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();

		// first WeChat identity: linked to an existing phone account (t=3)
		System.setProperty("wisecity.wechat.identity", "wx-open-201");
		WCLoginActivity login = loginScreen(main);
		tap(login.findViewById(R.id.login_imageview_weixinlogin));
		AppTestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		WCLoginForThirdPartyActivity link = open(WCLoginForThirdPartyActivity.class,
				next(login, WCLoginForThirdPartyActivity.class));
		type(link, R.id.login_for_third_party_et_phonenum, "13900000201");
		type(link, R.id.login_for_third_party_et_code, "wrong1");
		tap(link.findViewById(R.id.login_for_third_party_btn_phonelogin));
		AppTestSupport.waitUntil(() -> dialog("温馨提示") != null);
		assertEquals("手机号或密码错误", shadowOf(dialog("温馨提示")).getMessage().toString());
		dialog("温馨提示").dismiss();
		type(link, R.id.login_for_third_party_et_code, "pass201");
		tap(link.findViewById(R.id.login_for_third_party_btn_phonelogin));
		AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
		assertEquals(owner, WCUser.user().getItem().getIdd());
		assertEquals("wx-open-201", stored(owner).get("wxo"));
		next(link, MainTabActivity.class);

		// second WeChat identity, on another phone: a new account by username (t=2)
		forgetUser();
		otherPhone();
		System.setProperty("wisecity.wechat.identity", "wx-open-202");
		WCLoginActivity login2 = loginScreen(main);
		tap(login2.findViewById(R.id.login_textview_weixinlogin));
		AppTestSupport.waitUntil(() -> shadowOf(login2).peekNextStartedActivity() != null);
		WCLoginForThirdPartyActivity link2 = open(WCLoginForThirdPartyActivity.class,
				next(login2, WCLoginForThirdPartyActivity.class));
		type(link2, R.id.login_for_third_party_et_name, "a");
		tap(link2.findViewById(R.id.login_for_third_party_btn_usernamelogin));
		assertEquals("用户名最少2个字符", ShadowToast.getTextOfLatestToast());
		type(link2, R.id.login_for_third_party_et_name, "微信新人");
		tap(link2.findViewById(R.id.login_for_third_party_btn_usernamelogin));
		AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
		assertEquals("微信新人", WCUser.user().getItem().getUsername());
		assertFalse(WCUser.user().isPhoneVerify());

		// the first identity again, on a third phone: now linked, so it logs straight in
		forgetUser();
		otherPhone();
		System.setProperty("wisecity.wechat.identity", "wx-open-201");
		WCLoginActivity login3 = loginScreen(main);
		tap(login3.findViewById(R.id.login_imageview_weixinlogin));
		AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
		assertEquals(owner, WCUser.user().getItem().getIdd());
		next(login3, MainTabActivity.class);
	}

	/** A phone where WeChat has not signed in yet (the stand-in keeps the signed-in account in these preferences). */
	static void otherPhone() {
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("sharesdk_Wechat", 0).edit().clear().commit();
	}

	@Test
	public void wechatSignInRefusedAsksToRetry() throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		WCLoginActivity login = loginScreen(main);
		tap(login.findViewById(R.id.login_imageview_weixinlogin));
		AppTestSupport.waitUntil(() -> "请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(WCUser.user().isLogon());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}

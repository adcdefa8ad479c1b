/*
 * Drives the account screens end to end under Robolectric. Each test opens activities from the
 * intents the app itself starts, types into fields and taps buttons and dialog buttons. It then
 * checks WCUser, toasts, dialog messages and the rows in AppTestSupport.server(). The helpers
 * build on each other: loginScreen reaches the login screen through the "my" tab, settings adds
 * phoneLogin and the settings row, and smsCode reads a sent code back from a system property keyed
 * by phone. Results that come later are awaited with waitUntil or finishAppWork, and tests that
 * loop over users call forgetUser between rounds.
 */
package com.lanlaren.wisecity;

import static com.lanlaren.wisecity.AppTestSupport.text;
import static com.lanlaren.wisecity.AppTestSupport.type;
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
import android.widget.ListView;

import com.lanlaren.wisecity.model.item.WCUser;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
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

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	@Before
	public void noUserYet() throws Exception {
		// Runs before every test, so each one starts from the state freshStart sets up and not
		// from the previous test's login.
		AppTestSupport.freshStart();
	}

	// ------------------------------------------------------------------ helpers

	/** The user as a fresh install has it: none (once the last login's chat token and cache write are done). */
	static void forgetUser() throws Exception {
		// Pending work goes first; a cache write still running after clearCacheUser could store
		// the user again.
		AppTestSupport.finishAppWork();
		WCUser.clearCacheUser();
		assertFalse(WCUser.user().isLogon());
	}

	static void tap(View v) {
		// The boolean from AppTestSupport.tap is asserted, so a false result fails the test at the
		// tap itself and not at a later wait.
		assertTrue(AppTestSupport.tap(v));
	}

	/** The showing alert dialog with this title (progress dialogs are alerts too). */
	static AlertDialog dialog(String title) {
		// Walks the shown dialogs from newest to oldest, so among several with the same title the
		// latest showing one wins. Dismissed dialogs fail isShowing and are skipped. The null
		// returned when nothing matches is what the waitUntil checks poll on.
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
		// button is a DialogInterface.BUTTON_* constant, passed straight to getButton.
		tap(dialog(title).getButton(button));
	}

	static Intent next(Activity from, Class<?> expected) {
		// getNextStartedActivity takes the intent off the queue, so each start can be checked
		// once; the helper fails when nothing was started or a different class was.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume; idling the main looper then
		// runs what it posted before the test reads its views.
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static View myTab(ActivityController<MainTabActivity> main) {
		// Tapping main_tab_imagetag_3 switches the pager; "android:switcher:<pager id>:<position>"
		// is the tag FragmentPagerAdapter gives its pages, so this finds page 3's fragment and
		// returns its view.
		tap(main.get().findViewById(R.id.main_tab_imagetag_3));
		return main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":3").getView();
	}

	static int addUser(String phone, String password, String name) throws Exception {
		// The id returned here is the value stored() later matches against the row's "idd".
		return AppTestSupport.addRow("user", "phone", phone, "password", password, "username", name, "valid", 1,
				"verifyPhone", 1, "score", 0);
	}

	static Map<String, Object> stored(int userId) throws Exception {
		// Reads the server's rows on every call, so later changes are seen; idd is compared
		// through Number.intValue, and null comes back when no row matches.
		for (Map<String, Object> u : AppTestSupport.server().rows("user")) {
			if (((Number) u.get("idd")).intValue() == userId) return u;
		}
		return null;
	}

	/** From the "my" tab: "立即登录" -> "请先登录" -> the login screen the app opens. */
	static WCLoginActivity loginScreen(ActivityController<MainTabActivity> main) throws Exception {
		View my = myTab(main);
		// While no one is logged in, the check-in button is the way to the login prompt; only the
		// positive button of the 提示 dialog makes the tab start the login screen.
		tap(my.findViewById(R.id.main_tab_my_btn_checkin));
		press("提示", DialogInterface.BUTTON_POSITIVE);
		return open(WCLoginActivity.class, next(main.get(), WCLoginActivity.class));
	}

	static void phoneLogin(WCLoginActivity login, String phone, String password) {
		type(login, R.id.login_et_phonenum, phone);
		// The password goes into the field with id login_et_code.
		type(login, R.id.login_et_code, password);
		tap(login.findViewById(R.id.login_btn_dologin));
	}

	// ------------------------------------------------------------------ phone login

	@Test
	public void phoneLoginKeepsTheUserAndItsSessionServesLaterRequests() throws Exception {
		// Only the second account is added here; the first, 13800000002 with 123456, has to exist
		// already after freshStart.
		addUser("13900000101", "abc123", "李四");
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		String[][] users = { { "13800000002", "123456", "东城超市" }, { "13900000101", "abc123", "李四" } };
		for (String[] u : users) {
			// Each round begins logged out, so the second round goes through the same login path
			// as the first.
			forgetUser();
			WCLoginActivity login = loginScreen(main);
			phoneLogin(login, u[0], u[1]);
			AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
			assertEquals(u[2], WCUser.user().getItem().getUsername());
			// the user kept on disk for the next start holds no password
			AppTestSupport.finishAppWork();
			assertEquals(null, new WCUser(true).getItem().getPassword());
			// A successful login starts MainTabActivity and finishes the login screen.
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
		// The two refusals are checked right after the tap with no wait, so they are decided on
		// the device; the wrong password needs the server's answer, hence the waitUntil.
		assertEquals("亲~手机号有误", ShadowToast.getTextOfLatestToast());
		phoneLogin(login, "13800000002", "  ");
		assertEquals("亲~输入密码吧", ShadowToast.getTextOfLatestToast());
		phoneLogin(login, "13800000002", "654321");
		AppTestSupport.waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(WCUser.user().isLogon());
		// After failures the login screen stays open for another try.
		assertFalse(login.isFinishing());
	}

	// ------------------------------------------------------------------ WeChat login

	@Test
	public void wechatLoginLinksAPhoneAccountOrMakesANewOneTheFirstTime() throws Exception {
		int owner = addUser("13900000201", "pass201", "王五");
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();

		// first WeChat identity: linked to an existing phone account (t=3)
		System.setProperty("wisecity.wechat.identity", "wx-open-201");
		WCLoginActivity login = loginScreen(main);
		tap(login.findViewById(R.id.login_imageview_weixinlogin));
		// peekNextStartedActivity leaves the intent in the queue, so next can take and check it
		// afterwards.
		AppTestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		WCLoginForThirdPartyActivity link = open(WCLoginForThirdPartyActivity.class,
				next(login, WCLoginForThirdPartyActivity.class));
		type(link, R.id.login_for_third_party_et_phonenum, "13900000201");
		// A wrong password is tried first; its refusal arrives in a 温馨提示 dialog.
		type(link, R.id.login_for_third_party_et_code, "wrong1");
		tap(link.findViewById(R.id.login_for_third_party_btn_phonelogin));
		AppTestSupport.waitUntil(() -> dialog("温馨提示") != null);
		assertEquals("手机号或密码错误", shadowOf(dialog("温馨提示")).getMessage().toString());
		// Dismissing it keeps the later dialog lookups from finding this stale one.
		dialog("温馨提示").dismiss();
		type(link, R.id.login_for_third_party_et_code, "pass201");
		tap(link.findViewById(R.id.login_for_third_party_btn_phonelogin));
		AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
		assertEquals(owner, WCUser.user().getItem().getIdd());
		assertTrue(WCUser.user().isWeixinVerify());
		// Linking writes the WeChat identity into the existing account's "wxo" column, which the
		// third round depends on.
		assertEquals("wx-open-201", stored(owner).get("wxo"));
		next(link, MainTabActivity.class);

		// second WeChat identity, on another phone: a new account by username (t=2)
		forgetUser();
		// Clearing the WeChat sign-in preferences makes the next sign-in start fresh instead of
		// reusing the account kept there.
		otherPhone();
		System.setProperty("wisecity.wechat.identity", "wx-open-202");
		WCLoginActivity login2 = loginScreen(main);
		tap(login2.findViewById(R.id.login_textview_weixinlogin));
		AppTestSupport.waitUntil(() -> shadowOf(login2).peekNextStartedActivity() != null);
		WCLoginForThirdPartyActivity link2 = open(WCLoginForThirdPartyActivity.class,
				next(login2, WCLoginForThirdPartyActivity.class));
		type(link2, R.id.login_for_third_party_et_name, "a");
		tap(link2.findViewById(R.id.login_for_third_party_btn_usernamelogin));
		// A one-character name is refused at once with a toast, before any request.
		assertEquals("用户名最少2个字符", ShadowToast.getTextOfLatestToast());
		type(link2, R.id.login_for_third_party_et_name, "微信新人");
		tap(link2.findViewById(R.id.login_for_third_party_btn_usernamelogin));
		AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
		assertEquals("微信新人", WCUser.user().getItem().getUsername());
		assertTrue(WCUser.user().isWeixinVerify());
		// The account made by username has WeChat verified but no phone.
		assertFalse(WCUser.user().isPhoneVerify());

		// the first identity again, on a third phone: now linked, so it logs straight in
		forgetUser();
		otherPhone();
		System.setProperty("wisecity.wechat.identity", "wx-open-201");
		WCLoginActivity login3 = loginScreen(main);
		tap(login3.findViewById(R.id.login_imageview_weixinlogin));
		// Identity wx-open-201 now sits on the owner's row, so the sign-in skips the link screen
		// and logs straight into that account.
		AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
		assertEquals(owner, WCUser.user().getItem().getIdd());
		next(login3, MainTabActivity.class);
	}

	/** A phone where WeChat has not signed in yet (the stand-in keeps the signed-in account in these preferences). */
	static void otherPhone() {
		// Every key of that preferences file is removed, and commit writes it at once, so the next
		// login screen reads it empty.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("sharesdk_Wechat", 0).edit().clear().commit();
	}

	@Test
	public void wechatSignInRefusedAsksToRetry() throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		WCLoginActivity login = loginScreen(main);
		tap(login.findViewById(R.id.login_imageview_weixinlogin));
		// This test sets no identity property itself; it expects the sign-in to end in the retry
		// toast, with no login and nothing started.
		AppTestSupport.waitUntil(() -> "请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(WCUser.user().isLogon());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
	// ------------------------------------------------------------------ register

	/** Taps "获取验证码" and answers with the code the SMS stand-in sent to the phone. */
	static String smsCode(Activity a, int phoneId, int getCodeId, String phone) throws Exception {
		// Clearing first means the value read at the end is the code sent by this tap; it stays
		// null if nothing was sent.
		System.clearProperty("wisecity.sms.code." + phone);
		type(a, phoneId, phone);
		tap(a.findViewById(getCodeId));
		// The call prompt that follows the tap is answered with its negative button before the
		// code is read.
		press("请接听电话(接听免费哦)", DialogInterface.BUTTON_NEGATIVE);
		return System.getProperty("wisecity.sms.code." + phone);
	}

	static WCWelcomeRegisterActivity registerScreen() throws Exception {
		// Each call starts a new MainTabActivity and walks to the register screen from its login
		// screen.
		WCLoginActivity login = loginScreen(AppTestSupport.startMainTab());
		tap(login.findViewById(R.id.login_tv_telregister));
		return open(WCWelcomeRegisterActivity.class, next(login, WCWelcomeRegisterActivity.class));
	}

	static void fillRegister(WCWelcomeRegisterActivity reg, String code, String name, String pwd, String conf) {
		// The code field reuses the welcome_register_step1 id prefix, which the reset screen also
		// uses.
		type(reg, R.id.welcome_register_step1_et_code, code);
		type(reg, R.id.welcome_register_et_name, name);
		type(reg, R.id.welcome_register_et_pwd, pwd);
		type(reg, R.id.welcome_register_et_pwd_conf, conf);
	}

	@Test
	public void registerWithTheSmsCodeAfterReadingTheAgreement() throws Exception {
		String[][] people = { { "13700000301", "新用户甲", "secret301" }, { "13700000302", "新用户乙", "secret302" } };
		for (String[] p : people) {
			forgetUser();
			WCWelcomeRegisterActivity reg = registerScreen();
			String code = smsCode(reg, R.id.welcome_register_step1_et_phonenum, R.id.welcome_register_step1_btn_get_code, p[0]);
			// The agreement screen is opened from the register screen and waited on until its text
			// is shown; the register screen stays underneath and is filled afterwards.
			tap(reg.findViewById(R.id.welcome_register_tv_agreement));
			SettingsAgreementActivity agreement = open(SettingsAgreementActivity.class, next(reg, SettingsAgreementActivity.class));
			AppTestSupport.waitUntil(() -> text(agreement.getWindow().getDecorView(), R.id.settings_agreement_tv_content)
					.contains("请如实填写注册信息"));
			fillRegister(reg, code, p[1], p[2], p[2]);
			tap(reg.findViewById(R.id.welcome_register_btn_register));
			// Registering logs the new user in; the name and phone typed are checked on WCUser.
			AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
			assertEquals(p[1], WCUser.user().getItem().getUsername());
			assertEquals(p[0], WCUser.user().getItem().getPhone());
			next(reg, MainTabActivity.class);
			assertTrue(reg.isFinishing());
		}
	}

	@Test
	public void registerNeedsTheAgreementMatchingPasswordsTheRightCodeAndANewPhone() throws Exception {
		WCWelcomeRegisterActivity reg = registerScreen();
		String code = smsCode(reg, R.id.welcome_register_step1_et_phonenum, R.id.welcome_register_step1_btn_get_code, "13700000311");
		((android.widget.CheckBox) reg.findViewById(R.id.welcome_register_checkbox_readagreement)).setChecked(false);
		// Unchecking the agreement box disables the register button at once; it is checked again
		// before any field is filled.
		assertFalse(reg.findViewById(R.id.welcome_register_btn_register).isEnabled());
		((android.widget.CheckBox) reg.findViewById(R.id.welcome_register_checkbox_readagreement)).setChecked(true);
		fillRegister(reg, code, "新用户丙", "secret311", "secret312");
		tap(reg.findViewById(R.id.welcome_register_btn_register));
		// Mismatched passwords are refused by a toast without waiting, so no request is sent.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		// Picks a code sure to differ from the real one: "0000", or "0001" when the real code is
		// "0000"; a real code of "4821" gives "0000".
		fillRegister(reg, code.equals("0000") ? "0001" : "0000", "新用户丙", "secret311", "secret311");
		tap(reg.findViewById(R.id.welcome_register_btn_register));
		AppTestSupport.waitUntil(() -> dialog("温馨提示") != null);
		assertEquals("验证码错误", shadowOf(dialog("温馨提示")).getMessage().toString());
		dialog("温馨提示").dismiss();
		// the seed user's phone is taken
		String code2 = smsCode(reg, R.id.welcome_register_step1_et_phonenum, R.id.welcome_register_step1_btn_get_code, "13800000002");
		fillRegister(reg, code2, "新用户丙", "secret311", "secret311");
		tap(reg.findViewById(R.id.welcome_register_btn_register));
		AppTestSupport.waitUntil(() -> dialog("温馨提示") != null);
		assertEquals("该手机号已注册，请直接登录", shadowOf(dialog("温馨提示")).getMessage().toString());
		assertFalse(WCUser.user().isLogon());
	}

	// ------------------------------------------------------------------ password reset

	static WCWelcomeResetPwdActivity resetScreen() throws Exception {
		WCLoginActivity login = loginScreen(AppTestSupport.startMainTab());
		tap(login.findViewById(R.id.login_tv_forgotpwd));
		return open(WCWelcomeResetPwdActivity.class, next(login, WCWelcomeResetPwdActivity.class));
	}

	static void fillReset(WCWelcomeResetPwdActivity reset, String code, String pwd) {
		type(reset, R.id.welcome_register_step1_et_code, code);
		type(reset, R.id.welcome_forgetpwd_et_pwd, pwd);
		type(reset, R.id.welcome_forgetpwd_et_pwd_conf, pwd);
		tap(reset.findViewById(R.id.welcome_forgetpwd_btn_next_step));
	}

	@Test
	public void resetAForgottenPasswordThenLogInWithTheNewOne() throws Exception {
		int[] ids = { addUser("13900000401", "old401", "赵六"), addUser("13900000402", "old402", "钱七") };
		for (int i = 0; i < 2; i++) {
			// Round 0 uses phone 13900000401 with new password "new401x", and round 1 uses
			// 13900000402 with "new402x".
			String phone = "1390000040" + (i + 1), newPwd = "new40" + (i + 1) + "x";
			WCWelcomeResetPwdActivity reset = resetScreen();
			String code = smsCode(reset, R.id.welcome_register_step1_et_phonenum, R.id.welcome_register_step1_btn_get_code, phone);
			fillReset(reset, code, newPwd);
			// The success dialog is closed with its negative button, which leads to the login
			// screen.
			press("温馨提示", DialogInterface.BUTTON_NEGATIVE);
			// The server row holds exactly the new password as typed.
			assertEquals(newPwd, stored(ids[i]).get("password"));
			WCLoginActivity login = open(WCLoginActivity.class, next(reset, WCLoginActivity.class));
			phoneLogin(login, phone, newPwd);
			AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
			assertEquals(ids[i], WCUser.user().getItem().getIdd());
			// Logs out so the next round's reset and login start from no user.
			forgetUser();
		}
	}

	@Test
	public void resetRefusesAnUnknownPhoneAndAWrongCode() throws Exception {
		int id = addUser("13900000411", "old411", "孙八");
		WCWelcomeResetPwdActivity reset = resetScreen();
		// 13600000499 has no account; a code is still sent, but the reset is refused.
		String code = smsCode(reset, R.id.welcome_register_step1_et_phonenum, R.id.welcome_register_step1_btn_get_code, "13600000499");
		fillReset(reset, code, "new4111");
		AppTestSupport.waitUntil(() -> dialog("温馨提示") != null);
		assertEquals("该手机号尚未注册", shadowOf(dialog("温馨提示")).getMessage().toString());
		dialog("温馨提示").dismiss();
		type(reset, R.id.welcome_register_step1_et_phonenum, "13900000411");
		// The phone now belongs to a real account, but "99999" was never sent, so the code check
		// refuses it and the stored password stays old411.
		fillReset(reset, "99999", "new4111");
		AppTestSupport.waitUntil(() -> dialog("温馨提示") != null);
		assertEquals("验证码错误", shadowOf(dialog("温馨提示")).getMessage().toString());
		assertEquals("old411", stored(id).get("password"));
	}

	// ------------------------------------------------------------------ settings and the account screens

	/** Logs in from the "my" tab and opens its settings row. */
	static SettingsActivity settings(ActivityController<MainTabActivity> main, String phone, String pwd) throws Exception {
		// Logs in first, since the settings row opened below is reached from the logged-in "my"
		// tab.
		WCLoginActivity login = loginScreen(main);
		phoneLogin(login, phone, pwd);
		AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
		tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_settings));
		return open(SettingsActivity.class, next(main.get(), SettingsActivity.class));
	}

	@Test
	public void settingsLogsOutAndShowsAboutUs() throws Exception {
		addUser("13900000501", "pass501", "周九");
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		String[][] users = { { "13800000002", "123456" }, { "13900000501", "pass501" } };
		for (String[] u : users) {
			SettingsActivity settings = settings(main, u[0], u[1]);
			// The logout row is visible only while someone is logged in, as it is here.
			assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_textview_logout).getVisibility());
			tap(settings.findViewById(R.id.settings_relativelayout_31_aboutus));
			SettingsAboutUsActivity about = open(SettingsAboutUsActivity.class, next(settings, SettingsAboutUsActivity.class));
			// Only the start of the about text is checked, because a version follows it.
			assertTrue(text(about.getWindow().getDecorView(), R.id.about_us_textview_text).startsWith("一县天 v"));
			tap(about.findViewById(R.id.settings_about_us_linearlayout_share_app));
			// The share row starts a chooser that carries the share intent in EXTRA_INTENT, whose
			// subject is then checked.
			Intent chooser = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("【一县天】生活必备的手机软件", share.getStringExtra(Intent.EXTRA_SUBJECT));

			// Pending app work finishes before the logout, as in forgetUser.
			AppTestSupport.finishAppWork();
			tap(settings.findViewById(R.id.settings_textview_logout));
			press("确定要退出登录吗？", DialogInterface.BUTTON_POSITIVE);
			assertFalse(WCUser.user().isLogon());
			assertTrue(settings.isFinishing());
			// After logout the "my" tab shows the login prompt again, so the next round's
			// settings() can log in through it.
			assertEquals("立即登录", text(myTab(main), R.id.main_tab_my_btn_checkin));
		}
	}

	@Test
	public void settingsRowsChangePasswordAndUsername() throws Exception {
		int[] ids = { addUser("13900000601", "pass601", "吴一"), addUser("13900000602", "pass602", "郑二") };
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		for (int i = 0; i < 2; i++) {
			// The new password uses the 0-based i, so round 0 sets "fresh600" and round 1
			// "fresh601".
			String phone = "1390000060" + (i + 1), pwd = "pass60" + (i + 1), name = "新名字" + (i + 1);
			SettingsActivity settings = settings(main, phone, pwd);

			tap(settings.findViewById(R.id.settings_relativelayout_user_updatepwd));
			WCUpdatePwdActivity change = open(WCUpdatePwdActivity.class, next(settings, WCUpdatePwdActivity.class));
			type(change, R.id.update_pwd_et_old, "notmine");
			type(change, R.id.update_pwd_et_new, "fresh60" + i);
			type(change, R.id.update_pwd_et_new_conf, "fresh60" + i);
			tap(change.findViewById(R.id.nav_title_btn_right));
			// The wrong old password is refused with a toast from the server and the screen stays
			// open, so the old field can be retyped and sent again.
			AppTestSupport.waitUntil(() -> "旧密码错误".equals(ShadowToast.getTextOfLatestToast()));
			type(change, R.id.update_pwd_et_old, pwd);
			tap(change.findViewById(R.id.nav_title_btn_right));
			// The change screen finishes once the server accepts the change.
			AppTestSupport.waitUntil(() -> change.isFinishing());
			assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
			assertEquals("fresh60" + i, stored(ids[i]).get("password"));

			tap(settings.findViewById(R.id.settings_relativelayout_user_updateusername));
			UpdateNameActivity rename = open(UpdateNameActivity.class, next(settings, UpdateNameActivity.class));
			type(rename, R.id.update_name_et_name, "a");
			tap(rename.findViewById(R.id.nav_title_btn_right));
			// A one-character name is refused before the confirmation dialog appears.
			assertEquals("用户名最少2个字符", ShadowToast.getTextOfLatestToast());
			type(rename, R.id.update_name_et_name, name);
			tap(rename.findViewById(R.id.nav_title_btn_right));
			// The rename is sent only after the 特别注意 confirmation is accepted.
			press("特别注意", DialogInterface.BUTTON_POSITIVE);
			AppTestSupport.waitUntil(() -> rename.isFinishing());
			// The new name must show in three places: WCUser, the server row and the "my" tab.
			assertEquals(name, WCUser.user().getItem().getUsername());
			assertEquals(name, stored(ids[i]).get("username"));
			assertEquals(name, text(myTab(main), R.id.main_tab_my_textview_username));
			forgetUser();
		}
	}

	@Test
	public void renameToATakenNameIsRefused() throws Exception {
		addUser("13900000611", "pass611", "王小明");
		SettingsActivity settings = settings(AppTestSupport.startMainTab(), "13900000611", "pass611");
		tap(settings.findViewById(R.id.settings_relativelayout_user_updateusername));
		UpdateNameActivity rename = open(UpdateNameActivity.class, next(settings, UpdateNameActivity.class));
		// This is the seed user's name, so the server refuses it.
		type(rename, R.id.update_name_et_name, "东城超市");
		tap(rename.findViewById(R.id.nav_title_btn_right));
		press("特别注意", DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.waitUntil(() -> dialog("温馨提示") != null);
		assertEquals("该用户名已被使用", shadowOf(dialog("温馨提示")).getMessage().toString());
		// After the refusal the local user keeps the old name.
		assertEquals("王小明", WCUser.user().getItem().getUsername());
	}

	@Test
	public void aWechatUserBindsAPhoneFromSettings() throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		for (int i = 1; i <= 2; i++) {
			String phone = "1390000070" + i;
			// Each round adds an account with only a name and a WeChat identity and no phone, so
			// the sign-in logs straight in and the phone row starts unbound.
			int id = AppTestSupport.addRow("user", "username", "微信用户" + i, "wxo", "wx-open-70" + i, "valid", 1);
			otherPhone();
			System.setProperty("wisecity.wechat.identity", "wx-open-70" + i);
			WCLoginActivity login = loginScreen(main);
			tap(login.findViewById(R.id.login_imageview_weixinlogin));
			AppTestSupport.waitUntil(() -> WCUser.user().isLogon());
			tap(myTab(main).findViewById(R.id.main_tab_my_relativelayout_settings));
			// Settings is kept as a controller so that it can be paused and stopped while the bind
			// screen is in front and resumed afterwards, as the back stack would do.
			ActivityController<SettingsActivity> shown = Robolectric.buildActivity(SettingsActivity.class,
					next(main.get(), SettingsActivity.class)).setup();
			SettingsActivity settings = shown.get();
			assertEquals("未绑定", text(settings.getWindow().getDecorView(), R.id.settings_textview_user_isphoneverify));
			tap(settings.findViewById(R.id.settings_relativelayout_user_isphoneverify));
			shown.pause().stop();
			WCBindTelForWeixinUserActivity bind = open(WCBindTelForWeixinUserActivity.class,
					next(settings, WCBindTelForWeixinUserActivity.class));
			String code = smsCode(bind, R.id.bind_tel_for_weixinuser_et_phonenum, R.id.bind_tel_for_weixinuser_btn_get_code, phone);
			type(bind, R.id.bind_tel_for_weixinuser_et_code, code);
			type(bind, R.id.bind_tel_for_weixinuser_et_pwd, "bind70" + i);
			// Sends the phone, the received code and a password to bind; the screen finishes once
			// the server accepts them.
			tap(bind.findViewById(R.id.bind_tel_for_weixinuser_btn_next_step));
			AppTestSupport.waitUntil(() -> bind.isFinishing());
			assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
			assertEquals(phone, WCUser.user().getItem().getPhone());
			assertEquals(phone, stored(id).get("phone"));
			// Coming back to settings must refresh the row, which now reads bound.
			shown.restart().resume();
			assertEquals("已绑定", text(settings.getWindow().getDecorView(), R.id.settings_textview_user_isphoneverify));
			forgetUser();
		}
	}

	@Test
	public void myActivityOpenedByItsIntentShowsTheScoreAndOpensItsRows() throws Exception {
		int[] ids = { addUser("13900000801", "pass801", "冯三"), addUser("13900000802", "pass802", "陈四") };
		for (int i = 0; i < 2; i++) {
			// Scores of 120 and 420 go into the two rows before each login.
			AppTestSupport.server().set("user", ids[i], "score", 120 + i * 300);
			// Logs in through AppTestSupport without any screens, so MyActivity is opened on its
			// own by its intent.
			AppTestSupport.login("1390000080" + (i + 1), "pass80" + (i + 1));
			MyActivity my = open(MyActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MyActivity.class));
			ListView list = (ListView) my.findViewById(R.id.my_listview);
			String expected = i == 0 ? "我的成长积分: 120/200" : "我的成长积分: 420/500";
			// The list fills in later; the wait lasts until it has six rows and row 1 shows this
			// user's score.
			AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 6 && expected.equals(list.getAdapter().getItem(1)));
			assertEquals(i == 0 ? "冯三" : "陈四", text(my.getWindow().getDecorView(), R.id.nav_title_title_text));
			AppTestSupport.idleOneSecond();
			// A click on row 4 starts the password change screen.
			list.performItemClick(null, 4, 4);
			next(my, WCUpdatePwdActivity.class);
			forgetUser();
		}
	}

	// ------------------------------------------------------------------ expired session

	@Test
	public void anExpiredSessionAsksForALoginAgain() throws Exception {
		ActivityController<MainTabActivity> main = AppTestSupport.startMainTab();
		SettingsActivity settings = settings(main, "13800000002", "123456");
		tap(settings.findViewById(R.id.settings_relativelayout_user_updateusername));
		UpdateNameActivity rename = open(UpdateNameActivity.class, next(settings, UpdateNameActivity.class));
		// Pending work finishes before the sessions expire, so the rename is the request that
		// meets the expired session.
		AppTestSupport.finishAppWork();
		AppTestSupport.server().expireSessions();
		type(rename, R.id.update_name_et_name, "过期之后");
		tap(rename.findViewById(R.id.nav_title_btn_right));
		press("特别注意", DialogInterface.BUTTON_POSITIVE);
		// the login screen is started (other starts, such as the login's own return to the tabs, are passed over)
		Intent[] started = new Intent[1];
		AppTestSupport.waitUntil(() -> {
			// Every queued start is drained on each poll and only the login intent is kept; the
			// array lets the lambda store it.
			for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null;) {
				if (WCLoginActivity.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
			}
			return started[0] != null;
		});
		Intent again = started[0];
		// Masking with FLAG_ACTIVITY_CLEAR_TOP checks that bit alone, whatever other flags are
		// set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// showedToast looks at all toasts shown, not just the latest.
		assertTrue(ShadowToast.showedToast("登录超时"));
		assertFalse(WCUser.user().isLogon());
		assertEquals("立即登录", text(myTab(main), R.id.main_tab_my_btn_checkin));
		// The server row with idd 2 still holds 东城超市, so the expired request renamed nothing.
		assertEquals("东城超市", stored(2).get("username"));
	}
}

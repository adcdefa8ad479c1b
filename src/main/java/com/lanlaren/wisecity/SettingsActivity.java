/*
 * Builds the settings screen with one click listener wired to a fixed list of ids. On every resume
 * it refreshes the account block from the shared WCUser, and each tap goes through a switch to
 * another screen, a share, a market link, a cache clear or a confirmed log-out. Log-out clears the
 * chat session and the cached user, sends a broadcast that other components can register for, and
 * closes this screen.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCShareWebItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.CommonUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.WCRCManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Settings: the logged-on user's account entries, sharing and rating the app, the version, the
 * image cache, about us, the agreement, and log-out.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	/**
	 * Every id here must exist in activity_settings or in the title layout, because onCreate calls
	 * setOnClickListener on each findViewById result with no null check. A new tappable row needs
	 * its id here and a case in onClick.
	 */
	private static final int[] CLICKABLE_IDS = { R.id.nav_title_imagebtn_back,
			R.id.settings_relativelayout_user_updatebaseinfo, R.id.settings_relativelayout_user_updateusername,
			R.id.settings_relativelayout_user_updatepwd, R.id.settings_relativelayout_user_isphoneverify,
			R.id.settings_relativelayout_user_identify, R.id.settings_relativelayout_21_recommendtofriend,
			R.id.settings_relativelayout_22_rateforus, R.id.settings_relativelayout_23_clearcache,
			R.id.settings_relativelayout_31_aboutus, R.id.settings_relativelayout_33_agreement,
			R.id.settings_textview_logout };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The feature is requested before setContentView and the title layout applied after it, as
		// the window requires.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

		((TextView) findViewById(R.id.nav_title_title_text)).setText("设置");
		// The activity itself is the single listener for every id, and onClick tells them apart by
		// view id.
		for (int id : CLICKABLE_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		((TextView) findViewById(R.id.settings_textview_app_version)).setText("v" + CommonUtil.getAppVersionName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "设置");
		// This runs on every resume rather than once in onCreate, so coming back from a screen
		// that changes the user shows its current state.
		resetUserModule();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "设置");
	}

	private void resetUserModule() {
		WCUser user = WCUser.user();
		// One visibility value drives both the user block and the log-out text, so a logged-off
		// user sees neither.
		int visibility = user.isLogon() ? View.VISIBLE : View.GONE;
		findViewById(R.id.settings_linearlayout_logonuser_module).setVisibility(visibility);
		findViewById(R.id.settings_textview_logout).setVisibility(visibility);
		// The status texts are refreshed only while the user is logged on. Hidden views keep
		// whatever text they last had.
		if (user.isLogon()) {
			((TextView) findViewById(R.id.settings_textview_user_isphoneverify)).setText(user.isPhoneVerify() ? "已绑定" : "未绑定");
			((TextView) findViewById(R.id.settings_textview_user_isweixinverify)).setText(user.isWeixinVerify() ? "已绑定" : "未绑定");
			((TextView) findViewById(R.id.settings_textview_user_identify)).setText(user.hasPassedIdentity() ? "已验证" : "未验证");
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that FastClickUtil counts as a fast double click are dropped, so one double tap
		// does not open a screen twice.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.settings_relativelayout_user_updatebaseinfo:
			startActivity(new Intent(this, WCPersonalUpdateActivity.class));
			break;
		case R.id.settings_relativelayout_user_updateusername:
			startActivity(new Intent(this, UpdateNameActivity.class));
			break;
		case R.id.settings_relativelayout_user_updatepwd:
			startActivity(new Intent(this, WCUpdatePwdActivity.class));
			break;
		case R.id.settings_relativelayout_user_isphoneverify:
			// only a WeChat user without a phone binds one
			if (!WCUser.user().isPhoneVerify()) {
				startActivity(new Intent(this, WCBindTelForWeixinUserActivity.class));
			}
			break;
		case R.id.settings_relativelayout_user_identify:
			startActivity(new Intent(this, WCUserIdentifyActivity.class));
			break;
		case R.id.settings_relativelayout_21_recommendtofriend:
			// The share payload is built fresh on each tap from fixed title, text and link values.
			WCShareWebItem share = new WCShareWebItem();
			share.setTitle("【一县天】生活必备的手机软件");
			share.setContent("把家乡装进口袋，在指尖演绎生活。");
			share.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.lanlaren.wisecity");
			GlobalUtils.shareToThirdParty(this, share);
			break;
		case R.id.settings_relativelayout_22_rateforus:
			// The market: URI needs an installed app that handles it. Without one, startActivity
			// throws ActivityNotFoundException, which is caught and shown as a toast.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException e) {
				WCApplication.showToast(this, "没有找到应用市场");
			}
			break;
		case R.id.settings_relativelayout_23_clearcache:
			// This clears both the memory cache and the disk cache of the shared ImageLoader
			// instance, then confirms with a toast.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiscCache();
			WCApplication.showToast(this, "缓存已清除");
			break;
		case R.id.settings_relativelayout_31_aboutus:
			startActivity(new Intent(this, SettingsAboutUsActivity.class));
			break;
		case R.id.settings_relativelayout_33_agreement:
			startActivity(new Intent(this, SettingsAgreementActivity.class));
			break;
		case R.id.settings_textview_logout:
			// Log-out runs only from the positive button. The negative button has no listener, so
			// it only dismisses the dialog.
			new AlertDialog.Builder(this).setTitle("确定要退出登录吗？")
					.setPositiveButton("退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doLogout();
						}
					}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
	}

	/** Forgets the user here and in the chat, and tells the "my" tab. */
	private void doLogout() {
		WCRCManager.getInstance().doLogout_RC();
		WCUser.clearCacheUser();
		// The action string must match the receiver's intent filter exactly, or the other screen
		// never hears of the log-out.
		sendBroadcast(new Intent("kBroadcast_Logout_Current_User"));
		finish();
	}
}

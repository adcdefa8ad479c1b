/*
 * Shows the splash layout for at least one second, then opens MainTabActivity and finishes itself.
 * InitConfig times its own work and schedules START_MSG on mHandler for the time that is left. The
 * handler then calls startMainActivity, which branches on ApkHelper.startFromWhat(). When that
 * value is nonzero, the home-screen shortcut is first removed and then recreated. Key presses are
 * swallowed while the splash is up, and onDestroy cancels a start that is still pending.
 */
package com.lanlaren.wisecity.activity.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.lanlaren.wisecity.MainTabActivity;
import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.utils.ApkHelper;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;

import java.util.List;

public class SplashActivity extends Activity {
	/**
	 * Message code that mHandler reacts to; onDestroy removes pending messages by this same code.
	 */
	private static final int START_MSG = 513;
	private static final long Splash_Time = 1000;
	public static final String TAG = "SplashActivity";
	private boolean fromTransfor = false;

	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ((msg != null) && (msg.what == START_MSG))
				startMainActivity();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		InitConfig();

		SystemUtil.getObjectFromSharePreference();
		SystemUtil.getSportsSelectStatus();

	}

	private void InitConfig() {
		long time1 = System.currentTimeMillis();
		int fromwhat = ApkHelper.startFromWhat();
		if(fromwhat != 0){
			deleteShortcut();
			SystemUtil.deleteShortcut();
			// Posting defers createShortcut to the handler's queue, so it runs after both delete
			// calls above have been issued.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					SystemUtil.createShortcut();
				}
			});
		}
		if (!fromTransfor) {
			long time2 = System.currentTimeMillis();
			long time = time2 - time1;
			// keep the splash visible for at least Splash_Time
			if (time < Splash_Time){
				// Example: if the work above took 150 ms, START_MSG is delivered after 850 ms; at
				// 1000 ms or more it is sent at once.
				int delay = (int) (Splash_Time - time);
				mHandler.sendEmptyMessageDelayed(START_MSG,delay);
			}else{
				mHandler.sendEmptyMessage(START_MSG);
			}
		}
	}

	public void deleteShortcut() {
		String packageName="com.lanlaren.wisecity";
		String className = "com.lanlaren.wisecity.activity.base.SplashActivity";
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		ComponentName cn = new ComponentName(packageName, className);
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, (Uri)null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageName);
		// Looks up this package's launcher activities. The first one's label names the shortcut to
		// remove, and with no match no broadcast is sent.
		List<ResolveInfo> apps = getPackageManager().queryIntentActivities(resolveIntent, PackageManager.GET_ACTIVITIES);
		if (apps.size()!=0){
			ResolveInfo ri = apps.get(0);
			if(ri != null){
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, ri.loadLabel(getPackageManager()));
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(cn));
				sendBroadcast(shortcut);
			}
		}
	}

	private void startMainActivity() {
		int fromwhat = ApkHelper.startFromWhat();
		// Values 1 and 2 always go through start(), so the version is saved; 0 skips that once the
		// guide is read. Any other value opens nothing.
		switch (fromwhat) {
		case 0:
			if(ApkHelper.isReadGuide()) {
				doStartMainActivityOrLoginActivity();
			}else{
				start();
			}
			break;
		case 1:
			GlobalUtils.guide_home_left_navigation_button_tip=true;
			start();
			break;
		case 2:
			start();
			break;
		}
	}

	private void doStartMainActivityOrLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainTabActivity.class);
		// 0x04000000 is Intent.FLAG_ACTIVITY_CLEAR_TOP.
		intent.setFlags(0x04000000);
		startActivity(intent);
		finish();
	}

	protected void quitActivity() {
		finish();
	}

	/**
	 * Returning true consumes every key, Back included, so the splash cannot be left early.
	 */
	public boolean onKeyDown(int keyCode,
			KeyEvent event) {
		return true;
	}

	private void start() {
		ApkHelper.saveVer(SystemUtil.getVersionCode());
		doStartMainActivityOrLoginActivity();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeMessages(START_MSG);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}
}

/*
 * Shows the club section as a two-page ViewPager fed by ClubAdapter, with two radio buttons kept
 * in step with the current page. The second page needs a logged-in user: both a swipe and a tab
 * click while logged out show the login prompt and return to page 0. Back first returns to page 0,
 * and finish sends the user to MainTabActivity when the activity was opened from a notification.
 */
package com.lanlaren.wisecity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;

public class ClubActivity extends FragmentActivity implements View.OnClickListener {

	public final String TAG = "ClubActivity";
	
	/**
	 * Page indexes; they must match the positions ClubAdapter.getItem handles.
	 */
	public static final int Tab_0 = 0;
	public static final int Tab_1 = 1;
	
	private ViewPager viewPager;
	
	private RadioButton main_tab_0;
	private RadioButton main_tab_1;
	
	/**
	 * Read from the extra the push receiver puts on its intent; it decides whether finish reopens
	 * MainTabActivity.
	 */
	private boolean fromNotificationClicked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
			}
		}
		
		// The layout must be set before getAllWidgets, whose findViewById calls rely on it.
		setContentView(R.layout.activity_club);
		
		getAllWidgets(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        GlobalUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPause(this);
	}
	
	// 获得页面中的关键UI变量
	private void getAllWidgets(Bundle savedInstanceState) {
		viewPager = (ViewPager) findViewById(R.id.club_viewpager);
		main_tab_0 = (RadioButton) findViewById(R.id.club_tab_0);
		main_tab_1 = (RadioButton) findViewById(R.id.club_tab_1);
		
		main_tab_0.setOnClickListener(this);
		main_tab_1.setOnClickListener(this);
		
		main_tab_0.setBackgroundResource(R.drawable.maingroup_club);
		main_tab_1.setBackgroundResource(R.drawable.maingroup_club);
		
		main_tab_0.setText("户外娱乐");
		main_tab_1.setText("我的");
		
		ClubAdapter mAdapter = new ClubAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// Keeps the radio buttons in step with swipes. Reaching Tab_1 while logged out prompts for
		// login and jumps back to Tab_0 without animation.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case Tab_0:
					main_tab_0.setChecked(true);
					break;
			
				case Tab_1:
					if (WCUser.user().isLogon() == false) {
						GlobalUtils.alertLogin(ClubActivity.this);
						viewPager.setCurrentItem(Tab_0, false);
						break;
					}
					main_tab_1.setChecked(true);
					break;

				default:
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.club_tab_0: { // 户外娱乐
			viewPager.setCurrentItem(Tab_0, false);
			break;
		}
		case R.id.club_tab_1: { // 我的
			if (WCUser.user().isLogon() == false) {
				GlobalUtils.alertLogin(ClubActivity.this);
				// The click has already checked tab 1, so tab 0 is checked again to match the page
				// that stays shown.
				main_tab_0.setChecked(true);
				break;
			}
			
			viewPager.setCurrentItem(Tab_1, false);
			break;
		}
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right: {
			GLog.d(TAG, "去！！！免费！发布了！！！");
			
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void finish() {
		// Opens MainTabActivity with CLEAR_TOP, so leaving a page reached from a notification
		// returns to the main tabs instead of closing the task.
		if (fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(ClubActivity.this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// A first back press on page 1 returns to page 0; only a back press on page 0 reaches the
		// default handling.
		if (viewPager.getCurrentItem() > 0) {
			viewPager.setCurrentItem(Tab_0, false);
			return ;
		}
		
		super.onBackPressed();
	}
}

/*
 * Hosts a three-tab pager screen whose tab backgrounds and first label depend on a deal kind
 * passed in the launching intent. onCreate reads the kind and the notification flag, then
 * initViews binds the tabs, styles them through updateTabs and builds the pager adapter with the
 * same kind. Tab clicks switch pages directly, but the second and third pages need a logged-in
 * user. finish returns to MainActivity when the screen was opened from a notification.
 */
package com.lanlaren.wisecity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import model.UserManager;
import util.AppState;
import util.Logger;

/**************************************
 * 
 * 元气集市主页
 *
 ***************************************/
public class DealActivity extends FragmentActivity implements View.OnClickListener{
	
	public final String tag = "DealActivity";
	
	private ViewPager viewPager;
	
	RadioButton firstTab;
	RadioButton secondTab;
	RadioButton thirdTab;	
	
	// 1二手闲置 2租房买房 3工作招聘 5拼个车
	private int dealKind;
	
	//点击通知过来的
	private boolean fromNotificationClicked = false;
	
	/**
	 * Kinds 1, 2, 3 and 5 each pick one background for all three tabs and a first-tab label; any
	 * other value, including the default 0, leaves backgrounds and the first label as the layout
	 * set them, while the other two labels are still written.
	 */
	private void updateTabs(){
		
		switch (dealKind)
		{
		case 1:
			// 二手闲置
			firstTab.setBackgroundResource(R.drawable.maingroup_deal_usedgoods);
			secondTab.setBackgroundResource(R.drawable.maingroup_deal_usedgoods);
			thirdTab.setBackgroundResource(R.drawable.maingroup_deal_usedgoods);
			firstTab.setText("二手闲置");
			break;
		case 2:
			// 租房买房
			firstTab.setBackgroundResource(R.drawable.maingroup_deal_house);
			secondTab.setBackgroundResource(R.drawable.maingroup_deal_house);
			thirdTab.setBackgroundResource(R.drawable.maingroup_deal_house);
			firstTab.setText("租房买房");
			break;
		case 3:
			// 工作招聘
			firstTab.setBackgroundResource(R.drawable.maingroup_deal_job);
			secondTab.setBackgroundResource(R.drawable.maingroup_deal_job);
			thirdTab.setBackgroundResource(R.drawable.maingroup_deal_job);
			firstTab.setText("工作招聘");
			break;
		case 5:
			//拼个车
			firstTab.setBackgroundResource(R.drawable.maingroup_deal_carpool);
			secondTab.setBackgroundResource(R.drawable.maingroup_deal_carpool);
			thirdTab.setBackgroundResource(R.drawable.maingroup_deal_carpool);
			firstTab.setText("拼个车");
			break;
		}
		
		
		secondTab.setText("我的收藏");
		thirdTab.setText("我的发布");
		
	}
	
	
	/************************************* initViews **************************************/	
	private void initViews(Bundle savedInstanceState) {		
		
		viewPager  = (ViewPager)   findViewById(R.id.deal_viewpager);
    			
		firstTab   = (RadioButton) findViewById(R.id.deal_tab_0);
    	secondTab  = (RadioButton) findViewById(R.id.deal_tab_1);
    	thirdTab   = (RadioButton) findViewById(R.id.deal_tab_2);
    	
    	firstTab.setOnClickListener(this);
      	secondTab.setOnClickListener(this);
      	thirdTab.setOnClickListener(this);
    	
    	updateTabs();
        
        
		// The adapter receives dealKind, so the intent extras must already be read when this runs.
		DealPagerAdapter adapter = new DealPagerAdapter(getSupportFragmentManager(),dealKind);
		viewPager.setAdapter(adapter);	
		
		viewPager.setOnPageChangeListener(new DealPageChangeListener(this));
	}
	
	
	/************************************finish**************************************/
	@Override
	public void finish() {
			
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and clears activities
		// above it, so leaving a screen opened from a notification lands on the main screen
		// instead of leaving the app.
		if(fromNotificationClicked){
			
			Logger.log(tag,"从点击通知而来！");
			
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		super.finish();
	}
	
	/************************************OnBackPressed**************************************/
	@Override
	public void onBackPressed() {
		
		// Back from page 1 or 2 jumps straight to page 0 without animation; only on page 0 does it
		// leave the screen.
		if(viewPager.getCurrentItem()>0){
		
			viewPager.setCurrentItem(0, false);
		}
		else
			super.onBackPressed();
	}
	
	/************************************onClick**************************************/	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {		
		case R.id.deal_tab_0:
			viewPager.setCurrentItem(0, false);  
			break;
		case R.id.deal_tab_1:
			
			// A logged-out user gets the login prompt, the pager is not moved and the first tab is
			// checked again so the selected tab matches the shown page.
			if(!UserManager.getInstance().isLoggedIn()){
				//提示登录
				AppState.showLoginPrompt(DealActivity.this);	
				//恢复原来的状态
				firstTab.setChecked(true);
				break;
			}
			
			viewPager.setCurrentItem(1, false);
			break;
		case R.id.deal_tab_2:
			
			if(!UserManager.getInstance().isLoggedIn()){
				//提示登录
				AppState.showLoginPrompt(DealActivity.this);	
				//恢复原来的状态
				firstTab.setChecked(true);				
				break;
			}
				
			viewPager.setCurrentItem(2, false);
			break; 
		case R.id.nav_title_imagebtn_back:
				finish();
			break;
		case R.id.nav_title_btn_right:
				Logger.log(tag,"去！！！免费！发布了！！！");
			break;
			
		default:
			break;
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_deal);
		
		Intent intent = getIntent();
		
		if(intent!=null){
			
			// Missing extras give dealKind 0 and false; kind 0 matches no case in updateTabs.
			dealKind =  intent.getIntExtra("dealKind", 0);
			fromNotificationClicked = intent.getBooleanExtra("fromNotificationClicked",false);
		}	
		
		initViews(savedInstanceState);
	}
	
	/************************************onPause**************************************/
	@Override
	protected void onPause() {
		
		super.onPause();		
		AppState.onPause(this);	
	}
	
	
	/************************************onResume**************************************/
	@Override
	protected void onResume() {
		
		super.onResume();
		AppState.onResume(this);
	}

	
	@Override
	public void startActivity(Intent intent) {		
		
		super.startActivity(intent);
	}
	
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}	
}

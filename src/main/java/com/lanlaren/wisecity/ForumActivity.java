/*
 * Hosts a three-tab forum pager with fixed tab styling: the first tab shows the board, while the
 * second and third pages open only for a logged-in user. onCreate reads whether the screen came
 * from a notification, inflates the layout and binds the tabs and pager; finish then routes such
 * launches back to MainActivity.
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
 * 聊天灌水主界面
 *
 ***************************************/
public class ForumActivity extends FragmentActivity implements View.OnClickListener{
	
	public final String tag = "ForumActivity";
	
	private ViewPager viewPager;
	
	RadioButton firstTab;
	RadioButton secondTab;
	RadioButton thirdTab;
	
	//点击通知过来的
	private boolean fromNotificationClicked = false;
	
	/************************************ initViews **************************************/	
	private void initViews(Bundle savedInstanceState) {
		
		
		viewPager  = (ViewPager)   findViewById(R.id.forum_viewpager);
    			
		firstTab   = (RadioButton) findViewById(R.id.forum_tab_0);
    	secondTab  = (RadioButton) findViewById(R.id.forum_tab_1);
    	thirdTab   = (RadioButton) findViewById(R.id.forum_tab_2);
    	
    	firstTab.setOnClickListener(this);
      	secondTab.setOnClickListener(this);
      	thirdTab.setOnClickListener(this);
    	
    	firstTab.setBackgroundResource(R.drawable.maingroup_forum);
    	secondTab.setBackgroundResource(R.drawable.maingroup_forum);
    	thirdTab.setBackgroundResource(R.drawable.maingroup_forum);
    	firstTab.setText("武乡话吧");
    	secondTab.setText("我的收藏");
    	thirdTab.setText("我的发表");
        
        
		// The adapter takes only the fragment manager, so the set of pages is the same on every
		// launch.
		ForumPagerAdapter adapter = new ForumPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);	
		
		viewPager.setOnPageChangeListener(new ForumPageChangeListener(this));	
	}
	
	
	/************************************finish**************************************/
	@Override
	public void finish() {
		
		// With FLAG_ACTIVITY_CLEAR_TOP an existing MainActivity is brought forward and activities
		// above it are cleared, so a notification launch ends on the main screen.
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
		
		// Back on any page past the first returns to page 0 without animation; on page 0 the
		// screen closes.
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
		// 进入武乡话吧主界面
		case R.id.forum_tab_0:
			viewPager.setCurrentItem(0, false);  
			break;
		case R.id.forum_tab_1:
			
			// A logged-out user gets the login prompt, the pager is not moved and the first tab is
			// checked again so the selected tab matches the shown page.
			if(!UserManager.getInstance().isLoggedIn()){
				//提示登录
				AppState.showLoginPrompt(ForumActivity.this);	
				//恢复原来的状态
				firstTab.setChecked(true);
				break;
			}
			
			viewPager.setCurrentItem(1, false);
			break;
		case R.id.forum_tab_2:
			
			if(!UserManager.getInstance().isLoggedIn()){
				//提示登录
				AppState.showLoginPrompt(ForumActivity.this);	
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
		
		Intent intent = getIntent();
		
		if(intent!=null){
			// getExtras returns null when the intent carries no extras, in which case the flag
			// keeps its false default.
			Bundle bundle = intent.getExtras();		
			
			if(bundle!=null)
				fromNotificationClicked = bundle.getBoolean("fromNotificationClicked",false);
		}
		
		// Reading extras before the layout is harmless here, since initViews uses none of them.
		setContentView(R.layout.activity_forum);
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

/*
 * Hosts the app's four main tabs in a ViewPager fed by MainTabAdapter, and keeps four image tags
 * marked selected in step with the page, whether the user swipes or taps a tag. onCreate sets up
 * the widgets, then starts the push service and the feedback agent. Back key presses are caught in
 * dispatchKeyEvent and sent to a press-twice-to-exit check, and finish ends the whole process. A
 * new intent carrying a true "to_MyOrdersListActivity" extra opens the order list.
 */
package com.lanlaren.wisecity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class MainTabActivity extends FragmentActivity implements View.OnClickListener {
	public final String TAG = "MainTabActivity";

	/**
	 * These four indices double as ViewPager page positions and are read by MainTabAdapter.
	 */
	public static final int Tab_0 = 0;
	public static final int Tab_1 = 1;
	public static final int Tab_2 = 2;
	public static final int Tab_3 = 3;
	
	private ViewPager viewPager;
	
	private ImageView main_tab_imagetag_0;
	private ImageView main_tab_imagetag_1;
	private ImageView main_tab_imagetag_2;
	private ImageView main_tab_imagetag_3;
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			// The screen opens only when the key is present and set to true; a missing key or
			// false does nothing.
			if (bundle.containsKey("to_MyOrdersListActivity")) {
				boolean to_MyOrdersListActivity = bundle.getBoolean("to_MyOrdersListActivity", false);
				if (to_MyOrdersListActivity) {
					Intent intentToSend = new Intent();
					intentToSend.setClass(this, MyOrdersListActivity.class);
					startActivity(intentToSend);
				}
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        if (intent != null) {
			intent.getExtras();
		}
        
        // The layout must be set before getAllWidgets, which looks up its views.
        setContentView(R.layout.activity_main_tab);
        getAllWidgets(savedInstanceState);
        initBaiduPushWithApiKey();
        initUmengWithApiKey();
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
    
    private void getAllWidgets(Bundle savedInstanceState) {
    	viewPager = (ViewPager) findViewById(R.id.main_tab_viewpager);
    	// With four pages, a limit of 3 keeps every page in memory once created, so switching tabs
    	// doesn't rebuild fragments.
    	viewPager.setOffscreenPageLimit(3);
    	
    	main_tab_imagetag_0 = (ImageView) findViewById(R.id.main_tab_imagetag_0);
    	main_tab_imagetag_0.setSelected(true);
    	
    	main_tab_imagetag_1 = (ImageView) findViewById(R.id.main_tab_imagetag_1);
    	main_tab_imagetag_2 = (ImageView) findViewById(R.id.main_tab_imagetag_2);
    	main_tab_imagetag_3 = (ImageView) findViewById(R.id.main_tab_imagetag_3);
    	
    	main_tab_imagetag_0.setOnClickListener(this);
    	main_tab_imagetag_1.setOnClickListener(this);
    	main_tab_imagetag_2.setOnClickListener(this);
    	main_tab_imagetag_3.setOnClickListener(this);
    	
    	MainTabAdapter adapter = new MainTabAdapter(getSupportFragmentManager());
    	viewPager.setAdapter(adapter);
    	
    	viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Runs on swipes too, so the tags follow the page even without a tap.
				resetAllImageViewStatus(position);
				switch (position) {
				case Tab_0:
					break;
				case Tab_1:
					break;
				case Tab_2:
					break;
				case Tab_3:
					break;
				}
			}
    	});
    }
    
    /**
     * Exactly one tag is selected when the index is 0 to 3; any other value clears all four.
     */
    private void resetAllImageViewStatus(int currenTabIndex) {
    	main_tab_imagetag_0.setSelected(currenTabIndex == Tab_0 ? true : false);
    	main_tab_imagetag_1.setSelected(currenTabIndex == Tab_1 ? true : false);
    	main_tab_imagetag_2.setSelected(currenTabIndex == Tab_2 ? true : false);
    	main_tab_imagetag_3.setSelected(currenTabIndex == Tab_3 ? true : false);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
    	case R.id.main_tab_imagetag_0:
    		// Passing false switches pages without the scroll animation, and the tags are reset
    		// here directly rather than only through the page listener.
    		viewPager.setCurrentItem(Tab_0, false);
    		resetAllImageViewStatus(Tab_0);
    		break;
    	case R.id.main_tab_imagetag_1:
    		viewPager.setCurrentItem(Tab_1, false);
    		resetAllImageViewStatus(Tab_1);
    		break;
    	case R.id.main_tab_imagetag_2:
    		viewPager.setCurrentItem(Tab_2, false);
    		resetAllImageViewStatus(Tab_2);
    		break;
    	case R.id.main_tab_imagetag_3:
    		viewPager.setCurrentItem(Tab_3, false);
    		resetAllImageViewStatus(Tab_3);
    		break;
    	}
	}
	
	private void initBaiduPushWithApiKey() {
		PushManager.startWork(getApplicationContext(),
				0, 
                "YOUR_BAIDU_PUSH_API_KEY");
	}
	
	private void initUmengWithApiKey() {
		// Turns off the analytics agent's automatic per-activity duration tracking.
		MobclickAgent.openActivityDurationTrack(false);
		FeedbackAgent agent = new FeedbackAgent(this);
		FeedbackAgent.setDebug(false);
		agent.sync();
	}

    
	@Override
	public void finish() {
		// Beyond finishing the activity, this ends the app's process, so nothing else in that
		// process keeps running.
		super.finish();
		GlobalUtils.onKillProcess(this);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	@Override
	public void onBackPressed() {
		// From tabs 1 to 3, back returns to tab 0 instead of leaving.
		if (viewPager.getCurrentItem() > Tab_0) {
			viewPager.setCurrentItem(Tab_0, false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every back key event is consumed and returns true, so the back key reaches exitApp only,
		// not onBackPressed. Only the first ACTION_DOWN with no repeats counts, so holding or
		// releasing the key doesn't count as a second press.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_DOWN 
					&& event.getRepeatCount() == 0){
				exitApp();
			}
			return true;
		}else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	private long exitTime = Integer.MIN_VALUE;
	
	protected Toast mToast = null;
	
	// a second back press within 2 seconds exits the app
	private void exitApp(){
		// The first press ever only shows the toast, whatever exitTime holds.
		if (mToast == null) {
			mToast = Toast.makeText(this, "再按一次退出一县天", Toast.LENGTH_SHORT);
			mToast.show();
		} else {
			// Example: presses at 0 ms and 1,500 ms give a 1,500 ms gap, not over 2,000, so the
			// app finishes; a gap of 2,500 ms just shows the toast again.
			if ((System.currentTimeMillis()-exitTime) > 2000) {
				mToast.show();
			} else {
				mToast.cancel();
				mToast = null;
				finish();
			}
		}
		// Updated on every press, so each press starts a new two-second window.
		exitTime = System.currentTimeMillis();
	}
}

/*
 * Shows, in a pull-to-refresh list, the yellow-page phone entries published by one user, whose id
 * arrives as the "userId" intent extra. onCreate builds the model and widgets, registers for
 * create, update and delete broadcasts, and decides whether to reload at once. Requests go through
 * a bound HttpConnectionService, and replies reach MCallBack, which parses them into the shared
 * mIndex and then updates the adapter, the empty-list tip and the pull mode. Pull-down reloads
 * from the first page, while pull-up or reaching the last row asks for the page after mIndex's
 * fromId.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.YellowPageHomeAdapter;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.model.parser.WCYellowPageMyPublishIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils.Verb;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class YellowPageMyListActivity extends Activity implements OnClickListener {
	
	private final String TAG = "YellowPageMyListActivity";
	
	// all those widgets will be initialed after being loaded
	private PullToRefreshListView mPullRefreshListView;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	
	private MyBroadcastReciver mBroadCastReciver;
	
	/**
	 * Set true only in onCreate and cleared by the first onResume, so that resume alone triggers
	 * the service bind.
	 */
	private boolean isInitial = false;
	
	/**
	 * Stays null until onServiceConnected runs, and loadDataFromNet checks it before sending any
	 * request.
	 */
	private HttpConnectionService mService;
	private MConnService mConnService;

	// data model
	private WCYellowPageMyPublishIndex mIndex;
	private YellowPageHomeAdapter mAdapter;
	
	/**
	 * Binding is asynchronous; mService is filled later by MConnService. The non-null check on
	 * mConnService keeps a second bind from starting while one is already held.
	 */
	private void setCurrentConnService() {	
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	private void loadDataFromNet() {
		Bundle params = new Bundle();
		// A fromId of 0 asks for the first page. Otherwise the model supplies the position reached
		// so far, so pages are appended in order.
		params.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		params.putInt("id", mIndex.userId);
		
		if (mService != null) {
			mService.doConnServer("yellowPage/indexMyApi", Verb.POST, params, new MCallBack());
		} else {
			// When the service is not yet connected, this call only starts the bind and sends no
			// request.
			setCurrentConnService();
		}
	}
	
	// just refresh data and no data tip text
	private void refreshDataShown(){
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}
	
	/**
	 * Hides the tip as soon as any item exists. With no items, the text tells apart an empty
	 * result from a failed request using isFromNetSuccess.
	 */
	private void refreshNoDataTip() {
		if (mIndex == null || mIndex.getItems() == null || mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
			return;
		}
		if (mIndex.isFromNetSuccess) {
			tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
		} else {
			tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
		}
	}
	
	private void whetherReloadDataFromNet() {
		// Reloads when the model has never been updated, holds no items, or was last updated at
		// least 30 * 60 * 1000 = 1,800,000 ms (30 minutes) ago. For example, items loaded 10
		// minutes earlier are kept and only the label and mode are set.
		if (mIndex.getLastUpdateDate() == null || mIndex.getItems().size() <= 0
				|| (System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime()) >= 30 * 60 * 1000) {
			mPullRefreshListView.forceRefreshing();
		} else {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			// BOTH also allows pull-up paging, and PULL_FROM_START only when the model says more
			// data remains.
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
		}
	}
	
	// load widgets and set init data value if necessary 
	private void getAllWidgets() {
		// back button
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		// title
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		// Picks the title by whether the listed user id is the currently logged-in user.
		tvTitle.setText(WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId) ? "我发布的电话" : "TA发布的电话");

		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setText("刷新");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		// no data tip
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		// list
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate())); 
				doHttpPullDownToRefresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate())); 
				doHttpPullUpToGetMore();
			}});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of mIndex items: position 1 maps to item 0. The
				// range check below ignores rows that map outside the item list.
				int index = position - 1;
				
				if (mIndex.getItems() != null && index >= 0 && index < mIndex.getItems().size()) {
					WCYellowPageItem yellowPageItem = mIndex.getItems().get(index);
					// Only entries with status 1 open the detail screen; any other status shows a
					// toast instead.
					if (yellowPageItem.getStatus() != 1) {
						WCApplication.showToast("不可点击\n如有疑问,请联系我们");
					} else {
						GlobalUtils.onEvent(YellowPageMyListActivity.this, "YPToDetail");
						boolean isFromMyPublish = WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId);
						Intent intent = new Intent(YellowPageMyListActivity.this, YellowPageDetailActivity.class);
						intent.putExtra("yellowPageItem", yellowPageItem);
						intent.putExtra("fromFavorite", false);
						// Tells the detail screen whether these entries belong to the logged-in
						// user.
						intent.putExtra("fromMyPublish", isFromMyPublish);
						startActivity(intent);
					}
				}
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Fetches the next page automatically when the last row scrolls into view, but
				// only while the model reports more data.
				if (mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();
				}
			}});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// The adapter is given the model's item list, so parseList and the broadcast edits show up
		// after notifyDataSetChanged without a new adapter.
		mAdapter = new YellowPageHomeAdapter(this, mIndex.getItems(), false);
		actualListView.setAdapter(mAdapter);
	}	
	
	@Override
	public void onClick(View v) {
		// Drops a click that follows another too quickly, so a double tap cannot finish twice or
		// start two refreshes.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		
		switch(v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			// Shows the refreshing header and goes through the same pull-down path as a manual
			// pull.
			mPullRefreshListView.forceRefreshing();
			break;
		default :
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GLog.d(TAG, "onCreate()");
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_yellowpage_list);
		// The custom title layout must be set after setContentView and after requesting
		// FEATURE_CUSTOM_TITLE before it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		// init model
		Bundle bundle = getIntent().getExtras();
		// mIndex is created only when extras exist, and every later step uses it directly, so
		// callers are expected to pass "userId".
		if(bundle != null){
			int userId = bundle.getInt("userId");	
			mIndex = new WCYellowPageMyPublishIndex(userId);
		}
		
		getAllWidgets();

		isInitial = true;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_CreateYellowPageSuccess");
		filter.addAction("kBroadcast_UpdateYellowPageSuccess");
		filter.addAction("kBroadcast_DeleteYellowPageSuccess");
		mBroadCastReciver = new MyBroadcastReciver();
		// Registered here and unregistered in onDestroy, so the list keeps track of edits made in
		// other screens while this activity exists.
		registerReceiver(mBroadCastReciver, filter);
		
		whetherReloadDataFromNet();
	}
	
	@Override
	public void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();
		
		
		if (isInitial) {
			// Binds on the first resume after creation. If a refresh started in onCreate has
			// already begun the bind, setCurrentConnService returns at once.
			setCurrentConnService();
		}
		isInitial = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		unregisterReceiver(mBroadCastReciver);
		if(mConnService != null){
			// Unbinding only when a connection object is held avoids unbinding a service that was
			// never bound here.
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	class MCallBack extends HttpAcceptCallBack{

		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null reply is treated as a network failure: the tip shows the error text and the
			// refresh animation stops.
			if(jsonStrResult == null){
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(YellowPageMyListActivity.this, jsonStrResult);
				// The reply counts as a success only when it passes JSONUtils.isValidate, has a
				// non-null "state" equal to 0 and a non-null "data" object. Anything else keeps
				// the current items and marks the load as failed.
				if(jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0
						&& !jsonObj.isNull("data")){
					mIndex.isFromNetSuccess = true;
					mIndex.parseList(jsonObj.getJSONObject("data"));
				} else {
					mIndex.isFromNetSuccess = false;
				}
				
				refreshDataShown();
				mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate())); 
			} catch(JSONException e) {
				mIndex.isFromNetSuccess = false;
			} finally {
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.setMode((mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START));
			}
			
		}
	}
	
	public class MConnService implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {  
		  	HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
		  	mService = mBinder.getService();
	    }
	    
	    public void onServiceDisconnected(ComponentName name){
	    	// Clearing this lets the next setCurrentConnService bind again; mService keeps its
	    	// last reference.
	    	mConnService = null; 
	     }
	 }
	
	// ////////////////////////////////////////////// broadcast reciever ////////////////////////////////////
	private class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("kBroadcast_CreateYellowPageSuccess")){
				// A newly created entry's place in the list is unknown here, so the whole list
				// reloads from the first page.
				mPullRefreshListView.forceRefreshing();
			} else if(intent.getAction().equals("kBroadcast_UpdateYellowPageSuccess")){
				  WCYellowPageItem updatedYellowPage = (WCYellowPageItem) intent.getSerializableExtra("updatedYellowPage");
				  // An update or delete changes the model in place from the broadcast's extras and
				  // redraws without a network request. A delete with no id extra uses 0.
				  mIndex.updateAYellowPageItem(updatedYellowPage);
				  refreshDataShown();
			} else if(intent.getAction().equals("kBroadcast_DeleteYellowPageSuccess")){
				int toDeleteYellowPageItemIdd = intent.getIntExtra("toDeleteYellowPageItemIdd", 0);
				mIndex.deleteAYellowPageItem(toDeleteYellowPageItemIdd);
				refreshDataShown();
			}
		}
	}
}

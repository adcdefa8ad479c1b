/*
 * Shows the logged-in user's own published yellow-page entries in a pull-to-refresh list and pages
 * through them with a bound HTTP service. onCreate builds the index for the current user id and
 * wires the widgets. It then either reuses index data updated less than thirty minutes ago or
 * forces a refresh, and the first onResume binds the service. Requests go through loadDataFromNet,
 * and MCallBack parses each reply into the shared index before updating the adapter, the
 * empty-list tip and the list's pull mode. Create, update and delete broadcasts keep the list in
 * step until onDestroy unregisters the receiver and unbinds the service.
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
import android.widget.AdapterView.OnItemClickListener;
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

public class YellowPageMyPublishActivity extends Activity implements OnClickListener{
	private final String TAG = "YellowPageMyPublishActivity";
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Holds the loaded items, the paging cursor and the success flag; the adapter, callback and
	 * receiver all read or change it.
	 */
	private WCYellowPageMyPublishIndex mIndex;
	private HttpConnectionService mService;
	private MConnService mConnService;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private YellowPageHomeAdapter mAdapter;
	private MyBroadcastReciver mBroadCastReciver;
	/**
	 * Set in onCreate and cleared in the first onResume, so the service is bound only on the first
	 * resume after creation.
	 */
	private boolean isInitial = false;
	
	/**
	 * The early return keeps repeated calls from binding twice; mService is filled in later, in
	 * onServiceConnected.
	 */
	private void setCurrentConnService(){
		if (mConnService != null){
			return;
		}
		Intent  service = new Intent(this,HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(service, mConnService, Activity.BIND_AUTO_CREATE);
	}
	/***
	 * 下拉刷新，强制重置
	 */
	private void doHttpPullDownToRefresh(){
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	/***
	 * 上提刷新，是下一页
	 */
	private void doHttpPullUpToGetMore(){
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	/***
	 * 连接网络
	 */
	private void loadDataFromNet(){
		Bundle params = new Bundle();
		// Asks for fromId 0 on a forced first-page reload; otherwise it uses the index's cursor to
		// get the next page.
		params.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0: mIndex.getFromId());
		params.putInt("id", mIndex.userId);
		// When the service is not bound yet, this call only starts the binding and sends no
		// request.
		if (mService != null){
			mService.doConnServer("yellowPage/indexMyApi", Verb.POST, params, new MCallBack());
		}else{
			setCurrentConnService();
		}
	}

	
	/***
	 * 刷新页面
	 */
	private void refreshDataShown(){
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}
	
	/***
	 * 刷新无数据时的提示
	 */
	private void refreshNoDataTip(){
		try{
			// The tip is shown when there are no items, with its text chosen by whether the last
			// network reply succeeded; any exception here is ignored and the tip stays as it was.
			if ((mIndex == null) || (mIndex.getItems() == null) ||  (mIndex.getItems().size() == 0)){
				frameLayoutNoDataTip.setVisibility(View.VISIBLE);
				if (mIndex.isFromNetSuccess){
					tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
				}else{
					tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
				}
			}else{
				frameLayoutNoDataTip.setVisibility(View.GONE);
			}
		}catch(Exception e){
			
		}
	}
	
	/***
	 * 判断是否需要走网络
	 */
	private void whetherReloadDataFromNet(){
		// A user who is not logged on never triggers a network load; the label and pull mode just
		// reflect what the index already holds.
		if (!WCUser.user().isLogon()){
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
			return ;
		}
		
		// Cached items are reused only if they exist and the last update is under 30*60*1000 =
		// 1,800,000 ms old. For example, five items loaded ten minutes ago are kept, while items
		// loaded forty minutes ago force a refresh.
		if ((mIndex.getLastUpdateDate() != null) && (mIndex.getItems().size() > 0) && (System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 30*60*1000)){
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
		}else{
			mPullRefreshListView.forceRefreshing();
		}
	}
	
	private void initialData() {
		// Uses user id 0 when nobody is logged on.
		mIndex = new WCYellowPageMyPublishIndex(WCUser.user().isLogon() ? WCUser.user().getItem().getIdd() : 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");
	
		//添加Activity对顶部导航栏的支持
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_yellowpage_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		initialData();
		// Must be set before onResume runs so that the first resume binds the service.
		isInitial = true;
		getAllWidgets();
		whetherReloadDataFromNet();
		
		// These three action strings must match the ones checked in MyBroadcastReciver.onReceive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_CreateYellowPageSuccess");
		filter.addAction("kBroadcast_UpdateYellowPageSuccess");
		filter.addAction("kBroadcast_DeleteYellowPageSuccess");
		
		mBroadCastReciver = new MyBroadcastReciver();
		this.registerReceiver(mBroadCastReciver, filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Uses the same page label as onResume so the start and end calls pair up.
		GlobalUtils.onPageEnd("电话我的发布");
	}
	
	@Override 
	public void onResume(){
		GLog.d(TAG, "onResume()");
		super.onResume();
		GlobalUtils.onPageStart("电话我的发布");
		
		if (isInitial){
			setCurrentConnService();
		}
		isInitial = false;
	}
	
	@Override
	public void onDestroy(){
		GLog.d(TAG, "onDestroy()");
		
		//反注册广播
		this.unregisterReceiver(mBroadCastReciver);
		
		// Unbinds only while a connection object exists; nulling it afterwards stops a second
		// unbind.
		if(mConnService != null){
			this.unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() { 
	   super.onStart(); 
	}
	

	/**
	 * 获取所有的元素
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		// The back button gets its own listener, so the activity's onClick is reached here only
		// through the right button.
		btnBack.setOnClickListener(new OnClickListener() {
	    	@Override
	     	public void onClick(View v) {
	    		if (!FastClickUtil.isFastDoubleClick()) {
	    			finish();
	    		}
	     	}
	     });
		
		TextView title = (TextView) findViewById(R.id.nav_title_title_text);
		title.setText("我发布的常用电话");
		
		Button btnRight= (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		//定义主界面
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullDownToRefresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullUpToGetMore();
			}
		});
		
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions are one ahead of the item list, so position 1 maps to item 0;
				// positions outside the items are ignored.
				int index = position - 1;
				if ((mIndex.getItems()!=null) && (index >= 0) && (index < mIndex.getItems().size())){
					WCYellowPageItem yellowPageItem = mIndex.getItems().get(index);
					// Only entries with status 1 open the detail page; any other status just shows
					// a toast.
					if (yellowPageItem.getStatus() != 1){
						WCApplication.showToast("不可点击\n如有疑问,请联系我们");
					}else{
//						through to 黄页帖子详情
						Intent intent = new Intent(YellowPageMyPublishActivity.this, YellowPageDetailActivity.class);
						intent.putExtra("yellowPageItem", yellowPageItem);
						intent.putExtra("fromFavorite", false);
						intent.putExtra("fromMyPublish", true);
						YellowPageMyPublishActivity.this.startActivity(intent);
					}
				}
			}
	    });
		
		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				// Loads the next page automatically when the bottom is reached, but only while the
				// index reports more data.
				if (mIndex.hasMoreData()){
					doHttpPullUpToGetMore();
				}	
			}
		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// The adapter is built on the list getItems returns at this point; later display updates
		// only call notifyDataSetChanged on it.
		mAdapter = new YellowPageHomeAdapter(this, mIndex.getItems(), true);
		actualListView.setAdapter(mAdapter);
	}
	

	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()){
				case R.id.nav_title_imagebtn_back:
					finish();
					break;
				case R.id.nav_title_btn_right:
					//重新加载
					mPullRefreshListView.forceRefreshing();
					break;
				default:
					break;
				}
		}
	}

	
	class MCallBack extends HttpAcceptCallBack{

		@Override
		public void onAcceptData(String jsonStrResult) {
			
			// A null reply counts as a failure: the tip switches to the network-error text and the
			// refresh indicator is stopped.
			if (jsonStrResult == null)// 服务器返回的数据为空
			{
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			}else{
				try {
					JSONObject jsonObj = JSONUtils
							.isValidate(YellowPageMyPublishActivity.this,
									jsonStrResult);
					// A reply counts as a success only when it passes validation, has a non-null
					// state equal to 0 and carries a data object.
					if (jsonObj != null && !jsonObj.isNull("state")
							&& jsonObj.getInt("state") == 0
							&& !jsonObj.isNull("data")) {
						mIndex.isFromNetSuccess = true;
						mIndex.parseList(jsonObj.getJSONObject("data"));
					} else {
						mIndex.isFromNetSuccess = false;
					}
					
					refreshDataShown();
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				} catch (JSONException e) {
					mIndex.isFromNetSuccess = false;
				} finally{
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
				}
			}
		}
	}
	
	
	public  class MConnService implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// mService is usable only from here on; until then loadDataFromNet just retries the
			// binding.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
			mService = mBinder.getService();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets a later setCurrentConnService bind again; mService
			// itself is left as it was.
			mConnService = null;
		}
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A newly created entry reloads the whole list, while updates and deletions are
			// applied to the index in place and redrawn without a network call.
			if (intent.getAction().equals("kBroadcast_CreateYellowPageSuccess")){
				//重新刷新列表
				mPullRefreshListView.forceRefreshing();
			}else if(intent.getAction().equals("kBroadcast_UpdateYellowPageSuccess")){
				WCYellowPageItem updatedYellowPage = (WCYellowPageItem) intent.getSerializableExtra("updatedYellowPage");
				mIndex.updateAYellowPageItem(updatedYellowPage);
				refreshDataShown();
			}else if(intent.getAction().equals("kBroadcast_DeleteYellowPageSuccess")){
				// Defaults to id 0 when the broadcast carries no id.
				int toDeleteYellowPageItemIdd = intent.getIntExtra("toDeleteYellowPageItemIdd", 0);
				mIndex.deleteAYellowPageItem(toDeleteYellowPageItemIdd);
				refreshDataShown();
			}
		}
	}
}

/*
 * Shows a paged list of delivery orders from order/deliveryIndexMyApi in a pull-to-refresh list.
 * onCreate builds mIndex and the views and forces a first refresh, and the first onResume binds
 * HttpConnectionService. loadDataFromNet sends a page request, and MCallBack parses the reply into
 * mIndex before redrawing the adapter built on mIndex.getItems(). Pages are addressed by a page
 * number rather than an item cursor, and the list mode switches between pull-down only and both
 * directions depending on whether more data exists.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.DeliveryOrderListAdapter;
import com.lanlaren.wisecity.model.parser.WCOrderDeliveryMyIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDeliveryOrderListActivity extends Activity implements View.OnClickListener{
	private TextView tvNoDataTip;
	private FrameLayout frameLayoutNoDataTip;
	
	private WCOrderDeliveryMyIndex mIndex;
	private DeliveryOrderListAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;

	private MConnService mConnService;
	private HttpConnectionService mService;
	
	/**
	 * True only between onCreate and the first onResume, so the service is bound once on that
	 * resume.
	 */
	private boolean isInitial = false;
	
	/**
	 * Shows the empty panel only with zero items. The text depends on whether the last fetch
	 * parsed successfully.
	 */
	private void refreshNoDataTip(){
		if(mIndex.getItems().size() == 0){
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if(mIndex.isFromNetSuccess){
				tvNoDataTip.setText("暂无配送单");
			}else{
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		}else{
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns early while a connection object exists, so the service is never bound twice.
	 * mService arrives later, in onServiceConnected.
	 */
	private void setCurrentConnService(){
		if(mConnService != null){
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	private void doHttpPullDownToRefresh(){
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	private void doHttpPullUpToGetMore(){
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet(){
		Bundle paramsUpload = new Bundle();
		// A pull-down always asks for page 0. A pull-up sends whatever page number mIndex holds
		// after its last parse.
		paramsUpload.putInt("curPage", mIndex.isForceRefreshFirstPage?0:mIndex.getCurPage());
		if(mService != null){
			mService.doConnServer("order/deliveryIndexMyApi", HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
		}else{
			// With no bound service, this call only starts binding, and no request is sent.
			setCurrentConnService();
		}
	}
	
	private void initialData(){
		mIndex = new WCOrderDeliveryMyIndex();
	}
	
	private void getAllWidgets(){
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView title_text = (TextView)findViewById(R.id.nav_title_title_text);
		title_text.setText("我的配送接单");
		
		frameLayoutNoDataTip = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView)findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.my_delivery_order_list_pulltorefresh_listview);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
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
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				// Loads more only when mIndex reports more data, so reaching the end of the last
				// page sends nothing.
				if(mIndex.hasMoreData()){
					doHttpPullUpToGetMore();
				}
			}
		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		// Callbacks update mIndex and then call notifyDataSetChanged on this adapter.
		mAdapter = new DeliveryOrderListAdapter(MyDeliveryOrderListActivity.this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		// FastClickUtil ignores a rapid second tap, so back does not run twice.
		if(!FastClickUtil.isFastDoubleClick()){
			switch(v.getId()){
				case R.id.nav_title_imagebtn_back:
					finish();
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_delivery_order_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		initialData();
		getAllWidgets();
		
		isInitial = true;
		
		// Always refreshes on create. No cached data is checked first.
		mPullRefreshListView.forceRefreshing();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isInitial){
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds only while a connection object is held, and clears it so that unbind never runs
		// twice.
		if(mConnService != null){
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	class MCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			if(jsonStrResult != null){
				try {
					JSONObject jsonObj = JSONUtils.isValidate(MyDeliveryOrderListActivity.this, jsonStrResult);
					// Only a present state of 0 counts as success. Other states still reach the
					// finally block.
					if(jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0){
						// This return still runs the finally block, so the refresh indicator stops
						// and the empty panel is updated.
						if(jsonObj.isNull("data"))
							return;
						mIndex.isFromNetSuccess = true;
						mIndex.parseList(jsonObj.getJSONObject("data"));
						mAdapter.notifyDataSetChanged();
						
						mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
					}
				} catch (JSONException e) {
					mIndex.isFromNetSuccess = false;
				}finally{
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					// The mode is recomputed after every reply, so pull-up paging is disabled once
					// no more data exists.
					mPullRefreshListView.setMode(mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}else{
				// A null reply counts as a network failure, and the mode is left unchanged.
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			}
		}
	}
	
	public class MConnService implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the bound service to return HttpConnectionService.MBinder.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the connection object, not mService, so a later setCurrentConnService call
			// binds again.
			mConnService = null;
		}
	}
}

/*
 * Shows one shop's earnings as a paged pull-to-refresh list fed by a bound HTTP service. Intent
 * extras supply the title, shop id, handler type and empty-list text, and initialData copies the
 * id and type into mIndex, which keeps the paging state and the item list the adapter is built on.
 * A pull-down reloads from the first page, while a pull-up or reaching the last visible row asks
 * for the next page. MCallBack parses each reply into mIndex, notifies the adapter, updates the
 * empty-list tip and picks the refresh mode. The service is bound on the first onResume (or on a
 * request that finds none) and unbound in onDestroy.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ShopEarningListAdapter;
import com.lanlaren.wisecity.model.parser.WCShopEarnIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopEarningListActivity extends Activity implements View.OnClickListener{
	public final String TAG = "ShopEarningListActivity";
	
	private PullToRefreshListView mPullRefreshListView = null;
	private ShopEarningListAdapter mAdapter = null;
	
	/**
	 * Holds the paging flags, the shop id and handler type, and the items; its item list is handed
	 * to the adapter in getAllWidgets.
	 */
	private WCShopEarnIndex mIndex = null;  
	
	private FrameLayout frameLayoutNoDataTip = null;
	private TextView tvNoDataTip = null;
	
	private MConnService mConnService = null;
    private HttpConnectionService mService = null;
    
    /**
     * True only between onCreate and the first onResume, so the service is bound on first entry
     * and not on every later resume.
     */
    private boolean isInitial = false;
    
    private String naviTitle = null;
    private int shopId;
    private int httpHandlerType;
    private String noDataTipText = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shop_earning_list);
        getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
        
        Intent intent = getIntent();
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			
			// Missing keys leave naviTitle and noDataTipText null and the ints at 0; both strings
			// go through Constants.VALID_STRING before display.
			naviTitle = bundle.getString("naviTitle");
			shopId = bundle.getInt("shopId");
			httpHandlerType = bundle.getInt("httpHandlerType");
			noDataTipText = bundle.getString("noDataTipText");
		}
		
		// Must run before getAllWidgets, which reads mIndex for the adapter and the last-updated
		// label.
		initialData();
		
		getAllWidgets();
		
		isInitial = true;
		
		// Starts the first load through the refresh listener; if the service is not connected yet,
		// loadDataFromNet only attempts a bind and sends no request.
		mPullRefreshListView.forceRefreshing();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 首次进入时绑定服务
		if(isInitial) {
			setCurrentConnService();
		}
		
		isInitial = false;
	}
	
	@Override
	protected void onDestroy() {
		// 销毁链接
		if(mConnService != null) {
			// mConnService stays set after onServiceDisconnected, so the binding is released here.
			unbindService(mConnService);
			mConnService = null;
		}
		
		super.onDestroy();
	}
	
	@Override  
    public void onBackPressed() {
        finish();
        return;  
    }
	
	// 刷新无数据提示
	private void refreshNoDataTip() {
		// The tip shows only for an empty list: isFromNetSuccess chooses between the caller's
		// empty text and the network-error text.
		if(mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			
			if(mIndex.isFromNetSuccess)
				tvNoDataTip.setText(Constants.VALID_STRING(noDataTipText));
			else
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
		} else
			frameLayoutNoDataTip.setVisibility(View.GONE);
	}
	
	// 设置当前Activity的服务
	public class MConnService implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
            // Once mService is set, later calls to loadDataFromNet send requests instead of
            // binding.
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    }
	
	private void setCurrentConnService() {
		// Keeps one connection object per activity, so repeated calls while waiting for
		// onServiceConnected do not bind twice.
		if(mConnService != null) return;
		Intent service = new Intent(this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(service, mConnService, BIND_AUTO_CREATE);
	}
	
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null reply is treated as a network failure: the error tip can show and the spinner
			// stops, but the refresh mode is left unchanged.
			if(jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(ShopEarningListActivity.this, jsonStrResult);
					if(jsonObj != null) {
						// Only state 0 with a non-null data object updates the list; any other
						// state leaves isFromNetSuccess at its previous value.
						if(!jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
							
							if(!jsonObj.isNull("data")) {
								mIndex.isFromNetSuccess = true;
								
								JSONObject data = jsonObj.getJSONObject("data");
								mIndex.parseList(data);
								
								// 重新刷新数据
								mAdapter.notifyDataSetChanged();
								
								// 刷新更新日期
								mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
							}
						}
					}
				} catch (JSONException e) {
					// A malformed reply is shown as a network error whenever the list is empty.
					mIndex.isFromNetSuccess = false;
				} finally {
					// Runs for every non-null reply, including a rejected state or a parse error,
					// so the refresh spinner always stops.
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					
					// BOTH enables pull-up paging only while the server reports more data;
					// otherwise only pull-down is allowed.
					mPullRefreshListView.setMode(mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}
	}
	
	// 下拉刷新网络
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	// 上拉加载更多
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		// A pull-down always asks from id 0; a pull-up continues from mIndex.getFromId(), so with
		// fromId 40 the next page starts there.
		paramsUpload.putInt("fromId", mIndex.isForceRefreshFirstPage?0:mIndex.getFromId());
		paramsUpload.putInt("shid", mIndex.shopId);
		paramsUpload.putInt("t", mIndex.httpHandlerType);
		
		
		if(mService != null) {
			mService.doConnServer("order/indexShopEarnApi", 
	    			HttpConnectionUtils.Verb.POST, 
	    			paramsUpload, 
	    			new MCallBack());
		} else {
			// Without a connected service the request is dropped; this call only binds if no
			// connection object exists yet.
			setCurrentConnService();
		}
	}
	
	private void initialData() {
		mIndex = new WCShopEarnIndex();
		mIndex.shopId = shopId;
		mIndex.httpHandlerType = httpHandlerType;
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvNavTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvNavTitle.setText(Constants.VALID_STRING(naviTitle));
		
		// 右按钮暂时没有用到
		Button btnRight = (Button)findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.GONE);
		
		frameLayoutNoDataTip = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView)findViewById(R.id.listview_no_data_textview_tip);
		
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.shop_earning_list_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		});
		// Reaching the bottom loads the next page automatically, but only while hasMoreData is
		// true, matching the pull-up mode set in MCallBack.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				if(mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();
				}
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		mAdapter = new ShopEarningListAdapter(this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}

	/**
	 * 点击事件处理函数
	 */
	@Override
	public void onClick(View v) {
		// 控制快速点击
		if(FastClickUtil.isFastDoubleClick()) {
			return;
		}
		
		switch(v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			
		}
	}

}

/*
 * Lists the signed-in user's favourite deals of one kind in a pull-to-refresh list. dealKind comes
 * from the launch extras, and the values 1, 2, 3 and 5 choose the title, the adapter, the item
 * cast on click and the analytics page name. Data lives in mIndex, whose items list the adapter
 * shows. Loads go through a bound HttpConnectionService, and MCallBack parses each reply into
 * mIndex, then updates the list, the empty-state tip and the pull mode. onCreate builds mIndex
 * before the widgets because the adapter is created from its items list. The service is bound on
 * the first onResume, and a broadcast receiver removes an item whose favourite was cancelled
 * elsewhere.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.DealCarpoolMyFavoriteAdapter;
import com.lanlaren.wisecity.adapter.DealHouseMyFavoriteAdapter;
import com.lanlaren.wisecity.adapter.DealJobMyFavoriteAdapter;
import com.lanlaren.wisecity.adapter.DealMyFavoriteAdapter;
import com.lanlaren.wisecity.adapter.DealUsedGoodsMyFavoriteAdapter;
import com.lanlaren.wisecity.model.item.WCDealCarpoolFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealHouseFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCDealJobFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsFavoriteItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCDealMyFavoriteIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FunctionDescription:交易--我的收藏
 */

public class DealMyFavoriteActivity extends Activity implements View.OnClickListener {
	private final String TAG = "DealMyFavoriteActivity";

	/**
	 * Holds the paging position, the items list, the last update time and the success flag; the
	 * adapter shares the same items list, so notifyDataSetChanged shows whatever parseList left
	 * there.
	 */
	private WCDealMyFavoriteIndex mIndex;
	private DealMyFavoriteAdapter mAdapter;
	
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private PullToRefreshListView mPullRefreshListView;
	
	/**
	 * Read from the "dealKind" extra and left at 0 when no extras are present.
	 */
	private int dealKind;
	/**
	 * True only from onCreate until the first onResume, so the service is bound once at start-up
	 * rather than on every resume.
	 */
	private boolean isInitial = false;
	
	/**
	 * Service连接和获取
	 */
	private HttpConnectionService mService;
	/**
	 * A non-null value means a bind was requested; setCurrentConnService uses it to avoid binding
	 * twice, and onDestroy uses it to decide whether to unbind.
	 */
	private MConnService mConnService;

	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service ;
			// Until this callback runs, loadDataFromNet cannot send requests.
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing this lets the next setCurrentConnService call bind again.
			mConnService = null ;
		}
	}
	/**
	 * Binds only while no connection object is held; binding is asynchronous, so
	 * mService is not set when this returns.
	 */
	private void setCurrentConnService(){
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this,HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service ,mConnService ,  Context.BIND_AUTO_CREATE);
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
		
		Bundle params = new Bundle();
		// fromId 0 asks for the first page; otherwise the request continues from the position
		// mIndex recorded after its last parse.
		params.putInt("fromId", mIndex.isForceRefreshFirstPage?0:mIndex.getFromId());
		params.putInt("dealKind", dealKind);
		// When the service is not bound yet, this load sends nothing and only starts a bind; a
		// later pull or refresh sends the request.
		if (mService != null) {
			mService.doConnServer("deal/indexMyFavoriteApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
		} else {
			
			setCurrentConnService();
		}
	}

	class MCallBack extends HttpAcceptCallBack {
		
		@Override
		public void onAcceptData(final String jsonStrResult) {
			
			// A null reply counts as a network failure, so an empty list shows the network-error
			// tip.
			if (jsonStrResult == null) {
				
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			
			try {
				
		    	JSONObject jsonObj = JSONUtils.isValidate(DealMyFavoriteActivity.this, jsonStrResult);
		    	// Success needs a non-null "state" equal to 0 and a non-null "data" object;
		    	// anything else marks the load as failed and leaves the items as they were.
		    	if ((jsonObj != null) && (!jsonObj.isNull("state")) && (jsonObj.getInt("state") == 0) 
		    			&& (!jsonObj.isNull("data"))) {
		    		
		    		mIndex.isFromNetSuccess = true;
		    		
		    		mIndex.parseList(jsonObj.getJSONObject("data"));
		    	} else {
		    		
		    		mIndex.isFromNetSuccess = false;
		    	}
				
		    	refreshDataShown();
		    	mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			} catch (JSONException e) {
				
				mIndex.isFromNetSuccess = false;
			} finally {
				
				// The finally block also runs after a JSONException, so the refresh spinner always
				// stops; mode BOTH enables pull-up only while hasMoreData reports another page.
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.setMode((mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START));
			}
		}
	}
	
	private void refreshDataShown(){
		
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}
	
	private void refreshNoDataTip(){
		
		// Errors here are swallowed so that a tip update cannot break the network callback.
		try {
			
			// A missing or empty list shows the tip, with the text chosen by whether the last load
			// succeeded.
			if ((mIndex == null) || (mIndex.getItems() == null) || (mIndex.getItems().size() == 0)) {
				
				frameLayoutNoDataTip.setVisibility(View.VISIBLE);
				if (mIndex.isFromNetSuccess) {
					
					tvNoDataTip.setText(this.getResources().getString(R.string.listview_no_data_tip_text));
				} else {
					
					tvNoDataTip.setText(this.getResources().getString(R.string.network_error_no_data_tip_text));
				}
			} else {
				
				frameLayoutNoDataTip.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			
		}
	}
	
	private void whetherReloadDataFromNet() {
		
		// When the user is not logged on, nothing is loaded; only the label and the pull mode are
		// set from the current index.
		if (!WCUser.user().isLogon()) {
			
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode((mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START));
		} else if (mIndex.getLastUpdateDate() != null && 
				mIndex.getItems().size() > 0 && 
				(System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 1800000)) {
			
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode((mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START));
		} else {
			
			// Otherwise the list is put into its refreshing state to fetch fresh data.
			mPullRefreshListView.forceRefreshing();
		}
	}
	
	private void initialData() {
		
		// Must run before getAllWidgets, which hands mIndex.getItems() to the adapter.
		mIndex = new WCDealMyFavoriteIndex(dealKind);
	}
	

	private void getAllWidgets() {
		
		// 标题栏
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FastClickUtil.isFastDoubleClick()) {
					
					finish();
				}
			}
		});
        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        // Kinds other than 1, 2, 3 and 5 leave the title text unchanged.
        switch (dealKind) {
		case 1:
			tvTitle.setText("我收藏的二手物品");
			break;
		case 2:
			tvTitle.setText("我收藏的房产");
			break;
		case 3:
			tvTitle.setText("我收藏的工作");
			break;
		case 5:
			tvTitle.setText("我收藏的拼车");
			break;
		default:
			break;
		}
        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        btnRight.setVisibility(View.VISIBLE);
        // This button's clicks go to onClick, which forces a refresh.
        btnRight.setOnClickListener(this);
        frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		// 列表
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.deal_home_pulltorefresh_listview);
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
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// 列表带有下拉头部, 位置需减一
				int index = position - 1;
				// Position 0 is the pull header, which gives index -1 and is ignored, as are
				// positions past the end of the list.
				if ((mIndex.getItems() != null) && (index >= 0) && (index < mIndex.getItems().size())) {
					
					WCDealFavoriteItem dealFavoriteItem = mIndex.getItems().get(index);
					WCDealItem dealItem = null;
					// Each kind stores its deal inside a kind-specific favourite item, so the cast
					// has to match the kind that was loaded.
					switch (dealKind) {
					case 1:
						dealItem = ((WCDealUsedGoodsFavoriteItem)dealFavoriteItem).getDealItem();
						break;
					case 2:
						dealItem = ((WCDealHouseFavoriteItem)dealFavoriteItem).getDealItem();
						break;
					case 3:
						dealItem = ((WCDealJobFavoriteItem)dealFavoriteItem).getDealItem();
						break;
					case 5:
						dealItem = ((WCDealCarpoolFavoriteItem)dealFavoriteItem).getDealItem();
						break;
					default:
						break;
					}
					
					// Only statuses 1, 2, 3, 101, 102 and 103 open the detail screen; any other
					// status shows a toast instead.
					if (dealItem.getStatus() == 1 || 
							dealItem.getStatus() == 2 || 
							dealItem.getStatus() == 3 || 
							dealItem.getStatus() == 101 || 
							dealItem.getStatus() == 102 || 
							dealItem.getStatus() == 103) {
						
						Intent intent = new Intent(DealMyFavoriteActivity.this, DealDetailActivity.class);
						intent.putExtra("dealItem", dealItem);
						intent.putExtra("dealKind", dealKind);
						intent.putExtra("fromFavorite", true);
						intent.putExtra("fromMyPublish", false);
						DealMyFavoriteActivity.this.startActivity(intent);
					} else {
						
						WCApplication.showToast("不可点击\n如有疑问,请联系我们");
					}
					
				}
			}
		});
		// Reaching the end of the list loads the next page through the same path as a pull-up, but
		// only while more data exists.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (mIndex.hasMoreData()) {
					
					doHttpPullUpToGetMore();
				}
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		// Each adapter gets the same items list from mIndex, so later parses show up through
		// notifyDataSetChanged.
		switch (dealKind) {
		case 1:
	        mAdapter = new DealUsedGoodsMyFavoriteAdapter(this, mIndex.getItems());
			break;
		case 2:
	        mAdapter = new DealHouseMyFavoriteAdapter(this, mIndex.getItems());
			break;
		case 3:
	        mAdapter = new DealJobMyFavoriteAdapter(this, mIndex.getItems());
			break;
		case 5:
	        mAdapter = new DealCarpoolMyFavoriteAdapter(this, mIndex.getItems());
			break;
		default:
			break;
		}
		
        actualListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			
			switch(v.getId()) {
			case R.id.nav_title_imagebtn_back: // 返回按钮
				finish();
				break;
				
			case R.id.nav_title_btn_right: // 刷新
				mPullRefreshListView.forceRefreshing();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_deal_home);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		Bundle bundle = this.getIntent().getExtras();   
		if (bundle != null) {
			
			dealKind = bundle.getInt("dealKind");
		}
        
        // Marks the first start so onResume binds the service.
        isInitial = true;
        initialData();
        getAllWidgets();
        whetherReloadDataFromNet();
        
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_CancelFavoriteDeal");
        mBroadCastReciver =  new MyBroadcastReciver();
        registerReceiver(mBroadCastReciver,filter);
	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		// The page names match the onPageStart calls in onResume, so each visit is closed under
		// the same name.
		switch (dealKind) {
		case 1:
			GlobalUtils.onPageEnd("二手我的收藏");
			break;
		case 2:
			GlobalUtils.onPageEnd("房产我的收藏");
			break;
		case 3:
			GlobalUtils.onPageEnd("工作我的收藏");
			break;
		case 5:
			GlobalUtils.onPageEnd("拼车我的收藏");
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		
		GLog.d(TAG, "onResume()");
		super.onResume();
		
		switch (dealKind) {
		case 1:
			GlobalUtils.onPageStart("二手我的收藏");
			break;
		case 2:
			GlobalUtils.onPageStart("房产我的收藏");
			break;
		case 3:
			GlobalUtils.onPageStart("工作我的收藏");
			break;
		case 5:
			GlobalUtils.onPageStart("拼车我的收藏");
			break;
		default:
			break;
		}
		
		// Binds only on the first resume after onCreate; later resumes rely on the binding that
		// already exists.
		if (isInitial) {

			setCurrentConnService();
		}
		
		isInitial = false;
	}

	@Override
	public void onDestroy() {

		GLog.d(TAG, "onDestroy()");
		//注销广播
		unregisterReceiver(mBroadCastReciver);
		
		// Unbinds only while a connection is held.
		if (mConnService != null) {
			
			// Clearing the field after unbinding keeps a second unbind from being attempted.
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		
		super.onStart();
	}

	//广播接受者
	private MyBroadcastReciver mBroadCastReciver;
	
	private class MyBroadcastReciver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("kBroadcast_CancelFavoriteDeal")) {
				
				// The item id defaults to 0 when the extra is missing, and deleteADealFavoriteItem
				// is called with that value.
				int toCancelFavoriteDealItemIdd = intent.getIntExtra("toCancelFavoriteDealItemIdd", 0);
				mIndex.deleteADealFavoriteItem(toCancelFavoriteDealItemIdd);
				
				// Updates both the adapter and the empty-state tip, so removing the last item
				// shows the no-data tip.
				refreshDataShown();
			}
		}
	}
}

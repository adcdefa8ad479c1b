/*
 * Shows a paged, pull-to-refresh list of the deals one user published for one deal kind, with both
 * values read from the launching intent's extras. A WCDealMyPublishIndex holds the items, the
 * paging cursor and two flags that the request code and the reply callback share. Each request
 * goes through the bound HttpConnectionService to "deal/indexMyApi", and MCallBack parses the
 * reply into the index. It then redraws the adapter, the empty-list tip and the pull mode. Create,
 * update and delete broadcasts reload the list or patch the index in place, and binding to the
 * service first starts from onResume.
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

import com.lanlaren.wisecity.adapter.DealCarpoolHomeAdapter;
import com.lanlaren.wisecity.adapter.DealHomeAdapter;
import com.lanlaren.wisecity.adapter.DealHouseHomeAdapter;
import com.lanlaren.wisecity.adapter.DealJobHomeAdapter;
import com.lanlaren.wisecity.adapter.DealUsedGoodsHomeAdapter;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCDealMyPublishIndex;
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

public class DealMyListActivity extends Activity implements View.OnClickListener {
	private final String TAG = "DealMyListActivity";
	/**
	 * Kinds 1, 2, 3 and 5 choose the title, adapter and analytics page name; any other value
	 * leaves mAdapter null and the title unset.
	 */
	private int dealKind;
	private int userId;
	
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private PullToRefreshListView mPullRefreshListView;
	
	private DealHomeAdapter mAdapter;
	/**
	 * Created only when the intent has extras; isForceRefreshFirstPage and isFromNetSuccess on it
	 * carry state between loadDataFromNet, MCallBack and refreshNoDataTip.
	 */
	private WCDealMyPublishIndex mIndex;
	/**
	 * Null until onServiceConnected runs, so requests cannot be sent before the bind completes.
	 */
	private HttpConnectionService mService;
	private MConnService mConnService;
	private MyBroadcastReciver mBroadCastReciver;
		
    /**
     * True from the end of onCreate until the first onResume, so only that first resume starts
     * binding here.
     */
    private boolean isInitial = false;

    /**
     * A non-null mConnService means a bind was already started, so repeat calls return; if binding
     * throws, the field is cleared so a later call tries again.
     */
    private void setCurrentConnService() {
        if (mConnService != null) {
            return;
        }
        try {
            Intent service_intent = new Intent(DealMyListActivity.this,
                    HttpConnectionService.class);
            mConnService = new MConnService();
            bindService(service_intent, mConnService,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            mConnService = null;
        }
    }
    
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null reply is treated as a failed request: the failure flag selects the
			// network-error tip and the spinner is stopped.
			if (null == jsonStrResult) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete(); // 去掉下拉刷新
				return;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(DealMyListActivity.this, jsonStrResult);
				// Success needs a non-null object with state 0 and a non-null data field; any
				// other reply sets the failure flag and leaves the current items as they were.
				if (null != jsonObj && false == jsonObj.isNull("state") && jsonObj.getInt("state")==0 && false == jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess = true;
					mIndex.parseList(jsonObj.getJSONObject("data"));
				} else {
					mIndex.isFromNetSuccess = false;
				}
					
				// Runs for both success and a rejected reply, so the list is redrawn even when
				// nothing was parsed.
				refreshDataShown();

				mPullRefreshListView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			} catch (JSONException e) {
				mIndex.isFromNetSuccess = false;
			} finally{		
				// The finally block runs after a JSONException as well, so the spinner is always
				// stopped. Pull-up is enabled only while hasMoreData is true; otherwise only
				// PULL_FROM_START stays enabled.
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete(); // 去掉下拉刷新
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}
	

    public class MConnService implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder) service;
            DealMyListActivity.this.mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connection handle is cleared, so the next setCurrentConnService call binds
            // again; mService keeps its old value.
            DealMyListActivity.this.mConnService = null;
        }
    }
	
	
	private void doHttpPullDownToRefresh() {
		// Pull-down asks for the first page; pull-up below clears the flag so the index's own
		// cursor is used.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	private void loadDataFromNet() {
		Bundle params = new Bundle();
		// For example, a refresh sends fromId 0, while loading more sends whatever getFromId
		// returns for the items already held.
		params.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		params.putInt("dealKind", this.dealKind);
		params.putInt("id", this.userId);
		
        // When the service is not bound yet, this call only starts binding and sends no request.
        if (mService != null){
            mService.doConnServer("deal/indexMyApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
        } else {
            setCurrentConnService();
        }
	}
	
	private void refreshDataShown() {
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}
	
	private void refreshNoDataTip() {
		try {
			// The tip is shown when the index is missing or empty, and it says "no data" only when
			// the last request succeeded. Any exception here is swallowed, so the tip can be left
			// unchanged.
			if (null == mIndex || null == mIndex.getItems() || mIndex.getItems().size() == 0) { 
				frameLayoutNoDataTip.setVisibility(View.VISIBLE);	
				if (mIndex.isFromNetSuccess) {
					tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text)); //只有正常请求接口返回空数据时才显示此文案
				}
				else {
					tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));	
				}
			}
			else {
				frameLayoutNoDataTip.setVisibility(View.GONE);
			}
		}
		catch(Exception e) {
			
		}
		
	}
	
	private void whetherReloadDataFromNet() {
		// Reloads when the list was never updated, is empty, or was last updated at least
		// 1,800,000 ms (30 minutes) ago. With items from 10 minutes ago, it only restores the
		// label and the pull mode.
		if (null == mIndex.getLastUpdateDate() || mIndex.getItems().size() <=0 || ((System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() >= 1000 * 60 * 30))) { // 每隔半小时刷新一次
			mPullRefreshListView.forceRefreshing();
		}
		else {
			mPullRefreshListView.getLoadingLayoutProxy()
					.setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);

		}
	}
	
	
	private void getAllWidgets() {
		// 导航栏
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		// The title prefix is "我" when the listed user is the logged-in user, and "TA" otherwise.
		String titlePrefix =  WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId) ? "我" : "TA";
		switch (this.dealKind) {
		case 1 :
			tvTitle.setText(titlePrefix + "发布的二手");
			break;
		case 2 :
			tvTitle.setText(titlePrefix  + "发布的房产");
			break;
		case 3 :
			tvTitle.setText(titlePrefix + "发布的工作");
			break;
		case 5 :
			tvTitle.setText(titlePrefix + "发布的拼车");
			break;
		}
		
		Button btnRight = (Button)findViewById(R.id.nav_title_btn_right);
		btnRight.setText("刷新");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
				
		
		// 中间部分
		// 当没有数据时显示的提示文案
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.deal_my_list_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtil.getDateStr(mIndex.getLastUpdateDate()));

				doHttpPullDownToRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				
				doHttpPullUpToGetMore();

			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//这里需要特别注意 若有Header，那么position需要-1
				int index = position - 1;
				
				if (null != DealMyListActivity.this.mIndex.getItems() 
						&& index >= 0 && index < DealMyListActivity.this.mIndex.getItems().size()) {
					WCDealItem dealItem = DealMyListActivity.this.mIndex.getItems().get(index);
					
					// Only these six status values open the detail screen; every other status
					// shows a toast.
					if (dealItem.getStatus() == 1 || dealItem.getStatus() == 2 || dealItem.getStatus() == 3 || 
							dealItem.getStatus() == 101 || dealItem.getStatus() == 102 || dealItem.getStatus() == 103) {
						
						Intent intent = new Intent(DealMyListActivity.this, DealDetailActivity.class);
						intent.putExtra("dealItem", dealItem);
						intent.putExtra("dealKind", DealMyListActivity.this.dealKind);
						intent.putExtra("fromFavorite", false); // 是否从收藏列表进入
						intent.putExtra("fromMyPublish", true); //是否从【我的发布列表】进入
							
						DealMyListActivity.this.startActivity(intent);
					}
					else {
	    				WCApplication.showToast("不可点击\n如有疑问,请联系我们");
					}
				}
			}
			
		});	
		//设置刷新监听器，并且设置什么状态下才向网络请求
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {		
				// Reaching the last row loads the next page only while the index reports more
				// data.
				if (mIndex.hasMoreData()) { // 刷新时判断
					doHttpPullUpToGetMore();
				}	
			}

		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
        
        // The adapter is built over mIndex.getItems(), and later updates call only
        // notifyDataSetChanged on it.
        switch (this.dealKind) {
			case 1:
				mAdapter = new DealUsedGoodsHomeAdapter(this, this.mIndex.getItems(), true); 
				break;
			case 2:
				mAdapter = new DealHouseHomeAdapter(this, this.mIndex.getItems(), true); 
				break;
			case 3:
				mAdapter = new DealJobHomeAdapter(this, this.mIndex.getItems(), true); 
				break;
			case 5:
				mAdapter = new DealCarpoolHomeAdapter(this, this.mIndex.getItems(), true); 
				break;
        }
				
		actualListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		// Repeated fast taps are dropped.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch(v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.nav_title_btn_right:
				// The refresh button triggers the same forced refresh as the reload check.
				mPullRefreshListView.forceRefreshing();
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GLog.d(TAG, "onCreate()");
		
		// Android requires requestWindowFeature before setContentView, and setFeatureInt after it,
		// for the custom title to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_deal_my_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		
		// Without extras, mIndex stays null, and getAllWidgets reads mIndex.userId.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			this.userId = bundle.getInt("userId");
			this.dealKind = bundle.getInt("dealKind");
			mIndex = new WCDealMyPublishIndex(this.dealKind, userId);
		}

		getAllWidgets();
		
		isInitial = true;
		
		// Registered here and unregistered in onDestroy, so broadcasts also update the list while
		// the activity is in the background.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kBroadcast_CreateDealSuccess");
		intentFilter.addAction("kBroadcast_UpdateDealSuccess");
		intentFilter.addAction("kBroadcast_DeleteDealSuccess");
		mBroadCastReciver = new MyBroadcastReciver();
		registerReceiver(mBroadCastReciver,intentFilter);
		
		
		// Runs before onResume starts binding, so mService is still null at this point.
		whetherReloadDataFromNet();
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A newly created deal is not in the index, so the whole list is refreshed from the
			// network.
			if(intent.getAction().equals("kBroadcast_CreateDealSuccess")) {
				//刷新列表
				mPullRefreshListView.forceRefreshing();
			}
			else if (intent.getAction().equals("kBroadcast_UpdateDealSuccess")) {
				
				// Both extras default to 0 when absent; the index changes the remaining seat count
				// of the item with that id, and the list is then redrawn.
				int toUpdateDealItemIdd = intent.getIntExtra("toUpdateDealItemIdd", 0);	
				//更新列表	
				int currentRemainingSeatNumberForCarpool = intent.getIntExtra("currentRemainingSeatNumberForCarpool", 0);		
				DealMyListActivity.this.mIndex.updateteADealCarpoolItemRemainingSeatNumber(toUpdateDealItemIdd, currentRemainingSeatNumberForCarpool);
				refreshDataShown();
			}
			else if (intent.getAction().equals("kBroadcast_DeleteDealSuccess")) {
				// Removes the item with the given id; refreshDataShown then shows the tip if the
				// list is now empty.
				int toDeleteDealItemIdd = intent.getIntExtra("toDeleteDealItemIdd", 0);				
				//删除列表
				DealMyListActivity.this.mIndex.deleteADealItem(toDeleteDealItemIdd);
				refreshDataShown();	
			}
		}
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
		// Uses the same page names as onResume, so each start is matched by an end.
		switch(this.dealKind) {
		case 1: GlobalUtils.onPageEnd("二手我的发布"); break;
		case 2: GlobalUtils.onPageEnd("房产我的发布"); break;
		case 3: GlobalUtils.onPageEnd("工作我的发布"); break;
		case 5: GlobalUtils.onPageEnd("拼车我的发布"); break;
		}
	}
	
	@Override
	public void onResume(){
		GLog.d(TAG, "onResume()");
		
		super.onResume();
		switch(this.dealKind) {
		case 1: GlobalUtils.onPageStart("二手我的发布"); break;
		case 2: GlobalUtils.onPageStart("房产我的发布"); break;
		case 3: GlobalUtils.onPageStart("工作我的发布"); break;
		case 5: GlobalUtils.onPageStart("拼车我的发布"); break;
		}
		
        // The flag is cleared on every resume, so later resumes leave binding to loadDataFromNet.
        if (isInitial){
            setCurrentConnService();
        }

        isInitial = false;

	}

	@Override
	public void onDestroy() {
		GLog.d(TAG, "onDestroy()");	

		unregisterReceiver(mBroadCastReciver);
        // Unbinds only when a connection handle exists; after onServiceDisconnected it is already
        // null.
        if(mConnService != null) {
        	unbindService(mConnService);
        	mConnService = null;
        }

		super.onDestroy();	
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

}

/*
 * Shows the logged-in user's own published deals of one kind, which comes from the "dealKind"
 * extra, in a pull-to-refresh list that is filled from a bound HttpConnectionService. onCreate
 * builds the mIndex model, the widgets and the adapter, decides whether to refresh at once, and
 * registers for create, update and delete broadcasts; the first onResume then binds the service.
 * Every refresh goes through loadDataFromNet, which posts to "deal/indexMyApi", and MCallBack
 * parses the reply into mIndex. The callback then redraws the adapter, the empty-list tip, the
 * last-updated label and the pull mode.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.Service;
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

public class DealMyPublishActivity extends Activity implements View.OnClickListener{
	
	private final String TAG = "DealMyPublishActivity";
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private MyBroadcastReciver mBroadCastReciver;
	
	private PullToRefreshListView mPullRefreshListView;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	
	/**
	 * Chosen in getAllWidgets by dealKind; stays null for any kind other than 1, 2, 3 or 5.
	 */
	private DealHomeAdapter mAdapter;
	/**
	 * Holds the loaded items, the paging position, the last update time and the success flag that
	 * each refresh reads and writes.
	 */
	private WCDealMyPublishIndex mIndex;
	
	private int dealKind;  //标示是哪种sub_activity
	private int userId;    //标示哪个用户
	
	/**
	 * True only from onCreate to the first onResume, so the service is bound once per creation
	 * rather than on every resume.
	 */
	private boolean isInitial = false;
	
	private MConnService mConnService;
	/**
	 * Set only in onServiceConnected and null until then; loadDataFromNet treats null as "not
	 * bound yet" and binds instead of sending.
	 */
	private HttpConnectionService mService;
	
	public class MConnService implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the binder comes from HttpConnectionService's own MBinder.
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
            mService = mBinder.getService();

        }
         
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Clearing the connection object lets setCurrentConnService bind again; mService keeps
        	// its old value.
        	mConnService = null;  
        }
    }
	
	/**
	 * Binds only while no connection object is held, so mConnService is never replaced; binding
	 * errors are ignored.
	 */
	private void setCurrentConnService(){
        if(mConnService != null){
        	return;
        }
        try{
        	Intent service= new Intent(this, HttpConnectionService.class);          
            mConnService = new MConnService();
            bindService(service, mConnService, Service.BIND_AUTO_CREATE);
            
        }catch(Exception e){

        }
 
    }
	
	
	/**
	 * The flag makes loadDataFromNet send fromId 0, so the first page is fetched again.
	 */
	private void doHttpPullDownToRefresh() {
		 mIndex.isForceRefreshFirstPage = true;
		 this.loadDataFromNet();
	}
	
	
	/**
	 * Keeps the flag false so the request continues from mIndex.getFromId().
	 */
	private void doHttpPullUpToGetMore() {
		 mIndex.isForceRefreshFirstPage = false;
		 this.loadDataFromNet();
	}

	
	class MCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result counts as a network failure: the error tip is shown and the spinner
			// stopped, with no parsing.
			if(jsonStrResult == null){
				mIndex.isFromNetSuccess = false; //加载网络失败
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try{
				JSONObject jsonObj = JSONUtils.isValidate(DealMyPublishActivity.this, jsonStrResult);
				// Success needs state 0 and a non-null data object; a reply such as {"state":1}
				// only marks failure, and the list redraws with the items it already holds.
				if( ( jsonObj != null ) && 
					( !jsonObj.isNull("state") ) &&
					(jsonObj.getInt("state") == 0) &&
					(!jsonObj.isNull("data")) ){
					mIndex.isFromNetSuccess = true; //加载网络成功。
					mIndex.parseList( jsonObj.getJSONObject("data") );				
				}else{
					mIndex.isFromNetSuccess = false; //加载网络失败
				}
				
				refreshDataShown();
				mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			}catch(JSONException e){
				mIndex.isFromNetSuccess = false; //加载网络失败
				// The finally block still runs after this return, so the tip, spinner and mode
				// update even when parsing fails; only refreshDataShown and the label are skipped.
				return;
			}finally{
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// BOTH turns on pull-up paging only while the index reports more data; otherwise
				// only pull-down is allowed.
				mPullRefreshListView.setMode( mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}

	
	private void loadDataFromNet(){
		Bundle paramsDic = new Bundle();
		// fromId 0 asks for the first page; otherwise paging resumes where the index left off.
		paramsDic.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId() );
		paramsDic.putInt("userId", WCUser.user().getItem().getIdd());
		paramsDic.putInt("dealKind", dealKind);
		// "id" carries the userId captured in onCreate, which is 0 for a user who was not logged
		// on then.
		paramsDic.putInt("id", userId);
		
		if(mService != null){
    		mService.doConnServer("deal/indexMyApi", HttpConnectionUtils.Verb.POST , paramsDic, new MCallBack());
    		return;
    	}
		
		// Only binding is attempted here; this request is dropped rather than queued, so a later
		// refresh must send it.
		this.setCurrentConnService(); //重新连接一下
	}
	
	private void refreshDataShown(){
		mAdapter.notifyDataSetChanged();
		this.refreshNoDataTip();
	}
	
	private void refreshNoDataTip(){
		try{
			// The list is hidden behind the tip only when there are no items; the tip text then
			// tells "no data" apart from a network error by isFromNetSuccess.
			if(mIndex != null && mIndex.getItems() != null && mIndex.getItems().size() != 0){
				frameLayoutNoDataTip.setVisibility(View.GONE);
			}else{
				frameLayoutNoDataTip.setVisibility(View.VISIBLE);
				if(mIndex.isFromNetSuccess){
					tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));	
				}else{
					tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
				}	
			}		
		}catch(Exception e){}
	
	}
	
	private void whetherReloadDataFromNet(){
		 // Without a login nothing is fetched; only the label and pull mode are set from the
		 // cached index.
		 if(!WCUser.user().isLogon()){ //用户如没有登陆，不自动刷新
			 mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			 mPullRefreshListView.setMode( mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
		 }else if((mIndex.getLastUpdateDate()!=null) && 
				 (mIndex.getItems().size()>0) && 
				 ( (System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime()) < 30*60*1000 )){  /**加载的数据小于30分钟，就不去刷数据**/
			 mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			 mPullRefreshListView.setMode( mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
		 }else{
			 // forceRefreshing fires onPullDownToRefresh, which reloads the first page.
			 mPullRefreshListView.forceRefreshing();
		 }
	}
	
	private void initialData(){
		mIndex = new WCDealMyPublishIndex(dealKind, userId);
	}
	
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!FastClickUtil.isFastDoubleClick()) {
					finish();
				}
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		// Kinds other than 1, 2, 3 and 5 keep the layout's default title.
		switch(dealKind){
		    case 1:
		    	tvTitle.setText("我发布的二手物品");
		    	break;
		    case 2:
		    	tvTitle.setText("我发布的房产");
		    	break;
		    case 3:
		    	tvTitle.setText("我发布的工作");
		    	break;
		    case 5:
		    	tvTitle.setText("我发布的拼车");
		    	break;
		    default: break;
		}

		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.deal_home_pulltorefresh_listview);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel( DateUtil.getDateStr(mIndex.getLastUpdateDate()) );
				doHttpPullDownToRefresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel( DateUtil.getDateStr(mIndex.getLastUpdateDate()) );
				doHttpPullUpToGetMore();
			}
			
		});
		
		
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {    
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {       
            	// The click position is shifted down by one so the first data row maps to item 0;
            	// out-of-range results, e.g. position 0 giving -1, are ignored.
            	int index = position - 1;
            	if ((mIndex.getItems() == null) || (index < 0) || index >= mIndex.getItems().size() ) {
            		return;
            	}
            	
            	WCDealItem item = mIndex.getItems().get(index);
            	// Only these six status codes open the detail screen; any other status just shows
            	// a toast.
            	if (item.getStatus() == 1 || 
            		item.getStatus() == 2 || 
            		item.getStatus() == 3 || 
            		item.getStatus() == 101 || 
            		item.getStatus() == 102 || 
            		item.getStatus() == 103) {
            		Intent intent = new Intent(DealMyPublishActivity.this,  DealDetailActivity.class);
                    intent.putExtra("dealItem", item);
                    intent.putExtra("dealKind", dealKind);
                    intent.putExtra("fromFavorite", false);
                    // These extras tell the detail screen that the deal came from the user's own
                    // publish list and not from favorites.
                    intent.putExtra("fromMyPublish", true); /** 标示当前的 deal来自我的发布**/
                    startActivity(intent);            		
            	}else{
            		WCApplication.showToast("不可点击\n如有疑问,请联系我们");
            	}
            }
		});
		
		
		// Reaching the bottom loads the next page on its own, but only while more data remains.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(mIndex.hasMoreData()){
					doHttpPullUpToGetMore();
				}
			}
		});
		
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		switch(dealKind){
		    case 1:
		    	mAdapter = new DealUsedGoodsHomeAdapter(this, mIndex.getItems(), true);
		    	break;
		    case 2:
		    	mAdapter = new DealHouseHomeAdapter(this, mIndex.getItems(), true);
		    	break;
		    case 3:
		    	mAdapter = new DealJobHomeAdapter(this, mIndex.getItems(), true);
		    	break;
		    case 5:
		    	mAdapter = new DealCarpoolHomeAdapter(this, mIndex.getItems(), true);
		    	break;
		    default: break;
		}
		// mAdapter is null for unknown kinds, so the list then shows nothing.
		actualListView.setAdapter(mAdapter);
	}
	
	
	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.nav_title_btn_right:{
				// The right title button reloads the first page, the same as pulling down.
				mPullRefreshListView.forceRefreshing();
			}
				break;
			}
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GLog.d(TAG, "onCreate()");
		
		// Android requires the custom title feature to be requested before setContentView and set
		// with setFeatureInt after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_deal_home);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE 	, R.layout.nav_title_common);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// dealKind stays 0 when no extras are passed, which matches no title, adapter or page
			// name.
			dealKind = bundle.getInt("dealKind");
		}
		
		// The user id is fixed at creation; a later login or logout does not change it for this
		// screen.
		userId = WCUser.user().isLogon() ? WCUser.user().getItem().getIdd() : 0 ;
		
		isInitial = true;
		
		// initialData must run before getAllWidgets, because the adapter is built from
		// mIndex.getItems() and every listener reads mIndex.
		this.initialData();
		this.getAllWidgets();
		this.whetherReloadDataFromNet();
		
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("kBroadcast_CreateDealSuccess");
		myIntentFilter.addAction("kBroadcast_UpdateDealSuccess");
		myIntentFilter.addAction("kBroadcast_DeleteDealSuccess");	
		mBroadCastReciver = new MyBroadcastReciver();
	    registerReceiver(mBroadCastReciver, myIntentFilter);
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			/**新创建一个deal**/
			if(intent.getAction().equals("kBroadcast_CreateDealSuccess")){
				 // A newly created deal triggers a full first-page reload.
				 mPullRefreshListView.forceRefreshing();
			}
			
			/**更新一个deal**/
			if(intent.getAction().equals("kBroadcast_UpdateDealSuccess")){
				 // Missing extras default to 0 for both the deal id and the seat count.
				 int toUpdateDealItemIdd = intent.getIntExtra("toUpdateDealItemIdd", 0);  /** 待更新的deal项 **/
				 int currentRemainingSeatNumberForCarpool = intent.getIntExtra("currentRemainingSeatNumberForCarpool", 0); 
				 // The matching item is updated in place and the list redrawn, with no network
				 // request.
				 mIndex.updateteADealCarpoolItemRemainingSeatNumber(toUpdateDealItemIdd, currentRemainingSeatNumberForCarpool);
				 refreshDataShown();
			}
			
			/**删除一个deal**/
			if(intent.getAction().equals("kBroadcast_DeleteDealSuccess")){
				 int toDeleteDealItemIdd = intent.getIntExtra("toDeleteDealItemIdd", 0);  /** 待删除的deal项 **/
				 // The deal is removed from the local index only, then the list redraws and the
				 // tip updates if it became empty.
				 mIndex.deleteADealItem(toDeleteDealItemIdd);
				 refreshDataShown();
			}
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// The page-end names must match the page-start names used in onResume for each kind.
		switch(dealKind){
	    case 1:
	    	GlobalUtils.onPageEnd("二手我的发布");
	    	break;
	    case 2:
	    	GlobalUtils.onPageEnd("房产我的发布");
	    	break;
	    case 3:
	    	GlobalUtils.onPageEnd("工作我的发布");
	    	break;
	    case 5:
	    	GlobalUtils.onPageEnd("拼车我的发布");
	    	break;
	    default: break;
	}
	}
	
	@Override
	public void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();
		switch(dealKind){
	    case 1:
	    	GlobalUtils.onPageStart("二手我的发布");
	    	break;
	    case 2:
	    	GlobalUtils.onPageStart("房产我的发布");
	    	break;
	    case 3:
	    	GlobalUtils.onPageStart("工作我的发布");
	    	break;
	    case 5:
	    	GlobalUtils.onPageStart("拼车我的发布");
	    	break;
	    default: break;
	}
		
		// Binding waits for the first resume; later resumes skip it because isInitial is then
		// false.
		if(isInitial){ //首次进入时绑定连接服务
			setCurrentConnService();
		}
		isInitial = false;
	}
	
	@Override
	public void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		unregisterReceiver(mBroadCastReciver);/**取消注册该接受者**/
		
		// Unbinds only if a connection object is still held, then clears it so it is not unbound
		// twice.
		if(mConnService != null){ //解除连接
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

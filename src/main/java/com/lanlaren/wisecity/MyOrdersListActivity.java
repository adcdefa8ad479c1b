/*
 * Shows a paged, pull-to-refresh list of orders filtered by one of six channel tabs, fetched by
 * POSTing to order/indexUApi through a bound HttpConnectionService. A tab click or pull gesture
 * sets flags on mIndex, loadDataFromNet sends fromId and t, and MCallBack parses the reply into
 * mIndex, whose item list the adapter shares directly. The callback then updates the empty-list
 * tip and the list's pull mode. mService stays null until the binding connects, so a request made
 * before then only starts the binding. initialData must run before getAllWidgets because the
 * adapter is built on mIndex.getItems().
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.MyOrdersListAdapter;
import com.lanlaren.wisecity.model.item.WCMyAddressItem;
import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.parser.WCOrderUserIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionService.MBinder;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils.Verb;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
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

public class MyOrdersListActivity extends Activity implements OnClickListener{
	
	private static String TAG=MyOrdersListActivity.class.getSimpleName();

	private ProgressDialog pd=null;
	/**
	 * Any dialog already showing is dismissed first, so at most one progress dialog exists;
	 * calling with isShow false only hides the current one.
	 */
	private void showPd(boolean isShow,String message){
		if(pd!=null){
			pd.dismiss();
			pd=null;
		}
		if (isShow) {
			pd=DialogUtils.getProgressDialogWithMessage(this, message);
			pd.setCancelable(false);
			pd.show();
		}
	}
	
	/**
	 * True only from onCreate until the first onResume, so the service is bound once per creation
	 * rather than on every resume.
	 */
	private boolean isInitial=false;
	
	private WCOrderUserIndex mIndex;
	private PullToRefreshListView mPullRefreshListView;
	private MyOrdersListAdapter mAdapter;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private MConnService mConnService;
	private HttpConnectionService mService;
	
	
	/**
	 * Ranges 0 to 5 and indexes both channelLLs and channelTVs, whose six slots match the six tab
	 * layouts wired in getAllWidgets.
	 */
	private int currentSelectedChannelIndex=0;
	private LinearLayout[] channelLLs=new LinearLayout[6];
	private TextView[] channelTVs=new TextView[6]; 
	
	
	/**
	 * The tip appears only when the list is empty; which text it shows depends on whether the last
	 * reply was a success, so an empty successful reply and a network failure read differently.
	 */
	private void refreshNoDataTip(){
		
		if (mIndex.getItems().size()==0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if(mIndex.isFromNetSuccess){
				tvNoDataTip.setText("暂无相关订单");
			}else{
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		}else{
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	/**
	 * The mConnService check stops a second bindService call; mService itself is filled later and
	 * asynchronously in onServiceConnected.
	 */
	private void setCurrentConnService(){
		if(mConnService!=null){
			return;
		}
		Intent service=new Intent(this,HttpConnectionService.class);
		mConnService=new MConnService();
		bindService(service, mConnService, Service.BIND_AUTO_CREATE);
	}
	
	private void doHttpPullDownToRefresh(){
		// Forcing the first page makes loadDataFromNet send fromId 0 instead of the index's own
		// cursor.
		mIndex.isForceRefreshFirstPage=true;
		loadDataFromNet();
	}
	
	private void doHttpPullUpToGetMore(){
		mIndex.isForceRefreshFirstPage = false;

		loadDataFromNet();
	}
	/**
	 * For example, a pull-down sends fromId 0, while a pull-up sends mIndex.getFromId(); t always
	 * carries the current tab's filter type. When mService is null this call sends nothing and
	 * only starts the binding.
	 */
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("fromId",
				mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		paramsUpload.putInt("t", mIndex.httpHandlerType);
		if (mService != null) {
			mService.doConnServer("order/indexUApi",
					Verb.POST, paramsUpload, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	/**
	 * The default flag sent is the inverse of the item's current one: isDefault 1 sends 0, and 0
	 * or less sends 1.
	 */
	public void doSetToIsAMyAddressItem(WCMyAddressItem myAddressItem_){
		showPd(true, "设置中...");
		Bundle paramsUpload=new Bundle();
		paramsUpload.putInt("id", myAddressItem_.getIdd());
		paramsUpload.putInt("default", myAddressItem_.getIsDefault()>0?0:1);
		if (mService!=null) {
			mService.doConnServer("address/updateDefaultApi", Verb.POST, paramsUpload, new MSetToIsDefaultCallBack());
		}else{
			setCurrentConnService();
		}
	}
	
	private void initialData(){
		mIndex=new WCOrderUserIndex();
	}
	
	/**
	 * Relies on mIndex already existing, since the refresh listeners and the adapter read it.
	 */
	@SuppressWarnings("deprecation")
	private void getAllWidgets(){
		ImageButton btnBack=(ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		((TextView)findViewById(R.id.nav_title_title_text)).setText("我的订单");
		
		frameLayoutNoDataTip=(FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip=(TextView)findViewById(R.id.listview_no_data_textview_tip);
		
		this.channelLLs[0]=(LinearLayout)findViewById(R.id.my_orders_list_channel_linearlayout1);
		this.channelLLs[1]=(LinearLayout)findViewById(R.id.my_orders_list_channel_linearlayout2);
		this.channelLLs[2]=(LinearLayout)findViewById(R.id.my_orders_list_channel_linearlayout3);
		this.channelLLs[3]=(LinearLayout)findViewById(R.id.my_orders_list_channel_linearlayout4);
		this.channelLLs[4]=(LinearLayout)findViewById(R.id.my_orders_list_channel_linearlayout5);
		this.channelLLs[5]=(LinearLayout)findViewById(R.id.my_orders_list_channel_linearlayout6);
		
		this.channelLLs[0].setOnClickListener(this);
		this.channelLLs[1].setOnClickListener(this);
		this.channelLLs[2].setOnClickListener(this);
		this.channelLLs[3].setOnClickListener(this);
		this.channelLLs[4].setOnClickListener(this);
		this.channelLLs[5].setOnClickListener(this);
		
		this.channelTVs[0]=(TextView)findViewById(R.id.my_orders_list_channel_textview1);
		this.channelTVs[1]=(TextView)findViewById(R.id.my_orders_list_channel_textview2);
		this.channelTVs[2]=(TextView)findViewById(R.id.my_orders_list_channel_textview3);
		this.channelTVs[3]=(TextView)findViewById(R.id.my_orders_list_channel_textview4);
		this.channelTVs[4]=(TextView)findViewById(R.id.my_orders_list_channel_textview5);
		this.channelTVs[5]=(TextView)findViewById(R.id.my_orders_list_channel_textview6);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.my_orders_list_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullDownToRefresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullUpToGetMore();
			}

		});
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list's header row takes position 0
				int index = position - 1;
				// Together with the header offset, the bounds check ignores rows outside the data,
				// such as position 0, which gives index -1.
				if (mIndex.getItems() != null && index >= 0
						&& index < mIndex.getItems().size()) {
					WCOrderItem orderItem_ = mIndex.getItems().get(index);
					Intent intent = new Intent();
					intent.setClass(MyOrdersListActivity.this,
							OrderDetailActivity.class);
					intent.putExtra("orderId", orderItem_.getIdd());
					startActivity(intent);
				}
			}
		});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Scrolling to the end fetches the next page automatically, but only while
						// the index reports more data.
						if (mIndex.hasMoreData()) {
							doHttpPullUpToGetMore();
						}
					}
				});
		
		
		final ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// The adapter holds the same list object that parseList and emptyCurrentCacheData change,
		// so notifyDataSetChanged is enough to redraw it.
		mAdapter = new MyOrdersListAdapter(this,
				mIndex.getItems());
		mAdapter.topShowUserNotShop=false;
		mAdapter.shouldShowGoOnPayButton=true;
		actualListView.setAdapter(mAdapter);
	}
	
	/**
	 * Highlights the selected tab, maps it to a filter type one higher than its index (tab index 2
	 * gives t=3), clears cached orders and starts a refresh.
	 */
	private void resetChannelViewsForCurrentSelectedIndex(){
		int main_color=this.getResources().getColor(R.color.theme_main_color);
		int write_color=this.getResources().getColor(R.color.white_color);
		int gray_color=this.getResources().getColor(R.color.wc_light_gray_text_color);
		
		for (int i=0;i<this.channelLLs.length;i++) {
			if(i==this.currentSelectedChannelIndex){
				this.channelLLs[i].setBackgroundColor(main_color);
				this.channelTVs[i].setTextColor(main_color);
			}else{
				this.channelLLs[i].setBackgroundColor(write_color);
				this.channelTVs[i].setTextColor(gray_color);
			}
		}
		
		
		// channel index selects the order filter type sent to the server
		switch (this.currentSelectedChannelIndex) {
		case 0:
			mIndex.httpHandlerType=1;
			break;
		case 1:
			mIndex.httpHandlerType=2;
			break;
		case 2:
			mIndex.httpHandlerType=3;
			break;
		case 3:
			mIndex.httpHandlerType=4;
			break;
		case 4:
			mIndex.httpHandlerType=5;
			break;
		case 5:
			mIndex.httpHandlerType=6;
			break;

		default:
			break;
		}
		
		// Clearing before the refresh keeps the previous tab's orders from showing under the new
		// tab while the request runs.
		mIndex.emptyCurrentCacheData();
		mAdapter.notifyDataSetChanged();
		mPullRefreshListView.forceRefreshing();
	}
	
	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped, so a tab cannot start two overlapping refreshes.
		if(FastClickUtil.isFastDoubleClick()){
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
		{
			this.finish();
		}
			break;
		case R.id.my_orders_list_channel_linearlayout1:
			this.currentSelectedChannelIndex=0;
			this.resetChannelViewsForCurrentSelectedIndex();
			break;
		case R.id.my_orders_list_channel_linearlayout2:
			this.currentSelectedChannelIndex=1;
			this.resetChannelViewsForCurrentSelectedIndex();
			break;
		case R.id.my_orders_list_channel_linearlayout3:
			this.currentSelectedChannelIndex=2;
			this.resetChannelViewsForCurrentSelectedIndex();
			break;
		case R.id.my_orders_list_channel_linearlayout4:
			this.currentSelectedChannelIndex=3;
			this.resetChannelViewsForCurrentSelectedIndex();
			break;
		case R.id.my_orders_list_channel_linearlayout5:
			this.currentSelectedChannelIndex=4;
			this.resetChannelViewsForCurrentSelectedIndex();
			break;
		case R.id.my_orders_list_channel_linearlayout6:
			this.currentSelectedChannelIndex=5;
			this.resetChannelViewsForCurrentSelectedIndex();
			break;

		default:
			break;
		}
		
	}

	
	/**
	 * The custom title layout is set after setContentView, and the window feature is requested
	 * before it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_orders_list);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		initialData();
		getAllWidgets();
		
		isInitial=true;
		currentSelectedChannelIndex=0;
		// Selecting tab 0 sets type 1 and starts a refresh, and the refresh is forced once more
		// just after.
		resetChannelViewsForCurrentSelectedIndex();
		mPullRefreshListView.forceRefreshing();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		GLog.d(TAG, "onResume");
		// The binding begins here on the first resume, so a refresh started in onCreate before the
		// service connects only sets up the connection.
		if(isInitial){
			setCurrentConnService();
		}
		isInitial=false;
		
		
		// Another screen sets this global flag; it is cleared before the refresh so the reload
		// happens only once.
		if (GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC) {
			GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC=false;
			mPullRefreshListView.forceRefreshing();
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GLog.d(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy() {
		GLog.d(TAG, "onDestroy");
		// Unbinds only if a binding was made, and clears the field so a second unbind cannot
		// happen.
		if(mConnService!=null){
			unbindService(mConnService);
			mConnService=null;
		}
		
		
		super.onDestroy();
	}
	
	
	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	@Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	
	
	/**
	 * Receives the binder from bindService and keeps the service reference in mService for later
	 * requests.
	 */
	public class MConnService implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the bound service returns an MBinder.
			MBinder mB=(MBinder)service;
			mService=mB.getService();
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mConnService=null;
		}
		
	}

	/**
	 * Handles the order-list reply; every path ends the refresh animation so the list never stays
	 * in its loading state.
	 */
	class MCallBack extends HttpAcceptCallBack{

		@Override
		public void onAcceptData(String jsonStrResult) {

			// A null result counts as a network failure: the tip shows the network-error text if
			// the list is empty.
			if(jsonStrResult==null){
				mIndex.isFromNetSuccess=false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			
			try {
				JSONObject jsonObj=JSONUtils.isValidate(MyOrdersListActivity.this, jsonStrResult);
				// Only a reply with state 0 and a non-null data object changes the list; any other
				// reply leaves the items and the isFromNetSuccess flag as they were.
				if(jsonObj!=null&&!jsonObj.isNull("state")&&(jsonObj.getInt("state")==0)&&(!jsonObj.isNull("data"))){
					mIndex.isFromNetSuccess=true;
					mIndex.parseList(jsonObj.getJSONObject("data"));
					mAdapter.notifyDataSetChanged();
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
							DateUtil.getDateStr(mIndex.getLastUpdateDate()));

				}
			} catch (JSONException e) {
				mIndex.isFromNetSuccess=false;
			}finally{
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// Pull-up loading is offered only while more pages exist; otherwise only pull-down
				// refresh is left.
				mPullRefreshListView
						.setMode(mIndex.hasMoreData() ? Mode.BOTH
								: Mode.PULL_FROM_START);
			}
			
		}
	} //End of class MCallBack
	
	class MSetToIsDefaultCallBack extends HttpAcceptCallBack{

		@Override
		public void onAcceptData(String jsonStrResult) {
			
		}
		
	}
}

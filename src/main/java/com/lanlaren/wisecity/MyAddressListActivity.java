/*
 * Shows the user's delivery addresses in a pull-to-refresh list that is loaded page by page
 * through a bound HttpConnectionService, and lets the user delete an address or toggle its default
 * flag through the same service. A positive "shouldCalculateWithShopId" extra switches on pick
 * mode: the shop id is sent with each list request, the adapter shows whether each address is in
 * delivery scope, and tapping an in-scope row returns it to the caller. Requests go through
 * mService, which stays null until the binding from setCurrentConnService connects. Each response
 * arrives in an HttpAcceptCallBack subclass that updates mIndex, the model shared with the
 * adapter, and then calls notifyDataSetChanged.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.MyAddressListAdapter;
import com.lanlaren.wisecity.model.item.WCMyAddressItem;
import com.lanlaren.wisecity.model.parser.WCMyAddressIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionService.MBinder;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAddressListActivity extends Activity implements OnClickListener {

	/**
	 * Request codes for child screens; onActivityResult reloads the list when either returns
	 * RESULT_OK.
	 */
	private static final int Request_Code_MyAddress_Create = 1000;
	public static final int Request_Code_MyAddress_Update = 1001;
	
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private RelativeLayout rlBottomCreateShop;
	
	private PullToRefreshListView mPullRefreshListView;
	private MyAddressListAdapter mAdapter;
	
	private ProgressDialog pd;
	
	private WCMyAddressIndex mIndex;
	
	/**
	 * True only from onCreate until the first onResume, so onResume starts the service binding
	 * once per creation, not on every return to the screen.
	 */
	private boolean isInitial = false;
	
	/**
	 * Zero means plain browsing. A positive value is sent as "shid" and turns on in-scope display
	 * and tap-to-return.
	 */
	private int shouldCalculateWithShopId;
	
	/**
	 * Remembers which item the pending request targets so its callback can update the model;
	 * starting a second request before the first returns replaces it.
	 */
	private WCMyAddressItem toDeleteMyAddressItem;
	private WCMyAddressItem toForSetIsDefaultMyAddressItem;
	
	
	
	/**
	 * Dismisses any existing dialog before showing a new one, so at most one is ever up. The
	 * dialog is non-cancelable and stays until a callback calls showPd(false, null).
	 */
	private void showPd(boolean isShow,String str){
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow){
			pd = DialogUtils.getProgressDialogWithMessage(this, str);
			pd.setCancelable(false);
			pd.show();
		}
	}
	
	
	
	/**
	 * An empty list shows the tip, with text chosen by isFromNetSuccess: a server-confirmed empty
	 * list gets the create-address hint, and a failed load gets the network error text. A
	 * non-empty list hides the tip and shows the bottom create bar.
	 */
	private void refreshNoDataTip(){
		if (mIndex.getItems().size() == 0){
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess){
				tvNoDataTip.setText("暂无地址\n\n(点击底部按钮:新建收货地址)");
			}else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		}else {
			rlBottomCreateShop.setVisibility(View.VISIBLE);
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	//Use Network
	private MConnService mConnService;
	private HttpConnectionService mService;
	/**
	 * Captures the service from the binder once binding completes. On disconnect it clears only
	 * mConnService, so the next setCurrentConnService call binds again.
	 */
	public class MConnService implements ServiceConnection {
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MBinder mBinder = (MBinder) service;
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	mConnService = null;
        }
    }
    
	/**
	 * Handles one page of the address list. A null result means the request failed and returns
	 * early, before the mode is touched. A response with state 0 and a data object is parsed into
	 * mIndex. Any other response leaves the model unchanged but still reaches the finally block.
	 */
	class MCallBack extends HttpAcceptCallBack{
		
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (jsonStrResult == null){
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(MyAddressListActivity.this,jsonStrResult);
				if (jsonObj != null){
					if (!jsonObj.isNull("state") && jsonObj.getInt("state") == 0){
						if (!jsonObj.isNull("data")){
							mIndex.isFromNetSuccess = true;
							rlBottomCreateShop.setVisibility(View.VISIBLE);
							
							mIndex.parseList(jsonObj.getJSONObject("data"));
							mAdapter.notifyDataSetChanged();
				    		mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
						}
					}
				}
			} catch (JSONException e) {
				// A malformed response counts as a network failure, so refreshNoDataTip shows the
				// error text.
				mIndex.isFromNetSuccess = false;
			}finally{	
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// Pull-up paging stays on only while mIndex reports more pages; otherwise only
				// pull-down refresh is allowed.
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
			}
		}
    }
	
	/**
	 * A pull-down requests the first page, and a pull-up requests the next page; the flag picks
	 * which one loadDataFromNet sends.
	 */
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
		// For example, with isForceRefreshFirstPage true this sends curPage 0 whatever page is
		// loaded. With it false, it sends mIndex.getCurPage().
		paramsUpload.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());
    	if (shouldCalculateWithShopId > 0){
    		paramsUpload.putInt("shid",shouldCalculateWithShopId);
    	}
    	// If the service is not connected yet, the request is not queued. It only starts the
    	// binding, and a later refresh has to ask again.
    	if (mService != null){
			mService.doConnServer("address/indexMyApi", HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
    	}else {
    		setCurrentConnService();
    	}
    }
    
    /**
     * A non-null mConnService means a binding was already requested, so bindService is not called
     * twice. onDestroy and onServiceDisconnected clear it.
     */
    private void setCurrentConnService(){
    	if (mConnService != null){
    		return;
    	}
		Intent service = new Intent(MyAddressListActivity.this,HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService,Context.BIND_AUTO_CREATE);
    }
    
    
    
    
    
    
    
    ///////////////////////////////////////////Delete a MyAddressItem///////////////////////////////////////////////////
    public void doDeleteAMyAddressItem(WCMyAddressItem myAddressItem){
    	toDeleteMyAddressItem = myAddressItem;
    	
    	// The dialog blocks further input until MDeleteCallBack hides it, or until the unbound
    	// branch below hides it at once.
    	showPd(true, "删除中...");
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("id", toDeleteMyAddressItem.getIdd());
    	if (mService != null){
    		mService.doConnServer("address/deleteApi", HttpConnectionUtils.Verb.POST, paramsUpload, new MDeleteCallBack());
    	}else {
    		showPd(false, null);
    		WCApplication.showToast("请重试");
    		setCurrentConnService();
    	}
    }
    
    /**
     * Hides the dialog first in every case. A null body, a failed validation, a missing or nonzero
     * state, or a JSON error each show the retry toast and leave the list unchanged. On success
     * the item is removed from mIndex by id.
     */
    class MDeleteCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			if (jsonStrResult == null){
				WCApplication.showToast("请重试");
			}else {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(MyAddressListActivity.this, jsonStrResult);
					if (jsonObj == null || jsonObj.isNull("state") || jsonObj.getInt("state") != 0){
						WCApplication.showToast("请重试");
					}else {
						mIndex.deleteAMyAddressItem(toDeleteMyAddressItem.getIdd());
						mAdapter.notifyDataSetChanged();
						WCApplication.showToast(MyAddressListActivity.this, "已删除");
					}
				} catch (JSONException e) {
					WCApplication.showToast("请重试");
				}
			}
		}
    }
    
    
    
    
    ///////////////////////////////////////////Set To IsDefault For a MyAddressItem///////////////////////////////////////////////////
    public void doSetToIsAMyAddressItem(WCMyAddressItem myAddressItem){
    	toForSetIsDefaultMyAddressItem = myAddressItem;
    	
    	showPd(true, "设置中...");
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("id", myAddressItem.getIdd());
		// Sends the opposite of the current flag. For example, getIsDefault() of 1 sends default
		// 0, and 0 sends 1.
		paramsUpload.putInt("default", myAddressItem.getIsDefault() > 0 ? 0 : 1);
    	if (mService != null){
    		mService.doConnServer("address/updateDefaultApi", HttpConnectionUtils.Verb.POST, paramsUpload, new MSetToIsDefaultCallBack());
    	}else {
    		showPd(false, null);
    		WCApplication.showToast("请重试");
    		setCurrentConnService();
    	}
    }
    
    class MSetToIsDefaultCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			if (jsonStrResult == null){
				WCApplication.showToast("请重试");
			}else {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(MyAddressListActivity.this, jsonStrResult);
					if (jsonObj == null || jsonObj.isNull("state") || jsonObj.getInt("state") != 0){
						WCApplication.showToast("请重试");
					}else {
						// Mirrors the toggle locally on success. Unsetting clears only this item,
						// while setting goes through mIndex by id.
						if (toForSetIsDefaultMyAddressItem.getIsDefault() > 0){
							toForSetIsDefaultMyAddressItem.setIsDefault(0);
						}else {
							mIndex.forceSetIsDefaultForAMyAddressItem(toForSetIsDefaultMyAddressItem.getIdd());
						}
						mAdapter.notifyDataSetChanged();
						WCApplication.showToast(MyAddressListActivity.this, "设置成功");
					}
				} catch (JSONException e) {
					WCApplication.showToast("请重试");
				}
			}
		}
    }
    
    
    
    
    
    
    
    
	
	
	/**
	 * Must run before getAllWidgets, which builds the adapter from mIndex.getItems().
	 */
	private void initialData(){
		mIndex = new WCMyAddressIndex(shouldCalculateWithShopId);
	}
	
	private void getAllWidgets(){
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		((TextView)findViewById(R.id.nav_title_title_text)).setText("收货地址");
		
		frameLayoutNoDataTip = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView)findViewById(R.id.listview_no_data_textview_tip);
		
		rlBottomCreateShop = (RelativeLayout)findViewById(R.id.my_address_list_relativelayout_bottom);
		Button btnBottomCreateShop = (Button)findViewById(R.id.my_address_list_btn_do_create_address);
		btnBottomCreateShop.setOnClickListener(this);
		
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.my_address_list_pulltorefresh_listview);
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
			}
		});

		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Row taps do nothing outside pick mode. For example, position 1 maps to index 0,
				// the first address, and the bounds check drops taps on the header or footer.
				if (shouldCalculateWithShopId > 0){
					// header row of the pull-to-refresh list takes position 0
					int index = position - 1;
					if (mIndex.getItems() != null && index >= 0 && index < mIndex.getItems().size()){
						WCMyAddressItem myAddressItem = mIndex.getItems().get(index);
						// An in-scope address is returned as a Serializable under "myAddressItem"
						// with RESULT_OK, and the screen closes. An out-of-scope address only
						// shows a notice.
						if (myAddressItem.getInDistributionScope() > 0){
							Intent data = new Intent();  
							Bundle extras = new Bundle();  
							extras.putSerializable("myAddressItem",myAddressItem);
							data.putExtras(extras);
							
							setResult(RESULT_OK,data);
							finish();
						}else {
							new AlertDialog.Builder(MyAddressListActivity.this)   
					        .setTitle("不在该店的配送范围内，请选择其他地址")   
					        .setNegativeButton("确定", null)   
					        .show();
						}
					}
				}
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page automatically when the last row scrolls into view, but only
				// while the model reports more data.
				if (mIndex.hasMoreData()){
					doHttpPullUpToGetMore();
				}
			}
		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		mAdapter = new MyAddressListAdapter(this,mIndex.getItems());
		// Pick mode also tells the adapter to render each address's delivery-scope state.
		mAdapter.shouldShowInScope = (shouldCalculateWithShopId > 0);
		actualListView.setAdapter(mAdapter);
	}
	
	
	@Override
	public void onClick(View v) {
		// Drops rapid repeat taps so a double tap cannot open two create screens.
		if (FastClickUtil.isFastDoubleClick())
			return;
		
		switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:{
				finish();
				break;
			}
			case R.id.my_address_list_btn_do_create_address: {
				// Creating an address needs the network. A successful return from the create
				// screen reloads the list through Request_Code_MyAddress_Create.
				if (SystemUtil.checkNetworkError()){
					WCApplication.showToast("请连接网络");
					break;
				}
				Intent intent = new Intent(this, MyAddressCreateActivity.class);
				startActivityForResult(intent, Request_Code_MyAddress_Create);
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The custom title feature has to be requested before setContentView, and its layout can
		// only be set with setFeatureInt after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_address_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		// Without the extra, the screen stays in plain browsing mode.
		shouldCalculateWithShopId = 0;
		Bundle bundle = this.getIntent().getExtras(); 
		if (bundle != null && bundle.containsKey("shouldCalculateWithShopId")){
			shouldCalculateWithShopId = bundle.getInt("shouldCalculateWithShopId");
		}
		
		this.initialData();
		this.getAllWidgets();
		
		isInitial = true;
		// isInitial is set before the first refresh so the coming onResume knows this is the first
		// resume.
		mPullRefreshListView.forceRefreshing();
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(isInitial){
			setCurrentConnService();
		}
		isInitial = false;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		// Unbinds only if a binding was requested, and clears the field so a second unbind cannot
		// happen.
		if(mConnService != null){
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled child screens are ignored. Both a create and an update that succeed refresh
		// the list.
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case Request_Code_MyAddress_Create:{
				mPullRefreshListView.forceRefreshing();
				break;
			}
			case Request_Code_MyAddress_Update:{
				mPullRefreshListView.forceRefreshing();
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Passes straight through to the framework with no extra behaviour.
	 */
	@Override
	public void startActivity(Intent intent){
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent,int requestCode){
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void finish(){
		super.finish();
	}	
	
	
}

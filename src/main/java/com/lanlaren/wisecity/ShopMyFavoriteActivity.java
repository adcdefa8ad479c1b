/*
 * Shows the user's favorited shops in a pull-to-refresh list that the server fills page by page,
 * and lets a shop be removed from favorites. Pull gestures, the title button and reaching the last
 * row call loadDataFromNet. That method posts through the bound HttpConnectionService, and
 * MCallBack parses the reply into mIndex, whose item list also backs the adapter. A delete request
 * arrives as an in-app broadcast carrying a shopId; doDeleteFavorite posts it, and
 * MDeleteFavoriteCallBack removes the row. The service is bound asynchronously, first in onResume,
 * so requests made while mService is still null only start binding.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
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

import com.lanlaren.wisecity.adapter.ShopMyFavoriteAdapter;
import com.lanlaren.wisecity.model.item.WCShopFavoriteItem;
import com.lanlaren.wisecity.model.parser.WCShopMyFavoriteIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils.Verb;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopMyFavoriteActivity extends Activity implements OnClickListener{
	
	public final String TAG = "ShopMyFavoriteActivity";
	/**
	 * Wait dialog for a delete request; it is replaced on each new delete and dismissed when the
	 * reply arrives.
	 */
	private ProgressDialog pd;
	/**
	 * Holds the loaded rows, the paging cursor and the force-first-page and network-success flags;
	 * it is created once, and the adapter is built over its item list.
	 */
	private WCShopMyFavoriteIndex mIndex;
	
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private PullToRefreshListView mPullRefreshListView;
	
	private ShopMyFavoriteAdapter mAdapter;
	private HttpConnectionService mService;
	private MConnService mConnService;
	
	private MyBroadcastReciver mBroadCastReciver;
	/**
	 * Written by the broadcast receiver, then read both when the delete request is built and again
	 * in the reply callback to remove the matching row.
	 */
	private int toDeleteShopId;
	
	/**
	 * Set at the end of onCreate so that only the first onResume binds the service.
	 */
	private boolean isInitial = false;
	
	/**
	 * Runs in the finally blocks of both callbacks, so the empty-list tip follows every reply; an
	 * empty list shows the no-data text after a good load and the network-error text otherwise.
	 */
	private void refreshNoDataTip(){
		if (mIndex.getItems().size()==0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
			}else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		}else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Receives the binder once binding finishes and keeps its service in mService, which every
	 * request checks before sending.
	 */
	public class MConnService implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets setCurrentConnService bind again; mService itself is
			// left as it was.
			mConnService =null;
		}
		
	}
	
	/**
	 * The guard prevents a second bind while one is pending or active; bindService returns before
	 * the connection exists, so mService is still null right after this call.
	 */
	private void setCurrentConnService(){
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	  class MDeleteFavoriteCallBack extends HttpAcceptCallBack{
			@Override
			public void onAcceptData(String jsonStrResult) {
				
				if(pd!=null)pd.dismiss();
				
				try {
					JSONObject jsonObj = JSONUtils.isValidate(ShopMyFavoriteActivity.this, jsonStrResult);
					// A null object from isValidate, a missing state, or a state other than 0 all
					// end in the retry toast, and the row stays.
					if (jsonObj!=null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0) 
					{
						mIndex.deleteFavoritedShop(toDeleteShopId);
						mAdapter.notifyDataSetChanged();
					}else {
						WCApplication.showToast("请重试");
					}
					
				}catch (JSONException e) {
					WCApplication.showToast("请重试");
				}finally{
					// Deleting the last favorite leaves the list empty, so the tip is re-evaluated
					// here whatever the outcome.
					refreshNoDataTip();
				}
			}
		  }
	  
	private void doDeleteFavorite(){
		// Any earlier dialog is dismissed before the field is overwritten, so it cannot stay on
		// screen without a reference.
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(ShopMyFavoriteActivity.this, "请稍等...");
		// Not cancelable, so the user waits for the reply or the no-service path below.
		pd.setCancelable(false);
		pd.show();
		
		Bundle params = new Bundle();
		params.putInt("doType", -1);
		params.putInt("shopId", toDeleteShopId);
		if(mService !=null){
			mService.doConnServer("shop/favoriteApi", Verb.POST , params, new MDeleteFavoriteCallBack());
		}else {
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only this action is registered in onCreate, and the shopId extra becomes the pending
			// delete target.
			if (intent.getAction().equals("kBroadcast_MyFavoritedShops_DeleteFavorite")) {

				toDeleteShopId = intent.getExtras().getInt("shopId");
				doDeleteFavorite();
				
			}
		}
	}
	
	/**
	 * Pull-down reloads from the first page, replacing paging state.
	 */
	private void doHttpPullDownToRefresh(){
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	/**
	 * Pull-up or last-row loading continues from the cursor kept in mIndex.
	 */
	private void doHttpPullUpToGetMore(){
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet(){
		Bundle paramsUpload = new Bundle();
		// A forced first page sends fromId 0; otherwise the cursor from the previous parse is
		// sent, so a pull-down after several pages starts over at 0.
		paramsUpload.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 :mIndex.getFromId());
		if(mService !=null){
			mService.doConnServer("shop/indexMyFavoriteApi", Verb.POST , paramsUpload, new MCallBack());
		}else {
			setCurrentConnService();
		}
	}
	
	class MCallBack extends HttpAcceptCallBack{

		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result is treated as a network failure, so the error tip shows if the list is
			// empty.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();

			} else {

				try {

					JSONObject jsonObj = JSONUtils.isValidate(ShopMyFavoriteActivity.this, jsonStrResult);
					// Only state 0 with a non-null data object is parsed; other replies leave the
					// list and the success flag unchanged.
					if (jsonObj!=null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")){
						
						mIndex.isFromNetSuccess = true;

						JSONObject indexObj = jsonObj.getJSONObject("data");
						mIndex.parseList(indexObj);
						mAdapter.notifyDataSetChanged();

						mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
					}
					
				} catch (JSONException e) {
					mIndex.isFromNetSuccess = false;
				}finally{
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					// BOTH enables pull-up when the index reports another page, and
					// PULL_FROM_START limits the list to pull-down when it does not.
					mPullRefreshListView.setMode(mIndex.hasMoreData()?Mode.BOTH : Mode.PULL_FROM_START);
				}
			}

		}
	}
	
	private void initialData(){
		mIndex = new WCShopMyFavoriteIndex();
	}
	
	private void getAllWidgets(){
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvTitle.setText("我收藏的商店");
		Button btnRight =(Button)findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		frameLayoutNoDataTip = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView)findViewById(R.id.listview_no_data_textview_tip);
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.shop_my_favorite_pulltorefresh_listview);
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mIndex.getItems()!=null) {
					
					// the first row is the pull-to-refresh header
					int index = position-1;
					if (index < 0 || index >= mIndex.getItems().size()) {
						return;
					}
					
					WCShopFavoriteItem shopFavoriteItem = mIndex.getItems().get(index);
					// Only a shop with status 1 opens its home page; any other status only shows a
					// toast.
					if (shopFavoriteItem.getShop().getStatus()!=1) {
						WCApplication.showToast("该店铺已下线");
					}else {
						GlobalUtils.onEvent(ShopMyFavoriteActivity.this, "FavShopToDetail");
						Intent intent = new Intent(ShopMyFavoriteActivity.this, ShopHomePageActivity.class);
						intent.putExtra("shopId", shopFavoriteItem.getShopId());
						// pass the initial shop name before the first HTTP request succeeds
						intent.putExtra("initialShopName", Constants.VALID_STRING(shopFavoriteItem.getShop().getName()));
						startActivity(intent);
					}
				}
			}
		});
		
		// Loads the next page automatically when the last row scrolls into view, but only while
		// more data exists.
		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener(){

			@Override
			public void onLastItemVisible() {
				if(mIndex.hasMoreData()){
					doHttpPullUpToGetMore();
				}
			}
		});
		

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mAdapter = new ShopMyFavoriteAdapter(this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {

		// 防止用户一次点击的多次按钮反馈
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;

		case R.id.nav_title_btn_right:
			// The title's right button starts a refresh the same way as a pull-down.
			mPullRefreshListView.forceRefreshing();
			break;
		default:
			break;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_my_favorite);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		initialData();
		getAllWidgets();
		
		isInitial = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_MyFavoritedShops_DeleteFavorite");
		mBroadCastReciver = new MyBroadcastReciver();
		// From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED limits
		// it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastReciver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastReciver, filter);
		}
		
		// A refresh is forced when there is no update time, no rows, or the data is at least
		// 1000*60*30 = 1,800,000 ms (30 minutes) old; data updated 10 minutes ago with rows only
		// restores the label and the pull mode.
		if (mIndex.getLastUpdateDate() == null || mIndex.getItems().size() <= 0 || System.currentTimeMillis()- mIndex.getLastUpdateDate().getTime() >= 1000 * 60 * 30) {
			mPullRefreshListView.forceRefreshing();
		}else {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData()? Mode.BOTH : Mode.PULL_FROM_START);
		}
		
	}
	
	protected void onResume() {
		super.onResume();
		// Page tracking is started here and ended in onPause, so the two calls stay paired.
		GlobalUtils.onResumeAndPageStart(this, "收藏的店铺");
		if(isInitial){
			setCurrentConnService(); 
		}
		isInitial = false;
	}

	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "收藏的店铺");
	}

	protected void onDestroy() {
		// The receiver is unregistered and the service unbound before super.onDestroy, and the
		// connection is cleared so a later check does not unbind twice.
		unregisterReceiver(mBroadCastReciver);
		if(mConnService !=null){
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	/**
	 * Back simply closes the screen through finish, which, like startActivity below, only
	 * delegates to the superclass.
	 */
	public void onBackPressed() {
		finish();
	}

	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	public void finish() {
		super.finish();
	}

}

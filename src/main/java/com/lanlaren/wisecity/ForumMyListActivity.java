/*
 * Shows the forum topics published by one user, identified by the "userId" extra, in a
 * pull-to-refresh list backed by a WCForumMyPublishIndex. Data is fetched through a bound
 * HttpConnectionService: pulling down reloads from the first page, while pulling up or reaching
 * the last row requests the next page. Results arrive in MCallBack, which updates the index, the
 * adapter, the empty-list tip and the pull mode. A broadcast receiver reloads the list after a
 * topic is created and removes an entry after one is deleted.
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

import com.lanlaren.wisecity.adapter.ForumHomeAdapter;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCForumMyPublishIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumMyListActivity extends Activity implements View.OnClickListener{
	private final String  TAG							= "ForumMyListActivity";
	
	private PullToRefreshListView		mPullRefreshListView 	= null;
	private ForumHomeAdapter			mAdapter				= null;
	/**
	 * Holds the list items, paging position, last update time and the success flag of the latest
	 * request; the adapter is built on its item list.
	 */
	private WCForumMyPublishIndex		mIndex					= null;
	
	private HttpConnectionService 	mService 		= null;
	private MConnService 			mConnService 	= null;
	
	/**
	 * True only between onCreate and the first onResume, so the service is bound once per creation
	 * rather than on every resume.
	 */
	private boolean	isInitial 	= false;
	
	private MyBroadcastReciver	mBroadCastReciver = null;
	
	private FrameLayout mFrameLayoutNoDataTip	= null;
	private TextView 	mTvNoDataTip			= null;
	
	/******************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_forum_my_list);
		/* 将自定义布局设置到 Custom Title 上 */
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		// getAllWidgets and whetherReloadDataFromNet both read mIndex, so the launching intent is
		// expected to carry extras with "userId".
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			int	userId = bundle.getInt("userId");
			mIndex = new WCForumMyPublishIndex(userId);
		}
		
		this.getAllWidgets();
		isInitial = true;
		
		//register broadcast listener
		IntentFilter	iFilter = new IntentFilter(); 
		iFilter.addAction("kBroadcast_CreateForumSuccess"); 
		iFilter.addAction("kBroadcast_DeleteForumSuccess");
        mBroadCastReciver = new MyBroadcastReciver(); 
		this.registerReceiver(mBroadCastReciver, iFilter);
		
		// Runs after getAllWidgets because it drives mPullRefreshListView, which is only assigned
		// there.
		whetherReloadDataFromNet();
	}
	
	private void setCurrentConnService() {
		// Binding happens only once while a connection object exists; onServiceDisconnected clears
		// it so a later call can bind again.
		if (mConnService != null)
			return;
		Intent intent = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(intent, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();
		if (isInitial)
			setCurrentConnService();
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
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	/******************************************************************************/
	private void loadDataFromNet(){
		Bundle args = new Bundle();
		// Pull-down sends fromId 0 to fetch the first page, while pull-up sends the index's own
		// fromId to continue after the items already held.
		args.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		args.putInt("type", 1);
		args.putInt("id", mIndex.userId);
		// If the service is not bound yet, no request is sent; the call only starts binding.
		if (mService != null)
			mService.doConnServer("forum/indexMyApi", HttpConnectionUtils.Verb.POST, args, new MCallBack());
		else
			setCurrentConnService();
	}
	
	private void doHttpPullDownToRefresh(){
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	private void doHttpPullUpToGetMore(){
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void refreshDataShown(){
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}
	
	private void refreshNoDataTip(){
		// The tip is shown for an empty list, and its text depends on whether the last request
		// succeeded, so an empty result and a network failure read differently.
		if((mIndex == null) || (mIndex.getItems() == null) || (mIndex.getItems().size() == 0)){
			mFrameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if(mIndex.isFromNetSuccess){
				mTvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
			}else{
				mTvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		}else{
			mFrameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	private void whetherReloadDataFromNet(){
		// cached data older than 30 minutes is reloaded
		if((mIndex.getLastUpdateDate() == null) || (mIndex.getItems().size() <= 0) || (System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() >= 1.8E06)){
			// Triggers the refresh listener as a pull-down, which reloads the first page.
			mPullRefreshListView.forceRefreshing();
		}else{
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			// Pull-up is enabled only while the index reports more pages.
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
	/******************************************************************************/
	//UI
	private void getAllWidgets(){
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvBarTitle = (TextView) findViewById(R.id.nav_title_title_text);
		// The title depends on whether the listed user is the logged-in user.
		tvBarTitle.setText(WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId) ? "我发表的话题" : "TA发表的话题");
		
		Button btnRefresh = (Button) findViewById(R.id.nav_title_btn_right);
		btnRefresh.setText("刷新");
		btnRefresh.setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(this);
		
		mFrameLayoutNoDataTip	= (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		mTvNoDataTip			= (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView	= (PullToRefreshListView) findViewById(R.id.forum_my_list_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The label is set before the request so the indicator shows the time of the data
				// being replaced.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullDownToRefresh();
			}
			
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullUpToGetMore();
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				// The click position is shifted down by one before it is used as an item index;
				// position 1 maps to item 0, and positions that fall outside the item list are
				// ignored.
				position = position - 1;
				if((mIndex.getItems() == null) || (position < 0) || (position >= mIndex.getItems().size())){
					return;
				}
				WCForumItem forumItem = mIndex.getItems().get(position);
				Intent intent = new Intent(ForumMyListActivity.this,
						ForumDetailActivity.class);
				// ForumDetailActivity receives only the topic's id, under the key
				// "mainForumItemIdd".
				intent.putExtra("mainForumItemIdd", forumItem.getIdd());
				startActivity(intent);
			}
		});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				//If has more data, auto get data from net.
				if(mIndex.hasMoreData()){
					doHttpPullUpToGetMore();
				}
			}
		});
		
		//for context menu by long press
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
				
		// The adapter shares the index's item list, so parseList and deleteAForumItem changes
		// appear after notifyDataSetChanged.
		mAdapter	= new ForumHomeAdapter(this, mIndex.getItems(), false);
		actualListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		// Rapid repeated taps are dropped so back or refresh is not handled twice.
		if(FastClickUtil.isFastDoubleClick()){
			return;
		}
		switch(v.getId()){
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			// The refresh button goes through the same path as a manual pull-down.
			mPullRefreshListView.forceRefreshing();
			break;
		default:
			break;
		}
	}
	
	/******************************************************************************/
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder) service;
			// Once the service is stored here, loadDataFromNet can send requests; until then it
			// only binds.
			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mConnService = null;
		}
	}
	
	/******************************************************************************/
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result counts as a failed request: the tip is updated and the refresh
			// indicator stopped without touching the items.
			if(jsonStrResult == null){
				mIndex.isFromNetSuccess	= false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ForumMyListActivity.this, jsonStrResult);
				// The response is accepted only when "state" is present and equals 0 and "data" is
				// present; anything else marks a failure and keeps the current items.
				if ((jsonObj == null) || jsonObj.isNull("state") || (0 != jsonObj.getInt("state")) || jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess	= false;
				}else{
					mIndex.isFromNetSuccess	= true;
					mIndex.parseList(jsonObj.getJSONObject("data"));
				}
				// On a JSONException this step and the label update are skipped, but the finally
				// block still settles the tip, indicator and mode.
				refreshDataShown();
				mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			} catch (JSONException e) {
				mIndex.isFromNetSuccess	= false;
			}finally{
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// After each response, pull-up stays enabled only if the index reports more pages,
				// so the last page disables further loading.
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("kBroadcast_CreateForumSuccess")){
				// A create broadcast reloads the list only when its success flag is true.
				boolean IsCreateForumSuccess = intent.getBooleanExtra("IsCreateForumSuccess", false);
				if(IsCreateForumSuccess){
					mPullRefreshListView.forceRefreshing();
				}
			}else if(intent.getAction().equals("kBroadcast_DeleteForumSuccess")){
				// A missing id extra defaults to 0 before being passed to deleteAForumItem; the
				// list is redrawn locally without a network request.
				int toDeleteForumItemIdd = intent.getIntExtra("toDeleteMainForumItemIdd", 0);
				mIndex.deleteAForumItem(toDeleteForumItemIdd);
				refreshDataShown();
			}
		}
	}
}

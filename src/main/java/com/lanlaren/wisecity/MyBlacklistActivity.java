/*
 * Shows a paged blacklist of users fetched from blacklist/indexApi and lets each entry be opened
 * or removed. onCreate builds the parser object mIndex and the list views, and the first onResume
 * binds HttpConnectionService. Page requests go through loadDataFromNet, and MCallBack parses each
 * reply into mIndex, then redraws the adapter built on mIndex.getItems(). Removal sends
 * blacklist/deleteApi and keeps the target id in a field, and MDeleteFromMyBlacklistCallBack drops
 * that id from mIndex on success. When the screen was opened from a notification, finish also
 * brings MainTabActivity forward.
 */
package com.lanlaren.wisecity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.MyVisitorsAdapter;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.parser.WCMyBlacklistIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.view.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBlacklistActivity extends FragmentActivity implements View.OnClickListener{
	public final String TAG = "MyBlacklistActivity";
	
	private TextView tvNoDataTip;
	private FrameLayout frameLayoutNoDataTip;
	
	private WCMyBlacklistIndex mIndex;
	private MyVisitorsAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;

	private MConnService mConnService;
	private HttpConnectionService mService;
	
	private ProgressDialog pd;
	/**
	 * Id of the user whose removal request was last sent. It is set only when the request actually
	 * goes out, and MDeleteFromMyBlacklistCallBack reads it to know which item to drop.
	 */
	private int toDeleteFromMyBlacklist_UserId;
	
	/**
	 * True only between onCreate and the first onResume, so the service is bound on that first
	 * resume and not each time the screen comes back.
	 */
	private boolean isInitial = false;
	
	private boolean fromNotificationClicked = false;// 是否从通知点击而来的
	
	/**
	 * Shows the empty-list panel only when mIndex holds no items, and picks its text by whether
	 * the last fetch parsed successfully. Any items hide the panel.
	 */
	private void refreshNoDataTip(){
		if(mIndex.getItems().size() == 0){
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if(mIndex.isFromNetSuccess){
				tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
			}else{
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		}else{
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns early while a connection object exists, so repeated calls never bind twice. mService
	 * is filled in later, asynchronously, by MConnService.onServiceConnected.
	 */
	private void setCurrentConnService(){
		if(mConnService != null){
			return;
		}
		Intent service = new Intent(MyBlacklistActivity.this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	private void doHttpPullDownToRefresh(){
		// The flag makes loadDataFromNet send fromId 0, which asks for the first page again.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	private void doHttpPullUpToGetMore(){
		// With the flag false, the request continues from the cursor mIndex reports.
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet(){
		Bundle paramsUpload = new Bundle();
		// A refresh always sends 0, whatever was loaded before. Loading more sends
		// mIndex.getFromId() instead.
		paramsUpload.putInt("fromId", mIndex.isForceRefreshFirstPage?0:mIndex.getFromId());
		
		if(mService != null){
			mService.doConnServer("blacklist/indexApi", HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
		}else{
			// With no bound service, this call only starts binding, and no request is sent on this
			// path.
			setCurrentConnService();
		}
	}
	
	private void initialData(){
		mIndex = new WCMyBlacklistIndex();
	}
	
	private void doDeleteFromMyBlacklist(int toDeleteUserId){
		// Dismisses a dialog left from an earlier call before pd is replaced, so it does not stay
		// on screen.
		if(pd != null){
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "移出中...");
		// Non-cancelable, so the dialog stays until the delete callback or the no-service branch
		// dismisses it.
		pd.setCancelable(false);
		pd.show();
		Bundle params = new Bundle();
		params.putInt("id", toDeleteUserId);
		if(mService != null){
			toDeleteFromMyBlacklist_UserId = toDeleteUserId;
			mService.doConnServer("blacklist/deleteApi", HttpConnectionUtils.Verb.POST, params, new MDeleteFromMyBlacklistCallBack());
		}else{
			// With no service, the dialog is closed, a retry toast is shown, and binding starts so
			// that a later attempt can be sent.
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	private void getAllWidgets(){
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView title_text = (TextView)findViewById(R.id.nav_title_title_text);
		title_text.setText("我的黑名单");
		Button btn_right = (Button)findViewById(R.id.nav_title_btn_right);
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setOnClickListener(this);
		
		frameLayoutNoDataTip = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView)findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.my_visitors_pulltorefresh_listview);
		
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
            	// the first row of the pull-to-refresh list is its header
            	int index = position - 1;
        		// The bounds check rejects the header row (index -1) and any row past the end of
        		// the items.
        		if(null != mIndex.getItems() && index>=0 && index < mIndex.getItems().size()) {
        			final WCUserItem userItem = mIndex.getItems().get(index);
        			setTheme(R.style.ActionSheetStyleIOS7);
        			ActionSheet.createBuilder(MyBlacklistActivity.this, getSupportFragmentManager())
        					.setCancelButtonTitle("取消")
        					.setOtherButtonTitles("个人主页","移出黑名单")
        					.setCancelableOnTouchOutside(true)
        					.setListener(new ActionSheet.ActionSheetListener() {
        						@Override
        					    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        					    }
        						@Override
        					    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        							// Index 0 is the first extra button and opens that user's home
        							// page with userId and username extras. Index 1 starts
        							// removal.
        							switch(index){
	        							case 0:
	        								Intent intent = new Intent(MyBlacklistActivity.this, MyHomePageActivity.class);
	        								intent.putExtra("userId", userItem.getIdd());
	        								intent.putExtra("username", userItem.getUsername());
	        								startActivity(intent);
	        								break;
	        							case 1:
	        								doDeleteFromMyBlacklist(userItem.getIdd());
	        								break;
        							}
        					    }
        					}).show();
        		}
            }
        });
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				// Scrolling to the bottom only loads more when mIndex reports more pages, so the
				// last page sends nothing.
				if(mIndex.hasMoreData()){
					doHttpPullUpToGetMore();
				}
			}
		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		// The adapter receives mIndex.getItems(). Callbacks change mIndex and then call
		// notifyDataSetChanged, rather than handing the adapter new data.
		mAdapter = new MyVisitorsAdapter(MyBlacklistActivity.this, mIndex.getItems());
		
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// FastClickUtil ignores a rapid second tap, so back or refresh does not run twice.
		if(!FastClickUtil.isFastDoubleClick()){
			switch(v.getId()){
				case R.id.nav_title_imagebtn_back:
					finish();
					break;
				case R.id.nav_title_btn_right:
					// The right title button forces a refresh, the same call onCreate uses when it
					// has no fresh data.
					mPullRefreshListView.forceRefreshing();
					break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_visitors);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Defaults to false when the extra is missing.
				fromNotificationClicked = bundle.getBoolean(
						"fromNotificationClicked", false);
			}
		}
		
		initialData();
		getAllWidgets();
		
		isInitial = true;
		
		// Cached data is kept only if it has items and was updated less than 36000 ms (36 s) ago.
		// For example, an update 10 s old sets the label and mode without a request, while one 40
		// s old goes to forceRefreshing.
		if(mIndex.getLastUpdateDate() != null && mIndex.getItems().size() > 0 && ((System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime()) < 36000)){
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			// BOTH allows pull-up paging while more data exists. Otherwise only pull-down is
			// allowed.
			mPullRefreshListView.setMode(mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);
		}else{
			mPullRefreshListView.forceRefreshing();
		}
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
		// Unbind only while a connection object is held. It is cleared here, so
		// unbind never runs twice.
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
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override
	public void finish() {
		// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainTabActivity in the task
		// before it is shown.
		if (fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			
			Intent intent = new Intent();
			intent.setClass(MyBlacklistActivity.this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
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
			// Cleared so that later requests take the no-service branch instead of using the lost
			// service.
			mService = null;
		}
	}
	
	class MCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			if(jsonStrResult != null){
				try {
					JSONObject jsonObj = JSONUtils.isValidate(MyBlacklistActivity.this, jsonStrResult);
					// Only a present state of 0 counts as success. Other states skip parsing but
					// still reach the finally block.
					if(jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0){
						// This return still runs the finally block, so the list stops its refresh
						// indicator and the empty panel is updated.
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
					// The mode is recomputed after every reply, so paging stops once mIndex
					// reports no more data.
					mPullRefreshListView.setMode(mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}else{
				// A null reply is treated as a network failure, and the mode is left unchanged.
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			}
		}
	}
	
	private class MDeleteFromMyBlacklistCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			// The progress dialog is dismissed first, on every reply.
			if(pd != null){
				pd.dismiss();
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(MyBlacklistActivity.this, jsonStrResult);
				if(jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0){
					// Removes the item whose id was stored when the request was sent, then redraws
					// the list.
					mIndex.deleteABlacklistUserItem(toDeleteFromMyBlacklist_UserId);
					mAdapter.notifyDataSetChanged();
				}else{
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
}

/*
 * Shows the comment board for one module object in a pull-to-refresh list and lets the user post
 * and delete comments. Pages from "comment/indexApi" are parsed into WCCommentIndex, whose item
 * list backs WCCommentListAdapter. Pulling down reloads from fromId 0, while pulling up or
 * reaching the last row continues from mIndex.getFromId(). After each response the list mode is
 * BOTH when more pages exist, otherwise PULL_FROM_START. A new comment is written in
 * WCCommentCreateActivity, and an OK result forces a refresh. A
 * "kBroadcast_Comment_DeleteAComment" broadcast carries a comment id to doDeleteAComment, which
 * posts to "comment/deleteApi", and MDeleteCommentCallBack removes the local copy on success.
 * Requests go through HttpConnectionService, bound in the first onResume; while it is unbound,
 * requests are dropped and a bind is started.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.WCCommentListAdapter;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCCommentIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class WCCommentListActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private MyBroadcastReciver mBroadCastReciver;
	/**
	 * Lets onActivityResult recognise the result coming back from the create screen.
	 */
	private static final int Request_Code_Reply_Create = 1000;
	
	/**
	 * Written by the broadcast receiver before the delete request and read by
	 * MDeleteCommentCallBack on success; a second broadcast before the reply arrives overwrites
	 * it.
	 */
	private int toDeleteCommentId;
	private int moduleId;
	private int objectId;
	/**
	 * Passed to the create screen as replyToUserId for a new top-level comment.
	 */
	private int authorUserId;
	private WCCommentIndex mIndex;
	private WCCommentListAdapter mAdapter;
	private boolean isInitial = false;
	private PullToRefreshListView mPullRefreshListView;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private ProgressDialog pd;
	
	private HttpConnectionService mService;
	private MConnService mConnService;
	
	private void doDeleteAComment(int toDeleteCommentId) {
		// Closes any earlier dialog so only one is showing; the field is then replaced.
		if(pd != null)pd.dismiss();
		pd = DialogUtils.getProgressDialogWithMessage(this, "删除中...");
		pd.setCancelable(false);
		pd.show();
		
		MDeleteCommentCallBack mDeleteCommentCallBack = new MDeleteCommentCallBack();
		Bundle params = new Bundle();
		params.putInt("did", toDeleteCommentId);
		if (mService != null) {
			mService.doConnServer("comment/deleteApi", HttpConnectionUtils.Verb.POST, params, mDeleteCommentCallBack);
		} else {
			// Unlike the create screen, tells the user to retry while binding starts.
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	private void initialData(){
		// Must run before getAllWidgets, which builds the adapter from mIndex.getItems().
		this.mIndex = new WCCommentIndex(moduleId, objectId);
	}
	
	private void getAllWidgets() {
		int themeColor = GlobalUtils.getThemeColorRId(moduleId);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("留言板");
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		this.frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		this.tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		View bottom1PxLineView = findViewById(R.id.comment_list_bottom_view_1px_line);
		bottom1PxLineView.setBackgroundResource(themeColor);
		Button bottomButton = (Button) findViewById(R.id.comment_list_bottom_btn_do_create_comment);
		bottomButton.setOnClickListener(this);
		bottomButton.setBackgroundResource(themeColor);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.comment_list_pulltorefresh_listview);
		
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));

				doHttpPullDownToRefresh();
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));

				doHttpPullUpToGetMore();
			}
		});
		
		// Loads the next page automatically, but only while mIndex reports more data.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			public void onLastItemVisible() {
				if(mIndex.hasMoreData()){
					doHttpPullUpToGetMore();
				}
			}
		});
		

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mAdapter = new WCCommentListAdapter(this, mIndex.getItems(), moduleId, objectId);
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// 快速点击监测
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.comment_list_bottom_btn_do_create_comment:
			// A logged-out user gets a login prompt instead of the create screen.
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(this);
			} else {
				Intent intent = new Intent(this, WCCommentCreateActivity.class);
				intent.putExtra("moduleId", this.moduleId);
				intent.putExtra("objectId", this.objectId);
				intent.putExtra("replyToUserId", this.authorUserId);
				startActivityForResult(intent, Request_Code_Reply_Create);
			}
			break;
		case R.id.nav_title_btn_right:
			// The right-hand title button starts a refresh of the list.
			mPullRefreshListView.forceRefreshing();
			break;
		default:
			break;
		}
	}
	
	private void refreshNoDataTip(){
		// An empty list shows the tip. A successful but empty load shows the no-data text, and a
		// failed load shows the network-error text.
		if(mIndex.getItems().size() == 0){
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);

			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
			} else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		}else{
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_comment_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			this.moduleId = bundle.getInt("moduleId");
			this.objectId = bundle.getInt("objectId", 0);
			this.authorUserId = bundle.getInt("authorUserId", 0);
		}
		
		initialData();
		getAllWidgets();
		isInitial = true;
		
		// Refreshes if there is no update date, the list is empty, or the last update was at least
		// 360000 ms (6 minutes) ago. For example, a non-empty index updated 300000 ms ago skips
		// the refresh and just restores the label and mode.
		if(mIndex.getLastUpdateDate() == null || mIndex.getItems().size() == 0 || (System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime()) >= 360000.0){
			// 第一次进来刷新一次
			mPullRefreshListView.forceRefreshing();
		}else{
			// display last update date
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			
			if(mIndex.hasMoreData()){
				mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}else{
				mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_Comment_DeleteAComment");
		mBroadCastReciver = new MyBroadcastReciver();
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it; older versions use the overload without that flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastReciver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastReciver,filter);
		}
	}
	
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(WCCommentListActivity.this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	private void doHttpPullDownToRefresh() {
		// loadDataFromNet reads this flag to choose the starting id.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet(){
		//参数
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("mid", moduleId);
		paramsUpload.putInt("obj", objectId);
		// A fromId of 0 asks for the first page; otherwise paging continues from the index's last
		// position.
		paramsUpload.putInt("fromId", mIndex.isForceRefreshFirstPage?0:mIndex.getFromId());
		
		if (mService != null) {
			mService.doConnServer("comment/indexApi", HttpConnectionUtils.Verb.POST, paramsUpload,
					new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		GlobalUtils.onResumeAndPageStart(this, "留言列表");
		
		// set current http connection service
		if (isInitial)
			setCurrentConnService();
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		GlobalUtils.onPauseAndPageEnd(this, "留言列表");
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver that onCreate registered.
		unregisterReceiver(mBroadCastReciver);
		
		// 卸载http connection service
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed create leaves the list unchanged.
		if(resultCode != RESULT_OK) {
			return;
		} else {
			switch (requestCode) {
			case Request_Code_Reply_Create:
				mPullRefreshListView.forceRefreshing();
				break;
			default:
				break;
			}
		}
	}
	
	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result means the request failed: mark the failure, update the tip and stop
			// the spinner; the list mode is left as it was.
			if(jsonStrResult == null){
				// set no data tip
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(WCCommentListActivity.this, jsonStrResult);
				// Data is parsed only when state is 0 and "data" is present; any other reply
				// leaves mIndex and its success flag untouched.
				if (jsonObj != null && !jsonObj.isNull("state") && (jsonObj.getInt("state") == 0) && !jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess = true;
					mIndex.parseList(jsonObj.getJSONObject("data"));
					mAdapter.notifyDataSetChanged();
					
					// display last update date
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				}
			} catch (JSONException e) {
				// A parse error counts as a network failure for the tip text.
				mIndex.isFromNetSuccess = false;
			}finally{
				// Runs after success, an unexpected state and a parse error alike, so the tip,
				// spinner and mode always match the index.
				refreshNoDataTip();
				
				mPullRefreshListView.onRefreshComplete();
				
				// set both mode
				if(mIndex.hasMoreData()){
					mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}else{
					mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}
	}
	
	public class MConnService implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			mConnService = null;
		}
	}
	
	class MDeleteCommentCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// The dialog is closed before parsing, whatever the outcome.
			if(pd != null)pd.dismiss();
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(WCCommentListActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state") && (jsonObj.getInt("state") == 0)) {
					// delete local object
					mIndex.deleteAComment(toDeleteCommentId);
					// refresh ui
					mAdapter.notifyDataSetChanged();
				} else if (jsonObj != null && (jsonObj.getInt("state") == 1001)) {
					if(jsonObj.isNull("data")){
						WCApplication.showToast("删除失败");
					}else{
						String msg = jsonObj.getString("data");						
						new AlertDialog.Builder(WCCommentListActivity.this)
						.setTitle("温馨提示")
						.setMessage(msg)
						.setNegativeButton("确定", null)
						.show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}finally{
				// Updates the tip so that deleting the last comment shows the empty-list message.
				refreshNoDataTip();
			}
		}
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("kBroadcast_Comment_DeleteAComment")){
				// A missing extra yields 0 from getInt, and that 0 is then sent as the id to
				// delete.
				toDeleteCommentId = intent.getExtras().getInt("toDeleteCommentId");
				doDeleteAComment(toDeleteCommentId);
			}
		}
	}
}

/*
 * Shows a paged, pull-to-refresh list of users blacklisted from a club or event, chosen by the
 * clubOrEvent and objectId extras and held in WCClubEventBlacklistIndex. Pulling down asks
 * "club/indexBlacklistApi" for the list from id 0, while pulling up or reaching the last row
 * continues from mIndex.getFromId(). MCallBack parses each reply into the index and refreshes the
 * adapter, the empty-list tip and the pull mode. Tapping a row opens an action sheet to open the
 * user's home page or to remove the user through "club/putToBlacklistApi".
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

import com.lanlaren.wisecity.adapter.ClubEventBlacklistAdapter;
import com.lanlaren.wisecity.model.item.WCClubEventBlacklistItem;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.parser.WCClubEventBlacklistIndex;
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

public class ClubEventBlacklistActivity extends FragmentActivity implements
		View.OnClickListener {
	public final String TAG = "ClubEventBlacklistActivity";
	
	/**
	 * True only between onCreate and the first onResume, so onResume binds the service just once.
	 */
	private boolean isInitial = false;
	
	private HttpConnectionService mService;
	private MConnService mConnService;
	private WCClubEventBlacklistIndex mIndex;
	private ClubEventBlacklistAdapter mAdapter;

	private PullToRefreshListView mPullRefreshListView;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;

	/**
	 * Blacklist entry id recorded when a removal is sent and removed from the index by
	 * MDeleteFromMyBlacklistCallBack; a second removal sent before the reply overwrites it.
	 */
	private int toDeleteFromMyBlacklist_Id;// 要删除的id
	
	private ProgressDialog pd;
	
	/**
	 * When set, finish also brings MainTabActivity forward, so closing this screen returns to the
	 * app's main tabs.
	 */
	private boolean fromNotificationClicked = false;

	/**
	 * The tip shows only for an empty list, and its text separates "no data" from a network
	 * failure using isFromNetSuccess.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip
						.setText(getResources().getString(R.string.listview_no_data_tip_text));
			} else {
				tvNoDataTip
						.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		
		// A forced refresh starts from id 0; paging continues from the index's own position.
		paramsUpload.putInt("fromId",
				mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		paramsUpload.putInt("coe", mIndex.clubOrEvent);
		paramsUpload.putInt("oid", mIndex.objectId);
		if(mService != null){
			mService.doConnServer("club/indexBlacklistApi", HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
		} else {
			// Without a bound service, this call only starts the bind and sends no request.
			setCurrentConnService();
		}
	}

	private void doDeleteFromMyBlacklist(int toDeleteUserId,
			int toDeleteBlacklistId) {
		// Any earlier progress dialog is dismissed first, so at most one stays on screen.
		if(pd != null){
			pd.dismiss();
		}

		pd = DialogUtils.getProgressDialogWithMessage(
				ClubEventBlacklistActivity.this, "移出中...");
		pd.setCancelable(false);
		pd.show();

		Bundle params = new Bundle();
		params.putInt("t", 2); // 2:移除
		params.putInt("uid", toDeleteUserId);
		params.putInt("coe", mIndex.clubOrEvent);
		params.putInt("oid", mIndex.objectId);
		if(mService != null){
			// The entry id is recorded only when the request is actually sent.
			toDeleteFromMyBlacklist_Id = toDeleteBlacklistId;
			mService.doConnServer("club/putToBlacklistApi", HttpConnectionUtils.Verb.POST, params, new MDeleteFromMyBlacklistCallBack());
		} else {
			// When unbound, the dialog is closed at once, the user is asked to retry and a bind is
			// started for the next attempt.
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.nav_title_title_text);
		titleView.setText("黑名单");

		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.clubevent_blacklist_pulltorefresh_listview);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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

		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row position is one ahead of the item index: position 1 maps to item
						// 0, and position 0 or any position past the end is ignored.
						int index = position - 1;
						if (mIndex.getItems() == null || index < 0
								|| index >= mIndex.getItems().size()) {
							return;
						}

						final WCClubEventBlacklistItem blacklistItem = mIndex
								.getItems().get(index);
						final WCUserItem userItem = blacklistItem.getUser();

						// The theme is switched before the sheet is built so the sheet picks up
						// the ActionSheetStyleIOS7 style.
						setTheme(R.style.ActionSheetStyleIOS7);
						ActionSheet
								.createBuilder(ClubEventBlacklistActivity.this, getSupportFragmentManager())
								.setCancelButtonTitle("取消")
								.setOtherButtonTitles("个人主页",
										"移出黑名单")
								.setCancelableOnTouchOutside(true)
								.setListener(new ActionSheet.ActionSheetListener() {
									@Override
									public void onDismiss(
											ActionSheet actionSheet,
											boolean isCancel) {
									}

									@Override
									public void onOtherButtonClick(
											ActionSheet actionSheet, int index) {
										// Indexes follow the order of setOtherButtonTitles: 0
										// opens the home page and 1 removes the user.
										switch (index) {
										case 0: // 个人主页
											Intent intent = new Intent(
													ClubEventBlacklistActivity.this,
													MyHomePageActivity.class);
											intent.putExtra("userId", userItem.getIdd());
											intent.putExtra("username", userItem.getUsername());
											ClubEventBlacklistActivity.this.startActivity(intent);
											break;
										case 1: // 移出黑名单
											doDeleteFromMyBlacklist(userItem.getIdd(), blacklistItem.getIdd());
											break;
										default:
											break;
										}
									}
								}).show();
					}
				});

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();
				}
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();

		// Need to use the Actual ListView when registering for Context Menu
		registerForContextMenu(actualListView);
		// The adapter reads mIndex.getItems(), and notifyDataSetChanged after each parse or
		// deletion makes the change visible.
		mAdapter= new ClubEventBlacklistAdapter(ClubEventBlacklistActivity.this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				this.finish();
				break;
			case R.id.nav_title_btn_right:
				mPullRefreshListView.forceRefreshing();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_clubevent_blacklist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		int clubOrEvent = 0;
		int objectId = 0;

		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				fromNotificationClicked = bundle.getBoolean(
						"fromNotificationClicked", false);
				clubOrEvent = bundle.getInt("clubOrEvent");
				objectId = bundle.getInt("objectId");
			}
		}

		mIndex = new WCClubEventBlacklistIndex(clubOrEvent, objectId);
		getAllWidgets();
		
		isInitial = true;
		// Cached data is shown without a request only when the index has items updated under 36000
		// ms ago (for example, 20 s ago); otherwise a refresh is forced.
		if (mIndex.getLastUpdateDate() != null
				&& mIndex.getItems().size() > 0
				&& System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 36000.0) {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			// BOTH allows pull-up paging only while the index reports more data; otherwise only
			// pull-down refresh is possible.
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			mPullRefreshListView.forceRefreshing();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(isInitial) {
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
		// The binding lasts until destroy, unlike ClubEditNoticeActivity, which releases it in
		// onStop.
		if (mConnService != null) {
			this.unbindService(mConnService);
			mConnService = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override
	public void finish() {
		if (fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(ClubEventBlacklistActivity.this, MainTabActivity.class);
			// CLEAR_TOP reuses an existing MainTabActivity in the task and closes the screens
			// above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
		}
		super.finish();
	}

	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null reply marks a network failure, so the tip shows the network error text and
			// the refresh spinner stops.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}

			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubEventBlacklistActivity.this, jsonStrResult);
				// Returning here still runs the finally block, so the spinner stops and the mode
				// is updated.
				if (jsonObj == null || jsonObj.isNull("state")) {
					return;
				}

				int state = jsonObj.getInt("state");
				if (state == 0 && !jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess = true;
					mIndex.parseList(jsonObj.getJSONObject("data"));
					mAdapter.notifyDataSetChanged();
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
							DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				}
			} catch (JSONException e) {
				// Any parse error marks the load as failed, so the tip shows the network error
				// text.
				mIndex.isFromNetSuccess = false;
			} finally {
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// The pull mode is recomputed after every reply, so pull-up turns off once the
				// index reports no more data.
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}

	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mConnService = null;
		}
	}

	private class MDeleteFromMyBlacklistCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if(pd != null){
				pd.dismiss();
			}

			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubEventBlacklistActivity.this, jsonStrResult);
				// Only state 0 removes the row locally; any other reply or a parse error keeps the
				// list as it is and asks for a retry.
				if(jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0){
					mIndex.deleteABlacklistUserItem(toDeleteFromMyBlacklist_Id);
					mAdapter.notifyDataSetChanged();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}

	}
}

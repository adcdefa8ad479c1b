/*
 * Shows the user's replies to comments in a pull-to-refresh list that is filled page by page
 * through a bound HTTP service. onCreate builds the shared index and the widgets, then either
 * shows data under a minute old or forces a refresh, and the first onResume binds the service.
 * Pulling down asks for the first page, while pulling up or reaching the last item asks from the
 * index's next id. MCallBack parses each response into the index that backs the adapter, then
 * updates the empty-list tip and the pull mode.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

import com.lanlaren.wisecity.adapter.WCCommentMyReplyAdapter;
import com.lanlaren.wisecity.model.item.WCCommentItem;
import com.lanlaren.wisecity.model.parser.WCCommentMyReplyIndex;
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

public class WCCommentMyReplyActivity extends Activity implements
		View.OnClickListener {

	private PullToRefreshListView mPullRefreshListView;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private WCCommentMyReplyAdapter mAdapter;
	/**
	 * Holds the list items, paging position, last update time and the isFromNetSuccess flag; the
	 * adapter is built over mIndex.getItems(), so parsed data appears after notifyDataSetChanged.
	 */
	private WCCommentMyReplyIndex mIndex;
	/**
	 * True only from onCreate until the first onResume, so the service is bound on the first
	 * resume of each creation and not on later resumes.
	 */
	private boolean isInitial = false;
	/**
	 * Read from the "fromNotificationClicked" extra, false when absent; finish uses it to decide
	 * whether to open MainTabActivity.
	 */
	private boolean fromNotificationClicked = false;

	/**
	 * The tip shows only when the list is empty; isFromNetSuccess picks the text, so an empty
	 * successful reply gives the no-data text and a failed one gives the network error text.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText(getResources().getString(
						R.string.listview_no_data_tip_text));
			} else {
				tvNoDataTip.setText(getResources().getString(
						R.string.network_error_no_data_tip_text));
			}
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	private HttpConnectionService mService;

	private MConnService mConnService;

	/**
	 * Binds at most once while mConnService is set; mService is filled in later by
	 * onServiceConnected, so a call made just after binding still sees null.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects the binder to be HttpConnectionService's MBinder.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding stays registered so onDestroy still unbinds it.
			mService = null;
		}

	}

	private void doHttpPullDownToRefresh() {
		// The flag stays on mIndex, where loadDataFromNet reads it to choose fromId.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		// A pull-down sends fromId 0; a pull-up sends mIndex.getFromId().
		paramsUpload
				.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 : mIndex
						.getFromId());
		// With no bound service this call only starts binding and sends no request.
		if (mService != null) {
			mService.doConnServer("comment/indexMyReplyApi",
					HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
		} else {// 重新建立连接，Service
			setCurrentConnService();
		}
	}

	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result counts as a failure: the tip and spinner are updated, but the pull
			// mode is left unchanged.
			if (jsonStrResult != null) {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(
							WCCommentMyReplyActivity.this, jsonStrResult);
					// Only state 0 with a non-null data object changes the list; any other state
					// still reaches the finally block with isFromNetSuccess unchanged.
					if (jsonObj != null && !jsonObj.isNull("state")
							&& jsonObj.getInt("state") == 0) {
						if (!jsonObj.isNull("data")) {
							mIndex.isFromNetSuccess = true;
							mIndex.parseList(jsonObj.getJSONObject("data"));
							mAdapter.notifyDataSetChanged();
							mPullRefreshListView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											DateUtil.getDateStr(mIndex
													.getLastUpdateDate()));
						}
					}
				} catch (JSONException e) {
					// A parse error marks the load as failed, so an empty list shows the network
					// error tip.
					mIndex.isFromNetSuccess = false;
				} finally {
					// Runs after success, a rejected state, or a JSON error alike, so the spinner
					// always stops for a non-null reply.
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					// BOTH allows pulling up only while the index reports more pages; otherwise
					// only pull-down stays enabled.
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH
							: PullToRefreshBase.Mode.PULL_FROM_START);
				}
			} else {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			}
		}

	}

	private void initialData() {
		mIndex = new WCCommentMyReplyIndex();
	}

	/**
	 * Must run after initialData, because the listeners and the adapter read mIndex.
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) this
				.findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvNavTitleText = (TextView) this
				.findViewById(R.id.nav_title_title_text);
		tvNavTitleText.setText("留言板");
		Button btnRight = (Button) this.findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		frameLayoutNoDataTip = (FrameLayout) this
				.findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) this
				.findViewById(R.id.listview_no_data_textview_tip);
		mPullRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.comment_my_reply_pulltorefresh_listview);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The label shows the previous update time while the new request runs.
						refreshView
								.getLoadingLayoutProxy()
								.setLastUpdatedLabel(
										DateUtil.getDateStr(mIndex
												.getLastUpdateDate()));
						doHttpPullDownToRefresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshView
								.getLoadingLayoutProxy()
								.setLastUpdatedLabel(
										DateUtil.getDateStr(mIndex
												.getLastUpdateDate()));
						doHttpPullUpToGetMore();
					}
				});

		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// the list's header view takes position 0
						position--;
						// Skips positions that fall outside the items, such as a header click,
						// which becomes -1 after the decrement.
						if (mIndex.getItems() != null && position >= 0
								&& position < mIndex.getItems().size()) {
							WCCommentItem item = mIndex.getItems()
									.get(position);
							// Module ids 1 to 7 and 10 open WCCommentListActivity with the module,
							// object and author ids; module 8 opens ForumDetailActivity with the
							// object id; any other id does nothing.
							switch (item.getModuleId()) {
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 10:
								Intent toWCommentListActivity = new Intent(
										WCCommentMyReplyActivity.this,
										WCCommentListActivity.class);
								toWCommentListActivity.putExtra("moduleId",
										item.getModuleId());
								toWCommentListActivity.putExtra("objectId",
										item.getObjectId());
								toWCommentListActivity.putExtra(
										"authorUserId", item.getAuthorId());
								WCCommentMyReplyActivity.this
										.startActivity(toWCommentListActivity);
								break;

							case 8:
								Intent forumActivity = new Intent(
										WCCommentMyReplyActivity.this,
										ForumDetailActivity.class);
								forumActivity.putExtra("mainForumItemIdd",
										item.getObjectId());
								WCCommentMyReplyActivity.this
										.startActivity(forumActivity);
								break;
							default:
								break;
							}
						}
					}
				});

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page automatically when the end of the list is reached and more
				// data remains.
				if (mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();
				}
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mAdapter = new WCCommentMyReplyAdapter(this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Taps that FastClickUtil judges too quick are ignored, which keeps a burst of taps from
		// running the action twice.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			// The right-hand title button starts a refresh the same way onCreate does.
			mPullRefreshListView.forceRefreshing();
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout is set
		// after.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_comment_my_reply);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bData = intent.getExtras();
			if (bData != null) {
				fromNotificationClicked = bData.getBoolean(
						"fromNotificationClicked", false);
			}
		}
		initialData();
		getAllWidgets();
		isInitial = true;
		// data younger than one minute is shown without an automatic refresh
		if (mIndex.getLastUpdateDate() != null
				&& mIndex.getItems().size() > 0
				&& ((System.currentTimeMillis() - mIndex.getLastUpdateDate()
						.getTime()) < 60000L)) {
			// Recent data is shown as it is, with the pull mode set the same way a finished load
			// sets it.
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH
					: PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			// For example, with no last update date or with an empty list, a refresh is always
			// forced.
			mPullRefreshListView.forceRefreshing();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "留言板");
		if (isInitial) {
			// setCurrentConnService does nothing if a binding already exists.
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "留言板");
	}

	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy, then clears the field so a repeated call cannot unbind
		// twice.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Routing back through finish means the notification case is handled for the back key as
		// well.
		finish();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void finish() {
		// When opened from a notification, MainTabActivity is started with FLAG_ACTIVITY_CLEAR_TOP
		// before this screen closes, so the user lands in the main tabs.
		if (fromNotificationClicked) {
			GLog.d("WCCommentMyReplyActivity", "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(WCCommentMyReplyActivity.this,
					MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}
}

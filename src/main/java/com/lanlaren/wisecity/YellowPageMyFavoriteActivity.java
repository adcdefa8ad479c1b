/*
 * Shows the user's favorite yellow-page entries in a pull-to-refresh list, loaded page by page
 * from "yellowPage/indexMyFavoriteApi" through a bound HttpConnectionService. onCreate builds the
 * index and widgets, then whetherReloadDataFromNet either shows the held state or forces a
 * refresh, and the first onResume starts the service binding. Pull gestures, reaching the last row
 * and the right title button all lead to loadDataFromNet, whose MCallBack parses the reply into
 * mIndex and resets the list mode. A broadcast removes an entry when its favorite is canceled
 * elsewhere, and mIndex is the state every step reads and updates.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.YellowPageMyFavoriteAdapter;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCYellowPageFavoriteItem;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.model.parser.WCYellowPageMyFavoriteIndex;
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

public class YellowPageMyFavoriteActivity extends Activity implements
		OnClickListener {

	/**
	 * Also serves as the "bind requested" marker: setCurrentConnService returns early while it is
	 * non-null, and it is cleared on disconnect or destroy so a later call binds again.
	 */
	private MConnService mConnService;
	/**
	 * Null until onServiceConnected runs; while it is null, loadDataFromNet sends no request.
	 */
	private HttpConnectionService mService;
	private final String TAG = "YellowPageMyFavoriteActivity";
	/**
	 * Holds the items, paging position, last update date and the success flag; the adapter is
	 * given the list from getItems() at construction.
	 */
	private WCYellowPageMyFavoriteIndex mIndex;
	private PullToRefreshListView mPullRefreshListView;
	private YellowPageMyFavoriteAdapter mAdapter;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	/**
	 * True only from onCreate until the first onResume, so the binding starts once per creation
	 * rather than on every resume.
	 */
	private boolean isInitial = false;
	private MyBroadcastReciver mBroadCastReciver;

	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		try {
			Intent noteServiceIntent = new Intent(this,
					HttpConnectionService.class);
			mConnService = new MConnService();
			bindService(noteServiceIntent, mConnService, BIND_AUTO_CREATE);
		} catch (Exception e) {

		}
	}

	/**
	 * Setting the flag makes loadDataFromNet send fromId 0, so the first page is fetched again.
	 */
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	/**
	 * Clearing the flag makes loadDataFromNet continue from mIndex.getFromId().
	 */
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	private void loadDataFromNet() {
		Bundle requestParams = new Bundle();
		// Example: with isForceRefreshFirstPage true, fromId is 0 whatever the index holds; with
		// it false, fromId is mIndex.getFromId().
		requestParams.putInt("fromId",
				(mIndex.isForceRefreshFirstPage == true) ? 0 : mIndex
						.getFromId());

		// Before the service is bound, no request is made; this only starts the binding.
		if (mService != null) {
			mService.doConnServer("yellowPage/indexMyFavoriteApi", HttpConnectionUtils.Verb.POST,
					requestParams, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/** 刷新界面上显示的数据 */
	private void refreshDataShown() {
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}

	/**
	 * Shows the tip when there are no items, choosing the no-data text after a successful load and
	 * the network-error text otherwise; the tip is hidden when items exist.
	 */
	private void refreshNoDataTip() {
		try {
			if (mIndex == null || mIndex.getItems() == null
					|| mIndex.getItems().size() == 0) {
				frameLayoutNoDataTip.setVisibility(View.VISIBLE);
				if (mIndex.isFromNetSuccess == true) {
					tvNoDataTip.setText(getResources().getString(
							R.string.listview_no_data_tip_text));
				} else {
					tvNoDataTip.setText(getResources().getString(
							R.string.network_error_no_data_tip_text));
				}
			} else {
				frameLayoutNoDataTip.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}

	private void whetherReloadDataFromNet() {
		// Without a logged-on user no request is made; only the label and the mode are set from
		// what mIndex already holds.
		if (WCUser.user().isLogon() == false) {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView
					.setMode((mIndex.hasMoreData() == true) ? PullToRefreshBase.Mode.BOTH
							: PullToRefreshBase.Mode.PULL_FROM_START);
			return;
		}

		// Held data is reused only if it is non-empty and younger than 1,800,000 ms (30 minutes).
		// Example: last updated 10 minutes ago gives 600,000 < 1,800,000, so nothing is fetched;
		// 40 minutes ago gives 2,400,000, so a refresh is forced.
		if (mIndex.getLastUpdateDate() != null && mIndex.getItems().size() > 0
				&& (System.currentTimeMillis() - mIndex.getLastUpdateDate()
				.getTime()) < (1000 * 60 * 30)) {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView
					.setMode((mIndex.hasMoreData() == true) ? PullToRefreshBase.Mode.BOTH
							: PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			mPullRefreshListView.forceRefreshing();
		}
	}

	private void initialData() {
		mIndex = new WCYellowPageMyFavoriteIndex();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 使用自定义标题栏
		setContentView(R.layout.activity_yellowpage_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		// initialData must run before getAllWidgets, which builds the adapter from
		// mIndex.getItems(), and getAllWidgets before whetherReloadDataFromNet, which uses
		// mPullRefreshListView.
		initialData();
		isInitial = true;
		getAllWidgets();
		whetherReloadDataFromNet();

		// Listens for canceled favorites while the activity exists; onDestroy unregisters this
		// receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kBroadcast_CancelFavoriteYellowPage");
		mBroadCastReciver = new MyBroadcastReciver();
		registerReceiver(mBroadCastReciver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();

		GlobalUtils.onPageEnd("电话我的收藏");
	}

	@Override
	public void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();
		GlobalUtils.onPageStart("电话我的收藏");

		if (isInitial == true) {
			this.setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	public void onDestroy() {
		GLog.d(TAG, "onDestroy()");

		unregisterReceiver(mBroadCastReciver);
		// Unbinds only when a bind was requested and not already cleared by a disconnect.
		if (mConnService != null) {
			this.unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	private void getAllWidgets() {
		// 获得顶部的导航条对象，并设置基本属性
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FastClickUtil.isFastDoubleClick()) {
					return;
				}
				finish();
			}
		});
		TextView tvTitleText = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitleText.setText("我收藏的常用电话");
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		// Both gestures first set the label from the index's last update date, then pull-down
		// reloads from the first page and pull-up fetches the next page.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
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
						// 列表头部占一个位置
						position -= 1;
						// The bounds check drops taps whose shifted position falls outside the
						// items, e.g. the header row, which becomes -1.
						if (mIndex.getItems() != null && position >= 0
								&& position < mIndex.getItems().size()) {
							WCYellowPageFavoriteItem yellowpageFavoriteItem = mIndex
									.getItems().get(position);
							WCYellowPageItem yellowpageItem = yellowpageFavoriteItem
									.getYellowPage();

							// Only an entry with status 1 opens the detail screen, which is told
							// it was opened from favorites and not from the user's own
							// publications; any other status shows a toast.
							if (yellowpageItem.getStatus() != 1) {
								WCApplication
										.showToast("不可点击\n如有疑问,请联系我们");
							} else {
								Intent intent = new Intent(
										YellowPageMyFavoriteActivity.this,
										YellowPageDetailActivity.class);
								intent.putExtra("yellowPageItem", yellowpageItem);
								intent.putExtra("fromFavorite", true);
								intent.putExtra("fromMyPublish", false);
								startActivity(intent);
							}
						}
					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Loads the next page automatically only while more data exists, so
						// reaching the end does not repeat requests.
						if (mIndex.hasMoreData() == true) {
							doHttpPullUpToGetMore();
						}
					}
				});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		mAdapter = new YellowPageMyFavoriteAdapter(
				YellowPageMyFavoriteActivity.this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.nav_title_btn_right:
				// Refreshes the list the same way as an expired cache does.
				mPullRefreshListView.forceRefreshing();
				break;
			default:
				break;
		}
	}

	/**
	 * Handles the server reply for both first-page and next-page loads; a null result marks the
	 * load as failed, updates the tip and ends the refresh.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {

			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(
							YellowPageMyFavoriteActivity.this, jsonStrResult);
					// Success requires "state" present and equal to 0 plus a "data" object.
					// Example: {"state":0,"data":{...}} is parsed, while {"state":1} only marks
					// failure and leaves the shown items as they are.
					if (jsonObj == null || jsonObj.isNull("state") ||
							(jsonObj.isNull("state") == false &&
									jsonObj.getInt("state") != 0)
							|| jsonObj.isNull("data")) {
						mIndex.isFromNetSuccess = false;
					} else {
						mIndex.isFromNetSuccess = true;
						jsonObj = jsonObj.getJSONObject("data");
						mIndex.parseList(jsonObj);	// 解析列表数据
					}
					refreshDataShown();	// 刷新界面显示
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
							DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				} catch (JSONException e) {
					mIndex.isFromNetSuccess = false;
				} finally {
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					mPullRefreshListView.setMode((mIndex.hasMoreData() == true) ?
							PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}
	}

	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The returned binder is cast to HttpConnectionService.MBinder to reach the service
			// for later requests.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing this lets the next setCurrentConnService call bind again.
			mConnService = null;
		}
	}

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"kBroadcast_CancelFavoriteYellowPage") == true) {
				// Missing extras give id 0; the entry is removed from the index and the list
				// redrawn without a server request.
				int toCancelFavoriteYellowPageItemIdd = intent.getIntExtra(
						"toCancelFavoriteYellowPageItemIdd", 0);
				mIndex.deleteAYellowPageFavoriteItem(toCancelFavoriteYellowPageItemIdd);
				refreshDataShown();
			}
		}

	}

}

/*
 * Shows one category's yellow-page entries as a pull-to-refresh list and fetches its pages from
 * the server through a bound HttpConnectionService. onCreate reads the category and title from the
 * intent extras, builds the WCYellowPageIndex, wires the widgets, registers a broadcast receiver
 * and decides whether to load. Each request goes from loadDataFromNet through doConnServer to
 * MCallBack, which parses the reply into mIndex and updates the list, the empty tip and the pull
 * mode. The adapter, the callback, the click listeners and the receiver all work on the same
 * mIndex, so initialData must run before getAllWidgets.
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

import com.lanlaren.wisecity.adapter.YellowPageHomeAdapter;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.model.parser.WCYellowPageIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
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

public class YellowPageListActivity extends Activity implements OnClickListener {
	private final String TAG = "YellowPageListActivity";
	private YellowPageHomeAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;

	private MConnService mConnService;
	private HttpConnectionService mService;
	/**
	 * Holds the list items, paging position, last update date and the success and first-page flags
	 * that the request and display code read.
	 */
	private WCYellowPageIndex mIndex;
	private MyBroadcastReciver mBroadCastReciver;

	private String title;
	private int categoryId;
	
	/**
	 * True only from onCreate until the first onResume, so that resume binds the service once per
	 * creation and not on every return to the screen.
	 */
	private boolean isInitial = false;

	// //////////////////////////////////////////////////////////////////////////begin
	// 网络请求
	class MCallBack extends HttpAcceptCallBack {
		/**
		 * A null result means no response arrived: the failure flag is set, the spinner stops and
		 * the items are left as they were.
		 */
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}

			try {
				// 从网络来成功
				JSONObject jsonObj = JSONUtils.isValidate(
						YellowPageListActivity.this, jsonStrResult);
				// A reply counts as a success only if it is a valid object with a non-null state
				// equal to 0 and a non-null data object; any other reply sets the failure flag and
				// keeps the current items.
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0
						&& !jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess = true;
					mIndex.parseList(jsonObj.getJSONObject("data"));
				} else {
					mIndex.isFromNetSuccess = false;
				}

				refreshDataShown();
				mPullRefreshListView
						.getLoadingLayoutProxy()
						.setLastUpdatedLabel(
								DateUtil.getDateStr(mIndex
										.getLastUpdateDate()));
			} catch (JSONException e) {
				// A parse error only sets the failure flag; the finally block still updates the
				// tip, stops the spinner and picks the mode.
				mIndex.isFromNetSuccess = false;
			} finally {
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// Pulling up is allowed only while the index reports more pages; otherwise only a
				// pull-down refresh is possible.
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH
						: Mode.PULL_FROM_START);
			}
		}
	}

	/**
	 * Returns early if a connection object already exists. Binding is asynchronous, so mService is
	 * filled in later by onServiceConnected.
	 */
	private void setCurrentConnService() {
		if (mConnService != null)
			return;
		Intent service = new Intent(YellowPageListActivity.this,
				HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			// mService is set only here; until this runs, loadDataFromNet cannot send a request.
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the connection object is cleared and mService keeps its value, so the next
			// setCurrentConnService call binds again.
			mConnService = null;
		}
	}
	// //////////////////////////////////////////////////////////////////////////end

	private void doHttpPullDownToRefresh() {
		// Read by loadDataFromNet to send page 0 instead of the index's current page.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	private void loadDataFromNet() {
		// 组装参数
		Bundle params = new Bundle();
		params.putInt("categoryId", mIndex.categoryId);
		params.putInt("areaId", 0/*商圈Id*/);
		
		// A pull-down sends page 0. A pull-up sends mIndex.getCurPage(), so if that returns 2,
		// curPage is 2.
		int curPage = 0;
		if (!mIndex.isForceRefreshFirstPage)
			curPage = mIndex.getCurPage();
		params.putInt("curPage", curPage);

		// If the service is not bound yet, no request is sent and binding is only started. A later
		// refresh is needed once the connection is made.
		if (mService != null) {
			mService.doConnServer("yellowPage/indexApi",
					HttpConnectionUtils.Verb.POST, params, new MCallBack());
		} else
			setCurrentConnService();
	}

	private void refreshDataShown() {
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}


	/**
	 * 设置是否显示当前listview为空的提示"没有数据"
	 */
	private void refreshNoDataTip() {
		// The tip appears only when there are no items. Its text depends on isFromNetSuccess: a
		// successful empty reply shows the no-data text, and a failed request shows the
		// network-error text.
		if (mIndex == null || mIndex.getItems() == null
				|| mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			
			if (mIndex.isFromNetSuccess)
				tvNoDataTip.setText(getResources().getString(
						R.string.listview_no_data_tip_text));
			else
				tvNoDataTip
						.setText(getResources()
								.getString(
										R.string.network_error_no_data_tip_text));
		} else
			frameLayoutNoDataTip.setVisibility(View.GONE);
	}

	/**
	 * 1000*60*30 is 1,800,000 ms. If the last update was 10 minutes ago and items exist, no
	 * request is made and only the label and mode are restored. If it was 40 minutes ago, or there
	 * is no date or no items, a refresh is forced.
	 */
	private void whetherReloadDataFromNet() {
		// 距离上次刷新一定时间（半个小时内）以后，再刷新
		if (mIndex.getLastUpdateDate() != null
				&& mIndex.getItems().size() > 0
				&& System.currentTimeMillis()
						- mIndex.getLastUpdateDate().getTime() < 1000 * 60 * 30) {
			mPullRefreshListView.getLoadingLayoutProxy()
					.setLastUpdatedLabel(
							DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView
					.setMode(mIndex.hasMoreData() ? Mode.BOTH
							: Mode.PULL_FROM_START);
		} else
			mPullRefreshListView.forceRefreshing();
	}

	private void initialData() {
		// Must run before getAllWidgets, which gives mIndex.getItems() to the adapter and installs
		// listeners that read mIndex.
		mIndex = new WCYellowPageIndex(categoryId);
	}

	private void getAllWidgets() {
		// common title
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText(title);
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		// The right title button forces a refresh through onClick.
		btnRight.setText("刷新");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		// no data tip
		frameLayoutNoDataTip = (FrameLayout) this
				.findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) this
				.findViewById(R.id.listview_no_data_textview_tip);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.yellowpage_list_pulltorefresh_listview);
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Shows the time of the previous load on the pull header before the new
						// request starts.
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
						// The list position is shifted down by one, so position 3 opens item 2 and
						// position 0 matches no item.
						int index = position - 1;
						if (mIndex.getItems() != null && index >= 0
								&& index < mIndex.getItems().size()) {
							WCYellowPageItem yellowPageItem = mIndex.getItems()
									.get(index);
							// Only items with status 1 open the detail screen, which gets the item
							// and both source flags set to false. Other items show a toast
							// instead.
							if (yellowPageItem.getStatus() == 1) {
								GlobalUtils.onEvent(
										YellowPageListActivity.this,
										"YPToDetail");

								Intent intent = new Intent(
										YellowPageListActivity.this,
										YellowPageDetailActivity.class);
								intent.putExtra("yellowPageItem", yellowPageItem);
								intent.putExtra("fromFavorite", false);
								intent.putExtra("fromMyPublish", false);
								startActivity(intent);
							} else {
								WCApplication.showToast("不可点击\n如有疑问,请联系我们");
							}
						}
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Loads the next page automatically when the last row scrolls into view,
						// but only while the index reports more data.
						if (mIndex.hasMoreData())
							doHttpPullUpToGetMore();
					}
				});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		mAdapter = new YellowPageHomeAdapter(YellowPageListActivity.this,
				mIndex.getItems(), false);
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Taps that FastClickUtil reports as a fast double click are ignored.
		if (FastClickUtil.isFastDoubleClick())
			return;

		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			this.mPullRefreshListView.forceRefreshing();
			break;
		}
	}

	// //////////////////////////////////////////////////////////////////////////begin
	// 底层
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");
		// The custom title feature has to be requested before setContentView, and its layout can
		// be set only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_yellowpage_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		// Defaults used when the activity is started without extras.
		categoryId = 0;
		title = "";
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null)
		{
			categoryId = bundle.getInt("categoryId");
			title = bundle.getString("title");
		}
		
		initialData();
		getAllWidgets();
		isInitial = true;
		
		// Create, update and delete broadcasts are all received while the activity exists, so the
		// list can change while it is in the background.
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_CreateYellowPageSuccess");
		filter.addAction("kBroadcast_UpdateYellowPageSuccess");
		filter.addAction("kBroadcast_DeleteYellowPageSuccess");
		mBroadCastReciver = new MyBroadcastReciver();
		registerReceiver(mBroadCastReciver, filter);

		// Runs after the widgets and mIndex exist, since it reads both.
		whetherReloadDataFromNet();
	}

	@Override
	public void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();
		GlobalUtils.onPageStart("电话列表页");
		// The service is bound only on the first resume after onCreate.
		if(isInitial)setCurrentConnService();
		isInitial = false;
	}
	@Override
	public void onPause() {
		super.onPause();
		GlobalUtils.onPageEnd("电话列表页");
	}
	@Override
	public void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		// Pairs with the registration in onCreate. Unbinding happens only while a connection
		// object exists, and clearing it stops a second unbind.
		unregisterReceiver(mBroadCastReciver);
		if(mConnService!=null){
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	// //////////////////////////////////////////////////////////////////////////end

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A created entry triggers a full reload. An updated entry is replaced in the index,
			// and a deleted entry is removed by id, without any network request.
			if (intent.getAction().equals(
					"kBroadcast_CreateYellowPageSuccess")) {
				mPullRefreshListView.forceRefreshing();
			} else if (intent.getAction()
					.equals("kBroadcast_UpdateYellowPageSuccess")) {
				WCYellowPageItem updatedYellowPage = (WCYellowPageItem) (intent
						.getSerializableExtra("updatedYellowPage"));
				mIndex.updateAYellowPageItem(updatedYellowPage);
				refreshDataShown();
			} else if (intent.getAction().equals(
					"kBroadcast_DeleteYellowPageSuccess")) {
				// If the extra is missing, 0 is used as the id to delete.
				int toDeleteYellowPageItemIdd = intent.getIntExtra(
						"toDeleteYellowPageItemIdd", 0);
				mIndex.deleteAYellowPageItem(toDeleteYellowPageItemIdd);
				refreshDataShown();
			}
		}

	}
}

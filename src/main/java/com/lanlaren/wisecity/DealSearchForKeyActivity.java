/*
 * Searches deals of one kind (dealKind) by keyword and shows the results in a pull-to-refresh
 * list. onCreate reads the keyword and kind from the launching intent, builds the search index,
 * wires the widgets and then starts a search. Each load posts to "deal/searchByKeyApi" through the
 * bound HttpConnectionService. If the service is not bound yet, the load only starts binding and
 * sends nothing. MCallBack parses the reply into mIndex, refreshes the adapter and the empty-list
 * tip, and switches the list's pull modes according to whether more pages remain.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.DealCarpoolHomeAdapter;
import com.lanlaren.wisecity.adapter.DealHomeAdapter;
import com.lanlaren.wisecity.adapter.DealHouseHomeAdapter;
import com.lanlaren.wisecity.adapter.DealJobHomeAdapter;
import com.lanlaren.wisecity.adapter.DealUsedGoodsHomeAdapter;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.parser.WCDealSearchWithKeywordIndex;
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

public class DealSearchForKeyActivity extends Activity implements
		View.OnClickListener {

	private final String TAG = "DealSearchForKeyActivity";

	/**
	 * Non-null once binding has been requested, so setCurrentConnService binds at most once until
	 * the connection is dropped or the activity is destroyed.
	 */
	private MConnService mConnService;
	/**
	 * Set only by MConnService.onServiceConnected; while it is null, loadDataFromNet cannot send a
	 * request.
	 */
	private HttpConnectionService mService;

	private EditText etTitle;

	private TextView tvNoDataTip;
	private FrameLayout frameLayoutNoDataTip;

	private PullToRefreshListView mPullRefreshListView;
	private DealHomeAdapter mAdapter;

	/**
	 * Holds the keyword, the page position, the loaded items and the success flag that the list,
	 * the adapter and the callback all read.
	 */
	private WCDealSearchWithKeywordIndex mIndex;

	private String keyword;
	private int dealKind;

	/**
	 * Set true at the end of onCreate so that only the first onResume after creation binds the
	 * service.
	 */
	private boolean isInitial = false;

	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent intentService = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(intentService, mConnService, Context.BIND_AUTO_CREATE);
	}

	private void doHttpPullDownToRefresh() {
		// A pull-down restarts from the first page; loadDataFromNet then sends curPage 0 instead
		// of the stored page.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	private void loadDataFromNet() {
		Bundle aParams = new Bundle();

		aParams.putInt("dealKind", dealKind);
		aParams.putString("key", mIndex.keywordForSearch);
		// For example, a forced refresh sends 0 whatever getCurPage() returns, while a pull-up
		// sends getCurPage().
		aParams.putInt("curPage",
				mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());

		if (mService != null) {
			mService.doConnServer("deal/searchByKeyApi",
					HttpConnectionUtils.Verb.POST, aParams, new MCallBack());
		} else {
			// No request is queued here; the caller must trigger another load after
			// onServiceConnected sets mService.
			setCurrentConnService();
		}
	}

	private void refreshDataShown() {

		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}

	/**
	 * The tip is shown only when there are no items, and its text depends on whether the last
	 * reply was a valid, successful response.
	 */
	private void refreshNoDataTip() {
		if (mIndex == null || mIndex.getItems() == null
				|| mIndex.getItems().size() == 0) {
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

	private void whetherReloadDataFromNet() {

		// A blank entry such as "   " trims to length 0, so the toast is shown and the current
		// results are left as they are.
		if (etTitle.getText().toString().trim().length() <= 0) {
			WCApplication.showToast("请输入关键词");
			return;
		}

		this.keyword = etTitle.getText().toString().trim();
		// Resets the index to the new keyword before refreshing, so results from the previous
		// keyword are not paged on from.
		mIndex.resetWithKeywordForSearch(keyword);
		// Puts the list into its refreshing state, which is meant to drive the pull-down handler
		// and reload page 0.
		mPullRefreshListView.forceRefreshing();

	}

	private void initialData() {
		mIndex = new WCDealSearchWithKeywordIndex(dealKind, keyword);
	}

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_search_for_key_imagebtn_back);
		btnBack.setOnClickListener(this);

		Button btnRight = (Button) findViewById(R.id.nav_title_search_for_key_btn_right);
		btnRight.setOnClickListener(this);

		etTitle = (EditText) findViewById(R.id.nav_title_search_for_key_et_keyword);
		etTitle.setHint("请输入关键词");
		// Prefills the box with the keyword passed in the intent, so the automatic search in
		// onCreate uses it.
		etTitle.setText(keyword);

		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.deal_search_for_key_pulltorefresh_listview);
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
							int pos, long id) {

						// the list view places a header row before the data
						int dataPos = pos - 1;
						// For example, tapping row 1 opens item 0; out-of-range taps, including
						// the header, do nothing.
						if (mIndex.getItems() != null
								&& dataPos >= 0
								&& dataPos < mIndex.getItems().size()) {
							WCDealItem item = mIndex.getItems().get(dataPos);
							// Only these six status values open the detail screen; any other
							// status shows a toast instead.
							if (item.getStatus() == 1 || item.getStatus() == 2
									|| item.getStatus() == 3
									|| item.getStatus() == 101
									|| item.getStatus() == 102
									|| item.getStatus() == 103) {
								// Logs a kind-specific analytics event; kinds other than 1, 2, 3
								// and 5 log nothing but still open the detail screen.
								switch (dealKind) {
								case 1:
									GlobalUtils.onEvent(
											DealSearchForKeyActivity.this,
											"UGToDetail");
									break;
								case 2:
									GlobalUtils.onEvent(
											DealSearchForKeyActivity.this,
											"HouseToDetail");
									break;
								case 3:
									GlobalUtils.onEvent(
											DealSearchForKeyActivity.this,
											"JobToDetail");
									break;
								case 5:
									GlobalUtils.onEvent(
											DealSearchForKeyActivity.this,
											"CarToDetail");
									break;
								default:
									break;
								}
								Intent intent = new Intent(
										DealSearchForKeyActivity.this,
										DealDetailActivity.class);
								intent.putExtra("dealItem", item);
								intent.putExtra("dealKind", dealKind);
								intent.putExtra("fromFavorite", false);
								intent.putExtra("fromMyPublish", false);
								startActivity(intent);
							} else {
								WCApplication.showToast("不可点击\n如有疑问,请联系我们");
								return;
							}
						}

					}
				});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Reaching the end of the list loads the next page only while the index reports
				// more data, which gives automatic paging without a pull.
				if (mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();
				}
			}
		});

		ListView aListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(aListView);

		// The row layout depends on the deal kind; each adapter is given mIndex.getItems(), and
		// only kinds 1, 2, 3 and 5 get one.
		switch (dealKind) {
		case 1:
			mAdapter = new DealUsedGoodsHomeAdapter(this, mIndex.getItems(),
					false);
			break;

		case 2:
			mAdapter = new DealHouseHomeAdapter(this, mIndex.getItems(), false);
			break;

		case 3:
			mAdapter = new DealJobHomeAdapter(this, mIndex.getItems(), false);
			break;

		case 5:
			mAdapter = new DealCarpoolHomeAdapter(this, mIndex.getItems(),
					false);
			break;

		default:
			break;
		}
		aListView.setAdapter(mAdapter);

	}

	@Override
	public void onClick(View view) {

		// Ignores a click when FastClickUtil reports a rapid repeat, so a double tap cannot start
		// two searches.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (view.getId()) {
			case R.id.nav_title_search_for_key_imagebtn_back:
				finish();
				break;
			case R.id.nav_title_search_for_key_btn_right:
				whetherReloadDataFromNet();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_deal_search_for_key);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_search_for_key);

		// Defaults to an empty keyword when the intent has no extras; dealKind then stays 0.
		this.keyword = "";

		Bundle aBundle = getIntent().getExtras();
		if (aBundle != null) {
			keyword = aBundle.getString("keyword");
			dealKind = aBundle.getInt("dealKind");
		}

		// The index must exist before getAllWidgets, because the adapter and the listeners read
		// mIndex.
		initialData();
		getAllWidgets();
		isInitial = true;
		// This runs before onResume binds the service, so the first load usually only starts
		// binding.
		whetherReloadDataFromNet();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		GLog.d(TAG, "onDestroy()");

		// Unbinds only when a connection object is held, and clears it so it is not unbound twice.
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

	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String aData) {
			// A null reply is treated as a network failure; the pull mode is left unchanged on
			// this path.
			if (aData == null) {
				mIndex.isFromNetSuccess = false;

				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try {
				JSONObject aJSONRoot = JSONUtils.isValidate(
						DealSearchForKeyActivity.this, aData);
				if (aJSONRoot == null) {
					mIndex.isFromNetSuccess = false;
				} else {
					// The reply counts as successful only when "state" is present and equals 0 and
					// "data" is present; every other case clears isFromNetSuccess.
					if ((!aJSONRoot.isNull("state"))
							&& (aJSONRoot.getInt("state") == 0)) {
						if (!aJSONRoot.isNull("data")) {
							mIndex.isFromNetSuccess = true;
							JSONObject aJSonData = aJSONRoot
									.getJSONObject("data");
							mIndex.parseList(aJSonData);
						} else {
							mIndex.isFromNetSuccess = false;
						}
					} else {
						mIndex.isFromNetSuccess = false;
					}
				}
				refreshDataShown();

				mPullRefreshListView
						.getLoadingLayoutProxy()
						.setLastUpdatedLabel(
								DateUtil.getDateStr(mIndex
										.getLastUpdateDate()));

			} catch (JSONException e) {
				mIndex.isFromNetSuccess = false;
			} finally {
				// Runs for both parsed and malformed replies, so the refreshing spinner always
				// stops.
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// BOTH allows a pull-up to fetch more pages only while more data exists; otherwise
				// only pull-down remains.
				mPullRefreshListView
						.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH
								: PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}

	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast expects the binder that HttpConnectionService returns from binding.
			HttpConnectionService.MBinder aBinder = (HttpConnectionService.MBinder) service;
			DealSearchForKeyActivity.this.mService = aBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing this lets a later setCurrentConnService bind again.
			DealSearchForKeyActivity.this.mConnService = null;
		}
	}
}

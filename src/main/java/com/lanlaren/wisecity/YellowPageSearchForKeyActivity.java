/*
 * Searches yellow-page entries by keyword and shows the results in a pull-to-refresh list.
 * onCreate takes the keyword from the launching intent, builds the search index, wires the widgets
 * and starts the first search, and the search button repeats that with the edited text. Each
 * request goes through the bound HttpConnectionService, and MCallBack parses the reply into the
 * shared index that the list adapter reads from. Pulling down asks for page 0, while pulling up or
 * reaching the last row asks for the index's current page. After a parsed reply, the list allows
 * pull-up only while the index reports more data.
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

import com.lanlaren.wisecity.adapter.YellowPageHomeAdapter;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.model.parser.WCYellowPageSearchWithKeywordIndex;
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

public class YellowPageSearchForKeyActivity extends Activity implements View.OnClickListener {

	private final String TAG = "YellowPageSearchForKeyActivity";

	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private EditText etTitle;
	/**
	 * Shared by the request, the reply callback and the list: it holds the search keyword, paging
	 * state, result items and whether the last reply succeeded.
	 */
	private WCYellowPageSearchWithKeywordIndex mIndex;
	private String keyword;
	private PullToRefreshListView mPullRefreshListView;
	private YellowPageHomeAdapter mAdapter;
	private MConnService mConnService;
	private HttpConnectionService mService;
	/**
	 * True only between onCreate and the first onResume, so onResume binds the service once at
	 * start-up rather than on every return to this screen.
	 */
	private boolean isInitial = false;

	/**
	 * Binds at most once per connection object. mService is filled later, in
	 * MConnService.onServiceConnected, so it cannot be used right after this returns.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The flag picks the page that loadDataFromNet sends: true requests page 0, and false requests
	 * the index's current page.
	 */
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	/**
	 * Sends a POST with the keyword, area 0 and a page number, for example page 0 on pull-down or
	 * getCurPage() on pull-up. While the service is not bound, this call only starts binding and
	 * sends nothing; MCallBack handles any reply.
	 */
	private void loadDataFromNet() {
		Bundle params = new Bundle();
		params.putString("key", mIndex.keywordForSearch);
		params.putInt("areaId", 0);
		params.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());
		if (mService != null) {
			mService.doConnServer("yellowPage/searchByKeyApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}

	private void refreshDataShown() {
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}

	/**
	 * Shows the empty-list tip whenever the index holds no items. An empty successful result gets
	 * the no-data text, and a failed reply gets the network-error text.
	 */
	private void refreshNoDataTip() {
		if (mIndex == null || mIndex.getItems() == null || mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
			} else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	/**
	 * A blank or whitespace-only box only shows a prompt toast and keeps the old results.
	 * Otherwise the trimmed text resets the index to a new search, and forceRefreshing starts the
	 * list's refresh.
	 */
	private void whetherReloadDataFromNet() {
		if (etTitle.getText().toString().trim().length() <= 0) {
			// 提示用户输入店铺名称
			WCApplication.showToast("请输入店铺名称");
		} else {
			keyword = etTitle.getText().toString().trim();
			// 获取输入框的关键字
			mIndex.resetWithKeywordForSearch(keyword);
			mPullRefreshListView.forceRefreshing();
		}
	}

	/**
	 * keyword must already be read from the intent, and this must run before getAllWidgets, which
	 * reads mIndex when building the adapter.
	 */
	private void initialData() {
		mIndex = new WCYellowPageSearchWithKeywordIndex(keyword);
	}

	private void getAllWidgets() {
		// nav_title
		// 返回按钮
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_search_for_key_imagebtn_back);
		btnBack.setOnClickListener(this);
		// 搜索按钮
		Button btnRight = (Button) findViewById(R.id.nav_title_search_for_key_btn_right);
		btnRight.setOnClickListener(this);
		// 输入框
		etTitle = (EditText) findViewById(R.id.nav_title_search_for_key_et_keyword);
		etTitle.setHint("请输入关键词");
		// Puts the passed-in keyword in the box, so the first search reads the same text.
		etTitle.setText(keyword);

		// main content
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.yellowpage_list_pulltorefresh_listview);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label shows the index's last update time, so pulls show when results were
				// last loaded.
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
				// List positions run one higher than item indexes, so position 1 is item 0.
				// Out-of-range positions, such as 0, are ignored.
				int index = position - 1;
				if (mIndex.getItems() == null || index < 0 || index >= mIndex.getItems().size()) {
					return;
				}
				WCYellowPageItem yellowPageItem = mIndex.getItems().get(index);
				// Only entries with status 1 open the detail screen; any other status only shows a
				// toast.
				if (yellowPageItem.getStatus() != 1) {
					WCApplication.showToast("不可点击\n如有疑问,请联系我们");
				} else {
					GlobalUtils.onEvent(YellowPageSearchForKeyActivity.this, "YPToDetail");
					Intent intent = new Intent(YellowPageSearchForKeyActivity.this, YellowPageDetailActivity.class);
					intent.putExtra("yellowPageItem", yellowPageItem);
					intent.putExtra("fromFavorite", false);
					intent.putExtra("fromMyPublish", false);
					startActivity(intent);
				}
			}
		});

		// Reaching the bottom loads the next page without a pull, but only while the index says
		// more data exists.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();
				}
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mAdapter = new YellowPageHomeAdapter(this, mIndex.getItems(), false);
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Ignores a tap that FastClickUtil treats as coming too soon after the previous one.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_search_for_key_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_search_for_key_btn_right:
			whetherReloadDataFromNet();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");
		// Request a custom title for this Activity.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Inflate the layout to give this Activity some content.
		setContentView(R.layout.activity_yellowpage_list);
		// Set custom title for this Activity.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_search_for_key);

		// Starts empty so a missing extras bundle still leaves a string; a bundle without the key
		// sets it to null.
		keyword = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			keyword = bundle.getString("keyword");
		}

		initialData();
		getAllWidgets();
		isInitial = true;

		// Runs the first search at once; with an empty keyword it only shows the prompt toast.
		whetherReloadDataFromNet();
	}

	@Override
	public void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();
		GlobalUtils.onPageStart("电话列表页");
		if (isInitial) {
			setCurrentConnService();
		}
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
		// Unbinds only when a connection exists, and clearing it lets a later bind start fresh.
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

	// Callback
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result counts as a network failure: the tip shows the error text and the
			// spinner stops, and the list mode stays as it was.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(YellowPageSearchForKeyActivity.this, jsonStrResult);
					// The reply fails unless it validates, has a state of exactly 0 and carries a
					// data object. A failed reply leaves the items already parsed untouched.
					if (jsonObj == null || jsonObj.isNull("state") || jsonObj.getInt("state") != 0 || jsonObj.isNull("data")) {
						mIndex.isFromNetSuccess = false;
					} else {
						mIndex.isFromNetSuccess = true;
						mIndex.parseList(jsonObj.getJSONObject("data"));
					}
					refreshDataShown();
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				} catch (JSONException e) {
					mIndex.isFromNetSuccess = false;
				} finally {
					// Runs on success and on JSONException alike, so the spinner always stops
					// here. The mode becomes BOTH while more pages exist and pull-down only
					// otherwise, which turns off pull-up at the end.
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}
	}

	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the binder comes from the in-process HttpConnectionService bound in
			// setCurrentConnService.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets setCurrentConnService bind again on the next request;
			// mService itself stays set.
			mConnService = null;
		}

	}
}

/*
 * Lists the current user's welfare entries of one kind, 1 or 2, in a pull-to-refresh list loaded
 * page by page from "welfareReserve/indexMyApi" through a bound HttpConnectionService. A pull-down
 * or the title bar's right button refreshes from fromId 0, and reaching the last row loads the
 * next page after the last id. ListCallback parses each answer into WelfareMyList, notifies
 * WelfareMyAdapter, and updates the empty view and the list mode. Tapping a row opens
 * WelfareDetailActivity with that entry's welfareId. onResume and onPause report page start and
 * end under a name chosen by kind.
 */
package com.lanlaren.wisecity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequestType;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import listadapter.WelfareMyAdapter;
import listmodel.WelfareMyItem;
import listmodel.WelfareMyList;
import util.AppState;
import util.ClickFilter;
import util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareMyActivity extends Activity implements OnClickListener {

	public final String TAG = WelfareMyActivity.class.getSimpleName();

	/**
	 * Only 1 and 2 set a title and a page name; any other value leaves the title text as it is and
	 * skips page tracking. The empty text treats every value other than 1 like 2.
	 */
	private int kind;

	WelfareMyList listData;

	private FrameLayout emptyLayout;
	private TextView emptyText;
	private PullToRefreshListView listView;
	private WelfareMyAdapter adapter;

	// ! service
	private HttpConnectionService service;
	private ServiceConn connection;
	private boolean needBind = false;

	public class ServiceConn implements ServiceConnection {

		/**
		 * Stores the service taken from the binder; requests sent before this callback go out only
		 * as a binding attempt.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			HttpConnectionService.HttpServiceBinder binder = (HttpConnectionService.HttpServiceBinder) iBinder;

			service = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding stays registered, so onDestroy still calls unbindService.
			service = null;
		}

	}

	// ! init
	private void initData() {
		// Must run before initViews, because the adapter is built over listData.getItems().
		listData = new WelfareMyList(kind);
	}

	/**
	 * The annotation covers the API 9 call, and the runtime check skips it on older devices.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initOverScroll() { // api level 9 支持 overscroll
		// OVER_SCROLL_NEVER turns off the overscroll glow on the list.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	private void initViews() {
		// ! nav title
		RelativeLayout nav_title_rl = (RelativeLayout) findViewById(R.id.nav_title_rl);
		nav_title_rl.setBackgroundResource(R.color.theme_map_color);

		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setImageResource(R.drawable.btn_back);

		btnBack.setOnClickListener(this);

		TextView navTitleText = (TextView) findViewById(R.id.nav_title_title_text);

		// The right title button reuses the pull-to-refresh path through setRefreshing in onClick.
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setText("刷新");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		
		// The kind picks the title: 1 is the zero-price flash sale and 2 is the group buy.
		switch (kind) {
		case 1:
			navTitleText.setText("我的0元抢购");
			break;
		case 2:
			navTitleText.setText("我的火爆团购");
			break;
		default:
			break;
		}



		// ! list empty view
		emptyLayout = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		emptyText = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		// ! listview
		listView = (PullToRefreshListView) findViewById(R.id.welfare_my_pulltorefresh_listview);

		initOverScroll();

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0) {
					
					// the pull-to-refresh header takes the first position
					int realIndex = position - 1;
					
					// For example, tapping the first data row gives position 1 and so item 0.
					WelfareMyItem item = (WelfareMyItem) adapter.getItem(realIndex);

					Intent intent = new Intent();
					intent.setClass(WelfareMyActivity.this, WelfareDetailActivity.class);

					Bundle bundle = new Bundle();
					bundle.putInt("welfareId", item.getWelfareId());

					intent.putExtras(bundle);

					startActivity(intent);
				}
			}
		});

		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				loadMore();
			}
		});

		ListView actualListView = listView.getRefreshableView();
		registerForContextMenu(actualListView);
		adapter = new WelfareMyAdapter(this, listData.getItems());
		actualListView.setAdapter(adapter);

	}

	// ! get data
	final void refresh() {
		// requestList reads this flag to pick the fromId it sends.
		listData.refresh = true;
		requestList();
	}

	final void loadMore() {
		listData.refresh = false;
		requestList();
	}

	private void requestList() {
		Bundle bundle = new Bundle();
		
		bundle.putInt("kind", kind);
		
		// A refresh sends 0; a load-more sends getLastId() so the server returns the entries after
		// it.
		bundle.putInt("fromId", listData.refresh ? 0 : listData.getLastId());

		// Without a bound service this only starts binding and sends no request.
		if (service != null) {
			service.request("welfareReserve/indexMyApi", HttpRequestType.HttpMethod.POST,
					bundle, new ListCallback());
		} else {
			bindHttpService();
		}
	}

	class ListCallback extends ResponseCallback {

		@Override
		public void onResponse(String response) {
			// A null response counts as a network error and leaves loaded false.
			if (response == null) {
				// ! network error

				listData.loaded = false;
				updateEmptyView();
				listView.onRefreshComplete();

			} else {
				try {
					JSONObject jo = ResponseParser.parse(WelfareMyActivity.this, response);

					if (jo != null) {
						// Success needs state 0 and a non-null data object; other answers leave
						// the list as it was.
						if (!jo.isNull("state") && jo.getInt("state") == 0) {
							if (!jo.isNull("data")) {
								// ! success
								listData.loaded = true;
								
								listData.parse(jo.getJSONObject("data"));

								adapter.notifyDataSetChanged();

								listView.getLoadingLayoutProxy().setLastUpdatedLabel(
										DateUtils.formatUpdateLabel(listData.getUpdateTime()));
							}
						}
					}

				} catch (JSONException e) {
					listData.loaded = false;
				} finally {
					// Runs after success, a non-zero state, or a JSON error. BOTH keeps pulling
					// from the end enabled only while hasMore() is true.
					updateEmptyView();
					listView.onRefreshComplete();
					listView.setMode(listData.hasMore() ? Mode.BOTH : Mode.PULL_FROM_START);
				}
			}

		}
	}

	/**
	 * Binds at most once; a set connection marks a binding already made.
	 */
	private void bindHttpService() {
		if (connection != null) {
			return;
		}
		Intent intent = new Intent(WelfareMyActivity.this, HttpConnectionService.class);

		connection = new ServiceConn();

		bindService(intent, connection, Service.BIND_AUTO_CREATE);

	}

	private void updateEmptyView() {
		if (listData.getItems().size() == 0) {

			emptyLayout.setVisibility(View.VISIBLE);

			if (this.listData.loaded) {
				// The "no entries yet" text names the flash sale for kind 1 and the group buy
				// otherwise.
				emptyText.setText(kind == 1 ? "您还没有参加过抢购"
						: "您还没有参加过团购");

			} else {
				emptyText.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {

			emptyLayout.setVisibility(View.GONE);
		}

	}

	// ! activity life cycle
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// These page names must match the ones onPause sends, so each start is paired with an end.
		switch (kind) {
		case 1:
			AppState.onPageStart(this, "0元抢购");
			break;
		case 2:
			AppState.onPageStart(this, "火爆团购");
			break;
			default:
				break;
		}
		

		if (needBind) {
			bindHttpService();
		}

		needBind = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		switch (kind) {
		case 1:
			AppState.onPageEnd(this, "0元抢购");
			break;
		case 2:
			AppState.onPageEnd(this, "火爆团购");
			break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Unbinds only when this activity holds a binding, then clears the field.
		if (connection != null) {
			unbindService(connection);
			connection = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and its layout is set
		// after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_welfare_my);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Defaults to 1 when the extra is missing. If there are no extras at all, kind stays
			// 0.
			kind = extras.getInt("welfareKind", 1);
		}

		// initData must run first because initViews hands listData's items to the adapter.
		initData();
		initViews();

		// Lets the first onResume bind the service.
		needBind = true;

		// reuse data loaded less than 12 minutes ago
		if (listData.getUpdateTime() != null && listData.getItems().size() > 0
				&& (System.currentTimeMillis() - listData.getUpdateTime().getTime()) < 720000.0) {
			// ! delay
			listView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtils.formatUpdateLabel(listData.getUpdateTime()));
			// 720000 ms in the check above is 12 × 60 000 ms, so data under 12 minutes old is
			// shown without a request. Because initData has just built a new list, this branch
			// depends on what a new WelfareMyList already holds.
			listView.setMode(listData.hasMore() ? Mode.BOTH : Mode.PULL_FROM_START);

		} else {
			// Otherwise the header opens and the refresh listener requests the first page.
			listView.setRefreshing();
		}
	}

	@Override
	public void onClick(View v) {
		// Repeated fast clicks are dropped, so the refresh button cannot stack requests.
		if (!ClickFilter.isFastClick()) {
			switch (v.getId()) {

			case R.id.nav_title_imagebtn_back:

				finish();

				break;
			case R.id.nav_title_btn_right:
				listView.setRefreshing();
				break;
			default:
				break;
			}
		}
	}

}

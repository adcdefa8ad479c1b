/*
 * Shows the users who bought one welfare item, fetched page by page from
 * welfareReserve/indexUsersApi through the bound HTTP service. pullDownRefresh asks from id 0 and
 * loadMore asks from the last loaded id. UsersCallback lets userList parse each page, and the
 * adapter, which shares userList's users list, then redraws. After every non-null response the
 * empty view and the list's pull mode are updated: both directions while userList.hasMore(),
 * otherwise pull from start only. The service is bound in the first onResume, so a request made
 * before the connection completes only starts the bind.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequest.HttpMethod;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

import adapter.PurchasedUsersAdapter;
import listdata.PurchasedUserList;
import utils.ClickFilter;
import utils.DateUtils;

public class WelfarePurchasedUsersActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Read from the "welfareId" extra; it stays 0 when the intent has no extras.
	 */
	private int welfareId;
	private PullToRefreshListView listView;
	private PurchasedUsersAdapter adapter;
	/**
	 * Holds the users and the paging state. The adapter is built on its getUsers list, so
	 * initUserList must run before initViews.
	 */
	PurchasedUserList userList;

	private FrameLayout emptyLayout;
	private TextView emptyText;

	private HttpConnectionService connectionService;
	private UsersServiceConnection serviceConnection;

	/**
	 * Set in onCreate and cleared in onResume, so only the first resume binds the service.
	 */
	private boolean needRefresh = false;

	/**
	 * With no users, the loaded flag picks the tip: the no-data text after a good response, the
	 * network-error text otherwise.
	 */
	private void updateEmptyView() {
		if (userList.getUsers().size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);

			if (userList.loaded) {
				emptyText.setText(getResources().getString(
						R.string.listview_no_data_tip_text));
			} else {
				emptyText.setText(getResources().getString(
						R.string.network_error_no_data_tip_text));
			}
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	private void bindHttpService() {
		if (serviceConnection != null) {
			return;
		}
		Intent intent = new Intent(this, HttpConnectionService.class);
		serviceConnection = new UsersServiceConnection();
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public class UsersServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.HttpServiceBinder binder = (HttpConnectionService.HttpServiceBinder) service;
			connectionService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnection = null;
		}
	}

	/**
	 * The refreshing flag must be set before requestUsers, which reads it to pick fromId.
	 */
	final void pullDownRefresh() {
		userList.refreshing = true;
		requestUsers();
	}

	final void loadMore() {
		userList.refreshing = false;
		requestUsers();
	}

	private void requestUsers() {
		Bundle parms = new Bundle();
		parms.putInt("welfareId", welfareId);
		// A pull-down sends fromId 0 to restart the list; a load-more sends getLastId to continue
		// after the last row.
		parms.putInt("fromId",
				userList.refreshing ? 0 : userList.getLastId());

		if (connectionService != null) {
			connectionService.request("welfareReserve/indexUsersApi",
					HttpMethod.POST, parms, new UsersCallback());
		} else {
			bindHttpService();
		}
	}

	class UsersCallback extends ResponseCallback {

		@Override
		public void onResponse(String responseContent) {
			// A null response marks the list not loaded, so an empty list shows the network-error
			// tip. This branch returns before the pull mode is updated.
			if (responseContent == null) {
				userList.loaded = false;

				updateEmptyView();
				listView.k();
				return;
			}
			try {
				JSONObject jsonObject = ResponseParser.parse(
						WelfarePurchasedUsersActivity.this, responseContent);

				// A missing state returns at once, but the finally block below still redraws the
				// empty view and mode.
				if (jsonObject == null || jsonObject.isNull("state")) {
					return;
				} else if (jsonObject.getInt("state") == 0) {
					// Only state 0 with data marks the list loaded and parses the page; other
					// states change nothing beyond the finally block.
					if (!jsonObject.isNull("data")) {

						userList.loaded = true;
						JSONObject dataJsonObject = jsonObject
								.getJSONObject("data");
						userList.parseData(dataJsonObject);
						adapter.notifyDataSetChanged();
						listView.getLoadingLayoutProxy().setLastUpdatedLabel(
								DateUtils.formatDateTime(userList
										.getLastUpdateDate()));
					}
				}
			} catch (JSONException exception) {
				// A parse error marks the list not loaded, so an empty list shows the
				// network-error tip.
				userList.loaded = false;
			} finally {
				updateEmptyView();
				listView.k();
				// 刷新LoadMore的状态
				listView.setMode(userList.hasMore() ? PullToRefreshBase.Mode.BOTH
						: PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}

	private void initUserList() {
		userList = new PurchasedUserList(welfareId);
	}

	private void initViews() {

		// title
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.nav_title_rl);
		titleLayout.setBackgroundResource(R.color.theme_map_color);

		ImageButton backButton = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		backButton.setOnClickListener(this);

		TextView titleText = (TextView) findViewById(R.id.nav_title_title_text);
		titleText.setText("购买名单");

		// 空列表
		emptyLayout = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		emptyText = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		listView = (PullToRefreshListView) findViewById(R.id.welfare_purchased_users_pulltorefresh_listview);
		listView.setOnRefreshListener(new UsersRefreshListener(this));

		listView.setOnItemClickListener(new UsersItemClickListener(this));
		listView.setOnLastItemVisibleListener(new UsersLoadMoreListener(this));

		ListView list = (ListView) listView.getRefreshableView();
		registerForContextMenu(list);

		adapter = new PurchasedUsersAdapter(this, userList.getUsers());
		list.setAdapter(adapter);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		if (!ClickFilter.isFastClick()) {
			switch (v.getId()) {

			case R.id.nav_title_imagebtn_back:
				finish();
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

		this.setContentView(R.layout.activity_welfare_purchased_users);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			this.welfareId = extras.getInt("welfareId");
		}

		initUserList();

		initViews();

		needRefresh = true;

		// Refreshes when the list was never updated, is empty, or was last updated at least 12
		// minutes ago (12 * 60 * 1000 = 720000 ms). Otherwise it only restores the label and pull
		// mode from the held data.
		if (userList.getLastUpdateDate() == null
				|| userList.getUsers().size() == 0
				|| System.currentTimeMillis()
						- userList.getLastUpdateDate().getTime() >= 12 * 60 * 1000) {

			listView.l();
		} else {
			listView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtils.formatDateTime(userList.getLastUpdateDate()));

			listView.setMode(userList.hasMore() ? PullToRefreshBase.Mode.BOTH
					: PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	@Override
	protected void onDestroy() {

		// 解了绑定
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (needRefresh) {
			bindHttpService();
		}

		needRefresh = false;
	}
}

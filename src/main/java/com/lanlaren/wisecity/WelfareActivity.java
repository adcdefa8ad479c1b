/*
 * Shows a pull-to-refresh list of welfare offers of one kind (1 or 2), either across all shops or,
 * when shopId is above 0, for one shop only. Pages come from "welfare/indexApi" through a bound
 * HttpConnectionService. refresh asks for page 0 and loadMore for the data manager's current page.
 * WelfareListCallback feeds each reply to WelfareDataManager, notifies the adapter and resets the
 * empty view and pull mode. The data manager's success flag, list and hasMore together decide the
 * empty-state text and whether pulling up to load more is allowed.
 */
package com.lanlaren.wisecity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import adapter.WelfareAdapter;
import model.HomeDataManager;
import model.UserManager;
import model.Welfare;
import data.WelfareDataManager;
import utils.AppState;
import utils.ClickFilter;
import utils.DateUtils;
import utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareActivity extends Activity implements OnClickListener {

	public final String TAG = WelfareActivity.class.getSimpleName();
	
	/** 福利种类 */
	int welfareKind;
	/** 店铺ID */
	int shopId;

	private HttpConnectionService httpService;
	private WelfareServiceConnection serviceConnection;

	/**
	 * Holds the list shown by the adapter plus paging state, the last update time and the success
	 * flag of the latest request.
	 */
	WelfareDataManager dataManager;

	private FrameLayout emptyLayout;
	private TextView emptyTipView;

	private PullToRefreshListView listView;

	private WelfareAdapter adapter;
	
	/**
	 * True only between onCreate and the first onResume, so that onResume binds the service once
	 * per creation.
	 */
	private boolean loaded = false;
	
	/** 是否来自点击通知的跳转 */
	private boolean fromNotification = false;

	/** 根据list数据量和网络状态更新空布局 */
	private void updateEmptyView() {
		if (dataManager.getList().size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			// The first else belongs to the shopId check and the second to the success check:
			// success with a shop shows the shop-specific text, success without a shop shows the
			// generic no-data text, and a failure shows the network-error text.
			if (dataManager.success)
				if (shopId > 0)
					emptyTipView.setText(welfareKind == 1 ? "本店没有历史抢购"
							: "本店没有历史团购");
				else
					emptyTipView.setText(getResources().getString(
							R.string.listview_no_data_tip_text));
			else
				emptyTipView
						.setText(getResources().getString(
								R.string.network_error_no_data_tip_text));
		} else
			emptyLayout.setVisibility(View.GONE);
	}

	private void bindHttpService() {
		if (serviceConnection != null)
			return;
		Intent httpIntent = new Intent(this, HttpConnectionService.class);
		serviceConnection = new WelfareServiceConnection();
		bindService(httpIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * The refreshing flag tells requestWelfareList which page to ask for and tells the data
	 * manager how to treat the next reply.
	 */
	final void refresh() {
		dataManager.refreshing = true;
		requestWelfareList();
	}

	final void loadMore() {
		dataManager.refreshing = false;
		requestWelfareList();
	}

	private void requestWelfareList() {
		Bundle params = new Bundle();
		params.putInt("kind", welfareKind);
		params.putInt("shopId", shopId);
		params.putInt("curPage",
				dataManager.refreshing ? 0 : dataManager.getCurrentPage());
		// If the service is not connected, the request is not queued; only the binding starts, and
		// the list waits for the next refresh or load.
		if (httpService != null)
			httpService.request("welfare/indexApi", HttpRequestType.HttpMethod.POST, params,
					new WelfareListCallback());
		else
			bindHttpService();
	}

	/** 创建DataManager */
	private void createDataManager() {
		dataManager = new WelfareDataManager(welfareKind, shopId);
	}

	@Override
	public void onClick(View v) {
		// 防止快速点击造成重复请求
		if (ClickFilter.isFastClick())
			return;

		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			if (!UserManager.getInstance().isLogin())
				AppState.goLogin(this);
			else {
				Intent intent = new Intent(this, WelfareMyActivity.class);
				// Any kind other than 1 opens the user's own list as kind 2.
				if (welfareKind == 1)
					intent.putExtra("welfareKind", 1);
				else
					intent.putExtra("welfareKind", 2);
				startActivity(intent);
			}
			break;
		}
	}

	@TargetApi(9)
	private void disableOverScroll() {
		// Overscroll modes exist only from API 9, hence the runtime check.
		if (Build.VERSION.SDK_INT >= 9) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 使用自定义标题
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_welfare);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Bundle bundle = getIntent().getExtras();
		// Without extras, welfareKind and shopId stay 0, so no caption is set and no page name is
		// reported.
		if (bundle != null) {
			// 获取intent的福类类型，默认（1，免费抢购）
			welfareKind = bundle.getInt("welfareKind", 1);
			// 获取店铺的ID，默认为0（如果大于0，只获取某个具体店铺的福利）
			shopId = bundle.getInt("shopId", 0);
			// 是否来自通知
			fromNotification = bundle.getBoolean("fromNotificationClicked", false);
		}

		this.createDataManager();
		this.initViews();

		loaded = true;

		// 两种情况需要自动刷新数据：数据为空、上次刷新时间不小于12分钟
		if (dataManager.getLastUpdateTime() == null
				|| dataManager.getList().size() <= 0
				|| System.currentTimeMillis()
						- dataManager.getLastUpdateTime().getTime() >= 720 * 1000) {
			// Starts the library's refreshing state; fetching is left to the RefreshListener set
			// in initViews.
			listView.setRefreshing();
		} else {
			listView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtils.format(dataManager.getLastUpdateTime()));
			// BOTH enables pull-up loading of further pages; PULL_FROM_START allows only refresh.
			listView.setMode(dataManager.hasMore() ? PullToRefreshBase.Mode.BOTH
					: PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	private void initViews() {

		((RelativeLayout) findViewById(R.id.nav_title_rl))
				.setBackgroundResource(R.color.theme_map_color);
		ImageButton imgBtnLeft = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		imgBtnLeft.setOnClickListener(this);

		TextView tvCaption = (TextView) findViewById(R.id.nav_title_title_text);

		Button navRightBtn = (Button) findViewById(R.id.nav_title_btn_right);

		// 如果显示具体某个店铺的团购，右侧按钮隐藏
		if (shopId > 0) {
			imgBtnLeft.setImageResource(R.drawable.btn_back);
			navRightBtn.setVisibility(View.GONE);
			switch (welfareKind) {
			case 1:
				tvCaption.setText("店铺的历史抢购");
				break;
			case 2:
				tvCaption.setText("店铺的历史团购");
				break;
			}
		} else {
			imgBtnLeft.setImageResource(R.drawable.navi_btn_home);
			navRightBtn.setVisibility(View.VISIBLE);
			navRightBtn.setOnClickListener(this);
			switch (welfareKind) {
			case 1:
				tvCaption.setText("0元抢购");
				navRightBtn.setText("我的抢购");
				break;
			case 2:
				tvCaption.setText("火爆团购");
				navRightBtn.setText("我的团购");
				break;
			}
		}

		// 初始化空布局的界面
		emptyLayout = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		emptyTipView = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		// 初始化列表控件
		listView = (PullToRefreshListView) findViewById(R.id.welfare_pulltorefresh_listview);
		this.disableOverScroll();
		listView.setOnRefreshListener(new RefreshListener(this));
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setOnLastItemVisibleListener(new LastItemVisibleListener(this));

		ListView list = listView.getRefreshableView();
		registerForContextMenu(list);

		// 设置adapter
		adapter = new WelfareAdapter(this, dataManager.getList());
		list.setAdapter(adapter);
	}
	
	@Override
	public void finish() {
		// When opened from a notification, MainActivity is started with CLEAR_TOP before
		// finishing, so the user returns to the main screen.
		if (this.fromNotification) {
			Logger.info(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	class WelfareListCallback extends ResponseCallback {
		@Override
		public void onResponse(String data) {
			// A null reply counts as a network failure, so the empty view shows the network-error
			// text.
			if (data == null) {
				dataManager.success = false;
				updateEmptyView();
				listView.onRefreshComplete();
				return;
			}

			JSONObject jsonObject = null;
			try {
				jsonObject = ResponseParser.parse(WelfareActivity.this, data);
				// Returning inside try still runs the finally block, so the empty view, refresh
				// indicator and mode are updated on every path.
				if (jsonObject == null) {
					return;
				}

				// A nonzero state or missing data leaves the success flag and the list as they
				// were.
				if (jsonObject.isNull("state")
						|| jsonObject.getInt("state") != 0
						|| jsonObject.isNull("data"))
					return;

				dataManager.success = true;
				dataManager.parseData(jsonObject.getJSONObject("data"));
				adapter.notifyDataSetChanged();

				// Only unfiltered lists report their first item's id to HomeDataManager, as free
				// or group welfare depending on the kind.
				if (shopId <= 0 && dataManager.getList() != null) {
					int size = dataManager.getList().size();
					if (size > 0) {
						Welfare welfare = (Welfare) dataManager.getList().get(0);
						if (welfareKind == 1)
							HomeDataManager.getInstance().addFreeWelfare(
									welfare.getId());
						else
							HomeDataManager.getInstance().addGroupWelfare(
									welfare.getId());
					}
				}
				listView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtils.format(dataManager.getLastUpdateTime()));
			} catch (JSONException e) {
				// A malformed reply is reported as a network error by updateEmptyView in the
				// finally block.
				dataManager.success = false;
			} finally {
				// 根据list数据量和网络状态更新空布局
				updateEmptyView();
				listView.onRefreshComplete();
				listView.setMode(dataManager.hasMore() ? PullToRefreshBase.Mode.BOTH
						: PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The service is unbound only on destroy, so the binding outlives pauses and stops.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Page-start and page-end events use the same names, so each pause matches a resume; other
		// kinds report nothing.
		switch (welfareKind) {
		case 1:
			AppState.onPageEnd(this, "0元抢购");
			break;
		case 2:
			AppState.onPageEnd(this, "火爆团购");
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		switch (welfareKind) {
		case 1:
			AppState.onPageStart(this, "0元抢购");
			break;
		case 2:
			AppState.onPageStart(this, "火爆团购");
			break;
		}
		// Later resumes skip binding, and requestWelfareList binds again if the service is still
		// missing.
		if(loaded)
			this.bindHttpService();
		loaded = false;
	}

	public class WelfareServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.HttpServiceBinder httpServiceBinder = (HttpConnectionService.HttpServiceBinder) service;
			httpService = httpServiceBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets bindHttpService start a new binding later; httpService
			// keeps its last value.
			serviceConnection = null;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

}

/*
 * Shows one shop's orders in a pull-to-refresh list split into five channel tabs, loading pages
 * from the server through a bound HttpConnectionService. onCreate reads the shop id, builds the
 * WCOrderShopIndex that holds the list state, wires the widgets and selects channel 0. Each
 * refresh or tab change goes through loadDataFromNet, which posts the channel type, shop id and
 * paging offset. MCallBack parses the reply into the same index that backs the adapter. The
 * service is bound on the first onResume and unbound in onDestroy; until it connects, load
 * requests send nothing.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.MyOrdersListAdapter;
import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.parser.WCOrderShopIndex;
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

public class ShopOrdersListActivity extends Activity implements View.OnClickListener {
	private static String TAG = "ShopOrdersListActivity";
	/**
	 * True only from the end of onCreate until the first onResume, so the service binding starts
	 * once per activity instance.
	 */
	private boolean isInitial = false;
	
	private int shopId;
	
	private WCOrderShopIndex mIndex;
	private MyOrdersListAdapter mAdapter;
	
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	
	/**
	 * Range 0 to 4: it indexes channelLLs and channelTVs and picks the httpHandlerType sent to the
	 * server.
	 */
	private int currentSelectedChannelIndex = 0;
	
	/**
	 * The two arrays run in parallel: slot i of each is one tab, and slot i matches the onClick
	 * case that sets currentSelectedChannelIndex to i.
	 */
	private LinearLayout[] channelLLs = new LinearLayout[5];
	private TextView[] channelTVs = new TextView[5];
	
	private PullToRefreshListView mPullRefreshListView;
	
	private HttpConnectionService mService;
	private MConnService mConnService;

	/**
	 * Runs after every response. The tip shows only when the list is empty, and its text tells "no
	 * orders" apart from a failed load by isFromNetSuccess.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText("暂无相关订单");
			} else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The non-null check stops a second bindService. Binding is asynchronous, so mService stays
	 * null until MConnService.onServiceConnected runs.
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
	 * A pull-down makes loadDataFromNet send fromId 0, so the server returns the first page again.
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
	 * When mService is null, this call only starts the binding and sends no request. The list then
	 * waits for the next refresh to load anything.
	 */
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		// Paging offset: 0 for a forced first page, otherwise whatever mIndex reports as the next
		// starting id.
		paramsUpload.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		paramsUpload.putInt("t", mIndex.httpHandlerType);
		paramsUpload.putInt("shid", mIndex.shopId);
		if (mService != null) {
			mService.doConnServer("order/indexSApi", HttpConnectionUtils.Verb.POST, paramsUpload,
					new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	private void initialData() {
		mIndex = new WCOrderShopIndex();
		
		mIndex.shopId = shopId;
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvTitle.setText("订单管理");

		frameLayoutNoDataTip = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView)findViewById(R.id.listview_no_data_textview_tip);
		channelLLs[0] = (LinearLayout)findViewById(R.id.shop_orders_list_channel_linearlayout2);
		channelLLs[1] = (LinearLayout)findViewById(R.id.shop_orders_list_channel_linearlayout3);
		channelLLs[2] = (LinearLayout)findViewById(R.id.shop_orders_list_channel_linearlayout4);
		channelLLs[3] = (LinearLayout)findViewById(R.id.shop_orders_list_channel_linearlayout5);
		channelLLs[4] = (LinearLayout)findViewById(R.id.shop_orders_list_channel_linearlayout6);
		channelLLs[0].setOnClickListener(this);
		channelLLs[1].setOnClickListener(this);
		channelLLs[2].setOnClickListener(this);
		channelLLs[3].setOnClickListener(this);
		channelLLs[4].setOnClickListener(this);
		
		channelTVs[0] = (TextView)findViewById(R.id.shop_orders_list_channel_textview2);
		channelTVs[1] = (TextView)findViewById(R.id.shop_orders_list_channel_textview3);
		channelTVs[2] = (TextView)findViewById(R.id.shop_orders_list_channel_textview4);
		channelTVs[3] = (TextView)findViewById(R.id.shop_orders_list_channel_textview5);
		channelTVs[4] = (TextView)findViewById(R.id.shop_orders_list_channel_textview6);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.shop_orders_list_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Shows the previous update time in the header before the new load starts.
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
				// the pull-to-refresh header occupies position 0
				int index = position - 1;
				// The bounds check ignores clicks on the footer or on rows past the end of the
				// list.
				if (mIndex.getItems() != null && index >= 0 && index < mIndex.getItems().size()) {
					WCOrderItem orderItem = mIndex.getItems().get(index);
					
					Intent intent = new Intent();
					intent.setClass(ShopOrdersListActivity.this, OrderDetailActivity.class);
					intent.putExtra("orderId", orderItem.getIdd());
					intent.putExtra("isShopBossModule", true);//从店铺老板端进入
					startActivity(intent);
				}
			}
		});

		// Scrolling to the bottom fetches the next page only while the index reports more data.
		// This works alongside the manual pull-up, which MCallBack switches off when no data
		// remains.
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
		// The adapter gets mIndex.getItems(), and parsing fills that same list, so each change to
		// mIndex is followed by notifyDataSetChanged.
		mAdapter = new MyOrdersListAdapter(this, mIndex.getItems());
		mAdapter.topShowUserNotShop = true;
		mAdapter.shouldShowGoOnPayButton = false;
		actualListView.setAdapter(mAdapter);
	}
	
	/**
	 * Highlights the selected tab, maps its index to a request type, then clears the cached orders
	 * and forces a refresh. This way the old channel's rows never mix with the new one's.
	 */
	private void resetChannelViewsForCurrentSelectedIndex() {
		int colorThemeMain = getResources().getColor(R.color.theme_main_color);
		int colorWhite = getResources().getColor(R.color.white_color);
		int colorLightGrayText = getResources().getColor(R.color.wc_light_gray_text_color);
		
		for (int i=0; i<channelLLs.length; i++) {
			if (i == currentSelectedChannelIndex) {
				channelLLs[i].setBackgroundColor(colorThemeMain);
				channelTVs[i].setTextColor(colorThemeMain);
			} else {
				channelLLs[i].setBackgroundColor(colorWhite);
				channelTVs[i].setTextColor(colorLightGrayText);
			}
		}
		
		// Channel index to request type, for example tab 2 gives httpHandlerType 4. An index
		// outside 0 to 4 leaves the previous type in place.
		switch (currentSelectedChannelIndex) {
		case 0:
			mIndex.httpHandlerType = 101;
			break;
		case 1:
			mIndex.httpHandlerType = 3;
			break;
		case 2:
			mIndex.httpHandlerType = 4;
			break;
		case 3:
			mIndex.httpHandlerType = 5;
			break;
		case 4:
			mIndex.httpHandlerType = 6;
			break;
		}
		// The cache is cleared before forceRefreshing, so the next load starts from an empty list
		// under the new type.
		mIndex.emptyCurrentCacheData();
		mAdapter.notifyDataSetChanged();
		mPullRefreshListView.forceRefreshing();
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that FastClickUtil counts as a fast double click are dropped, so a tab is never
		// reloaded twice in a row by one tap.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.shop_orders_list_channel_linearlayout2:
				currentSelectedChannelIndex = 0;
				resetChannelViewsForCurrentSelectedIndex();
				break;
			case R.id.shop_orders_list_channel_linearlayout3:
				currentSelectedChannelIndex = 1;
				resetChannelViewsForCurrentSelectedIndex();
				break;
			case R.id.shop_orders_list_channel_linearlayout4:
				currentSelectedChannelIndex = 2;
				resetChannelViewsForCurrentSelectedIndex();
				break;
			case R.id.shop_orders_list_channel_linearlayout5:
				currentSelectedChannelIndex = 3;
				resetChannelViewsForCurrentSelectedIndex();
				break;
			case R.id.shop_orders_list_channel_linearlayout6:
				currentSelectedChannelIndex = 4;
				resetChannelViewsForCurrentSelectedIndex();
				break;
			default:
				break;
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate");
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_orders_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		// Without a "shopId" extra, shopId keeps its default 0 and that value is sent as "shid".
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("shopId")) {
			shopId = bundle.getInt("shopId");
		}
		
		initialData();
		getAllWidgets();
		isInitial = true;
		
		// The tab highlight and request type must be set before the first forced refresh, so the
		// first page already uses channel 0's type.
		currentSelectedChannelIndex = 0;
		resetChannelViewsForCurrentSelectedIndex();
		mPullRefreshListView.forceRefreshing();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GLog.d(TAG, "onResume");

		// Binding starts here rather than in onCreate. Later resumes skip it because
		// setCurrentConnService returns early once mConnService exists.
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
		
		// The static flag is cleared before the refresh, so one request for a reload causes only
		// one refresh here.
		if (GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC) {
			GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC = false;
			mPullRefreshListView.forceRefreshing();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GLog.d(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy() {
		GLog.d(TAG, "onDestroy");

		// The binding stays registered after a disconnect, so it is still unbound here.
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
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Runs for each load request. Only a reply with state 0 and a non-null "data" object changes
	 * the list. Any other reply keeps the current items and the previous isFromNetSuccess.
	 */
	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result counts as a network failure, so an empty list shows the network error
			// text.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(ShopOrdersListActivity.this, jsonStrResult);
					if (jsonObj != null) {
						if (!jsonObj.isNull("state"))
							if (jsonObj.getInt("state") == 0) {
								if (!jsonObj.isNull("data")) {
									mIndex.isFromNetSuccess = true;
									mIndex.parseList(jsonObj.getJSONObject("data"));
									mAdapter.notifyDataSetChanged();
									mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
								}
							}
					}
				} catch (JSONException e) {
					// A parse error marks the load as failed, but the finally block still ends the
					// spinner and updates the tip.
					mIndex.isFromNetSuccess = false;
				} finally {
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					// Pull-up stays enabled only while more pages exist. Otherwise only pull-down
					// remains, for example after the last page has been parsed.
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);//没有更新数据，关闭上拉刷新
				}
			}
		}

	}
	
	/**
	 * The binder is cast to HttpConnectionService.MBinder to reach the service. mService is null
	 * again after a disconnect, and loadDataFromNet sends nothing while it stays null.
	 */
	public class MConnService implements ServiceConnection {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}
}

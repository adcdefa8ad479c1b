/*
 * Shows a paged list of delivery orders fetched from a bound HTTP service, with pull-down refresh,
 * pull-up and last-item loading of more pages, and an accept action for each order. onCreate
 * builds the shared order index and the widgets, then forces a refresh, and the first onResume
 * binds the service. Each request goes through mService.doConnServer with a callback object. If
 * the service is not bound yet, the call only starts binding and no request is sent for it.
 * MCallBack parses replies into the index whose item list the adapter shows, then updates the
 * empty-state tip and the pull mode.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.DeliveryOrderListAdapter;
import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.parser.WCOrderDeliveryIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils.Verb;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryOrderListActivity extends Activity implements
		View.OnClickListener {

	private PullToRefreshListView mPullRefreshListView;
	private DeliveryOrderListAdapter mAdapter;
	private WCOrderDeliveryIndex mIndex;

	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private RelativeLayout rlBottomCreateShop;

	private boolean isInitial = false;
	private ProgressDialog pd;

	/**
	 * Any dialog already showing is dismissed first, so at most one is on screen; passing false
	 * just closes it. The new dialog cannot be cancelled, so it stays until a callback closes it.
	 */
	private void showPd(boolean isShow, String message) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, message);
			pd.setCancelable(false);
			pd.show();
		}
	}

	/**
	 * When the list is empty, the tip text depends on whether the last load succeeded, so an empty
	 * but successful reply reads differently from a network failure. This branch leaves the bottom
	 * bar's visibility unchanged; only a non-empty list shows it here.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText("暂无配送单");
			} else {
				tvNoDataTip.setText(getResources().getString(
						R.string.network_error_no_data_tip_text));
			}
		} else {
			rlBottomCreateShop.setVisibility(View.VISIBLE);
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	private HttpConnectionService mService;
	private MConnService mConnService;

	/**
	 * mService stays null until onServiceConnected runs, and every request method checks it before
	 * use.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding stays registered, so onDestroy still unbinds it; only the service is cleared.
			mService = null;
		}
	}

	/**
	 * mConnService is set before the connection completes, so repeated calls while binding is in
	 * progress do not bind a second time.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(DeliveryOrderListActivity.this,
				HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	/**
	 * A forced refresh always asks for page 0; otherwise the page comes from the index, which is
	 * expected to advance after each parsed reply. For example, with getCurPage() returning 2, a
	 * load-more sends curPage=2.
	 */
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("curPage",
				mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());

		if (mService != null) {
			mService.doConnServer("order/deliveryIndexApi", Verb.POST,
					paramsUpload, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/**
	 * The progress dialog opens before the service check, so it is closed only by
	 * MDeliveryAcceptCallBack.
	 */
	public void deliveryOrderCellDidClickedButtonAccept(WCOrderItem item) {
		showPd(true, "正在提交...");
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("oid", item.getIdd());
		if (mService != null) {
			mService.doConnServer("order/deliveryAcceptApi", Verb.POST,
					paramsUpload, new MDeliveryAcceptCallBack());
		} else {
			setCurrentConnService();
		}
	}

	private void initialData() {
		mIndex = new WCOrderDeliveryIndex();
	}

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("配送接单");

		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		rlBottomCreateShop = (RelativeLayout) findViewById(R.id.delivery_order_list_relativelayout_bottom);

		Button btnViewMyDeliveryOrderList = (Button) findViewById(R.id.delivery_order_list_btn_view_my_delivery_order_list);
		btnViewMyDeliveryOrderList.setOnClickListener(this);

		// Init PullToRefreshListView
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.delivery_order_list_pulltorefresh_listview);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 下拉刷新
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
						// 上拉加载更多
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
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

					// Reaching the last row loads the next page only while the index reports more
					// data, so scrolling at the end of the list sends nothing.
					@Override
					public void onLastItemVisible() {
						if (mIndex.hasMoreData()) {
							doHttpPullUpToGetMore();
						}
					}
				});

		// The adapter is built on the list from mIndex.getItems(), and MCallBack calls
		// notifyDataSetChanged after parsing so new rows appear.
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		// init adapter
		mAdapter = new DeliveryOrderListAdapter(this, mIndex.getItems());

		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Clicks that FastClickUtil treats as a quick double tap are dropped, so a button cannot
		// open two screens at once.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.delivery_order_list_btn_view_my_delivery_order_list:
				// The my-orders screen opens only when no network error is reported; otherwise a
				// toast asks the user to connect.
				if (SystemUtil.checkNetworkError()) {
					WCApplication.showToast("请连接网络");
				} else {
					Intent intent = new Intent(this,
							MyDeliveryOrderListActivity.class);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout is set
		// only after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_delivery_order_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		initialData();
		getAllWidgets();

		// isInitial lets the first onResume after creation start the service binding; later
		// resumes skip it.
		isInitial = true;
		mPullRefreshListView.forceRefreshing();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isInitial) {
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
		// The service is unbound before super.onDestroy, and the field is cleared so it is not
		// unbound twice.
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
	public void finish() {
		super.finish();
	}

	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result counts as a network failure. It returns before the try block, so the
			// finally block does not run and the pull mode stays as it was.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						DeliveryOrderListActivity.this, jsonStrResult);
				// The data is applied only when state is 0 and data is present. Any other valid
				// reply leaves isFromNetSuccess at its previous value.
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0
						&& !jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess = true;
					rlBottomCreateShop.setVisibility(View.VISIBLE);
					mIndex.parseList(jsonObj.getJSONObject("data"));
					mAdapter.notifyDataSetChanged();
					mPullRefreshListView
							.getLoadingLayoutProxy()
							.setLastUpdatedLabel(
									DateUtil.getDateStr(mIndex
											.getLastUpdateDate()));
				}
			} catch (JSONException e) {
				mIndex.isFromNetSuccess = false;
			} finally {
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// BOTH allows pull-up loading while more pages exist. Otherwise only pull-down is
				// allowed, so the last page cannot be pulled past.
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH
						: Mode.PULL_FROM_START);
			}
		}
	}

	class MDeliveryAcceptCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// The progress dialog opened in deliveryOrderCellDidClickedButtonAccept is closed
			// before the reply is checked.
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						DeliveryOrderListActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0) {
					WCApplication.showToast("接单成功");
					// After a successful accept, the list is refreshed from page 0 so the accepted
					// order's change shows.
					mPullRefreshListView.forceRefreshing();
				} else if (jsonObj != null && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("请重试");
					} else {
						new AlertDialog.Builder(DeliveryOrderListActivity.this)
								.setTitle("温馨提示")
								.setMessage(jsonObj.getString("data"))
								.setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}

}

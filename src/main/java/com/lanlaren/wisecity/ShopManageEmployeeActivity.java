/*
 * Shows the members of one shop in a paged pull-to-refresh list and lets the owner add a member by
 * phone number or remove one. All server calls go through a bound HttpConnectionService; mService
 * stays null until the binding connects, and a request made before then is not sent but starts the
 * binding instead. The list data, current page and last-fetch result live in mIndex, which the
 * adapter, scroll listeners and response callbacks all read. A delete starts from an in-app
 * broadcast, and an add goes through a follow-up remark-name screen whose OK result reloads the
 * list.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ShopManageEmployeeAdapter;
import com.lanlaren.wisecity.model.item.WCShopMemberItem;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.item.WCUserParser;
import com.lanlaren.wisecity.model.parser.WCShopMemberInShopIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopManageEmployeeActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Holds the member items, paging state and whether the last fetch succeeded; created in
	 * onCreate before the widgets because the adapter is built over its item list.
	 */
	private WCShopMemberInShopIndex mIndex;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every request checks it
	 * first.
	 */
	private HttpConnectionService mService;
	private MConnService mConnService;
	/**
	 * True only between onCreate and the first onResume, so the service is bound once, on first
	 * resume.
	 */
	private boolean isInitial = false;

	// 控件
	private PullToRefreshListView mPullRefreshListView;
	private ShopManageEmployeeAdapter mAdapter;
	private RelativeLayout rlBottomCreateShop;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private ProgressDialog pd;
	// 变量
	private int shopId;
	/**
	 * Set by the broadcast receiver before the delete request so the response callback knows which
	 * row to remove locally.
	 */
	private int toDeleteShopMemberId;
	/**
	 * Kept in a field because the add callback forwards the same number to the remark-name screen.
	 */
	private String inputPhone;
	// 广播相关
	private MyBroadcastReciver mBroadCastReciver;
	/**
	 * Both request codes lead to a full reload when the opened screen returns RESULT_OK.
	 */
	private final static int Request_Code_Create = 1000;
	private final static int Request_Code_Update = 1001;

	/**
	 * With no items it shows the tip, whose text depends on whether the last fetch reached the
	 * server; with items it shows the add button and hides the tip.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				// 尝试从网络获取数据成功
				tvNoDataTip.setText("亲~赶紧的开店吧\n\n点击“我要开店”");
			} else {
				// 尝试从网络取数据失败
				tvNoDataTip.setText(getResources().getString(
						R.string.network_error_no_data_tip_text));
			}
		} else {
			rlBottomCreateShop.setVisibility(View.VISIBLE);
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	/**
	 * The null check keeps a single binding; mConnService is only cleared in onDestroy.
	 */
	private void setCurrentConnService() {
		if (mConnService != null)
			return;
		Intent service = new Intent(this, HttpConnectionService.class);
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
	 * curPage is 0 for a pull-down, otherwise the index's current page; with no bound service
	 * nothing is sent and binding is started so a later pull can succeed.
	 */
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("shopId", shopId);
		paramsUpload.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0
				: mIndex.getCurPage());

		if (mService != null)
			mService.doConnServer("shopMember/indexApi", HttpConnectionUtils.Verb.POST,
					paramsUpload, new MCallBack());
		else
			setCurrentConnService();
	}

	/**
	 * Handles a page of members: a null result counts as a network failure, and success needs
	 * state 0 plus a non-null data object.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// The early return runs before the try, so the finally block and its mode update are
			// skipped here.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopManageEmployeeActivity.this, jsonStrResult);
				// Any other state leaves isFromNetSuccess as it was and changes no items.
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess = true;
					// 成功获取数据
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
				// BOTH allows pull-up for the next page; on the last page only pull-down remains.
				mPullRefreshListView
						.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH
								: PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}

	/**
	 * Any earlier progress dialog is dismissed before the field is replaced; the new one cannot be
	 * cancelled and is closed by the callback or the not-bound branch.
	 */
	private void doDeleteFavorite(int toDeleteMemberId) {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
		pd.setCancelable(false);
		pd.show();

		Bundle params = new Bundle();
		params.putInt("memberId", toDeleteMemberId);

		if (mService != null)
			mService.doConnServer("shopMember/deleteApi", HttpConnectionUtils.Verb.POST, params,
					new MDeleteFavoriteCallBack());
		else {
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	/**
	 * State 0 removes the member locally; state 1001 shows the server's message from data, or a
	 * toast when data is null; anything else asks the user to retry.
	 */
	class MDeleteFavoriteCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}
			JSONObject jsonObj;
			try {
				jsonObj = JSONUtils.isValidate(
						ShopManageEmployeeActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0) {
					// 删除成功
					mIndex.deleteShopMember(toDeleteShopMemberId);
					mAdapter.notifyDataSetChanged();
				} else if (jsonObj != null
						&& jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("删除失败");
					} else {
						new AlertDialog.Builder(
								ShopManageEmployeeActivity.this)
								.setTitle("温馨提示")
								.setMessage(jsonObj.getString("data"))
								.setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			} finally {
				// Runs after every outcome so removing the last member shows the empty tip.
				refreshNoDataTip();
			}
		}
	}

	private void initialData() {
		mIndex = new WCShopMemberInShopIndex(shopId);
	}

	private void getAllWidgets() {

		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		((TextView) findViewById(R.id.nav_title_title_text)).setText("店内成员");

		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);

		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		rlBottomCreateShop = (RelativeLayout) findViewById(R.id.shop_manage_employee_relativelayout_bottom);
		Button btnBottomCreateShop = (Button) findViewById(R.id.shop_manage_employee_btn_do_add_employee);
		btnBottomCreateShop.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.shop_manage_employee_pulltorefresh_listview);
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
						// List positions are one ahead of item indexes, so position 1 maps to item
						// 0; the bounds check ignores taps outside the item range.
						int index = position - 1;
						if (mIndex.getItems() != null && index >= 0
								&& index < mIndex.getItems().size()) {
							WCShopMemberItem shopTmp = mIndex.getItems().get(
									index);
							Intent intent = new Intent(
									ShopManageEmployeeActivity.this,
									ShopManageEmployeeUpdateRemarkNameActivity.class);
							intent.putExtra("originShopMemberItem", shopTmp);
							startActivityForResult(intent,
									Request_Code_Update);
						}

					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Loads the next page on reaching the bottom only while the index reports
						// more data.
						if (mIndex.hasMoreData()) {
							doHttpPullUpToGetMore();
						}
					}
				});

		ListView actualListView = (mPullRefreshListView.getRefreshableView());
		registerForContextMenu(actualListView);

		mAdapter = new ShopManageEmployeeAdapter(
				ShopManageEmployeeActivity.this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped before any dialog opens.
		if (FastClickUtil.isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.shop_manage_employee_btn_do_add_employee:
			final EditText etAddShopMember = new EditText(this);
			etAddShopMember.setInputType(InputType.TYPE_CLASS_PHONE);
			etAddShopMember.setHint("11位手机号");
			new AlertDialog.Builder(this).setTitle("请填写店员手机号")
					.setView(etAddShopMember)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							inputPhone = etAddShopMember.getText().toString()
									.trim();
							// Only the trimmed length is checked, so 10 digits gives a toast, and
							// inner spaces also make the length wrong; the dialog still closes
							// either way.
							if (inputPhone.length() != 11) {
								WCApplication.showToast("请输入11位手机号码");
							} else {
								doAddAShopMember(inputPhone);
							}
						}
					}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Mirrors the delete flow: dismiss old dialog, show a blocking one, send the phone, or
	 * retry-toast and bind when unbound.
	 */
	private void doAddAShopMember(String phone) {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
		pd.setCancelable(false);
		pd.show();

		Bundle params = new Bundle();

		params.putString("phone", phone);

		if (mService != null)
			mService.doConnServer("user/addShopMemberWithPhoneApi", HttpConnectionUtils.Verb.POST,
					params, new MAddAShopMemberCallBack());
		else {
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	/**
	 * On state 0 the server returns the user for that phone, and the remark-name screen opens with
	 * name, phone, user id and shop id for creation.
	 */
	class MAddAShopMemberCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}
			JSONObject jsonObj;
			try {
				jsonObj = JSONUtils.isValidate(
						ShopManageEmployeeActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0) {
					// 成功获取数据
					JSONObject jsonData = jsonObj.getJSONObject("data");
					WCUserItem user = WCUserParser.parseItem(jsonData);
					Intent intent = new Intent(
							ShopManageEmployeeActivity.this,
							ShopManageEmployeeUpdateRemarkNameActivity.class);
					intent.putExtra("nameForCreate", user.getUsername());
					intent.putExtra("phoneForCreate", inputPhone);
					intent.putExtra("userIdForCreate", user.getIdd());
					intent.putExtra("shopIdForCreate", shopId);
					startActivityForResult(intent, Request_Code_Create);
				} else if (jsonObj != null
						&& jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("请重试");
					} else {
						new AlertDialog.Builder(
								ShopManageEmployeeActivity.this)
								.setTitle("温馨提示")
								.setMessage(jsonObj.getString("data"))
								.setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			} finally {
				// Runs on every outcome; no list data changes here, only the tip and button
				// visibility are refreshed.
				refreshNoDataTip();
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and its layout is set
		// after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_manage_employee);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Intent intent = getIntent();
		if (intent != null) {
			// getInt yields 0 when the shopId key is absent.
			shopId = intent.getExtras().getInt("shopId");
		}

		// Must run before getAllWidgets, which passes mIndex.getItems() to the adapter.
		initialData();

		getAllWidgets();

		isInitial = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_ShopManageEmployee_DeleteMember");
		mBroadCastReciver = new MyBroadcastReciver();
		// From API 33 the receiver is registered not exported, so only broadcasts from this app
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mBroadCastReciver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mBroadCastReciver, filter);
		}

		// Requests the first refresh of the list.
		mPullRefreshListView.forceRefreshing();
	}

	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"kBroadcast_ShopManageEmployee_DeleteMember")) {
				// The id is stored before the request so the delete callback can remove the
				// matching row.
				toDeleteShopMemberId = intent.getExtras().getInt(
						"toDeleteMemberId");
				doDeleteFavorite(intent.getExtras().getInt("toDeleteMemberId"));
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Binding waits for the first resume; later resumes skip it because isInitial is cleared.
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
		// The receiver and binding are released here, mirroring onCreate and the first onResume.
		this.unregisterReceiver(mBroadCastReciver);
		if (mConnService != null) {
			this.unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	/**
	 * The returned binder is cast to HttpConnectionService.MBinder to reach the service instance
	 * directly.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed returns leave the list as is; both create and update reload from the
		// first page.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Create:
			case Request_Code_Update:
				mPullRefreshListView.forceRefreshing();
				break;
			default:
				break;
			}
		}
	}
}

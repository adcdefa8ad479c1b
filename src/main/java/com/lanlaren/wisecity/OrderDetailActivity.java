/*
 * Shows one order's details, fetched by ID from the order/viewApi endpoint, and lets a buyer or a
 * shop owner act on that order. onCreate reads the order ID and mode flags from the intent extras,
 * wires the views in getAllWidgets and starts OrderDetailLoadTask. That task posts the ID directly
 * through HttpConnectionUtils, and on success it stores the parsed WCOrderItem in curOrderItem,
 * from which the setDataFor methods fill each section. Cancel, repay, accept, reject, send and
 * receive go through the HttpConnectionService bound on the first onResume, each with its own
 * reply callback that first hides the progress dialog. All but repay, on success, set a static
 * reload flag in GlobalUtils and finish the activity.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.WCMapShowActivity;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.item.WCOrderItemParser;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.view.CustomInScrollViewListView;
import com.lanlaren.wisecity.view.CustomInScrollViewPayingBillItemsAdapter;
import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zxing.encoding.EncodingHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back, share, head and delivery-address views and all eight
 * bottom-bar buttons; one switch on the view ID in onClick dispatches them.
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener {

	private final String TAG = OrderDetailActivity.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult when the evaluation screen is opened.
	 */
	private static final int Request_Code_Create_Evaluate = 1000;

	/**
	 * Set from the fromNotificationClicked extra; when true, finish() first brings MainTabActivity
	 * to the top.
	 */
	private boolean fromNotificationClicked = false;
	/**
	 * Set by MConnService once binding completes and cleared on disconnect; every action method
	 * checks it for null before sending.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null once a bind has been requested; setCurrentConnService uses it to bind only once,
	 * and onDestroy uses it to unbind.
	 */
	private MConnService mConnService;
	private MyBroadcastReciver mBroadCastReciver;
	/**
	 * The single progress dialog; showPd always dismisses it before showing a new one, so at most
	 * one is open at a time.
	 */
	private ProgressDialog pd;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions optionsUserAvatar;
	private DisplayImageOptions optionsShopLogo;

	/**
	 * Order ID from the orderId extra; stays 0 when the extra is absent. It is sent as oid in
	 * every request.
	 */
	private int orderId;

	/**
	 * Parsed order; null until the first successful load. The setDataFor methods and several click
	 * handlers read it.
	 */
	private WCOrderItem curOrderItem;
	/**
	 * The most recent load task, kept so a reload or onDestroy can cancel it.
	 */
	private OrderDetailLoadTask curNetTask;

	private RelativeLayout mainRelativeLayout;
	private ProgressBar mProgressBar;
	private RelativeLayout netErrorRelativeLayout;

	private LinearLayout bottomMainLinearLayout;

	private ImageView headLogoImageView;
	private TextView headTitleTextView;
	private TextView headRightTipTextView;

	private CustomInScrollViewListView payingBillItemsListView;
	/**
	 * Backing list handed to the paying-bill adapter in getAllWidgets; loaded items are added
	 * through the adapter.
	 */
	private List<WCItemItem> payingBillItems = null;
	private CustomInScrollViewPayingBillItemsAdapter adapterPayingBillItems;

	// Traffic Module
	private LinearLayout trafficLLMain;
	private TextView trafficTitleTextView;
	private TextView trafficShopAddressTextView;

	private RelativeLayout trafficSongHuoMainRelativeLayout;
	private RelativeLayout trafficSongHuoMyAddressItemMainRelativeLayout;
	private TextView trafficSongHuoMyAddressItemNameTextView;
	private TextView trafficSongHuoMyAddressItemPhoneTextView;
	private TextView trafficSongHuoMyAddressItemAddressTextView;

	// Notes Module
	private LinearLayout notesLLMain;
	private TextView notesTVNotes;

	// OrderInfo
	private TextView orderinfoTitleTextView;
	private TextView orderinfoOutTradeNoTextView;
	private TextView orderinfoAddTimeTextView;
	private TextView orderinfoStatusTextView;

	// 是否包含消费码
	private LinearLayout orderinfoQRCodeLinearLayout;
	private ImageView orderinfoQRCodeImageView;
	private TextView orderinfoQRCodeTextView;

	// Items Module
	private LinearLayout itemsLLMain;
	private TextView feeSummaryItemsTotalPriceTV;
	private LinearLayout feeSummaryFullGiftLL;
	private TextView feeSummaryFullGiftHeadTV;
	private TextView feeSummaryFullGiftTV;
	private LinearLayout feeSummaryFullMinusPriceLL;
	private TextView feeSummaryFullMinusPriceHeadTV;
	private TextView feeSummaryFullMinusPriceTV;
	private LinearLayout feeSummaryOnlinepayMinusPriceLL;
	private TextView feeSummaryOnlinepayMinusPriceTV;
	private LinearLayout feeSummaryDeliveryPriceLL;
	private TextView feeSummaryDeliveryPriceTV;
	private TextView feeSummaryCurOrderPriceTV;

	private TextView bottomBarDoCancelPayOrderButton;
	private TextView bottomBarDoRePayOrderButton;
	private TextView bottomBarDoTelCuiDanButton;
	private TextView bottomBarDoConfirmReceiveButton;
	private TextView bottomBarDoEvaluateButton;
	private TextView bottomBarDoDisAcceptOrderButton;
	private TextView bottomBarDoAcceptOrderButton;
	private TextView bottomBarDoConfirmSendButton;

	/**
	 * True when the screen is opened in shop-owner mode. It makes the head show the buyer, allows
	 * the share button and picks the seller buttons in the bottom bar.
	 */
	private boolean isShopBossModule;
	private Button naviRightButton;


	/**
	 * Stores the bound HttpConnectionService, taken from the binder cast to
	 * HttpConnectionService.MBinder, so the action methods can send requests.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
			GLog.d(TAG, "on Service onServiceConnected ");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			GLog.d(TAG, "on Service Disconnected ");
			// The binding stays registered, so mConnService is kept for onDestroy to unbind.
			mService = null;
		}

	}

	/**
	 * Dismisses the progress dialog, since no request is sent from here, and binds only when no
	 * connection is recorded yet. It is called from the first onResume and from any action that
	 * finds mService still null.
	 */
	private void setCurrentConnService() {
		showPd(false, null);
		if (null != mConnService)
			return;
		// 绑定用于联网的service
		Intent httpConnectionServiceIntent = new Intent(this,
				HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(httpConnectionServiceIntent, mConnService,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Posts oid to order/cancelApi under a non-cancelable progress dialog. When mService is still
	 * null the request is not queued: setCurrentConnService dismisses the dialog and the user must
	 * tap again.
	 */
	private void doCancelPayOrder_Http() {
		showPd(true, "正在提交...");
		Bundle bundle_params = new Bundle();
		bundle_params.putInt("oid", this.orderId);
		if (null != mService)
			mService.doConnServer("order/cancelApi", HttpConnectionUtils.Verb.POST, bundle_params,
					new MCancelPayOrderCallBack());
		else
			setCurrentConnService();
	}

	/**
	 * Posts oid to pay/orderRApi to get payment data for the unpaid order. The repay button calls
	 * this at once, with no confirmation dialog.
	 */
	private void clickedBtnDoRePayOrder() {
		showPd(true, "正在提交...");
		Bundle bundle_params = new Bundle();
		bundle_params.putInt("oid", this.orderId);
		if (null != mService)
			mService.doConnServer("pay/orderRApi", HttpConnectionUtils.Verb.POST, bundle_params,
					new MRePayOrderCallBack());
		else
			setCurrentConnService();
	}

	/**
	 * Reply handler for pay/orderRApi. State 0 hands the data object to
	 * GlobalUtils.sendReqToWechatPay_WithOrderApiReturnData and leaves the screen open. State 1001
	 * toasts that the order has expired. Anything else, including a null object or a
	 * JSONException, toasts a retry message.
	 */
	private class MRePayOrderCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				      JSONObject jsonObj = JSONUtils.isValidate(OrderDetailActivity.this, jsonStrResult);
				      if (null != jsonObj && jsonObj.getInt("state") ==0) {

				    	  GlobalUtils.sendReqToWechatPay_WithOrderApiReturnData(OrderDetailActivity.this, jsonObj.getJSONObject("data"));

				      }
				      else if (null != jsonObj && jsonObj.getInt("state") ==1001) {

				    	  // 订单已过期且被取消
				    	  WCApplication.showToast("订单已过期,请重新下单");

				      }
				      else {
				    	  WCApplication.showToast("请重试");
				      }

			} catch (JSONException e1) {
				WCApplication.showToast("请重试");
			}

		}
	}

	/**
	 * Posts oid to order/receiveApi after the receive dialog is confirmed; it behaves like
	 * doCancelPayOrder_Http when the service is not yet bound.
	 */
	private void doConfirmReceive_Http() {
		showPd(true, "正在提交...");
		Bundle bundle_params = new Bundle();
		bundle_params.putInt("oid", this.orderId);
		if (null != mService)
			mService.doConnServer("order/receiveApi", HttpConnectionUtils.Verb.POST, bundle_params,
					new MConfirmReceiveCallBack());
		else
			setCurrentConnService();
	}

	/**
	 * Posts oid to order/confirmApi; the accept button calls this at once, with no confirmation
	 * dialog.
	 */
	private void doAcceptOrder_Http() {
		showPd(true, "正在提交...");
		Bundle bundle_params = new Bundle();
		bundle_params.putInt("oid", this.orderId);
		if (null != mService)
			mService.doConnServer("order/confirmApi", HttpConnectionUtils.Verb.POST, bundle_params,
					new MAcceptOrderCallBack());
		else
			setCurrentConnService();
	}

	/**
	 * Posts oid to order/confirmRejectApi after the reject dialog is confirmed.
	 */
	private void doNotAcceptOrder_Http() {
		showPd(true, "正在提交...");
		Bundle bundle_params = new Bundle();
		bundle_params.putInt("oid", this.orderId);
		if (null != mService)
			mService.doConnServer("order/confirmRejectApi", HttpConnectionUtils.Verb.POST, bundle_params,
					new MNotAcceptOrderCallBack());
		else
			setCurrentConnService();
	}

	/**
	 * Posts oid to order/sendApi after the send dialog is confirmed.
	 */
	private void doConfirmSend_Http() {
		showPd(true, "正在提交...");
		Bundle bundle_params = new Bundle();
		bundle_params.putInt("oid", this.orderId);
		if (null != mService)
			mService.doConnServer("order/sendApi", HttpConnectionUtils.Verb.POST, bundle_params,
					new MConfirmSendCallBack());
		else
			setCurrentConnService();
	}

	/**
	 * Counts the reply as a success only when isValidate returns an object whose state is present
	 * and equals 0. It then toasts, sets the static reload flag and finishes, which goes through
	 * the overridden finish. Any other state, a null object or a JSONException gives a retry toast
	 * and keeps the screen open.
	 */
	private class MConfirmReceiveCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				      JSONObject jsonObj = JSONUtils.isValidate(OrderDetailActivity.this, jsonStrResult);
				      if (null != jsonObj && !jsonObj.isNull("state") && jsonObj.getInt("state") ==0) {

				    	  // 成功
				    	  WCApplication.showToast("已收货");
				    	  // Static flag in GlobalUtils that other screens can read; this class
				    	  // only ever sets it to true.
				    	  GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC = true;
				    	  OrderDetailActivity.this.finish();

				      }
				      else {
				    	  WCApplication.showToast("请重试");
				      }

			} catch (JSONException e1) {
				WCApplication.showToast("请重试");
			}

		}
	}

	/**
	 * Same success test as MConfirmReceiveCallBack; on success it toasts that the order is
	 * cancelled.
	 */
	private class MCancelPayOrderCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				      JSONObject jsonObj = JSONUtils.isValidate(OrderDetailActivity.this, jsonStrResult);
				      if (null != jsonObj && !jsonObj.isNull("state") && jsonObj.getInt("state") ==0) {

				    	  // 成功
				    	  WCApplication.showToast("已取消");
				    	  GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC = true;
				    	  OrderDetailActivity.this.finish();

				      }
				      else {
				    	  WCApplication.showToast("请重试");
				      }

			} catch (JSONException e1) {
				WCApplication.showToast("请重试");
			}

		}
	}

	/**
	 * Same success test as MConfirmReceiveCallBack; on success it toasts that the order is
	 * accepted and should be shipped soon.
	 */
	private class MAcceptOrderCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				      JSONObject jsonObj = JSONUtils.isValidate(OrderDetailActivity.this, jsonStrResult);
				      if (null != jsonObj && !jsonObj.isNull("state") && jsonObj.getInt("state") ==0) {

				    	  // 成功
				    	  WCApplication.showToast("已接受,请尽快发货");
				    	  GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC = true;
				    	  OrderDetailActivity.this.finish();

				      }
				      else {
				    	  WCApplication.showToast("请重试");
				      }

			} catch (JSONException e1) {
				WCApplication.showToast("请重试");
			}

		}
	}

	/**
	 * Besides the usual state 0 success path, state 1001 with a non-null data field shows that
	 * data string as the message of a notice dialog. State 1001 without data gives the retry
	 * toast.
	 */
	private class MNotAcceptOrderCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				      JSONObject jsonObj = JSONUtils.isValidate(OrderDetailActivity.this, jsonStrResult);
				      if (null != jsonObj && !jsonObj.isNull("state") && jsonObj.getInt("state") ==0) {

				    	  // 成功
				    	  WCApplication.showToast("已拒绝");
				    	  GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC = true;
				    	  OrderDetailActivity.this.finish();

				      }
				      else if (null != jsonObj && jsonObj.getInt("state") ==1001) {

				    	  if (jsonObj.isNull("data"))
				    	  {
				    		  WCApplication.showToast("请重试");
				    	  }
				    	  else
				    	  {
				    		  new AlertDialog.Builder(OrderDetailActivity.this)
						      .setTitle("温馨提示")
						      .setMessage(jsonObj.getString("data"))
						      .setNegativeButton("确定", null)
						      .show();
				    	  }

				      }
				      else {
				    	  WCApplication.showToast("请重试");
				      }

			} catch (JSONException e1) {
				WCApplication.showToast("请重试");
			}

		}
	}

	/**
	 * Same success test as MConfirmReceiveCallBack; on success it toasts that the goods are sent.
	 */
	private class MConfirmSendCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				      JSONObject jsonObj = JSONUtils.isValidate(OrderDetailActivity.this, jsonStrResult);
				      if (null != jsonObj && !jsonObj.isNull("state") && jsonObj.getInt("state") ==0) {

				    	  // 成功
				    	  WCApplication.showToast("已发货");
				    	  GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC = true;
				    	  OrderDetailActivity.this.finish();

				      }
				      else {
				    	  WCApplication.showToast("请重试");
				      }

			} catch (JSONException e1) {
				WCApplication.showToast("请重试");
			}

		}
	}

	/**
	 * Looks up every view once, sets the initial visibility (content hidden, spinner shown, error
	 * hidden) and registers the click listeners. It must run after setContentView and the custom
	 * title setup in onCreate, since the back button and title come from the nav_title_common
	 * layout.
	 */
	private void getAllWidgets() {

		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView titleTV = (TextView) findViewById(R.id.nav_title_title_text);
		titleTV.setText("订单详情");
		// 右侧按钮
		this.naviRightButton = (Button) findViewById(R.id.nav_title_btn_right);
		// The share button starts hidden; onPostExecute shows it only in shop-owner mode when the
		// order has share data.
		this.naviRightButton.setText("分享");
		this.naviRightButton.setOnClickListener(this);
		this.naviRightButton.setVisibility(View.GONE);

		mainRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.order_detail_relativelayout_main);
		mainRelativeLayout.setVisibility(View.GONE);

		mProgressBar = (ProgressBar) this
				.findViewById(R.id.order_detail_progressbar);
		mProgressBar.setVisibility(View.VISIBLE);

		netErrorRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		// Tapping the error layout starts a fresh load. It is the only retry path after a failed
		// load.
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
		});

		this.bottomMainLinearLayout = (LinearLayout) findViewById(R.id.order_detail_bottom_bar_linearlayout_main);

		((RelativeLayout) findViewById(R.id.order_detail_head_relativelayout_main)).setOnClickListener(this);
		this.headLogoImageView = (ImageView) findViewById(R.id.order_detail_head_imageview_logo);
		this.headTitleTextView = (TextView) findViewById(R.id.order_detail_head_textview_title);
		this.headRightTipTextView = (TextView) findViewById(R.id.order_detail_head_textview_right_tip);
		this.payingBillItemsListView = (CustomInScrollViewListView) findViewById(R.id.order_detail_module_items_customlistview);
		// The adapter gets this list and the list view; items are added after a successful load.
		payingBillItems = new ArrayList<WCItemItem>();
		adapterPayingBillItems = new CustomInScrollViewPayingBillItemsAdapter(
				this, payingBillItems, payingBillItemsListView);
		this.payingBillItemsListView.setAdapter(adapterPayingBillItems);

		this.trafficLLMain = (LinearLayout) findViewById(R.id.order_detail_traffictype_linearlayout_main);
		this.trafficTitleTextView = (TextView) findViewById(R.id.order_detail_traffictype_textview_title);
		this.trafficShopAddressTextView = (TextView) findViewById(R.id.order_detail_traffictype_textview_shopaddress);

		this.trafficSongHuoMainRelativeLayout = (RelativeLayout) findViewById(R.id.order_detail_traffictype_relativelayout_songhuo_main);
		this.trafficSongHuoMainRelativeLayout.setOnClickListener(this);
		this.trafficSongHuoMyAddressItemMainRelativeLayout = (RelativeLayout) findViewById(R.id.order_detail_traffictype_relativelayout_songhuo_myaddressitem_main);
		this.trafficSongHuoMyAddressItemNameTextView = (TextView) findViewById(R.id.order_detail_traffictype_textview_songhuo_myaddressitem_name);
		this.trafficSongHuoMyAddressItemPhoneTextView = (TextView) findViewById(R.id.order_detail_traffictype_textview_songhuo_myaddressitem_phone);
		this.trafficSongHuoMyAddressItemAddressTextView = (TextView) findViewById(R.id.order_detail_traffictype_textview_songhuo_myaddressitem_address);

		this.notesLLMain = (LinearLayout) findViewById(R.id.order_detail_notes_linearlayout_main);
		this.notesTVNotes = (TextView) findViewById(R.id.order_detail_notes_textview_notes);

		this.orderinfoTitleTextView = (TextView) findViewById(R.id.order_detail_orderinfo_textview_title);
		this.orderinfoOutTradeNoTextView = (TextView) findViewById(R.id.order_detail_orderinfo_textview_out_trade_no);
		this.orderinfoAddTimeTextView = (TextView) findViewById(R.id.order_detail_orderinfo_textview_add_time);
		this.orderinfoStatusTextView = (TextView) findViewById(R.id.order_detail_orderinfo_textview_status);

		this.orderinfoQRCodeLinearLayout = (LinearLayout) findViewById(R.id.order_detail_orderinfo_qrcode_linearlayout_main);
		this.orderinfoQRCodeImageView = (ImageView) findViewById(R.id.order_detail_orderinfo_qrcode_imageview_qrcode);
		this.orderinfoQRCodeTextView = (TextView) findViewById(R.id.order_detail_orderinfo_qrcode_textview_code);

		this.itemsLLMain = (LinearLayout) findViewById(R.id.order_detail_items_linearlayout_main);
		this.feeSummaryItemsTotalPriceTV = (TextView) findViewById(R.id.order_detail_fee_summary_textview_itemstotalprice);
		this.feeSummaryFullGiftLL = (LinearLayout) findViewById(R.id.order_detail_fee_summary_linearlayout_fullgift);
		this.feeSummaryFullGiftHeadTV = (TextView) findViewById(R.id.order_detail_fee_summary_textview_fullgift_head);
		this.feeSummaryFullGiftTV = (TextView) findViewById(R.id.order_detail_fee_summary_textview_fullgift);
		this.feeSummaryFullMinusPriceLL = (LinearLayout) findViewById(R.id.order_detail_fee_summary_linearlayout_fullminusprice);
		this.feeSummaryFullMinusPriceHeadTV = (TextView) findViewById(R.id.order_detail_fee_summary_textview_fullminusprice_head);
		this.feeSummaryFullMinusPriceTV = (TextView) findViewById(R.id.order_detail_fee_summary_textview_fullminusprice);
		this.feeSummaryOnlinepayMinusPriceLL = (LinearLayout) findViewById(R.id.order_detail_fee_summary_linearlayout_onlinepayminusprice);
		this.feeSummaryOnlinepayMinusPriceTV = (TextView) findViewById(R.id.order_detail_fee_summary_textview_onlinepayminusprice);
		this.feeSummaryDeliveryPriceLL = (LinearLayout) findViewById(R.id.order_detail_fee_summary_linearlayout_deliveryprice);
		this.feeSummaryDeliveryPriceTV = (TextView) findViewById(R.id.order_detail_fee_summary_textview_deliveryprice);
		this.feeSummaryCurOrderPriceTV = (TextView) findViewById(R.id.order_detail_fee_summary_textview_curorderprice);

		this.bottomBarDoCancelPayOrderButton = (TextView) findViewById(R.id.order_detail_bottom_bar_textview_do_cancel_pay_order_button);
		this.bottomBarDoRePayOrderButton = (TextView) findViewById(R.id.order_detail_bottom_bar_textview_do_repay_order_button);
		this.bottomBarDoTelCuiDanButton = (TextView) findViewById(R.id.order_detail_bottom_bar_textview_do_tel_cuidan_button);
		this.bottomBarDoConfirmReceiveButton = (TextView) findViewById(R.id.order_detail_bottom_bar_textview_do_confirm_receive_button);
		this.bottomBarDoEvaluateButton = (TextView) findViewById(R.id.order_detail_bottom_bar_textview_do_evaluate_button);
		this.bottomBarDoDisAcceptOrderButton = (TextView) findViewById(R.id.order_detail_bottom_bar_textview_do_dis_accept_order_button);
		this.bottomBarDoAcceptOrderButton = (TextView) findViewById(R.id.order_detail_bottom_bar_textview_do_accept_order_button);
		this.bottomBarDoConfirmSendButton = (TextView) findViewById(R.id.order_detail_bottom_bar_textview_do_confirm_send_button);
		this.bottomBarDoCancelPayOrderButton.setOnClickListener(this);
		this.bottomBarDoRePayOrderButton.setOnClickListener(this);
		this.bottomBarDoTelCuiDanButton.setOnClickListener(this);
		this.bottomBarDoConfirmReceiveButton.setOnClickListener(this);
		this.bottomBarDoEvaluateButton.setOnClickListener(this);
		this.bottomBarDoDisAcceptOrderButton.setOnClickListener(this);
		this.bottomBarDoAcceptOrderButton.setOnClickListener(this);
		this.bottomBarDoConfirmSendButton.setOnClickListener(this);

	}

	/**
	 * Loads the order off the main thread. onPreExecute shows only the spinner, doInBackground
	 * posts oid to order/viewApi and returns the raw reply, and onPostExecute parses it and shows
	 * either the content or the error layout.
	 */
	private class OrderDetailLoadTask extends
			AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			netErrorRelativeLayout.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mainRelativeLayout.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Starts empty, so an IOException or TimeoutException returns an empty string. That
			// leads to the error layout unless JSONUtils.isValidate yields an object with state 0.
			String jsonStrResult = "";
			try {
				Bundle bundle_params = new Bundle();
				bundle_params.putInt("oid", OrderDetailActivity.this.orderId);
				jsonStrResult = HttpConnectionUtils.doPost("order/viewApi",
						bundle_params);
			} catch (IOException e) {

			} catch (TimeoutException e) {

			}
			return jsonStrResult;
		}

		@Override
		protected void onPostExecute(String jsonStrResult) {
			// Stays true unless state is 0 and parsing the data object returns. Every other path,
			// including a JSONException, ends with the error layout shown.
			boolean loadFailed = true;
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						OrderDetailActivity.this, jsonStrResult);
				if (null != jsonObj) {

					if (jsonObj.getInt("state") == 0) {

						curOrderItem = WCOrderItemParser.parseItem(jsonObj
								.getJSONObject("data"));
						// Cleared right after parsing, before the views are filled, so failures in
						// the fillers below do not flip the screen to the error layout.
						loadFailed = false;

						// Items are appended, not replaced. This branch runs only on a successful
						// load, which hides the error layout that triggers reloads.
						for (WCItemItem item : curOrderItem.getItems()) {
							adapterPayingBillItems.add(item);
						}
						adapterPayingBillItems.notifyDataSetChanged();

						if (null != curOrderItem) {
							// Buying directly in the shop hides the items section;
							// setDataForTraffic and setDataForNotes hide their sections on the
							// same flag.
							if (curOrderItem.isBuyDirectInShop()) {
								itemsLLMain.setVisibility(View.GONE);
							} else {
								itemsLLMain.setVisibility(View.VISIBLE);
							}

						}
						// 右侧按钮
						if (isShopBossModule && curOrderItem.getShare() != null) {
							naviRightButton.setVisibility(View.VISIBLE);
						} else {
							naviRightButton.setVisibility(View.GONE);
						}

						// Each filler reads curOrderItem, which is set by now.
						// setDataForFeeSummary and setDataForBottomBarButtons do not check it for
						// null, so they must run only after a successful parse.
						setDataForHead();
						setDataForTraffic();
						setDataForNotes();
						setDataForOrderinfo();
						setDataForFeeSummary();
						setDataForBottomBarButtons();

					}
				}
			} catch (JSONException e) {

			}
			if (loadFailed) {
				netErrorRelativeLayout.setVisibility(View.VISIBLE);
				mainRelativeLayout.setVisibility(View.GONE);
			} else {
				netErrorRelativeLayout.setVisibility(View.GONE);
				mainRelativeLayout.setVisibility(View.VISIBLE);
			}
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancels any running load with cancel(false). That lets doInBackground finish but keeps
	 * onPostExecute from running for the cancelled task. It then starts a new task with an
	 * argument that doInBackground does not read.
	 */
	private void startLoadDataFromNet() {
		if (null != this.curNetTask) {
			this.curNetTask.cancel(false);
		}
		this.curNetTask = new OrderDetailLoadTask();
		this.curNetTask.execute(0);
	}

	/**
	 * Called from onDestroy so that a load still running does not reach onPostExecute after the
	 * activity is gone.
	 */
	private void stopLoadDataFromNet() {
		if (null != this.curNetTask) {
			this.curNetTask.cancel(false);
		}
	}

	/**
	 * In shop-owner mode the head shows the buyer; otherwise it shows the shop. The same choice
	 * decides where a tap on the head leads.
	 */
	private boolean shouldShowUserNotShop_ForHead() {
		if (null != this.curOrderItem && this.isShopBossModule)
			return true;
		else
			return false;
	}

	/**
	 * Sets the head title, the right-hand tip and the logo, picking the buyer's avatar or the
	 * shop's logo through shouldShowUserNotShop_ForHead.
	 */
	private void setDataForHead() {
		if (null != this.curOrderItem) {
			if (shouldShowUserNotShop_ForHead()) {
				// 给用户的
				this.headRightTipTextView.setText("个人主页");
				this.headTitleTextView
						.setText(Constants.VALID_STRING(null != this.curOrderItem.getUser()
								? this.curOrderItem.getUser().getUsername() : null));
				if (null != this.curOrderItem.getUser()
						&& null != this.curOrderItem.getUser().getAvatar()
						&& this.curOrderItem.getUser().getAvatar().length() > 0) {
					// The tag records the requested URL. onLoadingComplete keeps the loaded bitmap
					// only when its URI still equals the tag; otherwise it puts the default avatar
					// back. It then clears the tag to an empty string.
					this.headLogoImageView.setTag(this.curOrderItem.getUser()
							.getAvatar());
					this.imageLoader
							.displayImage(
									this.curOrderItem.getUser().getAvatar(),
									this.headLogoImageView,
									this.optionsUserAvatar,
									new SimpleImageLoadingListener() {
										@Override
										public void onLoadingStarted(
												String imageUri, View view) {

										}

										@Override
										public void onLoadingFailed(
												String imageUri, View view,
												FailReason failReason) {

										}

										@Override
										public void onLoadingComplete(
												String imageUri, View view,
												Bitmap loadedImage) {
											if (!imageUri
													.equals(headLogoImageView
															.getTag())) {
												headLogoImageView
														.setImageResource(R.drawable.icon_user_avatar);
											}
											headLogoImageView.setTag("");
										}
									});
				} else {
					// With no avatar URL, the tag is cleared and the default avatar is shown
					// directly, without calling the image loader.
					this.headLogoImageView.setTag("");
					this.headLogoImageView
							.setImageResource(R.drawable.icon_user_avatar);
				}
			} else {
				// 给店铺的
				this.headRightTipTextView.setText("店铺主页");
				this.headTitleTextView
						.setText(Constants.VALID_STRING(this.curOrderItem
								.getShop().getName()));
				if (null != this.curOrderItem.getShop()
						&& null != this.curOrderItem.getShop().getLogo()
						&& this.curOrderItem.getShop().getLogo().length() > 0) {
					// Same tag check as the avatar branch, with the shop placeholder image.
					this.headLogoImageView.setTag(this.curOrderItem.getShop()
							.getLogo());
					this.imageLoader
							.displayImage(
									this.curOrderItem.getShop().getLogo(),
									this.headLogoImageView,
									this.optionsShopLogo,
									new SimpleImageLoadingListener() {
										@Override
										public void onLoadingStarted(
												String imageUri, View view) {

										}

										@Override
										public void onLoadingFailed(
												String imageUri, View view,
												FailReason failReason) {

										}

										@Override
										public void onLoadingComplete(
												String imageUri, View view,
												Bitmap loadedImage) {
											if (!imageUri
													.equals(headLogoImageView
															.getTag())) {
												headLogoImageView
														.setImageResource(R.drawable.icon_welfare_detail_shop);
											}
											headLogoImageView.setTag("");
										}
									});
				} else {
					this.headLogoImageView.setTag("");
					this.headLogoImageView
							.setImageResource(R.drawable.icon_welfare_detail_shop);
				}
			}
		}
	}

	/**
	 * Traffic type 2 is shown as home delivery with the buyer's address; every other value is
	 * shown as in-store pickup with the pickup address.
	 */
	private void setDataForTraffic() {
		if (null != this.curOrderItem) {
			if (this.curOrderItem.isBuyDirectInShop()) {
				trafficLLMain.setVisibility(View.GONE);
			} else {
				trafficLLMain.setVisibility(View.VISIBLE);

				if (this.curOrderItem.getTrafficType() == 2) {
					this.trafficTitleTextView.setText("送货上门");
					this.trafficShopAddressTextView.setVisibility(View.GONE);
					this.trafficSongHuoMainRelativeLayout
							.setVisibility(View.VISIBLE);
					// A delivery order without an address hides the address row. Taps on the
					// delivery row then do nothing, because onClick checks the address too.
					if (null == this.curOrderItem.getAddress()) {
						this.trafficSongHuoMyAddressItemMainRelativeLayout
								.setVisibility(View.GONE);
					} else {
						this.trafficSongHuoMyAddressItemMainRelativeLayout
								.setVisibility(View.VISIBLE);
						this.trafficSongHuoMyAddressItemNameTextView
								.setText(Constants.VALID_STRING(this.curOrderItem
										.getAddress().getUsername()));
						this.trafficSongHuoMyAddressItemPhoneTextView
								.setText(Constants.VALID_STRING(this.curOrderItem
										.getAddress().getPhone()));
						// Shows the detail address followed by the bracketed address; for example,
						// detail "Room 3" and address "North Street" give "Room 3 [North Street]".
						this.trafficSongHuoMyAddressItemAddressTextView
								.setText(Constants.VALID_STRING(this.curOrderItem
										.getAddress().getDetailAddress())
										+ " ["
										+ Constants.VALID_STRING(this.curOrderItem
												.getAddress().getAddress())
										+ "]");
					}

				} else {
					this.trafficTitleTextView.setText("到店自取");
					this.trafficShopAddressTextView.setVisibility(View.VISIBLE);
					this.trafficShopAddressTextView.setText("[店铺地址]\n"
							+ Constants.VALID_STRING(this.curOrderItem
									.getPickupAddress()));
					this.trafficSongHuoMainRelativeLayout
							.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shows the buyer's note in the theme colour, or a gray placeholder when CHECK_VALID_STRING
	 * rejects the note.
	 */
	private void setDataForNotes() {
		if (null != this.curOrderItem) {
			if (this.curOrderItem.isBuyDirectInShop()) {
				notesLLMain.setVisibility(View.GONE);
			} else {
				notesLLMain.setVisibility(View.VISIBLE);
				if (Constants.CHECK_VALID_STRING(curOrderItem.getNotes())) {
					notesTVNotes.setText(Constants.VALID_STRING(curOrderItem
							.getNotes()));
					notesTVNotes.setTextColor(getResources().getColor(
							R.color.theme_main_color));
				} else {
					notesTVNotes.setText("无");
					notesTVNotes.setTextColor(getResources().getColor(
							R.color.wc_light_gray_text_color));
				}
			}
		}
	}

	/**
	 * Fills the order info: a title chosen by the direct-buy flag, the trade number, the formatted
	 * add time and a status text that GlobalUtils derives from status, evaluated and drawback
	 * status.
	 */
	private void setDataForOrderinfo() {
		if (null != this.curOrderItem) {
			if (this.curOrderItem.isBuyDirectInShop()) {
				this.orderinfoTitleTextView.setText("现场买单");
			} else {
				this.orderinfoTitleTextView.setText("订单信息");
			}
			this.orderinfoOutTradeNoTextView
					.setText(Constants.VALID_STRING(this.curOrderItem
							.getOutTradeNo()));
			this.orderinfoAddTimeTextView
					.setText(DateUtil
							.getDateStringForOrderAddTime(this.curOrderItem
									.getAddTime()));
			this.orderinfoStatusTextView
					.setText(GlobalUtils.getOrderStatusText(
							this.curOrderItem.getStatus(),
							this.curOrderItem.getEvaluated(),
							this.curOrderItem.getDrawbackStatus()));

			// The consume code block appears only when drawback status is 0, status is 6 or 13, the
			// order belongs to the logged-in user and the consume code is non-empty.
			if (shouldShowQRCodeModuleWithOrderItem()) {
				this.orderinfoQRCodeLinearLayout.setVisibility(View.VISIBLE);

				try {
					String contentString = this.curOrderItem.getConsumeCode();
					contentString = "zwxordconco://" + contentString;
					Bitmap qrCodeBitmap = EncodingHandler.createQRCode(
							contentString, SystemUtil.dip2px(240));
					this.orderinfoQRCodeImageView.setImageBitmap(qrCodeBitmap);
				} catch (WriterException e) {
					// An encoding failure hides the whole block, so the code label set below is
					// not seen either.
					this.orderinfoQRCodeLinearLayout.setVisibility(View.GONE);
					e.printStackTrace();
				}
				this.orderinfoQRCodeTextView.setText("消费密码: "
						+ this.curOrderItem.getConsumeCode());

			} else {
				this.orderinfoQRCodeLinearLayout.setVisibility(View.GONE);
			}

		}
	}

	private boolean shouldShowQRCodeModuleWithOrderItem() {
		if (null != this.curOrderItem
				&& this.curOrderItem.getDrawbackStatus() == 0
				&& (this.curOrderItem.getStatus() == 6 || this.curOrderItem.getStatus() == 13)
				&& WCUser.user().isCurrentLogonUserWithUserId(
						curOrderItem.getUserId())
				&& Constants
						.CHECK_VALID_STRING(this.curOrderItem.getConsumeCode()))
			return true;
		else
			return false;
	}

	/**
	 * Builds the fee breakdown. Each optional row (full gift, full discount, online-pay discount,
	 * delivery fee) is shown only when its has_ test or the traffic type allows it. Every price
	 * passes through GlobalUtils.getShownTextWithOrderItemPrice. It assumes curOrderItem is
	 * non-null.
	 */
	private void setDataForFeeSummary() {
		this.feeSummaryItemsTotalPriceTV
				.setText("¥ "
						+ GlobalUtils
								.getShownTextWithOrderItemPrice(this.curOrderItem
										.getItemsTotalPrice()));
		if (this.curOrderItem.has_FullGift()) {
			this.feeSummaryFullGiftLL.setVisibility(View.VISIBLE);
			this.feeSummaryFullGiftHeadTV
					.setText("满¥"
							+ GlobalUtils.getShownTextWithOrderItemPrice(this.curOrderItem
									.getFullGiftStepPrice()) + "赠送");
			this.feeSummaryFullGiftTV.setText(Constants
					.VALID_STRING(this.curOrderItem.getFullGift()));
		} else {
			this.feeSummaryFullGiftLL.setVisibility(View.GONE);
		}

		if (this.curOrderItem.has_FullMinusPrice()) {
			this.feeSummaryFullMinusPriceLL.setVisibility(View.VISIBLE);
			// The head reads "spend at least ¥<step> and get a reduction"; the amount column shows
			// "- ¥ " plus the reduction.
			this.feeSummaryFullMinusPriceHeadTV
					.setText("满¥"
							+ GlobalUtils.getShownTextWithOrderItemPrice(this.curOrderItem
									.getFullMarkDownStepPrice()) + "立减");
			this.feeSummaryFullMinusPriceTV
					.setText("- ¥ "
							+ GlobalUtils.getShownTextWithOrderItemPrice(this.curOrderItem
									.getFullMarkDownPrice()));
		} else {
			this.feeSummaryFullMinusPriceLL.setVisibility(View.GONE);
		}

		if (this.curOrderItem.has_OnlinepayMinusPrice_OrderSelf()) {
			this.feeSummaryOnlinepayMinusPriceLL.setVisibility(View.VISIBLE);
			this.feeSummaryOnlinepayMinusPriceTV
					.setText("- ¥ "
							+ GlobalUtils.getShownTextWithOrderItemPrice(this.curOrderItem
									.getOnlinePayMinusPrice()));
		} else {
			this.feeSummaryOnlinepayMinusPriceLL.setVisibility(View.GONE);
		}

		// The delivery row exists only for traffic type 2. A fee of 0 or less is shown as "¥ 0"
		// instead of a signed amount.
		if (this.curOrderItem.getTrafficType() == 2) {
			this.feeSummaryDeliveryPriceLL.setVisibility(View.VISIBLE);
			if (this.curOrderItem.getDeliveryPrice() > 0) {
				this.feeSummaryDeliveryPriceTV
						.setText("+ ¥ "
								+ GlobalUtils.getShownTextWithOrderItemPrice(this.curOrderItem
										.getDeliveryPrice()));
			} else {
				this.feeSummaryDeliveryPriceTV.setText("¥ 0");
			}
		} else {
			this.feeSummaryDeliveryPriceLL.setVisibility(View.GONE);
		}

		// The final total is the order's totalFee as parsed, not recomputed from the rows above.
		this.feeSummaryCurOrderPriceTV
				.setText("¥ "
						+ GlobalUtils
								.getShownTextWithOrderItemPrice(this.curOrderItem
										.getTotalFee()));

	}

	/**
	 * Every button is hidden first, so only the buttons chosen for the current state stay visible,
	 * and the bar itself is hidden when none are chosen. Buttons appear only when drawback status
	 * is 0 and evaluated is 0 or less. Shop owner: status 3 shows reject and accept, status 6
	 * shows reject and confirm send. Buyer, only when the order belongs to the logged-in user:
	 * status 0 shows cancel and repay, 6 or 9 shows call and confirm receive, and 7, 10, 11, 12
	 * or 16 shows evaluate.
	 */
	private void setDataForBottomBarButtons() {
		this.bottomBarDoCancelPayOrderButton.setVisibility(View.GONE);
		this.bottomBarDoRePayOrderButton.setVisibility(View.GONE);
		this.bottomBarDoTelCuiDanButton.setVisibility(View.GONE);
		this.bottomBarDoConfirmReceiveButton.setVisibility(View.GONE);
		this.bottomBarDoEvaluateButton.setVisibility(View.GONE);
		this.bottomBarDoDisAcceptOrderButton.setVisibility(View.GONE);
		this.bottomBarDoAcceptOrderButton.setVisibility(View.GONE);
		this.bottomBarDoConfirmSendButton.setVisibility(View.GONE);

		boolean shouldShowBottomView = false;
		if (0 == this.curOrderItem.getDrawbackStatus()
				&& 0 >= this.curOrderItem.getEvaluated()) {
			// Shop-owner mode does not compare the order's user ID with the logged-in user; only
			// the buyer branch does.
			if (this.isShopBossModule) {
				switch (this.curOrderItem.getStatus()) {
				case 3:
					shouldShowBottomView = true;
					this.bottomBarDoDisAcceptOrderButton.setVisibility(View.VISIBLE);
					this.bottomBarDoAcceptOrderButton.setVisibility(View.VISIBLE);
					break;
				case 6:
					shouldShowBottomView = true;
					this.bottomBarDoDisAcceptOrderButton.setVisibility(View.VISIBLE);
					this.bottomBarDoConfirmSendButton.setVisibility(View.VISIBLE);
					break;
				}
			} else {
				if (WCUser.user().isCurrentLogonUserWithUserId(
						curOrderItem.getUserId())) {
					switch (this.curOrderItem.getStatus()) {
					case 0:
						shouldShowBottomView = true;
						this.bottomBarDoCancelPayOrderButton
								.setVisibility(View.VISIBLE);
						this.bottomBarDoRePayOrderButton
								.setVisibility(View.VISIBLE);
						break;
					case 6:
					case 9:
						shouldShowBottomView = true;
						this.bottomBarDoTelCuiDanButton
								.setVisibility(View.VISIBLE);
						this.bottomBarDoConfirmReceiveButton
								.setVisibility(View.VISIBLE);
						break;
					case 7:
					case 10:
					case 11:
					case 12:
					case 16:
						shouldShowBottomView = true;
						this.bottomBarDoEvaluateButton
								.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
				}
			}

		}

		if (shouldShowBottomView) {
			this.bottomMainLinearLayout.setVisibility(View.VISIBLE);
		} else {
			this.bottomMainLinearLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView and setFeatureInt after it for the
		// custom title bar to apply. getAllWidgets then finds the title views inside
		// nav_title_common.
		super.onCreate(savedInstanceState);
		// 设置自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_order_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		Bundle extras = getIntent().getExtras();
		// Absent extras leave the defaults: customer mode, orderId 0 and not opened from a
		// notification.
		if (null != extras) {
			if (extras.containsKey("isShopBossModule")) {
				this.isShopBossModule = extras.getBoolean("isShopBossModule");
			}
			if (extras.containsKey("orderId")) {
				this.orderId = extras.getInt("orderId");
			}
			if (extras.containsKey("fromNotificationClicked")) {
				this.fromNotificationClicked = extras.getBoolean(
						"fromNotificationClicked", false);
			}
		}

		// Both option sets show their placeholder for an empty URI, on failure and while loading,
		// and reset the view first, so the previous image is cleared before a new load.
		optionsUserAvatar = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_user_avatar)
				.showImageOnFail(R.drawable.icon_user_avatar)
				.showImageOnLoading(R.drawable.icon_user_avatar)
				.delayBeforeLoading(0).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

		optionsShopLogo = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_welfare_detail_shop)
				.showImageOnFail(R.drawable.icon_welfare_detail_shop)
				.showImageOnLoading(R.drawable.icon_welfare_detail_shop)
				.delayBeforeLoading(0).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

		getAllWidgets();

		// Lets the first onResume bind the HTTP service; later resumes skip the bind.
		isInitial = true;
		IntentFilter intentFilter = new IntentFilter();
		mBroadCastReciver = new MyBroadcastReciver();

		registerReceiver(mBroadCastReciver, intentFilter);

		// The initial load does not wait for the service binding, because OrderDetailLoadTask
		// posts through HttpConnectionUtils directly.
		startLoadDataFromNet();

	}

	@Override
	public void onClick(View v) {
		// Drops taps that FastClickUtil reports as a fast double click, for every view handled
		// here.
		if (FastClickUtil.isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:// 返回图标
			this.finish();
			break;
		case R.id.nav_title_btn_right:
			// Re-checks the mode, the share data and non-empty share content before handing the
			// share object to GlobalUtils.shareToThirdParty.
			if (this.isShopBossModule && this.curOrderItem != null
					&& this.curOrderItem.getShare() != null
					&& Constants.CHECK_VALID_STRING(this.curOrderItem.getShare().getContent())) {
				GlobalUtils.shareToThirdParty(OrderDetailActivity.this,
						this.curOrderItem.getShare());
			}
			break;

		// Cancel, reject, send and receive each ask for confirmation first, while accept and repay
		// send at once.
		case R.id.order_detail_bottom_bar_textview_do_cancel_pay_order_button: {
			new AlertDialog.Builder(this)  
		      .setTitle("确定取消订单吗？")  
		      .setPositiveButton("是的！我确定", new DialogInterface.OnClickListener() {  
		          
		         @Override  
		         public void onClick(DialogInterface dialog, int which) {  

		        	 doCancelPayOrder_Http();
		         
		         }  
		      })  
		      .setNegativeButton("哦哦~点错了", null)  
		      .show();  
		}
			break;
			
		case R.id.order_detail_bottom_bar_textview_do_repay_order_button: {
			clickedBtnDoRePayOrder();
		}
			break;

		case R.id.order_detail_bottom_bar_textview_do_dis_accept_order_button: {
			new AlertDialog.Builder(this)  
		      .setTitle("确定拒绝订单吗？")  
		      .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		          
		         @Override  
		         public void onClick(DialogInterface dialog, int which) {  

		        	 doNotAcceptOrder_Http();
		         
		         }  
		      })  
		      .setNegativeButton("取消", null)  
		      .show();  
		}
			break;
			
		case R.id.order_detail_bottom_bar_textview_do_accept_order_button: {
			doAcceptOrder_Http();
		}
			break;
			
		case R.id.order_detail_bottom_bar_textview_do_confirm_send_button: {
			new AlertDialog.Builder(this)  
		      .setTitle("确定发货吗？")  
		      .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		          
		         @Override  
		         public void onClick(DialogInterface dialog, int which) {  

		        	 doConfirmSend_Http();
		         
		         }  
		      })  
		      .setNegativeButton("取消", null)  
		      .show();  
		}
			break;
			
		case R.id.order_detail_bottom_bar_textview_do_confirm_receive_button: {
			new AlertDialog.Builder(this)  
		      .setTitle("确定已经收货吗？")  
		      .setPositiveButton("是的！我确定", new DialogInterface.OnClickListener() {  
		          
		         @Override  
		         public void onClick(DialogInterface dialog, int which) {  

		        	 doConfirmReceive_Http();
		         
		         }  
		      })  
		      .setNegativeButton("哦哦~点错了", null)  
		      .show();
		}
			break;

		case R.id.order_detail_bottom_bar_textview_do_tel_cuidan_button: {
			if (null != this.curOrderItem
					&& null != this.curOrderItem.getShop()
					&& Constants.CHECK_VALID_STRING(this.curOrderItem.getShop().getContacts())) {
				// The shop's contacts string is split on commas into a pick list, so "111,222"
				// gives two entries. The chosen number opens the dialer through ACTION_DIAL, which
				// does not place the call itself.
				final String[] contactsArray = this.curOrderItem.getShop().getContacts().split(",");
				new AlertDialog.Builder(this)
						.setTitle("请提前下单,避免高峰拥堵哦~")
						.setItems(contactsArray,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which >= 0 && which < contactsArray.length) {
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_DIAL);
											intent.setData(Uri
													.parse("tel:" + contactsArray[which]));
											OrderDetailActivity.this
													.startActivity(intent);
										}
									}
								}).show();
			}
		}
			break;
			
		case R.id.order_detail_bottom_bar_textview_do_evaluate_button: {
			// Needs a logged-in user; otherwise GlobalUtils.alertLogin is shown and nothing opens.
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(this);
				return;
			}
			// Opens the evaluation screen for this order and shop, with itemId and shopEvaluateId
			// both 0.
			Intent intent = new Intent(this, WCEvaluateCreateActivity.class);
			intent.putExtra("initialOrderId", this.orderId);
			intent.putExtra("shopId", this.curOrderItem.getShopId());
			intent.putExtra("itemId", 0);
			intent.putExtra("shopEvaluateId", 0);
			startActivityForResult(intent, Request_Code_Create_Evaluate);
		}
			break;

		case R.id.order_detail_head_relativelayout_main: {
			// A tap on the head follows the same choice as setDataForHead: the buyer's home page
			// in shop-owner mode, the shop's page otherwise.
			if (shouldShowUserNotShop_ForHead()) {
				// 给用户
				Intent intent = new Intent();
				intent.setClass(this, MyHomePageActivity.class);
				intent.putExtra("userId",
						this.curOrderItem.getUser().getIdd());
				intent.putExtra("username",
						this.curOrderItem.getUser().getUsername());
				this.startActivity(intent);
			} else {
				Intent intent = new Intent(this, ShopHomePageActivity.class);
				intent.putExtra("shopId", this.curOrderItem.getShop().getIdd());
				intent.putExtra("initialShopName", Constants.VALID_STRING(this.curOrderItem
						.getShop().getName()));
				startActivity(intent);
			}
		}
			break;
			
		case R.id.order_detail_traffictype_relativelayout_songhuo_main: {
			// Opens the map only when the order has a delivery address.
			if (null != this.curOrderItem && null != this.curOrderItem.getAddress())
				changeToMyAddressMapShowVC();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the delivery address coordinates on WCMapShowActivity under a fixed pin label. Callers
	 * check first that the address is non-null.
	 */
	private void changeToMyAddressMapShowVC() {
		Intent intent = new Intent();
		intent.setClass(OrderDetailActivity.this, WCMapShowActivity.class);
		intent.putExtra("pinName", "收货地点");
		intent.putExtra("latitude",
				this.curOrderItem.getAddress().getLatitude());
		intent.putExtra("longitude",
				this.curOrderItem.getAddress().getLongitude());
		startActivity(intent);
	}

	/**
	 * True only from onCreate until the first onResume.
	 */
	private boolean isInitial = false;

	@Override
	protected void onResume() {
		super.onResume();

		if (isInitial) {
			// The first resume binds the HTTP service; setCurrentConnService also dismisses any
			// open progress dialog.
			setCurrentConnService();
		}

		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Tears down in this order: unbind the service if a bind was requested, cancel the load task,
	 * then unregister the receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		if (null != mConnService) {
			this.unbindService(mConnService);
			mConnService = null;
		}

		stopLoadDataFromNet();

		this.unregisterReceiver(mBroadCastReciver);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Goes through the overridden finish, so the notification case is also handled on back
		// press.
		finish();
		return;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			default:
				break;
			}
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * When opened from a notification, starts MainTabActivity with FLAG_ACTIVITY_CLEAR_TOP before
	 * finishing. An existing instance of it in the task is then brought to the top, with the
	 * activities above it removed. The success callbacks, the back button and the back icon all
	 * pass through here.
	 */
	@Override
	public void finish() {
		if (fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 将目标activity置于栈顶
			startActivity(intent);
		}
		super.finish();
	}

	/**
	 * Dismisses any open dialog first, then, when isShow is true, shows a new non-cancelable
	 * dialog with the message. Callers pass false and a null message to only dismiss, and every
	 * reply callback does so as its first step.
	 */
	private void showPd(boolean isShow, String message) {
		if (this.pd != null) {
			this.pd.dismiss();
			this.pd = null;
		}
		if (isShow) {
			this.pd = DialogUtils.getProgressDialogWithMessage(
					OrderDetailActivity.this, message);
			this.pd.setCancelable(false);
			this.pd.show();
		}
	}
}

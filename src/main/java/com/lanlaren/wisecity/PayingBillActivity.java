/*
 * Runs a checkout screen for one shop's order. On create it reads the shop id, an orders string
 * and a clear-cart flag from the launching intent, then POSTs to "pay/orderApi" with paytype 0 on
 * a background task. It parses the reply into curOrderItem and fills the item list,
 * delivery-method section, notes and fee summary from it. Pickup or delivery choices, a chosen
 * address and edited notes change curOrderItem and redraw the affected sections; address and notes
 * come back through onActivityResult. Submitting POSTs the same endpoint with paytype 2 through an
 * HttpConnectionService that is bound on the first onResume and unbound in onDestroy.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCMyAddressItem;
import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.item.WCOrderItemParser;
import com.lanlaren.wisecity.model.item.WCShoppingCartManager;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.view.CustomInScrollViewListView;
import com.lanlaren.wisecity.view.CustomInScrollViewPayingBillItemsAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back button, both traffic-type buttons, the delivery section, the notes
 * row and the submit button in onClick, dispatching on view id.
 */
public class PayingBillActivity extends Activity implements OnClickListener{

	
	/**
	 * Tag passed to GLog for this screen's debug output.
	 */
	private final String TAG = "PayingBillActivity";
	
	
	/**
	 * During a load only mProgressBar shows; afterwards exactly one of mainRelativeLayout or
	 * netErrorRelativeLayout is visible, depending on whether the load succeeded.
	 */
	private RelativeLayout mainRelativeLayout;
	private RelativeLayout netErrorRelativeLayout;
	private ProgressBar mProgressBar;
	
	
	/**
	 * The adapter is built over the same payingBillItems list instance, and loaded items are
	 * appended through the adapter.
	 */
	private CustomInScrollViewListView payingBillItemsListView;
	private CustomInScrollViewPayingBillItemsAdapter adapterPayingBillItems;
	private List<WCItemItem> payingBillItems;
	
	/**
	 * Per the request parameters, traffic type 1 is pickup at the shop and type 2 is delivery; the
	 * ZiQu button sets 1 and the SongHuo button sets 2.
	 */
	private ImageButton trafficZiQuImageButton;
	private ImageButton trafficSongHuoImageButton;
	private TextView trafficShopAddressTextView;
	private RelativeLayout trafficSongHuoMainRelativeLayout;
	private TextView trafficSongHuoNoAddressTipTextView;
	
	/**
	 * Holds the chosen address's name, phone and address lines, shown only in delivery mode once
	 * an address exists.
	 */
	private RelativeLayout trafficSongHuoMyAddressItemMainRelativeLayout;
	private TextView trafficSongHuoMyAddressItemNameTextView;
	private TextView trafficSongHuoMyAddressItemPhoneTextView;
	private TextView trafficSongHuoMyAddressItemAddressTextView;
	
	
	private TextView notesTVNotes;
	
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
	
	
	private TextView bottomBarTotalFeeTextView;
	
	
	/**
	 * The one load task in flight; it is cancelled before a replacement starts and again in
	 * onDestroy.
	 */
	private PayingBillLoadTask curNetTask;
	/**
	 * Set only in onServiceConnected and reset to null on disconnect, so it is null until the
	 * asynchronous bind completes.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null from the bind request until onDestroy; setCurrentConnService checks it so the
	 * service is bound at most once.
	 */
	private MConnService mConnService;
	/**
	 * Registered in onCreate with an empty IntentFilter and unregistered in onDestroy; its
	 * onReceive does nothing.
	 */
	private MyBroadcastReciver mBroadCastReciver;
	
	
	//进入此界面时依赖的参数
	private boolean initialShouldClearCartWhenOrderSuccess;
	/**
	 * Stays 0 and ordersForSending stays null when the launching intent omits them; both are sent
	 * in the load and submit requests.
	 */
	private int initialShopId;
	private String ordersForSending;//URL请求时需要的orders参数
	
	
	
	/**
	 * Null until the first successful load; the click handlers, fee summary and result handling
	 * dereference it without a check.
	 */
	private WCOrderItem curOrderItem;
	
	
	/**
	 * Distinguish the address-picker result from the notes-editor result in onActivityResult.
	 */
	private static final int Request_Code_PayingBill_ChooseMyAddress=9000;
	private static final int Request_Code_PayingBill_EditNotes=9001;
	
	/**
	 * Submit progress dialog; any previous one is dismissed before a new one is created, and the
	 * network callback dismisses it.
	 */
	private ProgressDialog pd;
	
	/**
	 * True from onCreate until the first onResume, so the service binding is started only once per
	 * activity instance.
	 */
	private boolean isInitial = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and setFeatureInt can
        // only apply the title layout after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_paying_bill);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 
        		R.layout.nav_title_common);
        
        //初始activity所依赖的参数
        Bundle bundle = getIntent().getExtras();  
        // Each key is read only if present, so a missing extra leaves the field at false, 0 or
        // null.
        if (bundle != null) { 
        	if(bundle.containsKey("initialShouldClearCartWhenOrderSuccess"))
        		initialShouldClearCartWhenOrderSuccess = bundle.getBoolean("initialShouldClearCartWhenOrderSuccess");
        	if(bundle.containsKey("initialShopId"))
        		initialShopId = bundle.getInt("initialShopId");
        	if(bundle.containsKey("ordersForSending"))
        		ordersForSending = bundle.getString("ordersForSending");
        }
        
        
        // Views must be looked up before the load starts, because the task's onPreExecute changes
        // their visibility.
        getAllWidgets();
        isInitial = true;
        IntentFilter filter = new IntentFilter();
        mBroadCastReciver = new MyBroadcastReciver();
        registerReceiver(mBroadCastReciver,filter);
        
        
        // The load is started here and again only when the user taps the network-error layout.
        startLoadDataFromNet();
    }
    
    
    private class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }
    
    
    
    
    
	/**
	 * Casts the binder to HttpConnectionService.MBinder to reach the service instance that
	 * doHttpConfirmOrder posts through.
	 */
	public class MConnService implements ServiceConnection { 
		public void onServiceConnected(ComponentName cn, IBinder binder) { 
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)binder; 
			mService = mBinder.getService();
			GLog.d(TAG, "on Service onServiceConnected ");
        } 
    
        public void onServiceDisconnected(ComponentName cn) { 
        	GLog.d(TAG, "on Service Disconnected ");
        	mService = null; 
        } 
   } 
	
	
	/**
	 * BIND_AUTO_CREATE starts the service if needed; mService is filled later in
	 * onServiceConnected, not when this method returns.
	 */
	private void setCurrentConnService(){
		if(mConnService != null)
			return;
		Intent service = new Intent(PayingBillActivity.this, HttpConnectionService.class); 

		mConnService = new MConnService(); 	
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}
	
	
	
	
	
	
	
	
	/**
	 * Submits the order; it returns early without a request when the GlobalUtils installed-app
	 * check fails, and it needs curOrderItem loaded.
	 */
	private void doHttpConfirmOrder(){
		if(GlobalUtils.checkWXAppInstalledAndShowToast(PayingBillActivity.this)==false)
			return;
		
		if(pd != null)
			pd.dismiss();
		pd = DialogUtils.getProgressDialogWithMessage(this, "正在提交...");
		pd.setCancelable(false);
		pd.show();
		
		Bundle params = new Bundle();
		params.putString("orders", ordersForSending);
		// The preview load sends paytype 0; submission sends 2 with the same orders and shop id
		// plus the traffic fields below.
		params.putInt("paytype", 2);//2：在线支付（微信）
		params.putInt("shid", initialShopId);
		params.putInt("trty", curOrderItem.getTrafficType());//送货方式=>1：到店自取，2：送货上门
		// The address id is sent only for delivery, so a pickup order sends no addid.
		if(curOrderItem.getTrafficType()==2){
			params.putInt("addid", curOrderItem.getAddressId());//收货地址id
		}
		// Notes pass through VALID_STRING, as everywhere else notes are read or stored here.
		params.putString("notes", Constants.VALID_STRING(curOrderItem.getNotes()));
		
		// The order is posted only if the service is already bound; otherwise the dialog is closed,
		// the binding is started if none exists, and nothing is sent.
		if(mService != null)
		mService.doConnServer("pay/orderApi", HttpConnectionUtils.Verb.POST, params, new MHttpConfirmOrderCallBack());
		else {
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	
	/**
	 * Interprets the submit reply: state 0 is success, 1001 shows the server's data string in a
	 * dialog, anything else shows a retry toast.
	 */
	private class MHttpConfirmOrderCallBack extends HttpAcceptCallBack{
		public void onAcceptData(String jsonStrResult){
			
			// The dialog is dismissed first so it closes whichever branch is taken, including a
			// JSONException.
			if(pd != null)
				pd.dismiss();
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(PayingBillActivity.this, jsonStrResult);
				if(jsonObj!=null && jsonObj.isNull("state")==false && jsonObj.getInt("state")==0){
					
					// Only orders started from the cart clear that shop's cart entries, and only
					// after the server accepts the order.
					if(initialShouldClearCartWhenOrderSuccess)//如果时在购物车进入去下单的，那下单成功should清空该购物车中的商品
						WCShoppingCartManager.sharedInstance().emptyWithShopId(initialShopId);
					
					// Static flag read elsewhere so that order lists reload after a new order.
					GlobalUtils.ShouldReload_MyOrdersListVC_AndShopOrdersListVC=true;
					
					
					// The "data" object of the success reply is passed unchanged to the
					// GlobalUtils payment request helper.
					GlobalUtils.sendReqToWechatPay_WithOrderApiReturnData(PayingBillActivity.this, jsonObj.getJSONObject("data"));
				}
				else if(jsonObj!=null && jsonObj.getInt("state")==1001){
					if(jsonObj.isNull("data"))
						WCApplication.showToast("提交失败");
					else{
						new AlertDialog.Builder(PayingBillActivity.this)
						.setTitle("温馨提示")
						.setMessage(jsonObj.getString("data"))
						.setNegativeButton("确定",null)
						.show();
					}
				}
				else
					WCApplication.showToast("请重试");
			
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		
		}
	}
	
	
	
	
	
	/**
	 * Looks up every view once and sets the pre-load state: content hidden, spinner shown, error
	 * hidden, pickup selected and the delivery button hidden.
	 */
	private void getAllWidgets(){
		//设置左导航栏按钮
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView line1 = (TextView) findViewById(R.id.nav_title_title_text);
		line1.setText("结算中心");
        //设置右导航栏按钮
		Button btnRefresh = (Button)findViewById(R.id.nav_title_btn_right);
		btnRefresh.setVisibility(View.GONE);
		
		
		
		mainRelativeLayout = (RelativeLayout) findViewById(R.id.paying_bill_relativelayout_main);
		mainRelativeLayout.setVisibility(View.GONE);
		mProgressBar = (ProgressBar) findViewById(R.id.paying_bill_progressbar);
		mProgressBar.setVisibility(View.VISIBLE);
		netErrorRelativeLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
        netErrorRelativeLayout.setVisibility(View.GONE);
        // Tapping the error layout restarts the load task; the previous task, if any, is cancelled
        // first.
        netErrorRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
		});
        
        
        payingBillItemsListView  = (CustomInScrollViewListView) findViewById(R.id.paying_bill_module_items_customlistview);
        payingBillItems = new ArrayList<WCItemItem>();
        adapterPayingBillItems = new CustomInScrollViewPayingBillItemsAdapter(PayingBillActivity.this, payingBillItems, payingBillItemsListView);
        payingBillItemsListView.setAdapter(adapterPayingBillItems); 
        
        
        trafficZiQuImageButton = (ImageButton) findViewById(R.id.paying_bill_traffictype_ib_ziqu);
        trafficZiQuImageButton.setSelected(true);
        trafficZiQuImageButton.setOnClickListener(this);
        trafficSongHuoImageButton = (ImageButton) findViewById(R.id.paying_bill_traffictype_ib_songhuo);
        trafficSongHuoImageButton.setSelected(false);
        // Stays hidden until setDataForTraffic finds that both the shop and the order allow
        // delivery.
        trafficSongHuoImageButton.setVisibility(View.GONE);//如果能送货才显示此传送方式
        trafficSongHuoImageButton.setOnClickListener(this);
        trafficShopAddressTextView = (TextView) findViewById(R.id.paying_bill_traffictype_textview_shopaddress);
        trafficSongHuoMainRelativeLayout = (RelativeLayout) findViewById(R.id.paying_bill_traffictype_relativelayout_songhuo_main);
        trafficSongHuoMainRelativeLayout.setOnClickListener(this);
        trafficSongHuoNoAddressTipTextView = (TextView) findViewById(R.id.paying_bill_traffictype_textview_songhuo_noaddress_tip);
        trafficSongHuoMyAddressItemMainRelativeLayout = (RelativeLayout) findViewById(R.id.paying_bill_traffictype_relativelayout_songhuo_myaddressitem_main);
        trafficSongHuoMyAddressItemNameTextView = (TextView) findViewById(R.id.paying_bill_traffictype_textview_songhuo_myaddressitem_name);
        trafficSongHuoMyAddressItemPhoneTextView = (TextView) findViewById(R.id.paying_bill_traffictype_textview_songhuo_myaddressitem_phone);
        trafficSongHuoMyAddressItemAddressTextView = (TextView) findViewById(R.id.paying_bill_traffictype_textview_songhuo_myaddressitem_address);
        
        
        RelativeLayout notesRelativeLayout = (RelativeLayout) findViewById(R.id.paying_bill_notes_relativelayout);
        notesRelativeLayout.setOnClickListener(this);
        notesTVNotes = (TextView) findViewById(R.id.paying_bill_notes_textview_notes);
        
        feeSummaryItemsTotalPriceTV = (TextView) findViewById(R.id.paying_bill_fee_summary_textview_itemstotalprice);
        feeSummaryFullGiftLL = (LinearLayout) findViewById(R.id.paying_bill_fee_summary_linearlayout_fullgift);
        feeSummaryFullGiftHeadTV = (TextView) findViewById(R.id.paying_bill_fee_summary_textview_fullgift_head);
        feeSummaryFullGiftTV = (TextView) findViewById(R.id.paying_bill_fee_summary_textview_fullgift);
        feeSummaryFullMinusPriceLL = (LinearLayout) findViewById(R.id.paying_bill_fee_summary_linearlayout_fullminusprice);
        feeSummaryFullMinusPriceHeadTV = (TextView) findViewById(R.id.paying_bill_fee_summary_textview_fullminusprice_head);
        feeSummaryFullMinusPriceTV = (TextView) findViewById(R.id.paying_bill_fee_summary_textview_fullminusprice);
        feeSummaryOnlinepayMinusPriceLL = (LinearLayout) findViewById(R.id.paying_bill_fee_summary_linearlayout_onlinepayminusprice);
        feeSummaryOnlinepayMinusPriceTV = (TextView) findViewById(R.id.paying_bill_fee_summary_textview_onlinepayminusprice);
        feeSummaryDeliveryPriceLL = (LinearLayout) findViewById(R.id.paying_bill_fee_summary_linearlayout_deliveryprice);
        feeSummaryDeliveryPriceTV = (TextView) findViewById(R.id.paying_bill_fee_summary_textview_deliveryprice);
        feeSummaryCurOrderPriceTV = (TextView) findViewById(R.id.paying_bill_fee_summary_textview_curorderprice);
        
        TextView doOrderBtn = (TextView) findViewById(R.id.paying_bill_bottom_bar_textview_do_order_btn);
        doOrderBtn.setOnClickListener(this);
        bottomBarTotalFeeTextView = (TextView) findViewById(R.id.paying_bill_bottom_bar_textview_total_fee);
	
	}
	
	
	/**
	 * Redraws the traffic section from curOrderItem and does nothing while it is null; the
	 * selected button always matches getTrafficType.
	 */
	private void setDataForTraffic() {
		if(curOrderItem!=null){
			
			trafficZiQuImageButton.setVisibility(View.VISIBLE);
			
			
			// Delivery is offered only when the shop's getNeedDelivery and the order's
			// getDeliveryType are both positive.
			if(curOrderItem.getShop().getNeedDelivery()>0 && curOrderItem.getDeliveryType()>0)//如果能送货才显示此传送方式
				trafficSongHuoImageButton.setVisibility(View.VISIBLE);
			else
				trafficSongHuoImageButton.setVisibility(View.GONE);
			
			
			if(curOrderItem.getTrafficType()==2){
				//送货！
				
				trafficZiQuImageButton.setSelected(false);
				trafficSongHuoImageButton.setSelected(true);
				trafficShopAddressTextView.setVisibility(View.GONE);
				trafficSongHuoMainRelativeLayout.setVisibility(View.VISIBLE);
				
				if(curOrderItem.getAddress()==null){
					//尚未填写收货地址
					trafficSongHuoNoAddressTipTextView.setVisibility(View.VISIBLE);
					// Without an address, the tip shows the shop's distribution scope divided by
					// 10 and formatted with the price formatter.
					trafficSongHuoNoAddressTipTextView.setText("请填写收货地址（范围:"+GlobalUtils.getShownTextWithOrderItemPrice(curOrderItem.getShop().getDistributionScope()/10)+"公里）");
					trafficSongHuoMyAddressItemMainRelativeLayout.setVisibility(View.GONE);
				}
				else{
					//已添加收货地址
					trafficSongHuoNoAddressTipTextView.setVisibility(View.GONE);
					trafficSongHuoMyAddressItemMainRelativeLayout.setVisibility(View.VISIBLE);
					
					trafficSongHuoMyAddressItemNameTextView.setText(Constants.VALID_STRING(curOrderItem.getAddress().getUsername()));
					trafficSongHuoMyAddressItemPhoneTextView.setText(Constants.VALID_STRING(curOrderItem.getAddress().getPhone()));
					// The address line is the detail address followed by the base address in
					// brackets; null parts become VALID_STRING output.
					trafficSongHuoMyAddressItemAddressTextView.setText(Constants.VALID_STRING(curOrderItem.getAddress().getDetailAddress())+" ["
							+Constants.VALID_STRING(curOrderItem.getAddress().getAddress())+"]");
				}
			}
			else{
				//自取！
				
				trafficZiQuImageButton.setSelected(true);
				trafficSongHuoImageButton.setSelected(false);
				trafficShopAddressTextView.setVisibility(View.VISIBLE);
				// Pickup mode shows the shop address instead of the delivery section.
				trafficShopAddressTextView.setText("[店铺地址]\n"+Constants.VALID_STRING(curOrderItem.getShop().getAddress()));
				trafficSongHuoMainRelativeLayout.setVisibility(View.GONE);
			}
			
		}
	}
	
	/**
	 * Shows the notes in darker 15 size text, or a prompt in lighter 13 size text when
	 * CHECK_VALID_STRING rejects the notes.
	 */
	private void setDataForNotes() {
		if(curOrderItem!=null){
			if(Constants.CHECK_VALID_STRING(curOrderItem.getNotes())){
				notesTVNotes.setText(Constants.VALID_STRING(curOrderItem.getNotes()));
				notesTVNotes.setTextColor(getResources().getColor(R.color.wc_dark_gray_text_color));
				notesTVNotes.setTextSize(15);
			}
			else{
				notesTVNotes.setText("有什么要提醒老板的？");
				notesTVNotes.setTextColor(getResources().getColor(R.color.wc_light_gray_text_color));
				notesTVNotes.setTextSize(13);
			}
		}
	}
	
	/**
	 * Needs a non-null curOrderItem; each discount row shows only when its has_ flag is set, and
	 * the delivery row only for traffic type 2.
	 */
	private void setDataForFeeSummary() {
		
		feeSummaryItemsTotalPriceTV.setText("¥ "+GlobalUtils.getShownTextWithOrderItemPrice(curOrderItem.getItemsTotalPrice()));
		
		if (curOrderItem.has_FullGift()) {
			feeSummaryFullGiftLL.setVisibility(View.VISIBLE);
			
			feeSummaryFullGiftHeadTV.setText("满¥"+GlobalUtils.getShownTextWithOrderItemPrice(curOrderItem.getFullGiftStepPrice())
					+"赠送");
			feeSummaryFullGiftTV.setText(Constants.VALID_STRING(curOrderItem.getFullGift()));
		}
		else {
			feeSummaryFullGiftLL.setVisibility(View.GONE);
		}
		
		
		if (curOrderItem.has_FullMinusPrice()) {
			feeSummaryFullMinusPriceLL.setVisibility(View.VISIBLE);
			
			feeSummaryFullMinusPriceHeadTV.setText("满¥"+GlobalUtils.getShownTextWithOrderItemPrice(curOrderItem.getFullMarkDownStepPrice())
					+"立减");
			feeSummaryFullMinusPriceTV.setText("- ¥ "+GlobalUtils.getShownTextWithOrderItemPrice(curOrderItem.getFullMarkDownPrice()));
		}
		else {
			feeSummaryFullMinusPriceLL.setVisibility(View.GONE);
		}
		
		
		if (curOrderItem.has_OnlinepayMinusPrice()) {
			feeSummaryOnlinepayMinusPriceLL.setVisibility(View.VISIBLE);
			
			feeSummaryOnlinepayMinusPriceTV.setText("- ¥ "+GlobalUtils.getShownTextWithOrderItemPrice(curOrderItem.getShop().getOnlinePayMinusPrice()));
		}
		else {
			feeSummaryOnlinepayMinusPriceLL.setVisibility(View.GONE);
		}
		
		
		if (curOrderItem.getTrafficType()==2) {//送货
			feeSummaryDeliveryPriceLL.setVisibility(View.VISIBLE);
			// A delivery price of 0 or less is displayed as a plain "¥ 0" instead of a "+" amount.
			if(curOrderItem.getDeliveryPrice()>0)
				feeSummaryDeliveryPriceTV.setText("+ ¥ "+GlobalUtils.getShownTextWithOrderItemPrice(curOrderItem.getDeliveryPrice()));
			else
				feeSummaryDeliveryPriceTV.setText("¥ "+0);
		}
		else {
			feeSummaryDeliveryPriceLL.setVisibility(View.GONE);
		}
		
		
		
		// The summary total and the bottom bar use the same calculation, so they always agree.
		feeSummaryCurOrderPriceTV.setText("¥ "+GlobalUtils.getShownTextWithOrderItemPrice(currentCalculatedTotalFee()));
		
		bottomBarTotalFeeTextView.setText("¥"+GlobalUtils.getShownTextWithOrderItemPrice(currentCalculatedTotalFee()));
	}
	
	
	
	
    
	
	
	
	@Override
	public void onClick(View view) {
		// Clicks inside FastClickUtil's double-click window are ignored, which also keeps the
		// submit request from being sent twice.
		if(FastClickUtil.isFastDoubleClick()==false){
			switch (view.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.paying_bill_traffictype_ib_ziqu:
				// Changing traffic type redraws the fee summary as well, because the delivery fee
				// is added only for type 2.
				curOrderItem.setTrafficType(1);
				setDataForTraffic();
				setDataForFeeSummary();
				break;
			case R.id.paying_bill_traffictype_ib_songhuo:
				curOrderItem.setTrafficType(2);
				setDataForTraffic();
				setDataForFeeSummary();
				break;
			case R.id.paying_bill_traffictype_relativelayout_songhuo_main:
				changeToMyAddressListVC();
				break;
				
				
			case R.id.paying_bill_notes_relativelayout:
				Intent intent = new Intent();
			    intent.setClass(PayingBillActivity.this, PayingBillEditNotesActivity.class);  
			    intent.putExtra("initialNotes", Constants.VALID_STRING(curOrderItem.getNotes())); 
			    startActivityForResult(intent, Request_Code_PayingBill_EditNotes);
			    break;
			    
			    
			    
			case R.id.paying_bill_bottom_bar_textview_do_order_btn:
				// Delivery needs a positive address id, so the user is sent to the address list
				// instead; pickup submits without the check.
				if(curOrderItem.getTrafficType()==2 && curOrderItem.getAddressId()<=0){
					//ziqu no need to check address id
					changeToMyAddressListVC();
					WCApplication.showToast("请设置收货地址");
					return;
				}
				doHttpConfirmOrder();
				break;
				
			    
			default:
				break;
			}
		}
	}


	/**
	 * Passes the shop id so the address list can work out per-shop values; the chosen address
	 * returns in onActivityResult.
	 */
	private void changeToMyAddressListVC(){
		Intent myAddressListIntent = new Intent(PayingBillActivity.this,MyAddressListActivity.class);
		myAddressListIntent.putExtra("shouldCalculateWithShopId", initialShopId);
		startActivityForResult(myAddressListIntent,Request_Code_PayingBill_ChooseMyAddress);
	}
	
	
	
	
	
	/**
	 * Subtracts the discounts whose flags are set and adds delivery for type 2; for example, items
	 * 3000, markdown 500, online-pay 200 and delivery 300 give 3000-500-200+300 = 2600.
	 */
	private int currentCalculatedTotalFee(){
		int totalFeeTmp=curOrderItem.getItemsTotalPrice();
		if(curOrderItem.has_FullMinusPrice())
			totalFeeTmp-=curOrderItem.getFullMarkDownPrice();
		if(curOrderItem.has_OnlinepayMinusPrice())
			totalFeeTmp-=curOrderItem.getShop().getOnlinePayMinusPrice();
		if(curOrderItem.getTrafficType()==2)
			totalFeeTmp+=curOrderItem.getDeliveryPrice();
		return totalFeeTmp;
	}
	
	
	
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Binds only on the first resume after onCreate; later resumes rely on the existing
		// binding or on the rebind in doHttpConfirmOrder.
		if(isInitial)
			setCurrentConnService();
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Releases the service binding, cancels the load task and unregisters the receiver before the
	 * framework tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		// mConnService stays set while a binding is registered, so it is unbound here even after a
		// disconnect.
		if (mConnService != null) {  
			unbindService(mConnService);
			mConnService = null;
		} 
		stopLoadDataFromNet();
		unregisterReceiver(mBroadCastReciver);
		super.onDestroy();
	}

	/**
	 * Back simply finishes the screen, with no confirmation.
	 */
	@Override
	public void onBackPressed() {
		
		finish();
		
		return;
	}
	
	@Override
	protected void onStop() {//其他acttivity显示，本界面不可见时
		super.onStop();
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	
	/**
	 * Only RESULT_OK results with non-null data change curOrderItem; cancelled pickers leave it as
	 * it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case Request_Code_PayingBill_ChooseMyAddress:
				if(data != null){
					WCMyAddressItem myAddressItem = (WCMyAddressItem) data.getSerializableExtra("myAddressItem");
					curOrderItem.setAddress(myAddressItem);
					// The id and the distance-based delivery price come from the chosen address,
					// so the later submit and the fee total use that address.
					curOrderItem.setAddressId(myAddressItem.getIdd());//选的地址的id
					curOrderItem.setDeliveryPrice(myAddressItem.getCurrentDeliveryPriceAccordingToDistance());//配送费设置
					
					//重新加载配送方式
					setDataForTraffic();
					
					//重新加载费用汇总（主要是配送费更新）
					setDataForFeeSummary();
				}
				break;
			case Request_Code_PayingBill_EditNotes:
				if(data != null){
					// Empty or null notes from the editor are normalized before being stored and
					// redrawn.
					curOrderItem.setNotes(Constants.VALID_STRING(data.getStringExtra("notes")));
					
					//重新加载留言
					setDataForNotes();
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override
	public void finish() {
		
		super.finish();
	}
	
	
	
	
	/**
	 * cancel(false) does not interrupt a running request, but a cancelled AsyncTask never reaches
	 * onPostExecute, so a stale result cannot overwrite the views.
	 */
	private void startLoadDataFromNet(){
		if(curNetTask!=null)
			curNetTask.cancel(false);
		curNetTask = new PayingBillLoadTask();
		curNetTask.execute(0);
	}

	private void stopLoadDataFromNet(){
		if(curNetTask!=null)
			curNetTask.cancel(false);
	}

	/**
	 * Fetches the order preview off the main thread and switches the screen between spinner,
	 * content and error layout.
	 */
	private class PayingBillLoadTask extends AsyncTask<Integer, Integer, String>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			netErrorRelativeLayout.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mainRelativeLayout.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Integer... i) {
			// IOException and TimeoutException are swallowed, leaving the empty string, which then
			// goes to JSONUtils.isValidate like any other reply.
			String jsonStrResult="";
			try {
				

				Bundle params = new Bundle();
				params.putString("orders", ordersForSending);
				// paytype 0 requests the preview data only; submission uses paytype 2 through the
				// bound service.
				params.putInt("paytype", 0);
				params.putInt("shid", initialShopId);
				jsonStrResult=HttpConnectionUtils.doPost("pay/orderApi", params);
			} catch (IOException e) {
			} catch (TimeoutException e) {
			}
			return jsonStrResult;
		}


		@Override
		protected void onPostExecute(String jsonStrResult) {
			// Stays true unless the state is 0 and parsing completes, so a JSONException or any
			// other state shows the error layout.
			boolean loadFailed=true;
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(PayingBillActivity.this, jsonStrResult);
				if(jsonObj!=null && jsonObj.getInt("state")==0){
					curOrderItem = WCOrderItemParser.parseItem(jsonObj.getJSONObject("data"));
					loadFailed=false;
					
					//set to list view
					for(WCItemItem itemItem : curOrderItem.getItems()){
						adapterPayingBillItems.add(itemItem);
					}
					adapterPayingBillItems.notifyDataSetChanged();
					
					//重新加载配送方式
					setDataForTraffic();
					
					//重新加载留言
					setDataForNotes();
					
					//重新加载费用汇总
					setDataForFeeSummary();
				}
			} catch (JSONException e) {
			}
			
			if(loadFailed){
				netErrorRelativeLayout.setVisibility(View.VISIBLE);
				mainRelativeLayout.setVisibility(View.GONE);
			}
			else{
				netErrorRelativeLayout.setVisibility(View.GONE);
				mainRelativeLayout.setVisibility(View.VISIBLE);
			}
			// The spinner is hidden on every result, whether the load succeeded or failed.
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	
	
	
}

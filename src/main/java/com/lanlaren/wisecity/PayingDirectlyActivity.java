/*
 * Lets the user pay a shop an amount typed on the spot. The shop id and name come from the
 * launching intent. The Pay button checks the amount and asks the user to confirm it, and then
 * httpOperation posts it in cents through a bound HttpConnectionService. The binding is made in
 * onResume and released in onStop, and MConnService stores the bound service in mService, which
 * httpOperation needs before it can post. MCallBack closes the progress dialog and, on state 0,
 * passes the reply's data object to GlobalUtils.sendReqToWechatPay_WithOrderApiReturnData; other
 * replies end in a toast or an alert.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PayingDirectlyActivity extends Activity implements OnClickListener{

	private int shopId; //请求变量
	private String shopName;
	
	private TextView tvShopname;
	private EditText etPriceFake;
	private EditText etPrice;

	private ProgressDialog pd; //全局控件
	
	private MConnService mConnService; //网络请求变量
	private  HttpConnectionService mService;


	/**
	 * Copies the whole text of etPrice into etPriceFake after every edit, so the second field
	 * always shows the same characters as the input.
	 */
	private TextWatcher etpriceWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		public void afterTextChanged(Editable s) {
			etPriceFake.setText(etPrice.getText());
		}
	};

	/**
	 * Binds only while no connection object is held; onStop unbinds it.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();  
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}

	/**
	 * Reached only from the confirm dialog's positive button, after onClick has rejected empty,
	 * unparseable and non-positive input. The progress dialog is not cancelable, so it stays up
	 * until MCallBack or the unbound branch below dismisses it.
	 */
	private void httpOperation() {

		SystemUtil.hideKeyboard(etPrice);
		pd = DialogUtils.getProgressDialogWithMessage(this, "正在提交...");  
		pd.setCancelable(false);
		pd.show();
		String strPrice = etPrice.getText().toString().trim();
		// The price is converted to cents by truncating toward zero: "12.5" gives 12.5 * 100 =
		// 1250.
		int intPrice = (int)(Float.parseFloat(strPrice) * 100);

		Bundle params = new Bundle();  
		params.putInt("tp", intPrice); //以分为单位
		params.putInt("shid", shopId);
		// The same fixed paytype value is sent with every order.
		params.putInt("paytype", 2);
		// With no bound service nothing is posted here. The dialog is closed, and a bind starts
		// unless one is held.
		if (mService != null) {
			mService.doConnServer("pay/orderDApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());  
		} else {
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("现场买单");

		tvShopname = (TextView) findViewById(R.id.paying_directly_textview_shopname);
		etPriceFake = (EditText) findViewById(R.id.paying_directly_et_pricefake);
		etPrice = (EditText) findViewById(R.id.paying_directly_et_price);
		etPrice.addTextChangedListener(etpriceWatcher);

		Button btnPay = (Button) findViewById(R.id.paying_directly_btn_pay);
		btnPay.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Taps that FastClickUtil reports as a quick repeat are dropped, so one double tap cannot
		// open two confirm dialogs.
		if (FastClickUtil.isFastDoubleClick()) {return;}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
		{
			SystemUtil.hideKeyboard(etPrice);
			finish();
			break;
		}
		case R.id.paying_directly_btn_pay:
		{
			String strPrice = etPrice.getText().toString().trim();
			if (!Constants.CHECK_VALID_STRING(strPrice)) {
				WCApplication.showToast(this, "请输入消费金额");
				SystemUtil.showKeyboard(etPrice);
				break;
			}
			int intPrice;
			// An unparseable entry such as "abc" becomes 0 and gets the same prompt as an empty
			// field. A tiny amount such as "0.001" truncates to 0 cents and is rejected the same
			// way.
			try {
				intPrice = (int)(Float.parseFloat(strPrice) * 100);
			} catch (NumberFormatException e) {
				intPrice = 0;
			}
			if (intPrice <= 0) {
				WCApplication.showToast(this, "请输入消费金额");
				SystemUtil.showKeyboard(etPrice);
				break;
			}

			AlertDialog.Builder mDialog = new AlertDialog.Builder(this);                    
			mDialog.setTitle("请核对消费金额:");//设置对话框的标题                
			// Shows the cents back as yuan: 1250 stays 1250 through Math.round, and dividing by
			// 100f gives 12.5, so the message reads "12.5" followed by the unit.
			mDialog.setMessage("" + (Math.round(intPrice) / 100f) + "元"); 
			mDialog.setPositiveButton("立即支付",new DialogInterface.OnClickListener() {  

				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					httpOperation();
				}  
			});
			// The negative button has no listener, so its only effect is to close the dialog
			// without posting.
			mDialog.setNegativeButton("取消支付", null);
			mDialog.show(); 

			break;	
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, and setFeatureInt after it, for
		// the custom title layout to be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_paying_directly);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Missing extras leave shopId at 0 and shopName null, so the order would then be
				// posted with shid 0.
				shopId = bundle.getInt("shopId");
				shopName = bundle.getString("shopName");
			}
		}
		getAllWidgets();
		intialData();
	}

	private void intialData() {
		tvShopname.setText(Constants.VALID_STRING(shopName));
	}

	@Override
	protected void onResume() {
		// Binds on resume unless still bound. onStop releases the binding, so the two calls stay paired.
		setCurrentConnService();
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onStop();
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
			// The progress dialog is dismissed before parsing, so it closes whatever the reply
			// holds.
			if (pd != null) {pd.dismiss();}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(PayingDirectlyActivity.this, jsonStrResult);
				if (jsonObj != null && 
						!jsonObj.isNull("state") && 
						jsonObj.getInt("state") == 0) {
					GlobalUtils.sendReqToWechatPay_WithOrderApiReturnData(PayingDirectlyActivity.this,
							jsonObj.getJSONObject("data"));
				} else if (jsonObj != null && jsonObj.getInt("state") == 1001) {

					if (jsonObj.isNull("data")) {
						WCApplication.showToast("请重试");
					} else {
						// For state 1001, the data string becomes the message of the failure
						// alert.
						new AlertDialog.Builder(PayingDirectlyActivity.this).setTitle("提交失败").setMessage(jsonObj.getString("data")).setNegativeButton("确定", null).show();
					}

				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");

			}
		}
	}

	public class MConnService implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {  

			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;  
			// mService is assigned only here, and httpOperation posts only once it is non-null.
			mService = mBinder.getService();  

		}  

		public void onServiceDisconnected(ComponentName className) {  
			// Clears only the connection object, so the next onResume or failed submit binds
			// again.
			mConnService = null;
		}  

	}  

}

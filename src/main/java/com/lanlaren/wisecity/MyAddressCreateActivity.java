/*
 * Form for creating a delivery address, or for editing one when the launching intent carries
 * "initialMyAddressItem". The first onResume binds HttpConnectionService. Submitting validates the
 * fields, asks for confirmation, then posts to the create or update endpoint through the bound
 * service. MCreateCallBack and MUpdateCallBack parse the reply, and on success set RESULT_OK and
 * finish. The location text and coordinates come back from the map-selection screen through
 * onActivityResult.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCMyAddressItem;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAddressCreateActivity extends Activity implements View.OnClickListener {
    /**
     * Request code linking the map-selection launch to its result in onActivityResult.
     */
    private static final int Request_Code_Shop_Create_Map_Select_LatLong = 8000;
	/**
	 * Null until onServiceConnected runs; doHttpCreate and doHttpUpdate send nothing while it is
	 * null.
	 */
	private HttpConnectionService mService;
	private MConnService mConnService;

	private WCMyAddressItem initialMyAddressItem;
	private boolean isInitial=false;
	private EditText etUserName,etUserPhone,etLocationAddress,etAddress;
    /**
     * Set only when the map screen returns a result; in create mode a submit without it opens the
     * map instead of sending.
     */
    boolean hasNewLocation=false;
    private double latitude=0;
    private double longitude=0;
	private void setCurrentConnService() {
		// Returning early avoids binding a second time when a retry calls this again.
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	private void doCheckBeforeHttp() {
		SystemUtil.hideKeyboard(etUserName);
		final String strUserName = etUserName.getText().toString().trim();
		final String strUserPhone = etUserPhone.getText().toString().trim();
		final String strLocationAddress = etLocationAddress.getText().toString().trim();
		final String strAddress = etAddress.getText().toString().trim();

		// Checks run in order and stop at the first failure: name of 1 to 4 characters, phone of
		// exactly 11 characters starting with "1", a chosen location in create mode, and a detail
		// address of 1 to 120 characters.
		if (strUserName.length() < 1) {
			WCApplication.showToast(MyAddressCreateActivity.this,"请填写收货人姓名");
			SystemUtil.showKeyboard(etUserName);
		} else if (strUserName.length() > 4) {
			WCApplication.showToast(MyAddressCreateActivity.this,"收货人姓名最多4个字");
			SystemUtil.showKeyboard(etUserName);
		} else if (strUserPhone.length() != 11 || !strUserPhone.startsWith("1")) {
			WCApplication.showToast(MyAddressCreateActivity.this,"收货人手机号有误");
			SystemUtil.showKeyboard(etUserPhone);
		}else if(isCreateModule() && !hasNewLocation){//非编辑状态下第一次进入没有位置信息，定位
			WCApplication.showToast(MyAddressCreateActivity.this,"请填写详细地址");
			SystemUtil.hideKeyboard(etUserPhone);
			clickedBtnLocationAddress();
		}  else if (strAddress.length() < 1) {
			WCApplication.showToast(MyAddressCreateActivity.this,"请填写详细地址");
			SystemUtil.showKeyboard(etAddress);
		} else if (strAddress.length() > 120) {
			WCApplication.showToast(MyAddressCreateActivity.this,"详细地址不超过120字");
			SystemUtil.showKeyboard(etAddress);
		}else {
			final Bundle params = new Bundle();
			params.putString("username", strUserName);
			params.putString("phone", strUserPhone);
			params.putString("detailAddress", strAddress);
			params.putString("address", strLocationAddress);
            // Coordinates are sent as integers scaled by one million and truncated; 30.1234567
            // becomes 30123456. A latitude within 0.01 of zero is treated as no location and
            // omitted.
            if(hasNewLocation && Math.abs(latitude)>0.01){
                params.putInt("latitude", (int) (latitude*1000000));
                params.putInt("longitude",(int) (longitude*1000000));
            }
			if (isCreateModule()) {
				new AlertDialog.Builder(MyAddressCreateActivity.this)
						.setTitle("确定要保存此条收货地址吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doHttpCreate(params);
							}
						})
						.setNegativeButton("取消", null)
						.show();
			} else {
				// Edit mode sends the existing record's id so the server updates it instead of
				// creating a new one.
				params.putInt("id",initialMyAddressItem.getIdd());

				new AlertDialog.Builder(MyAddressCreateActivity.this)
						.setTitle("确定要修改吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doHttpUpdate(params);
							}
						})
						.setNegativeButton("取消", null)
						.show();
			}
		}
	}

	private void doHttpCreate(final Bundle params) {
		showPd(true, "请稍等...");
		// If the service is not bound yet, nothing is sent: the dialog is closed with a retry hint
		// and binding starts.
		if (mService != null) {
			mService.doConnServer("address/createApi", HttpConnectionUtils.Verb.POST, params, new MCreateCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	private void doHttpUpdate(final Bundle params) {
		showPd(true, "请稍等...");
		// Same as doHttpCreate: nothing is sent if the service is not bound yet, and binding is
		// started for a retry.
		if (mService != null) {
			mService.doConnServer("address/updateApi", HttpConnectionUtils.Verb.POST, params, new MUpdateCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("编辑收货人");

		etUserName = (EditText) findViewById(R.id.my_address_create_et_user_name);
		etUserPhone = (EditText) findViewById(R.id.my_address_create_et_user_phone);
		etLocationAddress =(EditText) findViewById(R.id.my_address_create_et_location_address);
		// The location field opens the map picker on click instead of relying only on typed input.
		etLocationAddress.setOnClickListener(this);
		etAddress = (EditText) findViewById(R.id.my_address_create_et_address);

		Button btnDoCreate = (Button) findViewById(R.id.my_address_create_btn_do);
		btnDoCreate.setText(isCreateModule() ? "立 即 保 存" : "立 即 修 改");
		btnDoCreate.setOnClickListener(this);

		// Runs after all fields are looked up, because it writes into them.
		setDataInitial();
	}
	private void setDataInitial(){
		if(initialMyAddressItem != null){
			etUserName.setText(initialMyAddressItem.getUsername());
			etUserPhone.setText(initialMyAddressItem.getPhone());
			etLocationAddress.setText(initialMyAddressItem.getAddress());
			etAddress.setText(initialMyAddressItem.getDetailAddress());
		}
	}

	@Override
	public void onClick(View v) {
		// Rapid repeated taps are ignored, which prevents duplicate dialogs or submissions.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finishBeforeBack();
				break;
            case R.id.my_address_create_et_location_address:
                clickedBtnLocationAddress();
                break;
			case R.id.my_address_create_btn_do:
				doCheckBeforeHttp();
				break;
			default:
				break;
		}
	}

    private void clickedBtnLocationAddress(){
        if(SystemUtil.checkNetworkError()){
            WCApplication.showToast("请连接网络");
        }else{
            Intent intent = new Intent();
            intent.setClass(MyAddressCreateActivity.this, WCMapLatLongSelectActivity.class);
            startActivityForResult(intent, Request_Code_Shop_Create_Map_Select_LatLong);
        }
    }
	private boolean isCreateModule() {
		// Create mode is defined solely by the absence of an initial item.
		return initialMyAddressItem == null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_address_create);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		Intent intent = getIntent();
		if(intent!=null){
			Bundle bundle = intent.getExtras();
			// The item arrives as a Serializable extra under this key; without the key the screen
			// stays in create mode.
			if(bundle!=null&&bundle.containsKey("initialMyAddressItem")){
				initialMyAddressItem = (WCMyAddressItem) bundle.getSerializable("initialMyAddressItem");
			}
		}
		getAllWidgets();
		// Makes the next onResume, and only that first one, start the service binding.
		isInitial = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isInitial){
			setCurrentConnService();
		}
		isInitial = false;
	}
	@Override
	protected void onDestroy() {
		// Unbinds at most once; if onServiceDisconnected already cleared mConnService,
		// unbindService is skipped.
		if(mConnService!=null){
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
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
	public void onBackPressed() {
		finishBeforeBack();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
                case Request_Code_Shop_Create_Map_Select_LatLong:
                    if(data!=null){
                        hasNewLocation = true;
                        // Missing extras default to 0, and the latitude check in doCheckBeforeHttp
                        // then leaves coordinates out of the request.
                        latitude = data.getDoubleExtra("latitude",0);
                        longitude = data.getDoubleExtra("longitude",0);
                        etLocationAddress.setText(data.getStringExtra("address"));
                    }
                    break;
			}
		}
	}

	private void finishBeforeBack() {
		// Both the title back button and the system back key go through this confirmation, since
		// the form contents would be lost.
		new AlertDialog.Builder(MyAddressCreateActivity.this)
				.setTitle("真的要退出吗？")
				.setMessage("您在本页填写的内容将不会被保存哦")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
	@Override
	public void finish() {
		super.finish();
	}

	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			// Assumes the binder comes from HttpConnectionService in this process and is its
			// MBinder.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only mConnService is cleared; mService keeps its last value.
			mConnService = null;
		}
	}

	private ProgressDialog pd;

	private void showPd(boolean isShow, String message) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, message);
			// Not cancelable, so the user cannot dismiss the dialog while a request is pending.
			pd.setCancelable(false);
			pd.show();
		}
	}

	private class MCreateCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
                        MyAddressCreateActivity.this,jsonStrResult);
				// State 0 means success; state 1001 shows the server's data text in a dialog when
				// present; any other reply asks the user to retry. A JSONException is ignored, and
				// the dialog is already closed at that point.
				if (jsonObj != null && jsonObj.getInt("state") == 0) {// 成功
					WCApplication.showToast(MyAddressCreateActivity.this,"创建成功");
					Intent data = new Intent();
					setResult(RESULT_OK, data);
					finish();
				} else if(jsonObj != null && jsonObj.getInt("state") == 1001){
                    if(jsonObj.isNull("data")){
                        WCApplication.showToast("请重试");
                    }else{
                        new AlertDialog.Builder(MyAddressCreateActivity.this)
                                .setTitle("温馨提示")
                                .setMessage(jsonObj.getString("data"))
                                .setNegativeButton("确定", null).show();
                    }
                }else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
			}
		}
	}

	private class MUpdateCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
                        MyAddressCreateActivity.this,jsonStrResult);
				// Unlike the create path, no special state is handled here: anything other than
				// state 0 shows the retry toast.
				if (jsonObj != null && jsonObj.getInt("state") == 0) {// 成功
					WCApplication.showToast(MyAddressCreateActivity.this,"修改成功");
					Intent data = new Intent();
					setResult(RESULT_OK, data);
					finish();
				} else {
					WCApplication.showToast(MyAddressCreateActivity.this,"请重试");
				}
			} catch (JSONException e) {
			}
		}
	}
}

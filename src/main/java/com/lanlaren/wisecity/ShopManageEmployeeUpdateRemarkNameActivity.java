/*
 * Lets the user enter a remark name and a phone number for a shop member, then sends them to the
 * server to create a new member or update an existing one. The mode depends on whether an existing
 * member item came in the launch extras. Without one, the screen creates a member, using the shop
 * and user ids from the extras. The first onResume binds HttpConnectionService, and the connection
 * callback stores the service in mService. The confirm button checks both fields and posts through
 * that service, and either response callback closes the screen with RESULT_OK on state 0.
 * onDestroy unbinds.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCShopMemberItem;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionService.MBinder;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建/(修改)员工
 * 
 */
public class ShopManageEmployeeUpdateRemarkNameActivity extends Activity implements
		OnClickListener {
	
	/**
	 * Set at the end of onCreate and cleared by the first onResume, so onResume binds the service
	 * only once after creation.
	 */
	private boolean isInitial = false;

	/**
	 * The progress dialog now on screen, or null. showPd is the only place that replaces or clears
	 * it.
	 */
	private ProgressDialog pd = null;

	/**
	 * Non-null once a bind has been requested, which makes setCurrentConnService return early.
	 * onServiceDisconnected and onDestroy clear it.
	 */
	private MConnService mConnService;

	/**
	 * Assigned only in onServiceConnected, so it stays null until the first bind completes.
	 * doChangePwdHttp treats null as not ready.
	 */
	private HttpConnectionService mService;

	private EditText etName, etPhone;
	
	private String nameForCreate;

	private String phoneForCreate;
	
	/**
	 * Sent only in create mode, and defaults to 0 when the extra is absent.
	 */
	private int userIdForCreate;
	
	private int shopIdForCreate;
	
	/**
	 * The member being edited. Null means create mode, as tested by isCreate.
	 */
	private WCShopMemberItem originShopMemberItem;
	
	private boolean isCreate() {
		return originShopMemberItem == null;
	}
	
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		// 绑定、接收server对象
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		// BIND_AUTO_CREATE starts the service if it is not running. The service field is filled
		// later, when onServiceConnected is called.
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}
	
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only if the service's onBind returns an MBinder.
			MBinder mBinder = (MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets a later setCurrentConnService call bind again.
			mConnService = null;
		}

	}
	
	/**
	 * Handles the create response. State 0 sets RESULT_OK with an empty bundle and finishes. State
	 * 1001 shows the server's data text in a dialog, or a retry toast when data is null. Any other
	 * state, a null result or a JSONException shows a retry toast.
	 */
	class MCreateCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {

			// Dismisses the dialog before any branch, so it never stays up, even after a JSON
			// error.
			showPd(false);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopManageEmployeeUpdateRemarkNameActivity.this,
						jsonStrResult);
				if (null != jsonObj && jsonObj.getInt("state") == 0) {
					Intent data = new Intent();
					Bundle extras = new Bundle();
					data.putExtras(extras);
					// 设置返回数据
					ShopManageEmployeeUpdateRemarkNameActivity.this.setResult(RESULT_OK,
							data);
					// 关闭Activity
					ShopManageEmployeeUpdateRemarkNameActivity.this.finish();

				} else if (null != jsonObj && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("请重试");
					} else {
						new AlertDialog.Builder(ShopManageEmployeeUpdateRemarkNameActivity.this)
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
	
	/**
	 * Same outcome handling as MCreateCallBack, applied to the update response.
	 */
	class MUpdateCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {

			showPd(false);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopManageEmployeeUpdateRemarkNameActivity.this,
						jsonStrResult);
				if (null != jsonObj && jsonObj.getInt("state") == 0) {
					Intent data = new Intent();
					Bundle extras = new Bundle();
					data.putExtras(extras);
					// 设置返回数据
					ShopManageEmployeeUpdateRemarkNameActivity.this.setResult(RESULT_OK,
							data);
					// 关闭Activity
					ShopManageEmployeeUpdateRemarkNameActivity.this.finish();

				} else if (null != jsonObj && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("请重试");
					} else {
						new AlertDialog.Builder(ShopManageEmployeeUpdateRemarkNameActivity.this)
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

	/**
	 * Trims both fields and stops at the first failure with a toast, opening the keyboard on that
	 * field. The name must be 1–10 characters and the phone 1–12. For example, "  Li  " trims to
	 * "Li" (2 characters) and passes. A 13-digit phone is rejected.
	 */
	private void doChangePwdHttp() {
		
		String strName = etName.getText().toString().trim();
		
		String strPhone = etPhone.getText().toString().trim();
		
		if (strName.length() <= 0) {
			SystemUtil.showKeyboard(etName);
			WCApplication.showToast("请输入备注名");
			return;
		}
		if(strName.length() > 10) {
			SystemUtil.showKeyboard(etName);
			WCApplication.showToast("备注名最多10个字符");
			return;
		}
		if (strPhone.length() <= 0) {
			SystemUtil.showKeyboard(etPhone);
			WCApplication.showToast("请输入联系电话");
			return;
		}
		if(strPhone.length() > 12) {
			SystemUtil.showKeyboard(etPhone);
			WCApplication.showToast("联系电话最多12个字符");
			return;
		}
		
		SystemUtil.hideKeyboard(etName);
		showPd(true);

		Bundle params = new Bundle();
		params.putString("name", strName);
		params.putString("phone", strPhone);
		// Create sends shopId and userId, while update sends only the existing member's id.
		if(isCreate()) {
			params.putInt("shopId", shopIdForCreate);
			params.putInt("userId", userIdForCreate);
		} else {
			params.putInt("memberId", originShopMemberItem.getIdd());
		}

		if (mService != null) {
			if(isCreate()) {
				mService.doConnServer("shopMember/createApi",
						HttpConnectionUtils.Verb.POST, params,
						new MCreateCallBack());
			} else {
				mService.doConnServer("shopMember/updateApi",
						HttpConnectionUtils.Verb.POST, params,
						new MUpdateCallBack());
			}
		} else {
			// The service is not bound yet, so the dialog is dropped, the user is asked to retry,
			// and a bind is requested so a later tap can go through.
			showPd(false);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}

	}

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		// The title follows the mode: add a member, or edit member info.
		tvTitle.setText(isCreate()?"添加店员" : "修改店员信息");

		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText("确定");
		btnRight.setOnClickListener(this);
		
		etName = (EditText) findViewById(R.id.shop_manage_employee_update_remark_name_et_name);
		etPhone = (EditText) findViewById(R.id.shop_manage_employee_update_remark_name_et_phone);

	}

	@Override
	public void onClick(View v) {
		// Drops taps that FastClickUtil reports as a fast double click, so one confirm does not
		// post twice.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			this.finish();
			break;
		case R.id.nav_title_btn_right:
			doChangePwdHttp();
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_manage_employee_update_remark_name);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		// With no extras, the ids stay 0, the member item stays null and the screen opens in
		// create mode with empty fields.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			// 拿值
			nameForCreate = bundle.getString("nameForCreate");
			phoneForCreate = bundle.getString("phoneForCreate");
			userIdForCreate = bundle.getInt("userIdForCreate", 0);
			shopIdForCreate = bundle.getInt("shopIdForCreate", 0);
			originShopMemberItem = (WCShopMemberItem) bundle.getSerializable("originShopMemberItem");
		}
		getAllWidgets();
		// Must be set before onResume runs, or the service would never be bound.
		isInitial = true;
		if(isCreate()) {
			etName.setText(nameForCreate);
			etPhone.setText(phoneForCreate);
		} else {
			// Edit mode prefills the fields from the existing member item.
			etName.setText(originShopMemberItem.getName());
			etPhone.setText(originShopMemberItem.getPhone());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Later resumes skip this and rely on the existing connection or on the rebind in
		// doChangePwdHttp.
		if(isInitial) {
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
		// Unbinds only when a connection is held. Nulling it prevents a second unbindService call.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	/**
	 * Always dismisses the current dialog first, so at most one dialog is held. A new one is
	 * created only when isShow is true.
	 */
	private void showPd(boolean isShow) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
			// Not cancelable, so the back key cannot hide it while a request is pending.
			pd.setCancelable(false);
			pd.show();
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

}

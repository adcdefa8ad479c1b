/*
 * Runs the first step of phone registration or password recovery: the user enters a phone number,
 * asks the server to text a security code, then submits that code for checking. The isRegister
 * extra picks the mode, which sets the title, the request kind sent to the server and the screen
 * opened on success. Both requests go through an HttpConnectionService that is bound in onResume
 * and unbound in onStop. A tap made before the binding completes only starts the binding and asks
 * the user to retry. Replies arrive in the inner callbacks, which close the shared progress dialog
 * and branch on the server's state value.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequestType;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;

import utils.AppState;
import utils.ClickFilter;
import utils.DensityUtils;
import utils.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册/找回密码，第一步：验证手机号
 */
public class WCWelcomeRegisterStep1Activity extends Activity implements
		OnClickListener {
	
	public final String TAG = WCWelcomeRegisterStep1Activity.class.getSimpleName();

	EditText phoneEditText;
	EditText codeEditText;

	/** 是否注册 */
	private boolean isRegister = true;

	/**
	 * At most one progress dialog is tracked; each request dismisses the previous one before
	 * creating its own, and each callback dismisses it when the reply arrives.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Non-null means a binding has already been requested, which is how bindHttpService avoids
	 * binding twice.
	 */
	private PhoneServiceConnection serviceConnection;
	/**
	 * Filled in by PhoneServiceConnection once the service connects; requests are sent only while
	 * this is non-null.
	 */
	private HttpConnectionService httpService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_welcome_register_step1);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		// Falls back to register mode when the key is missing, but the extras bundle itself must
		// be present.
		isRegister = getIntent().getExtras().getBoolean("isRegister", true);
		initViews();
	}

	private void initViews() {
		((ImageButton) findViewById(R.id.nav_title_imagebtn_back))
				.setOnClickListener(new BackClickListener(this));
		((TextView) findViewById(R.id.nav_title_title_text))
				.setText(isRegister ? "手机注册" : "找回密码");
		((TextView) findViewById(R.id.welcome_register_step1_tv_under_next_tip))
				.setVisibility(isRegister ? View.VISIBLE : View.GONE);

		// “收不到验证码”的链接
		TextView cantReceivedCodeTv = (TextView) findViewById(R.id.welcome_register_step1_tv_not_received_code);
		cantReceivedCodeTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		cantReceivedCodeTv.getPaint().setAntiAlias(true);
		cantReceivedCodeTv.setOnClickListener(this);

		// 手机号码和验证码输入框
		phoneEditText = (EditText) findViewById(R.id.welcome_register_step1_et_phonenum);
		codeEditText = (EditText) findViewById(R.id.welcome_register_step1_et_code);

		// “获取验证码”按钮
		((Button) findViewById(R.id.welcome_register_step1_btn_get_code))
				.setOnClickListener(this);

		// “下一步”按钮
		((Button) findViewById(R.id.welcome_register_step1_btn_next_step))
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 防止快速点击造成重复请求
		if (ClickFilter.isFastClick())
			return;

		switch (v.getId()) {
		case R.id.welcome_register_step1_tv_not_received_code:
			DensityUtils.showKeyboard(phoneEditText);
			new AlertDialog.Builder(WCWelcomeRegisterStep1Activity.this)
					.setTitle("温馨提示")
					.setMessage(
							"如果您长时间收不到短信验证码，请使用您的手机号拨打客服电话联系我们。")
					.setPositiveButton("确定",
							new ConfirmDialogListener(
									WCWelcomeRegisterStep1Activity.this))
					.setNegativeButton("取消", null).show();
			break;
		// Sending a code needs only a valid phone number; the next-step button also requires a
		// non-empty code.
		case R.id.welcome_register_step1_btn_get_code:
			// 验证手机号格式
			if (this.validatePhone())
				this.requestSecurityCode();
			break;
		case R.id.welcome_register_step1_btn_next_step:
			if (this.validateInput())
				this.verifySecurityCode();
			break;
		}
	}

	/**
	 * Safe to call repeatedly from onResume and from the request fallbacks, because the guard
	 * returns while a connection object exists.
	 */
	private void bindHttpService() {
		if (serviceConnection != null)
			return;
		Intent httpIntent = new Intent(this, HttpConnectionService.class);
		serviceConnection = new PhoneServiceConnection();
		bindService(httpIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * 验证用户填写的手机号码
	 */
	private boolean validatePhone() {
		String phone = phoneEditText.getText().toString().trim();
		// Only the length and the first character are checked, so "13800000000" passes while
		// "2380000000" (10 characters) or "23800000000" (wrong first character) show the toast.
		if (phone.length() != 11 || !phone.startsWith("1")) {
			DensityUtils.hideKeyboard(phoneEditText);
			WCApplication.showToast("请填写11位手机号码");
			return false;
		}
		return true;
	}

	/**
	 * 验证用户输入（手机号和验证码都可用）
	 */
	private boolean validateInput() {
		if (!this.validatePhone())
			return false;
		String code = codeEditText.getText().toString().trim();
		// Any non-blank code passes here; the server decides whether it is correct.
		if (code.length() < 1) {
			WCApplication.showToast("请填写验证码");
			DensityUtils.hideKeyboard(codeEditText);
			return false;
		}
		return true;
	}

	/**
	 * 请求服务器发送验证码到用户手机
	 */
	private void requestSecurityCode() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = DialogUtils.createProgressDialog(this, "正在发送");
		progressDialog.setCancelable(false);
		progressDialog.show();

		Bundle params = new Bundle();
		params.putString("phone", phoneEditText.getText().toString().trim());
		// The server tells the two flows apart by kind: "1" for registration, "2" for password
		// recovery.
		params.putString("kind", isRegister ? "1" : "2");
		// If the service is not connected yet, the dialog is closed and this call only starts the
		// binding. The request is not queued, so nothing is sent until the user taps again after
		// onServiceConnected.
		if (httpService != null)
			httpService.request("site/generateSecurityCodeApi",
					HttpRequestType.HttpMethod.POST, params, new SecurityCodeCallback());
		else {
			progressDialog.dismiss();
			WCApplication.showToast("请重试");
			bindHttpService();
		}
	}

	/**
	 * 请求服务器验证用户输入的验证码
	 */
	private void verifySecurityCode() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = DialogUtils.createProgressDialog(this, "请稍等...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		Bundle params = new Bundle();
		params.putString("phone", phoneEditText.getText().toString().trim());
		params.putString("code", codeEditText.getText().toString().trim());
		params.putString("kind", isRegister ? "1" : "2");
		// Same fallback as when requesting a code: without a connected service the request is
		// dropped and only the binding starts.
		if (httpService != null)
			httpService.request("site/checkSecurityCodeApi", HttpRequestType.HttpMethod.POST,
					params, new VerifyCodeCallback());
		else {
			progressDialog.dismiss();
			WCApplication.showToast("请重试");
			bindHttpService();
		}
	}

	/** 发送验证码回调 */
	class SecurityCodeCallback extends ResponseCallback {
		@Override
		public void onResponse(String response) {
			if (progressDialog != null)
				progressDialog.dismiss();

			JSONObject jsonObject = null;
			try {
				// A null from ResponseParser is treated as a failed request; on success the raw
				// text is parsed again below so state and data can be read directly.
				jsonObject = ResponseParser.parse(
						WCWelcomeRegisterStep1Activity.this, response);
				if (jsonObject == null) {
					WCApplication.showToast("请重试");
					return;
				}

				jsonObject = new JSONObject(response);
				// State 0 means the SMS was sent, 1001 carries a server message to show in a
				// dialog, and any other state only asks the user to retry.
				switch (jsonObject.getInt("state")) {
				case 0:
					new AlertDialog.Builder(WCWelcomeRegisterStep1Activity.this)
							.setTitle("温馨提示")
							.setMessage("请输入收到的短信验证码，然后点击‘下一步’按钮")
							.setNegativeButton("确定", new CodeSentDialogListener(this))
							.show();
					break;

				case 1001:
					if (jsonObject.isNull("data"))
						WCApplication.showToast("请重试");
					else
						new AlertDialog.Builder(
								WCWelcomeRegisterStep1Activity.this)
								.setTitle("温馨提示")
								.setMessage(jsonObject.getString("data"))
								.setNegativeButton("确定", new SendCodeErrorDialogListener(this))
								.show();
					break;
				default:
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
				return;
			}
		}
	}

	/** 验证验证码回调 */
	class VerifyCodeCallback extends ResponseCallback {
		@Override
		public void onResponse(String response) {
			if (progressDialog != null)
				progressDialog.dismiss();

			JSONObject jsonObject = null;
			try {
				jsonObject = ResponseParser.parse(
						WCWelcomeRegisterStep1Activity.this, response);
				if (jsonObject == null) {
					WCApplication.showToast("请重试");
					return;
				}

				jsonObject = new JSONObject(response);
				switch (jsonObject.getInt("state")) {
				case 0:
					// The next screen depends on the mode, and both receive the phone number and
					// code so they can continue the same flow.
					Intent intent = new Intent();
					if (isRegister)
						intent.setClass(WCWelcomeRegisterStep1Activity.this,
								WCWelcomeRegisterActivity.class);
					else
						intent.setClass(WCWelcomeRegisterStep1Activity.this,
								WCWelcomeForgetPwdActivity.class);
					// The fields are read when the reply arrives, not when the button was tapped,
					// so edits made meanwhile are what gets passed on.
					intent.putExtra("phone",
							phoneEditText.getText().toString().trim());
					intent.putExtra("code",
							codeEditText.getText().toString().trim());
					startActivity(intent);
					break;

				case 1001:
					if (jsonObject.isNull("data"))
						WCApplication.showToast("请重试");
					else
						new AlertDialog.Builder(
								WCWelcomeRegisterStep1Activity.this)
								.setTitle("温馨提示")
								.setMessage(jsonObject.getString("data"))
								.setNegativeButton("确定",
										new CheckCodeErrorDialogListener(this))
								.show();
					break;
				default:
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
				return;
			}
		}
	}

	public class PhoneServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the service returns its own HttpServiceBinder from onBind.
			HttpConnectionService.HttpServiceBinder httpServiceBinder = (HttpConnectionService.HttpServiceBinder) service;
			httpService = httpServiceBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets the next bindHttpService start a fresh binding;
			// httpService keeps its last value.
			serviceConnection = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppState.onPageEnd(this, isRegister ? "注册验证码" : "找回密码验证码");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.onPageStart(this, isRegister ? "注册验证码" : "找回密码验证码");
		// Binding here, paired with unbinding in onStop, means every return to the foreground
		// requests a new binding.
		bindHttpService();
	}

	@Override
	protected void onStop() {
		// Nulling the field after unbinding keeps a later onStop from unbinding twice and lets
		// onResume bind again.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}

/*
 * Resets a password for a phone number and verification code received as intent extras. The user
 * enters a new password twice, validateInput checks it, and submitResetPwd posts phone, code and
 * new password to "user/resetPwdApi" over the bound HttpConnectionService. The service is bound in
 * onResume and unbound in onStop, and httpService stays null until the connection callback fires.
 * ResetPwdResponseHandler reads the numeric "state": 0 shows a success dialog that sets RESULT_OK
 * and finishes, 1001 shows the server's message, and anything else asks the user to retry.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionService.HttpServiceBinder;
import com.lanlaren.wisecity.net.utils.HttpRequestType;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.lanlaren.wisecity.util.AppState;
import com.lanlaren.wisecity.util.ClickFilter;
import com.lanlaren.wisecity.util.DensityUtils;
import com.lanlaren.wisecity.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WCWelcomeForgetPwdActivity extends Activity implements OnClickListener {
	public final String tag = "WCWelcomeForgetPwdActivity";
	
	/** 手机号码 */
	private String phone;
	/** 验证码 */
	private String verificationCode;

	/** 新密码输入栏 */
	private EditText newPwdEdit;
	
	/**
	 * Confirmation field; its trimmed text must equal the new password's.
	 */
	private EditText confirmPwdEdit;
	

	/** 等待对话框 */
	private ProgressDialog loadingDialog;
	
	/** 网络服务 */
	private HttpConnectionService httpService;
	
	/** 网络服务连接对象 */
	private ResetPwdServiceConnection serviceConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView, and its layout is set
		// right after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_welcome_forgetpwd);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		// initData runs first and assumes the launching intent carries extras. Without them,
		// getExtras is null and the reads fail.
		initData();
		initViews();
	}

	/** 绑定操作页面的服务 */
	private void bindHttpService() {
		// A held connection object means a bind is already in place, so no second bind is made.
		if (serviceConnection != null) {
			return;
		}
		Intent bindIntent = new Intent(this, HttpConnectionService.class);
		serviceConnection = new ResetPwdServiceConnection();
		// Bound on onResume unless already bound; httpService stays null until onServiceConnected runs.
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * 重置密码服务连接类
	 */
	public class ResetPwdServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName classname,
				IBinder rawBinder) {
			HttpServiceBinder binder = (HttpServiceBinder) rawBinder;
			httpService = binder.getService();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the service makes later submits take the retry branch instead of calling a
			// lost service.
			httpService = null;
		}
	}
	
	/**
	 * 验证输入的新密码是否符合要求
	 */
	private boolean validateInput() {
		String newPwdString =newPwdEdit.getText().toString().trim();
		String confPwdStr =confirmPwdEdit.getText().toString().trim();
		
		// Checks run in order, so each input gets one message. An empty entry gets "enter
		// password", 5 characters are too short, 17 are too long, and 6 to 16 pass to the match
		// check.
		if (newPwdString.length() < 1) {
			DensityUtils.showKeyboard(newPwdEdit);
			WCApplication.showToast("请输入密码");
			return false;
		}
		
		else if (newPwdString.length() < 6) {
			DensityUtils.showKeyboard(newPwdEdit);
			WCApplication.showToast("密码最短6位");
			return false;
		}
		
		else if (newPwdString.length() > 16) {
			DensityUtils.showKeyboard(newPwdEdit);
			WCApplication.showToast("密码最长16位");
			return false;
		}
		
		else if (!newPwdString.equals(confPwdStr)) {
			// Only a password with valid length reaches the comparison, and the keyboard then
			// opens on the confirm field.
			DensityUtils.showKeyboard(confirmPwdEdit);
			WCApplication.showToast("两次输入的密码不一致");
			return false;
		}
		
		return true;
	}
	
	/**
	 * 提交重置密码
	 */
	private void submitResetPwd() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// Not cancelable, so the dialog holds until the response handler or the no-service branch
		// dismisses it.
		loadingDialog = DialogUtils.showProgress(this, "请稍等...");
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
		Bundle submitContent = new Bundle();
		// 手机号和验证码
		submitContent.putString("phone", phone);
		submitContent.putString("code", verificationCode);
		// 密码
		submitContent.putString("newPwd", newPwdEdit.getText().toString().trim());
		
		// Without a connected service, the dialog is closed, a retry toast is shown and a bind is
		// attempted, so the user must submit again.
		if (httpService != null) {
			httpService.request("user/resetPwdApi", HttpRequestType.HttpMethod.POST, submitContent, new ResetPwdResponseHandler());
		}
		else {
			loadingDialog.dismiss();
			WCApplication.showToast("请重试");
			bindHttpService();
		}
	}
	
	/**
	 * 重置密码的请求
	 */
	class ResetPwdResponseHandler extends ResponseCallback {
		@Override
		public void onResponse(String response) {
			// The dialog is dismissed before parsing, so it is gone whatever the result.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			try {
				JSONObject parse = ResponseParser.parse(WCWelcomeForgetPwdActivity.this, response);
				
				if (parse == null) {
					WCApplication.showToast("请重试");
					return;
				}
				
				// The raw response is parsed a second time to read the top-level "state", which
				// decides the branch below.
				JSONObject responseJson = new JSONObject(response);
				
				switch (responseJson.getInt("state")) {
				
				// 信息有误
				case 1001:
					// State 1001 carries the server's explanation in "data", shown in a dialog. A
					// null "data" falls back to the retry toast.
					if (responseJson.isNull("data")) {
						WCApplication.showToast("请重试");
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(WCWelcomeForgetPwdActivity.this)
							.setTitle("温馨提示").setMessage(responseJson
							.getString("data")).setNegativeButton("确定", null);
					builder.show();
					break;
				
				case 0:
					DensityUtils.hideKeyboard(newPwdEdit);
					
					// Not cancelable, so the only way out is the button, which sets RESULT_OK for
					// the caller and closes the screen.
					AlertDialog.Builder completedBuilder = new AlertDialog.Builder(WCWelcomeForgetPwdActivity.this)
							.setTitle("温馨提示").setMessage("成功重置密码，请使用新密码登录~")
							.setCancelable(false)
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									setResult(RESULT_OK);
									finish();
								}
							});
					completedBuilder.show();
					
					break;
				default:
					WCApplication.showToast("请重试");
					break;
				}
			} catch (JSONException e) {
				// A missing or non-integer "state", or a non-string "data", lands here as a retry
				// toast.
				WCApplication.showToast("请重试");
			}
		}
	}

	/** 初始化各个变量 */
	private void initData() {
		Bundle extras = getIntent().getExtras();
		// Both values are sent unchanged with the new password in submitResetPwd.
		phone = extras.getString("phone");
		verificationCode = extras.getString("code");
	}
	
	/** 初始化各个控件 */
	private void initViews() {
		// 返回按钮
		ImageButton backButton = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 界面标题
		TextView title = (TextView) findViewById(R.id.nav_title_title_text);
		title.setText("重置密码");
		
		newPwdEdit = (EditText) findViewById(R.id.welcome_forgetpwd_et_pwd);
		confirmPwdEdit = (EditText) findViewById(R.id.welcome_forgetpwd_et_pwd_conf);
		
		Button nextButton = (Button) findViewById(R.id.welcome_forgetpwd_btn_next_step);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		AppState.onPageEnd(this, "找回密码");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AppState.onPageStart(this, "找回密码");
		
		// 绑定网络服务
		bindHttpService();
	}

	/**
	 * Clearing the field after unbinding lets the next onResume bind again.
	 */
	@Override
	protected void onStop() {
		// Unbinds only while a connection is recorded.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		
		super.onStop();
	}

	
	@Override
	public void onClick(View v) {
		
		// The fast-click filter runs before validation, so a dropped tap does not submit or show
		// messages.
		if (ClickFilter.isFastClick()) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.welcome_forgetpwd_btn_next_step:
			if (validateInput()) {
				submitResetPwd();
			}
			break;
		default:
			break;
		}
	}

	
}

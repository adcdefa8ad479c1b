/*
 * Lets a user reset a forgotten password by phone. A voice verification code is requested through
 * SMSSDK for a number with country code 86, and the code and new password are then posted to the
 * server through a bound HttpConnectionService. SMSSDK results are passed as Messages to
 * resultHandler, which closes the progress dialog and, on success, starts a 60-second resend
 * countdown driven by sendCodeCountDownRunnable. The service is bound in onResume and unbound in
 * onStop, so mService can be null when the reset button is tapped. The single progress dialog pd
 * is dismissed before each new one is shown and when each result arrives.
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
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WCWelcomeResetPwdActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Set only in onServiceConnected, so it stays null until binding completes; doResetPwd checks
	 * it before each request.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null while a bind is held or pending; setCurrentConnService checks it so it never binds
	 * twice.
	 */
	private MConnService mConnService;
	/**
	 * One dialog shared by the code request and the reset request; each request dismisses the
	 * previous dialog before showing its own.
	 */
	private ProgressDialog pd;
	public final String TAG = "WCWelcomeResetPwdActivity";
	/**
	 * Created in initialSMSData and unregistered in onDestroy.
	 */
	private EventHandler handler;
	private EditText etPhone;
	private Button btnGetCode, btnDoResetPwd;
	private EditText etCode, etPwd, etPwdConf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and the custom title layout is set
		// only after it; getAllWidgets then finds the title views.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_welcome_resetpwd);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		getAllWidgets();
		initialSMSData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "找回密码");
		// Binding here rather than in onCreate restores the connection after onStop has released
		// it.
		setCurrentConnService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "找回密码");
	}

	@Override
	protected void onStop() {
		// onResume binds a connection when none is held, and this unbinds it once. Setting the field to
		// null keeps a second onStop from unbinding it again.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Removes a pending countdown tick so the runnable does not run on the button after the
		// activity is destroyed.
		sendCodeCountDownHandler.removeCallbacks(sendCodeCountDownRunnable);
		destorySMSData();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void destorySMSData() {
		SMSSDK.unregisterEventHandler(handler);
	}

	private void initialSMSData() {
		try {
			// If initialization or registration throws, the exception is only printed and no
			// handler is registered.
			SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
			handler = new EventHandler() {
				// The callback does no UI work itself; it packs event, result and data into a
				// Message for resultHandler.
				public void afterEvent(int event, int result, Object data) {
					Message msg = new Message();
					msg.arg1 = event;
					msg.arg2 = result;
					msg.obj = data;
					resultHandler.sendMessage(msg);
				}
			};
			SMSSDK.registerEventHandler(handler);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Created during construction with the no-argument Handler, so handleMessage runs on the main
	 * thread. Each SMSSDK result dismisses the progress dialog first, whether or not it succeeded.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (pd != null)
				pd.dismiss();
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object obj = msg.obj;
			// Only a complete result for event 8 counts as a sent code; any other event or result
			// shows the failure toast.
			if (result == SMSSDK.RESULT_COMPLETE && event == 8) {
				new AlertDialog.Builder(WCWelcomeResetPwdActivity.this)
						.setTitle("请接听电话(接听免费哦)")
						.setMessage("请输入电话中听到的验证码")
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SystemUtil.showKeyboard(etCode);
							}
						}).show();
				// With 60 and a 1000 ms tick, the first tick shows 59, the 59th tick shows 1, and
				// the 60th finds the count at 1 and re-enables the button, 60 seconds after
				// sending.
				curCountDown = 60;
				btnGetCode.setEnabled(false);
				btnGetCode.setText(curCountDown + "s 后重发");
				sendCodeCountDownHandler.postDelayed(sendCodeCountDownRunnable,
						kTime_Interval_SendCodeCountDown);
			} else {
				WCApplication.showToast("获取验证码失败");
			}
		}
	};

	/**
	 * Receives the binder from HttpConnectionService; the cast expects that service to return its
	 * MBinder.
	 */
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the field cleared, the next onResume binds again and onStop skips unbinding;
			// mService keeps its old reference.
			mConnService = null;
		}

	}

	private void setCurrentConnService() {
		if (mConnService != null)
			return;
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	private void getAllWidgets() {
		ImageButton ibTitleBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		ibTitleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("找回密码");

		TextView tvNotReceivedCode = (TextView) findViewById(R.id.welcome_register_step1_tv_not_received_code);
		// setFlags replaces all paint flags with the underline flag alone, so anti-aliasing is
		// switched back on in the next line.
		tvNotReceivedCode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvNotReceivedCode.getPaint().setAntiAlias(true);
		tvNotReceivedCode.setOnClickListener(this);
		etPhone = (EditText) findViewById(R.id.welcome_register_step1_et_phonenum);
		etCode = (EditText) findViewById(R.id.welcome_register_step1_et_code);
		btnGetCode = (Button) findViewById(R.id.welcome_register_step1_btn_get_code);
		btnGetCode.setOnClickListener(this);

		etPwd = (EditText) findViewById(R.id.welcome_forgetpwd_et_pwd);
		etPwdConf = (EditText) findViewById(R.id.welcome_forgetpwd_et_pwd_conf);
		btnDoResetPwd = (Button) findViewById(R.id.welcome_forgetpwd_btn_next_step);
		btnDoResetPwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps that FastClickUtil judges too quick are dropped before dispatch, so a double tap
		// does not send two requests.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.welcome_register_step1_btn_get_code:
			if (checkPhoneBeforeGetSecurityCode())
				doGetSecurityCode();
			break;
		case R.id.welcome_forgetpwd_btn_next_step:
			if (checkBeforeHttp())
				doResetPwd();
			break;
		case R.id.welcome_register_step1_tv_not_received_code:
			SystemUtil.hideKeyboard(etPhone);
			new AlertDialog.Builder(this).setTitle("温馨提示")
					.setMessage("如果您长时间收不到验证码电话，请联系我们。")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(WCWelcomeResetPwdActivity.this,
									ContactUsActivity.class);
							startActivity(intent);
						}
					}).setNegativeButton("取消", null).show();
			break;
		}
	}

	private void doResetPwd() {
		if (pd != null)
			pd.dismiss();
		// Not cancelable, so the user cannot dismiss it while the request runs;
		// MCallBack.onAcceptData closes it.
		pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
		pd.setCancelable(false);
		pd.show();
		Bundle params = new Bundle();
		// Values are trimmed the same way as in checkBeforeHttp, so the request carries exactly
		// what was validated.
		params.putString("phone", etPhone.getText().toString().trim());
		params.putString("code", etCode.getText().toString().trim());
		params.putString("newPwd", etPwd.getText().toString().trim());
		// If the service is not connected yet, the request is not sent: the dialog is closed, the
		// user is asked to retry and binding is started again if no connection is held.
		if (mService != null)
			mService.doConnServer("userASec/resetPwdApi", HttpConnectionUtils.Verb.POST, params,
					new MCallBack());
		else {
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	/**
	 * Handles the server reply to the reset request and turns the state code into a dialog or a
	 * toast.
	 */
	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// Dismissing first means every outcome below, including a JSON parse error, leaves no
			// dialog open.
			if (pd != null)
				pd.dismiss();
			try {
				// A null result from JSONUtils.isValidate means the reply was rejected and only
				// the retry toast is shown; otherwise the same string is parsed again.
				JSONObject jsonCheck = JSONUtils.isValidate(
						WCWelcomeResetPwdActivity.this, jsonStrResult);
				if (jsonCheck == null) {
					WCApplication.showToast("请重试");
					return;
				}
				JSONObject jsonResult = new JSONObject(jsonStrResult);
				// State 0 is handled as success, and 1001 shows the text in "data". Any other
				// value shows the retry toast, and so does a missing "state", because getInt
				// throws JSONException.
				int state = jsonResult.getInt("state");
				switch (state) {
				case 0:
					// 成功
					SystemUtil.hideKeyboard(etPwd);
					new AlertDialog.Builder(WCWelcomeResetPwdActivity.this)
							.setTitle("温馨提示")
							.setMessage("成功重置密码，请使用新密码登录~")
							.setCancelable(false)
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													WCWelcomeResetPwdActivity.this,
													WCLoginActivity.class);
											// With CLEAR_TOP, if a login activity is already in
											// the task, the activities above it, including this
											// one, are finished and that instance is brought back.
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										}
									}).show();
					break;
				case 1001:
					// 错误的提示信息
					if (jsonResult.isNull("data")) {
						WCApplication.showToast("请重试");
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							WCWelcomeResetPwdActivity.this);
					builder.setTitle("温馨提示")
							.setMessage(jsonResult.getString("data"))
							.setNegativeButton("确定", null).show();
					break;
				default:
					WCApplication.showToast("请重试");
					break;
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}

	}

	private void doGetSecurityCode() {
		if (pd != null)
			pd.dismiss();
		pd = DialogUtils.getProgressDialogWithMessage(this, "正在发送...");
		pd.setCancelable(false);
		pd.show();
		// Country code passed to SMSSDK; checkPhoneBeforeGetSecurityCode only accepts 11-digit
		// numbers starting with 1.
		String DEFAULT_COUNTRY_ID = "86";
		// This only sends the request. The outcome comes back through the registered handler to
		// resultHandler, which closes this dialog.
		SMSSDK.getVoiceVerifyCode(DEFAULT_COUNTRY_ID, etPhone.getText()
				.toString().trim());
	}

	private boolean checkPhoneBeforeGetSecurityCode() {
		String strPhone = etPhone.getText().toString().trim();
		// For example, "1" followed by ten more characters passes, while a 10-character value or
		// one starting with "0" fails. Only the length and the first character are checked.
		if (strPhone.length() != 11 || !strPhone.startsWith("1")) {
			SystemUtil.showKeyboard(etPhone);
			WCApplication.showToast("请填写11位手机号码");
			return false;
		}
		return true;
	}

	private boolean checkBeforeHttp() {
		// The phone is checked again because it may have been edited after the code was requested.
		if (!checkPhoneBeforeGetSecurityCode())
			return false;
		String strCode = etCode.getText().toString().trim();
		if (strCode.length() < 1) {
			WCApplication.showToast("请填写验证码");
			SystemUtil.showKeyboard(etCode);
			return false;
		}
		String strPwd = etPwd.getText().toString().trim(), strPwdConf = etPwdConf
				.getText().toString().trim();
		// Checks run in order and stop at the first failure: empty, shorter than 6, longer than
		// 16, then mismatch. For example, "abc12" fails on its length of 5 even if the
		// confirmation differs. Lengths count characters after trimming.
		if (strPwd.length() < 1) {
			SystemUtil.showKeyboard(etPwd);
			WCApplication.showToast("请输入密码");
			return false;
		} else if (strPwd.length() < 6) {
			SystemUtil.showKeyboard(etPwd);
			WCApplication.showToast("密码最短6位");
			return false;
		} else if (strPwd.length() > 16) {
			SystemUtil.showKeyboard(etPwd);
			WCApplication.showToast("密码最长16位");
			return false;
		} else if (!strPwd.equals(strPwdConf)) {
			SystemUtil.showKeyboard(etPwdConf);
			WCApplication.showToast("两次输入的密码不一致");
			return false;
		}
		return true;
	}

	// timer相关
	private int kTime_Interval_SendCodeCountDown = 1000;
	/**
	 * Static, so one count is shared by all instances of the activity.
	 */
	private static int curCountDown = 0;
	private Handler sendCodeCountDownHandler = new Handler();
	private Runnable sendCodeCountDownRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// While the count is above 1 it decrements and posts itself again. At 1 or below
				// it stops posting and restores the button, which ends the chain.
				if (curCountDown > 1) {
					curCountDown--;
					btnGetCode.setEnabled(false);
					btnGetCode.setText(curCountDown + "s 后重发");
					sendCodeCountDownHandler.postDelayed(this,
							kTime_Interval_SendCodeCountDown);
				} else {
					btnGetCode.setEnabled(true);
					btnGetCode.setText("获取验证码");
				}
			} catch (Exception e) {
			}
		}
	};
}

/*
 * Finishes a third-party login for the token and id passed in the start intent, by either a
 * username or a phone number and password. Each choice is validated first and then posted to
 * "userAGod/loginWithThirdPartyApi" through HttpConnectionService. The service is bound in
 * onResume and unbound in onStop, and mService only becomes usable once onServiceConnected has
 * run. Each request gets its own callback, which dismisses the shared progress dialog and acts on
 * the response "state". On success it loads WCUser, starts the RC login and opens MainTabActivity;
 * any other state shows the server's "data" in a dialog or a retry toast.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionService.MBinder;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils.Verb;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.utils.WCRCManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WCLoginForThirdPartyActivity extends Activity implements OnClickListener {
	
	public final String TAG = "WCLoginForThirdPartyActivity";
	
	// Activity成员变量
	private String weixinAccesstoken;	// 微信第三方登录凭证
	private String weixinOpenid;		// 微信第三方登录id
	
	private EditText etUsername;
	private EditText etPhone;
	private EditText etPassword;
	private ProgressDialog pd;
	private Toast mToast = null;
	
	/**
	 * Non-null while a bind is outstanding; setCurrentConnService uses it to avoid binding twice,
	 * and onStop and onServiceDisconnected clear it so the next onResume binds again.
	 */
	private MConnService mConnService;	// 当前连接服务
	/**
	 * Null until onServiceConnected runs; both login methods check it before sending anything.
	 */
	private HttpConnectionService mService;

	/**
	 * Cancels any toast still showing before making a new one, so quick successive messages
	 * replace each other instead of queueing.
	 */
	private void showToast(String hintText) {
		if (mToast == null) {
			mToast = Toast.makeText(this, hintText, Toast.LENGTH_SHORT);
		} else {
			mToast.cancel();
			mToast = null;
			mToast = Toast.makeText(this, hintText, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * Binds asynchronously: mService is only set later, in onServiceConnected. A new
	 * MConnService is made only when none is held, and onStop unbinds it.
	 */
	private void setCurrentConnService() {
		// 开启和绑定Service
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainTabActivity and drops the activities above
	 * it. The broadcast then reaches any receivers registered for that action, and finish() closes
	 * this screen.
	 */
	private void showMainActivity() {
		Intent i_login = new Intent(this, MainTabActivity.class);
        i_login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i_login);
		
        Intent intent = new Intent();
        intent.setAction("kBroadcast_Login_New_User");
        sendBroadcast(intent);
        
		finish();
	}
	
	// -----------------------------------------------------------
	
	private void doLoginWithPhoneAndPwd() {
		// Dismisses any earlier dialog before pd is replaced, so no dialog is left on screen
		// without a reference. It is non-cancelable, so only the callback or the unbound-service
		// branch below removes it.
		if (pd != null) {pd.dismiss();}
		pd = DialogUtils.getProgressDialogWithMessage(this, "正在登录...");
		pd.setCancelable(false);
		pd.show();
		
		// 参数
		Bundle params = new Bundle();
		// "t" is "3" for the phone-and-password request; the username request sends "2" and the
		// same "wxt"/"wxo" pair.
		params.putString("t", "3");		// 登录类型
		params.putString("wxt", weixinAccesstoken);
		params.putString("wxo", weixinOpenid);
		
		// Sends the same trimmed values that checkPhoneAndPwdInput validated.
		params.putString("tel", etPhone.getText().toString().trim());
		params.putString("pd", etPassword.getText().toString().trim());
		
		// The push ids are added only when both are non-empty; otherwise neither key is sent.
		if (GlobalUtils.getInstance().pushChannelId != null && GlobalUtils.getInstance().pushChannelId.length() > 0
				&& GlobalUtils.getInstance().pushUserId != null && GlobalUtils.getInstance().pushUserId.length() > 0) {
			params.putString("pushChannelId", GlobalUtils.getInstance().pushChannelId);
			params.putString("pushUserId", GlobalUtils.getInstance().pushUserId);
		} 
		
		params.putInt("shouldReturnInitialData", 0);	// 登录后是否返回初始化数据
		
		// 获取服务并请求
		if (mService != null) {
			// The reply arrives later in MLoginPhoneAndPwdCallBack, and the dialog stays up until
			// then.
			mService.doConnServer("userAGod/loginWithThirdPartyApi", Verb.POST, params, new MLoginPhoneAndPwdCallBack());
		} else {
			// When the service isn't bound yet, nothing is sent or queued. The dialog is closed
			// and a bind is requested, so the user has to tap again after onServiceConnected.
			if (pd != null) {pd.dismiss();}
			setCurrentConnService();
		}
	}

	private class MLoginPhoneAndPwdCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {pd.dismiss();}
			
			try {
				// isValidate may return null. Every branch checks jsonObj!=null first, so a null
				// result falls through to the final retry toast.
				JSONObject jsonObj = JSONUtils.isValidate(WCLoginForThirdPartyActivity.this, jsonStrResult);
				
				// Only "state" 0 counts as success. The other branches call getInt without an
				// isNull check, so a missing state throws, and the catch below asks the user to
				// retry.
				if (jsonObj!=null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
					// 登录成功
					
					// 登录成功后，初始化个人用户数据
					WCUser.user().parseAfterDoLogin(jsonObj.getJSONObject("data"), etPassword.getText().toString().trim());
					
					// 跳转
					SystemUtil.hideKeyboard(etPhone);
					// Shown only on the phone path; the username callback skips the welcome toast.
					showToast("欢迎回来");
					// 登录成功后做RC登录
					WCRCManager.getInstance().doLogin_RC_WithCompletion();
					
					// 跳转到主页
					showMainActivity();
				} else if (jsonObj!=null && jsonObj.getInt("state") == 2000) {
					// State 2000 shows the server's "data" string as the message; a missing "data"
					// makes getString throw, and the catch turns that into a retry toast.
					new AlertDialog.Builder(WCLoginForThirdPartyActivity.this)
						.setTitle("温馨提示")
						.setMessage(jsonObj.getString("data"))
						.setNegativeButton("确定", null)
						.show();
				} else if (jsonObj!=null && (jsonObj.getInt("state") == 1001 || jsonObj.getInt("state") == 3001 || jsonObj.getInt("state") == 3002)) {
					// A null or missing "data" for 1001, 3001 or 3002 gives a toast instead of an
					// empty dialog.
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("请重试");
					} else {
						new AlertDialog.Builder(WCLoginForThirdPartyActivity.this)
							.setTitle("温馨提示")
							.setMessage(jsonObj.getString("data"))
							.setNegativeButton("确定", null)
							.show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
				
			} catch (JSONException e1) {
				// Any parse failure asks the user to retry; the progress dialog was already
				// dismissed at the top.
				WCApplication.showToast("请重试");
			}
		}
	}
	
	/**
	 * Checks the phone first, then the password, and stops at the first failure: it opens the
	 * keyboard on that field and shows a toast. The phone only needs exactly 11 characters after
	 * trimming; their kind isn't checked. For example, "1380013800" (10 characters) fails, and so
	 * does an 11-character phone with a blank password.
	 */
	private boolean checkPhoneAndPwdInput() {
		boolean ok = false;
		
		String strPhone = etPhone.getText().toString().trim();
		String strPwd = etPassword.getText().toString().trim();
		
		if (strPhone.length() != 11){
			SystemUtil.showKeyboard(etPhone);
			showToast("亲~手机号有误");
		} else if (strPwd.length() == 0){
			SystemUtil.showKeyboard(etPassword);
			showToast("亲~输入密码吧");
		} else {
			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Same flow as doLoginWithPhoneAndPwd, but it sends the trimmed name instead of a phone and
	 * password.
	 */
	private void doLoginWithUsername() {
		if (pd != null) {pd.dismiss();}
		pd = DialogUtils.getProgressDialogWithMessage(this, "正在登录...");
		pd.setCancelable(false);
		pd.show();
		
		// 参数
		Bundle params = new Bundle();
		params.putString("t", "2");		// 登录类型
		params.putString("wxt", weixinAccesstoken);
		params.putString("wxo", weixinOpenid);

		params.putString("name", etUsername.getText().toString().trim());
		
		if (GlobalUtils.getInstance().pushChannelId != null && GlobalUtils.getInstance().pushChannelId.length() > 0
				&& GlobalUtils.getInstance().pushUserId != null && GlobalUtils.getInstance().pushUserId.length() > 0) {
			params.putString("pushChannelId", GlobalUtils.getInstance().pushChannelId);
			params.putString("pushUserId", GlobalUtils.getInstance().pushUserId);
		} 
		
		// These keys are always sent, each as an empty string.
		params.putString("device", ""); 		// 注册来源设备
		params.putString("phoneNumberLocation", "");	// 用户号码归属地
		params.putString("originPhone", "");	// 原始手机号码
		params.putString("registerIP", "");	// 用户注册ip
		params.putString("phoneModel", "");	// 手机型号
		params.putString("systemVersion", "");// 手机系统版本
		params.putString("appVersion", "");	// APP版本
		
		params.putInt("shouldReturnInitialData", 0);	// 登录后是否返回初始化数据
		
		// 获取服务并请求
		if (mService != null) {
			mService.doConnServer("userAGod/loginWithThirdPartyApi", Verb.POST, params, new MLoginUsernameCallBack());
		} else {
			if (pd != null) {pd.dismiss();}
			setCurrentConnService();
		}
	}
	
	/**
	 * Handles states 0, 2000 and 1001 only; 3001 and 3002, which the phone callback shows in a
	 * dialog, end in the retry toast here.
	 */
	private class MLoginUsernameCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {pd.dismiss();}
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(WCLoginForThirdPartyActivity.this, jsonStrResult);
				
				// On success the user data is parsed with an empty password, since none was
				// entered on this path.
				if (jsonObj!=null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
					// 注册成功
					
					// 注册，自动登录成功后，初始化个人用户数据
					WCUser.user().parseAfterDoLogin(jsonObj.getJSONObject("data"), "");
					
					// 跳转
					SystemUtil.hideKeyboard(etPhone);
					// 登录成功后做RC登录
					WCRCManager.getInstance().doLogin_RC_WithCompletion();
					// 跳转到主页
					showMainActivity();
				} else if (jsonObj!=null && jsonObj.getInt("state") == 2000) {
					new AlertDialog.Builder(WCLoginForThirdPartyActivity.this)
						.setTitle("温馨提示")
						.setMessage(jsonObj.getString("data"))
						.setNegativeButton("确定", null)
						.show();
				} else if (jsonObj!=null && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("请重试");
					} else {
						new AlertDialog.Builder(WCLoginForThirdPartyActivity.this)
							.setTitle("温馨提示")
							.setMessage(jsonObj.getString("data"))
							.setNegativeButton("确定", null)
							.show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
				
			} catch (JSONException e1) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	/**
	 * The special-character test runs before the length tests, so "a!" is rejected for its
	 * character and not its length. The trimmed length must be 2 to 10 inclusive: "ab" passes, and
	 * an 11-character name fails.
	 */
	private boolean checkUsernameInput() {
		boolean ok = false;
		
		String strUsername = etUsername.getText().toString().trim();
		
		if (hasCrossScriptRisk(strUsername)) {
			SystemUtil.showKeyboard(etUsername);
			WCApplication.showToast("用户名不能包含特殊字符");
		} else if (strUsername.length() < 2) {
			SystemUtil.showKeyboard(etUsername);
			WCApplication.showToast("用户名最少2个字符");
		} else if (strUsername.length() > 10) {
			SystemUtil.showKeyboard(etUsername);
			WCApplication.showToast("用户名最多10个字符");
		} else {
			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * 判断字符串中是否有可能引起跨站攻击的字符
	 * @param qString
	 * @return
	 */
	public static boolean hasCrossScriptRisk(String qString) {
		// Null input returns false. Otherwise find() is true if any single character from the
		// class appears anywhere in the trimmed string. Underscore, hyphen and inner spaces are
		// not in the class, so "a_b-c" returns false, while "a.b" returns true.
		boolean flag = false;
		
		if (qString != null) {
			String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
			String s = qString.trim();
			Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(s);
			
			flag = m.find();
		}
		
		return flag;
	}

	// -----------------------------------------------------------
	
	private void getAllWidgets() {
		// Back hides the keyboard before closing, using etUsername as the view that owns the
		// window token.
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 隐藏键盘
				SystemUtil.hideKeyboard(etUsername);
				finish();
			}
		});
		
		TextView textViewTitle = (TextView)findViewById(R.id.nav_title_title_text);
		textViewTitle.setText("一键登录");
		
		
		etUsername = (EditText)findViewById(R.id.login_for_third_party_et_name);
		etPhone = (EditText)findViewById(R.id.login_for_third_party_et_phonenum);
		etPassword = (EditText)findViewById(R.id.login_for_third_party_et_code);
		
		etUsername.clearFocus();
		etPhone.clearFocus();
		etPassword.clearFocus();

		Button btnUsername = (Button)findViewById(R.id.login_for_third_party_btn_usernamelogin);
		// Both buttons go to this activity's onClick, which tells them apart by id.
		btnUsername.setOnClickListener(this);
		Button btnPhone = (Button)findViewById(R.id.login_for_third_party_btn_phonelogin);
		btnPhone.setOnClickListener(this);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login_for_third_party);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		// The extras are read once. Without them both fields stay null and are put into the
		// request params as null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			weixinAccesstoken = bundle.getString("weixinAccesstoken");
			weixinOpenid = bundle.getString("weixinOpenid");
		}
		

		getAllWidgets();
	}
	
	// 建立ConnService连接
	@Override
	protected void onResume() {
		super.onResume();

		// 设置当前的Service
		setCurrentConnService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	// 断开ConnService连接
	@Override
	protected void onStop() {
		// Clearing the reference after unbinding lets the next onResume bind again.
		if(mConnService!=null){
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

	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects HttpConnectionService's binder to be its MBinder; mService is
			// usable from here on.
			MBinder mBinder = (MBinder)service;
			mService  = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the connection reference is cleared; mService keeps its last value.
			mConnService = null;
		}
	}
	
	@Override
	public void onClick(View view) {
		// Taps that FastClickUtil reports as a fast double click are dropped. A button whose
		// validation fails sends nothing.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (view.getId()) {
			case R.id.login_for_third_party_btn_usernamelogin:
				if (checkUsernameInput()) {doLoginWithUsername();}
				break;
			case R.id.login_for_third_party_btn_phonelogin:
				if(checkPhoneAndPwdInput()) {doLoginWithPhoneAndPwd();}
				break;
			}
		}
	}

}

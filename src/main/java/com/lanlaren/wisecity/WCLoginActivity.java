/*
 * Runs the login screen, where a phone-and-password form and a WeChat button both end in a POST
 * through a bound HttpConnectionService. The form is checked by checkInput before doLogin sends
 * it. The WeChat path authorizes through ShareSDK, whose listener posts messages through UIHandler
 * to handleMessage, which hands the token and open id to doHandlerAfterGetWXUserInfo. Both
 * requests need mService, which MConnService sets after the bind started in onResume, and onStop
 * releases the bind. The field pd holds the one progress dialog that each step replaces or
 * dismisses.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.utils.WCRCManager;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WCLoginActivity extends Activity implements Handler.Callback, View.OnClickListener {
	/**
	 * Message.what codes passed from the ShareSDK listener in authorize, through UIHandler, to
	 * handleMessage.
	 */
	private static final int Login_MSG_USERID_FOUND = 1;
	private static final int Login_MSG_LOGIN = 2;
	private static final int Login_MSG_AUTH_CANCEL = 3;
	private static final int Login_MSG_AUTH_ERROR = 4;
	private static final int Login_MSG_AUTH_COMPLETE = 5;
	
	/**
	 * Request codes given to startActivityForResult for the register and reset-password screens.
	 */
	private static final int Request_Code_Register = 1001;
	private static final int Request_Code_ForgetPwd = 1002;
	
	/**
	 * Non-null while a bind is held or pending; setCurrentConnService uses it as its guard, and
	 * onStop and onServiceDisconnected reset it to null.
	 */
	private MConnService mConnService;
	/**
	 * Set in onServiceConnected; both login requests go out only while this is non-null.
	 */
	private HttpConnectionService mService;
	/**
	 * The single progress dialog on screen; each new dialog dismisses or overwrites the previous
	 * reference.
	 */
	private ProgressDialog pd;
	
	public final String TAG = "WCLoginActivity";
	
	private EditText etPhone;
	private EditText etPassword;
	private Toast mToast = null;

	// WeChatOpenID
	private String weixinloginparams_weixinAccesstoken;
	/**
	 * Together with the token field above, set just before the third-party request is sent, so
	 * MWeixinLoginCallBack can forward both to the next screen when the server answers 1001.
	 */
	private String weixinloginparams_weixinOpenid;

	private void dismissProgressDialog(){
		if(pd != null)
			pd.dismiss();
	}
	
	private void showToast(String hintText) {
		// Cancels the previous toast so a new hint replaces it at once instead of queueing behind
		// it.
		if (mToast == null) {
			mToast = Toast.makeText(this, hintText, Toast.LENGTH_SHORT);
		} else {
			mToast.cancel();
			mToast = null;
			mToast = Toast.makeText(this, hintText, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
	
	private void setCurrentConnService() {
		// Returning early keeps repeated onResume or doLogin calls from binding a second
		// connection; BIND_AUTO_CREATE creates the service if it is not running.
		if (mConnService != null)
			return;
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}

	private void showMainActivity(){
		Intent intent = new Intent(this, MainTabActivity.class);
		// With CLEAR_TOP, an existing MainTabActivity in the task is reused and the activities
		// above it are closed; the broadcast then lets receivers reload for the new user, and
		// finish removes this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		// 通知首页改变数据
		Intent intent2 = new Intent();
		intent2.setAction("kBroadcast_Login_New_User");
		sendBroadcast(intent2);
		
		finish();
	}
	
	/**
	 * 登录
	 */
	private void doLogin(){
		if (pd!=null) {
			pd.dismiss();
		}

		// Non-cancelable, so it stays until a callback, a failed bind or onResume dismisses it.
		pd = DialogUtils.getProgressDialogWithMessage(this,"登录中...");
		pd.setCancelable(false);
		pd.show();
		
		Bundle params = new Bundle();
		
		params.putString("phone", etPhone.getText().toString().trim());
		params.putString("password", etPassword.getText().toString().trim());
		// The push ids are sent only when both are non-empty; a channel id with an empty user id
		// sends neither.
		if (GlobalUtils.getInstance().pushChannelId!=null &&
				GlobalUtils.getInstance().pushChannelId.length()>0 &&
				GlobalUtils.getInstance().pushUserId!=null &&
				GlobalUtils.getInstance().pushUserId.length()>0) {
			
			params.putString("pushChannelId", GlobalUtils.getInstance().pushChannelId);
			params.putString("pushUserId", GlobalUtils.getInstance().pushUserId);
		}
		params.putInt("shouldReturnInitialData", 0);
		
		
		if(mService != null) {
			mService.doConnServer("site/loginApi", HttpConnectionUtils.Verb.POST, params, new MLoginCallBack());
		} else {
			// When the service is not bound yet, this only starts the bind if none is pending and
			// sends no request. The user has to tap login again once onServiceConnected has set mService.
			dismissProgressDialog();
			setCurrentConnService();
		}
	}
	
	/**
	 * 检查输入手机号，密码合法性
	 * @return 合法为真，否则为假
	 */
	private boolean checkInput() {
		boolean result = false;
		
		//检查手机号输入合法性
		String strPhone 	= etPhone.getText().toString().trim();
		//检查密码
		String strPwd 	= etPassword.getText().toString().trim();
		
		//检查手机号合法性（11位）
		if (strPhone.length() != 11) {
			result = false;
			SystemUtil.showKeyboard(etPhone);
			showToast("亲~手机号有误");
		}
		else {
			if (strPwd.length() == 0) {
				SystemUtil.showKeyboard(etPassword);
				showToast("亲~输入密码吧");
			}
			else {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 实例化所有页面控件
	 */
	private void getAllWidgets(){
		//返回
		((ImageButton)findViewById(R.id.nav_title_imagebtn_back)).setVisibility(View.GONE);
		
		//页面标题
		((TextView)findViewById(R.id.nav_title_title_text)).setText("登录");
		
		//取消登录
		Button btnRight = (Button)findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText("取消");
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//隐藏软键盘
				SystemUtil.hideKeyboard(etPhone);
				
				finish();
			}
		});
		
		//忘记密码
		TextView tvForgotPassword = (TextView)findViewById(R.id.login_tv_forgotpwd);
		// setFlags replaces every paint flag with UNDERLINE alone, which clears anti-aliasing, so
		// the next line turns it back on.
		tvForgotPassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvForgotPassword.getPaint().setAntiAlias(true);
		tvForgotPassword.setOnClickListener(this);
		
		//手机号注册
		TextView tvTelRegister = (TextView)findViewById(R.id.login_tv_telregister);
		tvTelRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvTelRegister.getPaint().setAntiAlias(true);
		tvTelRegister.setOnClickListener(this);
		
		etPhone 	= (EditText)findViewById(R.id.login_et_phonenum);
		etPassword 	= (EditText)findViewById(R.id.login_et_code);
		
		etPhone.clearFocus();
		etPassword.clearFocus();
		
		//登录
		((Button)findViewById(R.id.login_btn_dologin)).setOnClickListener(this);


		((ImageView)findViewById(R.id.login_imageview_weixinlogin)).setOnClickListener(this);
		((TextView)findViewById(R.id.login_textview_weixinlogin)).setOnClickListener(this);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ShareSDK must be initialized before any platform is fetched in the WeChat branch;
		// onDestroy stops it.
		ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");

		// 设置窗口特征
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// The custom-title feature is requested before this call, as Android requires, and its
		// layout is set only after it.
		setContentView(R.layout.activity_login);
		//自定义标题栏
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
	
		getAllWidgets();
		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
		// Binds on resume unless a binding is already held, paired with the unbind in onStop. Dismissing here also clears a
		// non-cancelable dialog still showing when the user comes back from another screen or app.
		setCurrentConnService();
		dismissProgressDialog();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Unbinding here and nulling the connection lets the next onResume bind again.
		if(mConnService != null) {
            unbindService(mConnService);
            mConnService = null;
        }
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen directly, the same as the title-bar cancel button.
		finish();
	}
	
	@Override public void startActivity(Intent intent) {
	    super.startActivity(intent);
	}

	@Override public void finish() {
	    super.finish();
	}
	
	@Override
	public void onClick(View v) {
		// Every branch is skipped when FastClickUtil judges the tap too close to the previous one,
		// so a double tap cannot send two requests.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.login_tv_forgotpwd: {
					//忘记密码
					Intent intent = new Intent(this, WCWelcomeResetPwdActivity.class);
					startActivityForResult(intent, Request_Code_ForgetPwd);
					break;
				}
					
				case R.id.login_tv_telregister: {
					//前去注册
					Intent intent = new Intent(this, WCWelcomeRegisterActivity.class);
					startActivityForResult(intent, Request_Code_Register);
					break;
				}

				case R.id.login_btn_dologin: {
					//登录
					if (checkInput()) {
						//输入合法，请求登录
						doLogin();
					}
					
					break;
				}

				//================ 第三方登录 ================//
				case R.id.login_imageview_weixinlogin:
				case R.id.login_textview_weixinlogin: {

					// This dialog is dismissed by handleMessage on cancel or error, or replaced in
					// doHandlerAfterGetWXUserInfo when authorization succeeds.
					pd = DialogUtils.getProgressDialogWithMessage(this,"正在登录...");
					pd.setCancelable(false);
					pd.show();

					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("Id", "1");
					hashMap.put("SortId", "1");
					hashMap.put("AppId", "YOUR_WECHAT_APP_ID");
					hashMap.put("AppSecret", "YOUR_WECHAT_APP_SECRET");
					hashMap.put("BypassApproval", "false");
					hashMap.put("Enable", "true");

					// The WeChat app info is registered on each tap, before getPlatform, so the
					// platform object is built with it.
					ShareSDK.setPlatformDevInfo(Wechat.NAME, hashMap);
					authorize(ShareSDK.getPlatform(this, Wechat.NAME));

					break;
				}
			}
		}
	}
	
	@Override
	protected void	onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// UIHandler delivers these on the main thread, so the dialog and toasts can be touched
		// here; returning false reports the message as not consumed.
		switch (msg.what) {
			case Login_MSG_USERID_FOUND: {
				dismissProgressDialog();
			}
			break;

			case Login_MSG_LOGIN: {
				Platform plat = (Platform)msg.obj;
				// The platform's db holds the token and user id that ShareSDK saved after
				// authorization; the user id is sent as the WeChat open id.
				doHandlerAfterGetWXUserInfo(plat.getDb().getToken(), plat.getDb().getUserId());

			}
			break;

			case Login_MSG_AUTH_CANCEL: {
				dismissProgressDialog();
				showToast("登录取消");
			} break;

			case Login_MSG_AUTH_ERROR: {
				dismissProgressDialog();
				showToast("请重试");
			} break;
		}

		return false;
	}

	// WeChat Login Method
	private void authorize(Platform plat) {
		// A stored valid authorization with a user id skips the WeChat UI and goes straight to the
		// server login; otherwise showUser(null) asks for the current user's info and the listener
		// reports the result.
		if (plat.isValid() && !TextUtils.isEmpty(plat.getDb().getUserId())) {
			doHandlerAfterGetWXUserInfo(plat.getDb().getToken(), plat.getDb().getUserId());

		} else {
			plat.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform platform, int action, Throwable t) {
					// Only ACTION_USER_INFOR results are forwarded, since that is the action
					// showUser starts; the listener only posts messages and touches no views.
					if (action == Platform.ACTION_USER_INFOR) {
						UIHandler.sendEmptyMessage(Login_MSG_AUTH_ERROR, WCLoginActivity.this);
					}
				}

				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					if (action == Platform.ACTION_USER_INFOR) {
						UIHandler.sendEmptyMessage(Login_MSG_AUTH_COMPLETE, WCLoginActivity.this);
						Message msg = new Message();
						msg.what = Login_MSG_LOGIN;
						// The plat captured from authorize is sent, not the callback's platform
						// argument; handleMessage reads its db for the token and user id.
						msg.obj = plat;
						UIHandler.sendMessage(msg, WCLoginActivity.this);
					}
				}

				@Override
				public void onCancel(Platform platform, int action) {
					if (action == Platform.ACTION_USER_INFOR) {
						UIHandler.sendEmptyMessage(Login_MSG_AUTH_CANCEL, WCLoginActivity.this);
					}
				}
			});
			plat.SSOSetting(true);
			plat.showUser(null);
		}
	}

	private void doHandlerAfterGetWXUserInfo(String weixinAccesstoken, String weixinOpenid) {

		// Clears the WeChat authorization dialog before showing this step's own.
		dismissProgressDialog();


		pd = DialogUtils.getProgressDialogWithMessage(this,"正在登录...");
		pd.setCancelable(false);
		pd.show();

		Bundle params = new Bundle();

		params.putInt("t", 1);
		params.putString("wxt", weixinAccesstoken);
		params.putString("wxo", weixinOpenid);
		if (GlobalUtils.getInstance().pushChannelId!=null &&
				GlobalUtils.getInstance().pushChannelId.length()>0 &&
				GlobalUtils.getInstance().pushUserId!=null &&
				GlobalUtils.getInstance().pushUserId.length()>0) {

			params.putString("pushChannelId", GlobalUtils.getInstance().pushChannelId);
			params.putString("pushUserId", GlobalUtils.getInstance().pushUserId);
		}
		params.putInt("shouldReturnInitialData", 0);

		if(mService != null) {

			// Stored only when the request actually goes out, so the callback forwards the values
			// of the request it answers.
			this.weixinloginparams_weixinAccesstoken = weixinAccesstoken;
			this.weixinloginparams_weixinOpenid = weixinOpenid;

			mService.doConnServer("userAGod/loginWithThirdPartyApi", HttpConnectionUtils.Verb.POST, params, new MWeixinLoginCallBack());
		} else {
			dismissProgressDialog();
			setCurrentConnService();
		}
	}

	// MARK: - ====================  内部类 ==========================
	private class MWeixinLoginCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {

			// The dialog goes first, so every outcome below leaves the screen usable.
			dismissProgressDialog();

			try {
				JSONObject jsonObj = JSONUtils.isValidate(WCLoginActivity.this, jsonStrResult);

				// State 0 means logged in, and 1001 opens WCLoginForThirdPartyActivity with the
				// WeChat credentials. Any other state, or a JSONException, shows a retry toast.
				if( jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0 ){
					// An empty password is stored, as this login path has none.
					WCUser.user().parseAfterDoLogin(jsonObj.getJSONObject("data"), "");
					SystemUtil.hideKeyboard(etPhone);

					showToast("欢迎回来");

					//调登录融云
					WCRCManager.getInstance().doLogin_RC_WithCompletion();

					//首页
					showMainActivity();
				}else if( jsonObj != null && jsonObj.getInt("state") == 1001) {

					// This screen is not finished here, so it stays under
					// WCLoginForThirdPartyActivity.
					Intent intent = new Intent(WCLoginActivity.this, WCLoginForThirdPartyActivity.class);
					intent.putExtra("weixinAccesstoken", weixinloginparams_weixinAccesstoken);
					intent.putExtra("weixinOpenid", weixinloginparams_weixinOpenid);
					startActivity(intent);

				}else {
					WCApplication.showToast("请重试");
				}

			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}

	/**
	 * 登录Callback
	 * */
	private class MLoginCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// The dialog is dismissed before parsing, so a null JSON, a missing data field or a
			// parse error only logs and leaves the form ready to retry.
			if (pd!=null) {
				pd.dismiss();
			}
			
			try {
				JSONObject json = JSONUtils.isValidate(WCLoginActivity.this, jsonStrResult);
				if( json != null ) {
					if ( json.isNull("data") ) {
						GLog.d(TAG, "data为空");
					}
					else {
						JSONObject jsonObj = json.getJSONObject("data");
						
						//保存登录用户信息
						WCUser.user().parseAfterDoLogin(jsonObj, etPassword.getText().toString().trim());
						//隐藏软键盘
						SystemUtil.hideKeyboard(etPhone);
						//显示Toast
						showToast("欢迎回来");
						
						//调登录融云
						WCRCManager.getInstance().doLogin_RC_WithCompletion();

						//首页
						showMainActivity();
					}
				}
			} catch (JSONException e) {
				GLog.d(TAG, "登录数据解析失败");
			}
		}
	}
	
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			 // The cast holds only if the service returns HttpConnectionService.MBinder, which
			 // requires it to run in this process.
			 HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
             mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets setCurrentConnService bind again on the next resume or
			// login tap.
			mConnService = null;
		}
	}
	
}

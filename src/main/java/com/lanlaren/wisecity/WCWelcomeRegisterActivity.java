/*
 * Registers a new account by phone number in two steps: a voice verification code is requested
 * through SMSSDK, then the form is checked and posted to the server through a bound
 * HttpConnectionService. SDK events are forwarded as Messages to resultHandler, which runs a
 * 60-second countdown on the get-code button. The service is bound on each resume and unbound on
 * each stop, so a register tap only sends a request while mService has been set by MConnService.
 * MCallBack handles the server reply, either logging the new user in and opening MainTabActivity
 * or showing an error.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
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

/**
 * 手机号注册Activity
 */
public class WCWelcomeRegisterActivity extends Activity implements OnClickListener{
	
	public final String TAG = "WCWelcomeRegisterActivity";
	/**
	 * Set by MConnService once the bind completes; null until then, and doRegister checks for
	 * that.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null while a bind is active or pending; it guards setCurrentConnService against binding
	 * twice.
	 */
	private MConnService mConnService;
	/**
	 * Registered with SMSSDK in initialSMSData and unregistered in onDestroy with this same
	 * reference.
	 */
	private EventHandler handler;
	/**
	 * Shared by doGetSecurityCode, doRegister and both result handlers, so a newer dialog first
	 * dismisses an older one.
	 */
	private ProgressDialog pd;
	private EditText etPhone, etCode;
	private Button btnGetCode;
	private EditText etUsername;
	private EditText etPwd;
	private EditText etPwdConf;
	private Button btnDoRegister;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_welcome_register);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		getAllWidgets();
		
		// The SMS event handler lives from creation to destruction, unlike the service bind, which
		// follows resume and stop.
		initialSMSData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "注册页");
		// Binds again after each onStop has unbound, so returning to the page restores mService.
		setCurrentConnService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "注册页");
	}
	
	@Override
	protected void onStop() {
		// Nulling mConnService lets the next onResume bind again instead of returning early.
		if(mConnService != null){
			this.unbindService(mConnService);
			mConnService = null;
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		destorySMSData();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void destorySMSData(){
		// 销毁回调监听接口
		SMSSDK.unregisterEventHandler(handler);
	}
	
	/**
	 * Any exception from init or registration is only printed, leaving handler possibly
	 * unregistered; later SDK calls then produce no events here.
	 */
	private void initialSMSData(){
		try {
			// 初始化短信SDK
			SMSSDK.initSDK(this, "YOUR_SMSSDK_APPKEY", "YOUR_SMSSDK_APPSECRET");
			
			// 创建EventHandler对象
			handler = new EventHandler(){
				@Override
				public void afterEvent(int event, int result, Object data) {
					// Copies event, result and data into a Message so the UI work in resultHandler
					// happens on the thread that built the activity, not on the SDK's callback
					// thread.
					Message msg = new Message();
					msg.arg1 = event;
					msg.arg2 = result;
					msg.obj = data;
					resultHandler.sendMessage(msg);//发消息
				}
			};
			
			// 注册监听接口
			SMSSDK.registerEventHandler(handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a toast and raises the keyboard on failure; used both before requesting a code and as
	 * the first step of checkInput.
	 */
	private boolean checkPhoneBeforeGetSecurityCode(){
		
		boolean result = false;
		
		/* 获取用户填写的手机号 */
		String strPhone = etPhone.getText().toString().trim();
		
		// Checks only length and first digit after trimming: "13800000000" passes, "2380000000"
		// (10 digits) and "23800000000" fail.
		if(strPhone.length() == 11 && strPhone.startsWith("1"))
		{
			result = true;
		}
		else
		{
			SystemUtil.showKeyboard(etPhone);
			WCApplication.showToast("请填写11位手机号码");
		}
		
		return result;
	}
	
	/**
	 * Static, so the count is shared by every instance of this activity in the process.
	 */
	private static int curCountDown = 0;
	
	/**
	 * Dismisses any progress dialog first, so the "正在发送..." dialog closes whatever the outcome.
	 */
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			if(pd != null)
				pd.dismiss();
			
			super.handleMessage(msg);
			
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			
			// Only result -1 together with event 8 starts the dialog and countdown; every other
			// pair ends in the same failure toast.
			if (result == -1) {
				
				switch (event){
					// 语音验证码事件
					case 8:{
						new AlertDialog.Builder(WCWelcomeRegisterActivity.this)
								.setTitle("请接听电话(接听免费哦)")
								.setMessage("请输入电话中听到的验证码")
								.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SystemUtil.showKeyboard(etCode);
							}
						}).show();
						
						// Starts at 60: the runnable ticks once per second down to 1, and the tick
						// after that re-enables the button, so it stays disabled about 60 seconds.
						curCountDown = 60;
						btnGetCode.setEnabled(false);
						btnGetCode.setText(curCountDown + "s 后重发");
						sendCodeCountDownHandler.postDelayed(sendCodeCountDownRunnable, kTime_Interval_SendCodeCountDown);
					}break;
					default:{
						WCApplication.showToast("获取验证码失败");
					}break;
				}
			} else {
				switch (event){
					case 8:{
						WCApplication.showToast("获取验证码失败");
					}break;
					default:{
						WCApplication.showToast("获取验证码失败");
					}break;
				}
			}
		}
	};
	
	/**
	 * 发送验证码倒计时的定时间隔
	 */
	private int kTime_Interval_SendCodeCountDown = 1000;
	private Handler sendCodeCountDownHandler = new Handler();
	/**
	 * Re-posts itself while curCountDown is above 1; any exception, such as from a widget,
	 * silently ends the countdown.
	 */
	private Runnable sendCodeCountDownRunnable = new Runnable() {
		
		@Override
		public void run() {
			try{
				if(curCountDown > 1){
					curCountDown--;
					btnGetCode.setEnabled(false);
					btnGetCode.setText(curCountDown + "s 后重发");
					sendCodeCountDownHandler.postDelayed(this, kTime_Interval_SendCodeCountDown);
				}else{
					btnGetCode.setEnabled(true);
					btnGetCode.setText("获取验证码");
				}
			}catch(Exception e){
				
			}
		}
	};
	
	/**
	 * Returns true when the trimmed text contains any character from the set, which mixes ASCII
	 * and full-width punctuation; null returns false. Example: "tom!" is rejected, "tom_1" passes
	 * because "_" and "-" are not in the set.
	 */
	public static boolean hasCrossScriptRisk(String qString){
		  String regEx = 
		    "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		  if(qString != null)
		  {
			  qString = qString.trim();
			  Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
			  Matcher m = p.matcher(qString);
			  return m.find();
		  }
		  return false;
		 }
	
	/**
	 * Checks run in order phone, code, username, password, confirmation, and only the first
	 * failure is reported with its field focused; true only when every check passes.
	 */
	private boolean checkInput(){
		
		boolean result = false;
		
		if(!checkPhoneBeforeGetSecurityCode())
			return result;
		
		String strCode = etCode.getText().toString().trim();
		if(strCode.length() < 1){
			WCApplication.showToast("请填写验证码");
			SystemUtil.showKeyboard(etCode);
			return result;
		}
		
		String strUsername = etUsername.getText().toString().trim();
		if(hasCrossScriptRisk(strUsername)){
			SystemUtil.showKeyboard(etUsername);
			WCApplication.showToast("用户名不能包含特殊字符");
		}else{
			// Length limits apply to the trimmed text, so a name of "a" padded with spaces still
			// fails the 2-character minimum.
			if(strUsername.length() < 2){
				SystemUtil.showKeyboard(etUsername);
				WCApplication.showToast("用户名最少2个字符");
			}else if(strUsername.length() > 10){
				SystemUtil.showKeyboard(etUsername);
				WCApplication.showToast("用户名最多10个字符");
			}else{
				String strPwd = etPwd.getText().toString().trim();
				String strPwdConf = etPwdConf.getText().toString().trim();
				if(strPwd.length() < 1){
					SystemUtil.showKeyboard(etPwd);
					WCApplication.showToast("请输入密码");
				}else if(strPwd.length() < 6){
					SystemUtil.showKeyboard(etPwd);
					WCApplication.showToast("密码最短6位");
				}else if(strPwd.length() > 16){
					SystemUtil.showKeyboard(etPwd);
					WCApplication.showToast("密码最长16位");
				}else if(!strPwd.equals(strPwdConf)){
					SystemUtil.showKeyboard(etPwdConf);
					WCApplication.showToast("两次输入的密码不一致");
				}else{
					result = true;
				}
			}
		}
		return result;
	}
	
	private void doRegister(){
		
		// Closes any earlier progress dialog so that only one is showing. It is non-cancelable and
		// is dismissed in MCallBack, or at once when no request is sent.
		if(pd != null)
			pd.dismiss();
		
		pd = DialogUtils.getProgressDialogWithMessage(this, "正在注册");
		pd.setCancelable(false);
		pd.show();
		
		Bundle params = new Bundle();
		
		params.putString("phone", etPhone.getText().toString().trim());
		params.putString("code", etCode.getText().toString().trim());
		params.putString("username", etUsername.getText().toString().trim());
		params.putString("password", etPwd.getText().toString().trim());
		
		// The push identifiers are sent only when both are non-empty; if either is missing,
		// neither key is added.
		if(		GlobalUtils.getInstance().pushChannelId != null
				&&
				GlobalUtils.getInstance().pushChannelId.length() > 0
				&&
				GlobalUtils.getInstance().pushUserId != null
				&&
				GlobalUtils.getInstance().pushUserId.length() > 0)
		{
			params.putString("pushChannelId", GlobalUtils.getInstance().pushChannelId);
			params.putString("pushUserId", GlobalUtils.getInstance().pushUserId);
		}
		
		params.putString("device", "");
		params.putString("phoneNumberLocation", "");
		params.putString("originPhone", "");
		params.putString("registerIP", "");
		
		params.putString("phoneModel", "");
		params.putString("systemVersion", "");
		params.putString("appVersion", "");
		// 0-false,1-true
		params.putInt("shouldReturnInitialData", 0);
		
		// With no bound service the request is dropped, the dialog closed, and a bind started so a
		// later tap can succeed.
		if(mService != null){
			mService.doConnServer("userASec/registerUApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
		}else{
			if(pd != null)
				pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Asynchronous: mService is only set when onServiceConnected runs later.
	 */
	private void setCurrentConnService(){
		if(mConnService != null)
			return;
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(service, mConnService, BIND_AUTO_CREATE);
	}
	
	/**
	 * Casts the binder to HttpConnectionService.MBinder, so it relies on the service returning
	 * that type from its bind.
	 */
	public class MConnService implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
			mService = mBinder.getService();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mService is left as it was; only the bind guard is cleared so setCurrentConnService
			// can bind again.
			mConnService = null;
		}
	}
	
	/**
	 * Wires the title bar, both form steps and the agreement links; the register button's enabled
	 * state then follows the agreement checkbox.
	 */
	private void getAllWidgets(){
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvTitle.setText("手机号注册");
		
		/* STEP 1 */
		TextView tvNotReceivedCode = (TextView)findViewById(R.id.welcome_register_step1_tv_not_received_code);
		tvNotReceivedCode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvNotReceivedCode.getPaint().setAntiAlias(true);//抗锯齿
		tvNotReceivedCode.setOnClickListener(this);
		
		etPhone = (EditText)findViewById(R.id.welcome_register_step1_et_phonenum);
		etCode = (EditText)findViewById(R.id.welcome_register_step1_et_code);
		
		btnGetCode = (Button)findViewById(R.id.welcome_register_step1_btn_get_code);
		btnGetCode.setOnClickListener(this);
		
		/* STEP 2 */
		etUsername = (EditText)findViewById(R.id.welcome_register_et_name);
		etPwd = (EditText)findViewById(R.id.welcome_register_et_pwd);
		etPwdConf = (EditText)findViewById(R.id.welcome_register_et_pwd_conf);
		
		btnDoRegister = (Button)findViewById(R.id.welcome_register_btn_register);
		btnDoRegister.setOnClickListener(this);
		
		TextView tvAgreement = (TextView)findViewById(R.id.welcome_register_tv_agreement);
		tvAgreement.setText("《一县天服务条款》");
		tvAgreement.setOnClickListener(this);
		
		CheckBox checkboxReadAgreement = (CheckBox)findViewById(R.id.welcome_register_checkbox_readagreement);
		// Registration is only possible while the agreement box is checked, since the button's
		// enabled flag mirrors it.
		checkboxReadAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				btnDoRegister.setEnabled(isChecked);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Rapid repeated taps are ignored, which keeps a double tap from sending two registrations
		// or code requests.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.welcome_register_btn_register:{
					if(!checkInput())
						return;
					doRegister();
				}break;
				case R.id.welcome_register_tv_agreement:{
					Intent intent = new Intent(this, SettingsAgreementActivity.class);
					startActivity(intent);
				}break;
				case R.id.welcome_register_step1_btn_get_code:{
					// 发送验证码
					if(!checkPhoneBeforeGetSecurityCode())
						return;
					
					doGetSecurityCode();
				}break;
				case R.id.welcome_register_step1_tv_not_received_code:{
					// 联系客服
					SystemUtil.hideKeyboard(etPhone);
					new AlertDialog.Builder(this)
					.setTitle("温馨提示")
					.setMessage("如果您长时间收不到验证码电话，请联系我们。")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(WCWelcomeRegisterActivity.this, ContactUsActivity.class);
							startActivity(intent);
						}
					}).setNegativeButton("取消", null).show();
				}break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Shows a non-cancelable dialog that only resultHandler dismisses, once the SDK reports an
	 * event.
	 */
	private void doGetSecurityCode(){
		// 获取手机验证码，使用电话语音接收
		
		if(pd != null)
			pd.dismiss();
		
		pd = DialogUtils.getProgressDialogWithMessage(this, "正在发送...");
		pd.setCancelable(false);
		pd.show();
		
		String DEFAULT_COUNTRY_ID = "86";
		// Always uses country code "86" with the trimmed phone number.
		SMSSDK.getVoiceVerifyCode(DEFAULT_COUNTRY_ID, etPhone.getText().toString().trim());
	}
	
	/**
	 * Called with the raw server reply; every path first dismisses the progress dialog, and any
	 * JSON error ends in the retry toast.
	 */
	class MCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			
			if(pd != null)
				pd.dismiss();
			
			try {
				// A null result from JSONUtils.isValidate stops processing before the reply is
				// parsed again for its state.
				JSONObject jsonObjCheck = JSONUtils.isValidate(WCWelcomeRegisterActivity.this, jsonStrResult);
				if(jsonObjCheck == null){
					WCApplication.showToast("请重试");
				}else{
					JSONObject jsonResult = new JSONObject(jsonStrResult);
					
					int state = jsonResult.getInt("state");
					
					switch (state) {
						case 0:{
							SystemUtil.hideKeyboard(etPwdConf);
							
							JSONObject jsonObj = jsonResult.getJSONObject("data");
							// Passes the password typed here into the user model along with the
							// returned data object.
							WCUser.user().parseAfterDoLogin(jsonObj, etPwd.getText().toString().trim());
							
							WCRCManager.getInstance().doLogin_RC_WithCompletion();
							
							Intent intent = new Intent(WCWelcomeRegisterActivity.this, MainTabActivity.class);
							// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
							// MainTabActivity, and this screen finishes itself afterward.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							
							Intent intent2 = new Intent();
							intent2.setAction("kBroadcast_Create_New_User");
							sendBroadcast(intent2);
							
							finish();
						}break;
						// State 1001 shows the server's "data" string as the dialog message; a
						// null or missing "data" falls back to the retry toast.
						case 1001:{
							if(jsonResult.isNull("data")){
								WCApplication.showToast("请重试");
							}else{
								new AlertDialog.Builder(WCWelcomeRegisterActivity.this)
							    .setTitle("温馨提示")
							    .setMessage(jsonResult.getString("data"))
							    .setNegativeButton("确定", null).show();
							}
						}break;
						default:{
							WCApplication.showToast("请重试");
						}break;
					}
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
}

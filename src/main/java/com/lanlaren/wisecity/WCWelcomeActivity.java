/*
 * Runs a welcome screen with two stacked pages: page one offers login and register entries, and
 * page two holds a phone-and-password form. Tapping login slides page one up and page two in from
 * below, and the close button or back key reverses this. While the slides play, the controls of
 * both pages are disabled, and animation-end listeners re-enable the page that ends up shown.
 * HttpConnectionService is bound in onResume and unbound in onStop, and httpService is only filled
 * once the connection callback arrives. A valid login is posted to "site/loginApi", and
 * LoginResponseHandler stores the user data, connects IM and opens MainActivity;
 * showingWelcomePage records which page is up so the back key knows what to do.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanlaren.wisecity.manager.AreaManager;
import com.lanlaren.wisecity.manager.CategoryManager;
import com.lanlaren.wisecity.manager.ShopTypeManager;
import com.lanlaren.wisecity.manager.UserManager;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionService.HttpServiceBinder;
import com.lanlaren.wisecity.net.utils.HttpRequestType;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.lanlaren.wisecity.util.AppState;
import com.lanlaren.wisecity.util.ClickFilter;
import com.lanlaren.wisecity.util.DensityUtils;
import com.lanlaren.wisecity.util.DialogUtils;
import com.lanlaren.wisecity.util.IMManager;
import com.lanlaren.wisecity.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面（登录界面）
 */
public class WCWelcomeActivity extends Activity implements OnClickListener {
	private final String tag = "WCWelcomeActivity";
	
	/** 主页的logo图片 */
	private ImageView logoImage0, logoImage1;
	
	/** 欢迎界面向上移动的动画 */
	Animation pageOneExitUp;
	
	/**
	 * Duration in milliseconds shared by all four slide animations, so the two pages always move
	 * in step.
	 */
	private final long animationDuration = 1500;
	
	/** 页面一（欢迎界面） 对应布局 */
	private RelativeLayout page1Layout;
	
	/** 页面二（登录界面） 对应布局 */
	private RelativeLayout page2Layout;
	
	/** 登录按钮 */
	private LinearLayout loginLayout;
	
	/** 注册按钮 */
	private LinearLayout registerLayout;
	
	/** 欢迎页向下移动的动画 */
	Animation pageOneEnterDown;
	
	/** 页面二布局向上移动的动画 */
	Animation pageTwoEnterUp;
	
	/** 页面二布局向下移动的动画 */
	Animation pageTwoExitDown;
	
	private ImageButton closePage1Button;
	private ImageButton closePage2Button;
	
	/** 输入电话号码 */
	private EditText phoneEdit;
	
	/** 输入密码 */
	private EditText passwordEdit;
	
	/** 登录按钮 */
	private Button loginButton;
	
	/** 忘记密码按钮 */
	private Button forgetPwdButton;
	
	/** “登录中...”对话框 */
	private ProgressDialog loadingDialog;
	
	/** 登录服务 */
	private HttpConnectionService httpService;
	
	/** 登录服务连接对象 */
	private LoginServiceConnection serviceConnection;
	
	/** 正在显示欢迎页，未切换到登录页 */
	boolean showingWelcomePage = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_welcome);

		initViews(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from being shown on this screen.
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and up events of the back key are consumed here, so the framework's own
		// back handling never runs. Only the first down event, with repeat count 0, acts, so
		// holding the key does not repeat the action.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				handleBackPress();
			}
			return true;
		}
		else {
			return super.dispatchKeyEvent(event);
		}
	}

	/** 处理返回键操作 */
	private void handleBackPress() {
		// On the login page the back key replays the close button, which goes through onClick and
		// its fast-click filter.
		if (showingWelcomePage == false) {
			// 登录页就关闭，回到欢迎页
			closePage2Button.performClick();
			// The flag is read back from page two's visibility rather than set to true: if the
			// filter dropped the click, page two stays VISIBLE and the flag stays false.
			showingWelcomePage = page2Layout.getVisibility() != View.VISIBLE;
		}
		else {
			// 欢迎页就执行返回键
			finish();
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * 跳转到主页并关闭本页
	 */
	private void goToMainAndFinish() {
		Intent intent = new Intent(this, MainActivity.class);
		// With CLEAR_TOP, activities above an existing MainActivity in the task are cleared
		// instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		Intent newUserIntent = new Intent();
		// Announces the login by broadcast action name, so any receiver registered for this action
		// can react to the new user.
		newUserIntent.setAction("kBroadcast_Login_New_User");
		sendBroadcast(newUserIntent);
		
		// Closes the welcome screen after starting the main page, so back from the main page does
		// not return to the login form.
		finish();
	}
	
	/**
	 * 初始化各个View并响应事件
	 * @param savedInstanceState
	 */
	private void initViews(Bundle savedInstanceState) {
		// logo图片
		logoImage0 = (ImageView) findViewById(R.id.welcome_iv_logo0);
		logoImage1 = (ImageView) findViewById(R.id.welcome_iv_logo1);
		logoImage0.setOnClickListener(this);
		logoImage1.setOnClickListener(this);
		
		// 欢迎页和登录页布局
		page1Layout = (RelativeLayout) findViewById(R.id.welcome_rl_page1);
		page2Layout = (RelativeLayout) findViewById(R.id.welcome_rl_page2);

		// 输入手机号
		phoneEdit = (EditText) findViewById(R.id.welcome_page2_et_phonenum);
		// 密码
		passwordEdit = (EditText) findViewById(R.id.welcome_page2_et_pwd);
		// 忘记密码
		forgetPwdButton = (Button) findViewById(R.id.welcome_page2_btn_forgetpwd);
		forgetPwdButton.setOnClickListener(this);
		// 登录
		loginButton = (Button) findViewById(R.id.welcome_page2_btn_dologin);
		loginButton.setOnClickListener(this);
		
		// 欢迎页向上移动
		pageOneExitUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f);
		// Y goes from 0 to -1 of the page's own height, which slides page one up completely out of
		// view.
		pageOneExitUp.setDuration(animationDuration);
		pageOneExitUp.setRepeatCount(0);
		
		// 欢迎页向下移动
		pageOneEnterDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		// Y goes from -1 to 0, bringing page one back down from just above its place.
		pageOneEnterDown.setDuration(animationDuration);
		pageOneEnterDown.setRepeatCount(0);
		pageOneEnterDown.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Page one's controls come back only when its slide finishes, and page two is
				// hidden again at that moment.
				setPage1Enabled(true);
				
				page2Layout.setVisibility(View.GONE);
			}
		});
		
		// 登录页向上移动
		pageTwoEnterUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		// Y goes from +1 to 0, so page two rises from one full height below into place.
		pageTwoEnterUp.setDuration(animationDuration);
		pageTwoEnterUp.setRepeatCount(0);
		pageTwoEnterUp.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}
			public void onAnimationRepeat(Animation animation) {

			}
			// Page two's inputs stay disabled until this slide ends, which blocks taps on a moving
			// form.
			public void onAnimationEnd(Animation animation) {
				// 开启登录页响应事件
				setPage2Enabled(true);
			}
		});
		
		// 登录页向下移动
		pageTwoExitDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f);
		// Y goes from 0 to +1, which drops page two out of view below.
		pageTwoExitDown.setDuration(animationDuration);
		pageTwoExitDown.setRepeatCount(0);

		page1Layout.setAnimationCacheEnabled(false);
		page2Layout.setAnimationCacheEnabled(false);
		
		loginLayout = (LinearLayout) findViewById(R.id.welcome_linearlayout_login);
		loginLayout.setOnClickListener(this);
		
		registerLayout = (LinearLayout) findViewById(R.id.welcome_linearlayout_register);
		registerLayout.setOnClickListener(this);
		
		closePage1Button = (ImageButton) findViewById(R.id.welcome_imagebtn_close_page1);
		closePage1Button.setOnClickListener(this);
		
		closePage2Button = (ImageButton) findViewById(R.id.welcome_imagebtn_close_page2);
		closePage2Button.setOnClickListener(this);
		
		// Prefills the form from the stored user, so a returning user can log in with one tap.
		if (UserManager.getInstance().getUser() != null) {
			phoneEdit.setText(UserManager.getInstance().getUser().getPhone());
			passwordEdit.setText(UserManager.getInstance().getUser().getPassword());
		}
	}

	/** 显示一条Toast */
	private Toast toast = null;
	private void showToast(String s) {
		// Any toast still on screen is cancelled before the new one is made, so quick messages
		// replace each other instead of queueing.
		if (toast == null) {
			toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		}
		else {
			toast.cancel();
			toast = null;
			toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		}
		toast.show();
	}
	
	private void setPage1Enabled(boolean enabled) {
		loginLayout.setEnabled(enabled);	// 登录按钮
		registerLayout.setEnabled(enabled);	// 注册按钮
		closePage1Button.setEnabled(enabled);
		logoImage0.setEnabled(enabled);
		logoImage1.setEnabled(enabled);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Page tracking starts here and ends in onPause under the same page name.
		AppState.onPageStart(this, "欢迎页");
		
		// 开启登录的适配器
		bindLoginService();
	}

	/**
	 * 绑定登录服务
	 */
	private void bindLoginService() {
		// Guards against a second bind while a connection object is held; onStop clears it so the
		// next onResume binds again.
		if (serviceConnection != null) {
			return;
		}
		Intent bindIntent = new Intent(this, HttpConnectionService.class);
		serviceConnection = new LoginServiceConnection();
		// Bound on onResume when no serviceConnection is held; httpService stays null until
		// onServiceConnected runs.
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		AppState.onPageEnd(this, "欢迎页");
	}

	@Override
	protected void onStop() {
		// Unbinding and clearing the field here lets onResume bind afresh each time the screen
		// comes back.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		
		super.onStop();
	}
	
	final void setPage2Enabled(boolean enabled) {
		closePage2Button.setEnabled(enabled);
		
		phoneEdit.setEnabled(enabled);
		passwordEdit.setEnabled(enabled);
		forgetPwdButton.setEnabled(enabled);
		loginButton.setEnabled(enabled);
	}

	/**
	 * 执行登录操作
	 */
	private void doLogin() {

		// Any dialog left from an earlier attempt is dismissed first, so only one progress dialog
		// is ever referenced.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		
		loadingDialog = DialogUtils.showProgress(this, "登录中...");
		// Not cancelable, so the dialog stays until the response handler dismisses it or no
		// service is found.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
		// 登录参数
		Bundle params = new Bundle();
		params.putString("phone", phoneEdit.getText().toString().trim());
		params.putString("password", passwordEdit.getText().toString().trim());
		// Push ids are sent only when both are non-null and non-empty; if either is missing,
		// neither is sent.
		if (AppState.getInstance().pushChannelId != null
				&& AppState.getInstance().pushChannelId.length() > 0
				&& AppState.getInstance().pushUserId != null
				&& AppState.getInstance().pushUserId.length() > 0) {
			params.putString("pushChannelId", AppState.getInstance().pushChannelId);
			params.putString("pushUserId", AppState.getInstance().pushUserId);
		}
		
		// 本地缺少初始数据时要求服务器一并返回
		if (AreaManager.getInstance().getList() == null || AreaManager.getInstance().getList().size() <= 0
				|| CategoryManager.getInstance().getList() == null || CategoryManager.getInstance().getList().size() <= 0
				|| ShopTypeManager.getInstance().getList() == null || ShopTypeManager.getInstance().getList().size() <= 0) {
			// Set when any one of the three lists is null or empty. For example, 12 areas and 5
			// shop types but 0 categories still sends 1.
			params.putInt("shouldReturnInitialData", 1);
		}
		
		// If the service has not connected yet, nothing is sent. The dialog is closed, a bind is
		// attempted, and the user must tap login again.
		if (httpService != null) {
			httpService.request("site/loginApi", HttpRequestType.HttpMethod.POST, params, new LoginResponseHandler());
		}
		else {
			loadingDialog.dismiss();
			bindLoginService();
		}
	}
	
	/** 检测实际输入  */
	private boolean checkLoginInput() {
		
		String phoneNum = phoneEdit.getText().toString().trim();
		String pwd = passwordEdit.getText().toString().trim();
		
		// The trimmed phone must be exactly 11 characters, so a 10-character entry is rejected.
		// Any non-empty password passes.
		if (phoneNum.length() != 11) {
			DensityUtils.showKeyboard(phoneEdit);
			showToast("亲~手机号有误");
			return false;
		}
		
		else if (pwd.length() == 0) {
			DensityUtils.showKeyboard(passwordEdit);
			showToast("亲~输入密码吧");
			return false;
		}
		
		return true;
	}
	
	/**
	 * 登录服务连接管理类
	 */
	public class LoginServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName classname, IBinder rawBinder) {
			HttpServiceBinder binder = (HttpServiceBinder) rawBinder;
			// Only after this callback can doLogin send requests, because httpService is null
			// until then.
			httpService = binder.getService();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			serviceConnection = null;
		}
	}
	
	/** 类封装登录的返回服务 */
	class LoginResponseHandler extends ResponseCallback {
		@Override
		public void onResponse(String response) {
			// The dialog is closed first so it goes away on every outcome, parse failures
			// included.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			try {
				JSONObject responseJson = ResponseParser.parse(WCWelcomeActivity.this, response);
				
				// A null result from the parser ends handling with no further message from this
				// class.
				if (responseJson == null) {
					return;
				}
				
				if (responseJson.isNull("data")) {
					Logger.log(tag, "data为空");
					return;
				}
				
				JSONObject data = responseJson.getJSONObject("data");
				// Saves the server's user data together with the trimmed password read from the
				// field at the moment the response arrives.
				UserManager.getInstance().saveLoginData(data, passwordEdit.getText().toString().trim());
				
				DensityUtils.hideKeyboard(phoneEdit);
				
				showToast("欢迎回来");
				IMManager.getInstance().connect();
				// IM is connected before the jump, and goToMainAndFinish closes this screen last.
				goToMainAndFinish();
				
			} catch (JSONException e) {
				Logger.log(tag, "登录数据解析失败: " + e.getMessage());
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		// Every button goes through the fast-click filter, including clicks made by
		// handleBackPress.
		if (ClickFilter.isFastClick()) {
			return;
		}
		
		switch (v.getId()) {
		
		// 登录按钮
		case R.id.welcome_linearlayout_login:
			// Both pages are locked for the slide; pageTwoEnterUp's end listener unlocks only page
			// two, so page one stays locked while hidden.
			setPage1Enabled(false);
			setPage2Enabled(false);
			
			// Final visibility is set first, and the attached animation then plays the move to
			// that state.
			page1Layout.setVisibility(View.GONE);
			page1Layout.setAnimation(pageOneExitUp);
			
			page2Layout.setVisibility(View.VISIBLE);
			page2Layout.setAnimation(pageTwoEnterUp);
			
			pageOneExitUp.startNow();
			pageTwoEnterUp.startNow();
			
			showingWelcomePage = false;
			
			break;
			
		// 注册按钮
		case R.id.welcome_linearlayout_register:
			Intent step1Intent = new Intent(this, WCWelcomeRegisterStep1Activity.class);
			step1Intent.putExtra("isRegister", true);
			// Register and forgot password open the same step-1 screen, told apart by the
			// "isRegister" extra and request codes 1001 and 1002.
			startActivityForResult(step1Intent, 1001);
			break;
			
		// 关闭欢迎页，执行行为等同于返回键
		case R.id.welcome_imagebtn_close_page1:
			// Finishes directly, the same result as the back key while page one is shown.
			finish();
			break;
			
		case R.id.welcome_iv_logo0:
		case R.id.welcome_iv_logo1:
			startActivity(new Intent(this, SettingsAboutUsActivity.class));
			
			break;
			
		// 登陆页上的返回按钮
		case R.id.welcome_imagebtn_close_page2:
			// The mirror of the login case: page two drops out, page one comes down, and
			// pageOneEnterDown's end listener re-enables page one and hides page two again.
			setPage1Enabled(false);
			setPage2Enabled(false);
			
			page2Layout.setVisibility(View.GONE);
			page2Layout.setAnimation(pageTwoExitDown);
			
			page1Layout.setVisibility(View.VISIBLE);
			page1Layout.setAnimation(pageOneEnterDown);
			
			pageTwoExitDown.startNow();
			pageOneEnterDown.startNow();
			
			// Hides the keyboard that the phone or password field may have opened.
			DensityUtils.hideKeyboard(phoneEdit);
			
			showingWelcomePage = true;
			break;
			
		// 忘记密码按钮
		case R.id.welcome_page2_btn_forgetpwd:
			Intent forgetPwdIntent = new Intent(this, WCWelcomeRegisterStep1Activity.class);
			forgetPwdIntent.putExtra("isRegister", false);
			startActivityForResult(forgetPwdIntent, 1002);
			break;
			
		case R.id.welcome_page2_btn_dologin:
			if (checkLoginInput()) {
				doLogin();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK) {
			return ;
		}
		
		switch (requestCode) {
		default:
			break;
		}
	}
}

/*
 * Lets the user submit either a new rated evaluation of a welfare reservation or a text reply to
 * an existing evaluation, chosen by whether a positive "welfareEvaluateId" extra arrived. onCreate
 * reads the extras and sets up the views for that mode, and onResume binds HttpConnectionService.
 * The submit button runs login and content checks before submitEvaluate posts to
 * "welfareEvaluate/createApi" or "welfareEvaluate/replyApi". CreateEvaluateCallback and
 * ReplyCallback close the progress dialog and report the server's state through dialogs or toasts.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequest.HttpMethod;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;

import data.UserManager;
import util.AppState;
import util.ClickFilter;
import util.DensityUtils;
import util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareEvaluateCreateActivity extends Activity implements View.OnClickListener {
	
	public class CreateServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			HttpConnectionService.HttpServiceBinder httpBinder = (HttpConnectionService.HttpServiceBinder) binder;
			service = httpBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Losing the service clears service, so the next submit shows the retry toast and
			// rebinds.
			service = null;
		}
	}
	
	private EditText contentEdit;	// 评价内容
	
	private HttpConnectionService service;	// 访问网络核心服务
	
	private CreateServiceConnection serviceConnection;	// service connection对象
	/**
	 * Set by onCreate and consumed on the first onResume.
	 */
	private boolean pendingBind = false;		// 需要绑定标志
	
	private ProgressDialog progressDialog;
	
	RatingBar ratingBar;	// 评价分数条
	TextView scoreView;
	
	/**
	 * getInt yields 0 when the "welfareReserveId" extra is missing.
	 */
	private int reserveId;
	/**
	 * 0 (also the default when the extra is missing) selects create mode; any positive id selects
	 * reply mode.
	 */
	private int evaluateId;
	
	private void connectService() {
		 // 启动网络通讯服务
		if(serviceConnection != null) {
			return;
		}
		Intent bindIntent = new Intent(this, HttpConnectionService.class);
		serviceConnection = new CreateServiceConnection();
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	class CreateEvaluateCallback extends ResponseCallback {
		
		@Override
		public void onResponse(String result) {
			// The progress dialog is closed first, whatever the reply holds.
			showProgress(false, null);
			
			String title = null;
			try {
				// 解析返回结果
				JSONObject responseJson = ResponseParser.parse(WelfareEvaluateCreateActivity.this, result);
				// getInt throws JSONException when "state" is missing, which lands in the catch
				// and shows the retry toast. State 0 shows a success dialog titled with "data"
				// when present; 1001 shows the server's message, or a failure toast if there is
				// none; any other state asks the user to retry.
				if(responseJson != null && responseJson.getInt("state") == 0) {
					title = "评价成功";
					if(!responseJson.isNull("data")) {
						title = responseJson.getString("data");
					}
					// The confirm listener receives this callback object, not the activity.
					new AlertDialog.Builder(WelfareEvaluateCreateActivity.this)
					.setTitle(title).setNegativeButton("确定", new EvaluateConfirmListener(this)).show();
				} else if(responseJson != null && responseJson.getInt("state") == 1001) {
					if(responseJson.isNull("data")) {
						WCApplication.showToast("评价失败");						
					} else {
						new AlertDialog.Builder(WelfareEvaluateCreateActivity.this)
						.setTitle("温馨提示").setMessage(responseJson.getString("data")).setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch(JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	/**
	 * Applies the same state handling as CreateEvaluateCallback to replyApi results, adding a
	 * success toast before the dialog.
	 */
	class ReplyCallback extends ResponseCallback {
		
		@Override
		public void onResponse(String result) {
			showProgress(false, null);
			
			try {
				// 解析返回结果
				JSONObject responseJson = ResponseParser.parse(WelfareEvaluateCreateActivity.this, result);
				if(responseJson != null && responseJson.getInt("state") == 0) {
					WCApplication.showToast("回复成功");
					String title = "评价成功";
					if(!responseJson.isNull("data")) {
						title = responseJson.getString("data");
					}
					new AlertDialog.Builder(WelfareEvaluateCreateActivity.this)
					.setTitle(title).setNegativeButton("确定", new ReplyConfirmListener(this)).show();
				} else if(responseJson != null && responseJson.getInt("state") == 1001) {
					if(responseJson.isNull("data")) {
						WCApplication.showToast("回复失败");					
					} else {
						new AlertDialog.Builder(WelfareEvaluateCreateActivity.this)
						.setTitle("温馨提示").setMessage(responseJson.getString("data")).setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch(JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	private void showProgress(boolean show, String text) {
		// Any open dialog is dismissed first, so at most one progress dialog exists; show=false
		// only closes it.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if(show) {
			progressDialog = DialogUtils.createProgressDialog(WelfareEvaluateCreateActivity.this, text);
			// Not cancelable, so the user waits until a callback closes it.
			progressDialog.setCancelable(false);		
			progressDialog.show();
		}
	}
	
	private void submitEvaluate() {
		// 显示加载动画
		showProgress(true, "请稍等...");
		
		// 网络数据
		Bundle params = new Bundle();
		// Replies send only the evaluation id. New evaluations send the reservation id and the
		// rating truncated to an int, e.g. 3.5 stars posts level 3.
		if(isReply()) {
			params.putInt("welfareEvaluateId", evaluateId);
		} else {
			params.putInt("welfareReserveId", reserveId);
			params.putInt("level", (int)ratingBar.getRating());
		}
		// Content is trimmed; onClick has already rejected empty text.
		params.putString("content", contentEdit.getText().toString().trim());
		
		// 提交数据
		if(service != null) {
			if(isReply()) {
				service.request("welfareEvaluate/replyApi", HttpMethod.POST, params, new ReplyCallback());
			} else {
				service.request("welfareEvaluate/createApi", HttpMethod.POST, params, new CreateEvaluateCallback());
			}
		} else {
			// Without a bound service the dialog is closed, the user is asked to retry and binding
			// starts; this submission is not sent.
			showProgress(false, null);
			WCApplication.showToast("请重试");
			connectService();
		}
	}
	
	private boolean isReply() {
		// A missing extra leaves evaluateId at 0, which means create mode.
		return evaluateId > 0;
	}
	
	/**
	 * 初始化控件属性
	 */
	private void initViews() {
		// 顶部视图
		RelativeLayout nav_title = (RelativeLayout) findViewById(R.id.nav_title_rl);
		nav_title.setBackgroundResource(R.color.theme_map_color);	// 背景色
		ImageButton backButton = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		backButton.setOnClickListener(this);	// 返回按钮
		TextView titleText = (TextView) findViewById(R.id.nav_title_title_text);
		titleText.setText(isReply() ? "回复评价": "评价");
		
		RelativeLayout rateLayout = (RelativeLayout) findViewById(R.id.evaluate_create_relativelayout_rate);
		// Replies carry no rating, so the rating row is hidden for them.
		rateLayout.setVisibility(isReply() ? View.GONE : View.VISIBLE);
		
		scoreView = (TextView) findViewById(R.id.evaluate_create_tv_score);
		// Initial score text shown before the rating bar is touched.
		scoreView.setText("10分");
		ratingBar = (RatingBar) findViewById(R.id.evaluate_create_ratingbar);
		ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
		
		contentEdit = (EditText) findViewById(R.id.evaluate_create_et_content);
		Button submitButton = (Button) findViewById(R.id.evaluate_create_btn_do);
		submitButton.setText(isReply() ? "立 即 回 复": "立 即 评 价");
		submitButton.setOnClickListener(this);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * 物理“BACK”按钮点击事件
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/*
	 * 界面控件点击事件
	 */
	@Override
	public void onClick(View v) {
		if(ClickFilter.isFastClick())return;
		
		switch(v.getId()) {
			case R.id.nav_title_imagebtn_back: {	// 返回
				finish();
				break;
			}
			case R.id.evaluate_create_btn_do: {	// 评价
				// 用户未登录
				if(!UserManager.getUser().isLogin()) {
					// Users who are not logged in are passed to AppState.requireLogin, and nothing
					// is submitted.
					AppState.requireLogin(this);
					return;
				}
				
				// Whitespace-only content counts as empty: a toast is shown and the keyboard opens
				// on the field.
				if(contentEdit.getText().toString().trim().length() < 1) {
					WCApplication.showToast("请填写内容");
					DensityUtils.showSoftKeyboard(contentEdit);
					return;
				}
				
				// The keyboard is closed before submitEvaluate shows the progress dialog.
				DensityUtils.hideSoftKeyboard(contentEdit);
				submitEvaluate();
				break;
			}
			default:
				break;
		}
	}
	
	/*
	 * 创建该界面必调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_evaluate_create);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		Bundle bundle = getIntent().getExtras();
		// Extras are read before initViews, because the title, rating row and button text depend
		// on isReply.
		if(bundle != null) {
			reserveId = bundle.getInt("welfareReserveId");
			evaluateId = bundle.getInt("welfareEvaluateId", 0);
		}
		
		initViews();
		
		pendingBind = true;
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds only while a connection object exists, then clears it.
		if(serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binds on the first resume after onCreate; the flag is then cleared.
		if(pendingBind) {
			connectService();
		}
		pendingBind = false;
	}
}

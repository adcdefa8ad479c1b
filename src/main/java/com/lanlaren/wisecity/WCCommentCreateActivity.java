/*
 * Lets the user write a new comment or a reply and posts it to the server. onCreate reads the
 * module, object, reply-target user and optional reply-to comment from the intent extras and sets
 * up the widgets. The first onResume binds HttpConnectionService, and MConnService stores the
 * service once the connection arrives. The submit button checks that the trimmed text is 1 to 3000
 * characters, then loadDataFromNet posts to "comment/createApi". MCallBack reads the JSON "state"
 * and either finishes with RESULT_OK, shows the server's message, or shows a failure toast.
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

import com.lanlaren.wisecity.model.item.WCCommentItem;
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

public class WCCommentCreateActivity extends Activity implements View.OnClickListener{

	private int moduleId;
	private int objectId;
	private int replyToUserId;
	/**
	 * A non-null value puts the screen in reply mode; isReply tests it to choose the title, the
	 * button text, the success toast and the "rid" parameter.
	 */
	private WCCommentItem replyToComment;
	private EditText etContent;
	private ProgressDialog pd;
	/**
	 * Set at the end of onCreate and cleared in onResume, so the bind in onResume happens only on
	 * the resume that follows creation.
	 */
	private boolean isInitial = false;
	
	/**
	 * Stays null until onServiceConnected runs, which loadDataFromNet checks before sending.
	 */
	private HttpConnectionService mService;
	private MConnService mConnService;

	/**
	 * Returns early while a connection object exists, so repeated calls cause no second bind; the
	 * service itself arrives later, asynchronously.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(WCCommentCreateActivity.this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	private void loadDataFromNet(){
		showPd(true, "请稍等...");
		
		//参数
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("mid", moduleId);
		paramsUpload.putInt("obj", objectId);
		// Sends the reply-to comment's id, or 0 for a top-level comment.
		paramsUpload.putInt("rid", isReply()?replyToComment.getIdd():0);
		paramsUpload.putInt("ruid", replyToUserId);
		paramsUpload.putString("ctext", etContent.getText().toString().trim());
		
		if (mService != null) {
			mService.doConnServer("comment/createApi", HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
		} else {
			showPd(false, null);
			setCurrentConnService();
		}
	}
	
	private boolean isReply(){
		return null != this.replyToComment;
	}
	
	private void getAllWidgets() {
		int themeColor = GlobalUtils.getThemeColorRId(moduleId);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText(isReply() ? "回复留言" : "我要留言");
		etContent = (EditText) findViewById(R.id.comment_create_et_content);
		
		Button btnDo = (Button) findViewById(R.id.comment_create_btn_do);
		btnDo.setText(isReply() ? "立 即 回 复" : "立 即 留 言");
		btnDo.setOnClickListener(this);
		btnDo.setBackgroundResource(themeColor);
	}

	@Override
	public void onClick(View v) {
		// 快速点击监测
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.comment_create_btn_do:
			// Uses the trimmed length, so "   " counts as 0 and reopens the keyboard with a
			// prompt, and 3001 characters are rejected as too long.
			if(etContent.getText().toString().trim().length()<1){
				WCApplication.showToast("请填写内容");
				SystemUtil.showKeyboard(etContent);
			}else if(etContent.getText().toString().trim().length()>3000){
				WCApplication.showToast("内容太长了吧");
				SystemUtil.showKeyboard(etContent);
			}else{
				SystemUtil.hideKeyboard(etContent);
				loadDataFromNet();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FEATURE_CUSTOM_TITLE has to be requested before setContentView, and setFeatureInt comes
		// after it; together they install nav_title_common, which holds the back button and the
		// title that getAllWidgets looks up.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_comment_create);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			this.moduleId = bundle.getInt("moduleId");
			this.objectId = bundle.getInt("objectId", 0);
			this.replyToUserId = bundle.getInt("replyToUserId", 0);
			this.replyToComment = (WCCommentItem) bundle.getSerializable("replyToComment");
		}
		
		// Runs after the extras are read because isReply and moduleId decide the texts and the
		// theme colour.
		getAllWidgets();
		isInitial = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		GlobalUtils.onResumeAndPageStart(this, "发表留言");
		
		// set current http connection service
		if (isInitial)
			setCurrentConnService();
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		GlobalUtils.onPauseAndPageEnd(this, "发表留言");
	}
	
	@Override
	protected void onDestroy() {
		// 卸载http connection service
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * Always dismisses any current dialog first, so at most one is on screen; passing false only
	 * hides it.
	 */
	private void showPd(boolean isShow, String str) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, str);
			pd.setCancelable(false);
			pd.show();
		}
	}
	
	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
		
			try {
				// A null result counts as failure and falls through to the final branch.
				JSONObject jsonObj = JSONUtils.isValidate(WCCommentCreateActivity.this, jsonStrResult);
				if (jsonObj != null && (jsonObj.getInt("state") == 0)) {
					WCApplication.showToast(isReply() ? "回复成功" : "留言成功");
					// 通知调用者成功了
					Intent data = new Intent();
					// RESULT_OK is what makes WCCommentListActivity reload its list.
					setResult(RESULT_OK, data);
					finish();
				}else if (jsonObj != null && (jsonObj.getInt("state") == 1001)) {
					if(jsonObj.isNull("data")){
						WCApplication.showToast("发表失败");
						finish();
					}else{
						String msg = jsonObj.getString("data");						
						new AlertDialog.Builder(WCCommentCreateActivity.this)
						.setTitle("温馨提示")
						.setMessage(msg)
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
					}
				}else{
					// Any other state leaves the screen open so the text can be edited and sent
					// again.
					WCApplication.showToast("发表失败");
				}
			} catch (JSONException e) {
				// A missing or non-integer "state" throws here and gets the same failure toast.
				WCApplication.showToast("发表失败");
			}
		}
	}
	
	public class MConnService implements ServiceConnection {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		
		public void onServiceDisconnected(ComponentName name) {
			// Clearing this lets setCurrentConnService bind again and makes onDestroy skip
			// unbindService; mService keeps its last value.
			mConnService = null;
		}
	}
}

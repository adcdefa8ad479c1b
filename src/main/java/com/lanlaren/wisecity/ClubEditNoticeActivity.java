/*
 * Edits or deletes a club notice by posting to "club/updateNoticeApi" through a bound
 * HttpConnectionService. onCreate reads clubId and the current text from the intent extras and
 * fills the editor. Delete is enabled only when Constants.CHECK_VALID_STRING accepts that text.
 * Each button asks for confirmation, sets isDelete and calls httpUpdateNotice; if the service is
 * not bound yet, the request waits in pendingParams until MConnService connects. MCallBack returns
 * the new text (empty after a delete) through setResult and finishes, or asks the user to retry.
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

import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubEditNoticeActivity extends Activity implements
		View.OnClickListener {
	private HttpConnectionService mService;
	/**
	 * Non-null while a bind is outstanding, so setCurrentConnService never binds twice and onStop
	 * unbinds only what it bound.
	 */
	private MConnService mConnService;
	private int clubId;
	private String content;
	
	/**
	 * Fixed by the confirm dialog before each request and read again in MCallBack to pick the
	 * toast and the returned text.
	 */
	private boolean isDelete = false;
	
	private ProgressDialog pd;

	/**
	 * Holds at most one request built while unbound; a later one replaces it, and
	 * onServiceConnected sends and clears it.
	 */
	private Bundle pendingParams;

	private EditText etContent;

	private Button btnDelete;
	private Button btnUpdate;
	
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	private void httpUpdateNotice() {
		SystemUtil.hideKeyboard(etContent);
		
		// A fresh progress dialog is built on each call; MCallBack dismisses whichever one pd
		// holds when the reply arrives.
		pd = DialogUtils.getProgressDialogWithMessage(ClubEditNoticeActivity.this,
				isDelete ? "正在删除..." : "发布中...");
		pd.setCancelable(false);
		pd.show();
		
		Bundle params = new Bundle();
		params.putInt("t", isDelete ? 2 : 1); // 1：更新公告 2：删除公告
		params.putInt("id", clubId);
		// A delete sends an empty ctx, so the editor text is ignored for t=2.
		params.putString("ctx", isDelete ? "" : etContent.getText().toString().trim()); // 公告内容
		// If the service is not bound yet, the request is kept and sent once the bind completes.
		if(mService != null){
			mService.doConnServer("club/updateNoticeApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
		} else {
			pendingParams = params;
			setCurrentConnService();
		}
	}

	private class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// The dialog is dismissed before parsing, so a failed or malformed reply cannot leave
			// the screen blocked.
			if (pd != null) {
				pd.dismiss();
			}

			try {
				JSONObject json = JSONUtils.isValidate(
						ClubEditNoticeActivity.this, jsonStrResult);
				// A null result from JSONUtils.isValidate, or any state other than 0, is treated
				// as failure.
				if (json != null && json.getInt("state") == 0) {
					WCApplication.showToast(isDelete ? "已删除公告" : "成功发布公告");
					Intent data = new Intent();
					Bundle extras = new Bundle();
					// The editor is read again here rather than taken from the sent params, so the
					// caller gets the same trimmed text.
					extras.putString("noticeContent", isDelete ? "" : etContent
							.getText().toString().trim());
					data.putExtras(extras);
					ClubEditNoticeActivity.this.setResult(RESULT_OK, data);
					ClubEditNoticeActivity.this.finish();
				} else {
					// On failure the keyboard is reopened so the user can edit and retry.
					SystemUtil
							.showKeyboard(ClubEditNoticeActivity.this.etContent);
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
			}
		}
	}

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.nav_title_title_text);
		titleView.setText("编辑俱乐部公告");

		etContent = (EditText) findViewById(R.id.club_edit_notice_et_content);
		
		btnDelete = (Button) findViewById(R.id.club_edit_notice_btn_delete);
		btnDelete.setOnClickListener(this);
		btnUpdate = (Button) findViewById(R.id.club_edit_notice_btn_update);
		btnUpdate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				SystemUtil.hideKeyboard(etContent);
				finish();
				break;
			case R.id.club_edit_notice_btn_delete: {
				AlertDialog.Builder mDialog = new AlertDialog.Builder(
						ClubEditNoticeActivity.this);
				mDialog.setTitle("确定删除公告吗？");
				mDialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isDelete = true;
								httpUpdateNotice();
							}
						});
				mDialog.setNegativeButton("取消", null);
				mDialog.show();
				break;
			}
			case R.id.club_edit_notice_btn_update: {
				// Both limits count the trimmed text: "   " has length 0 and is rejected, and 3001
				// characters is too long.
				if(etContent.getText().toString().trim().length() < 1) {
					WCApplication.showToast("请填写公告内容吧");
				} else if(etContent.getText().toString().trim().length() > 3000) {
					WCApplication.showToast("公告内容最多3000字");
				} else {
					AlertDialog.Builder mDialog = new AlertDialog.Builder(
							ClubEditNoticeActivity.this);
					mDialog.setTitle("确定发布公告吗？");
					mDialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isDelete = false;
									httpUpdateNotice();
								}
							});
					mDialog.setNegativeButton("取消", null);
					mDialog.show();
				}
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title to be requested before setContentView and its layout
		// to be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_club_edit_notice);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Missing extras leave clubId at 0 and content at null, which disables delete.
				clubId = bundle.getInt("clubId");
				content = bundle.getString("content");
			}
		}
		
		getAllWidgets();
		intialData();
	}

	private void intialData() {
		if (Constants.CHECK_VALID_STRING(content)) {
			etContent.setText(content);
			btnDelete.setEnabled(true);
		} else {
			btnDelete.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		// A binding is made on resume when none is held, and onStop releases it, so binds and
		// unbinds stay paired.
		setCurrentConnService();
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (mConnService != null) {
			this.unbindService(mConnService);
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
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			// The binder returned by HttpConnectionService is cast to its MBinder to reach the
			// service instance.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
			mService = mBinder.getService();
			if (pendingParams != null) {
				// pendingParams is cleared before sending, so a later reconnect does not send the
				// same request again.
				Bundle params = pendingParams;
				pendingParams = null;
				mService.doConnServer("club/updateNoticeApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets setCurrentConnService bind again.
			mConnService = null;
		}
	}
}

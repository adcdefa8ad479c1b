/*
 * Changes the logged-in user's password. Three fields are checked locally, then the old and new
 * passwords are posted to user/updatePwdApi through HttpConnectionService, and on success the new
 * password is stored in the local WCUser record before the screen closes. The service is bound on
 * the first onResume after onCreate and unbound in onDestroy, and MConnService fills mService when
 * the binder arrives. showPd holds the single progress dialog, which is shown while the request is
 * pending and closed first in MCallBack. onResume and onPause also report page start and end to
 * GlobalUtils under the screen title.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCUser;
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

public class WCUpdatePwdActivity extends Activity implements View.OnClickListener {
	/** 获取当前service */
	private MConnService mConnService;
	/**
	 * Null until binding completes; doChangePwdHttp checks it before sending.
	 */
	private HttpConnectionService mService;

	private EditText etOldPwd;
	private EditText etNewPwd;
	private EditText etNewPwdConf;

	/**
	 * 注册bindService
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Maps the server state to an outcome: 0 is success, 100 means the old password was rejected,
	 * and anything else or a null object asks the user to retry.
	 */
	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false);

			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						WCUpdatePwdActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {

					// Keeps the locally saved user in step with the server by writing the new
					// password, read back from the field, and persisting it through
					// saveToLocalForce.
					WCUser mWCUser = WCUser.user();
					mWCUser.getItem().setPassword(
							etNewPwd.getText().toString().trim());

					mWCUser.saveToLocalForce();
					
					WCApplication.showToast(WCUpdatePwdActivity.this, "修改成功");
					finish();
				} else if (jsonObj != null && jsonObj.getInt("state") == 100) {
					WCApplication.showToast(WCUpdatePwdActivity.this, "旧密码错误");
					SystemUtil.showKeyboard(etOldPwd);
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				// A missing or non-integer state makes getInt throw, so the user gets the same
				// retry message as for any other failure.
				WCApplication.showToast("请重试");
			}

		}
	}

	/**
	 * The checks run in order and stop at the first failure, focusing the offending field. For
	 * example, old "abc123", new "abc12", confirm "abc12" passes the empty checks, the old-length
	 * check and the match check, then stops at the 6-character minimum.
	 */
	private void doChangePwdHttp() {

		String strOldPwd = etOldPwd.getText().toString().trim();
		String strNewPwd = etNewPwd.getText().toString().trim();
		String strNewPwdConf = etNewPwdConf.getText().toString().trim();

		if (strOldPwd.length() <= 0) {
			SystemUtil.showKeyboard(etOldPwd);
			WCApplication.showToast("请输入旧密码");
		} else if (strNewPwd.length() <= 0) {
			SystemUtil.showKeyboard(etNewPwd);
			WCApplication.showToast("请输入新密码");
		} else if (strNewPwdConf.length() <= 0) {
			SystemUtil.showKeyboard(etNewPwdConf);
			WCApplication.showToast("请再次输入新密码");
		} else if (strOldPwd.length() < 6 || strOldPwd.length() > 16) {
			SystemUtil.showKeyboard(etOldPwd);
			WCApplication.showToast("旧密码错误");
		} else if (!strNewPwd.equals(strNewPwdConf)) {
			SystemUtil.showKeyboard(etNewPwdConf);
			WCApplication.showToast("输入密码不一致");
		} else if (strNewPwd.length() < 6) {
			SystemUtil.showKeyboard(etNewPwd);
			WCApplication.showToast("密码最短6位");
		} else if (strNewPwd.length() > 16) {
			SystemUtil.showKeyboard(etNewPwd);
			WCApplication.showToast("密码最长16位");
		} else if (strNewPwd.equals(strOldPwd)) {
			SystemUtil.showKeyboard(etNewPwd);
			WCApplication.showToast("新密码不能与旧密码一样");
		} else {
			SystemUtil.hideKeyboard(etOldPwd);
			showPd(true);

			Bundle params = new Bundle();
			params.putString("oldPwd", strOldPwd);
			params.putString("newPwd", strNewPwd);

			// With no bound service the dialog is closed again, the user is asked to retry, and a
			// bind is requested so the next submit can send.
			if (mService != null) {
				mService.doConnServer("user/updatePwdApi", HttpConnectionUtils.Verb.POST, params,
						new MCallBack());
			} else {
				showPd(false);
				WCApplication.showToast("请重试");
				setCurrentConnService();
			}
		}
	}

	private void getAllWidgets() {

		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView navTitle = (TextView) findViewById(R.id.nav_title_title_text);
		navTitle.setText("修改密码");
		// The title bar's right button is shown and serves as the submit action.
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText("确定");
		btnRight.setOnClickListener(this);

		etOldPwd = (EditText) findViewById(R.id.update_pwd_et_old);
		etNewPwd = (EditText) findViewById(R.id.update_pwd_et_new);
		etNewPwdConf = (EditText) findViewById(R.id.update_pwd_et_new_conf);
	}

	@Override
	public void onClick(View v) {
		// A tap that FastClickUtil reports as a fast double click is ignored, so one tap cannot
		// send two requests.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {

			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.nav_title_btn_right:
				doChangePwdHttp();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_update_pwd);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		getAllWidgets();

		// Marks the first onResume after creation as the only one that binds. Later resumes skip
		// binding, and the connection lasts until onDestroy.
		isInitial = true;
	}
	private boolean isInitial = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		GlobalUtils.onResumeAndPageStart(this, "修改密码");
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		GlobalUtils.onPauseAndPageEnd(this, "修改密码");
	}

	@Override
	protected void onDestroy() {
		// Unbinding only here keeps the connection through pause and stop, and unbinds only when a
		// connection is held.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	private ProgressDialog pd;

	/**
	 * Dismisses and drops any current dialog first, so at most one is tracked at a time; passing
	 * true then opens a fresh non-cancelable one.
	 */
	private void showPd(boolean isShow) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}

		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
			pd.setCancelable(false);
			pd.show();
		}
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
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference lets setCurrentConnService bind again. After the first
			// resume, that happens only through the no-service branch of doChangePwdHttp.
			mConnService = null;
		}
	}
}

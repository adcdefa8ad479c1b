/*
 * Lets the user publish or delete a shop's notice text and hands the outcome back to the launching
 * screen. onCreate reads shopId and the current content from the intent, fills the editor with
 * that content, and enables delete only when the content is non-empty. onResume binds
 * HttpConnectionService, whose binder supplies mService, and onStop unbinds it. Accepting either
 * confirm dialog sets isDelete and calls httpUpdateNotice, which posts shopId and the content to
 * shopNotice/updateApi; MCallBack reads isDelete again to pick its toast and the noticeContent it
 * returns with RESULT_OK.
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
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShopNoticeManageActivity extends Activity implements
		View.OnClickListener {
	/** 获取当前service */
	private MConnService mConnService;
	/**
	 * Filled from the binder in onServiceConnected and null until binding completes, which
	 * httpUpdateNotice checks before sending.
	 */
	private HttpConnectionService mService;

	private EditText etContent;
	private Button btnDelete;
	private Button btnUpdate;
	/**
	 * Set by whichever confirm dialog was accepted, and read both when the request is built and
	 * when the reply arrives, so both steps see the same mode.
	 */
	private boolean isDelete = false;

	private int shopId;
	private String content;

	/**
	 * 注册bindService
	 */
	private void setCurrentConnService() {
		// Repeated onResume calls return here, so a second connection is not bound while one is
		// held.
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	private ProgressDialog pd;

	/**
	 * Shows a non-cancelable progress dialog before sending. If the service is not bound yet, the
	 * dialog closes at once, the user is asked to retry, and a bind is requested so a later tap
	 * can send.
	 */
	private void httpUpdateNotice() {
		SystemUtil.hideKeyboard(etContent);
		pd = DialogUtils
				.getProgressDialogWithMessage(this, isDelete ? "正在删除..." : "发布中...");
		pd.setCancelable(false);
		pd.show();
		Bundle params = new Bundle();
		params.putInt("shopId", shopId);
		// A delete is sent as an update with empty content: with isDelete true, "" is sent
		// whatever the editor holds.
		params.putString("content",
				isDelete ? "" : etContent.getText().toString().trim());

		if (mService != null) {
			mService
					.doConnServer("shopNotice/updateApi", HttpConnectionUtils.Verb.POST, params,
							new MCallBack());
		} else {
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}

			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						WCShopNoticeManageActivity.this, jsonStrResult);
				// Only state 0 counts as success. A null object or any other state keeps the
				// screen open and shows the keyboard for another try.
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast(isDelete ? "已删除公告" : "成功发布公告");

					Intent data = new Intent();
					Bundle extras = new Bundle();
					// The caller receives the trimmed text it should now display, or "" after a
					// delete.
					extras.putString("noticeContent",
							isDelete ? "" : etContent.getText().toString()
									.trim());
					data.putExtras(extras);
					WCShopNoticeManageActivity.this.setResult(RESULT_OK, data);
					WCShopNoticeManageActivity.this.finish();
				} else {
					SystemUtil.showKeyboard(etContent);
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}

	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference lets the next setCurrentConnService call bind again.
			mConnService = null;
		}
	}

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView navTitle = (TextView) findViewById(R.id.nav_title_title_text);
		navTitle.setText("管理店面公告");

		etContent = (EditText) findViewById(R.id.shop_notice_manage_et_content);
		btnDelete = (Button) findViewById(R.id.shop_notice_manage_btn_delete);
		btnDelete.setOnClickListener(this);
		btnUpdate = (Button) findViewById(R.id.shop_notice_manage_btn_update);
		btnUpdate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A tap that FastClickUtil reports as a fast double click is ignored, which keeps one tap
		// from opening two dialogs.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {

			case R.id.nav_title_imagebtn_back:
				SystemUtil.hideKeyboard(etContent);
				finish();
				break;
			case R.id.shop_notice_manage_btn_delete:
				AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
				mDialog.setTitle("确定删除公告吗？");
				mDialog.setMessage("您的店面主页将不再显示公告信息");
				mDialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Set before the request so that the callback reports the result
								// as a delete.
								isDelete = true;
								httpUpdateNotice();
							}

						});
				mDialog.setNegativeButton("取消", null);

				mDialog.show();
				break;
			case R.id.shop_notice_manage_btn_update:
				AlertDialog.Builder mDialgo = new AlertDialog.Builder(this);
				mDialgo.setTitle("确定发布公告吗？");
				mDialgo.setMessage("公告信息将显示在您的店面主页");
				mDialgo.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isDelete = false;
								httpUpdateNotice();
							}

						});

				mDialgo.setNegativeButton("取消", null);
				mDialgo.show();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature has to be requested before setContentView, and its layout is
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_notice_manage);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// getInt yields 0 when the extras carry no shopId.
				shopId = bundle.getInt("shopId");
				content = bundle.getString("content");
			}
		}

		getAllWidgets();
		intialData();
	}

	private void intialData() {
		// A null or empty content leaves the editor blank and disables delete, because there is no
		// notice to remove.
		if (content != null && content.length() > 0) {
			etContent.setText(content);
			btnDelete.setEnabled(true);
		} else {
			btnDelete.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		// Runs on every resume to restore the binding released in onStop; setCurrentConnService
		// skips the bind if a connection is already held.
		setCurrentConnService();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Unbinds only when a connection is held, then clears it so the next onResume binds anew.
		if (mConnService != null) {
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
}

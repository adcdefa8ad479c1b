/*
 * Shows the scrollable terms-of-service text under a custom title bar, reusing agreement data that
 * is at most an hour old and otherwise loading it on a background task. onCreate installs the
 * layouts, and getAllWidgets wires up the back button, the reload panel and the text view before
 * choosing whether to display or load. ContactUsTask shows a progress dialog and calls getData on
 * the shared mAgreement off the main thread. It then hides the dialog, and refreshDataShown
 * switches between the text and the error panel. finish cancels any running task.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCAgreement;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.GlobalUtils;

public class SettingsAgreementActivity extends Activity{
	public final String TAG = "SettingsAgreementActivity";
	private WCAgreement mAgreement;
	
	private ProgressDialog pd;
	private TextView tvContent;
	private RelativeLayout netErrorRelativeLayout;

	/* <网络数据加载的异步任务> */
	private class ContactUsTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showPd(true);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The agreement is created only if absent, so a retry reuses the object built in
			// getAllWidgets; the returned 0 is ignored.
			if (mAgreement == null) {
				mAgreement = new WCAgreement();
			}
			mAgreement.getData();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			showPd(false);
			refreshDataShown();
		}

	}

	private void refreshDataShown() {
		// A null last-update date is treated as a failed load; content may still be null on
		// success, and is then shown as empty text.
		if (mAgreement.getLastUpdateDate() == null) {
			WCApplication.showToast("加载失败");
			
			tvContent.setVisibility(View.GONE);
			netErrorRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			netErrorRelativeLayout.setVisibility(View.GONE);
			
			tvContent.setVisibility(View.VISIBLE);
			tvContent.setText(mAgreement.getContent() == null ? "" : mAgreement.getContent());
		}
	}

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("一县天服务条款");

		netErrorRelativeLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
		});
		
		tvContent = (TextView) findViewById(R.id.settings_agreement_tv_content);
		tvContent.setMovementMethod(new ScrollingMovementMethod());
		
		// Shows without loading only when the new object already has a date and content and the
		// date is within 3600000 ms: updated 30 minutes ago gives 1800000, so it displays, while 2
		// hours ago gives 7200000, so it loads.
		mAgreement = new WCAgreement();
		//如果超过1个小时没更新过, 就要在这里拉取
		if (mAgreement.getLastUpdateDate() != null && mAgreement.getContent() != null
				&& (System.currentTimeMillis() - mAgreement.getLastUpdateDate().getTime() <= 3600000)) {
			refreshDataShown();
		} else {
			startLoadDataFromNet();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Custom title must be requested before setContentView, and setFeatureInt applied after
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.activity_settings_agreement);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		getAllWidgets();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "用户协议");
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "用户协议");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	@Override
	public void finish() {
		// cancel(false) lets doInBackground finish, but AsyncTask then calls onCancelled instead
		// of onPostExecute, so views of a finishing activity are not touched.
		stopLoadDataFromNet();
		super.finish();
	}

	
	// 开始从网络加载数据
	private ContactUsTask curNetTask;

	private void startLoadDataFromNet() {
		if (curNetTask != null) {
			// Cancelling the previous task means only the newest one reaches onPostExecute.
			curNetTask.cancel(false);
		}
		curNetTask = new ContactUsTask();
		curNetTask.execute(0);
	}

	private void stopLoadDataFromNet() {
		if (curNetTask != null) {
			curNetTask.cancel(false);
		}
	}

	/* ---------其他也的通用控制---------- */

	// 显示进度条
	private void showPd(boolean isShow) {
		// Any existing dialog is dismissed first so repeated calls never stack dialogs;
		// setCancelable(true) lets back close the dialog without stopping the task.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, "加载中...");
			pd.setCancelable(true);
			pd.show();
		}
	}

}

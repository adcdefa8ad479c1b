/*
 * Shows the app's about page: the title, the version name from CommonUtil.getAppVersionName and a
 * share row. Tapping the row fills a WCShareWebItem with a fixed title, text, link and icon URL,
 * then passes it to GlobalUtils.shareToThirdParty. onResume and onPause report the start and end
 * of the page to GlobalUtils under the same label.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCShareWebItem;
import com.lanlaren.wisecity.utils.CommonUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;

public class SettingsAboutUsActivity extends Activity {


	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("关于一县天");

		TextView tvAboutUsText = (TextView) findViewById(R.id.about_us_textview_text);
		// The version line is followed by two newlines, which leave blank space below it in the
		// text view.
		tvAboutUsText.setText("一县天 v" + CommonUtil.getAppVersionName() + "\n\n");
		
		TextView tvShareApp = (TextView) findViewById(R.id.settings_about_us_textview_share_app);
		tvShareApp.setText("我要分享一县天App");
		LinearLayout llShareApp = (LinearLayout) findViewById(R.id.settings_about_us_linearlayout_share_app);
		llShareApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

		    	// A new share item is built on each tap, so nothing is kept between taps.
		    	WCShareWebItem share = new WCShareWebItem();
		    	share.setTitle("【一县天】生活必备的手机软件");
		    	share.setContent("把家乡装进口袋，在指尖演绎生活。");
		    	share.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.lanlaren.wisecity");
		    	share.setImageUrl("http://bj.bcebos.com/zaiwuxiangcommon/icon120.png");
		    	GlobalUtils.shareToThirdParty(SettingsAboutUsActivity.this, share);

			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_settings_about_us);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

		getAllWidgets();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The same label is passed in onPause, pairing the start and end reports for this page.
		GlobalUtils.onResumeAndPageStart(this, "关于我们");
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "关于我们");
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
		super.finish();
	}

}

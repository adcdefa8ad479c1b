/*
 * A static notice screen about opening a shop from the phone. It fills a text view with a fixed
 * five-item list and closes on the title bar's back button or the system back key. It keeps no
 * state and makes no requests.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.utils.FastClickUtil;

public class ShopManageTipActivity extends Activity implements
		OnClickListener {

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("手机开店须知");

		TextView tvTipContent = (TextView) findViewById(R.id.shop_manage_tip_tv_tip_content);
		// Items are separated by blank lines, and the last item ends with a single newline.
		String tipContent = "1. 高级会员(svip)\n\n" +
							"2. 普通会员(vip)\n\n" +
							"3. 首页广告位推广\n\n" +
							"4. 推送消息主动通知用户\n\n" +
							"5. 置顶费用\n";
		tvTipContent.setText(tipContent);
	}

	@Override
	public void onClick(View v) {
		// Ignores taps that FastClickUtil reports as a fast double click.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView. setFeatureInt then installs
		// the shared title layout that getAllWidgets searches for its back button and title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_manage_tip);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		getAllWidgets();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

}

/*
 * Shows one picture-and-text record. onCreate reads the record's id from the intent into a
 * WCPictureWord, builds the list adapter over that object's items, and starts a
 * PictureWordDetailTask that calls getData off the main thread. When the task finishes,
 * refreshDataShown shows either the list or a tap-to-reload error panel. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, opens a tapped item's image in
 * ImagePagerActivity. finish cancels the load and, when the screen was opened from a notification,
 * first starts MainTabActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.adapter.PictureWordDetailAdapter;
import com.lanlaren.wisecity.model.item.WCPictureWord;
import com.lanlaren.wisecity.model.item.WCPictureWordItem;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;

public class PictureWordDetailActivity extends Activity implements OnClickListener {

	public final String TAG = "PictureWordDetailActivity"; 
	private PictureWordDetailTask curNetTask;

	private boolean fromNotificationClicked = false;
	private WCPictureWord mPictureWord;
	private ProgressDialog pd;

	private MyBroadcastReciver mBroadCastReciver;
	private PictureWordDetailAdapter mAdapter;
	private ListView mListView;
	private RelativeLayout netErrorRelativeLayout;


	/**
	 * Shows the progress dialog before the work starts and hides it afterwards. The Integer result
	 * is always 0 and is never read.
	 */
	private class PictureWordDetailTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showPd(true);
		}


		@Override
		protected Integer doInBackground(Integer... params) {  
			// 加载数据

			if (mPictureWord == null) {
				mPictureWord = new WCPictureWord();

			}
			// 更新文章数据
			mPictureWord.getData();

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			showPd(false);
			refreshDataShown();
		}
	}


	private void refreshDataShown() {
		// A null last-update date counts as a failed load: the list is hidden and the error panel
		// is shown, and tapping that panel calls startLoadDataFromNet.
		if (mPictureWord.getLastUpdateDate() == null) {
			WCApplication.showToast("加载失败");
			mListView.setVisibility(View.GONE);
			netErrorRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			netErrorRelativeLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// The adapter is never given a new list here; it keeps the one passed from getItems()
			// when it was built and is only told to redraw.
			mAdapter.notifyDataSetChanged();
		}
	}

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("信息详情");

		//titleBar的右键
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.GONE);


		netErrorRelativeLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		netErrorRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
		});


		mListView = (ListView) findViewById(R.id.picture_word_detail_listview);
		// Needs mPictureWord to exist already, which is why onCreate creates it before calling
		// this method.
		mAdapter = new PictureWordDetailAdapter(this, mPictureWord.getItems());
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		if (FastClickUtil.isFastDoubleClick()) {return;}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
		{
			finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_picture_word_detail);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

		if (mPictureWord == null) {
			mPictureWord = new WCPictureWord();
		}

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);

			// Bundle.getInt returns 0 when pictureWordId is absent, so the record is then
			// requested with id 0.
			mPictureWord.pwId = bundle.getInt("pictureWordId");
		}

		getAllWidgets();
		startLoadDataFromNet();

		IntentFilter filter = new IntentFilter();  
		filter.addAction("kBroadcast_PictureWord_ClickPicture");  
		mBroadCastReciver = new MyBroadcastReciver();
		// Registered here and unregistered in onDestroy, so image-tap broadcasts are handled for
		// the whole life of the activity.
		registerReceiver(mBroadCastReciver, filter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "图文信息页");
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "图文信息页");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadCastReciver);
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
		stopLoadDataFromNet();
		if (fromNotificationClicked) { //如果是从点击通知而来，则扫后跳转到主页
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainTabActivity and closes the activities
			// above it instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}


	private void startLoadDataFromNet() {
		if (curNetTask != null) {
			// cancel(false) does not interrupt a running getData, but a cancelled AsyncTask skips
			// onPostExecute. Only the newest task therefore refreshes the list, and its
			// onPreExecute replaces the older progress dialog.
			curNetTask.cancel(false);
		}
		curNetTask = new PictureWordDetailTask();
		curNetTask.execute(0);
	}


	private void stopLoadDataFromNet() {
		if (curNetTask != null) {
			curNetTask.cancel(false);
		}
	}


	private void showPd(boolean isShow) {
		// Any existing dialog is dismissed first, so at most one progress dialog is held; calling
		// with false just closes it.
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

	private class MyBroadcastReciver extends BroadcastReceiver {  

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("kBroadcast_PictureWord_ClickPicture")) {
				//点击图片
				WCPictureWordItem pictureWordItem = (WCPictureWordItem) intent.getSerializableExtra("pictureWordItem");
				// Only an item with a non-empty image URL opens the viewer; other items are
				// ignored.
				if (pictureWordItem != null && pictureWordItem.getImage() != null && pictureWordItem.getImage().length() > 0) {
					//有图
					Intent intentTmp = new Intent(PictureWordDetailActivity.this, ImagePagerActivity.class);
					// 图片url,供大图浏览使用
					String[] urls = new String[1];
					urls[0] = pictureWordItem.getImage();
					// The viewer gets a one-element URL array, start position 0 and no bottom bar.
					intentTmp.putExtra("com.lanlaren.wisecity.Images", urls);
					intentTmp.putExtra("com.lanlaren.wisecity.Image_Position", 0);
					intentTmp.putExtra("com.lanlaren.wisecity.Show_Bottom", false);
					startActivity(intentTmp);
				}
			}
		}  

	}  
}

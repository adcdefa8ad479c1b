/*
 * Shows the signed-in user's profile screen: a header with level and points still needed, above a
 * list of five action rows that open other screens. When the user is logged in, onCreate builds
 * the widgets and starts RefreshPersonTask. That task fetches the score, stores it in WCUser and
 * persists it, then calls refreshDataShown to rebuild the header and rows. onResume also calls
 * refreshDataShown, so values changed on other screens show up on return. finish cancels any
 * pending task before closing.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.MyAdapter;
import com.lanlaren.wisecity.model.item.WCShareWebItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends Activity {
	public final String TAG = "MyActivity";
	private TextView tvTitle;
	private TextView tvUserLevel,tvUserScore;
	private ListView mListView;
	private List<String> mTitles;
	private MyAdapter mAdapter;
	/**
	 * Holds the latest refresh task so it can be cancelled when a new one starts or the screen
	 * finishes.
	 */
	private RefreshPersonTask curNetTask;
	private void getAllWidgets(){
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText(WCUser.user().getItem().getUsername());
		TextView tvShareApp = (TextView) findViewById(R.id.settings_about_us_textview_share_app);
		tvShareApp.setText("我要分享一县天App");
		LinearLayout llShareApp = (LinearLayout) findViewById(R.id.settings_about_us_linearlayout_share_app);
		llShareApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WCShareWebItem share=new WCShareWebItem();
				share.setTitle("【一县天】生活必备的手机软件");
				share.setContent("把家乡装进口袋，在指尖演绎生活。");
				share.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.lanlaren.wisecity");
				share.setImageUrl("http://assets.example/common/icon120.png");
				GlobalUtils.shareToThirdParty(MyActivity.this,share);
			}
		});
		mListView = (ListView) findViewById(R.id.my_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header view takes list position 0, so subtracting 1 maps the first row to
				// case 0; for example, tapping the password row at position 4 gives pos 3.
				int pos = position - 1;
				Intent intent = null;
				switch (pos) {
					case 0:{
						intent = new Intent(MyActivity.this,MyScoreDetailActivity.class);
						startActivity(intent);
						break;
					}
					case 1:{
						// An identified user only gets a toast; otherwise being offline blocks the
						// identity screen, and the second test's negation is already implied by
						// the first branch failing.
						if(WCUser.user().hasPassedIdentity()){
							WCApplication.showToast("已认证");
						}else if(!WCUser.user().hasPassedIdentity()&&SystemUtil.checkNetworkError()){
							WCApplication.showToast("请连接网络");
						}else{
							intent = new Intent(MyActivity.this,WCUserIdentifyActivity.class);
							startActivity(intent);
						}
						break;
					}
					case 2:{
						if(SystemUtil.checkNetworkError()){
							WCApplication.showToast("请连接网络");
						}else{
							intent = new Intent(MyActivity.this,WCPersonalUpdateActivity.class);
							startActivity(intent);
						}
						break;
					}
					case 3:{
						if(SystemUtil.checkNetworkError()){
							WCApplication.showToast("请连接网络");
						}else{
							intent = new Intent(MyActivity.this,WCUpdatePwdActivity.class);
							startActivity(intent);
						}
						break;
					}
					case 4:{
						if(SystemUtil.checkNetworkError()){
							WCApplication.showToast("请连接网络");
						}else{
							intent = new Intent(MyActivity.this,UpdateNameActivity.class);
							// Request code 9001 is matched in onActivityResult to reload the title
							// after a name change.
							startActivityForResult(intent,9001);
						}
						break;
					}
				}
			}
		});
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Passing the ListView as parent while not attaching gives the header proper layout
		// params; addHeaderView then adds it.
		View headerView = inflater.inflate(R.layout.activity_my_header, mListView, false);
		tvUserLevel = (TextView) headerView.findViewById(R.id.user_level_view_textview_level);
		tvUserScore = (TextView) headerView.findViewById(R.id.activity_my_header_textview_score);
		// Added as non-selectable, so taps on the header do not count as a row.
		mListView.addHeaderView(headerView,null,false);
		mTitles = new ArrayList<String>();
		// The adapter keeps this same list instance; refreshDataShown mutates it in place and
		// notifies, so mTitles must not be reassigned.
		mAdapter = new MyAdapter(MyActivity.this,mTitles);
		mListView.setAdapter(mAdapter);
	}
	private void refreshDataShown(){
		// Guards every view access, because the widgets exist only when onCreate saw a logged-in
		// user.
		if(WCUser.user().isLogon()){
			tvUserLevel.setText("Lv."+ GlobalUtils.getLevelWithScore(WCUser.user().getItem().getScore()));
			tvUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(WCUser.user().getItem().getScore()));
			// Remaining points are the next level's threshold minus the current score; with a
			// threshold of 100 and a score of 70 the header shows 30.
			tvUserScore.setText(""+(GlobalUtils.getScoreForNextLevelWithScore(WCUser.user().getItem().getScore())-WCUser.user().getItem().getScore()));
			// Clearing first keeps repeated refreshes from duplicating rows; the order of the adds
			// must match the pos cases in the click listener.
			mTitles.clear();
			mTitles.add("我的成长积分: "+WCUser.user().getItem().getScore()+"/"+
					GlobalUtils.getScoreForNextLevelWithScore(WCUser.user().getItem().getScore()));
			mTitles.add("我的身份认证（"+(WCUser.user().hasPassedIdentity()?"已认证":"未认证")+"）");
			mTitles.add("修改我的资料");
			mTitles.add("修改密码");
			mTitles.add("修改用户名");
			mAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Custom title features must be requested before setContentView, and the title layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		if(WCUser.user().isLogon()){
			getAllWidgets();
			startLoadDataFromNet();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "个人页面");

		refreshDataShown();
	}
	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "个人页面");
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
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void finish() {
		// With cancel(false) a request already in progress is not interrupted, but once the task
		// is cancelled AsyncTask skips onPostExecute, so no views are touched after finishing.
		stopLoadDataFromNet();
		super.finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result triggers a reload of the username from WCUser.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// 修改用户名
				case 9001:
					tvTitle.setText(WCUser.user().getItem().getUsername());
					break;
			}
		}
	}
	private ProgressDialog pd;
	private class RefreshPersonTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showPd(true);
		}
		@Override
		protected String doInBackground(Integer... arg0) {
			// On IOException or TimeoutException the empty string is returned, and onPostExecute
			// treats it as no data.
			String jsonStrResult = "";
			try {
				Bundle params = new Bundle();
				jsonStrResult = HttpConnectionUtils.doGet("user/refreshPersonApi",
						params);
			} catch (IOException e1) {
			} catch (TimeoutException e) {

			}
			return jsonStrResult;
		}
		@Override
		protected void onPostExecute(String jsonStrResult) {
			showPd(false);
			// Any non-empty response reaches refreshDataShown, even when parsing fails or state is
			// non-zero; only state 0 with a non-null data object updates and saves the score.
			if (jsonStrResult != null && jsonStrResult.length() > 0) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStrResult);
					if (jsonObj != null && jsonObj.getInt("state") == 0) {
						if(!jsonObj.isNull("data")){
							JSONObject jsonData = jsonObj.getJSONObject("data");
							WCUser.user().getItem().setScore(jsonData.getInt("score"));
							WCUser.user().saveToLocalForce();
						}
					}
				} catch (JSONException e) {
				}
				refreshDataShown();
			}
		}

	}

	private void startLoadDataFromNet(){
		if(curNetTask!=null){
			// Cancels the previous task so only the newest one delivers results.
			curNetTask.cancel(false);
		}
		curNetTask = new RefreshPersonTask();
		curNetTask.execute(0);
	}

	private void stopLoadDataFromNet(){
		if(curNetTask!=null){
			curNetTask.cancel(false);
		}
	}
	private void showPd(boolean isShow){
		// Any existing dialog is dismissed first, so at most one is shown; showPd(false) just
		// closes it.
		if(pd!=null){
			pd.dismiss();
			pd = null;
		}
		if(isShow){
			pd = DialogUtils.getProgressDialogWithMessage(this, "加载中...");
	        // Cancelable, so back closes the dialog, but the task itself keeps running.
	        pd.setCancelable(true);
	        pd.show();
		}
	}
}

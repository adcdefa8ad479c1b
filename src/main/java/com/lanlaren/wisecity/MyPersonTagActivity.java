/*
 * Shows a grid of interest tags loaded from the server, lets the user check up to a limit, and
 * submits the checked set or proposes a new custom tag. onCreate builds the shared
 * WCPersonTagIndex and the widgets, then starts an AsyncTask that posts to "tag/indexPApi", parses
 * the reply into the index and lets refreshDataShown choose between the grid and an error panel.
 * Grid taps flip each tag's checked flag and keep the index's checked list in step. Submitting and
 * creating go through the bound HttpConnectionService, whose callbacks close the progress dialog.
 * A successful submit stores the checked titles on the local user, returns RESULT_OK and finishes.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.MyPersonTagAdapter;
import com.lanlaren.wisecity.model.item.WCTagItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCPersonTagIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionService.MBinder;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPersonTagActivity extends Activity implements OnClickListener{
	public final String TAG = "MyPersonTagActivity";
	/**
	 * Shared by the adapter, the grid tap listener, the load task and the submit step; it must
	 * exist before getAllWidgets builds the adapter.
	 */
	private WCPersonTagIndex mIndex;
    private MConnService mConnService;
    /**
     * The latest load task, kept so it can be cancelled before a reload or when the screen
     * finishes.
     */
    private MyPersonTagTask curNetTask;
    /**
     * Set only in onServiceConnected, so it stays null until binding completes.
     */
    private HttpConnectionService mService;
    
    private GridView mGridView;
	private ProgressBar mProgressBar;
	private ProgressDialog pd;
	private MyPersonTagAdapter mAdapter;
	private RelativeLayout netErrorRelativeLayout;
	private RelativeLayout bottomAddButtonRelativeLayout;
	
	/**
	 * Holds the titles of the checked tags, captured when the request is sent and saved to the
	 * user only after the server accepts it.
	 */
	private String[] localTagidsArr;
	/**
	 * True only from onCreate until the first onResume, so binding is requested once per creation.
	 */
	private boolean isInitial=false;
	public class MConnService implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MBinder mBinder = (MBinder)service;
			mService = mBinder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the connection reference is cleared, so the next setCurrentConnService call
			// binds again.
			mConnService = null;
		}
	}
	/**
	 * 设置当前服务
	 */
	private void setCurrentConnService(){
		//开启服务并且绑定
		if (mConnService != null) {
			// mConnService is set before the bind finishes, so repeated calls while binding is
			// pending do not bind twice.
			return;
		}
		Intent intentService = new Intent(this,HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(intentService, mConnService, BIND_AUTO_CREATE);
	}
	
	private void doHttpCreate(String tagStr) {
		Bundle params = new Bundle();
		params.putInt("k", 1);
		params.putString("t", tagStr);// 标签名
		if (mService != null) {
			showPd(true, "提交中...");
			mService.doConnServer("tag/createApi", HttpConnectionUtils.Verb.POST,
					params, new MCreateCallBack());
		} else {
			// Without a connected service the tag is not sent; binding starts instead and the user
			// has to confirm again.
			setCurrentConnService();
		}

	}
	
	/**
	 * Sends the ids of all checked tags to the server in one request; with no checked tags ids
	 * stays empty and the saved title array has length 0.
	 */
	private void doHttpResetMyTags() {
		String ids = "";
		ArrayList<String> tagIdsList = new ArrayList<String>();
		ArrayList<String> tagTitlesList = new ArrayList<String>();
		if (mIndex.getCheckedTags() != null
				&& mIndex.getCheckedTags().size() > 0) {
			for (WCTagItem tagItem : mIndex.getCheckedTags()) {
				tagIdsList.add(tagItem.getIdd());
				tagTitlesList.add(tagItem.getTitle());
			}
			ids = Constants.ComponentsJoinedByString(
					tagIdsList.toArray(new String[tagIdsList.size()]), ";");
		}
		// Titles are taken now, so the callback saves what was submitted even if checks change
		// while the request is running.
		localTagidsArr = tagTitlesList.toArray(new String[tagTitlesList.size()]);

		Bundle params = new Bundle();
		params.putString("ids", ids);
		if (mService != null) {
			showPd(true, "提交中...");
			mService.doConnServer("tag/resetMyTagsApi",
					HttpConnectionUtils.Verb.POST, params,
					new MResetMyTagsCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	private void initialData() {
		mIndex = new WCPersonTagIndex();
	}

	@Override
	public void onClick(View v) {
		// Ignores rapid repeat taps so one tap cannot start the same request or dialog twice.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:// 确定按钮
			doHttpResetMyTags();
			break;
		case R.id.my_person_tag_bottom_addbutton_relativelayout: {// 添加自定义标签
			final EditText etAddCustomTag = new EditText(this);
			etAddCustomTag.setInputType(InputType.TYPE_CLASS_TEXT);
			etAddCustomTag.setHint("");
			new AlertDialog.Builder(this)
					.setTitle("请输入自定义标签")
					.setView(etAddCustomTag)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String tagStr = etAddCustomTag.getText()
											.toString().trim();
									// Blank input is ignored silently; the trimmed length must be
									// 1 to 10, so a 10-character tag is sent and an 11-character
									// one only shows a toast.
									if (tagStr.length() > 0) {
										if (tagStr.length() > 10) {
											WCApplication.showToast("10字以内");
										} else {
											doHttpCreate(tagStr);
										}
									}
								}
							}).setNegativeButton("取消", null).show();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 在刷新来自网络的数据后，刷新一下显示
	 */
	private void refreshDataShown() {
		mProgressBar.setVisibility(View.GONE);
		// A null or empty tag list counts as a failed load, which shows the error panel; tapping
		// that panel reloads.
		if (mIndex.getAllTags() != null && mIndex.getAllTags().size() > 0) {
			netErrorRelativeLayout.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			bottomAddButtonRelativeLayout.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		} else {
			WCApplication.showToast("加载失败");
			mGridView.setVisibility(View.GONE);
			bottomAddButtonRelativeLayout.setVisibility(View.GONE);
			netErrorRelativeLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 获得所有控件
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvTitle.setText("点击选择爱好");
		Button btnRight = (Button)findViewById(R.id.nav_title_btn_right);
		btnRight.setText("确定");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		netErrorRelativeLayout = (RelativeLayout)findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		netErrorRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
		});
		mProgressBar = (ProgressBar) findViewById(R.id.my_person_tag_progressbar);
		mGridView = (GridView) findViewById(R.id.my_person_tag_main_gridview);
		bottomAddButtonRelativeLayout = (RelativeLayout)findViewById(R.id.my_person_tag_bottom_addbutton_relativelayout);
		bottomAddButtonRelativeLayout.setOnClickListener(this);
		// The adapter is built from mIndex's tag list, which is why initialData must run before
		// this method.
		mAdapter = new MyPersonTagAdapter(this,mIndex.getAllTags());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(FastClickUtil.isFastDoubleClick()){
					return;
				}
				WCTagItem tagItem = mIndex.getAllTags().get(position);
				// Checking a new tag is blocked once the checked count reaches the maximum, while
				// unchecking is always allowed; for example, with a maximum of 5 and 5 checked,
				// tapping an unchecked tag only shows a toast.
				if(tagItem.getChecked()<=0 && mIndex.getCheckedTags().size()>= mIndex.getMaxCount()){
					WCApplication.showToast("最多选"+ mIndex.getCheckedTags().size() + "项");
					return;
				}
				if(tagItem.getChecked()>0){//取消选中
					tagItem.setChecked(0);
					// Removes the same item object that was added, keeping the checked list equal
					// to the items whose flag is above 0.
					mIndex.getCheckedTags().remove(tagItem);
				}else{//设为选中
					tagItem.setChecked(1);
					mIndex.getCheckedTags().add(tagItem);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, and setFeatureInt after it,
		// for the custom title bar to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_person_tag);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		initialData();
		getAllWidgets();
		isInitial = true;
		startLoadDataFromNet();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isInitial){
			// Binding starts here, after onCreate has already started the load task, which does
			// not use the service.
			setCurrentConnService();
		}
		isInitial = false;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		if(mConnService!=null)
		{
			// The connection is released when the activity is destroyed, so the bound service does
			// not outlive the screen.
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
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
		// Cancelling the load task here means its onPostExecute will not run and touch the views
		// after the screen closes.
		stopLoadDataFromNet();
		super.finish();
	}
	
	/**
	 * Any open dialog is always dismissed first, so at most one exists; passing false just hides
	 * it.
	 */
	private void showPd(boolean isShow,String str){
		if(pd!=null){
			pd.dismiss();
			pd = null;
		}
		if(isShow){
			pd = DialogUtils.getProgressDialogWithMessage(this,str);
			// The dialog cannot be dismissed by the user and stays open until a callback calls
			// showPd(false, null).
			pd.setCancelable(false);
			pd.show();
		}
	}
	
	private void startLoadDataFromNet(){
		if(curNetTask!=null){
			// cancel(false) does not interrupt a request that is already running, but the old
			// task's result is no longer delivered to onPostExecute.
			curNetTask.cancel(false);
		}
		curNetTask = new MyPersonTagTask();
		curNetTask.execute(0);
	}
	private void stopLoadDataFromNet(){
		if(curNetTask!=null){
			curNetTask.cancel(false);
		}
	}
	private class MyPersonTagTask extends AsyncTask<Integer, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Forces fromId to 0, so every load asks for the first page.
			mIndex.isForceRefreshFirstPage = true;
			if (mIndex != null && mIndex.getAllTags() != null
					&& mIndex.getAllTags().size() > 0) {
				// The spinner appears only when no tags are on screen yet; a reload over existing
				// tags runs without it.
				mProgressBar.setVisibility(View.GONE);
			} else {
				mProgressBar.setVisibility(View.VISIBLE);
			}
			netErrorRelativeLayout.setVisibility(View.GONE);
		}
		@Override
		protected String doInBackground(Integer... i) {
			String jsonStrResult = "";
			try {
				// 开始请求
				Bundle paramsUpload = new Bundle();
				paramsUpload.putInt("fromId",mIndex.isForceRefreshFirstPage?0:mIndex.getFromId());
				jsonStrResult = HttpConnectionUtils.doPost("tag/indexPApi",paramsUpload);
			} catch (IOException | TimeoutException e) {
				// Network failures become null so onPostExecute can tell them apart from a reply
				// it needs to validate.
				jsonStrResult = null;
			}
			return jsonStrResult;
		}
		@Override
		protected void onPostExecute(String jsonStrResult) {
			// A null result or a JSON error marks the load as failed; a reply only counts as a
			// success with state 0 and a non-null data object, and after every path the views are
			// refreshed based on the tag list.
			if(jsonStrResult==null)
			{
				mIndex.isFromNetSuccess = false;
			}else{
		  		try{
		  			JSONObject jsonObj = JSONUtils.isValidate(MyPersonTagActivity.this, jsonStrResult);
					// 解析之
					if (jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")) {
						mIndex.isFromNetSuccess = true;
						mIndex.parseList(jsonObj.getJSONObject("data"));
						mAdapter.notifyDataSetChanged();
					}
		  		}catch(JSONException e){
		  			mIndex.isFromNetSuccess = false;
		  		}
			}
			// 刷新一下显示
			refreshDataShown();
		}
	}
	
	
	private class MCreateCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(MyPersonTagActivity.this, jsonStrResult);
				// State 0 tells the user the tag was submitted and becomes selectable after
				// approval; any other state or a parse error asks the user to retry.
				if (jsonObj != null && jsonObj.getInt("state") == 0) { // 提交成功
					WCApplication.showToast("提交成功，审核通过后即可选择该标签");
				}else{
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {WCApplication.showToast("请重试");}
		}
	}

	private class MResetMyTagsCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(MyPersonTagActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) { // 提交成功并存入本地
					WCApplication.showToast("设置成功");
					// The local user's tags are replaced with the submitted titles and saved right
					// away.
					WCUser.user().getItem().setTags(localTagidsArr);
					WCUser.user().saveToLocalForce();
					Intent data = new Intent();
					Bundle bundle = new Bundle();
					data.putExtras(bundle);
					// The returned Intent carries an empty bundle, so the caller learns only that
					// the result was RESULT_OK.
					setResult(Activity.RESULT_OK, data);// Set the result
					finish();
				}else{
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {WCApplication.showToast("请重试");}
		}
	}
	
}

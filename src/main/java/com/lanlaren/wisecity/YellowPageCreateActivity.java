/*
 * Lets a user publish a new service-phone listing or edit an existing one, choosing the mode by
 * whether a serialized item arrived in the launch extras. onCreate reads that item, wires the
 * widgets and prefills the form. onResume binds the HTTP connection service once, and onDestroy
 * unbinds it. Taps go through onClick to a category picker, to a map picker whose coordinates come
 * back in onActivityResult, or to validation that builds a request bundle, asks for confirmation
 * and posts it through the bound service. The create and update callbacks parse the JSON reply,
 * then broadcast success and finish; update also returns the edited item as the activity result.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCYellowPageCategory;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.model.item.WCYellowPageItemParser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.view.PickSingle;

import org.json.JSONException;
import org.json.JSONObject;

public class YellowPageCreateActivity extends Activity implements View.OnClickListener {
	private EditText etTitle;
	private EditText etKind;
	private EditText etDesc;
	private EditText etAddress;
	private EditText etPhone;
	private ImageView ivAddressTip;
	
	/**
	 * Item received under the extra key yellowPageItem. Null means create mode; on a successful
	 * update it is changed in place and sent back to the caller.
	 */
	private WCYellowPageItem initialYellowPageItem;
	private ProgressDialog pd;
	
	/**
	 * Matched in onActivityResult to recognise the reply from the map picker.
	 */
	private static final int Request_Code_Shop_Create_Map_Select_LatLong = 1000;
	
	/**
	 * True only from onCreate until the first onResume, so the service is bound once per instance
	 * rather than on every resume.
	 */
	private boolean isInitial = false;
	
	private PickSingle mPickSinglgKind;
	/**
	 * Position in the category list, -1 until the user picks one; validation refuses to send while
	 * it is negative.
	 */
	private int indexKind = -1;
	
	/**
	 * Coordinates in degrees. Any latitude with absolute value up to 0.01 is treated everywhere as
	 * "no location chosen".
	 */
	private double latitude = 0f;
	private double longitude = 0f;
	
	/**
	 * The mode depends only on whether an item was passed in, so titles, button text and the
	 * request path all follow from it.
	 */
	private boolean isCreate() {
		return initialYellowPageItem == null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_yellowpage_create);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		Intent intent = getIntent();
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				initialYellowPageItem = (WCYellowPageItem) bundle.getSerializable("yellowPageItem");
			}
		}
		
		// Set before onResume runs so that the first resume performs the service binding.
		isInitial = true;
		
		getAllWidgets();
		
		setDataInitial();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The analytics page name switches between the publish and edit labels by mode; onPause
		// reports the same name, so the two stay paired.
		GlobalUtils.onResumeAndPageStart(this, isCreate() ? "电话发布" : "电话修改");
		
		if(isInitial) {
			// setCurrentConnService also returns early if a connection object already exists, so
			// this cannot bind twice.
			setCurrentConnService();
		}
	
		isInitial = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		GlobalUtils.onPauseAndPageEnd(this, isCreate() ? "电话发布" : "电话修改");
	}
	
	@Override
	protected void onDestroy() {
		
		// Unbinds before super.onDestroy so the service connection does not outlive the activity.
		// The field is null if the service disconnected earlier, and then unbinding is skipped.
		if(mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		
		super.onDestroy();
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
	public void onBackPressed() {
		// The back key goes through the discard-confirmation dialog instead of finishing at once.
		finishBeforeBack();
	}
	
	private void finishBeforeBack() {
		new AlertDialog.Builder(YellowPageCreateActivity.this)
		.setTitle("真的要退出吗？")
		.setMessage("您在本页填写的内容将不会被保存哦")
		.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton("取消", null).show();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker leaves the previous address and coordinates untouched.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case Request_Code_Shop_Create_Map_Select_LatLong:
			if(data != null) {
				etAddress.setText(data.getStringExtra("address"));
				
				// Both default to 0 when the extra is missing, which falls under the threshold
				// below.
				latitude = data.getDoubleExtra("latitude", 0f);
				longitude = data.getDoubleExtra("longitude", 0f);
				
				// For example, a returned latitude of 0.005 clears the tip's selected state and
				// resets both values to 0, so the request later omits coordinates.
				if(Math.abs(latitude) > 0.01) {
					ivAddressTip.setSelected(true);
				} else {
					ivAddressTip.setSelected(false);
					latitude = 0f;
					longitude = 0f;
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Drops a second tap that arrives too soon after the first, so a double tap cannot open
		// two pickers or send twice.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.yellowpage_create_relativelayout_kind:
		case R.id.yellowpage_create_et_kind:
			clickedChooseKind();
			break;
		case R.id.yellowpage_create_iv_address_tip:
			clickivAddressTip();
			break;
		case R.id.yellowpage_create_btn_do:
			doCheckBeforeHttp();
			break;
		case R.id.nav_title_imagebtn_back:
			finishBeforeBack();
			break;
		case R.id.common_set_to_top_tip_linearlayout: {
				Intent intent = new Intent(this, ContactUsActivity.class);
				intent.putExtra("isSetToTop", true);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	
	private void clickedChooseKind() {
		SystemUtil.hideKeyboard(etTitle);
		
		// Resets the shared result slot first. If the picker is dismissed without a choice, the
		// check in onDismiss fails and indexKind keeps its old value.
		GlobalUtils.getInstance().pickDoubleIndex0 = -1;
		
		mPickSinglgKind = new PickSingle(this, "常用电话分类", GlobalUtils.getInstance().getYellowPageTypeNameArray());
		// Opens at the current choice; -1 becomes 0, so the first entry is shown when nothing has
		// been chosen yet.
		mPickSinglgKind.showAtLocation(findViewById(R.id.yellowpage_create_scrollview_main), Math.max(indexKind, 0));
		mPickSinglgKind.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if(GlobalUtils.getInstance().pickDoubleIndex0 >= 0) {
					indexKind = GlobalUtils.getInstance().pickDoubleIndex0;
					etKind.setText(GlobalUtils.getInstance().getYellowPageTypeNameWithCategoryIndex(indexKind));
				}
			}});
	}
	
	private void clickivAddressTip() {
    	Intent intent = new Intent(this, WCMapLatLongSelectActivity.class);
    	intent.putExtra("currentThemeColor", getResources().getColor(R.color.theme_yellowpage_color));
    	
    	// Coordinates are passed only when meaningful, so the map opens at the saved spot;
    	// otherwise it is told there is no initial data.
    	if(Math.abs(latitude) > 0.01) {
    		intent.putExtra("hasInitialData", true);
    		intent.putExtra("latitude", latitude);
    		intent.putExtra("longitude", longitude);
    	} else {
    		intent.putExtra("hasInitialData", false);
    	}
    	
    	startActivityForResult(intent, Request_Code_Shop_Create_Map_Select_LatLong);
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText(isCreate() ? "免费发布服务电话" : "修改服务电话");
		
		LinearLayout linearLayoutSetToTop = (LinearLayout) findViewById(R.id.common_set_to_top_tip_linearlayout);
		linearLayoutSetToTop.setOnClickListener(this);
		
		TextView tvSetToTopTip = (TextView) findViewById(R.id.common_set_to_top_tip_textview_tip);
		// setFlags replaces all paint flags with the underline flag alone, which is why
		// anti-aliasing is switched back on next.
		tvSetToTopTip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvSetToTopTip.getPaint().setAntiAlias(true);
		
		etTitle = (EditText) findViewById(R.id.yellowpage_create_et_title);
		
		RelativeLayout rlKind = (RelativeLayout) findViewById(R.id.yellowpage_create_relativelayout_kind);
		rlKind.setOnClickListener(this);
		
		/**edittext*/
		etKind = (EditText)findViewById(R.id.yellowpage_create_et_kind);
		etKind.setOnClickListener(this);
		
		etDesc = (EditText) findViewById(R.id.yellowpage_create_et_desc);
		
		etAddress = (EditText)findViewById(R.id.yellowpage_create_et_address);
		ivAddressTip = (ImageView)findViewById(R.id.yellowpage_create_iv_address_tip);
		ivAddressTip.setOnClickListener(this);
		ivAddressTip.setSelected(false);
		
		etPhone = (EditText)findViewById(R.id.yellowpage_create_et_phonenum);
		
		Button btnDoCreate = (Button)findViewById(R.id.yellowpage_create_btn_do);
		btnDoCreate.setText(isCreate() ? "立  即  发  布" : "立  即  修  改");
		btnDoCreate.setOnClickListener(this);
	}
	
	private void setDataInitial() {
		if(isCreate()) {
			// In create mode the phone field is prefilled from the logged-in user's phone, and
			// left empty when nobody is logged on.
			etPhone.setText(WCUser.user().isLogon() ? WCUser.user().getItem().getPhone() : "");
		} else if(initialYellowPageItem != null) {
			etTitle.setText(initialYellowPageItem.getName());
			
			// The category id is turned into a list index so that the picker start position and
			// validation both see the existing choice.
			indexKind = WCYellowPageCategory.instance().getYellowPageCategoryIndex(initialYellowPageItem.getCategoryId());
			etKind.setText(WCYellowPageCategory.instance().getYellowPageCategoryTitleWithCategoryId(initialYellowPageItem.getCategoryId()));
			
			etDesc.setText(initialYellowPageItem.getDesc());
			
			etAddress.setText(initialYellowPageItem.getAddress());
			
			latitude = initialYellowPageItem.getLatitude();
			longitude = initialYellowPageItem.getLongitude();
			
			// Lights the address tip only if the stored item carries a real latitude.
			ivAddressTip.setSelected(Math.abs(latitude) > 0.01);
			
			etPhone.setText(initialYellowPageItem.getPhone());
		}
	}
	
	private void doCheckBeforeHttp() {
		SystemUtil.hideKeyboard(etTitle);
		
		String strTitle = etTitle.getText().toString().trim();
		String strDescription = etDesc.getText().toString().trim();
		String strAddress = etAddress.getText().toString().trim();
		String strPhone = etPhone.getText().toString().trim();
		
		// Rules are checked in order; the first one that fails shows a toast and moves focus to
		// the field concerned, and nothing is sent.
		if(strTitle.length() < 1) {
			WCApplication.showToast(this, "请填写标题");
			SystemUtil.showKeyboard(etTitle);
		} else if(strTitle.length() > 15) {
			WCApplication.showToast(this, "标题最多15个字");
			SystemUtil.showKeyboard(etTitle);
		} else if(indexKind < 0) {
			WCApplication.showToast(this, "请选择分类吧");
			clickedChooseKind();
		} else if(strDescription.length() < 1) {
			WCApplication.showToast(this, "请填写描述信息");
			SystemUtil.showKeyboard(etDesc);
		} else if(strDescription.length() > 1000) {
			WCApplication.showToast(this, "描述不能多于1000字");
			SystemUtil.showKeyboard(etDesc);
		} else if(strPhone.length() != 11) {
			WCApplication.showToast(this, "联系电话11位数字");
			SystemUtil.showKeyboard(etPhone);
		} else {
			Bundle params = new Bundle();
			// Converts the list index back to the server's category id.
			params.putInt("categoryId", WCYellowPageCategory.instance().getYellowPageCategoryId(indexKind));
			params.putString("name", strTitle);
			params.putString("description", strDescription);
			params.putString("address", strAddress);
			
			// Coordinates go out as integer microdegrees and only when meaningful: 31.2304 becomes
			// 31230400, and the cast truncates toward zero.
			if(Math.abs(latitude) > 0.01) {
				params.putInt("latitude", (int) (latitude * 1E6));
				params.putInt("longitude", (int) (longitude * 1E6));
			}
			
			params.putString("phone", strPhone);
			
			// Both branches capture the same bundle; the request is sent only if the user
			// confirms.
			if(isCreate()) {
				new AlertDialog.Builder(this)
				.setTitle("确定要发布吗？")
				.setMessage("发布之后，您还可以在‘我的发布’页面修改内容")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doHttpCreate(params);
					}
				})
				.setNegativeButton("取消", null)
				.show();
			} else {
				// Update requests also carry the id of the item being edited.
				params.putInt("yellowPageId", initialYellowPageItem.getIdd());
				
				new AlertDialog.Builder(this)
				.setTitle("确定要修改吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doHttpUpdate(params);
					}
				})
				.setNegativeButton("取消", null)
				.show();
			}
		}
	}
	
	/**
	 * Set once the binding connects; it stays null until then, which the HTTP methods check.
	 */
	private HttpConnectionService mService;
	private MConnService mConnService;
	
	private void setCurrentConnService() {
		if(mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}
	
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field lets setCurrentConnService bind again later.
			mConnService = null;
		}
	}
	
	private void doHttpCreate(Bundle params) {
		showPd(true, "请稍等...");
		
		// The binding may not have connected yet; then the progress dialog is closed, the user is
		// asked to retry and a new bind is attempted.
		if(mService != null) {
			mService.doConnServer("yellowPage/createApi", HttpConnectionUtils.Verb.POST, params, new MCreateCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast(this, "请重试");
			setCurrentConnService();
		}
	}
	
	private void doHttpUpdate(Bundle params) {
		showPd(true, "请稍等...");
		
		if(mService != null) {
			mService.doConnServer("yellowPage/updateApi", HttpConnectionUtils.Verb.POST, params, new MUpdateCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast(this, "请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Handles the create reply: state 0 is success, 1001 is a refusal whose message comes in data,
	 * and anything else or malformed JSON asks the user to retry.
	 */
	private class MCreateCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(YellowPageCreateActivity.this, jsonStrResult);
				if(jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("发布成功");
					
					// When the reply includes the created item under data.baseinfo, the user is
					// sent to its detail page after confirming, instead of the plain broadcast
					// path.
					if(!jsonObj.isNull("data")) {
						final JSONObject jsonData = jsonObj.getJSONObject("data");
						if(!jsonData.isNull("baseinfo")) {
							WCYellowPageItem receivedYellowPageItem = WCYellowPageItemParser.parseItem(jsonData.getJSONObject("baseinfo"));
							
							new AlertDialog.Builder(YellowPageCreateActivity.this)
							.setTitle("请点击右下角“分享”按钮")
							.setMessage("分享给好友吧(^_^)")
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(YellowPageCreateActivity.this, YellowPageDetailActivity.class);
									intent.putExtra("yellowPageItem", receivedYellowPageItem);
									intent.putExtra("fromFavorite", false);
									intent.putExtra("fromMyPublish", false);
									startActivity(intent);
									
									finish();
								}
							})
							.show();
							
							// Returning skips the broadcast and the immediate finish; the activity
							// closes only when the user confirms the dialog.
							return;
						}
					} 
					
					Intent intent = new Intent();
					intent.setAction("kBroadcast_CreateYellowPageSuccess");
					sendBroadcast(intent);
					
					finish();
				} else if(jsonObj != null && jsonObj.getInt("state") == 1001){
					
					// With no message in data, a generic failure toast is shown; otherwise the
					// server's text is shown in a dialog and the form stays open for edits.
					if(jsonObj.isNull("data")) {
						WCApplication.showToast("发布失败");
					} else {
						new AlertDialog.Builder(YellowPageCreateActivity.this)
						.setTitle("温馨提示")
						.setMessage(jsonObj.getString("data"))
						.setNegativeButton("确定", null)
						.show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
				
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	private class MUpdateCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(YellowPageCreateActivity.this, jsonStrResult);
				if(jsonObj != null && jsonObj.getInt("state") == 0) {
					
					WCApplication.showToast(YellowPageCreateActivity.this, "修改成功");
					
					// Reads the form again when the reply arrives, instead of reusing the sent
					// bundle, to update the in-memory item.
					String strTitle = etTitle.getText().toString().trim();
					String strDescription = etDesc.getText().toString().trim();
					String strAddress = etAddress.getText().toString().trim();
					String strPhone = etPhone.getText().toString().trim();

					initialYellowPageItem.setName(strTitle);
					initialYellowPageItem.setCategoryId(WCYellowPageCategory.instance().getYellowPageCategoryId(indexKind));
					initialYellowPageItem.setDesc(strDescription);
					initialYellowPageItem.setAddress(strAddress);
					initialYellowPageItem.setPhone(strPhone);
					// Coordinates are overwritten only when a real location is set, so a cleared
					// location keeps the item's old values.
					if(Math.abs(latitude) > 0.01) {
						initialYellowPageItem.setLatitude(latitude);
						initialYellowPageItem.setLongitude(longitude);
					}
					
					Intent data = new Intent();
					data.putExtra("updatedYellowPage", initialYellowPageItem);
					// Returns the edited item to a caller that started this for a result, and also
					// broadcasts it to other listeners.
					setResult(Activity.RESULT_OK, data);
					
					Intent intent = new Intent();
					intent.setAction("kBroadcast_UpdateYellowPageSuccess");
					intent.putExtra("updatedYellowPage", initialYellowPageItem);
					sendBroadcast(intent);
					
					finish();
				} else {
					WCApplication.showToast(YellowPageCreateActivity.this, "请重试");
				}
				
			} catch (JSONException e) {
				WCApplication.showToast(YellowPageCreateActivity.this, "请重试");
			}
		}
	}
	
	private void showPd(boolean isShow, String str) {
		// Any existing dialog is dismissed first, so at most one is ever showing and calling with
		// false just hides it.
		if(pd != null) {
			pd.dismiss();
			pd = null;
		}
		
		if(isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, str);
			// Not cancelable, so the user waits for the callback, which is what closes the dialog.
			pd.setCancelable(false);
			pd.show();
		}
	}
	
}

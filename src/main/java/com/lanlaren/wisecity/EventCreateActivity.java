/*
 * Lets the user fill in and submit a form that either creates a new event or updates an existing
 * one, chosen by whether an event item arrived in the launching intent. A club item in the same
 * extras ties a new event to that club and shows a banner naming it. The submit button runs local
 * validation, asks for confirmation, then posts the fields through a bound HTTP service whose
 * reply is handled by one of two callback classes. The service is bound on the first resume and
 * unbound on destroy, so a submit before the binding connects only shows a retry toast and starts
 * another bind.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCEventItem;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.view.ClubPickYMDHMDateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCreateActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Event being edited; null means the screen is in create mode, and every create/edit branch is
	 * decided from this field.
	 */
	private WCEventItem _originEventItem;
	/**
	 * Club the new event belongs to; when set, its id is sent as "cid" and its title appears in
	 * the top tip.
	 */
	private WCClubItem _originClubItem;

	/**
	 * Set only by MConnService once the binding connects and cleared on disconnect, so request
	 * methods must check it for null.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null marks a bind in progress or done; it guards against binding twice and tells
	 * onDestroy whether to unbind.
	 */
	private MConnService mConnService;

	private TextView tvTopTip;
	private EditText etEventTitle, etEventLimitCount, etEventStartTime,
			etEventLocation, etEventDesc;
	private Button btnDoCreate;
	private ProgressDialog pd;
	/**
	 * Raw start time taken from the picker; the text field only shows a formatted copy, and
	 * validation checks this value, not the field.
	 */
	private String eventStartTimeString;
	private ClubPickYMDHMDateTime mPickYMDHMDateTime;
	/**
	 * Set true at the end of onCreate and cleared by the first onResume, so the service is bound
	 * once per activity instance rather than on every resume.
	 */
	private boolean isInitial = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_event_create);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		// Both extras are optional: none gives a plain create, "clubItem" alone a club create, and
		// "eventItem" an edit.
		Intent _intent = getIntent();
		if (_intent != null) {
			Bundle bundle = _intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("clubItem"))
					_originClubItem = (WCClubItem) bundle
							.getSerializable("clubItem");
				if (bundle.containsKey("eventItem"))
					_originEventItem = (WCEventItem) bundle
							.getSerializable("eventItem");
			}
		}

		getAllWidgets();
		isInitial = true;
	}

	/**
	 * Returns at once if a connection object already exists; otherwise mService stays null until
	 * onServiceConnected fires asynchronously.
	 */
	private void setCurrentConnService() {

		if (mConnService != null)
			return;
		Intent connIntent = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(connIntent, mConnService, Context.BIND_AUTO_CREATE);
	}


	/**
	 * Checks fields in a fixed order and stops at the first failure, showing a toast and focusing
	 * the offending field, or reopening the time picker for a missing start time.
	 */
	private void doCheckBeforeHttp() {

		SystemUtil.hideKeyboard(etEventTitle);
		String strTitle, strLocation, strDescription;
		int limitCount = 0;
		strTitle = etEventTitle.getText().toString().trim();
		strLocation = etEventLocation.getText().toString().trim();
		strDescription = etEventDesc.getText().toString().trim();
		// An empty limit field leaves limitCount at 0, which the range check below rejects with
		// the minimum message.
		if (Constants.CHECK_VALID_STRING(etEventLimitCount.getText().toString()
				.trim()))
			limitCount = Integer.parseInt(etEventLimitCount.getText()
					.toString().trim());

		// Lengths are counted after trim, so "   " fails as empty and a title of 31 characters is
		// rejected while 30 passes.
		if (strTitle.length() < 1) {
			WCApplication.showToast(EventCreateActivity.this, "请填写活动主题");
			SystemUtil.showKeyboard(etEventTitle);
			return;
		} else if (strTitle.length() > 30) {
			WCApplication.showToast(EventCreateActivity.this, "活动主题最多30个字");
			SystemUtil.showKeyboard(etEventTitle);
			return;
		}

		if (eventStartTimeString == null || eventStartTimeString.length() <= 0) {
			WCApplication.showToast(EventCreateActivity.this, "请设置活动开始时间");
			clickedChooseStartTime();
			return;
		}

		if (strLocation.length() < 1) {
			WCApplication.showToast(EventCreateActivity.this, "请填写活动区域");
			SystemUtil.showKeyboard(etEventLocation);
			return;
		} else if (strLocation.length() > 20) {
			WCApplication.showToast(EventCreateActivity.this, "活动区域最多20个字");
			SystemUtil.showKeyboard(etEventLocation);
			return;
		}

		if (strDescription.length() < 1) {
			WCApplication.showToast(EventCreateActivity.this, "请填写活动介绍");
			SystemUtil.showKeyboard(etEventDesc);
			return;
		} else if (strDescription.length() > 3000) {
			WCApplication.showToast(EventCreateActivity.this, "介绍内容不超过3000字");
			SystemUtil.showKeyboard(etEventDesc);
			return;
		}

		// Allowed range is 1 to 200 inclusive: "0" or empty is rejected as below the minimum,
		// "200" passes, "201" is rejected.
		if (limitCount < 1) {
			WCApplication
					.showToast(EventCreateActivity.this, "最大参与人数:" + "最小为" + 1);
			SystemUtil.showKeyboard(etEventLimitCount);
			return;
		} else if (limitCount > 200) {
			WCApplication.showToast(EventCreateActivity.this, "最大参与人数:"
					+ "最大为" + 200);
			SystemUtil.showKeyboard(etEventLimitCount);
			return;
		}

		// 发起请求
		Bundle params = new Bundle();
		params.putString("title", strTitle);
		params.putString("startTime", eventStartTimeString);
		params.putString("address", strLocation);
		params.putString("description", strDescription);
		params.putInt("limitCount", limitCount);
		// "cid" is added only for a club create; an edit sends "id" instead, added in the else
		// branch below.
		if (isCreateInClub())
			params.putInt("cid", _originClubItem.getIdd());
		// No request is sent until the user confirms in the dialog; dismissing it with cancel
		// keeps the form as it is.
		if (isCreateModule())
			new AlertDialog.Builder(EventCreateActivity.this)
					.setTitle("确定要发起活动吗？")
					.setMessage("温馨提示：发起成功后不能删除，只能取消活动")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									doHttpCreate(params);
								}
							}).setNegativeButton("取消", null).show();
		else {
			params.putInt("id", _originEventItem.getIdd());
			new AlertDialog.Builder(EventCreateActivity.this)
					.setTitle("确定要修改吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									doHttpUpdate(params);
								}
							}).setNegativeButton("取消", null).show();

		}
	}

	/**
	 * The progress dialog is dismissed by the callback. With no bound service this call asks
	 * for a retry and starts a bind.
	 */
	private void doHttpCreate(Bundle params) {
		if (mService != null) {
			showPd(true, "请稍等...");
			mService.doConnServer("event/createApi", HttpConnectionUtils.Verb.POST,
					params, new MCreateCallBack());
		} else {
			WCApplication.showToast(EventCreateActivity.this, "请重试");
			setCurrentConnService();
		}
	}

	/**
	 * Same flow as doHttpCreate against the update endpoint, with MUpdateCallBack handling the
	 * reply.
	 */
	private void doHttpUpdate(Bundle params) {
		if (mService != null) {
			showPd(true, "请稍等...");
			mService.doConnServer("event/updateApi", HttpConnectionUtils.Verb.POST,
					params, new MUpdateCallBack());
		} else {
			WCApplication.showToast(EventCreateActivity.this, "请重试");
			setCurrentConnService();
		}
	}

	/**
	 * Labels on the title bar and button depend on isCreateModule, so the intent extras must
	 * already be read before this runs.
	 */
	private void getAllWidgets() {
		ImageButton btnBack = ((ImageButton) findViewById(R.id.nav_title_imagebtn_back));
		btnBack.setOnClickListener(this);
		TextView tvTitle = ((TextView) findViewById(R.id.nav_title_title_text));
		tvTitle.setText(isCreateModule() ? "发起活动" : "活动修改");
		tvTopTip = ((TextView) findViewById(R.id.event_create_tv_top_tip));
		tvTopTip.setVisibility(View.GONE);
		etEventTitle = ((EditText) findViewById(R.id.event_create_et_event_title));
		etEventStartTime = ((EditText) findViewById(R.id.event_create_et_event_starttime));
		etEventStartTime.setOnClickListener(this);
		etEventLocation = ((EditText) findViewById(R.id.event_create_et_event_location));
		etEventDesc = ((EditText) findViewById(R.id.event_create_et_event_desc));
		etEventLimitCount = ((EditText) findViewById(R.id.event_create_et_event_limit_count));
		btnDoCreate = ((Button) findViewById(R.id.event_create_btn_do));
		btnDoCreate.setText(isCreateModule() ? "立 即 发 起" : "立 即 修 改");
		btnDoCreate.setOnClickListener(this);
		// Called last because it writes into the fields found above.
		setDataInitial();
	}

	private void setDataInitial() {

		if (isCreateInClub()) {
			tvTopTip.setVisibility(View.VISIBLE);
			tvTopTip.setText("活动将发布在俱乐部：" + _originClubItem.getTitle());
		} else
			tvTopTip.setVisibility(View.GONE);

		// Prefills title, address, start time text and description from the edited event.
		if (_originEventItem != null) {
			etEventTitle.setText(_originEventItem.getTitle());
			etEventLocation.setText(_originEventItem.getAddress());
			etEventStartTime.setText(_originEventItem.getStartTime());
			etEventDesc.setText(_originEventItem.getDesc());
		}
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped before dispatch, which also keeps a double tap from
		// stacking two confirmation dialogs.
		if (FastClickUtil.isFastDoubleClick())
			return;

		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back: {
			finishBeforeBack();
			break;
		}
		case R.id.event_create_btn_do: {
			doCheckBeforeHttp();
			break;
		}
		case R.id.event_create_et_event_starttime: {
			clickedChooseStartTime();
			break;
		}
		default:
			break;
		}
	}

	private boolean isCreateModule() {
		return _originEventItem == null;
	}

	private boolean isCreateInClub() {
		return _originClubItem != null;
	}

	/**
	 * Creates a new picker on each call, passing the current value so the picker can start from
	 * it.
	 */
	private void clickedChooseStartTime() {

		SystemUtil.hideKeyboard(etEventTitle);
		mPickYMDHMDateTime = new ClubPickYMDHMDateTime(
				EventCreateActivity.this, "活动开始时间(7天以内)");
		mPickYMDHMDateTime.showAtLocation(
				findViewById(R.id.event_create_scrollview_main),
				eventStartTimeString);
		// The picker hands its result back through the shared strDateTimeTmpForChoose slot; a null
		// slot on dismiss means nothing was picked and the old time stays.
		mPickYMDHMDateTime.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (GlobalUtils.getInstance().strDateTimeTmpForChoose != null) {
					eventStartTimeString = GlobalUtils.getInstance().strDateTimeTmpForChoose;
					etEventStartTime.setText("活动开始时间: "
							+ DateUtil
									.clubEventStartTimeShownString(eventStartTimeString));
					// Clearing the shared slot keeps a later dismissal from picking up this same
					// value again.
					GlobalUtils.getInstance().strDateTimeTmpForChoose = null;
				}
			}
		});
	}

	/**
	 * Bridges the bind callbacks to mService: the binder is cast to the service's MBinder type to
	 * fetch the service instance.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder) service;
			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume after onCreate binds; later resumes leave the existing connection
		// in place.
		if (isInitial)
			setCurrentConnService();
		isInitial = false;
	}

	@Override
	protected void onDestroy() {
		// Unbinds only if a bind was started, and nulls the field so the guard in
		// setCurrentConnService stays consistent.
		if (mConnService != null) {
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
		finishBeforeBack();
	}

	/**
	 * Back button and system back both end here, so leaving always needs a confirmation because
	 * unsaved input is discarded.
	 */
	private void finishBeforeBack() {
		new AlertDialog.Builder(EventCreateActivity.this)
				.setTitle("真的要退出吗？")
				.setMessage("您在本页填写的内容将不会被保存哦")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Handles the create reply: state 0 is success, state 1001 shows the server's "data" text in a
	 * dialog when present, and any other state or a JSON error shows a retry toast.
	 */
	private class MCreateCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// The progress dialog is closed first so it goes away on every outcome, including
			// parse failures.
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						EventCreateActivity.this, jsonStrResult);
				if (jsonObj != null
						&& jsonObj.getInt("state") == 0) {

					WCApplication.showToast(EventCreateActivity.this, "发起成功");
					Intent intent = new Intent();
					// -1 is Activity.RESULT_OK, telling the caller the event list changed before
					// this screen closes.
					setResult(-1, intent);
					finish();
				} else if (jsonObj != null
						&& jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data"))
						WCApplication.showToast("请重试");
					else
						new AlertDialog.Builder(EventCreateActivity.this)
								.setTitle("温馨提示")
								.setMessage(jsonObj.getString("data"))
								.setNegativeButton("确定", null).show();
				} else
					WCApplication.showToast("请重试");
			} catch (JSONException e) {
				WCApplication.showToast(EventCreateActivity.this, "请重试");
			}
		}
	}

	/**
	 * Only state 0 counts as success for an update; every other state, null result or JSON error
	 * shows the retry toast.
	 */
	private class MUpdateCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						EventCreateActivity.this, jsonStrResult);
				if (jsonObj != null
						&& jsonObj.getInt("state") == 0) {

					WCApplication.showToast(EventCreateActivity.this, "修改成功");
					Intent intent = new Intent();
					setResult(-1, intent);
					finish();
				} else
					WCApplication.showToast(EventCreateActivity.this, "请重试");
			} catch (JSONException e) {
				WCApplication.showToast(EventCreateActivity.this, "请重试");
			}
		}
	}

	/**
	 * Always dismisses any open dialog before deciding whether to show a new one, so at most one
	 * progress dialog exists and showPd(false, null) just closes it.
	 */
	private void showPd(boolean isShow, String message) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(
					EventCreateActivity.this, message);
			// Non-cancelable so the user cannot leave the wait state before the callback dismisses
			// it.
			pd.setCancelable(false);
			pd.show();
		}
	}

}

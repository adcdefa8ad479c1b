/*
 * Shows a paged pull-to-refresh list of member applications for the club or event named by the
 * intent extras, and lets the user approve, reject, or reject and blacklist each item whose status
 * is 1. onCreate builds mIndex and the widgets, then either reuses fresh data or forces a refresh.
 * The refresh listeners call loadDataFromNet, which posts through the bound HttpConnectionService,
 * and MCallBack parses the reply into mIndex, notifies the adapter and updates the empty-list tip
 * and the pull mode. Approve and reject post to the same handling endpoint behind a modal progress
 * dialog and force a refresh on success; every request path sends nothing while mService is null
 * and starts binding instead.
 */
package com.lanlaren.wisecity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ClubEventWaitingForPassMemberAdapter;
import com.lanlaren.wisecity.model.item.WCClubEventAddMemberItem;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.parser.WCClubEventAddMemberIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.view.ActionSheet;
import com.lanlaren.wisecity.view.ActionSheet.ActionSheetListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待处理的会员列表
 */
public class ClubEventWaitingForPassMemberActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Log tag, used by finish when the screen was opened from a notification.
	 */
	public final String TAG = "ClubEventWaitingForPassMemberActivity";

	private PullToRefreshListView mPullRefreshListView;
	private ClubEventWaitingForPassMemberAdapter mAdapter;

	private TextView tvNoDataTip;
	private FrameLayout frameLayoutNoDataTip;
	
	/**
	 * Set only in onServiceConnected; each request method checks it for null before sending.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null once a bind has been requested; onDestroy unbinds it, and onServiceDisconnected
	 * clears it so setCurrentConnService can bind again, while mService keeps its old value.
	 */
	private MConnService mConnService;
	/**
	 * Shared by approve and reject: each new request dismisses the previous dialog before making
	 * its own, and the response callbacks dismiss it.
	 */
	private ProgressDialog pd;
	
	/**
	 * Holds the list items, the paging cursor, the request parameters and the network-success
	 * flag; the adapter is built over its item list, so parsing into it plus notifyDataSetChanged
	 * updates the screen.
	 */
	private WCClubEventAddMemberIndex mIndex;

	/**
	 * True only from onCreate to the first onResume, so onResume binds the service once per
	 * creation.
	 */
	private boolean isInitial = false;
	/**
	 * Read from the extras in onCreate; decides whether finish returns to MainTabActivity.
	 */
	private boolean fromNotificationClicked = false;

	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mConnService = null;
		}
	}

	/**
	 * Returns early while a connection object exists, so repeated calls during a pending bind do
	 * not request a second binding.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}
	
	/**
	 * Treats only a reply whose "state" is 0 as success; a failed validation, a missing or
	 * non-zero state, or a JSON error all show the retry toast, and success forces a refresh so
	 * the handled item's status is reloaded.
	 */
	private class MHandleAddMemberCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null)
				pd.dismiss();
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubEventWaitingForPassMemberActivity.this, jsonStrResult);
				if (jsonObj == null || jsonObj.isNull("state") || jsonObj.getInt("state") != 0) {
					WCApplication.showToast("请重试");
				} else {
					WCApplication.showToast("已同意");
					mPullRefreshListView.forceRefreshing();
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	/**
	 * Sends the approve request for one application id; the dialog is not cancelable, so the user
	 * waits until the callback dismisses it.
	 */
	private void doHandleAddMember(int id) {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "处理中...");
		pd.setCancelable(false);
		pd.show();
		Bundle paramsUpload = new Bundle();
		// Per the code comment on MRejectCallBack, t = 1 means approve.
		paramsUpload.putInt("t", 1);
		paramsUpload.putInt("camid", id);

		if (mService != null) {
			mService.doConnServer("club/handleAddMemberApi",
					HttpConnectionUtils.Verb.POST, paramsUpload,
					new MHandleAddMemberCallBack());
		} else {
			// When the service is not bound yet, no request is sent: the dialog is closed with a
			// retry hint and binding starts.
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	// 1同意 2拒绝 3拒绝并拉入黑名单
	private class MRejectCallBack extends HttpAcceptCallBack {
		/**
		 * Same result handling as the approve callback, with a different success toast.
		 */
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null)
				pd.dismiss();
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubEventWaitingForPassMemberActivity.this, jsonStrResult);
				if (jsonObj == null || jsonObj.isNull("state") || jsonObj.getInt("state") != 0) {
					WCApplication.showToast("请重试");
				} else {
					WCApplication.showToast("已拒绝");
					mPullRefreshListView.forceRefreshing();
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	/**
	 * Called with type 2 (reject) or 3 (reject and blacklist) and a reason already checked by the
	 * dialog to be 1 to 30 characters.
	 */
	private void doHttpReject(int id, int type, String rmsg) {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "处理中...");
		pd.setCancelable(false);
		pd.show();
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("t", type);
		paramsUpload.putInt("camid", id);
		// The reason passes through Constants.VALID_STRING before it is added to the request.
		paramsUpload.putString("rmsg", Constants.VALID_STRING(rmsg));

		if (mService != null) {
			mService.doConnServer("club/handleAddMemberApi",
					HttpConnectionUtils.Verb.POST, paramsUpload,
					new MRejectCallBack());
		} else {
			// As in the approve path, no request is sent; the dialog closes and binding starts.
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Shows the empty-list tip only when the list has no items; its text depends on whether the
	 * last load reached the server successfully.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText(getResources().getString(
						R.string.listview_no_data_tip_text));
			} else {
				tvNoDataTip.setText(getResources().getString(
						R.string.network_error_no_data_tip_text));
			}
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets paging so loadDataFromNet asks for the first page.
	 */
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	/**
	 * Keeps the cursor so the next page follows the items already loaded.
	 */
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		// A pull-down sends fromId 0; a pull-up sends mIndex.getFromId().
		paramsUpload.putInt("fromId",(mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId()));
		paramsUpload.putInt("t", mIndex.type);
		paramsUpload.putInt("id", mIndex.objectId);
		paramsUpload.putInt("coe", mIndex.clubOrEvent);		

		if (mService != null) {
			mService.doConnServer("club/indexAddMemberApi",
					HttpConnectionUtils.Verb.POST, paramsUpload,
					new MCallBack());
		} else {
			// No request is sent here, so the refresh started by the caller is not completed by a
			// callback.
			setCurrentConnService();
		}
	}

	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result counts as a network failure: the tip switches to the network-error
			// text and the spinner stops, while the pull mode is left unchanged.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubEventWaitingForPassMemberActivity.this, jsonStrResult);
				// Returning here still runs the finally block, so an invalid or non-zero reply
				// keeps the previous success flag but still updates the tip and ends the refresh.
				if (jsonObj == null || jsonObj.isNull("state") || jsonObj.getInt("state") != 0 || jsonObj.isNull("data")) {
					return;
				} else {
					mIndex.isFromNetSuccess = true;
					mIndex.parseList(jsonObj.getJSONObject("data"));
					mAdapter.notifyDataSetChanged();

					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				}
			} catch (JSONException e) {
				// A parse failure marks the load as failed, so an empty list shows the
				// network-error tip.
				mIndex.isFromNetSuccess = false;
				return;
			} finally {
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// Pull-up is enabled only while the index reports more pages; otherwise only
				// pull-down refresh is allowed.
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
			}
		}
	}

	private void getAllWidgets() {
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("申请审核");
		
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.clubevent_myapply_formember_pulltorefresh_listview);
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								DateUtil.getDateStr(mIndex.getLastUpdateDate()));

						doHttpPullDownToRefresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(
										DateUtil.getDateStr(mIndex.getLastUpdateDate()));
						doHttpPullUpToGetMore();
					}
				});

		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Click positions are one greater than item indexes; the bounds check drops clicks
				// that map outside the item list, such as position 0, which maps to -1.
				int index = position - 1;
				if (mIndex.getItems() != null && index >= 0 && index < mIndex.getItems().size()) {
					final WCClubEventAddMemberItem itemItem = mIndex.getItems().get(index);
					final WCUserItem userItem = itemItem.getUser();
					// Only items with status 1 get the action sheet; any other status opens the
					// applicant's home page directly.
					if (itemItem.getStatus() != 1) {
						Intent intent = new Intent(
								ClubEventWaitingForPassMemberActivity.this,
								MyHomePageActivity.class);
						intent.putExtra("userId", userItem.getIdd());
						intent.putExtra("username", userItem.getUsername());
						startActivity(intent);
					} else {
						// Applies the action-sheet style to the activity before the sheet is
						// built.
						setTheme(R.style.ActionSheetStyleIOS7);
						ActionSheet
								.createBuilder(
										ClubEventWaitingForPassMemberActivity.this,
										getSupportFragmentManager())
								.setCancelButtonTitle("取消")
								.setOtherButtonTitles(
										"个人主页",
										"同意",
										"拒绝",
										"拒绝并拉入黑名单")
								.setCancelableOnTouchOutside(true)
								.setListener(new ActionSheetListener() {
									@Override
									public void onOtherButtonClick(
											ActionSheet actionSheet, int index) {
										// Indexes follow the order of the other-button titles: 0
										// is the home page, 1 approve, 2 reject, 3 reject and
										// blacklist; the cancel button does not reach this switch.
										switch (index) {
										case 0:   // 个人主页
											Intent intent = new Intent(
													ClubEventWaitingForPassMemberActivity.this,
													MyHomePageActivity.class);
											intent.putExtra("userId", userItem.getIdd());
											intent.putExtra("username", userItem.getUsername());
											startActivity(intent);
										
											break;
										case 1:   // 同意
											doHandleAddMember(itemItem.getIdd());
											break;
										case 2:{// 拒绝				
											final EditText etAddShopMember = new EditText(
													ClubEventWaitingForPassMemberActivity.this);
											etAddShopMember
													.setInputType(InputType.TYPE_CLASS_TEXT);
											etAddShopMember
													.setHint("请填写拒绝理由");
											new AlertDialog.Builder(
													ClubEventWaitingForPassMemberActivity.this)
													.setTitle("确定拒绝吗？")
													.setMessage("请填写拒绝理由")
													.setView(etAddShopMember)
													.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// The reason is trimmed and must be 1 to 30
																	// characters; for example, 31 characters only shows
																	// a toast. The dialog closes either way, so the user
																	// has to reopen it.
																	String inputKey = etAddShopMember.getText().toString().trim();
																	if (inputKey != null && inputKey.length() > 0) {
																		if (inputKey.length() > 30) {
																			WCApplication.showToast("拒绝理由最多30个字");
																		} else {
																			// Type 2 rejects without blacklisting.
																			doHttpReject(itemItem.getIdd(), 2, inputKey);
																		}
																	} else {
																		WCApplication.showToast("请填写拒绝理由");
																	}
																}
															}).setNegativeButton("取消", null)
													.show();
										} break;
										case 3: {// 拒绝并拉入黑名单
											final EditText etAddShopMember = new EditText(
													ClubEventWaitingForPassMemberActivity.this);
											etAddShopMember
													.setInputType(InputType.TYPE_CLASS_TEXT);
											etAddShopMember
													.setHint("请填写拒绝理由");
											new AlertDialog.Builder(
													ClubEventWaitingForPassMemberActivity.this)
													.setTitle("确定拒绝该用户并拉入黑名单吗？")
													.setMessage("请填写拒绝理由")
													.setView(etAddShopMember)
													.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// Same validation as plain reject.
																	String inputKey = etAddShopMember.getText().toString().trim();
																	if (inputKey != null && inputKey.length() > 0) {
																		if (inputKey.length() > 30) {
																			WCApplication.showToast("拒绝理由最多30个字");
																		} else {
																			// Type 3 rejects and blacklists.
																			doHttpReject(itemItem.getIdd(), 3, inputKey);
																		}
																	} else {
																		WCApplication.showToast("请填写拒绝理由");
																	}
																}
															}).setNegativeButton("取消", null)
													.show();
										} break;
										default:
											break;
										}
									}

									@Override
									public void onDismiss(
											ActionSheet actionSheet,
											boolean isCancel) {
									}
								}).show();
					}
				}
			}

		});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Scrolling to the end loads the next page only when more pages exist, in
						// addition to the pull-up gesture.
						if (mIndex.hasMoreData()) {
							doHttpPullUpToGetMore();
						}
					}
				});

		// The adapter and context menu go on the inner ListView that the pull-to-refresh view
		// wraps.
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		mAdapter = new ClubEventWaitingForPassMemberAdapter(this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Ignores rapid repeated taps so the back and refresh buttons do not fire twice.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {

		case R.id.nav_title_imagebtn_back:
			finish();
			break;
			
		case R.id.nav_title_btn_right:
			// The title's right button reloads the first page through the same listener as a
			// pull-down.
			mPullRefreshListView.forceRefreshing();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature is requested before setContentView, and its layout is set after
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_clubevent_myapply_formember);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Intent intent = getIntent();
		int clubOrEvent = 0, objectId = 0;
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
				clubOrEvent = bundle.getInt("clubOrEvent");
				objectId = bundle.getInt("objectId");
			}
		}
		// Built before getAllWidgets because the listeners and the adapter read mIndex.
		mIndex = new WCClubEventAddMemberIndex(1, clubOrEvent, objectId);
		getAllWidgets();
		isInitial = true;
		
		// If the index already holds items updated less than 60 * 1000 ms ago, only the label and
		// the pull mode are set; for example, data updated 30 s ago is shown without a network
		// call, and older or empty data forces a refresh.
		if (mIndex.getLastUpdateDate() != null && mIndex.getItems().size() > 0
				&& System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 60 * 1000) {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH
					: Mode.PULL_FROM_START);
		} else {
			mPullRefreshListView.forceRefreshing();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding happens here rather than in onCreate; later resumes skip it because isInitial is
		// cleared.
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unbinds only if a bind was requested and not cleared by a disconnect.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Routes back presses through finish so the notification case is handled.
		finish();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void finish() {
		// When the screen was opened from a notification, MainTabActivity is started with
		// FLAG_ACTIVITY_CLEAR_TOP before this activity closes, so the user lands in the main tabs
		// rather than leaving the app.
		if (fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}
}

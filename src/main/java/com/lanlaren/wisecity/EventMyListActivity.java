/*
 * Shows a pull-to-refresh list of events that one user created (createOrJoinType 1) or joined (any
 * other value), paged from the server. onCreate reads the user id and list type from the intent
 * extras, builds the WCMyCreateOrJoinEventsIndex that holds the items and paging state, and wires
 * the widgets. Refresh gestures go through loadDataFromNet to the bound HttpConnectionService.
 * MCallBack parses each reply into the index, then updates the adapter, the empty-list tip, the
 * right title button and the allowed pull modes. The service is bound lazily and unbound in
 * onDestroy.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ClubHomeAdapter;
import com.lanlaren.wisecity.model.item.WCEventItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCMyCreateOrJoinEventsIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionService.MBinder;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMyListActivity extends Activity implements OnClickListener {
	
	/**
	 * Request code whose RESULT_OK reply triggers a forced refresh in onActivityResult.
	 */
	private static final int Request_Code_Club_Create = 1000;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private PullToRefreshListView mPullRefreshListView;
	private ClubHomeAdapter mAdapter;
	private Button btnRight;
	
	/**
	 * True only from onCreate until the first onResume, so that onResume binds the service once
	 * per creation.
	 */
	private boolean isInitial = false;
	private WCMyCreateOrJoinEventsIndex mIndex;
	
	/**
	 * Shows the tip frame only when the index has no items. After a successful fetch the text
	 * depends on the list type and on whether the listed user is the logged-in one. After a failed
	 * fetch it shows the network error string.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				String tipStr = null;
				if (mIndex.createOrJoinType == 1) {
					if (WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId)) {
						tipStr = "点击右上角按钮,即可发起活动";
					} else {
						tipStr = "尚未发起活动";
					}
				} else {
					tipStr = "尚未参与活动";
				}
				
				tvNoDataTip.setText(tipStr);
			} else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	private HttpConnectionService mService;
	/**
	 * Stores the service from the binder so loadDataFromNet can send requests through it.
	 */
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MBinder mBinder = (MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only mService is cleared here, so onDestroy still unbinds the registered connection.
			mService = null;
		}
	}
	
	private MConnService mConnService;
	/**
	 * Safe to call repeatedly: once a connection object exists, it neither binds again nor creates
	 * a second connection.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) return;
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Service.BIND_AUTO_CREATE);
	}
	
	/**
	 * Pull-down restarts paging, so loadDataFromNet sends fromId 0.
	 */
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		
		loadDataFromNet();
	}
	
	/**
	 * Pull-up keeps the current paging position, so loadDataFromNet sends the index's fromId.
	 */
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		
		loadDataFromNet();
	}
	
	
	/**
	 * Handles a server reply on the index and widgets. A null result counts as a network failure.
	 */
	class MCallBack extends HttpAcceptCallBack {
		
		@Override
		public void onAcceptData(String jsonStrResult) {
			// This path only marks the failure and ends the refresh animation; the pull mode stays
			// as it was.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			} else {
				JSONObject jsonObj;
				try {
					// If validation yields null, or state is missing or non-zero, nothing is
					// parsed, but the finally block still updates the tip and the refresh state.
					jsonObj = JSONUtils.isValidate(EventMyListActivity.this, jsonStrResult);
					if (jsonObj != null) {
						if (!jsonObj.isNull("state")) {
							if (jsonObj.getInt("state") ==0) {
								if (!jsonObj.isNull("data")) {
									mIndex.isFromNetSuccess = true;
									mIndex.parseList(jsonObj.getJSONObject("data"));
									mAdapter.notifyDataSetChanged();
									mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
									// The right button appears only on the logged-in user's own
									// created-events list when it is empty. In every other parsed
									// case it is hidden.
									if (mIndex.createOrJoinType == 1 && WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId) && mIndex.getItems().size() <= 0) {
										btnRight.setVisibility(View.VISIBLE);
									} else {
										btnRight.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					// A malformed body is treated like a network failure, so refreshNoDataTip
					// shows the error text if the list is empty.
					mIndex.isFromNetSuccess = false;
				} finally {
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					// Pull-up is allowed only while the index reports more pages; otherwise only
					// pull-down is left.
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
					
				}
			}
		}
	}
	
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
        
        paramsUpload.putInt("id", mIndex.userId);
        // Example: a pull-down sends fromId 0 even if three pages are loaded, while a pull-up
        // sends getFromId().
        paramsUpload.putInt("fromId", (mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId()));
        
        // With no bound service, this call only starts binding and sends no request.
        if (mService != null) {
        	// The endpoint follows the list type: type 1 uses the created-events path and every
        	// other type uses the joined-events path.
        	mService.doConnServer(mIndex.createOrJoinType == 1 ? "event/indexMyApi" : "event/indexMyJoinApi", 
        			HttpConnectionUtils.Verb.POST, 
        			paramsUpload, new MCallBack());
        } else {
        	setCurrentConnService();
        }
	}
	
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		// The title picks a first-person or third-person wording depending on whether userId is
		// the logged-in user.
		if (mIndex.createOrJoinType == 1) {
			tvTitle.setText((WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId) ? "我发起的活动" : "TA发起的活动"));
		} else {
			tvTitle.setText((WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId) ? "我参与的活动" : "TA参与的活动"));
		}
		
		btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setText("发起活动");
		// Hidden until MCallBack decides from the parsed data whether to show it.
		btnRight.setVisibility(View.GONE);
		btnRight.setOnClickListener(this);
		
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.club_my_list_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullDownToRefresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullUpToGetMore();
			}
		});
		
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the pull-to-refresh header
				int index = position - 1;
				if (mIndex.getItems() != null) {
					// Guards against taps on the header or a footer, whose positions map outside
					// the item list.
					if (index >= 0 && index < mIndex.getItems().size()) {
						WCEventItem item = mIndex.getItems().get(index);
						Intent intent = new Intent(EventMyListActivity.this, EventDetailActivity.class);
						intent.putExtra("eventId", item.getIdd());
						startActivity(intent);
					}
				}
			}
			
		});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Auto-loads the next page when the last row scrolls into view, but only while
				// more pages exist.
				if (mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();
				}
			}
		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// The adapter shares the index's item list, so parseList followed by notifyDataSetChanged
		// is enough to redraw.
		mAdapter = new ClubHomeAdapter(this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that FastClickUtil judges too close together are ignored.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_club_my_list);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		// Defaults of user id 0 and type 1 apply when the intent has no extras.
		int outId = 0;
		int createOrJoinType = 1;
		
		Bundle tmpBundle = this.getIntent().getExtras();
		if (tmpBundle != null) {
			outId = tmpBundle.getInt("userId");
			createOrJoinType = tmpBundle.getInt("createOrJoinType");
		}
		
		mIndex = new WCMyCreateOrJoinEventsIndex(outId, createOrJoinType);
		
		getAllWidgets();
		
		isInitial = true;
		
		// Refreshes when there is no update time, no items, or the data is 30 minutes old or more
		// (30 * 60 * 1000 = 1,800,000 ms). Example: 5 items updated 10 minutes ago skip the fetch
		// and only restore the label and pull mode.
		if (mIndex.getLastUpdateDate() == null || !(mIndex.getItems().size() > 0) || !(System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 30 * 60 * 1000)) {
			mPullRefreshListView.forceRefreshing();
		} else {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page-tracking start, paired with the end call in onPause.
		GlobalUtils.onResumeAndPageStart(this,"我的俱乐部列表");
		if (isInitial) {
			setCurrentConnService();
		}
		
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this,"我的俱乐部列表");
	}

	@Override
	protected void onDestroy() {
		// Unbinds only if bind was called, and clears the field so a second call does nothing.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, and among them only the create request code.
        if (resultCode == RESULT_OK) {
        	switch (requestCode) {
			case Request_Code_Club_Create:
				mPullRefreshListView.forceRefreshing();
				break;
			}
        }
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
		super.finish();
	}

}

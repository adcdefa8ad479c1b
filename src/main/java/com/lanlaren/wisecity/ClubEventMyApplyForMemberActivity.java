/*
 * Lists the join requests the user has sent to clubs and events. The list is fetched page by page
 * from the HTTP service and shown in a pull-to-refresh list. onCreate builds the shared index that
 * holds the items and paging state, wires the widgets, then either shows recent data or forces a
 * refresh, and onResume binds the HTTP service the first time. Pulls and reaching the last row
 * call loadDataFromNet, which posts to the server only once the service is bound. MCallBack parses
 * the reply into the index, then refreshes the adapter, the empty-list tip and the list's pull
 * mode.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ClubEventMyApplyForMemberAdapter;
import com.lanlaren.wisecity.model.item.WCClubEventAddMemberItem;
import com.lanlaren.wisecity.model.parser.WCClubEventAddMemberIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class: ClubEventMyApplyForMemberActivity 功能:我发出的加入申请
 */
public class ClubEventMyApplyForMemberActivity extends Activity implements View.OnClickListener {

	public final String TAG = ClubEventMyApplyForMemberActivity.class.getSimpleName();
	
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private PullToRefreshListView mPullRefreshListView;
	private ClubEventMyApplyForMemberAdapter mAdapter;
	/**
	 * Shared by the adapter, the listeners and the callback; its item list is handed to the
	 * adapter once, so parsed results appear after notifyDataSetChanged.
	 */
	private WCClubEventAddMemberIndex mIndex;
	
	/**
	 * True only between onCreate and the first onResume, so this path binds the service at most
	 * once per creation.
	 */
	private boolean isInitial=false;
	private MConnService mConnService;
	/**
	 * Stays null until onServiceConnected runs; no request is sent while it is null.
	 */
	private HttpConnectionService mService; 
	
	/**
	 * Read from the launching intent's extras; stays false when there are no extras.
	 */
	private boolean fromNotificationClicked = false;
	
	/**
	 * Returns early when a connection object already exists, so repeated calls never bind twice;
	 * BIND_AUTO_CREATE starts the service if it is not running.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this,HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	
	/**
	 * Shows the tip only for an empty list, choosing the no-data text after a successful fetch and
	 * the network-error text otherwise.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
	        } else {
	        	tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
	        }
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Setting the flag makes loadDataFromNet send fromId 0, restarting from the first page.
	 */
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	/**
	 * Clearing the flag makes the request continue from the index's current fromId.
	 */
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		// Example: a pull-down sends fromId 0, while a pull-up sends whatever getFromId returns
		// after the last loaded page.
		paramsUpload.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		paramsUpload.putInt("t", mIndex.type);
		paramsUpload.putInt("id", mIndex.objectId);
		paramsUpload.putInt("coe", mIndex.clubOrEvent);
		
		// When the service is not yet bound, this call sends no request and only starts the
		// binding.
		if(mService!=null) {
			mService.doConnServer("club/indexAddMemberApi",HttpConnectionUtils.Verb.POST, paramsUpload,new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	
	
	private void getAllWidgets() {
		
		ImageButton btnBack =  (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvTitleText = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitleText.setText("我发出的申请");
		
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.clubevent_myapply_formember_pulltorefresh_listview);
		// Both directions stamp the header with the index's last update time before starting the
		// request.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullDownToRefresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullUpToGetMore();
			}                
		});
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions from the pull-to-refresh list run one higher than item indexes, so
				// position 1 maps to item 0; the bounds check ignores clicks outside the items.
				int index = position-1;
				if (mIndex.getItems()!=null && index>=0 && index<mIndex.getItems().size()) {
					WCClubEventAddMemberItem itemItem = mIndex.getItems().get(index);
					// Kind 1 opens club details and kind 3 opens event details, both with the
					// item's object id; any other kind does nothing.
					switch(itemItem.getKind()) {
					case 1:
						Intent intent = new Intent();
						intent.setClass(ClubEventMyApplyForMemberActivity.this, ClubDetailActivity.class);
						intent.putExtra("clubId", itemItem.getObjectId());
						startActivity(intent);
						break;
					case 3:
						Intent intent2 = new Intent(ClubEventMyApplyForMemberActivity.this, EventDetailActivity.class);
						intent2.putExtra("eventId", itemItem.getObjectId());
						startActivity(intent2);
						break;
					}
				}
			}
        });
		
		// Loads the next page automatically when the last row shows, but only while the index
		// reports more data.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
               if (mIndex.hasMoreData()) {
            	   doHttpPullUpToGetMore();
               }
            }
        });
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);
        
        mAdapter = new ClubEventMyApplyForMemberAdapter(this,mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}
	
	
	@Override
	public void onClick(View v) {
		
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			// The right title button starts the same refresh as a pull-down.
			mPullRefreshListView.forceRefreshing();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_clubevent_myapply_formember);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.nav_title_common);
		
		Intent  intent = getIntent();
		if (intent!=null) {
			Bundle extras = intent.getExtras();
			if (extras!=null) {
				fromNotificationClicked = extras.getBoolean("fromNotificationClicked", false);
			}
		}
		
		// Builds the index with type 2 and zero object id and club-or-event values, which are sent
		// as t, id and coe in every request.
		mIndex = new WCClubEventAddMemberIndex(2, 0, 0);
		
		getAllWidgets();
		
		isInitial = true;
		
		//如果上次刷新距目前不到一分钟，直接显示数据，不刷新
		if (mIndex.getLastUpdateDate()!=null && mIndex.getItems().size()>0 && 
	    		(System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 60000)) {
			// Example: data updated 30000 ms ago with at least one item skips the request, only
			// restoring the label and allowing pull-up when more pages exist.
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			
		} else {
			// Otherwise, including when there is no update date or no items, a refresh starts at
			// once.
			mPullRefreshListView.forceRefreshing();
		}
		
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
		// isInitial is cleared right after this check, so later resumes do not call
		// setCurrentConnService here.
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
		// Nulling the connection lets setCurrentConnService bind again if it is called later.
		if (mConnService!=null) {
			unbindService(mConnService);
			mConnService=null;
		}
		super.onDestroy();
	}
		
	@Override
	public void onBackPressed() {
		// Routes Back through finish so the notification case is handled there too.
		finish();
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
    public void finish(){
		// When the screen was opened from a notification, the main tab screen is started with
		// CLEAR_TOP before this one closes.
		if (fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
    }
	
	
	/**
	 * Handles the reply to each list request; a null result counts as a network failure.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(ClubEventMyApplyForMemberActivity.this, jsonStrResult);
					// Only state 0 with a non-null data object is parsed; any other reply leaves
					// isFromNetSuccess and the items as they were.
					if (jsonObj != null
							&& !jsonObj.isNull("state") && jsonObj.getInt("state") == 0
							&& !jsonObj.isNull("data")) {
						mIndex.isFromNetSuccess = true;
						mIndex.parseList(jsonObj.getJSONObject("data"));
						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
					}
				} catch (JSONException e) {
					// A malformed reply is marked as a failure, so an empty list shows the
					// network-error tip.
					mIndex.isFromNetSuccess = false;
				} finally {
					// The finally block ends the refresh animation and recomputes the tip whether
					// parsing succeeded, was skipped or threw.
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					// Pull-up is enabled only while more pages exist; otherwise only pull-down
					// remains.
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}

	}
	

	
	/**
	 * Receives the binder from HttpConnectionService and keeps its service in mService for later
	 * requests.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection object lets setCurrentConnService bind again.
			mConnService = null;
		}
	}

	
}

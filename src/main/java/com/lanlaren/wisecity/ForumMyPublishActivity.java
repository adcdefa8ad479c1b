/*
 * Shows the current user's own forum topics in a pull-to-refresh list. Pages are fetched through a
 * bound HttpConnectionService and parsed into a WCForumMyPublishIndex, whose item list backs the
 * ForumHomeAdapter. onCreate builds the index and widgets, then either keeps existing data or
 * forces a refresh, and the first onResume starts the service binding. Pulling down asks for
 * fromId 0, while pulling up or reaching the last row asks from the index's current fromId.
 * MCallBack parses each reply and updates the list, the empty-state tip and the allowed pull
 * directions, and broadcasts about created or deleted topics trigger a full refresh or a local
 * removal.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.lanlaren.wisecity.adapter.ForumHomeAdapter;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCForumMyPublishIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumMyPublishActivity extends Activity implements OnClickListener {
	final private String TAG = "ForumMyPublishActivity";
	private WCForumMyPublishIndex  mIndex;
	
	/**
	 * True only from onCreate until the first onResume, so binding is started from onResume just
	 * once per creation.
	 */
	private boolean isInitial = false;
	
	private HttpConnectionService mService;  
    private MConnService mConnService;//used for simple connection control.
       
    public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast relies on the service returning its own MBinder from onBind, which also
			// means it runs in this process.
			HttpConnectionService.MBinder mBinder=(HttpConnectionService.MBinder)service;
			mService=mBinder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding stays registered, so only the lost service reference is cleared.
			mService=null;
		}		
    }
    
    /**
     * Returning early keeps repeated calls from creating a second binding; mConnService stays set
     * until onDestroy unbinds and clears it.
     */
    private void setCurrentConnService() {
    	if (mConnService != null) {
    		return;
    	}
    	try {
			Intent service = new Intent(this, HttpConnectionService.class);
			mConnService = new MConnService();
			bindService(service, mConnService, Context.BIND_AUTO_CREATE);
		} catch (Exception ee) { }
    }
    
    private PullToRefreshListView mPullRefreshListView;
	private ForumHomeAdapter mAdapter;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	
	private void doHttpPullDownToRefresh() {
		// With this flag set, loadDataFromNet sends fromId 0 so the first page is requested again.
		this.mIndex.isForceRefreshFirstPage = true; 
		loadDataFromNet(); 
	}
	
	private void doHttpPullUpToGetMore() {
		this.mIndex.isForceRefreshFirstPage = false; 
		loadDataFromNet(); 
	}
	
	private void loadDataFromNet() {
		Bundle params=new Bundle();
		// For example, a pull-down sends fromId 0, while a pull-up sends whatever getFromId()
		// reports after the previous parse.
		params.putInt("fromId", this.mIndex.isForceRefreshFirstPage ? 0 : this.mIndex.getFromId());
		params.putInt("userId", WCUser.user().getItem().getIdd());
		params.putInt("type", 1);
		params.putInt("id", WCUser.user().getItem().getIdd());
		
		// Without a bound service, this call only starts the binding and sends no request.
		if (mService != null) {
			mService.doConnServer("forum/indexMyApi", HttpConnectionUtils.Verb.POST, params, new MCallBack()); 
		} else {
			setCurrentConnService(); 
		}
	}
	
	private void refreshDataShown() {
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}
	
	/**
	 * The tip is shown whenever the index has no items, and its text depends on whether the last
	 * network attempt succeeded.
	 */
	private void refreshNoDataTip() {
		try {
			if (this.mIndex != null && this.mIndex.getItems() != null && this.mIndex.getItems().size() != 0) {
				frameLayoutNoDataTip.setVisibility(View.GONE);
			} else {
				frameLayoutNoDataTip.setVisibility(View.VISIBLE);
				if (this.mIndex.isFromNetSuccess) {
					tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
				} else {
					tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
				}
			}
		} catch (Exception ee) { }
	}
    
    class MCallBack extends HttpAcceptCallBack {
    	@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result counts as a network failure, so the tip is updated and the spinner
			// stopped, but the pull mode is left as it was.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete(); 
				return;
			}
			try {
				JSONObject jsonObj=JSONUtils.isValidate(ForumMyPublishActivity.this, jsonStrResult); 
				// Only state 0 with non-null data counts as success; otherwise the failure flag is
				// set, yet the list is still redrawn below.
				if (jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess = true;
					mIndex.parseList(jsonObj.getJSONObject("data")); 
				} else {
					mIndex.isFromNetSuccess = false;
				}
				refreshDataShown();
				mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate())); 
			} catch (JSONException ee) {
				mIndex.isFromNetSuccess = false;
			} finally {
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
			}
		}
    }
    
	private void whetherReloadDataFromNet() {
		// A logged-out user gets no request; only the label and mode are set from what the index
		// holds.
		if (!WCUser.user().isLogon()) {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(this.mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
		} else if (this.mIndex.getLastUpdateDate() != null && this.mIndex.getItems().size() > 0 && (System.currentTimeMillis() - this.mIndex.getLastUpdateDate().getTime() < 1000*60*30)) {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(this.mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
		} else {
			mPullRefreshListView.forceRefreshing();
		}
	}
	
	private void initialData(){
		// The index is keyed by the user id, or 0 when nobody is logged in.
		mIndex = new WCForumMyPublishIndex(WCUser.user().isLogon() ? WCUser.user().getItem().getIdd() : 0);  
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FastClickUtil.isFastDoubleClick()) {
					ForumMyPublishActivity.this.finish();
				}
			}
		});
		
		((TextView)findViewById(R.id.nav_title_title_text)).setText("我发表的话题");
		
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.forum_favorite_publish_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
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
		
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// the pull-to-refresh header occupies the first row
				position = position - 1;
    			// For example, tapping the first topic gives position 1, which becomes index 0,
    			// while the header gives -1 and is ignored.
    			if (mIndex.getItems() == null || position < 0 || position >= mIndex.getItems().size()) {
    				return;
    			}
    			
    			WCForumItem forumItem = mIndex.getItems().get(position);
    			
    			Intent intent = new Intent(ForumMyPublishActivity.this, ForumDetailActivity.class);
    			intent.putExtra("mainForumItemIdd", forumItem.getIdd());
    			startActivity(intent);
			}
		});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Reaching the bottom loads the next page without a pull gesture, but only while
				// the index reports more data.
				if(mIndex.hasMoreData()){
					doHttpPullUpToGetMore();	
				}
			}
		});
		
		final ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
	    // The adapter is given the index's item list, and refreshDataShown calls
	    // notifyDataSetChanged after parseList or deleteAForumItem changes the index.
	    mAdapter = new ForumHomeAdapter(this, mIndex.getItems(), false);
	    actualListView.setAdapter(mAdapter);
	}
	
    /**
     * The right title button forces a refresh; the back button also has its own listener set in
     * getAllWidgets.
     */
    public void onClick(View v) {
    	if (!FastClickUtil.isFastDoubleClick()) {
    		switch (v.getId()) {
		    case R.id.nav_title_imagebtn_back:
		    	this.finish();
		    	break;
		    case R.id.nav_title_btn_right:
		    	mPullRefreshListView.forceRefreshing();
		    	break;
		    }
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    GLog.d(TAG, "onCreate()");
	    
	    // Android requires requestWindowFeature before setContentView and setFeatureInt after it,
	    // so these three calls must keep this order.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.activity_forum_favorite_publish_list);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
	    
	    isInitial = true;
	    // initialData must run before getAllWidgets because the adapter is built from
	    // mIndex.getItems().
	    initialData();
	    getAllWidgets();
	    
	    whetherReloadDataFromNet();
	    
	    //广播接收----发表成功，刷新，删除成功(单条刷新)
    	IntentFilter mFilter=new IntentFilter();
    	mFilter.addAction("kBroadcast_CreateForumSuccess");
    	mFilter.addAction("kBroadcast_DeleteForumSuccess");
    	// Registered here and unregistered in onDestroy, so the list reacts to topic changes for
    	// the whole life of the activity.
    	mBroadCastReciver = new MyBroadcastReciver();
        this.registerReceiver(mBroadCastReciver, mFilter);
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	GlobalUtils.onPageEnd("话吧我的发布");
    }
    
    @Override
    public void onResume() {
    	GLog.d(TAG, "onResume()");
		super.onResume();
		GlobalUtils.onPageStart("话吧我的发布");
		
		if (isInitial) {
			setCurrentConnService();
		}
		
		isInitial = false;
	}
    
    @Override
    public void onDestroy(){
    	GLog.d(TAG, "onDestroy()");
    	
    	// Pairs with the registration in onCreate.
    	this.unregisterReceiver(mBroadCastReciver);
    	
    	if (mConnService != null) {
    		// Clearing mConnService after unbinding keeps setCurrentConnService's guard
    		// consistent.
    		unbindService(mConnService);
    		mConnService=null;
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
	} 
    
    private MyBroadcastReciver mBroadCastReciver;
    private class MyBroadcastReciver  extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("kBroadcast_CreateForumSuccess")){
				// A create broadcast refreshes the list only when its flag extra is true; the flag
				// defaults to false when missing.
				boolean IsCreateForumSuccess=intent.getBooleanExtra("IsCreateForumSuccess", false);
				if(IsCreateForumSuccess){
					mPullRefreshListView.forceRefreshing();
				}
			}else if(intent.getAction().equals("kBroadcast_DeleteForumSuccess")){
				// The id defaults to 0 when the extra is missing, and the deletion happens on the
				// local index without a network request.
				int toDeleteForumItemIdd=intent.getIntExtra("toDeleteMainForumItemIdd", 0);
				mIndex.deleteAForumItem(toDeleteForumItemIdd);
				refreshDataShown();
			}
		}    		
    };
    
}

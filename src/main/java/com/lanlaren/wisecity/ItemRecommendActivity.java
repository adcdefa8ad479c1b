/*
 * Shows a pull-to-refresh list of discounted items, loaded page by page from the
 * "item/indexSalesApi" endpoint through a bound HttpConnectionService. onCreate builds the
 * WCSalesIndex model first, then the widgets, whose adapter shares the model's item list, so
 * parsing into mIndex and calling notifyDataSetChanged is all a reload needs. Pull-down asks for
 * page 0, while pull-up or reaching the last row asks for the model's current page. MCallBack
 * parses each reply into mIndex, then updates the empty-list tip, the refresh state and whether
 * pull-up stays enabled. Closing the screen returns to MainTabActivity when it was opened from a
 * notification.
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

import com.lanlaren.wisecity.adapter.ItemRecommendAdapter;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.parser.WCSalesIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemRecommendActivity extends Activity implements View.OnClickListener{
	public final String TAG = "ItemRecommendActivity";
	/**
	 * Null until onServiceConnected runs, and while null no request can be sent.
	 */
	private HttpConnectionService mService;
	
	private PullToRefreshListView mPullRefreshListView;
	
	private ItemRecommendAdapter mAdapter;
	
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	
	/**
	 * True only between onCreate and the first onResume, so the service is bound once on first
	 * display.
	 */
	private boolean isInitial = false;
	private WCSalesIndex mIndex;
	
	/**
	 * Read from the launch extras and checked in finish.
	 */
	private boolean fromNotificationClicked = false;
	private MConnService mConnService;
	
	/**
	 * The tip shows only when the list is empty, and its text tells an empty server answer apart
	 * from a failed request by the last value of isFromNetSuccess.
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
	 * Returns early when already bound, so repeated calls never bind twice; mService is set later,
	 * asynchronously, in MConnService.
	 */
	private void setCurrentConnService(){
        if (mConnService != null) {
            return;
        }
        Intent service = new Intent(this, HttpConnectionService.class);
         
        mConnService = new MConnService();
         
        bindService(service, mConnService, Context.BIND_AUTO_CREATE);
    }
	
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false; 
		loadDataFromNet();
	}
	
	/**
	 * When the service isn't bound yet, this only starts the binding and sends no request on this
	 * call. Example: a forced first-page refresh sends curPage 0 whatever getCurPage returns.
	 */
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());
		if (mService != null) {
			mService.doConnServer("item/indexSalesApi", HttpConnectionUtils.Verb.POST, paramsUpload,
					new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	private void initialData() {
		mIndex = new WCSalesIndex();
	}
	/**
	 * If state is non-zero or data is missing, isFromNetSuccess keeps its previous value, so the
	 * tip reflects the last known outcome.
	 */
	class MCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result is handled before the try, so the finally block's mode update doesn't
			// run in this case.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ItemRecommendActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0) {
					if (!jsonObj.isNull("data")) {
						mIndex.isFromNetSuccess = true;
						mIndex.parseList(jsonObj.getJSONObject("data"));
						mAdapter.notifyDataSetChanged();
						if (mIndex.getItems() != null && mIndex.getItems().size() > 0) {
							WCItemItem itemTmp = mIndex.getItems().get(0);
							// Hands the id of the first listed item to the WCBanner singleton.
							WCBanner.banner().forceSetSalesTopIdd(itemTmp.getIdd());
						}
						mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
					}
				}
			} catch (JSONException e) {
				mIndex.isFromNetSuccess = false;
			} finally {
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				// Pull-up is offered only while hasMoreData is true; otherwise only pull-down
				// stays enabled.
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("打折优惠");
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.item_recommend_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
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
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the pull-to-refresh header occupies position 0
				int index = position - 1;
				if(mIndex.getItems() != null 
						&& index >= 0 
						&& index < mIndex.getItems().size()){
					// Example: a tap at position 3 maps to index 2; a tap on the header gives -1
					// and is ignored by the bounds check.
					WCItemItem itemItem = mIndex.getItems().get(index);
					// Any non-zero status counts as unavailable and only shows a toast.
					if (itemItem.getStatus() != 0) {
						WCApplication.showToast("该商品已下架");
					} else {
						GlobalUtils.onEvent(ItemRecommendActivity.this, "DazheToDetail");
						// Kind 1 opens the single-item detail and needs the shop's owner id, shop
						// id and item id; every other kind opens the shop's sales page with only
						// the shop id.
						if (itemItem.getKind() == 1) {
							Intent intent = new Intent(ItemRecommendActivity.this, ShopItemDetailActivity.class);
							intent.putExtra("showNaviRightShop", true);
							intent.putExtra("isOwner", false);
							intent.putExtra("shopUserId", itemItem.getShop().getUserId());
							intent.putExtra("shopId", itemItem.getShopId());
							intent.putExtra("itemId", itemItem.getIdd());
							startActivity(intent);
						} else {
							Intent intent = new Intent(ItemRecommendActivity.this, ShopSalesDetailActivity.class);
							intent.putExtra("showNaviRightShop", true);
							intent.putExtra("shopId", itemItem.getShopId());
							startActivity(intent);
						}
					}
				}
			}
		});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				// Without this check, reaching the last row of a fully loaded list would keep
				// sending requests.
				if(mIndex.hasMoreData()){
					doHttpPullUpToGetMore();
				}
			}
		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		// The adapter is given the model's own list, which is why mIndex must be created before
		// this method runs.
		mAdapter = new ItemRecommendAdapter(this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		// Taps that FastClickUtil rates as a fast double click are dropped, so one tap can't
		// trigger two refreshes or two finishes.
		if (!FastClickUtil.isFastDoubleClick()) {
			int resId = v.getId();
			switch(resId){
			case R.id.nav_title_imagebtn_back:
				finish();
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
        // A custom title must be requested before setContentView and filled in after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);   
        setContentView(R.layout.activity_item_recommend);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common); 
        
        Intent intent = getIntent();
        if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
			}
		}
        
        initialData();
        getAllWidgets();
        
        isInitial = true;
        
        // reuse data younger than 30 minutes, otherwise refresh
        if (mIndex.getLastUpdateDate() != null && 
				mIndex.getItems().size() > 0 &&
				(System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 30 * 60 * 1000)) {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			mPullRefreshListView.forceRefreshing();
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "打折优惠");
		
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        GlobalUtils.onPauseAndPageEnd(this, "打折优惠");
    }
	
	@Override
	protected void onDestroy() {
		// Nulled after unbinding so a second pass can't unbind an already released connection.
		if(mConnService != null){
            unbindService(mConnService);
            mConnService = null;
        }
		super.onDestroy();
	}
	
	public class MConnService implements ServiceConnection {
         
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            HttpConnectionService.MBinder mBinder = ((HttpConnectionService.MBinder) service);
            // The binder is cast to HttpConnectionService.MBinder, so the service must return that
            // type from onBind.
            mService = mBinder.getService();
        }
     
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the connection lets setCurrentConnService bind again later; mService itself
            // is kept.
            mConnService = null;
        }
    }
	
	@Override
	public void onBackPressed() {
		// Goes through finish so the notification redirect below also applies to the back key.
		finish();
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override
	public void finish() {
		if (fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Started before super.finish so that closing this screen leads to the main tab
			// screen.
			startActivity(intent);
		}
		super.finish();
	}
}

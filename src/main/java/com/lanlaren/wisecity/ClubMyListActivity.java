/*
 * Shows the clubs of one user, whose id comes from the "userId" extra, in a pull-to-refresh list
 * backed by a WCMyClubIndex. Requests go through HttpConnectionService, which is bound on the
 * first onResume. A pull-down asks for page 0, while a pull-up or reaching the last row asks for
 * the index's current page. MCallBack parses each reply into the index, then updates the adapter,
 * the empty-list tip, the "创建" button and the refresh mode. That button is shown only when the
 * listed user is the logged-in user; it opens ClubCreateActivity, and a successful result there
 * forces a new refresh.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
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

import com.lanlaren.wisecity.adapter.ClubListAdapter;
import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCMyClubIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubMyListActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Request code for ClubCreateActivity; onActivityResult matches it to reload the list after a
	 * club is created.
	 */
	private final static int Request_Code_Club_Create=1000;

	private Button btnRight;
	private WCMyClubIndex mIndex;
	private TextView tvNoDataTip;
	private FrameLayout frameLayoutNoDataTip;
	private PullToRefreshListView mPullRefreshListView;
	private ClubListAdapter mAdapter;
	
	/**
	 * Non-null while a bind is held; setCurrentConnService checks it to avoid binding twice, and
	 * onDestroy checks it to decide whether to unbind.
	 */
	private MConnService mConnService;
	/**
	 * True only between onCreate and the first onResume, so the service is bound once per creation
	 * rather than on every resume.
	 */
	private boolean isInitial=false;
	/**
	 * Set once the bind completes; until then loadDataFromNet cannot send requests.
	 */
	private HttpConnectionService mService;
	
	public class MConnService implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder=(HttpConnectionService.MBinder)service;
			mService=mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the connection handle is cleared, so a later setCurrentConnService binds again;
			// mService keeps its last value.
			mConnService=null;
		}	
	}
	
	/**
	 * Picks the empty-list message. With items, the tip is hidden. With none, a successful load
	 * shows a create hint on the user's own list or a not-joined note for another user, and a
	 * failed load shows the network error text.
	 */
	private void refreshNoDataTip(){
		if (mIndex.getItems().size()==0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				////用户id，等于当前登录用户的id
				if (WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId)) {
					tvNoDataTip.setText("点击右上角按钮,即可创建俱乐部");
				}else {
					tvNoDataTip.setText("尚未加入俱乐部");
				}
			}else{
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));	
			}
		}else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Binds only while no connection is held in mConnService, which onDestroy unbinds.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(ClubMyListActivity.this,
				HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}

	private void doHttpPullDownToRefresh() {
		// Makes loadDataFromNet send page 0 instead of the index's current page.
		mIndex.isForceRefreshFirstPage=true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage=false;
		loadDataFromNet();
	}
	
	class MCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null reply counts as a network failure; the list mode stays as it was.
			if (jsonStrResult==null) {
				mIndex.isFromNetSuccess=false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			}else {
				try {
					JSONObject jsonObj=JSONUtils.isValidate(ClubMyListActivity.this, jsonStrResult);
					// A reply whose state is not 0, or that has no data, changes neither the items
					// nor isFromNetSuccess, so the tip then reflects the previous load.
					if (jsonObj!=null && !jsonObj.isNull("state") && jsonObj.getInt("state")==0 && !jsonObj.isNull("data")) {
						mIndex.isFromNetSuccess=true;
						mIndex.parseList(jsonObj.getJSONObject("data"));					
						mAdapter.notifyDataSetChanged();
						// The create button appears only when the listed user is the logged-in
						// user.
						if (WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId)) {
							btnRight.setVisibility(View.VISIBLE);
						}else {
							btnRight.setVisibility(View.GONE);
						}
						mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
					}
				} catch (JSONException e) {
					mIndex.isFromNetSuccess=false;
				}finally{
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					mPullRefreshListView.setMode(mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}
		
	}
	
	private void loadDataFromNet(){
		Bundle paramsUpload=new Bundle();
		// Example: a pull-down sends curPage 0, and a pull-up sends whatever getCurPage returns at
		// that moment.
		paramsUpload.putInt("curPage", mIndex.isForceRefreshFirstPage?0:mIndex.getCurPage());
		
		paramsUpload.putInt("id", mIndex.userId);
		
		// Before the service has connected, this call only starts the bind and sends no request.
		if (mService!=null) {
			mService.doConnServer("club/IndexMyClubApi", HttpConnectionUtils.Verb.POST, paramsUpload,new MCallBack());			
		}else {
			setCurrentConnService();
		}
	}

	private void getAllWidgets(){
		ImageButton btnBack=(ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvTitle=(TextView)findViewById(R.id.nav_title_title_text);
		//////用户id，等于当前登录用户的id
		tvTitle.setText(WCUser.user().isCurrentLogonUserWithUserId(mIndex.userId)?"我的俱乐部":"TA的俱乐部");
		
		btnRight=(Button)findViewById(R.id.nav_title_btn_right);
		btnRight.setText("创建");
		btnRight.setVisibility(View.GONE);
		btnRight.setOnClickListener(this);
		
		frameLayoutNoDataTip=(FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip=(TextView)findViewById(R.id.listview_no_data_textview_tip);

		mPullRefreshListView=(PullToRefreshListView)findViewById(R.id.club_my_list_pulltorefresh_listview);
		
		// OnRefreshListener2 tells the two gestures apart: pulling from the top reloads page 0 and
		// pulling from the bottom asks for the current page. Both first show the index's last
		// update time.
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
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Positions are shifted by one, so position 1 maps to the first club at index 0;
				// positions outside the item range are ignored.
				int index=position-1;
				if(mIndex.getItems()!=null && (index>=0 && index<mIndex.getItems().size())){
					WCClubItem clubItem=mIndex.getItems().get(index);
					Intent intent=new Intent();
					intent.setClass(ClubMyListActivity.this, ClubDetailActivity.class);
					intent.putExtra("clubId", clubItem.getIdd());
					startActivity(intent);
				}
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Scrolling to the end also loads more, but only while the index reports more
				// data.
				if (mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();
				}
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		// The adapter is built over the index's item list, and MCallBack calls
		// notifyDataSetChanged after each parse so the rows redraw.
		mAdapter = new ClubListAdapter(ClubMyListActivity.this,mIndex.getItems(),true);
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Ignores taps that FastClickUtil treats as a double click, so the create screen cannot
		// open twice from one quick double tap.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			Intent intent=new Intent(this,ClubCreateActivity.class);
			startActivityForResult(intent, Request_Code_Club_Create);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_club_my_list);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		Bundle bundle=getIntent().getExtras();
		// Without extras the id stays 0.
		int userId=0;
		if (bundle!=null) {
			userId=bundle.getInt("userId");
		}

		mIndex=new WCMyClubIndex(userId);

		getAllWidgets();
		isInitial = true;
		// Refreshes at once when the index has no update date, has no items, or holds data at
		// least 30 minutes old (30*60*1000 = 1,800,000 ms). Otherwise it shows the cached items
		// with their date and the matching pull mode.
		if (mIndex.getLastUpdateDate()==null || mIndex.getItems().size()<=0 || (System.currentTimeMillis()-mIndex.getLastUpdateDate().getTime()>=30*60*1000)) {
			mPullRefreshListView.forceRefreshing();
		}else {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			mPullRefreshListView.setMode(mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);		
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "我的俱乐部列表");
		// isInitial is set only in onCreate, so the bind happens on the first resume after
		// creation.
		if (isInitial){
			setCurrentConnService();
		}
		isInitial = false;
	}
	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "我的俱乐部列表");
	}
	@Override
	protected void onDestroy() {
		// Unbinds only what setCurrentConnService bound, then clears the handle so it is not
		// unbound twice.
		if (mConnService!=null) {
			unbindService(mConnService);
			mConnService=null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() { 
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or unknown results leave the list unchanged.
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Club_Create:
				mPullRefreshListView.forceRefreshing();
				break;
			default:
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

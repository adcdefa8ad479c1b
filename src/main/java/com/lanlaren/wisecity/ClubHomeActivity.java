/*
 * Runs a fragment that shows a pull-to-refresh list of events beneath a header of up to eight hot
 * clubs. onCreate builds the logo display options, creates the WCHomeEventIndex that holds the
 * list, the page and the fetch status, and registers a broadcast receiver. onCreateView then wires
 * the widgets, fills the header and either forces a refresh or restores the label and pull mode,
 * depending on how old the data is. Requests go through a bound HttpConnectionService whose
 * reference arrives in MConnService, and MCallBack parses each reply into the shared mIndex before
 * updating the header, list, empty-state tip and pull mode. Taps open the event detail, club
 * detail, club list or event creation screens.
 */
package com.lanlaren.wisecity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ClubHomeAdapter;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCEventItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCHomeEventIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ClubHomeActivity
 * @Description: logic
 * 1. onResume() after onCreate() --> setCurrentConnService(); pulling the list --> loadDataFromNet().
 * 2. clickClubMore()/clickClubHeaderImages/clickEventCreate() --> ClubListActivity/ClubDetailActivity/EventCreateActivity.
 * 
 */
@SuppressLint("ValidFragment")
public class ClubHomeActivity extends Fragment implements View.OnClickListener {
	private final String TAG = "ClubHomeActivity";

	/**
	 * Non-null once binding has been requested; setCurrentConnService checks it so that only one
	 * bind is made per instance until onDestroy clears it.
	 */
	private MConnService mConnService;
	/**
	 * Set only when the service connects and cleared when it disconnects, so it stays null for a
	 * while after the bind is requested.
	 */
	private HttpConnectionService mService;

	private PullToRefreshListView mPullRefreshListView;
	private ClubHomeAdapter mAdapter;

	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;

	private DisplayImageOptions clubLogoOptions;
	/**
	 * Universal Image Loader's shared singleton, used here only for the hot-club logos.
	 */
	private ImageLoader clubLogoImageLoader = ImageLoader.getInstance();
	
	/**
	 * Slot views for the eight hot clubs in the header, filled by initialClubHomeHeaderView; index
	 * i in each array belongs to hot club i.
	 */
	private RelativeLayout[] moduleClubRelativeLayouts = new RelativeLayout[8];
	private ImageView[] moduleClubImageViewLogos = new ImageView[8];
	private TextView[] moduleClubTextViewTitles = new TextView[8];
	
	/**
	 * Shared state for this screen: the event list, current page, last update time, the hot clubs
	 * and whether the last fetch succeeded. It is created in onCreate, so it exists before
	 * onCreateView hands its list to the adapter.
	 */
	private WCHomeEventIndex mIndex ;
	
	private MyBroadcastReciver mBroadCastReciver;

	/**
	 * Binding is asynchronous: bindService returns at once and mService is only set later in
	 * MConnService.onServiceConnected.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(getActivity(), HttpConnectionService.class);
		mConnService = new MConnService();
		getActivity().bindService(service, mConnService,
				getActivity().BIND_AUTO_CREATE);
	}
	
	/**
	 * A pull-down resets to the first page, so the flag makes loadDataFromNet send curPage 0.
	 */
	private void doHttpPullDownToRefresh(){
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	/**
	 * A pull-up or reaching the last item asks for the next page from mIndex's current page.
	 */
	private void doHttpPullUpToGetMore(){
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	/**
	 * Posts to "event/indexApi" with curPage set to 0 on a forced refresh and to
	 * mIndex.getCurPage() otherwise. If the service is not connected yet, this call only starts
	 * the bind and sends no request.
	 */
	private void loadDataFromNet() {
		Bundle params = new Bundle();
		params.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());
		if (mService != null) {
			mService.doConnServer("event/indexApi",
					HttpConnectionUtils.Verb.POST, params, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/**
	 * Redraws the list from the adapter's data and then updates the empty-state tip.
	 */
	private void refreshDataShown() {
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}

	/**
	 * @Description: refresh NoData Tip.
	 */
	private void refreshNoDataTip() {
		// The tip shows only when there are no items. Its text tells a successful fetch with an
		// empty list apart from a failed one, using mIndex.isFromNetSuccess.
		try{
			if( mIndex == null || mIndex.getItems() == null || mIndex.getItems().size() == 0 ){
				frameLayoutNoDataTip.setVisibility(View.VISIBLE);
				
				if( mIndex.isFromNetSuccess ){
					tvNoDataTip.setText(this.getResources().getString(R.string.listview_no_data_tip_text));
				}else{
					tvNoDataTip.setText(this.getResources().getString(R.string.network_error_no_data_tip_text));
				}
			}else{
				frameLayoutNoDataTip.setVisibility(View.GONE);
			}
		}catch( Exception ex ){
			
		}
	}

	/**
	 * @Description: initial setting from the latest data.
	 */
	private void whetherReloadDataFromNet() {
		setContentDataForClubHomeHeaderView();
		
		// Refreshes when there is no last update time, no items, or data at least 60000 ms (one
		// minute) old. For example, data loaded 30 s ago with items keeps the list, shows the old
		// time and sets the pull mode; at 61 s it forces a refresh.
		if (mIndex.getLastUpdateDate() == null
				|| mIndex.getItems().size() <= 0
				|| System.currentTimeMillis()
						- mIndex.getLastUpdateDate().getTime() >= 1000 * 60) {
			mPullRefreshListView.forceRefreshing();
		} else {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			// BOTH allows pull-up for more pages; PULL_FROM_START allows only pull-down, used when
			// the index reports no more data.
			mPullRefreshListView
					.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	private void initialData() {
		mIndex = new WCHomeEventIndex();
	}

	/**
	 * Sets up the title bar, the empty-state tip, the refresh and click listeners, the club header
	 * and the adapter, in that order. The header must be added before setAdapter.
	 */
	private void getAllWidgets(View view) {
		ImageButton btnBack = (ImageButton) view
				.findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) view
				.findViewById(R.id.nav_title_title_text);
		tvTitle.setText("户外娱乐");
		
		Button btnRight = (Button) view.findViewById(R.id.nav_title_btn_right);
		btnRight.setText("发活动");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		frameLayoutNoDataTip = (FrameLayout) view.findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) view.findViewById(R.id.listview_no_data_textview_tip);

		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.club_home_pulltorefresh_listview);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					// Both pull directions show the time of the last successful update before the
					// request starts.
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
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								DateUtil.getDateStr(mIndex.getLastUpdateDate()));
						doHttpPullUpToGetMore();
					}
				});
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// skip the pull-to-refresh header and the club header
				int index = position - 2;
				
				// position counts the pull-to-refresh header and the club header, so only positions
				// from 2 up to items.size()+1 open an event. Taps on the header rows or on rows
				// past the last item do nothing.
				if( mIndex.getItems() != null && index >= 0 && index < mIndex.getItems().size() ){
					// Opens the event detail screen with the event's id as the "eventId" extra.
					WCEventItem eventItem = mIndex.getItems().get(index);
					
					Intent intent = new Intent(getActivity(), EventDetailActivity.class);
					intent.putExtra("eventId", eventItem.getIdd());
					getActivity().startActivity(intent);
				}
			}
		});

		// Loads the next page automatically when the last row becomes visible, but only while
		// mIndex says more data exists.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

			@Override
			public void onLastItemVisible() {
				if( mIndex.hasMoreData() ){
					doHttpPullUpToGetMore();
				}
			}
		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		// listview header (hot clubs)
		initialClubHomeHeaderView(actualListView);

		// 设置adapter
		mAdapter = new ClubHomeAdapter(this.getActivity(), mIndex.getItems());
		actualListView.setAdapter(mAdapter);
		
	}

	/**
	 * Builds the header that holds the "more clubs" and "create event" buttons and eight hot-club
	 * slots, each a container, a logo and a title. Both the container and the logo of a slot route
	 * clicks to onClick.
	 */
	private void initialClubHomeHeaderView(ListView actualListView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.activity_club_home_header, actualListView, false);
		
		// header - 查看更多 part.
		RelativeLayout clubMoreBtnRL = (RelativeLayout) headerView.findViewById(R.id.club_home_header_relativelayout_more_club);
		clubMoreBtnRL.setOnClickListener(this);
		RelativeLayout eventMoreBtnRL = (RelativeLayout) headerView.findViewById(R.id.club_home_header_relativelayout_create_event);
		eventMoreBtnRL.setOnClickListener(this);

		// header - club list part.
		moduleClubRelativeLayouts[0] = (RelativeLayout) headerView.findViewById(R.id.club_home_header_module_clubs_relativelayout_club1);
		moduleClubRelativeLayouts[1] = (RelativeLayout) headerView.findViewById(R.id.club_home_header_module_clubs_relativelayout_club2);
		moduleClubRelativeLayouts[2] = (RelativeLayout) headerView.findViewById(R.id.club_home_header_module_clubs_relativelayout_club3);
		moduleClubRelativeLayouts[3] = (RelativeLayout) headerView.findViewById(R.id.club_home_header_module_clubs_relativelayout_club4);
		moduleClubRelativeLayouts[4] = (RelativeLayout) headerView.findViewById(R.id.club_home_header_module_clubs_relativelayout_club5);
		moduleClubRelativeLayouts[5] = (RelativeLayout) headerView.findViewById(R.id.club_home_header_module_clubs_relativelayout_club6);
		moduleClubRelativeLayouts[6] = (RelativeLayout) headerView.findViewById(R.id.club_home_header_module_clubs_relativelayout_club7);
		moduleClubRelativeLayouts[7] = (RelativeLayout) headerView.findViewById(R.id.club_home_header_module_clubs_relativelayout_club8);

		moduleClubRelativeLayouts[0].setOnClickListener(this);
		moduleClubRelativeLayouts[1].setOnClickListener(this);
		moduleClubRelativeLayouts[2].setOnClickListener(this);
		moduleClubRelativeLayouts[3].setOnClickListener(this);
		moduleClubRelativeLayouts[4].setOnClickListener(this);
		moduleClubRelativeLayouts[5].setOnClickListener(this);
		moduleClubRelativeLayouts[6].setOnClickListener(this);
		moduleClubRelativeLayouts[7].setOnClickListener(this);
		

		moduleClubImageViewLogos[0] = (ImageView) headerView.findViewById(R.id.club_home_header_module_clubs_1_imageview_logo);
		moduleClubImageViewLogos[1] = (ImageView) headerView.findViewById(R.id.club_home_header_module_clubs_2_imageview_logo);
		moduleClubImageViewLogos[2] = (ImageView) headerView.findViewById(R.id.club_home_header_module_clubs_3_imageview_logo);
		moduleClubImageViewLogos[3] = (ImageView) headerView.findViewById(R.id.club_home_header_module_clubs_4_imageview_logo);
		moduleClubImageViewLogos[4] = (ImageView) headerView.findViewById(R.id.club_home_header_module_clubs_5_imageview_logo);
		moduleClubImageViewLogos[5] = (ImageView) headerView.findViewById(R.id.club_home_header_module_clubs_6_imageview_logo);
		moduleClubImageViewLogos[6] = (ImageView) headerView.findViewById(R.id.club_home_header_module_clubs_7_imageview_logo);
		moduleClubImageViewLogos[7] = (ImageView) headerView.findViewById(R.id.club_home_header_module_clubs_8_imageview_logo);

		moduleClubImageViewLogos[0].setOnClickListener(this);
		moduleClubImageViewLogos[1].setOnClickListener(this);
		moduleClubImageViewLogos[2].setOnClickListener(this);
		moduleClubImageViewLogos[3].setOnClickListener(this);
		moduleClubImageViewLogos[4].setOnClickListener(this);
		moduleClubImageViewLogos[5].setOnClickListener(this);
		moduleClubImageViewLogos[6].setOnClickListener(this);
		moduleClubImageViewLogos[7].setOnClickListener(this);
		
		moduleClubTextViewTitles[0] = (TextView) headerView.findViewById(R.id.club_home_header_module_clubs_1_textview_title);
		moduleClubTextViewTitles[1] = (TextView) headerView.findViewById(R.id.club_home_header_module_clubs_2_textview_title);
		moduleClubTextViewTitles[2] = (TextView) headerView.findViewById(R.id.club_home_header_module_clubs_3_textview_title);
		moduleClubTextViewTitles[3] = (TextView) headerView.findViewById(R.id.club_home_header_module_clubs_4_textview_title);
		moduleClubTextViewTitles[4] = (TextView) headerView.findViewById(R.id.club_home_header_module_clubs_5_textview_title);
		moduleClubTextViewTitles[5] = (TextView) headerView.findViewById(R.id.club_home_header_module_clubs_6_textview_title);
		moduleClubTextViewTitles[6] = (TextView) headerView.findViewById(R.id.club_home_header_module_clubs_7_textview_title);
		moduleClubTextViewTitles[7] = (TextView) headerView.findViewById(R.id.club_home_header_module_clubs_8_textview_title);
		
		// Each slot gets width (screenWidth - dip2px(60)) / 4 and height dip2px(20) plus that
		// width. For example, with a 1080 px screen and dip2px(60) = 180, the width is 225 px.
		for( RelativeLayout rlTmp : moduleClubRelativeLayouts ){
			rlTmp.setOnClickListener(this);

			// dynamic width setting.
			int widthTmp = (SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(60)) / 4;
			ViewGroup.LayoutParams lpTmp = rlTmp.getLayoutParams();
			lpTmp.width = widthTmp;
			lpTmp.height = SystemUtil.dip2px(20) + widthTmp;
			rlTmp.setLayoutParams(lpTmp);
		}
		
		for( ImageView rlTmp : moduleClubImageViewLogos ){
			rlTmp.setOnClickListener(this);

			// dynamic width setting.
			int widthTmp = (SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(60)) / 4;
			ViewGroup.LayoutParams lpTmp = rlTmp.getLayoutParams();
			lpTmp.width = widthTmp;
			lpTmp.height = SystemUtil.dip2px(20) + widthTmp;
			rlTmp.setLayoutParams(lpTmp);
		}

		// The final false makes the header unselectable; it is one of the two rows ahead of the
		// events that onItemClick subtracts.
		actualListView.addHeaderView(headerView, null, false);
	}
	
	/**
	 * Fills all eight slots from mIndex's hot clubs and hides any slot with no club. With 5 hot
	 * clubs, slots 0 to 4 are shown and 5 to 7 are set to GONE.
	 */
	private void setContentDataForClubHomeHeaderView(){
		for( int i = 0; i < 8; i++ ){
			if( mIndex != null && mIndex.getHotClubs() != null
					&& i < mIndex.getHotClubs().size() ){
				WCClubItem clubItem = mIndex.getHotClubs().get(i);
				setContentDataForClubHomeHeaderView_AtIndex(i, clubItem);
			}else{
				setContentDataForClubHomeHeaderView_AtIndex(i, null);
			}
		}
	}
	/**
	 * A null clubItem hides the slot. Otherwise the logo is loaded with clubLogoOptions after
	 * passing through Constants.VALID_STRING, and the title is set.
	 */
	private void setContentDataForClubHomeHeaderView_AtIndex( int index,WCClubItem clubItem ){
		if( clubItem == null ){
			moduleClubRelativeLayouts[index].setVisibility(View.GONE);
		}else{
			moduleClubRelativeLayouts[index].setVisibility(View.VISIBLE);
			clubLogoImageLoader.displayImage(Constants.VALID_STRING(clubItem.getLogo()),
					moduleClubImageViewLogos[index], clubLogoOptions, null);
			moduleClubTextViewTitles[index].setText(clubItem.getTitle());
		}
	}

	@Override
	public void onClick(View v) {
		// Drops a click that FastClickUtil counts as a fast double click, so one tap cannot open
		// two screens.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			getActivity().finish();
			break;
		// The header's create-event row and the title bar's right button share this path, and both
		// require a logged-in user. Otherwise a login alert is shown and nothing opens.
		case R.id.club_home_header_relativelayout_create_event:
		case R.id.nav_title_btn_right:
			if( ! WCUser.user().isLogon() ){
				GlobalUtils.alertLogin(getActivity());
				return;
			}
			
			Intent intent = new Intent();
			intent.setClass(getActivity(), EventCreateActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.club_home_header_relativelayout_more_club:
			intent = new Intent();
			intent.setClass(getActivity(),
					ClubListActivity.class);
			getActivity().startActivity(intent);
			break;
			
		// Each slot's container and logo map to the same hot-club index, 0 to 7.
		case R.id.club_home_header_module_clubs_relativelayout_club1:
		case R.id.club_home_header_module_clubs_1_imageview_logo:
			toClubDetailPage(0);
			break;
		case R.id.club_home_header_module_clubs_relativelayout_club2:
		case R.id.club_home_header_module_clubs_2_imageview_logo:
			toClubDetailPage(1);
			break;
		case R.id.club_home_header_module_clubs_relativelayout_club3:
		case R.id.club_home_header_module_clubs_3_imageview_logo:
			toClubDetailPage(2);
			break;
		case R.id.club_home_header_module_clubs_relativelayout_club4:
		case R.id.club_home_header_module_clubs_4_imageview_logo:
			toClubDetailPage(3);
			break;
		case R.id.club_home_header_module_clubs_relativelayout_club5:
		case R.id.club_home_header_module_clubs_5_imageview_logo:
			toClubDetailPage(4);
			break;
		case R.id.club_home_header_module_clubs_relativelayout_club6:
		case R.id.club_home_header_module_clubs_6_imageview_logo:
			toClubDetailPage(5);
			break;
		case R.id.club_home_header_module_clubs_relativelayout_club7:
		case R.id.club_home_header_module_clubs_7_imageview_logo:
			toClubDetailPage(6);
			break;
		case R.id.club_home_header_module_clubs_relativelayout_club8:
		case R.id.club_home_header_module_clubs_8_imageview_logo:
			toClubDetailPage(7);
			break;
		}
	}
	
	
	/**
	 * Opens the club detail screen with the club's id as the "clubId" extra. An index outside the
	 * hot-club list, such as a hidden slot, does nothing.
	 */
	private void toClubDetailPage(int headerClubIndex){
		if( mIndex != null && mIndex.getHotClubs() != null
				&& headerClubIndex >= 0
				&& headerClubIndex < mIndex.getHotClubs().size() ){
			WCClubItem clubItem = mIndex.getHotClubs().get(headerClubIndex);
			Intent intent = new Intent();
			intent.setClass(getActivity(), ClubDetailActivity.class);
			intent.putExtra("clubId", clubItem.getIdd());
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Receives the binder from HttpConnectionService and stores the service in mService so that
	 * later loadDataFromNet calls can send requests.
	 */
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the service returns its own MBinder from onBind.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}

	/**
	 * Handles one reply from event/indexApi. A null result counts as a network failure: it shows
	 * the failure tip, stops the refresh indicator and returns early.
	 */
	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}

			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ClubHomeActivity.this.getActivity(), jsonStrResult);

				// A reply is a success only when it passes JSONUtils.isValidate, has a non-null
				// "state" equal to 0 and a non-null "data" object; anything else marks the fetch
				// as failed.
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0
						&& !jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess = true;
					
					// parseList updates mIndex from the "data" object: the items, the page, the
					// hot clubs and whether more data exists.
					mIndex.parseList(jsonObj.getJSONObject("data"));
					
					if( mIndex.getItems() != null && mIndex.getItems().size() > 0 ){
						// update banner info.
						WCEventItem itemTmp = mIndex.getItems().get(0);
						// Passes the first event's flid to WCBanner as the latest event id.
						WCBanner.banner().forceSetEventLatestIdd(itemTmp.getFlid());
					}
					
					// The header's hot clubs are refreshed only when the parsed page is 1 or -1,
					// so loading later pages leaves the header as it is.
					if( mIndex.getCurPage() == 1 || mIndex.getCurPage() == -1 ){
						setContentDataForClubHomeHeaderView();
					}
				}else{
					mIndex.isFromNetSuccess = false;
				}
				refreshDataShown();
				mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			} catch (JSONException e) {
				// On a JSON error the list is not redrawn and the update label keeps its old
				// value; only the failure flag changes.
				mIndex.isFromNetSuccess = false;
			}finally{
				// Runs for both success and parse errors, so the refresh indicator always stops
				// and the pull mode always matches hasMoreData.
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}

	}

	/*********************** life cycle *******************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GLog.d(TAG, "onCreateView()");

		// Inflated with no parent; the fragment's container attaches the returned view itself.
		View view = inflater.inflate(R.layout.activity_club_home, null, false);

		// 设置控件
		getAllWidgets(view);
		whetherReloadDataFromNet();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GLog.d(TAG, "onCreate()");

		// Uses the same width as a header slot, so a radius of half of it rounds each logo. With
		// width 225 the radius is 112.
		int widthTmp = (SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(60)) / 4;
		clubLogoOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri( R.drawable.default_pic100b_circle_3dot2 )
				.showImageOnFail( R.drawable.default_pic100b_circle_3dot2 )
				.showImageOnLoading( R.drawable.default_pic100b_circle_3dot2 )
				.delayBeforeLoading(0).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(widthTmp/2))
				.build();
		
		// Makes the next onResume bind the connection service once.
		isInitial = true;
		initialData();

		IntentFilter filter = new IntentFilter();
		filter.addAction(FORUM_POST_CREATE_SUCCESS);
		filter.addAction(FORUM_POST_DELETE_SUCCESS);
		mBroadCastReciver = new MyBroadcastReciver();
		
		// Registered on the host activity; onDestroy unregisters it from that same activity.
		getActivity().registerReceiver(mBroadCastReciver, filter);

	}

	@Override
	public void onPause() {
		super.onPause();
		GlobalUtils.onPageEnd("话吧主页");
	}

	/**
	 * True only between onCreate and the first onResume, so later resumes do not bind again.
	 */
	private boolean isInitial = false;

	@Override
	public void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();
		GlobalUtils.onPageStart("话吧主页");
		
		// bind the connection service on the first resume after onCreate
		if( isInitial ){
			// setCurrentConnService also returns early if a connection already exists, for example
			// one made by an earlier loadDataFromNet.
			setCurrentConnService();
		}
		isInitial = false;
	}


	@Override
	public void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		
		// Pairs with the registerReceiver in onCreate.
		getActivity().unregisterReceiver(mBroadCastReciver);
		if (mConnService != null) {
			// Unbinds and clears mConnService, so a later setCurrentConnService would bind again.
			getActivity().unbindService(mConnService);
			mConnService = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/***************************** broadcast receiver. *******************/
	private static final String FORUM_POST_CREATE_SUCCESS = "kBroadcast_CreateForumSuccess";
	private static final String FORUM_POST_DELETE_SUCCESS = "kBroadcast_DeleteForumSuccess";
	
	/**
	 * Listens for the two post actions registered in onCreate and compares each incoming action
	 * against them.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(FORUM_POST_CREATE_SUCCESS)) {
			} else if (intent.getAction().equals(FORUM_POST_DELETE_SUCCESS)) {
			}
		}
	}

}

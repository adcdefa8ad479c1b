/*
 * Shows the forum topic list for the user's current region in a pull-to-refresh list. The top-left
 * popup switches between the region forum and ten fixed categories, and the top-right popup offers
 * creating a topic, favorites and the user's own posts. A pull gesture sets the paging flag on the
 * shared WCForumMainIndex, loadDataFromNet posts to "forum/indexApi" through the bound
 * HttpConnectionService, and MCallBack parses the reply into that index, whose item list backs the
 * adapter. onCreate must build the index and register the broadcast receiver before onCreateView
 * wires the widgets. onResume binds the service once and resets the list when the region changes,
 * and broadcasts about created or deleted topics refresh or prune the list.
 */
package com.lanlaren.wisecity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ForumHomeAdapter;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCForumMainIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ForumHomeActivity extends Fragment implements View.OnClickListener{
	
	private final String TAG = "ForumHomeActivity";
	
	private PopupWindow m_popupWindow;  //左上角，小区话题
	private TextView tvTitle0Category;
	private TextView tvTitle;
	/**
	 * Nav-bar titles indexed by indexTitle: index 0 is the region forum title and 1 to 10 match
	 * popup text views 1 to 10.
	 */
	private String[] titles;
	
	private PopupWindow mRight_popupWindow;  //右上角
	/**
	 * Names offered in the "选择板块" dialog; the chosen index is passed to ForumCreateActivity as
	 * initialCategoryIndex.
	 */
	private String[] naviRightCategoryForCreateAForum;
	
	
	
	/**
	 * Selected title, 0 to 10; clicking the already selected title only closes the popup.
	 */
	private int indexTitle;
	
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private PullToRefreshListView mPullRefreshListView;
	private ForumHomeAdapter mAdapter;
	
	/**
	 * Holds the request parameters, paging state and parsed items; the adapter is built over the
	 * list returned by getItems() when the view is created.
	 */
	private WCForumMainIndex mIndex;
	
	/**
	 * Null until onServiceConnected runs; loadDataFromNet sends nothing while it is null.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null while a bind is requested or held; it keeps setCurrentConnService from binding
	 * twice and tells onDestroy whether to unbind.
	 */
	private MConnService mConnService;
	/**
	 * True from onCreate until the first onResume, which is the only resume that binds the
	 * service.
	 */
	private boolean isInitial = false;
	private MyBroadcastReciver mBroadCastReciver;
	
	/**
	 * Region id the list was loaded for; 0 or less means no region has been recorded yet.
	 */
	private int currentRegionIdForRequestHttpData;
	
	/**
	 * Compares the recorded id with WCRegion's current region and records the new id as a side
	 * effect, so a second call returns false. Recorded 5, current 8: true and stores 8. Recorded
	 * 5, current 5 or null: false. Recorded 0, current null: true and stays 0, so every resume
	 * reports a change until a region exists.
	 */
	private boolean shouldChangeRegion(){
		boolean isNeedChange = false;
		if (currentRegionIdForRequestHttpData<=0){
			isNeedChange = true;
			if(WCRegion.instance().getCurrentRegionItem()!=null)
				currentRegionIdForRequestHttpData = WCRegion.instance().getCurrentRegionItem().getIdd();
		}
		else{
			if (WCRegion.instance().getCurrentRegionItem() != null && WCRegion.instance().getCurrentRegionItem().getIdd() != currentRegionIdForRequestHttpData){
				isNeedChange = true;
				currentRegionIdForRequestHttpData = WCRegion.instance().getCurrentRegionItem().getIdd();
			}
		}
		return isNeedChange;
	}
	
	/**
	 * Binds at most once while mConnService is set; BIND_AUTO_CREATE starts the service if needed,
	 * and the binder arrives later in MConnService.
	 */
	private void setCurrentConnService() {
        if (mConnService != null) return;
        Intent service = new Intent(getActivity(), HttpConnectionService.class);
        mConnService = new MConnService();
        getActivity().bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	public class MConnService implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects HttpConnectionService to return its own MBinder from onBind.
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
            mService = mBinder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the connection lets setCurrentConnService bind again and makes onDestroy
            // skip unbindService.
            mConnService = null;
        }
    }
	
	/**
	 * Pull-down always asks for the first page, so the reply replaces the list from the top.
	 */
	private void doHttpPullDownToRefresh(){
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	private void doHttpPullUpToGetMore(){
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet(){
		Bundle params = new Bundle();
        params.putInt("type", mIndex.type);
        params.putInt("categoryId", mIndex.categoryId);
        params.putInt("forumMainId", mIndex.mainId);
        params.putInt("forumReplyToId", mIndex.replyToId);
        // Forced refresh sends curPage 0; otherwise the index's own page is sent, so if
        // getCurPage() returns 2 the request asks for page 2.
        params.putInt("curPage", mIndex.isForceRefreshFirstPage==true? 0 : (mIndex.getCurPage()));
        // When the service is not connected yet, this call only starts the bind and no request
        // goes out.
        if(mService!=null)
        	mService.doConnServer("forum/indexApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
        else{
        	setCurrentConnService();
        }
	}
	
	/**
	 * Handles each reply; a null string counts as a network failure, so the tip shows the
	 * network-error text.
	 */
	class MCallBack extends HttpAcceptCallBack{
		@Override
	    public void onAcceptData(String jsonStrResult) {
	        if(jsonStrResult==null){
	        	mIndex.isFromNetSuccess = false;
	        	refreshNoDataTip();
	        	// Ends the refresh animation even though nothing was parsed, so the list does not
	        	// stay in its loading state.
	        	mPullRefreshListView.onRefreshComplete();
	        	return;
	        }
	        
	        try{
	            // JSONUtils.isValidate may return null, which falls to the failure branch below.
	            JSONObject jsonObj = JSONUtils.isValidate(getActivity(), jsonStrResult);
                // A reply counts as successful only with state 0 and a non-null data object;
                // anything else keeps the current items and marks the fetch failed.
                if(jsonObj!=null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")){
                	JSONObject jsonObj_data = jsonObj.getJSONObject("data");
                	mIndex.isFromNetSuccess = true;
                	mIndex.parseList(jsonObj_data);
                	// 记录最新话题的id
                	if(mIndex.getItems() != null && mIndex.getItems().size() > 0){
                		// The first item after parsing is taken as the newest topic and its
                		// getFlid() value is handed to WCBanner.
                		WCForumItem itemTmp = mIndex.getItems().get(0);
                		WCBanner.banner().forceSetForumLatestIdd(itemTmp.getFlid());
                	}
                }else{
                	mIndex.isFromNetSuccess = false;
                }
                refreshDataShown();
                // The label uses the index's last-update date as set by parseList.
                mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
	        }
	        catch(JSONException e){
	        	mIndex.isFromNetSuccess = false;
	        }
	        finally{
	        	refreshNoDataTip();
	        	mPullRefreshListView.onRefreshComplete();
	        	mPullRefreshListView.setMode(mIndex.hasMoreData()? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
	        }
	    }
	}
	
	private void refreshDataShown(){
		mAdapter.notifyDataSetChanged();
		refreshNoDataTip();
	}
	/**
	 * Shows the tip only when there are no items: the empty-list text if the last fetch succeeded,
	 * otherwise the network-error text; any exception here is caught and ignored, leaving the tip
	 * as it was.
	 */
	private void refreshNoDataTip(){
		try {
			if (mIndex == null || mIndex.getItems() == null || mIndex.getItems().size()==0){
				frameLayoutNoDataTip.setVisibility(View.VISIBLE);
				if (mIndex.isFromNetSuccess)
					tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
				else
					tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
			else
				frameLayoutNoDataTip.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}
	
	/**
	 * With items loaded 45,000 ms ago, 45,000 < 60,000 keeps the cached list and only updates the
	 * label and pull mode; at 60,000 ms or more, or with no date or no items, the list is forced
	 * to refresh.
	 */
	private void whetherReloadDataFromNet() {
		// 数据为空，或上一次更新超过1分钟(60*1000毫秒)，则直接forceRefreshing
		if (mIndex.getLastUpdateDate() == null
				|| mIndex.getItems().size() <= 0
				|| (System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime()) >= 1 * 60 * 1000) {
			mPullRefreshListView.forceRefreshing();
		} else {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			// 根据是否还有更多数据，设置mPullRefreshListView的mode
			mPullRefreshListView
					.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
	
	/**
	 * Must run in onCreate before onCreateView, because getAllWidgets builds the adapter from
	 * mIndex.getItems(); the index starts with four zero arguments and title 0.
	 */
	private void initialData() {
		titles = new String[] {
				getCurrentMainForumTitle(),
				"本地新闻",
				"百姓杂谈",
				"法律咨询",
				"你问我答",
				"孕育心经",
				"青葱校园",
				"协会联盟",
				"养生之道",
				"农村风貌",
				"招商加盟" 
				};
		
		naviRightCategoryForCreateAForum = Constants.kForumCategoryNames;
		
		indexTitle = 0;
		
		mIndex = new WCForumMainIndex(0, 0, 0, 0);
		
	}
	
	/**
	 * Builds the top-right popup, whose three text views route to onClick; it is focusable, and
	 * with the background drawable and outside-touchable set, a touch outside closes it.
	 */
	private void initRight(){
		View viewRight = getActivity().getLayoutInflater().inflate(R.layout.popup_menu_forum_home_right, null, true);
		
		TextView tvTitle0 = (TextView) viewRight.findViewById(R.id.popup_menu_forum_home_right_cate_textview_0);
		TextView tvTitle1 = (TextView) viewRight.findViewById(R.id.popup_menu_forum_home_right_cate_textview_1);
		TextView tvTitle2 = (TextView) viewRight.findViewById(R.id.popup_menu_forum_home_right_cate_textview_2);
		
		tvTitle0.setOnClickListener(this);
		tvTitle1.setOnClickListener(this);
		tvTitle2.setOnClickListener(this);
		
		mRight_popupWindow = new PopupWindow(viewRight, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mRight_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		mRight_popupWindow.setOutsideTouchable(true);
		mRight_popupWindow.setAnimationStyle(R.style.PopupAnimation);
		
		// Tapping the popup's root view outside the three entries closes it.
		viewRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRight_popupWindow.dismiss();		
			}
		});
		
	}
	
	/**
	 * "话吧" alone when there is no region, otherwise the region's show name passed through
	 * Constants.VALID_STRING with "话吧" appended.
	 */
	private String getCurrentMainForumTitle(){
		return WCRegion.instance().getCurrentRegionItem() == null ? "话吧" : (Constants.VALID_STRING(WCRegion.instance().getCurrentRegionItem().getShowname()) + "话吧");
	}
	
	/**
	 * Builds the category popup; entry 0 shows the region title and entries 0 to 10 all route to
	 * onClick, which maps them to title indexes. onResume later updates entry 0 through
	 * tvTitle0Category.
	 */
	private void init(){
		initRight();
		
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.popup_menu_forum, null, true);//加载布局
		tvTitle0Category = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_0);
		tvTitle0Category.setText(getCurrentMainForumTitle());
		TextView tvTitle1 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_1);
		TextView tvTitle2 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_2);
		TextView tvTitle3 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_3);
		TextView tvTitle4 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_4);
		TextView tvTitle5 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_5);
		TextView tvTitle6 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_6);
		TextView tvTitle7 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_7);
		TextView tvTitle8 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_8);
		TextView tvTitle9 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_9);
		TextView tvTitle10 = (TextView) contentView.findViewById(R.id.popup_menu_forum_cate_textview_10);
		
		tvTitle0Category.setOnClickListener(this);
		tvTitle1.setOnClickListener(this);
		tvTitle2.setOnClickListener(this);
		tvTitle3.setOnClickListener(this);
		tvTitle4.setOnClickListener(this);
		tvTitle5.setOnClickListener(this);
		tvTitle6.setOnClickListener(this);
		tvTitle7.setOnClickListener(this);
		tvTitle8.setOnClickListener(this);
		tvTitle9.setOnClickListener(this);
		tvTitle10.setOnClickListener(this);
		
		m_popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		//点击其他地方消失  
		m_popupWindow.setOutsideTouchable(true);  
		m_popupWindow.setAnimationStyle(R.style.PopupAnimation);
		
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_popupWindow.dismiss();		
			}
		});
		
	}
	
	/**
	 * Configures the nav bar: back hidden, plus icon opening the right popup through onClick,
	 * title button opening the category popup. m_popupWindow is created later in init, which is
	 * fine because it is read only on click.
	 */
	private void getAllWidgets(View view){
		ImageButton btnBack = (ImageButton) view.findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setVisibility(View.GONE);
		
        tvTitle = (TextView) view.findViewById(R.id.nav_title_title_text);
        tvTitle.setText(getCurrentMainForumTitle());
        
		ImageView ivSanjiao = (ImageView) view.findViewById(R.id.nav_title_iv_down_arrow);
		ivSanjiao.setVisibility(View.VISIBLE);
        
		ImageButton ibRight = (ImageButton) view.findViewById(R.id.nav_title_imagebtn_right);
		ibRight.setVisibility(View.VISIBLE);
		ibRight.setOnClickListener(this);
		ibRight.setImageResource(R.drawable.navi_button_icon_plus);
		
		Button btnRight = (Button)view.findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.GONE);
		
		Button btnBehindTitle = (Button) view.findViewById(R.id.nav_title_btn_behind_titletext);
        btnBehindTitle.setVisibility(View.VISIBLE);
        btnBehindTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!FastClickUtil.isFastDoubleClick()){ 
					// A showing popup is dismissed first so that showAsDropDown is called on a
					// closed popup anchored to the button.
					if(m_popupWindow.isShowing()){
						m_popupWindow.dismiss();
					}
					m_popupWindow.showAsDropDown(v);
				}
			}
		});
		
        frameLayoutNoDataTip = (FrameLayout) view.findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) view.findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView)view.findViewById(R.id.forum_home_pulltorefresh_listview);
		// Both gestures set the label from the last update, then load page 0 on pull-down or the
		// current page on pull-up.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉则跟新时间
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
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions are one ahead of mIndex items, so position 1 opens item 0;
				// out-of-range positions are ignored.
				int index = position - 1;
				if (mIndex.getItems() == null || index < 0 || index >= mIndex.getItems().size())	return;
				WCForumItem forumItem = mIndex.getItems().get(index);
				//进入论坛详情
				Intent intent = new Intent(getActivity(),ForumDetailActivity.class);
				// The detail screen receives only the topic's idd.
				intent.putExtra("mainForumItemIdd", forumItem.getIdd());
				getActivity().startActivity(intent);
			}
		});
		
		// Loads the next page as soon as the last row is visible, without a pull-up gesture, but
		// only while hasMoreData() is true.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
            public void onLastItemVisible() {
				if(mIndex.hasMoreData()) doHttpPullUpToGetMore();
            }
        });
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
	    registerForContextMenu(actualListView);
	    // The adapter shares mIndex's item list, so notifyDataSetChanged in refreshDataShown
	    // redraws whatever the index holds.
	    mAdapter = new ForumHomeAdapter(getActivity(), mIndex.getItems(), true);
	    actualListView.setAdapter(mAdapter);
		
		
	}

	@Override
	public void onClick(View v) {
		if(!FastClickUtil.isFastDoubleClick()){
			// Category entries map to 100 plus their number, so entry 0 (100) passes the > 0 test
			// while unmatched ids stay at -1; textview_3 gives 103, then 3, showing titles[3]
			// "法律咨询".
			int clickedTitleIndex = -1;
			switch (v.getId()) {
			case R.id.popup_menu_forum_cate_textview_0:
				clickedTitleIndex = 100;
				break;
			case R.id.popup_menu_forum_cate_textview_1:
				clickedTitleIndex = 101;
				break;
			case R.id.popup_menu_forum_cate_textview_2:
				clickedTitleIndex = 102;
				break;
			case R.id.popup_menu_forum_cate_textview_3:
				clickedTitleIndex = 103;
				break;
			case R.id.popup_menu_forum_cate_textview_4:
				clickedTitleIndex = 104;
				break;
			case R.id.popup_menu_forum_cate_textview_5:
				clickedTitleIndex = 105;
				break;
			case R.id.popup_menu_forum_cate_textview_6:
				clickedTitleIndex = 106;
				break;
			case R.id.popup_menu_forum_cate_textview_7:
				clickedTitleIndex = 107;
				break;
			case R.id.popup_menu_forum_cate_textview_8:
				clickedTitleIndex = 108;
				break;
			case R.id.popup_menu_forum_cate_textview_9:
				clickedTitleIndex = 109;
				break;
			case R.id.popup_menu_forum_cate_textview_10:
				clickedTitleIndex = 110;
				break;
				
			default:
				break;
			}
			
			if(clickedTitleIndex>0){
				if(m_popupWindow.isShowing()){
					m_popupWindow.dismiss();
				}
				clickedTitleIndex = clickedTitleIndex-100;
				// Choosing a new category resets the index to it, redraws, and lets
				// whetherReloadDataFromNet decide whether to fetch.
				if(clickedTitleIndex!=indexTitle){
					indexTitle = clickedTitleIndex;
					tvTitle.setText(titles[clickedTitleIndex]);
					mIndex.resetWithCategory(clickedTitleIndex);
					refreshDataShown();
					whetherReloadDataFromNet();
				}
			}else{
				
				// Each right-menu action needs a logged-in user; otherwise alertLogin is shown and
				// break leaves the popup as it is.
				switch (v.getId()) {
				case R.id.nav_title_imagebtn_right:
					if(!WCUser.user().isLogon()){
						GlobalUtils.alertLogin(getActivity());
						break;
					}
					if(mRight_popupWindow.isShowing()){
						mRight_popupWindow.dismiss();
					}
					mRight_popupWindow.showAsDropDown(v);
					break;
				case R.id.popup_menu_forum_home_right_cate_textview_0:
					{
						if(!WCUser.user().isLogon()){
							GlobalUtils.alertLogin(getActivity());
							break;
						}
						// No entry is preselected (-1); the tapped index becomes
						// initialCategoryIndex and doType 1 is passed to ForumCreateActivity.
						new AlertDialog.Builder(getActivity()).setTitle("选择板块").setSingleChoiceItems(naviRightCategoryForCreateAForum, -1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								//进入发表话题
								Intent intent = new Intent();
								intent.setClass(getActivity(), ForumCreateActivity.class);
								intent.putExtra("initialCategoryIndex", which);
								intent.putExtra("doType", 1);
								getActivity().startActivity(intent);
							}
						}).show();
						// The popup closes right after the dialog opens; the dialog stays on
						// screen.
						if(mRight_popupWindow.isShowing()){
							mRight_popupWindow.dismiss();
						}
					}
					break;
				case R.id.popup_menu_forum_home_right_cate_textview_1:
					{
						if(!WCUser.user().isLogon()){
							GlobalUtils.alertLogin(getActivity());
							break;
						}
						Intent intent = new Intent();
						intent.setClass(getActivity(), ForumMyFavoriteActivity.class);
						getActivity().startActivity(intent);
						if(mRight_popupWindow.isShowing()){
							mRight_popupWindow.dismiss();
						}
					}
					break;
				case R.id.popup_menu_forum_home_right_cate_textview_2:
					{
						if(!WCUser.user().isLogon()){
							GlobalUtils.alertLogin(getActivity());
							break;
						}
						Intent intent = new Intent();
						intent.setClass(getActivity(), ForumMyPublishActivity.class);
						getActivity().startActivity(intent);
						if(mRight_popupWindow.isShowing()){
							mRight_popupWindow.dismiss();
						}
					}
					break;
				default:
					break;
				}
				
			}
		
		}
	}

	/**
	 * Order matters: widgets and adapter first, then the popups, then the reload check that may
	 * start a refresh.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GLog.d(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.activity_forum_home, null, false);
		getAllWidgets(view);
		init();
		
		whetherReloadDataFromNet();
        return view;
	}
	
	@Override
	public void	onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");
		
		// Records the current region now, so the first onResume's shouldChangeRegion returns false
		// when a region already exists.
		currentRegionIdForRequestHttpData = WCRegion.instance().getCurrentRegionItem()!=null?WCRegion.instance().getCurrentRegionItem().getIdd():0;
		isInitial = true;
		initialData();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_CreateForumSuccess");
		filter.addAction("kBroadcast_DeleteForumSuccess");
		mBroadCastReciver = new MyBroadcastReciver();
		// Registered with the activity here and unregistered in onDestroy; the two action strings
		// must match the senders'.
		getActivity().registerReceiver(mBroadCastReciver, filter);
		
	}
	
	/**
	 * A successful create shows an invitation dialog and forces a refresh; a delete removes the
	 * item by idd and redraws without a network call.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("kBroadcast_CreateForumSuccess")){
				boolean IsCreateForumSuccess = intent.getBooleanExtra("IsCreateForumSuccess", false);
				if (IsCreateForumSuccess){
					new AlertDialog.Builder(getActivity())
					.setTitle("进入一个话题，点击右下角“分享”按钮")
					.setMessage("邀请好友一起聊起来吧(^_^)")
					.setNegativeButton("确定", null)
					.show();
					mPullRefreshListView.forceRefreshing();
				}
			}
			else if(intent.getAction().equals("kBroadcast_DeleteForumSuccess")){
				// A missing extra gives id 0, which is passed to deleteAForumItem unchanged.
				int toDeleteForumItemIdd = intent.getIntExtra("toDeleteMainForumItemIdd", 0);
				mIndex.deleteAForumItem(toDeleteForumItemIdd);
				refreshDataShown();
			}
			
		}
	}
	
	
	
	@Override
    public void onPause() {
        super.onPause();
        // Pairs with onPageStart in onResume using the same page name.
        GlobalUtils.onPageEnd("话吧主页");
    }
	
	@Override
	public void onResume() {
		GLog.d(TAG, "onResume()");
		
		super.onResume();
		GlobalUtils.onPageStart("话吧主页");
		// The service is bound only on the first resume after onCreate. loadDataFromNet binds it
		// whenever mService is still null and no connection is held.
		if (isInitial)
			setCurrentConnService();
		isInitial = false;
		
		// On a region change, titles and entry 0 are rebuilt because index 0 names the region;
		// going from region 5 to 8 shows region 8's name with "话吧" and resets to category 0.
		if (shouldChangeRegion()){
			titles = new String[] {
					getCurrentMainForumTitle(),
					"本地新闻",
					"百姓杂谈",
					"法律咨询",
					"你问我答",
					"孕育心经",
					"青葱校园",
					"协会联盟",
					"养生之道",
					"农村风貌",
					"招商加盟" 
					};
			tvTitle0Category.setText(getCurrentMainForumTitle());
			tvTitle.setText(getCurrentMainForumTitle());
			
			indexTitle = 0;
			
			mIndex.resetWithCategory(0);
			
			refreshDataShown();
			// With the date cleared, a later category switch in whetherReloadDataFromNet always
			// refreshes instead of trusting the old timestamp.
			mIndex.setLastUpdateDate(null);
			mPullRefreshListView.forceRefreshing();
		}
	}
	
	@Override
	public void onDestroy(){
		GLog.d(TAG, "onDestroy()");
		// Matches the registration made in onCreate.
		getActivity().unregisterReceiver(mBroadCastReciver);
		
		// Unbinds only the connection held. It is null after a disconnect.
		if (mConnService != null){
			getActivity().unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
}

/*
 * Drives the home tab: a pull-to-refresh list of shops whose header holds an auto-scrolling banner
 * pager, a grid of module shortcuts with new-message dots, and a nav bar with a region label and a
 * weather button. Banner items, home shops and dot flags all come from the shared
 * WCBanner.banner() object. WCHomeBannerTask fills that object, and the pager, list adapter and
 * dots are then redrawn from it. onCreate registers a broadcast receiver and starts the scroll
 * timer, onCreateView builds every widget the later refreshes touch, and onResume decides whether
 * banner or weather data is stale enough to reload.
 */
package com.lanlaren.wisecity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.MainBannerPagerAdapter;
import com.lanlaren.wisecity.adapter.MainTabHomeAdapter;
import com.lanlaren.wisecity.model.item.GWeather;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCBannerItem;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * Fragment that is also the shared click listener for the header module views, routing each tap by
 * view id in onClick. The view fields below are assigned in getAllWidgets during onCreateView, so
 * no refresh method may run before that.
 */
@SuppressLint("ValidFragment")
public class MainTabHomeActivity extends Fragment implements View.OnClickListener{
	private final String TAG = "MainTabHomeActivity";
	/**
	 * True between onResume and onStop; the banner timer keeps firing either way but only turns
	 * pages while this is set.
	 */
	private boolean isShown = false;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled for the
	 * whole fragment lifetime, including while the tab is paused or stopped.
	 */
	private MyBroadcastReciver mBroadCastReciver;
	private TextView regionTitleTextView;
	private Button btnWeather;
	private MainTabHomeAdapter mAdapter;
	
	/**
	 * Dot views taken from the header, one per module, shown or hidden by
	 * setDataForAllNewMessageTipViews.
	 */
	private View newMessageTipView_ershou;
	private View newMessageTipView_gongzuo;
	private View newMessageTipView_zufang;
	private View newMessageTipView_dazhe;
	private View newMessageTipView_pinche;
	private View newMessageTipView_julebu;
	
	private RelativeLayout mBannerContainer;
	private ViewPager mBannerContentViewPager;
	private MainBannerPagerAdapter mBannerContentViewPagerAdapter;

	/**
	 * Delay between automatic banner page turns in milliseconds: 5 * 1000 = 5000 ms, i.e. five
	 * seconds.
	 */
	private int kTime_Interval_BannerAutoScroll = 5*1000;
	private Handler bannerAutoScrollHandler = new Handler();;
	/**
	 * Self-rescheduling timer task, first posted in onCreate and reposted at the start of each
	 * run, so the chain continues until onDestroy removes it.
	 */
	private Runnable bannerAutoScrollRunnable =  new Runnable(){
		@Override
		public void run() {
			try{
			// Reposting before the page turn means a failure in the work below does not end later
			// turns.
			bannerAutoScrollHandler.postDelayed(this, kTime_Interval_BannerAutoScroll);
			if(WCBanner.banner().hasAppHomeBannerItemData() && isShown){
		        // Wraps to the first page after the last one: with 3 banners and current item 2,
		        // (2 + 1) % 3 = 0.
		        int nextItem = (mBannerContentViewPager.getCurrentItem() + 1)%WCBanner.banner().getAppHomeBanner().size();
				mBannerContentViewPager.setCurrentItem(nextItem, true);
			}
			}catch(Exception e){
				
			}
		}
	    };
	    
	/**
	 * Runs when the region-changed broadcast arrives. The banner cache is cleared before the
	 * pager, shop adapter and dots are redrawn, so they show the cleared state at once instead of
	 * waiting for the new request. Weather data is likewise discarded through GWeather before a
	 * fresh fetch starts.
	 */
	private void resetAllContentAfterRegionChanged(){
		resetDataForNaviTitleRegionLabel();
		
		WCBanner.clearCurrentCache(); 
		refreshBannerAndMenuView();
		mAdapter.notifyDataSetChanged();
		setDataForAllNewMessageTipViews();
		startLoadBannerFromNet();
		
		GWeather.deleteFromLocalAndClearInMemory();
		startLoadWeatherFromNet();
	}
	
	/**
	 * Shows the current region's display name after a fixed prefix, or blanks the label when no
	 * region is chosen or its name fails CHECK_VALID_STRING.
	 */
	private void resetDataForNaviTitleRegionLabel(){
		if(WCRegion.instance().getCurrentRegionItem() != null 
				&& Constants.CHECK_VALID_STRING(WCRegion.instance().getCurrentRegionItem().getShowname())){
			regionTitleTextView.setText("在"+Constants.VALID_STRING(WCRegion.instance().getCurrentRegionItem().getShowname()));
		}else{
			regionTitleTextView.setText("");
		}
	}
	
	/**
	 * Used by the region label tap and by any action that needs a region that is not yet set.
	 */
	private void jumpToManageRegionActivity(){
		Intent intent = new Intent(getActivity(), WCManageRegionActivity.class);
		getActivity().startActivity(intent);
	}
		
	/**
	 * Called once from onCreateView. It assigns the view fields that the refresh, banner and
	 * weather methods dereference. The header is added before setAdapter, which is why
	 * initialMainTabHomeHeaderView runs before mAdapter is created.
	 */
	private void getAllWidgets(View view) {
		((LinearLayout)view.findViewById(R.id.nav_title_common_region_ll_regionmain)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpToManageRegionActivity();
			}
		});
		regionTitleTextView = (TextView)view.findViewById(R.id.nav_title_common_region_ll_region_showname);
		resetDataForNaviTitleRegionLabel();
		
		btnWeather = (Button)view.findViewById(R.id.nav_title_btn_right);
		btnWeather.setVisibility(View.VISIBLE);
		btnWeather.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that come too close together are ignored. When no region is set, the user
				// is sent to pick one instead of opening the weather details.
				if(!FastClickUtil.isFastDoubleClick()){
					if(WCRegion.instance().getCurrentRegionItem() == null){
						jumpToManageRegionActivity();
					}else{
						GlobalUtils.onEvent(getActivity(), "HomeWeather");
						changeToWeatherDetail();
					}
				}
			}
		});
		refreshNaviRightWeatherLabelTextShown();
		
		mPullRefreshListView = (PullToRefreshListView)view.findViewById(R.id.main_tab_home_pulltorefresh_listview);
		// Pull-down reloads banner data; the pull-up callback is empty, so only pulling down
		// fetches anything.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Shows when the banner data last arrived while the new request runs;
				// onPostExecute sets the label again with the newer date.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(WCBanner.banner().getLastUpdateDate()));
				startLoadBannerFromNet();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list has two header rows before the shop items
				int tmpIndex = position - 2;
				// Position 2 maps to shop 0, and positions 0 and 1 return early. The check also
				// covers a null shop list or a position past its end.
				if(WCBanner.banner().getHomeShops() == null || tmpIndex < 0 
        				|| tmpIndex >= WCBanner.banner().getHomeShops().size()){
					return;
				}
				WCShopItem shopItem = WCBanner.banner().getHomeShops().get(tmpIndex);
				Intent intent = new Intent(getActivity(), ShopHomePageActivity.class);
				intent.putExtra("shopId", shopItem.getIdd());
				intent.putExtra("initialShopName", Constants.VALID_STRING(shopItem.getName()));
				startActivity(intent);
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {	
			@Override
			public void onLastItemVisible() {
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		initialMainTabHomeHeaderView(actualListView);
		
		// The adapter is built over the list getHomeShops() returns at this moment; later loads
		// only call notifyDataSetChanged on it.
		mAdapter = new MainTabHomeAdapter(getActivity(), WCBanner.banner().getHomeShops());
		mAdapter.notifyDataSetChanged();
		actualListView.setAdapter(mAdapter);
	}
	
	/**
	 * Each dot is visible only when WCBanner reports new content for that module's fixed banner
	 * object id.
	 */
	private void setDataForAllNewMessageTipViews(){
		newMessageTipView_ershou.setVisibility(WCBanner.banner().hasNewWithBannerItemObjectId(11) ? View.VISIBLE : View.GONE);
		newMessageTipView_gongzuo.setVisibility(WCBanner.banner().hasNewWithBannerItemObjectId(12) ? View.VISIBLE : View.GONE);
		newMessageTipView_zufang.setVisibility(WCBanner.banner().hasNewWithBannerItemObjectId(10) ? View.VISIBLE : View.GONE);
		newMessageTipView_dazhe.setVisibility(WCBanner.banner().hasNewWithBannerItemObjectId(6) ? View.VISIBLE : View.GONE);
		newMessageTipView_pinche.setVisibility(WCBanner.banner().hasNewWithBannerItemObjectId(2) ? View.VISIBLE : View.GONE);
		newMessageTipView_julebu.setVisibility(WCBanner.banner().hasNewWithBannerItemObjectId(13) ? View.VISIBLE : View.GONE);
	}
	
	ArrayList<View> bannerListViews;//banner切换用的page list
	/**
	 * Inflates the list header, sizes the banner to the screen and wires the banner pager. It also
	 * caches the dot views and makes every module tile and logo clickable, then adds the header as
	 * a non-selectable list row.
	 */
	private void initialMainTabHomeHeaderView(ListView actualListView){
		View headerView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.activity_main_tab_home_header, actualListView, false);
		mBannerContainer = (RelativeLayout) headerView.findViewById(R.id.main_tab_home_banner_header_relativelayout);
		
		int widthTmp = SystemUtil.getScreenWidthIntPx();
		ViewGroup.LayoutParams lpTmp = mBannerContainer.getLayoutParams();
		lpTmp.width = widthTmp;
		// Keeps the banner at a 2:1 shape: a 1080 px wide screen gives a 1080 x 540 px banner.
		lpTmp.height = widthTmp * 50/100;
		mBannerContainer.setLayoutParams(lpTmp);
		
		mBannerContentViewPager = (ViewPager) headerView.findViewById(R.id.main_banner_view_pager);

		bannerListViews = new ArrayList<View>();
		// The action name given to the pager adapter is the same one the onCreate receiver listens
		// for. Its handler reads a bannerIndex extra to open the tapped banner.
		mBannerContentViewPagerAdapter = new MainBannerPagerAdapter(bannerListViews, "kBroadcast_BannerAppHomeClicked");
		mBannerContentViewPagerAdapter.setListViews(bannerListViews);// 设置pageView
		mBannerContentViewPager.setAdapter(mBannerContentViewPagerAdapter);
		mBannerContentViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override  
	        public void onPageScrollStateChanged(int state) {
			}
	        @Override  
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
	        }  
	        @Override  
	        public void onPageSelected(int index) {  
	        	if(bannerListViews.size() > 0){
	        		int curIndex = index % bannerListViews.size();
	        	}
		     }  
	    });
		
		newMessageTipView_ershou =  headerView.findViewById(R.id.main_tab_home_header_module_2ershou_view_new_message);
		newMessageTipView_gongzuo =  headerView.findViewById(R.id.main_tab_home_header_module_3gongzuo_view_new_message);
		newMessageTipView_zufang =  headerView.findViewById(R.id.main_tab_home_header_module_4zufang_view_new_message);
		newMessageTipView_dazhe =  headerView.findViewById(R.id.main_tab_home_header_module_5dazhe_view_new_message);
		newMessageTipView_pinche =  headerView.findViewById(R.id.main_tab_home_header_module_6pinche_view_new_message);
		newMessageTipView_julebu =  headerView.findViewById(R.id.main_tab_home_header_module_7huwaiyule_view_new_message);
		
		// Eight grid tiles; a tile and its logo both route to the same module in onClick.
		RelativeLayout[] module4ItemsALineRelativeLayouts = new RelativeLayout[8];
		ImageView[] module4ItemsALineImageViewLogos = new ImageView[8];
		
		module4ItemsALineRelativeLayouts[0] = (RelativeLayout) headerView.findViewById(R.id.main_tab_home_header_module_1guangjie_relativelayout);
		module4ItemsALineRelativeLayouts[1] = (RelativeLayout) headerView.findViewById(R.id.main_tab_home_header_module_2ershou_relativelayout);
		module4ItemsALineRelativeLayouts[2] = (RelativeLayout) headerView.findViewById(R.id.main_tab_home_header_module_3gongzuo_relativelayout);
		module4ItemsALineRelativeLayouts[3] = (RelativeLayout) headerView.findViewById(R.id.main_tab_home_header_module_4zufang_relativelayout);
		module4ItemsALineRelativeLayouts[4] = (RelativeLayout) headerView.findViewById(R.id.main_tab_home_header_module_5dazhe_relativelayout);
		module4ItemsALineRelativeLayouts[5] = (RelativeLayout) headerView.findViewById(R.id.main_tab_home_header_module_6pinche_relativelayout);
		module4ItemsALineRelativeLayouts[6] = (RelativeLayout) headerView.findViewById(R.id.main_tab_home_header_module_7huwaiyule_relativelayout);
		module4ItemsALineRelativeLayouts[7] = (RelativeLayout) headerView.findViewById(R.id.main_tab_home_header_module_8changyongdianhua_relativelayout);
		
		module4ItemsALineRelativeLayouts[0].setOnClickListener(this);
		module4ItemsALineRelativeLayouts[1].setOnClickListener(this);
		module4ItemsALineRelativeLayouts[2].setOnClickListener(this);
		module4ItemsALineRelativeLayouts[3].setOnClickListener(this);
		module4ItemsALineRelativeLayouts[4].setOnClickListener(this);
		module4ItemsALineRelativeLayouts[5].setOnClickListener(this);
		module4ItemsALineRelativeLayouts[6].setOnClickListener(this);
		module4ItemsALineRelativeLayouts[7].setOnClickListener(this);
		
		((RelativeLayout)headerView.findViewById(R.id.main_tab_home_header_module_21waimai_relativelayout)).setOnClickListener(this);
		((RelativeLayout)headerView.findViewById(R.id.main_tab_home_header_module_22jiudian_relativelayout)).setOnClickListener(this);
		((RelativeLayout)headerView.findViewById(R.id.main_tab_home_header_module_23bendifuwu_relativelayout)).setOnClickListener(this);
		((RelativeLayout)headerView.findViewById(R.id.main_tab_home_header_module_24jiajubaihuo_relativelayout)).setOnClickListener(this);
		
		module4ItemsALineImageViewLogos[0] = (ImageView)headerView.findViewById(R.id.main_tab_home_header_module_1guangjie_imageview_pic);
		module4ItemsALineImageViewLogos[1] = (ImageView)headerView.findViewById(R.id.main_tab_home_header_module_2ershou_imageview_pic);
		module4ItemsALineImageViewLogos[2] = (ImageView)headerView.findViewById(R.id.main_tab_home_header_module_3gongzuo_imageview_pic);
		module4ItemsALineImageViewLogos[3] = (ImageView)headerView.findViewById(R.id.main_tab_home_header_module_4zufang_imageview_pic);
		module4ItemsALineImageViewLogos[4] = (ImageView)headerView.findViewById(R.id.main_tab_home_header_module_5dazhe_imageview_pic);
		module4ItemsALineImageViewLogos[5] = (ImageView)headerView.findViewById(R.id.main_tab_home_header_module_6pinche_imageview_pic);
		module4ItemsALineImageViewLogos[6] = (ImageView)headerView.findViewById(R.id.main_tab_home_header_module_7huwaiyule_imageview_pic);
		module4ItemsALineImageViewLogos[7] = (ImageView)headerView.findViewById(R.id.main_tab_home_header_module_8changyongdianhua_imageview_pic);
		
		module4ItemsALineImageViewLogos[0].setOnClickListener(this);
		module4ItemsALineImageViewLogos[1].setOnClickListener(this);
		module4ItemsALineImageViewLogos[2].setOnClickListener(this);
		module4ItemsALineImageViewLogos[3].setOnClickListener(this);
		module4ItemsALineImageViewLogos[4].setOnClickListener(this);
		module4ItemsALineImageViewLogos[5].setOnClickListener(this);
		module4ItemsALineImageViewLogos[6].setOnClickListener(this);
		module4ItemsALineImageViewLogos[7].setOnClickListener(this);
		
		// Logo height is a quarter of the screen width less 40 dp. For example, 1080 / 4 = 270 px,
		// minus 120 px if dip2px(40) returns 120, gives 150 px.
		for(ImageView rlTmp : module4ItemsALineImageViewLogos){
			rlTmp.setOnClickListener(this);
			lpTmp = rlTmp.getLayoutParams();
			lpTmp.height = (SystemUtil.getScreenWidthIntPx() / 4 - SystemUtil.dip2px(40.0F));
			rlTmp.setLayoutParams(lpTmp);
		}
		
		// The false argument marks the header as not selectable, so its area does not trigger the
		// list's item click handler and taps reach the tile listeners.
		actualListView.addHeaderView(headerView, null, false);
	}
	
	@Override
	public void onClick(View v) {
		// Shared guard for all tile and logo taps, so a quick double tap opens only one screen.
		if(FastClickUtil.isFastDoubleClick()){
			return;
		}
		// Tiles 1 to 8 accept either their layout id or their logo id; the four extra tiles accept
		// only their layout id.
		switch (v.getId())
		{
			case R.id.main_tab_home_header_module_1guangjie_relativelayout:
			case R.id.main_tab_home_header_module_1guangjie_imageview_pic:{
				enterModuleHomePage_GuangGuangJie();
				break;
			}
			case R.id.main_tab_home_header_module_2ershou_relativelayout:
			case R.id.main_tab_home_header_module_2ershou_imageview_pic:
			{
				enterModuleHomePage_ErShou();
				break;
			}
			case R.id.main_tab_home_header_module_3gongzuo_relativelayout:
			case R.id.main_tab_home_header_module_3gongzuo_imageview_pic:{
				enterModuleHomePage_GongZuo();
				break;
			}
			case R.id.main_tab_home_header_module_4zufang_relativelayout:
			case R.id.main_tab_home_header_module_4zufang_imageview_pic:{
				enterModuleHomePage_ZuFang();
				break;
			}
			case R.id.main_tab_home_header_module_5dazhe_relativelayout:
			case R.id.main_tab_home_header_module_5dazhe_imageview_pic:
			{
				enterModuleHomePage_DaZheYouHui();
				break;
			}
			case R.id.main_tab_home_header_module_6pinche_relativelayout:
			case R.id.main_tab_home_header_module_6pinche_imageview_pic:{
				enterModuleHomePage_PinChe();
				break;
			}
			case R.id.main_tab_home_header_module_7huwaiyule_relativelayout:
			case R.id.main_tab_home_header_module_7huwaiyule_imageview_pic:{
				enterModuleHomePage_Club();
				break;
			}
			case R.id.main_tab_home_header_module_8changyongdianhua_relativelayout:
			case R.id.main_tab_home_header_module_8changyongdianhua_imageview_pic:
			{
				enterModuleHomePage_ChangYongDianHua();
				break;
			}
			case R.id.main_tab_home_header_module_21waimai_relativelayout:{
				enterModuleHomePage_MeiShiWaiMai();
				break;
			}
			case R.id.main_tab_home_header_module_22jiudian_relativelayout:{
				enterModuleHomePage_KuaiJieJiuDian();
				break;
			}
			case R.id.main_tab_home_header_module_23bendifuwu_relativelayout:{
				enterModuleHomePage_BenDiFuWu();
				break;
			}
			case R.id.main_tab_home_header_module_24jiajubaihuo_relativelayout:{
				enterModuleHomePage_JiaJuBaiHuo();
				break;
			}
			case R.id.club_home_header_relativelayout_more_club:{
				Intent intent = new Intent();
				intent.setClass(getActivity(), ClubListActivity.class);
				getActivity().startActivity(intent);
				break;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GLog.d(TAG,"onCreateView()");
		View view = inflater.inflate(R.layout.activity_main_tab_home, null, false);
		// All widgets are built and wired before the view is returned, so the later onResume finds
		// them ready.
		getAllWidgets(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG,"onCreate()");
		
		//注册广播
		IntentFilter filter = new IntentFilter();
		// These four actions are the ones MyBroadcastReciver.onReceive handles; an action added
		// here needs a matching branch there.
		filter.addAction("kBroadcast_Region_Changed");
		filter.addAction("kBroadcast_WeatherRefresh");
		filter.addAction("kBroadcast_BannerAppHomeClicked");
		filter.addAction("kBroadcast_AppHome_Refresh_HomeMenuData");
		mBroadCastReciver = new MyBroadcastReciver();
		getActivity().registerReceiver(mBroadCastReciver, filter);
		
		// Starts the auto-scroll chain. Until onResume sets isShown, each run only reschedules
		// itself.
		bannerAutoScrollHandler.postDelayed(bannerAutoScrollRunnable, kTime_Interval_BannerAutoScroll);
	}

	@Override
	public void onResume() {
		super.onResume();
		GLog.d(TAG,"onResume()");
		// Marks the tab visible for the banner timer. The banner and dots are then redrawn from
		// cached data before any decision about network loads.
		isShown = true;
		
		refreshBannerAndMenuView();
		setDataForAllNewMessageTipViews();
		
		// Without a region nothing is loaded. A dialog with no cancel option leads to the region
		// screen, and onResume runs again when the user comes back.
		if(WCRegion.instance().getCurrentRegionItem() == null){
			new AlertDialog.Builder(getActivity())
    		.setTitle("请选择您所在地域")
    		.setCancelable(false)
    		.setNegativeButton("确定", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				jumpToManageRegionActivity();
    			}
    		}).show();
		}else{
	
			// Banner data is refetched when missing, from an earlier day, or older than 1,800,000
			// ms (30 minutes). For example, data fetched at 09:10 is reused until 09:40 on the
			// same day.
			if(WCBanner.banner() == null 
					|| WCBanner.banner().getLastUpdateDate() == null
					|| !DateUtil.isToday(WCBanner.banner().getLastUpdateDate())
					|| (System.currentTimeMillis()-WCBanner.banner().getLastUpdateDate().getTime()) > 1800000L){
				startLoadBannerFromNet();
			}
			
			// Weather is refetched when missing or older than 3,600,000 ms (one hour); unlike the
			// banner there is no same-day check.
			if(GWeather.weather() == null
					|| GWeather.weather().getLastUpdateDate() == null
					|| GWeather.weather().getInfo() == null
					|| (System.currentTimeMillis()-GWeather.weather().getLastUpdateDate().getTime()) > 3600000L ){
				startLoadWeatherFromNet();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		GLog.d(TAG,"onPause()");
		
		// Cancels any in-flight banner request, so its onPostExecute does not run against a paused
		// tab. onResume decides again whether to reload.
		stopLoadBannerFromNet();
	}

	@Override
	public void onStop() {
		super.onStop();
		GLog.d(TAG,"onStop()");
		// Stops page turns while the tab is hidden; the timer itself keeps running until
		// onDestroy.
		isShown = false;
	}

	@Override
	public void onDestroy() {
		// Undoes the receiver and timer registrations made in onCreate before the superclass
		// teardown.
		getActivity().unregisterReceiver(mBroadCastReciver);
		bannerAutoScrollHandler.removeCallbacks(bannerAutoScrollRunnable);
		
		super.onDestroy();
		GLog.d(TAG,"onDestroy()");
	}
	
	/**
	 * Opens the screen for a tapped banner according to its kind. An index outside the current
	 * banner list does nothing, including the receiver's -1 default. For kinds 2 and 4 a
	 * non-positive object id falls back to the module home, and for 3, 6 and 10 it does nothing.
	 * Unlisted kinds do nothing beyond sending the HomeBanner event.
	 */
	private void clickedBannerAtIndex(int bannerIndex){
		if(bannerIndex < 0 || bannerIndex >= WCBanner.banner().getAppHomeBanner().size()){
			return;
		}
		WCBannerItem bannerItem = WCBanner.banner().getAppHomeBanner().get(bannerIndex);
		int kind = bannerItem.getKind();
		int objectId = bannerItem.getObjectId();
		
		GlobalUtils.onEvent(getActivity(), "HomeBanner");
		switch(kind){
			case 1:
			{
				Intent intent = new Intent(getActivity(), ContactUsActivity.class);
				intent.putExtra("isSetToTop", false);
				startActivity(intent);
				break;
			}
			case 2:
			{
				if(objectId > 0){
					Intent intent = new Intent(getActivity(), ShopHomePageActivity.class);
					intent.putExtra("shopId", objectId);
					startActivity(intent);
				}else{
					enterModuleHomePage_GuangGuangJie();
				}
				
				break;
			}
			case 3:
			{
				if(objectId > 0){
					Intent intent = new Intent(getActivity(), ShopItemDetailActivity.class);
					intent.putExtra("showNaviRightShop", true);
					intent.putExtra("isOwner", false);
					intent.putExtra("shopUserId", 0);
					// Only itemId identifies the item here; shopUserId and shopId are passed as 0.
					intent.putExtra("shopId", 0);
					intent.putExtra("itemId", objectId);
					startActivity(intent);
				}
				break;
			}
			case 4://ZheKouItem
			{
				if(objectId > 0){
					Intent intent = new Intent(getActivity(), ShopSalesDetailActivity.class);
					intent.putExtra("showNaviRightShop", true);
					intent.putExtra("shopId", objectId);
					startActivity(intent);
				}else{
					enterModuleHomePage_DaZheYouHui();
				}
				break;
			}
			case 6:
			{
				if(objectId > 0){
					Intent intent = new Intent(getActivity(), PictureWordDetailActivity.class);
					intent.putExtra("pictureWordId", objectId);
					startActivity(intent);
				}
				break;
			}
			case 7://url
			{
				Intent intent = new Intent(getActivity(), WCWebViewActivity.class);
				intent.putExtra("webUrlString",  bannerItem.getWeburl());
				// Falls back to a fixed title when the banner's board title is null or empty.
				intent.putExtra("webTitle", bannerItem.getBoardTitle() == null || bannerItem.getBoardTitle().length() <= 0 ? "一县天" : bannerItem.getBoardTitle());
				startActivity(intent);
				break;
			}
			case 10://ForumItem
			{
				Intent intent = new Intent();
				if(objectId > 0){
					intent.setClass(getActivity(), ForumDetailActivity.class);
					intent.putExtra("mainForumItemIdd", objectId);
					startActivity(intent);
				}
				break;
			}
			case 13:{
				enterModuleHomePage_PinChe();
				break;
			}
			case 14:{
				enterModuleHomePage_ZuFang();
				break;
			}
			case 15:{
				enterModuleHomePage_ErShou();
				break;
			}
			case 16:{
				enterModuleHomePage_GongZuo();
				break;
			}
		}
	}
	
	/**
	 * Each enter method sends its named event through GlobalUtils.onEvent where one is present and
	 * starts one screen. DealHomeActivity serves four modules, told apart by the dealKind extra
	 * (3, 1, 2 and 5).
	 */
	private void enterModuleHomePage_GuangGuangJie(){
		GlobalUtils.onEvent(getActivity(), "HomeGuangjie");
		Intent intent = new Intent(getActivity(), ShopHomeActivity.class);
		startActivity(intent);
	}
	
	private void enterModuleHomePage_GongZuo(){
		GlobalUtils.onEvent(getActivity(), "HomeGongzuo");
		Intent intent = new Intent(getActivity(), DealHomeActivity.class);
		intent.putExtra("dealKind", 3);
		startActivity(intent);
	}
	
	private void enterModuleHomePage_ErShou(){
		GlobalUtils.onEvent(getActivity(), "HomeErshou");
		Intent intent = new Intent(getActivity(), DealHomeActivity.class);
		intent.putExtra("dealKind", 1);
		startActivity(intent);
	}
	
	private void enterModuleHomePage_ZuFang(){
		GlobalUtils.onEvent(getActivity(), "HomeZufang");
		Intent intent = new Intent(getActivity(), DealHomeActivity.class);
		intent.putExtra("dealKind", 2);
		startActivity(intent);
	}
	
	private void enterModuleHomePage_PinChe(){
		GlobalUtils.onEvent(getActivity(), "HomePinche");
		Intent intent = new Intent(getActivity(), DealHomeActivity.class);
		intent.putExtra("dealKind", 5);
		startActivity(intent);
	}
	
	private void enterModuleHomePage_ChangYongDianHua(){
		GlobalUtils.onEvent(getActivity(), "HomeDianhua");
		Intent intent = new Intent(getActivity(), YellowPageHomeActivity.class);
		startActivity(intent);
	}
	
	private void enterModuleHomePage_DaZheYouHui(){
		GlobalUtils.onEvent(getActivity(), "HomeDazhe");
		Intent intent = new Intent(getActivity(), ItemRecommendActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The four extra tiles open one list screen, distinguished by the kind extra 1 to 4 plus a
	 * display title. Unlike the grid modules, they send no event.
	 */
	private void enterModuleHomePage_MeiShiWaiMai(){
		Intent intent = new Intent(getActivity(), ShopsListForKindActivity.class);
		intent.putExtra("kind", 1);
		intent.putExtra("title", "美食外卖");
		startActivity(intent);
	}
	
	private void enterModuleHomePage_KuaiJieJiuDian(){
		Intent intent = new Intent(getActivity(), ShopsListForKindActivity.class);
		intent.putExtra("kind", 2);
		intent.putExtra("title", "快捷酒店");
		startActivity(intent);
	}
	
	private void enterModuleHomePage_BenDiFuWu(){
		Intent intent = new Intent(getActivity(), ShopsListForKindActivity.class);
		intent.putExtra("kind", 3);
		intent.putExtra("title", "本地服务");
		startActivity(intent);
	}
	
	private void enterModuleHomePage_JiaJuBaiHuo(){
		Intent intent = new Intent(getActivity(), ShopsListForKindActivity.class);
		intent.putExtra("kind", 4);
		intent.putExtra("title", "家具百货");
		startActivity(intent);
	}
	
	private void enterModuleHomePage_Club(){
		Intent intent = new Intent(getActivity(), ClubActivity.class);
		startActivity(intent);
	}
	
	private void changeToWeatherDetail(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), WeatherActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Shows both temperatures, so 12 and 20 give "12/20ºC", or a placeholder while GWeather has no
	 * info or update date. Apart from widget setup it runs only on the weather refresh broadcast,
	 * not after WCWeatherTask directly.
	 */
	private void refreshNaviRightWeatherLabelTextShown(){
		if(GWeather.weather() == null 
				|| GWeather.weather().getLastUpdateDate() == null
				|| GWeather.weather().getInfo() == null){
			btnWeather.setText("--ºC");
		}else{
			btnWeather.setText(String.valueOf(GWeather.weather().getInfo().getTemperature1())+"/"+GWeather.weather().getInfo().getTemperature2()+"ºC");
		}
	}
	
	/**
	 * Compares each action string exactly. The banner click branch passes -1 when no bannerIndex
	 * extra is present, and clickedBannerAtIndex rejects that value.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("kBroadcast_Region_Changed")){
				resetAllContentAfterRegionChanged();
			}else if(intent.getAction().equals("kBroadcast_WeatherRefresh")){
				refreshNaviRightWeatherLabelTextShown();
			}else if(intent.getAction().equals("kBroadcast_BannerAppHomeClicked")){
				int bannerIndex = intent.getIntExtra("bannerIndex", -1);
				clickedBannerAtIndex(bannerIndex);
			}else if(intent.getAction().equals("kBroadcast_AppHome_Refresh_HomeMenuData")){
				refreshCollectionViewAfterRefreshHttpData();
			}
		}
	}
	
	/**
	 * A menu data refresh only redraws the new-message dots; the banner and shop list are left as
	 * they are.
	 */
	private void refreshCollectionViewAfterRefreshHttpData(){
		setDataForAllNewMessageTipViews();
	}
	
	/**
	 * Hides the whole banner area when there are no home banner items; otherwise it rebuilds the
	 * banner pages.
	 */
	private void refreshBannerAndMenuView(){
		if(WCBanner.banner().hasAppHomeBannerItemData()){
			mBannerContainer.setVisibility(View.VISIBLE);
			resetBannerData();
		}else{
			mBannerContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds one inflated banner_item page per banner and discards the previous pages. Only on
	 * the first fill, when the list was empty, is the pager reset to page 0. notifyDataSetChanged
	 * runs in every case, even when there is no banner data and the list is left unchanged.
	 */
	private void resetBannerData(){
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		if(WCBanner.banner().hasAppHomeBannerItemData()){
			int total = WCBanner.banner().getAppHomeBanner().size();
			boolean hasInitialBannerViews = false;
			if(bannerListViews.size() > 0){
				hasInitialBannerViews = true;
			}
			bannerListViews.clear();
			for (int i = 0; i < total; i++) {
				View item = inflater.inflate(R.layout.banner_item, null);
				bannerListViews.add(item);
			}
			if(!hasInitialBannerViews){
				mBannerContentViewPagerAdapter.notifyDataSetChanged();
				mBannerContentViewPager.setCurrentItem(0);
			}
		}
		mBannerContentViewPagerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * At most one banner request is tracked. Starting a new one cancels the previous, so a
	 * pull-to-refresh during a resume load keeps only the newer result.
	 */
	private WCHomeBannerTask curBannerNetTask;
	private void startLoadBannerFromNet(){
		if(curBannerNetTask != null){
			stopLoadBannerFromNet();
		}
		curBannerNetTask = new WCHomeBannerTask();
		curBannerNetTask.execute(new Integer[]{0});
	}
	private void stopLoadBannerFromNet(){
		if(curBannerNetTask != null){
			curBannerNetTask.cancel(true);
			curBannerNetTask = null;
		}
	}
	/**
	 * Posts to the banner endpoint with an empty Bundle off the main thread, then parses and
	 * applies the result on the main thread.
	 */
	private class WCHomeBannerTask extends AsyncTask<Integer, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String jsonStrResult = "";
			try {
				// On an IOException or TimeoutException the result keeps its initial value and is
				// still passed to parseJson.
				jsonStrResult = HttpConnectionUtils.doPost("banner/bm3dot2Api", new Bundle());
			} catch (IOException | TimeoutException e) {
			}

			return jsonStrResult;
		}

		@Override
		protected void onPostExecute(String jsonStrResult) {
			// Parsing comes first because it updates the shared WCBanner state that the label,
			// pager, shop adapter and dots read next. onRefreshComplete ends the pull-down spinner
			// whether or not the request succeeded.
			WCBanner.banner().parseJson(jsonStrResult);
			mPullRefreshListView.onRefreshComplete();
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(WCBanner.banner().getLastUpdateDate()));
			
			refreshBannerAndMenuView();
			mAdapter.notifyDataSetChanged();
			setDataForAllNewMessageTipViews();
		}
	}
	
	/**
	 * Fetches weather through GWeather.weather().getData() in the background; it updates no view
	 * itself.
	 */
	private class WCWeatherTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			GWeather.weather().getData();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}
	
	private void startLoadWeatherFromNet() {
		// Each call starts a new untracked task, so calls from onResume and a region change can
		// overlap, and onPause does not cancel them.
		WCWeatherTask curNetTask = new WCWeatherTask();
		curNetTask.execute(new Integer[]{0});
	}
	
}

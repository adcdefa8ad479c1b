/*
 * Runs the shop home screen: an auto-scrolling banner pager, a category menu grid and a search
 * button in the title bar. Banner and menu data come from the shared WCBanner singleton and are
 * re-read on every onResume, which rebuilds one banner view per item. Taps on a banner arrive as a
 * broadcast whose action string is given both to the pager adapter and to the receiver registered
 * in onCreate; clickedBannerAtIndex then opens a screen chosen by the item's kind. A Handler
 * runnable advances the pager every five seconds from onCreate until onDestroy removes it. When
 * opened from a notification, finish first starts the main tab screen.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.BannerHomeMenuAdapter;
import com.lanlaren.wisecity.adapter.MainBannerPagerAdapter;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCBannerItem;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.view.WCAppHomeGridView;

import java.util.ArrayList;

public class ShopHomeActivity extends Activity implements View.OnClickListener{
	public final String TAG = "ShopHomeActivity";
	
	private MyBroadcastReciver mBroadCastReciver = null;
	
	private RelativeLayout mBannerContainer = null;
	
	private ViewPager mBannerContentViewPager = null;
	private MainBannerPagerAdapter mBannerContentViewPagerAdapter = null;
	
	private ArrayList<View> bannerListViews = null;
	
	private boolean fromNotificationClicked = false;
	
	private WCAppHomeGridView menuGrid = null;
	private BannerHomeMenuAdapter menuGridAdapter = null;
	
	// 监听事件处理
	private void clickedBannerAtIndex(int index) {
		// The index comes from a broadcast extra whose default is -1, so out-of-range values
		// return without logging an event.
		if(index < 0 || index >= WCBanner.banner().getShopHomeBanner().size())
			return;
		
		WCBannerItem item = WCBanner.banner().getShopHomeBanner().get(index);
		
		int kind = item.getKind();
		int objectId = item.getObjectId();
		Intent intent = null;
		
		GlobalUtils.onEvent(this, "HomeBanner");
		
		// Kinds 2, 3, 4 and 6 open a screen only when objectId is positive; kinds 1 and 7 ignore
		// objectId, and any other kind, such as 5, does nothing.
		switch (kind) {
		// 联系我们页面
		case 1:
			intent = new Intent(this, ContactUsActivity.class);
			intent.putExtra("isSetToTop", false);
			startActivity(intent);
			break;
		// 店铺ID
		case 2:
			if(objectId > 0) {
				intent = new Intent(this, ShopHomePageActivity.class);
				intent.putExtra("shopId", objectId);
				startActivity(intent);
			}
			break;
		// 商品ID
		case 3:
			if(objectId > 0) {
				intent = new Intent(this, ShopItemDetailActivity.class);
				intent.putExtra("showNaviRightShop", true);
				intent.putExtra("isOwner", false);
				intent.putExtra("shopUserId", 0);
				intent.putExtra("shopId", 0);
				intent.putExtra("itemId", objectId);
				startActivity(intent);
			}
			break;
		// 营销活动ID
		case 4:
			if(objectId > 0) {
				intent = new Intent(this, ShopSalesDetailActivity.class);
				intent.putExtra("showNaviRightShop", true);
				intent.putExtra("shopId", objectId);
				startActivity(intent);
			}
			break;
		// 图文详情ID
		case 6:
			if(objectId > 0) {
				intent = new Intent(this, PictureWordDetailActivity.class);
				intent.putExtra("pictureWordId", objectId);
				startActivity(intent);
			}
			
			break;
		// Web地址 [直接打开网页]
		case 7:
			intent = new Intent(this, WCWebViewActivity.class);
			intent.putExtra("webUrlString", item.getWeburl());
			// A null or empty board title falls back to a fixed default title.
			intent.putExtra("webTitle", item.getBoardTitle()!=null && item.getBoardTitle().length() > 0 ? item.getBoardTitle():"一县天");
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 初始化轮播广告模块
	 */
	private void initBanner() {
		mBannerContainer = (RelativeLayout)findViewById(R.id.shop_home_banner_header_relativelayout);
		
		// 设置广告条的比例为4：2
		int widthTmp = SystemUtil.getScreenWidthIntPx();
		ViewGroup.LayoutParams lpTmp = mBannerContainer.getLayoutParams();
		lpTmp.width = widthTmp;
		// The multiply runs before the integer divide, so a 1080 px screen gives a 540 px banner
		// height.
		lpTmp.height = widthTmp * 50/100;
		mBannerContainer.setLayoutParams(lpTmp);
		
		// 创建Viewpager容器
		mBannerContentViewPager = (ViewPager)findViewById(R.id.main_banner_view_pager);
		bannerListViews = new ArrayList<View>();
		// This action string must match the filter registered in onCreate, or banner taps never
		// reach clickedBannerAtIndex.
		mBannerContentViewPagerAdapter = new MainBannerPagerAdapter(bannerListViews, "kBroadcast_BannerShopHomeClicked");
		mBannerContentViewPagerAdapter.setListViews(bannerListViews);
		mBannerContentViewPager.setAdapter(mBannerContentViewPagerAdapter);
		mBannerContentViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageSelected(int position) {
				if(bannerListViews.size() > 0) {
					int i = position % bannerListViews.size();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
	}
	
	// 轮播控件相关
	private Handler bannerAutoScrollHandler = new Handler();
	private int kTime_Interval_BannerAutoScroll = 1000*5; // 1000 * 5秒
	private Runnable bannerAutoScrollRunnable = new Runnable() {
	    public void run() {
	    	try {
	    		// 每隔5秒发送一个delay消息，收到后令其run一次，这样就利用run做驱动
	    		bannerAutoScrollHandler.postDelayed(this, kTime_Interval_BannerAutoScroll);
	    		
	    		// 越界判断
	    		if(WCBanner.banner().hasShopHomeBannerItemData()) {
	    			// Wraps to the first page after the last; with 3 banners and current item 2
	    			// the next item is (2+1)%3 = 0.
	    			int changeToItem = (mBannerContentViewPager.getCurrentItem()+1) % WCBanner.banner().getShopHomeBanner().size(); 
	    			mBannerContentViewPager.setCurrentItem(changeToItem, true);
	    		}
	    	} catch(Exception ex) {
	    		
	    	}
	    }
	};
	
	private void getAllWidgets(Bundle savedInstanceState) {
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		// This button gets its own listener, not the activity, so a back tap goes straight to
		// finish after the fast-click check.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 控制快速点击
				if(!FastClickUtil.isFastDoubleClick())
					finish();
			}
		});
		
		TextView tvNavTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvNavTitle.setText("逛逛街");
		
		Button btnRight = (Button)findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText("搜索");
		btnRight.setOnClickListener(this);
		
		
		// 首页菜单
		menuGrid = (WCAppHomeGridView)findViewById(R.id.shop_home_gridview_menu);
		// The adapter reads the singleton's menu list, which refreshBannerAndMenuView re-notifies
		// on every resume.
		menuGridAdapter = new BannerHomeMenuAdapter(this, WCBanner.banner().getShopHomeMenu());
		menuGrid.setAdapter(menuGridAdapter);
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// 控制快速点击
				if(!FastClickUtil.isFastDoubleClick()) {
					WCBannerItem item = null;
					
					try {
						// Any failure here, such as an item that cannot be read, is swallowed and
						// nothing opens.
						item = menuGridAdapter.getItem(position);
						
						Intent intent = new Intent(ShopHomeActivity.this, ShopsListActivity.class);
						intent.putExtra("pCategoryId", item.getObjectId());
						intent.putExtra("title", item.getBoardTitle());
						startActivity(intent);
					} catch(Exception ex) {
						
					}
				}
			}
			
		});
		menuGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * 点击事件处理函数
	 */
	@Override
	public void onClick(View v) {
		// 控制快速点击
		if(FastClickUtil.isFastDoubleClick()) {
			return;
		}
		
		switch(v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.nav_title_btn_right:
				// Searching requires a logged-in user; otherwise the login prompt is shown and no
				// dialog opens.
				if(!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(this);
					return;
				}
				
				// The hint is empty when no region is selected; otherwise it names the current
				// region's show name.
				final String s = WCRegion.instance().getCurrentRegionItem() == null?"":"不用出门，玩转"+Constants.VALID_STRING(WCRegion.instance().getCurrentRegionItem().getShowname());
					
				// 建立EditText视图，显示在Dialog上，并设置响应按钮处理监听器
				final EditText etAddShopMember = new EditText(this);  
				etAddShopMember.setInputType(InputType.TYPE_CLASS_TEXT);
				etAddShopMember.setHint(s);
				new AlertDialog.Builder(this)
				.setTitle("请输入店铺名称")
				.setView(etAddShopMember)
				.setPositiveButton("搜索", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 获取用户输入的搜索关键字
						String inputKey = etAddShopMember.getText().toString().trim();
						
						// Empty or whitespace-only input closes the dialog without starting a
						// search.
						if(inputKey != null && inputKey.length() > 0) {
							Intent intent = new Intent(ShopHomeActivity.this, ShopSearchForKeyActivity.class);
							intent.putExtra("keyword", inputKey);
							startActivity(intent);
						}
					}
				}).setNegativeButton("取消", null).show();
				
				break;
			
		}
	}
	
	/**
	 * 入口，启动时调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_home);
		getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		// 获取标志参数
		Intent intent = getIntent();
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			
			if(bundle != null) {
				// The flag defaults to false, so finish goes back to the main tab screen only when
				// the caller set it.
				fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
			}
		}
		
		// Must run before initBanner and before the first onResume, because
		// refreshBannerAndMenuView uses menuGridAdapter and the banner fields set up here.
		getAllWidgets(savedInstanceState);
		
		
		initBanner();

		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_BannerShopHomeClicked");
		mBroadCastReciver = new MyBroadcastReciver();
		registerReceiver(mBroadCastReciver, filter);
		
		// 轮播广告
		bannerAutoScrollHandler.postDelayed(bannerAutoScrollRunnable, kTime_Interval_BannerAutoScroll);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "店铺主页");
		
		// 刷新Banner广告及菜单配置
		refreshBannerAndMenuView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "店铺主页");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; removing the callbacks next stops the
		// self-reposting scroll loop.
		unregisterReceiver(mBroadCastReciver);
		// 停止轮播
		bannerAutoScrollHandler.removeCallbacks(bannerAutoScrollRunnable);
		
        super.onDestroy();
    }
	
	@Override  
    public void onBackPressed() {
        finish();
        return;  
    }
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override
	public void finish() {
		// Starting MainTabActivity with FLAG_ACTIVITY_CLEAR_TOP before finishing means leaving
		// this screen lands on the main tab screen and clears the activities above it.
		if(fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//跳转并清除以上所有Activity
			startActivity(intent);
		}
		super.finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
	    return super.onKeyDown(keyCode, event);
    }
	
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("kBroadcast_BannerShopHomeClicked")) {
				// A missing extra yields -1, which clickedBannerAtIndex rejects.
				int bannerIndex = intent.getIntExtra("bannerIndex", -1);
				
				clickedBannerAtIndex(bannerIndex);
			}
		}
		
	}
	
	//////////////////////****Banner相关****////////////////////
	private void refreshBannerAndMenuView() {
		// 刷新首页菜单
		menuGridAdapter.notifyDataSetChanged();
		
		// Without banner items the whole banner area is hidden and the existing banner views are
		// left as they are.
		if(WCBanner.banner().hasShopHomeBannerItemData()) {
			mBannerContainer.setVisibility(View.VISIBLE);
			resetBannerData();
		} else
			mBannerContainer.setVisibility(View.GONE);
	}
	
	/**
	 * 根据数据重新初始化Banner
	 */
	private void resetBannerData() {
		LayoutInflater inflater = LayoutInflater.from(ShopHomeActivity.this);
		View view = null;
		
		if(WCBanner.banner().hasShopHomeBannerItemData()) {
			int totalBanner = WCBanner.banner().getShopHomeBanner().size();
			
			// Records whether views existed before the clear, so the pager is reset to page 0 only
			// on its first fill.
			boolean hasInitialBannerViews = bannerListViews.size()>0?true:false;
			
			// 初始化Banner视图内容
			bannerListViews.clear();
			// One plain banner_item view per banner, so 3 banners give 3 pages; the views are
			// rebuilt on every resume.
			for (int i = 0; i < totalBanner; i++) {
				view = inflater.inflate(R.layout.banner_item, null);
				
				bannerListViews.add(view);
			}
			
			if(!hasInitialBannerViews) {
				// 通知数据变化,刷新
				mBannerContentViewPagerAdapter.notifyDataSetChanged();
				
				// 设置起始位置，如果有数据初始化过了，这个会有问题
				mBannerContentViewPager.setCurrentItem(0);
			}
		}
		
		// 通知数据变化,刷新
		mBannerContentViewPagerAdapter.notifyDataSetChanged();
	}
}

/*
 * Shows the yellow-page home screen: a grid of categories and a paged banner, both read from the
 * shared WCBanner data, plus a title-bar menu of logged-in actions. Banner taps do not come
 * through a view listener: the pager adapter is given the action
 * "kBroadcast_BannerYellowPageClicked", and the inner receiver registered in onCreate turns that
 * broadcast's "bannerIndex" extra into a clickedBannerAtIndex call. onCreate builds the views, the
 * popup, the receiver and a self-repeating five-second auto-scroll. onResume re-reads the banner
 * and menu data. onDestroy stops the timer and unregisters the receiver.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.BannerHomeMenuAdapter;
import com.lanlaren.wisecity.adapter.MainBannerPagerAdapter;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCBannerItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.view.WCAppHomeGridView;

import java.util.ArrayList;

public class YellowPageHomeActivity extends Activity implements OnClickListener {

	/**
	 * Log tag passed to GLog in the lifecycle methods.
	 */
	private final String TAG = "YellowPageHomeActivity";
	private PopupWindow m_popupWindow;// 菜单弹出层

	private WCAppHomeGridView menuGrid;// 黄页栏目
	private BannerHomeMenuAdapter menuGridAdapter = null;

	private ViewPager mBannerContentViewPager;// banner view pager
	private MainBannerPagerAdapter mBannerContentViewPagerAdapter;
	private ArrayList<View> bannerListViews;
	private RelativeLayout mBannerContainer;

	// banner定时切换页面
	private int kTime_Interval_BannerAutoScroll = 5 * 1000;// 5s
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to that
	 * thread's looper, the same one that touches the pager.
	 */
	private Handler bannerAutoScrollHandler = new Handler();// 定时器
	/**
	 * Moves the pager one page forward with wrap-around. With 3 banners and page 2 showing, (2 +
	 * 1) % 3 = 0 returns to the first page. While there is no banner data it only reschedules
	 * itself.
	 */
	private Runnable bannerAutoScrollRunnable = new Runnable() {
		public void run() {
			try {
				// Rescheduling comes before the page change so that an exception, swallowed below,
				// does not end the loop. Only removeCallbacks in onDestroy stops it.
				bannerAutoScrollHandler
						.postDelayed(this, kTime_Interval_BannerAutoScroll);
				if (WCBanner.banner().hasYellowPageBannerItemData()) {
					int nowIndex = (mBannerContentViewPager
							.getCurrentItem() + 1)
							% WCBanner.banner().getYellowPHomeBanner()
									.size();
					mBannerContentViewPager.setCurrentItem(nowIndex, true);
				}
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * 处理banner点击事件
	 * 
	 * @param index
	 */
	private void clickedBannerAtIndex(int index) {
		// Rejects out-of-range indexes, including the -1 the receiver uses when the broadcast has
		// no "bannerIndex".
		if ((index >= 0)
				&& (index < WCBanner.banner().getYellowPHomeBanner().size())) {
			WCBannerItem bannerItem = WCBanner.banner()
					.getYellowPHomeBanner().get(index);
			int kind = bannerItem.getKind();
			int objectId = bannerItem.getObjectId();
			// The event is logged for every valid index, even when the kind matches no case below
			// and nothing opens.
			GlobalUtils.onEvent(YellowPageHomeActivity.this, "HomeBanner");
			// Kinds 1 and 7 ignore objectId. Kinds 2, 3, 4 and 6 open their screen only when
			// objectId is positive.
			switch (kind) {
			case 1: {
				// 用户留言页
				Intent useIntent = new Intent(YellowPageHomeActivity.this,
						ContactUsActivity.class);
				useIntent.putExtra("isSetToTop", false);
				startActivity(useIntent);
				break;
			}
			case 2: {
				if (objectId > 0) {
					Intent shopHomePageIntent = new Intent(
							YellowPageHomeActivity.this,
							ShopHomePageActivity.class);
					shopHomePageIntent.putExtra("shopId", objectId);
					startActivity(shopHomePageIntent);
				}
				break;
			}
			case 3: {
				// 商品明细页
				if (objectId > 0) {
					Intent itemDetailIntent = new Intent(
							YellowPageHomeActivity.this,
							ShopItemDetailActivity.class);
					itemDetailIntent.putExtra("showNaviRightShop", true);
					// 无论是不是自己，都视为其他人访问
					itemDetailIntent.putExtra("isOwner", false);
					// Shop user and shop ids are sent as 0, so the detail screen gets only the
					// item id to work from.
					itemDetailIntent.putExtra("shopUserId", 0);
					itemDetailIntent.putExtra("shopId", 0);
					itemDetailIntent.putExtra("itemId", objectId);
					startActivity(itemDetailIntent);
				}
				break;
			}
			case 4: {
				// 促销明细页
				if (objectId > 0) {
					Intent saleDetailIntent = new Intent(
							YellowPageHomeActivity.this,
							ShopSalesDetailActivity.class);
					saleDetailIntent.putExtra("showNaviRightShop", true);
					// For this kind the banner's objectId is passed under the "shopId" key.
					saleDetailIntent.putExtra("shopId", objectId);
					startActivity(saleDetailIntent);
				}
				break;
			}
			case 6: {
				if (objectId > 0) {
					Intent pictureWordDetailIntent = new Intent(
							YellowPageHomeActivity.this,
							PictureWordDetailActivity.class);
					pictureWordDetailIntent.putExtra("pictureWordId", objectId);
					startActivity(pictureWordDetailIntent);
				}
				break;
			}
			case 7: {
				Intent webViewIntent = new Intent(YellowPageHomeActivity.this,
						WCWebViewActivity.class);
				webViewIntent.putExtra("webUrlString",
						bannerItem.getWeburl());
				// Uses the banner's board title, or the fixed fallback text when that title is
				// null or empty.
				webViewIntent.putExtra("webTitle", bannerItem.getBoardTitle() != null &&bannerItem.getBoardTitle().length() > 0?bannerItem.getBoardTitle():"一县天");
				startActivity(webViewIntent);
				break;
			}
			}
		}
	}
	

	
	/**
	 * Sizes the banner box to the full screen width and half that height, e.g. 1080 px wide gives
	 * 540 px tall. The adapter and this activity share the bannerListViews list, which
	 * resetBannerData later refills in place.
	 */
	private void initBanner() {
		mBannerContainer = (RelativeLayout) findViewById(R.id.yellowpage_home_banner_header_relativelayout);
		int width = SystemUtil.getScreenWidthIntPx();
		ViewGroup.LayoutParams lp = mBannerContainer
				.getLayoutParams();
		lp.width = width;
		int height = width * 50 / 100;// 1:2
		lp.height = height;
		mBannerContainer.setLayoutParams(lp);
		
		// 初始化banner
		mBannerContentViewPager = (ViewPager) findViewById(R.id.main_banner_view_pager);
		bannerListViews = new ArrayList<View>();
		// The adapter gets the same action string that onCreate registers the receiver for, which
		// links page taps to clickedBannerAtIndex.
		mBannerContentViewPagerAdapter = new MainBannerPagerAdapter(bannerListViews,
				"kBroadcast_BannerYellowPageClicked");
		mBannerContentViewPagerAdapter.setListViews(this.bannerListViews);
		mBannerContentViewPager.setAdapter(mBannerContentViewPagerAdapter);
		mBannerContentViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				int index = 0;
				if (bannerListViews.size() > 0) {
					index = position % bannerListViews.size();
				}
			}
		});
	}

	/**
	 * Builds the title-bar popup menu. Its four entries use the activity's onClick, and onClick
	 * calls m_popupWindow directly, so this must run in onCreate before any menu click can arrive.
	 */
	private void init() {
		View popUpContentView = getLayoutInflater().inflate(
				R.layout.popup_menu_search_and_create, null, true);
		TextView t0 = (TextView) popUpContentView
				.findViewById(R.id.popup_menu_search_and_create_cate_textview_0);
		TextView t0_1 = (TextView) popUpContentView
				.findViewById(R.id.popup_menu_search_and_create_cate_textview_1);
		TextView t0_2 = (TextView) popUpContentView
				.findViewById(R.id.popup_menu_search_and_create_cate_textview_2);
		TextView t0_3 = (TextView) popUpContentView
				.findViewById(R.id.popup_menu_search_and_create_cate_textview_3);
		t0.setOnClickListener(this);
		t0_1.setOnClickListener(this);
		t0_2.setOnClickListener(this);
		t0_3.setOnClickListener(this);

		// The last argument makes the popup focusable, so it takes touches and key events while
		// shown.
		m_popupWindow = new PopupWindow(popUpContentView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

		// Together with outside-touchable, a background drawable lets a touch outside the popup
		// dismiss it.
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		m_popupWindow.setOutsideTouchable(true);
		m_popupWindow.setAnimationStyle(R.style.PopupAnimation);

		// A tap on the popup's content area outside the four entries closes it.
		popUpContentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_popupWindow.dismiss();
			}
		});
	}

	// 获取控件
	private void getAllWidgets() {
		// ------------左上角返回按钮
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		// The back button has its own listener, with the same fast-click guard as onClick.
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FastClickUtil.isFastDoubleClick())
					finish();
			}
		});

		// ----------- 中间标题栏
		TextView title = (TextView) findViewById(R.id.nav_title_title_text);
		title.setText("常用电话");

		// The plus button goes through the activity's onClick, which checks login before showing
		// the popup.
		ImageButton ibRight = (ImageButton) findViewById(R.id.nav_title_imagebtn_right);
		ibRight.setVisibility(View.VISIBLE);
		ibRight.setOnClickListener(this);
		ibRight.setImageResource(R.drawable.navi_button_icon_plus);

		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.GONE);
		
		// The adapter holds WCBanner's yellow-page menu list. onResume only calls
		// notifyDataSetChanged, so the grid shows whatever that list holds at that moment.
		menuGrid = (WCAppHomeGridView) findViewById(R.id.yellowpage_home_gridview_menu);
		menuGridAdapter = new BannerHomeMenuAdapter(YellowPageHomeActivity.this,
				WCBanner.banner().getYellowPHomeMenu());
		menuGrid.setAdapter(menuGridAdapter);
		menuGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A category tap opens the list screen, sending the item's objectId as
				// "categoryId" and its board title as "title". Any exception is swallowed, so a
				// failed tap does nothing.
				if (!FastClickUtil.isFastDoubleClick()) {
				try {
					WCBannerItem banner = menuGridAdapter
							.getItem(position);
					// 进入详情页
					Intent intentYellowPage = new Intent(
							YellowPageHomeActivity.this,
							YellowPageListActivity.class);
					intentYellowPage.putExtra("categoryId", banner.getObjectId());
					intentYellowPage.putExtra("title", banner.getBoardTitle());
					startActivity(intentYellowPage);
				} catch (Exception ex) {
				}
				}
			}
		});
		menuGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Runs here so that mBannerContainer and the adapter exist before onResume calls
		// refreshBannerAndMenuView.
		initBanner();
	}

	@Override
	public void onClick(View v) {
		// Every branch below is skipped when FastClickUtil reports a double click.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				// 左上角按钮
				finish();
				break;
			case R.id.nav_title_imagebtn_right:
				// 弹出菜单
				if (!(WCUser.user().isLogon())) {
					GlobalUtils.alertLogin(this);
					break;
				}

				// A popup that is already showing is closed and then shown again, anchored below
				// the tapped button.
				if (m_popupWindow.isShowing()) {
					m_popupWindow.dismiss();
				}
				m_popupWindow.showAsDropDown(v);
				break;
			case R.id.popup_menu_search_and_create_cate_textview_0: {
				if (!(WCUser.user().isLogon())) {
					GlobalUtils.alertLogin(this);
					break;
				}
				
				// Asks for a keyword in a dialog. Pressing search with blank input (after
				// trimming) just closes the dialog without searching.
				final EditText etAddShopMember = new EditText(this);
				etAddShopMember.setInputType(InputType.TYPE_CLASS_TEXT);
				etAddShopMember.setHint("");
				new AlertDialog.Builder(YellowPageHomeActivity.this).setTitle(
						"请输入关键词").setView(etAddShopMember).setPositiveButton(
						"搜索", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String inputKey = etAddShopMember.getText().toString().trim();
								
								if (inputKey == null || inputKey.length() <= 0) {
									return;
								}
								
								Intent searchIntent = new Intent(YellowPageHomeActivity.this,
										YellowPageSearchForKeyActivity.class);
								searchIntent.putExtra("keyword", inputKey);
								YellowPageHomeActivity.this.startActivity(searchIntent);
							}
						}).setNegativeButton("取消", null).show();
				
				// The popup is dismissed as soon as the dialog is shown. The dialog stays up on
				// its own.
				if (m_popupWindow.isShowing()) {
					m_popupWindow.dismiss();
				}
				break;
			}
			case R.id.popup_menu_search_and_create_cate_textview_1:
				if (!(WCUser.user().isLogon())) {
					GlobalUtils.alertLogin(this);
					break;
				}
				if (!FastClickUtil.isFastDoubleClick()) {
					
					// Logs the create event before opening the create screen.
					GlobalUtils.onEvent(YellowPageHomeActivity.this, "YPClickCreate");
					Intent intent2 = new Intent();
					intent2.setClass(YellowPageHomeActivity.this,
							YellowPageCreateActivity.class);
					startActivity(intent2);
					if (m_popupWindow.isShowing()) {
						m_popupWindow.dismiss();
					}
					
				}
				break;
			case R.id.popup_menu_search_and_create_cate_textview_2:
				if (!(WCUser.user().isLogon())) {
					GlobalUtils.alertLogin(this);
					break;
				}
				
				Intent intent3 = new Intent();
				intent3.setClass(YellowPageHomeActivity.this,
						YellowPageMyFavoriteActivity.class);
				startActivity(intent3);
				if (m_popupWindow.isShowing()) {
					m_popupWindow.dismiss();
				}
				break;
			case R.id.popup_menu_search_and_create_cate_textview_3:
				if (!(WCUser.user().isLogon())) {
					GlobalUtils.alertLogin(this);
					break;
				}
				
				Intent intent4 = new Intent();
				intent4.setClass(YellowPageHomeActivity.this,
						YellowPageMyPublishActivity.class);
				startActivity(intent4);
				if (m_popupWindow.isShowing()) {
					m_popupWindow.dismiss();
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GLog.d(TAG, "onCreate()");
		
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_yellowpage_home);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		// getAllWidgets, which also sets up the banner, runs before init builds the popup. The
		// first auto-scroll tick comes five seconds after onCreate.
		getAllWidgets();
		init();
		
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_BannerYellowPageClicked");// banner点击
		mBroadCastReciver = new MyBroadcastReciver();
		registerReceiver(mBroadCastReciver, filter);
		
		// 定时切换banner
		bannerAutoScrollHandler.postDelayed(bannerAutoScrollRunnable,
				kTime_Interval_BannerAutoScroll);
	}

	@Override
	public void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();
		
		// Paired with onPageEnd in onPause, so each visible period is counted once.
		GlobalUtils.onPageStart("电话主页");
		
		// Runs on every resume so the grid and banner match the current WCBanner data after
		// returning from other screens.
		refreshBannerAndMenuView();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		GlobalUtils.onPageEnd("电话主页");
	}
	
	@Override
	public void onDestroy() {
		GLog.d(TAG, "onDestroy()");

		// 停止banner定时切换
		bannerAutoScrollHandler.removeCallbacks(bannerAutoScrollRunnable);

		// 注销监听器
		unregisterReceiver(mBroadCastReciver);

		// The timer and receiver are released before the base class is destroyed, so neither calls
		// back into a destroyed activity.
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Registered in onCreate and removed only in onDestroy, so it also handles banner broadcasts
	 * that arrive while the activity is paused.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "bannerIndex" extra becomes -1, which clickedBannerAtIndex ignores.
			if (intent.getAction().equals(
					"kBroadcast_BannerYellowPageClicked")) {
				// banner点击
				int bannerIndex = intent.getIntExtra("bannerIndex", -1);
				clickedBannerAtIndex(bannerIndex);
			}
		}
	}

	// 刷新首页
	private void refreshBannerAndMenuView() {
		// 更新menu
		menuGridAdapter.notifyDataSetChanged();
		// With no banner data the whole banner box is hidden instead of showing an empty pager.
		if (WCBanner.banner().hasYellowPageBannerItemData()) {
			mBannerContainer.setVisibility(View.VISIBLE);
			resetBannerData();
		} else {
			mBannerContainer.setVisibility(View.GONE);
		}
	}

	/** 重置banner */
	private void resetBannerData() {
		// Rebuilds one inflated banner_item view per banner entry in the shared list. On the first
		// fill, such as 3 entries into an empty list, it notifies and jumps to page 0. On later
		// refreshes it only notifies at the end, so the current page is kept.
		LayoutInflater inflater = LayoutInflater.from(this);
		if (WCBanner.banner().hasYellowPageBannerItemData()) {
			int total = WCBanner.banner().getYellowPHomeBanner().size();
			boolean isNotFirstShow = false;
			if (bannerListViews.size() > 0) {
				isNotFirstShow = true;
			}
			bannerListViews.clear();
			for (int i = 0; i < total; i++) {
				View item = inflater.inflate(R.layout.banner_item, null);
				bannerListViews.add(item);
			}
			if (!isNotFirstShow) {
				// 初次显示
				mBannerContentViewPagerAdapter.notifyDataSetChanged();
				mBannerContentViewPager.setCurrentItem(0);
			}
		}
		mBannerContentViewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Set in onCreate and used in onDestroy, so both must use the same instance for
	 * unregisterReceiver to work.
	 */
	private MyBroadcastReciver mBroadCastReciver;
}

package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.lanlaren.wisecity.net.utils.ImageDisplayConfig;
import com.lanlaren.wisecity.net.utils.ImageLoader;
import com.lanlaren.wisecity.view.PageControl;
import com.lanlaren.wisecity.view.WCAppHomeGridView;
import com.lanlaren.wisecity.view.sidemenu.SidemenuActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import adapter.AppHomeGridAdapter;
import adapter.BannerPagerAdapter;
import data.CheckInRequest;
import data.HomeDataManager;
import data.HomeMenuItem;
import data.UserManager;
import data.WeatherManager;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import util.AppState;
import util.ClickFilter;
import util.DateUtils;
import util.DensityUtils;
import util.IMManager;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

/*
 * 程序主界面
 * 1.提供应用的入口,并显示首页应用
 * 
 */
public class MainActivity extends SidemenuActivity implements OnClickListener {
	// for debug
	public final String tag = "MainActivity";
	// 是否已经显示
	boolean resumed = false;
	
	//刷新应用中心/banner
	int refreshInterval = 1000 * 5;
	Handler handler = new Handler();
	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			if (resumed == true) {
				// 刷新未读消息
				refreshUnread();
				//
				if (HomeDataManager.getInstance() == null
						|| HomeDataManager.getInstance().getUpdateTime() == null
						||
						!DateUtils.isToday(HomeDataManager.getInstance().getUpdateTime())
						||
						(System.currentTimeMillis() - HomeDataManager.getInstance().getUpdateTime()
								.getTime() > 1000 * 60 * 5))
				{
					// 应用中心数据无效或者过期，从服务器重新拉取
					loadHomeMenu();
				}
				// 执行下次刷新
				handler.postDelayed(this, refreshInterval);
			}
		}
	};
	
	//---------------------------------------------------------------------
	// 顶部导航
	private void initTopBar() {
		ImageButton imageButton = null;
		imageButton = (ImageButton) findViewById(R.id.main_navi_btn_sidemenu);
		imageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
			}
		});
		weatherButton = (Button) findViewById(R.id.main_navi_btn_right_weather);
		weatherButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isMenuShowing()) {
					toggleMenu();
					return;
				}
				openWeather();
			}
		});
		updateWeatherText();
	}
	//打开天气界面
	final  void openWeather() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, WeatherActivity.class);
        startActivity(intent);
	}
	
	//
	private Button weatherButton;
	private void updateWeatherText() {

		if (WeatherManager.getInstance() != null
				&& WeatherManager.getInstance().getUpdateTime() != null
				&& WeatherManager.getInstance().getWeather() != null) {


			weatherButton.setText(WeatherManager
					.getInstance()
					.getWeather()
					.getLowTemp()
					+ "/"
					+ WeatherManager.getInstance().getWeather().getHighTemp()
					+ "ºC");
		} else {
			weatherButton
					.setText("--ºC");
		}
	}
	//-------------------------------------------------------------------------------------------------------------
	// 滚动界面
	private RelativeLayout bannerHeader;
	ViewPager bannerPager;
	ArrayList<View> bannerViews;
	private BannerPagerAdapter bannerAdapter;

	PageControl pageControl;
	//
	private void initBanner() {
		// 根据当期的屏幕大小，动态计算滚动图的尺寸，高度总是宽度的 47%
		bannerHeader = (RelativeLayout) findViewById(R.id.main_banner_header_relativelayout);
		int width = DensityUtils.getScreenWidth();
		ViewGroup.LayoutParams params = bannerHeader.getLayoutParams();
		params.width = width;
		params.height = 47 * width / 100;
		bannerHeader.setLayoutParams(params);
		// page control
		pageControl = (PageControl) findViewById(R.id.main_banner_pagecontrol);
		// load view pager
		bannerPager = (ViewPager) findViewById(R.id.main_banner_view_pager);
		bannerViews = new ArrayList<View>();
		bannerAdapter = new BannerPagerAdapter(
				bannerViews,"kBroadcast_BannerAppHomeClicked");
		bannerAdapter.setViews(bannerViews);
		bannerPager.setAdapter(bannerAdapter);
		bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pageControl.setCurrentPage(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	//-------------------------------------------------------------------------------------------------------------

	//
	private long lastBackPressTime = Integer.MIN_VALUE;
	// Toast
	protected Toast exitToast = null;

	private void handleBackKey() {
		//
		if (isMenuShowing()) {
			toggleMenu();
		} else {
			if (exitToast == null) {
				exitToast = Toast.makeText(this, "再按一次退出在武乡",
						Toast.LENGTH_SHORT);
				exitToast.show();
			} else {
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					exitToast.show();
				} else {
					exitToast.cancel();
					exitToast = null;
					finish();
				}
			}
			//
			lastBackPressTime = System.currentTimeMillis();
		}
	}

	final void resetSideMenu() {
		if (!isMenuShowing())
			sideMenuList.setSelection(0);
		//
		toggleMenu();
	}

	// 刷新首页应用菜单
	private class RefreshHomeMenuTask
			extends
			AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			return refreshInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onRefreshDone(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		//
		protected Integer refreshInBackground(Integer... params) {
			//
			HomeDataManager.getInstance().refresh();
			//
			return 0;
		}

		//
		protected void onRefreshDone(final Integer params) {
			refreshBannerHeader();
		}

	}
	// Load
	private RefreshHomeMenuTask homeMenuTask;

	// 天气
	private void loadWeather() {
		WeatherLoadTask task = new WeatherLoadTask();
		task.execute(0);
	}

	private class WeatherLoadTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onLoadDone(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Integer loadInBackground(Integer... params) {
			// 新数据
			WeatherManager.getInstance().refresh();
			return 0;
		}

		protected void onLoadDone(final Integer params) {
		}
	};

	//-------------------------------------------------------------------------------------------------------------
	//
	private void refreshBannerItems() {
		// add to adapter
		LayoutInflater inflater = LayoutInflater.from(this);
		//---------------------------------------------
		if (HomeDataManager.getInstance().hasBanners()) {
			final int count = HomeDataManager.getInstance().getBanners().size();
			boolean haveData = false;
			if (bannerViews.size() > 0)
				haveData = true;
			bannerViews.clear();
			for (int i = 0; i < count; i++) {
				View v = inflater.inflate(R.layout.banner_item, null);
				bannerViews.add(v);
			}
			pageControl.setPageCount(count);
			pageControl.setCurrentPage(0);
			if (haveData == false) {
				bannerAdapter.notifyDataSetChanged();
				bannerPager.setCurrentItem(0);
			}
		}
		bannerAdapter.notifyDataSetChanged();
	}

	//
	private void refreshBannerHeader() {
		gridAdapter.notifyDataSetChanged();
		if (HomeDataManager.getInstance().hasBanners()) {
			// 显示
			bannerHeader.setVisibility(View.VISIBLE);
			// 更新按钮
			refreshBannerItems();
		} else {
			// 隐藏
			bannerHeader.setVisibility(View.GONE);
		}
	}

	//-------------------------------------------------------------------------------------------------------------
	// 刷新消息
	private void refreshUnread() {
		loadUnreadCount();
	}
	// 加载未读消息数

	private void loadUnreadCount() {
		Conversation.ConversationType[] conversationTypes = {
				Conversation.ConversationType.PRIVATE,
				Conversation.ConversationType.GROUP,
				Conversation.ConversationType.SYSTEM };
		RongIMClient.getInstance().getUnreadCount(conversationTypes,
				new RongIMClient.ResultCallback<Integer>() {
					@Override
					public void onSuccess(Integer integer) {
						IMManager.getInstance().hasUnread = integer > 0;
					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {
					}
				});
	}

	// 加载数据
	private void loadHomeMenu() {
		if (homeMenuTask != null) {
			cancelHomeMenuTask();
		}
		//
		homeMenuTask = new RefreshHomeMenuTask();
		homeMenuTask.execute(0);
	}

	//
	private void cancelHomeMenuTask() {
		if (homeMenuTask != null) {
			homeMenuTask.cancel(true);
			homeMenuTask = null;
		}
	}

	//-------------------------------------------------------------------------------------------------------------
	//
	CheckInTask checkInTask;
	ProgressDialog checkInDialog;

	final void checkIn() {
		if (checkInTask != null)
			checkInTask.cancel(true);
		//
		checkInDialog = new ProgressDialog(this);
		checkInDialog.setMessage("签到中...");
		checkInDialog.setCancelable(true);
		checkInDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (checkInTask != null) {
					checkInTask.cancel(true);
					checkInTask = null;
				}
				//
				checkInDialog = null;
			}
		});
		checkInDialog.show();
		//
		checkInTask = new CheckInTask();
		checkInTask.execute(0);
	}

	// 签到
	class CheckInTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return checkInInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onCheckInDone(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Integer checkInInBackground(Integer... params) {
			Integer result = -1;
			//
			CheckInRequest request = new CheckInRequest();
			result = request.send();
			return result;
		}

		protected void onCheckInDone(final Integer params) {
			if (checkInDialog != null)
				checkInDialog.dismiss();
			if (params < 0) {
				WCApplication.showToast("签到失败");
			} else if (params == 0) {
				WCApplication.showToast("签到成功");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this).setTitle("签到成功 +" + params)
						.setNegativeButton("确定", null);
				builder.show();
			}
			//
			refreshCheckInButton();
		}
	};

	//-------------------------------------------------------------------------------------------------------------
	// 点击banner事件
	private void onBannerClick(int bannerIndex) {
		if (isMenuShowing()) {
			toggleMenu();
			return;
		}
		//
		if (bannerIndex < 0
				|| bannerIndex >= HomeDataManager.getInstance().getBanners().size())
			return;
		//
		HomeMenuItem bannerItem = (HomeMenuItem) HomeDataManager
				.getInstance().getBanners().get(bannerIndex);
		int menuKind = bannerItem.getKind();
		int actionId = bannerItem.getActionId();
		// 这里执行功能
		AppState.onEvent(this,"HomeBanner");
		switch (menuKind) {
		case 1:// 联系我们
		{
			Intent intent = new Intent(this, ContactUsActivity.class);
			intent.putExtra("isSetToTop", false);
			startActivity(intent);
		}
			break;
		case 2:// 商店
		{
			if (actionId > 0) {
				Intent intent = new Intent(this, ShopDetailActivity.class);
				intent.putExtra("shopId", actionId);
				startActivity(intent);
			} else {
				openShopHome();
			}
		}
			break;
		case 3:// 物品
		{
			if (actionId > 0) {
				Intent intent = new Intent(this, ShopItemDetailActivity.class);
				intent.putExtra("showNaviRightShop", true);
				intent.putExtra("isOwner", false);
				intent.putExtra("shopUserId", 0);
				intent.putExtra("shopId", 0);
				intent.putExtra("itemId", actionId);
				startActivity(intent);
			}
		}
			break;
		case 4:// 打折
		{
			if (actionId > 0) {
				Intent intent = new Intent(this, ShopSalesDetailActivity.class);
				intent.putExtra("showNaviRightShop", true);
				intent.putExtra("shopId", actionId);
				startActivity(intent);
			} else {
				openItemRecommend();
			}
		}
			break;
		case 5:// 天气
		{
			openWeather();
		}
			break;
		case 6:// 图解
		{
			if (actionId > 0) {
				Intent intent = new Intent(this, PictureWordDetailActivity.class);
				intent.putExtra("pictureWordId", actionId);
				startActivity(intent);
			}
		}
			break;
		case 7:// 网站跳转
		{
			Intent intent = new Intent(this, WCWebViewActivity.class);
			intent.putExtra("webUrlString", bannerItem.getUrl());
			intent.putExtra(	
					"webTitle",
					bannerItem.getTitle() != null
							&& bannerItem.getTitle().length() > 0 ? bannerItem
							.getTitle() : "在武乡");
			startActivity(intent);
		}
			break;
		case 8:// 福利
		{
			Intent intent = new Intent();
			if (actionId > 0) {
				intent.setClass(this, WelfareDetailActivity.class);
				intent.putExtra("welfareKind", 1);
				intent.putExtra("welfareId", actionId);
				intent.putExtra("showNaviRightShop", true);
			} else {
				intent.setClass(this, WelfareActivity.class);
				intent.putExtra("welfareKind", 1);
				intent.putExtra("shopId", 0);
			}
			startActivity(intent);
		}
			break;
		case 9:// 优惠
		{
			Intent intent = new Intent();
			if (actionId > 0) {
				intent.setClass(this, WelfareDetailActivity.class);
				intent.putExtra("welfareKind", 2);
				intent.putExtra("welfareId", actionId);
				intent.putExtra("showNaviRightShop", true);
			} else {
				intent.setClass(this, WelfareActivity.class);
				intent.putExtra("welfareKind", 2);
				intent.putExtra("shopId", 0);
			}
			startActivity(intent);
		}
			break;
		case 10:// 讨论区
		{
			Intent intent = new Intent();
			if (actionId > 0) {
				intent.setClass(this,
						ForumDetailActivity.class);
				intent.putExtra("mainForumItemIdd", actionId);
			} else {
				intent.setClass(this, ForumActivity.class);
			}

			startActivity(intent);
		}
			break;
		case 11:// 文章
		{
			openArticles();
		}
			break;
		case 12:// 我的回复
		{
			openMyReplies();
		}
			break;
		case 13:// 同城拼车
		{
			openPinche();
		}
			break;
		case 14:// 租房
		{
			openZufang();
		}
			break;
		case 15:// 二手
		{
			openErshou();
		}
			break;
		case 16:// 工作
		{
			openGongzuo();
		}
			break;
		default:
			break;
		}
	}

	//-------------------------------------------------------------------------------------------------------------
	//
	private WCAppHomeGridView gridMenu;

	private void onHomeDataUpdated() {
		refreshBannerHeader();
	}

	// 友盟
	private void initUmeng() {
		MobclickAgent.openActivityDurationTrack(false); 
		com.umeng.update.c_2.a(this);
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.setDebug(false);
		agent.sync();
	}

	//
	private void startPush() {
		PushManager.startWork(getApplicationContext(),
				0,
				"YOUR_BAIDU_PUSH_API_KEY");
	}

	private void openClub() {
		Intent intent = new Intent(this, ClubActivity.class);
		startActivity(intent);
	}
	//
	private void openMessages() {
		// 会话
		if (UserManager.getInstance().isLoggedIn() == false) {
			AppState.showLogin(this);
		} else {
			if (IMManager.getInstance().hasUnread) {
				IMManager.getInstance().openUnreadMessages();
			} else {
				RongIM.getInstance().startConversationList(this);
			}
		}
	}

	private void openMyHomePage() {
		if (UserManager.getInstance().isLoggedIn() == false) {
			AppState.showLogin(this);
		} else {
			Intent intent = new Intent(this, MyHomePageActivity.class);
			intent.putExtra("userId", UserManager.getInstance()
					.getUser().getUserId());
			intent.putExtra("username", UserManager.getInstance()
					.getUser().getUsername());
			startActivity(intent);
		}
	}

	private void openForum() {
		Intent intent = new Intent(this, ForumActivity.class);
		startActivity(intent);
	}

	private void openMyReplies() {
		if (UserManager.getInstance().isLoggedIn() == false) {
			AppState.showLogin(this);
		} else {
			Intent intent = new Intent(this, WCCommentMyReplyActivity.class);
			startActivity(intent);
		}
	}

	private void openArticles() {
		Intent intent = new Intent(this, WCArticleListActivity.class);
		startActivity(intent);
	}

	private void openYellowPage() {
		AppState.onEvent(this, "HomeDianhua");
		Intent intent = new Intent(this, YellowPageActivity.class);
		startActivity(intent);
	}

	//
	private void openPinche() {
		AppState.onEvent(this, "HomePinche");
		Intent intent = new Intent(this, DealActivity.class);
		intent.putExtra("dealKind", 5);
		startActivity(intent);
	}

	//
	private void openErshou() {
		AppState.onEvent(this, "HomeErshou");
		Intent intent = new Intent(this, DealActivity.class);
		intent.putExtra("dealKind", 1);
		startActivity(intent);
	}

	//
	private void openZufang() {
		AppState.onEvent(this, "HomeZufang");
		Intent intent = new Intent(this, DealActivity.class);
		intent.putExtra("dealKind", 2);
		startActivity(intent);
	}

	//
	private void openShopHome() {
		AppState.onEvent(this, "HomeGuangjie");
		Intent intent = new Intent(this, ShopHomeActivity.class);
		startActivity(intent);
	}

	//
	private void openItemRecommend() {
		// 商品推荐
		AppState.onEvent(this, "HomeDazhe");
		Intent intent = new Intent(this, ItemRecommendActivity.class);
		startActivity(intent);
	}

	//
	private void openZeroYuanSales() {
		AppState.onEvent(this, "Home0YuanSales");
		Intent intent = new Intent(this, WelfareActivity.class);
		intent.putExtra("welfareKind", 1);
		intent.putExtra("shopId", 0);
		startActivity(intent);
	}

	//
	private void openTuanGou() {
		// 团购
		AppState.onEvent(this, "HomeTuanGou");
		Intent intent = new Intent(this, WelfareActivity.class);
		intent.putExtra("welfareKind", 2);
		intent.putExtra("shopId", 0);
		startActivity(intent);
	}

	//
	private void openGongzuo() {
		AppState.onEvent(this, "HomeGongzuo");
		Intent intent = new Intent(this, DealActivity.class);
		intent.putExtra("dealKind", 3);
		startActivity(intent);
	}

	private void initMenu() {
		gridMenu = (WCAppHomeGridView) super.findViewById(R.id.main_gridview_menu);
		gridAdapter = new AppHomeGridAdapter(this,
				HomeDataManager.getInstance().getMenuItems());
		gridMenu.setAdapter(gridAdapter);
		gridMenu.setOnItemClickListener(new GridItemClickListener());
		gridMenu.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// 顶部导航
		initTopBar();
		// 侧边
		initSideMenu();
		// banner
		initBanner();
		
		
		//
		TextView weixinTextView = (TextView) findViewById(R.id.main_side_left_textview_qrcode);
		weixinTextView.setText("在武乡扫一扫");
		//
		LinearLayout qrcodeLinearLayout = (LinearLayout) findViewById(R.id.main_side_left_linearlayout_qrcode);
		qrcodeLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(MainActivity.this,BaseActivity.class);
			    startActivity(intent);
			}
		});
	}

	private void refreshUserInfo() {
		//
		refreshCheckInButton();
		// 头像
		Drawable user100Drawable = getResources().getDrawable(
				R.drawable.icon_user_avatar100b);
		avatarView.setImageBitmap(DensityUtils.toRoundBitmap(
				((BitmapDrawable) user100Drawable).getBitmap()));
		// 用户名
		if (UserManager.getInstance().isLoggedIn() == false) {
			usernameView.setText("");
		} else {
			usernameView.setText(UserManager.getInstance().getUser().getUsername());
			//
			ImageLoader imageLoader = new ImageLoader();
			imageLoader.loadImage(UserManager.getInstance().getUser().getAvatarUrl(),avatarView,new ImageDisplayConfig(
					ImageDisplayConfig.ImageCallbackType.ImageCallbackType_ToCircle),
					user100Drawable);
		}
	}

	private void refreshCheckInButton() {
		if (UserManager.getInstance().isLoggedIn() == false) {
			checkInButton.setEnabled(true);
			checkInButton.setText("立即登录");
			Drawable user100Drawable = getResources().getDrawable(
					R.drawable.icon_user_avatar100b);
			avatarView.setImageBitmap(DensityUtils.toRoundBitmap(
					((BitmapDrawable) user100Drawable).getBitmap()));
			usernameView.setText("");
		} else if (DateUtils.isToday(UserManager.getInstance()
				.getUser().getLastCheckInDate()) && UserManager.getInstance()
				.getUser().getCheckInDays() > 0) {
			checkInButton.setEnabled(false);
			checkInButton.setText("连续签"
					+ UserManager.getInstance().getUser().getCheckInDays()
					+ "天");
		} else {
			checkInButton.setEnabled(true);
			checkInButton.setText("立即签到");
		}
	}

	private ImageView avatarView;
	private TextView usernameView;
	private Button checkInButton;
	private ListView sideMenuList;
	private SideMenuAdapter sideMenuAdapter;
	List<SparseArray<Object>> sideMenuItems = null;

	private void initSideMenu() {
		avatarView = (ImageView) findViewById(R.id.main_side_left_iv_avatar);
		avatarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserManager.getInstance().isLoggedIn() == false) {
					AppState.showLogin(
							MainActivity.this);
				} else {
					Intent intent = new Intent(
							MainActivity.this,
							MyInfoActivity.class);
					startActivity(intent);
				}
			}
		});
		usernameView = (TextView) findViewById(R.id.main_side_left_tv_username);
		checkInButton = (Button) findViewById(R.id.main_side_left_btn_checkin);
		checkInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserManager.getInstance().isLoggedIn() == false) {
					AppState.showLogin(
							MainActivity.this);
				} else {
					// 签到
					checkIn();
				}
			}
		});
		//
		sideMenuItems = new ArrayList<SparseArray<Object>>();
		SparseArray<Object> thisCellData = new SparseArray<Object>();
		thisCellData.put(R.id.sidemenu_mainleft_cell_icon,
				R.drawable.icon_home_sideleft2_0);
		thisCellData.put(R.id.sidemenu_mainleft_cell_tv_title,
				"我的资料");
		sideMenuItems.add(thisCellData);
		//
		thisCellData = new SparseArray<Object>();
		thisCellData.put(R.id.sidemenu_mainleft_cell_icon,
				R.drawable.icon_home_sideleft2_1);
		thisCellData.put(R.id.sidemenu_mainleft_cell_tv_title,
				"手机开店");
		sideMenuItems.add(thisCellData);
		//
		thisCellData = new SparseArray<Object>();
		thisCellData.put(R.id.sidemenu_mainleft_cell_icon,
				R.drawable.icon_home_sideleft2_2);
		thisCellData.put(R.id.sidemenu_mainleft_cell_tv_title,
				"我收藏的商店");
		sideMenuItems.add(thisCellData);
		//
		thisCellData = new SparseArray<Object>();
		thisCellData.put(R.id.sidemenu_mainleft_cell_icon,
				R.drawable.icon_home_sideleft2_3);
		thisCellData.put(R.id.sidemenu_mainleft_cell_tv_title,
				"我收藏的商品");
		sideMenuItems.add(thisCellData);
		//
		thisCellData = new SparseArray<Object>();
		thisCellData.put(R.id.sidemenu_mainleft_cell_icon,
				R.drawable.icon_home_sideleft2_4);
		thisCellData.put(R.id.sidemenu_mainleft_cell_tv_title,
				"设置");
		sideMenuItems.add(thisCellData);
		//
		sideMenuList = (ListView) findViewById(R.id.main_side_left_lv_menu);
		sideMenuAdapter = new SideMenuAdapter(this, sideMenuItems, sideMenuList);
		sideMenuList.setAdapter(sideMenuAdapter);
		sideMenuList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (ClickFilter.isFastClick())
					return;
		if (isMenuShowing()) {
			toggleMenu();
		}
			Intent intent = null;
				if(position==0){
					Intent intent1 = new Intent(MainActivity.this,BaseActivity.class);
				    startActivity(intent1);
				}
				if(position==1){
					Intent intent1 = new Intent(MainActivity.this,ShopSaleActivity.class);
					startActivity(intent1);
				}
				if(position==2){
					intent = new Intent(MainActivity.this,
							StarActivity.class);
					startActivity(intent);
				}
				if(position==3){
					intent = new Intent(MainActivity.this,
							ShopItemMyFavoriteActivity.class);
					startActivity(intent);
				}
				// 设置
				if(position==4){
					intent = new Intent(MainActivity.this, SetActivity.class);
					startActivity(intent);
				}
		}
		});
	}

	@Override  
	public boolean dispatchKeyEvent(KeyEvent event) {  
	    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {  
	        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {  
	        	handleBackKey();
	        }  
	        return true; // always eats  
	    }  
	    return super.dispatchKeyEvent(event);
	} 
	
	@Override
	public void finish() {
		super.finish();
		// 强制退出
		AppState.onExit(this);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);// 完全退出程序
	}

	private AppHomeGridAdapter gridAdapter = null;

	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 重置
		resetSideMenu();

		return false;
	}

	private class GridItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView,
				View view, int position, long id) {
			//
			if (ClickFilter.isFastClick())
				return;
			//
			if (isMenuShowing()) {
				toggleMenu();
				return;
			}
			HomeMenuItem homeMenuItem = null;
			try {
				homeMenuItem = (HomeMenuItem) gridAdapter
						.getItem(position);
			} catch (Exception e) {
			}
			//
			if (homeMenuItem != null) {
				if (homeMenuItem.getKind() == 7
						&& homeMenuItem.isWebLink()) {
					//
					if (homeMenuItem.getUrl() != null
							&& homeMenuItem.getUrl().length() > 0) {
						Intent intent = new Intent(
								MainActivity.this,
								WCWebViewActivity.class);
						intent.putExtra("webUrlString",
								homeMenuItem.getUrl());
						intent.putExtra(
								"webTitle",
								homeMenuItem.getTitle() != null
										&& homeMenuItem
												.getTitle()
												.length() > 0 ? homeMenuItem
										.getTitle() : "在武乡");
						startActivity(intent);
					}
				} else {
					if (homeMenuItem.getActionId() == 1) {
						openShopHome();
					} else if (homeMenuItem.getActionId() == 2) {
						openPinche();
					} else if (homeMenuItem.getActionId() == 3) {
						openForum();
					} else if (homeMenuItem.getActionId() == 4) {
						openTuanGou();
					} else if (homeMenuItem.getActionId() == 5) {
						openZeroYuanSales();
					} else if (homeMenuItem.getActionId() == 6) {
						openItemRecommend();
					} else if (homeMenuItem.getActionId() == 7) {
						openYellowPage();
					} else if (homeMenuItem.getActionId() == 8) {
						openArticles();
					} else if (homeMenuItem.getActionId() == 9) {
						openMyReplies();
					} else if (homeMenuItem.getActionId() == 10) {
						openZufang();
					} else if (homeMenuItem.getActionId() == 11) {
						openErshou();
					} else if (homeMenuItem.getActionId() == 12) {
						openGongzuo();
					} else if (homeMenuItem.getActionId() == 13) {
						openClub();
					} else if (homeMenuItem.getActionId() == 14) {
						openMessages();
					} else if (homeMenuItem.getActionId() == 15) {
						openMyHomePage();
					}
				}
			}
		}
	}

	//
	public class SideMenuAdapter
			extends
			ArrayAdapter<SparseArray<Object>> {
		private LayoutInflater inflater;

		//
		public SideMenuAdapter(Activity activity,
				List<SparseArray<Object>> listData, ListView list) {
			super(activity, 0, listData);
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = activity.getLayoutInflater();
		}

		@Override
		public View getView(int position,
				View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.sidemenu_mainleft_cell, null);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.sidemenu_mainleft_cell_icon);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.sidemenu_mainleft_cell_tv_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView
						.getTag();
			}

			// Bind the data efficiently with the holder.
			SparseArray<Object> item = (SparseArray<Object>) getItem(position);
			//
			Object temp;
			int tempint;
			//
			temp = item.get(R.id.sidemenu_mainleft_cell_icon);
			tempint = Integer.parseInt(temp + "");
			holder.iconView.setBackgroundResource(tempint);
			holder.titleView.setText(""
					+ item.get(R.id.sidemenu_mainleft_cell_tv_title));
			//
			return convertView;
		}

		class ViewHolder {
			ImageView iconView;
			TextView titleView;
		}
	}

	//
	class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"kBroadcast_AppHome_Refresh_HomeMenuData")) {
				onHomeDataUpdated();
			} else if (intent.getAction().equals(
					"kBroadcast_WeatherRefresh")) {
				updateWeatherText();
			} else if (intent.getAction().equals(
					"kBroadcast_BannerAppHomeClicked")) {
				final int index = intent.getIntExtra(
						"bannerIndex", -1);
				onBannerClick(index);
			} else if (intent.getAction().equals(
					"kBroadcast_Logout_From_Welcome")) {
				// 已经退出
				finish();
			} else if (intent.getAction().equals(
					"kBroadcast_LoginExpired")) {
				// Login expired
				UserManager.clearLogin();
				//
				Intent mainIntent = new Intent(
						MainActivity.this,
						WCWelcomeActivity.class);
				mainIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
			} else if (intent.getAction().equals(
					"kBroadcast_Login_New_User")) {
				refreshUserInfo();
				if (isMenuShowing()) {
					sideMenuList.setSelection(0);
					toggleMenu();
				}
			} else if (intent.getAction().equals(
					"kBroadcast_Create_New_User")) {
				refreshUserInfo();
				// Login new user
				if (isMenuShowing()) {
					sideMenuList.setSelection(0);
					toggleMenu();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this)
						.setCancelable(false)
						.setTitle("欢迎加入在武乡")
						.setMessage("点击左上角‘五角星’按钮，查看更多功能！")
						.setNegativeButton(
								"确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.dismiss();
									}
								});
				builder.show();
			}
		}
	}

	//
	ActionReceiver actionReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//
		Logger.d(tag, "onCreate()");
		setContentView(R.layout.activity_main);
		//
		setMenuLayout(R.layout.sidemenu_left);
		setMenuOffset(DensityUtils.dip2px(60f));
		setMenuFadeDegree(0.0F);
		// 应用中心
		initMenu();
		// 用户名初始化
		refreshUserInfo();
		// 启动推送
		startPush();
		// 初始化用户统计信息
		initUmeng();
		// 广播监听
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_AppHome_Refresh_HomeMenuData");
		filter.addAction("kBroadcast_WeatherRefresh");
		filter.addAction("kBroadcast_BannerAppHomeClicked");
		filter.addAction("kBroadcast_LoginExpired");
		filter.addAction("kBroadcast_Logout_From_Welcome");
		filter.addAction("kBroadcast_Login_New_User");
		filter.addAction("kBroadcast_Create_New_User");
		actionReceiver = new ActionReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter);
		}
		//
		// 启动定时任务，刷新首页应用和banner
		handler.postDelayed(refreshRunnable, refreshInterval);
		refreshUnread();
	}

	@Override
	protected void onDestroy() {
		Logger.d(tag, "onDestroy()");
		//
		unregisterReceiver(actionReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(
			Intent intent) {
		//
		super.onNewIntent(intent);
		//
		Logger.d(tag, "onNewIntent()");
	}

	@Override
	protected void onPause() {
		Logger.d(tag, "onPause()");
		//
		super.onPause();
		AppState.onPageEnd(this, "首页");
		// 取消刷新任务
		cancelHomeMenuTask();
	}

	@Override
	protected void onResume() {
		Logger.d(tag, "onResume()");
		//
		super.onResume();
		AppState.onPageStart(this, "首页");
		//
		resumed = true;
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, refreshInterval);
		refreshCheckInButton();
		refreshBannerHeader();
		if (HomeDataManager.getInstance()==null || HomeDataManager.getInstance().getUpdateTime()==null)
		{
			// 应用中心数据无效或者过期，从服务器重新拉取
			loadHomeMenu();
		} else if (!DateUtils.isToday(HomeDataManager.getInstance()
				.getUpdateTime()))
		// 不是当天
		{
			// 应用中心数据无效或者过期，从服务器重新拉取
			loadHomeMenu();
		}
		//
		else if (System.currentTimeMillis()
				- HomeDataManager
						.getInstance().getUpdateTime().getTime() > 1000 * 60 * 10) {
			// 应用中心数据无效或者过期，从服务器重新拉取
			loadHomeMenu();
		}
		// 更新未读消息
		refreshUnread();
		//
		if (WeatherManager.getInstance() == null
				|| WeatherManager.getInstance().getUpdateTime() == null
				|| WeatherManager.getInstance().getWeather() == null
				|| (System.currentTimeMillis() - WeatherManager
						.getInstance().getUpdateTime().getTime()) > 3600000) {
			// 天气数据无效或者过期，从服务器重新拉取
			loadWeather();
		}
		//
		if (AppState.showHomeTip) {
			AppState.showHomeTip = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this)
					.setCancelable(false)
					.setTitle("温馨提示")
					.setMessage(
							"点击左上角‘五角星’按钮，查看更多功能！")
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.dismiss();
								}
							});
			builder.show();
		}
	}

	@Override
	protected void onStop() {
		//
		Logger.d(tag, "onStop()");
		super.onStop();
		resumed = false;
	}

	@Override
	public void onClick(View v) {
		//
		if (ClickFilter.isFastClick())
			return;
		//
		if (isMenuShowing()) {
			toggleMenu();
			return;
		}
		//
		v.getId();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

}

/*
 * Shows one shop's current sales promotion: a square photo pager, a title, a date range, a
 * description, an optional block for the shop that runs it, and a bottom bar for calling and
 * sharing. onCreate reads the shop id and flags from the intent extras, looks up the views and
 * starts a pull-to-refresh. Its refresh listener calls loadDataFromNet, which sends a GET to
 * item/viewSalesApi through HttpConnectionService once that service is bound; MCallBack parses the
 * reply into mItemItem and calls setData to fill the views. mItemItem is the state that setData,
 * the click handlers and the photo adapter all read, and it stays null until a reply parses. A
 * reply with state 1001 closes the screen with a hasSales=false result, and finish goes back to
 * MainTabActivity when the screen was opened from a notification.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCItemItemParser;
import com.lanlaren.wisecity.model.item.WCShopItem;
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
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopSalesDetailActivity extends Activity implements
		View.OnClickListener {
	private final String TAG = "ShopSalesDetailActivity";
	/**
	 * Read from the intent in onCreate; when true, finish starts MainTabActivity before closing.
	 */
	private boolean fromNotificationClicked = false;
	/**
	 * Read from the shopId extra and left at 0 when that extra is missing; onResume closes the
	 * screen for any value of 0 or below. It is sent as the request parameter and passed on to
	 * ShopHomePageActivity.
	 */
	private int shopId;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; loadDataFromNet sends a
	 * request only while this is non-null.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null from the moment binding is requested, so setCurrentConnService binds at most once
	 * until onDestroy unbinds.
	 */
	private MConnService mConnService;
	/**
	 * Promotion parsed from the last state-0 reply; null until then, and a reply with any other
	 * state leaves the previous value in place.
	 */
	private WCItemItem mItemItem;
	/**
	 * Time of the last successful load, shown as the pull-to-refresh last-updated label.
	 */
	private Date lastUpdateTime;
	private RelativeLayout netErrorRelativeLayout;
	private LinearLayout llMain;
	private RelativeLayout rlBottomBar;
	private PullToRefreshScrollView mScrollView;
	
	/**
	 * Request code for ImagePagerActivity; onActivityResult matches it to move the pager to the
	 * page the viewer closed on.
	 */
	private final int Request_Code_Shop_Album_ImagePager = 1000;
	private PhotoPagerAdapter photoPageAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate and shared by the pager images and the shop logo; an empty URI or a failed
	 * load shows the placeholder drawable.
	 */
	DisplayImageOptions options;

	/**
	 * 顶部布局
	 */
	private RelativeLayout rlHeaderPhoto;
	private ViewPager viewpagerPhoto;
	private TextView tvPhotoIndex;
	/**
	 * Zero-based page index, updated by the page listener and by the viewer's result; it is not
	 * reset when setData builds a new adapter.
	 */
	private int curPhotoIndex = 0;
	private TextView tvSalesTitle, tvSalesTime, tvSalesContent;
	
	/**
	 * 小店模块布局
	 */
	private boolean showNaviRightShop = false;
	/**
	 * getAllWidgets looks up these shop views only when showNaviRightShop is true, so they stay
	 * null otherwise; resetDataShop checks the flag before it touches them.
	 */
	private TextView tvShopModuleTitle;
	private ImageView ivShopAvatar;
	private TextView tvShopIsVip, tvShopTitle, tvShopSubTitle;
	private ImageView ivShopTel;
	
	/**
	 * True only between onCreate and the first onResume, so that resume starts binding only once
	 * per creation.
	 */
	private boolean isInitial = false;

	/**
	 * With mItemItem null, only the reload layout shows. Otherwise the content and the bottom bar
	 * show, each section is filled, and sections whose data is empty are hidden.
	 */
	private void setData() {
		if (mItemItem == null) {
			netErrorRelativeLayout.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.GONE);
			llMain.setVisibility(View.GONE);
			rlBottomBar.setVisibility(View.GONE);
		} else {
			netErrorRelativeLayout.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
			llMain.setVisibility(View.VISIBLE);
			rlBottomBar.setVisibility(View.VISIBLE);
			
			//小店模块
			resetDataShop();
			
			//sales模块
			if (mItemItem.getImages() != null && mItemItem.getImages().length > 0) {
				rlHeaderPhoto.setVisibility(View.VISIBLE);
			} else {
				rlHeaderPhoto.setVisibility(View.GONE);
			}
			// A new adapter is built on every load, even when there are no images; getCount then
			// returns 0 for a null array.
			photoPageAdapter = new PhotoPagerAdapter(mItemItem.getImages());
			viewpagerPhoto.setAdapter(photoPageAdapter);
			resetTextViewForPhotoIndex();
			
			if (mItemItem.getTitle() != null && mItemItem.getTitle().length() > 0) {
				tvSalesTitle.setVisibility(View.VISIBLE);
				tvSalesTitle.setText(mItemItem.getTitle());
			} else {
				tvSalesTitle.setVisibility(View.GONE);
			}
			// The time line is written only when both ends are present; otherwise it keeps
			// whatever text it had before.
			if (mItemItem.getStartTime() != null && mItemItem.getEndTime() != null) {
				tvSalesTime.setText(DateUtil.getSalesDateStr(mItemItem.getStartTime())
						+ " 至 "
						+ DateUtil.getSalesDateStr(mItemItem.getEndTime()));
			}
			if (mItemItem.getDesc() != null && mItemItem.getDesc().length() > 0) {
				tvSalesContent.setVisibility(View.VISIBLE);
				tvSalesContent.setText(mItemItem.getDesc());
			} else {
				tvSalesContent.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A missing shop hides the VIP tag and blanks the name and brief. The VIP tag shows for any
	 * vip value of 1 or more.
	 */
	private void resetDataShop() {
		if (showNaviRightShop) {
			tvShopModuleTitle.setText("促销活动提供方");
			WCShopItem shopItem = mItemItem.getShop();
			tvShopIsVip.setVisibility(shopItem == null || shopItem.getVip() < 1 ? View.GONE : View.VISIBLE);
			tvShopTitle.setText(shopItem == null ? "" : shopItem.getName());
			tvShopSubTitle.setText(shopItem == null ? "" : shopItem.getBrief());
			
			if (shopItem != null && shopItem.getLogo() != null && shopItem.getLogo().length() > 0) {
				//保存最后一次加载，而不是上一张图片
				ivShopAvatar.setTag(shopItem.getLogo());
				// The tag holds the URL of the latest request. When a load completes for a URI
				// that differs from the tag, the avatar is set back to the default picture; in
				// both cases the tag is then cleared.
				imageLoader.displayImage(shopItem.getLogo(), ivShopAvatar, options, new SimpleImageLoadingListener() {
					public void onLoadingStarted(String imageUri, View view) {
					}
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						if (!imageUri.equals(ivShopAvatar.getTag())) {
							ivShopAvatar
									.setImageResource(R.drawable.default_pic70_3dot2);
						}
						ivShopAvatar.setTag("");
					}
				});
			} else {
				// Clearing the tag here as well means any load still in flight finishes into the
				// default picture, because its URI no longer matches.
				ivShopAvatar.setTag("");
				ivShopAvatar.setImageResource(R.drawable.default_pic70_3dot2);
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed. mService is filled later, asynchronously, in
	 * onServiceConnected.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * When the service is not bound yet, this only starts binding and sends nothing on this call.
	 */
	private void loadDataFromNet() {
		Bundle params = new Bundle();
		params.putInt("shopId", shopId);
		if (mService != null) {
			mService.doConnServer("item/viewSalesApi",
					HttpConnectionUtils.Verb.GET, params, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	/**
	 * Branches on the reply state. State 0 parses data into mItemItem and stamps the update label,
	 * state 1001 means there is no promotion, and any other state or a JSON error shows a
	 * load-error toast.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopSalesDetailActivity.this, jsonStrResult);
				if (jsonObj != null
						&& jsonObj.getInt("state") == 0) {
					JSONObject jsonData = jsonObj
							.getJSONObject("data");
					mItemItem = WCItemItemParser.parseItem(jsonData);
					lastUpdateTime = new Date();
					mScrollView
							.getLoadingLayoutProxy()
							.setLastUpdatedLabel(
									DateUtil.getDateStr(lastUpdateTime));
				} else if (jsonObj != null
						&& jsonObj.getInt("state") == 1001) {
					// For 1001 the caller receives RESULT_OK with hasSales=false and the screen
					// closes.
					WCApplication.showToast("暂无促销");
					Intent data = new Intent();
					Bundle extras = new Bundle();
					extras.putBoolean("hasSales", false);
					data.putExtras(extras);
					setResult(RESULT_OK, data);
					finish();
				} else {
					WCApplication.showToast("加载错误");
				}
			} catch (JSONException e) {
				WCApplication.showToast("加载错误");
			} finally {
				// Runs on every path, including after finish for 1001, so the refresh indicator
				// stops and the views match mItemItem; a failure with no earlier data shows the
				// reload layout.
				mScrollView.onRefreshComplete();
				setData();
			}
		}
	}
	
	/**
	 * Must run after showNaviRightShop is read, because that flag decides whether the right nav
	 * button and the shop block are shown and wired.
	 */
	private void getAllWidgets() {
		// nav_title
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("促销详情");

		if (showNaviRightShop) {
			Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText("店铺");
			btnRight.setOnClickListener(this);
		}
		
		// 商店模块
		LinearLayout llShopModuleMain = (LinearLayout) findViewById(R.id.welfare_detail_module_shop_linearlayout_main);
		if (showNaviRightShop) {
			llShopModuleMain.setVisibility(View.VISIBLE);
			llShopModuleMain.setOnClickListener(this);
			
			tvShopModuleTitle = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_module_title);
			ivShopAvatar = (ImageView) findViewById(R.id.welfare_detail_module_shop_iv_pic);
			tvShopIsVip = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_vip);
			tvShopTitle = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_title);
			tvShopSubTitle = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_sub_title);
			ivShopTel = (ImageView) findViewById(R.id.welfare_detail_module_shop_iv_tel);
			ivShopTel.setOnClickListener(this);
		} else {
			llShopModuleMain.setVisibility(View.GONE);
		}
		
		// initialize no_net_click_to_reload
		netErrorRelativeLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		// Tapping the error layout hides it and starts another refresh.
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				netErrorRelativeLayout.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				mScrollView.forceRefreshing();
			}
		});
		
		// main
		llMain = (LinearLayout) findViewById(R.id.shop_sales_detail_linearlayout_main);
		// The main content and the bottom bar stay hidden until setData has an item.
		llMain.setVisibility(View.GONE);

		// bottom_bar
		rlBottomBar = (RelativeLayout) findViewById(R.id.shop_sales_detail_relativelayout_bottom_bar);
		rlBottomBar.setVisibility(View.GONE);
		ImageButton ibBottomFavorite = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_favorite);
		ImageButton ibBottomSupport = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_support);
		ImageButton ibBottomReport = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_tel);
		ImageButton ibBottomComment = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_comment);
		ImageButton ibBottomEvaluate = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_share);

		// Only the tel and share buttons in the bottom bar stay visible and wired; favorite,
		// support and comment are hidden.
		ibBottomFavorite.setVisibility(View.GONE);
		ibBottomSupport.setVisibility(View.GONE);
		ibBottomReport.setOnClickListener(this);
		ibBottomComment.setVisibility(View.GONE);
		ibBottomEvaluate.setOnClickListener(this);

		// pull_scroll
		mScrollView = (PullToRefreshScrollView) findViewById(R.id.shop_sales_detail_pulltorefresh_scrollview);
		mScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						loadDataFromNet();
					}
				});
		
		//头部图片
		rlHeaderPhoto = (RelativeLayout) findViewById(R.id.shop_sales_detail_photo_header);
		// The header height is set to the screen width in pixels.
		ViewGroup.LayoutParams lp = rlHeaderPhoto.getLayoutParams();
		lp.height = SystemUtil.getScreenWidthIntPx();
		rlHeaderPhoto.setLayoutParams(lp);
		
		viewpagerPhoto = (ViewPager) findViewById(R.id.shop_sales_detail_viewpager_photo);
		viewpagerPhoto.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageSelected(int position) {
				// Keeps the index label in step with swipes.
				curPhotoIndex = position;
				resetTextViewForPhotoIndex();
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		tvPhotoIndex = (TextView) findViewById(R.id.shop_sales_detail_tv_photo_index);
		tvSalesTitle = (TextView) findViewById(R.id.shop_sales_detail_tv_title);
		tvSalesTime = (TextView) findViewById(R.id.shop_sales_detail_tv_time);
		tvSalesContent = (TextView) findViewById(R.id.shop_sales_detail_tv_content);
	}

	@Override
	public void onClick(View v) {
		// Fast double taps are dropped before dispatching on the view id.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		// The shop block and the right nav button both open the shop home page; the shop name goes
		// along only when it has already loaded.
		case R.id.welfare_detail_module_shop_linearlayout_main:
		case R.id.nav_title_btn_right:
		{
			GlobalUtils.onEvent(ShopSalesDetailActivity.this, "ItemToShop");
			Intent intent = new Intent(this, ShopHomePageActivity.class);
			intent.putExtra("shopId", shopId);
			if (mItemItem != null && mItemItem.getShop() != null) {
				intent.putExtra("initialShopName", Constants.VALID_STRING(mItemItem.getShop().getName()));
			}
			startActivity(intent);
		}
			break;
		case R.id.welfare_detail_module_shop_iv_tel:
		case R.id.shop_detail_bottom_ib_tel:
			if (mItemItem != null && mItemItem.getShop() != null
					&& mItemItem.getShop().getContacts() != null
					&& mItemItem.getShop().getContacts().length() > 0) {
				// Contacts is a comma-separated list, so "123,456" becomes two dialog entries.
				// ACTION_DIAL opens the dialer with the chosen number rather than placing the
				// call.
				final String[] contactsArray = mItemItem.getShop().getContacts()
						.split(",");
				new AlertDialog.Builder(this)
						.setTitle("电话预约、咨询")
						.setItems(contactsArray,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int position) {
										// Positions outside the array are ignored.
										if (position < 0
												|| position >= contactsArray.length) {
										} else {
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_DIAL);
											intent.setData(Uri
													.parse("tel:"
															+ contactsArray[position]));
											startActivity(intent);
										}
									}
								}).show();
			}
			break;
		case R.id.shop_detail_bottom_ib_share:
			// Hands the item's share data to GlobalUtils to share to a third party.
			GlobalUtils.shareToThirdParty(ShopSalesDetailActivity.this, mItemItem.getShare());
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// is set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_sales_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
			showNaviRightShop = bundle.getBoolean("showNaviRightShop", false);
			shopId = bundle.getInt("shopId");
		}

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)
				.showImageOnFail(R.drawable.default_pic600400_3dot2)
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();

		// Views must exist before forceRefreshing is called on mScrollView.
		getAllWidgets();
		
		// Marks the first onResume, which starts binding the service.
		isInitial = true;
		
		// 手动滚动效果+数据加载
		mScrollView.forceRefreshing();
	}

	/**
	 * With a missing or non-positive shopId the screen closes. Otherwise the first resume after
	 * onCreate starts binding, which does nothing if the refresh has already begun it.
	 */
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "促销详情");
		if (shopId <= 0) {
			finish();
		} else if (isInitial) {
			setCurrentConnService();
		}
		
		isInitial = false;
	}

	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "促销详情");
	}

	@Override
	protected void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		// mConnService stays set after onServiceDisconnected, so the binding is still released
		// here.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Routes back through finish so the notification return path applies here too.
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
			Intent intent = null;

			intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
		}
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Shop_Album_ImagePager:
				if (data != null) {
					// The viewer returns curPageIndex, read with a default of 0; the pager scrolls
					// there and the label is refreshed.
					curPhotoIndex = data.getIntExtra("curPageIndex", 0);
					viewpagerPhoto.setCurrentItem(curPhotoIndex, true);
					resetTextViewForPhotoIndex();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Shows the 1-based position: curPhotoIndex 2 with 5 images gives "3/5". The label is hidden
	 * when there are no images.
	 */
	private void resetTextViewForPhotoIndex() {
		if (mItemItem != null && mItemItem.getImages() != null && mItemItem.getImages().length > 0) {
			tvPhotoIndex.setVisibility(View.VISIBLE);
			tvPhotoIndex.setText((curPhotoIndex + 1) + "/" + mItemItem.getImages().length);
		} else {
			tvPhotoIndex.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds one page per image URL; each page loads its image with the shared options and opens
	 * the full-screen viewer on tap.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		PhotoPagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			// A null image array yields no pages.
			return images == null ? 0 : images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			// The tap opens ImagePagerActivity with all images and this page's position, expecting
			// a result under Request_Code_Shop_Album_ImagePager.
			imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FastClickUtil.isFastDoubleClick()) {
						return;
					}
					Intent intent = new Intent(ShopSalesDetailActivity.this,
							ImagePagerActivity.class);
					intent.putExtra("com.lanlaren.wisecity.Images",
							mItemItem.getImages());
					intent.putExtra("com.lanlaren.wisecity.Image_Position", position);
					intent.putExtra("com.lanlaren.wisecity.Show_Bottom", true);
					startActivityForResult(intent, Request_Code_Shop_Album_ImagePager);
				}
			});

			// The spinner shows while loading and is hidden on both failure and completion.
			imageLoader.displayImage(images[position], imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			// The page view itself is returned as the key object, which isViewFromObject compares
			// by identity and destroyItem removes.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	

	/**
	 * The binder is cast to HttpConnectionService.MBinder, which holds only for a binding within
	 * the same process. Clearing mService on disconnect makes loadDataFromNet send nothing until
	 * the service connects again.
	 */
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
			GLog.d(TAG, "on Service onServiceConnected ");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			GLog.d(TAG, "on Service Disconnected ");
			mService = null;
		}
	}

}

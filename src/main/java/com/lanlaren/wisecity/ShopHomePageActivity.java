/*
 * Shows one shop's page: a header with logo, business hours and notice or brief, a category list,
 * the items of the selected category and a bottom cart bar. On the first resume the shop is read
 * from WCShopLocalCache and then reloaded by a LoadShopDetailTask. The server's state code chooses
 * a full replace, a partial count update or no data change, and refreshUIAll then redraws
 * everything. The shared shopItem, its curSelectCategoryIndex and the currentSelectedItems list
 * tie together the category clicks, the item adapter and the broadcast receiver. Cart contents
 * live in WCShoppingCartManager, keyed by shopId.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ShopHomePageCategoryAdapter;
import com.lanlaren.wisecity.adapter.ShopHomePageItemAdapter;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;
import com.lanlaren.wisecity.model.item.WCShopItemParser;
import com.lanlaren.wisecity.model.item.WCShopLocalCache;
import com.lanlaren.wisecity.model.item.WCShoppingCartItem;
import com.lanlaren.wisecity.model.item.WCShoppingCartManager;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺主页
 * 
 * */
public class ShopHomePageActivity extends Activity implements View.OnClickListener {

	private final String TAG = "ShopHomePageActivity";

	// 界面传值变量区域
	private int shopId;

	/**
	 * Set from the launching intent; finish() reads it to decide whether MainTabActivity must be
	 * started before this screen closes.
	 */
	private boolean fromNotificationClicked;

	/**
	 * Shown as the title until a loaded shopItem supplies the real name in refreshUIAll.
	 */
	private String initialShopName;

	/**
	 * Null until the cache read in the first onResume or a successful network parse; every refresh
	 * method checks it before touching shop data.
	 */
	private WCShopItem shopItem;

	private MyBroadcastReciver mBroadCastReciver;

	/**
	 * The one list instance given to adapterShopItems; it is cleared and refilled in place, so
	 * replacing it with a new list would leave the adapter showing stale rows.
	 */
	private List<WCItemItem> currentSelectedItems;

	/**
	 * True only until the first onResume, which is the only place the cache is read.
	 */
	private boolean isInitial = true;

	/**
	 * The load in flight, or a load cancelled by onPause that never completed; onPostExecute nulls
	 * it only when it is still the current task.
	 */
	private LoadShopDetailTask curNetTask;

	// Widgets定义区域
	private TextView tvTitle;

	private ProgressBar mProgressBar;

	private RelativeLayout netErrorRelativeLayout;

	private RelativeLayout rlMain;

	private RelativeLayout headMainRelativeLayout;

	private ImageView headLogoImageView;

	private TextView headTitleTextView;

	private TextView headSubTitleTextView;

	private TextView tvNoItemsInCategory;

	// BottomView
	private TextView shoppingCartBottomViewTextViewItemCount;

	private TextView shoppingCartBottomViewTextViewCostNoneTip;

	private TextView shoppingCartBottomViewTextViewCurrentCost;

	private TextView shoppingCartBottomViewTextViewDeliveryCost;

	private Button shoppingCartBottomViewButtonHandler;

	private ListView listViewShopCategory;

	private ListView listViewShopItems;

	private ShopHomePageCategoryAdapter adapterShopCategory;

	private ShopHomePageItemAdapter adapterShopItems;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions optionsShopLogo;

	/**
	 * Must run after currentSelectedItems is created in onCreate, because the item adapter is
	 * built here around that list.
	 */
	private void getAllWidgets() {
		// 加载通用的返回按钮，设置定制标题，设置事件
		ImageButton ibBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText(Constants.VALID_STRING(initialShopName));

		Button btRight = (Button) findViewById(R.id.nav_title_btn_right);
		btRight.setVisibility(View.GONE);

		// 获取所有控件，并定义事件
		netErrorRelativeLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		// Tapping the error layout retries the load; startLoadDataFromNet cancels any earlier task
		// first.
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
		});
		rlMain = (RelativeLayout) findViewById(R.id.shop_home_page_relativelayout_main);
		mProgressBar = (ProgressBar) findViewById(R.id.shop_home_page_progressbar);

		headMainRelativeLayout = (RelativeLayout) findViewById(R.id.shop_home_page_head_relativelayout);
		headMainRelativeLayout.setOnClickListener(this);

		headLogoImageView = (ImageView) findViewById(R.id.shop_home_page_head_iv_pic);

		headTitleTextView = (TextView) findViewById(R.id.shop_home_page_head_tv_title);

		headSubTitleTextView = (TextView) findViewById(R.id.shop_home_page_head_tv_sub_title);

		shoppingCartBottomViewTextViewItemCount = (TextView) findViewById(R.id.shopping_cart_bottom_view_textview_count);
		shoppingCartBottomViewTextViewCostNoneTip = (TextView) findViewById(R.id.shopping_cart_bottom_view_textview_costnonetip);
		shoppingCartBottomViewTextViewCurrentCost = (TextView) findViewById(R.id.shopping_cart_bottom_view_textview_currentcost);
		shoppingCartBottomViewTextViewDeliveryCost = (TextView) findViewById(R.id.shopping_cart_bottom_view_textview_deliverycost);
		shoppingCartBottomViewButtonHandler = (Button) findViewById(R.id.shopping_cart_bottom_view_btn_confirm);
		shoppingCartBottomViewButtonHandler.setOnClickListener(this);

		ImageView shoppingCartBottomViewImageViewCart = (ImageView) findViewById(R.id.shopping_cart_bottom_view_imageview_cart);
		shoppingCartBottomViewImageViewCart
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Not logged in shows the login prompt; otherwise the clear-cart dialog
						// appears only when this shop's cart holds at least one item.
						if (!WCUser.user().isLogon()) {
							GlobalUtils.alertLogin(ShopHomePageActivity.this);
						} else {
							// 只有当购物车里面有商品是才可点击
							WCShoppingCartItem cartItem = WCShoppingCartManager
									.sharedInstance().cartItemWithShopId(shopId);
							if (cartItem.itemTotalCount > 0) {
								new AlertDialog.Builder(ShopHomePageActivity.this)
										.setTitle("确定要清空购物车吗？")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// After emptying, both the item rows and the bottom
														// bar are redrawn so that any per-item counts the
														// rows show and the totals match the empty cart.
														WCShoppingCartManager
																.sharedInstance()
																.emptyWithShopId(
																		shopId);
														refreshUIItemsForCurrentSelectedCategory();
														refreshUIForBottomShoppingCartView();
													}
												}).setNegativeButton("取消", null)
										.show();
							}
						}
					}
				});

		listViewShopCategory = (ListView) findViewById(R.id.shop_home_page_listview_category);
		listViewShopCategory
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						int index = position;
						// The bounds check guards against a click racing a data reload; clicking
						// the already selected category does nothing, so the list is not rebuilt
						// needlessly.
						if (index >= 0
								&& index < shopItem.getAllItems().size()
								&& index != shopItem.curSelectCategoryIndex) {
							// The index is stored on shopItem as well as the adapter, so it
							// survives the adapter being recreated in refreshUIAll.
							shopItem.curSelectCategoryIndex = index;
							adapterShopCategory.curSelectCategoryIndex = index;
							adapterShopCategory.notifyDataSetChanged();

							refreshUIItemsForCurrentSelectedCategory();
						}
					}
				});

		tvNoItemsInCategory = (TextView) findViewById(R.id.shop_home_page_textview_noitems_incategory);
		tvNoItemsInCategory.setVisibility(View.GONE);

		listViewShopItems = (ListView) findViewById(R.id.shop_home_page_listview_items);
		listViewShopItems
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						int index = position;
						// The position is checked against currentSelectedItems, which backs this
						// list, before that item is passed to the detail screen.
						if (index >= 0
								&& index < currentSelectedItems.size()) {
							WCItemItem itemItem = currentSelectedItems
									.get(index);
							Intent intent = new Intent();
							intent.setClass(ShopHomePageActivity.this,
									WCItemDetailActivity.class);
							intent.putExtra("shopId", shopId);
							intent.putExtra("itemItem", itemItem);
							startActivity(intent);
						}
					}
				});

		adapterShopItems = new ShopHomePageItemAdapter(this,
				currentSelectedItems);
		// The item adapter is given the shop id so it can work with this shop's cart entries.
		adapterShopItems.shopId = shopId;
		listViewShopItems.setAdapter(adapterShopItems);
	}

	/**
	 * Nothing changes until shopItem is loaded. With items in the cart it shows the count, total
	 * and any saving; otherwise it shows the empty tip and the shopPlayPrice threshold on a
	 * disabled button.
	 */
	private void refreshUIForBottomShoppingCartView() {
		if (shopItem != null) {
			WCShoppingCartItem shoppingCartItem = WCShoppingCartManager
					.sharedInstance().cartItemWithShopId(shopId,
							shopItem.getPlayPrice());
			if (shoppingCartItem.itemTotalCount > 0) {
				// 购物车里面有商品
				shoppingCartBottomViewTextViewItemCount
						.setVisibility(View.VISIBLE);
				shoppingCartBottomViewTextViewItemCount.setText(""
						+ shoppingCartItem.itemTotalCount);

				shoppingCartBottomViewTextViewCostNoneTip
						.setVisibility(View.GONE);

				shoppingCartBottomViewTextViewCurrentCost
						.setVisibility(View.VISIBLE);
				shoppingCartBottomViewTextViewDeliveryCost
						.setVisibility(View.VISIBLE);
				shoppingCartBottomViewTextViewCurrentCost
						.setText("共 ¥"
								+ GlobalUtils
										.getShownTextWithOrderItemPrice(shoppingCartItem.totalCost));

				if (shoppingCartItem.totalSavingCost() > 0) {
					shoppingCartBottomViewTextViewDeliveryCost
							.setVisibility(View.VISIBLE);
					shoppingCartBottomViewTextViewDeliveryCost
							.setText("已优惠 ¥"
									+ GlobalUtils
											.getShownTextWithOrderItemPrice(shoppingCartItem
													.totalSavingCost()));
				} else {
					shoppingCartBottomViewTextViewDeliveryCost
							.setVisibility(View.GONE);
				}

				// Amount still missing before the confirm button unlocks: with shopPlayPrice 2000
				// and totalCost 1500, distance is 500 and the button stays disabled with "还差¥"
				// plus the formatted 500; at 2000 or more it is enabled.
				int distance = shoppingCartItem.shopPlayPrice
						- shoppingCartItem.totalCost;
				if (distance <= 0) {
					shoppingCartBottomViewButtonHandler.setEnabled(true);
					shoppingCartBottomViewButtonHandler.setText("选好了");
				} else {
					shoppingCartBottomViewButtonHandler.setEnabled(false);
					shoppingCartBottomViewButtonHandler.setText("还差¥"
							+ GlobalUtils
									.getShownTextWithOrderItemPrice(distance));
				}
			} else {
				// 购物车里面啥都没有
				shoppingCartBottomViewTextViewItemCount.setVisibility(View.GONE);
				shoppingCartBottomViewTextViewCostNoneTip
						.setVisibility(View.VISIBLE);

				shoppingCartBottomViewTextViewCurrentCost
						.setVisibility(View.GONE);
				shoppingCartBottomViewTextViewDeliveryCost
						.setVisibility(View.GONE);

				shoppingCartBottomViewButtonHandler.setEnabled(false);
				shoppingCartBottomViewButtonHandler.setText("¥"
						+ GlobalUtils
								.getShownTextWithOrderItemPrice(shoppingCartItem.shopPlayPrice)
						+ "起购");
			}
		}
	}

	/**
	 * Redraws every part of the screen from shopItem, ending with the bottom bar, a fresh category
	 * adapter and the item list for the kept selection.
	 */
	private void refreshUIAll() {
		if (shopItem != null) {
			tvTitle.setText(Constants.VALID_STRING(shopItem.getName()));

			if (Constants.CHECK_VALID_STRING(shopItem.getLogo())) {
				// The tag records which logo URL this view expects, so onLoadingComplete can tell
				// a finished load for an older URL from the current one.
				headLogoImageView.setTag(shopItem.getLogo());

				imageLoader.displayImage(shopItem.getLogo(), headLogoImageView, optionsShopLogo,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// A completed image whose URI no longer matches the tag is
								// replaced by the default picture, and the tag is then cleared.
								if (!imageUri.equals(headLogoImageView.getTag())) {
									headLogoImageView
											.setImageResource(R.drawable.default_pic70_3dot2);
								}
								headLogoImageView.setTag("");
							}
						});

			} else {
				headLogoImageView.setTag("");
				headLogoImageView
						.setImageResource(R.drawable.default_pic70_3dot2);
			}

			headTitleTextView.setText(Constants.VALID_STRING(shopItem
					.getBusinessHours()));

			// A non-empty notice takes priority over the brief and is shown in the theme colour
			// with a "[公告] " prefix.
			if (Constants.CHECK_VALID_STRING(shopItem.getNotice())) {
				headSubTitleTextView.setTextColor(getResources().getColor(
						R.color.theme_main_color));
				headSubTitleTextView.setText("[公告] " + shopItem.getNotice());
			} else {
				headSubTitleTextView.setTextColor(getResources().getColor(
						R.color.wc_dark_gray_text_color));
				headSubTitleTextView.setText(Constants.VALID_STRING(shopItem
						.getBrief()));
			}

			refreshUIForBottomShoppingCartView();

			if (shopItem != null && shopItem.getAllItems() != null
					&& shopItem.getAllItems().size() > 0) {
				listViewShopCategory.setVisibility(View.VISIBLE);
			} else {
				listViewShopCategory.setVisibility(View.GONE);
			}

			// A new adapter is built on each full refresh, so the saved selection index has to be
			// copied onto it.
			adapterShopCategory = new ShopHomePageCategoryAdapter(this,
					shopItem.getAllItems());
			adapterShopCategory.curSelectCategoryIndex = shopItem.curSelectCategoryIndex;
			listViewShopCategory.setAdapter(adapterShopCategory);

			refreshUIItemsForCurrentSelectedCategory();
		}
	}

	/**
	 * Rebuilds currentSelectedItems from the category at shopItem.curSelectCategoryIndex. An
	 * out-of-range index or missing data leaves the list empty, and the no-items text is shown.
	 */
	private void refreshUIItemsForCurrentSelectedCategory() {
		// 获取当前所有的子分类
		currentSelectedItems.clear();
		if (shopItem != null
				&& shopItem.getAllItems() != null
				&& shopItem.getAllItems().size() > 0
				&& shopItem.curSelectCategoryIndex >= 0
				&& shopItem.curSelectCategoryIndex < shopItem.getAllItems()
						.size()) {
			WCShopItemCategoryItem sicItem = shopItem.getAllItems().get(
					shopItem.curSelectCategoryIndex);
			for (WCItemItem itemItem : sicItem.getItems()) {
				currentSelectedItems.add(itemItem);
			}
		}

		// The adapter holds the same list object, so notifying it is enough to show the new
		// contents.
		adapterShopItems.notifyDataSetChanged();

		if (currentSelectedItems != null && currentSelectedItems.size() > 0) {
			tvNoItemsInCategory.setVisibility(View.GONE);
		} else {
			tvNoItemsInCategory.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// A tap is ignored when FastClickUtil reports a fast double click, so a quick second tap
		// cannot start a second screen.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.shop_home_page_head_relativelayout: {
				Intent intent = new Intent();
				intent.setClass(ShopHomePageActivity.this,
						ShopBaseinfoActivity.class);
				intent.putExtra("shopItem", shopItem);
				// the user page this shop was opened from, so that tapping the owner goes back to it
				intent.putExtra("fromUserHomePage_UserId", getIntent().getIntExtra("fromUserHomePage_UserId", 0));
				startActivity(intent);
			}
				break;
			case R.id.shopping_cart_bottom_view_btn_confirm: {
				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(this);
				} else {
					Intent intent = new Intent();
					intent.setClass(ShopHomePageActivity.this,
							PayingBillActivity.class);
					// The paying screen gets this shop's pending orders from the cart manager and
					// is asked to clear this shop's cart after a successful order.
					intent.putExtra("initialShouldClearCartWhenOrderSuccess", true);
					intent.putExtra("initialShopId", shopId);
					intent.putExtra("ordersForSending",
							WCShoppingCartManager.sharedInstance()
									.ordersForSendingWithShopId(shopId));
					startActivity(intent);
				}
			}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");

		// 加载自定义标题layout
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 去掉Activity的默认标题
		setContentView(R.layout.activity_shop_home_page);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		// 界面和Bundle的东西
		Bundle b = getIntent().getExtras();
		// Missing extras leave shopId at 0, initialShopName null and fromNotificationClicked
		// false.
		if (b != null) {
			if (b.containsKey("shopId")) {
				shopId = b.getInt("shopId");
			}
			if (b.containsKey("initialShopName")) {
				initialShopName = b.getString("initialShopName");
			}
			if (b.containsKey("fromNotificationClicked")) {
				fromNotificationClicked = b.getBoolean("fromNotificationClicked",
						false);
			}
		}

		// 初始化店铺Logo显示配置
		optionsShopLogo = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic70_3dot2)
				.showImageOnFail(R.drawable.default_pic70_3dot2)
				.showImageOnLoading(R.drawable.default_pic70_3dot2)
				.delayBeforeLoading(0).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

		if (currentSelectedItems == null) {
			currentSelectedItems = new ArrayList<WCItemItem>();
		}

		getAllWidgets();

		// 注册广播
		IntentFilter filter = new IntentFilter();
		// Cart plus/minus actions elsewhere send this broadcast. The receiver stays registered
		// from here until onDestroy, so it also reacts while the screen is in the background.
		filter.addAction("kBroadcast_ShoppingCartDidClickedPlusOrMinus");
		mBroadCastReciver = new MyBroadcastReciver();
		this.registerReceiver(mBroadCastReciver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		GLog.d(TAG, "onResume()");

		// Reading the cache and starting the network load happen only on the first resume. Later
		// resumes restart only a load that a pause interrupted.
		if (isInitial) {
			isInitial = false;

			// 先读出Cache里面的数据，然后从网络加载
			shopItem = WCShopLocalCache.readFromLocalWithShopId(shopId);

			startLoadDataFromNet();
		} else if (curNetTask != null) {
			startLoadDataFromNet();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		GLog.d(TAG, "onPause()");

		// Cancelling with false does not interrupt the background request, but a cancelled
		// AsyncTask skips onPostExecute, so its result is never applied to the UI.
		stopLoadDataFromNet();
	}

	@Override
	public void onStop() {
		super.onStop();
		GLog.d(TAG, "onStop()");
	}

	@Override
	public void onDestroy() {
		this.unregisterReceiver(mBroadCastReciver);

		super.onDestroy();
		GLog.d(TAG, "onDestroy()");
	}

	/**
	 * Both the back button and the system back key end up here, so a screen opened from a
	 * notification always brings MainTabActivity to the front, clearing activities above it,
	 * before it closes.
	 */
	@Override
	public void finish() {
		if (fromNotificationClicked) {
			// 如果是点击通知过来的，那么需要压入MainActivity，手动控制Main的产生
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}

	/**
	 * Only one load is meant to apply its result: the previous task is cancelled before a new one
	 * is created and stored.
	 */
	private void startLoadDataFromNet() {
		if (curNetTask != null) {
			curNetTask.cancel(false);
		}
		curNetTask = new LoadShopDetailTask();
		curNetTask.execute(0);
	}

	private void stopLoadDataFromNet() {
		if (curNetTask != null) {
			curNetTask.cancel(false);
		}
	}

	private class LoadShopDetailTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			// While loading, both the main layout and the error layout are hidden and only the
			// progress bar shows.
			super.onPreExecute();
			// Loading...
			netErrorRelativeLayout.setVisibility(View.GONE);
			rlMain.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Integer... idd) {
			// Network failures and timeouts both produce an empty string, which the JSON check in
			// onPostExecute then handles as a failed load.
			String jsonStrResult = "";

			try {
				Bundle params = new Bundle();
				params.putInt("shopId", shopId);

				// Sends the update time of the shop already held in memory as "csut"; without a
				// shop the server is asked for the full data.
				if (shopItem != null) {
					params.putString("csut", shopItem.getUpdateTime()); 
				}

				jsonStrResult = HttpConnectionUtils.doPost(
						"shop/view3dot0Api", params);
			} catch (IOException e) {
				// 网络不可用
				jsonStrResult = "";
			} catch (TimeoutException e) {
				// 网络请求超时
				jsonStrResult = "";
			}

			return jsonStrResult;
		}

		@Override
		protected void onPostExecute(String jsonStrResult) {
			// 是否网络可用
			boolean loadFailed = true;
			// A task that finished after being replaced leaves curNetTask pointing to its
			// replacement.
			if (curNetTask == this) {
				curNetTask = null;
			}

			// 对JSON数据进行处理
			try {
				// A null object from JSONUtils.isValidate, any unknown state code or a
				// JSONException leaves loadFailed true, so the error layout is shown in place of
				// the main one.
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopHomePageActivity.this, jsonStrResult);
				if (jsonObj != null) {
					if (jsonObj.getInt("state") == 0) {
						// 数据全部获取了
						loadFailed = false;

						// The selected category index is carried over from the old shopItem to the
						// freshly parsed one, so a reload keeps the user's category; without an
						// old shop it starts at 0.
						int curSelectCategoryIndex = shopItem == null ? 0 : shopItem.curSelectCategoryIndex;
						shopItem = WCShopItemParser
								.parseItem(jsonObj
										.getJSONObject("data"));
						shopItem.curSelectCategoryIndex = curSelectCategoryIndex;
						
						// 保存到本地
						WCShopLocalCache.saveToLocalWithShopItem(shopItem);

						// 每次网络获取都要清空购物车，为的是保证购物车里面数据的有效性！
						WCShoppingCartItem cartItem = WCShoppingCartManager
								.sharedInstance().cartItemWithShopId(shopId);
						cartItem.emptyCurrentShoppingCart();

						refreshUIAll();
					} else if (jsonObj.getInt("state") == 5001) {
						// 出现CSUT相等情况，需要增量更新动态数据
						loadFailed = false;

						// Only the counters and the favourite and support flags are copied, and
						// only when the partial data has the same shop id as the current shopItem;
						// everything else, including categories and the cart, stays as it was.
						WCShopItem particalShopItem = WCShopItemParser
								.parseItem(jsonObj
										.getJSONObject("data"));
						if (particalShopItem != null && shopItem != null
								&& particalShopItem.getIdd() == shopItem.getIdd()) {
							// 局部刷新数据
							shopItem.setCommentCount(particalShopItem.getCommentCount());
							shopItem.setEvaluateCount(particalShopItem.getEvaluateCount());
							shopItem.setFavoriteCount(particalShopItem.getFavoriteCount());
							shopItem.setSupportCount(particalShopItem.getSupportCount());
							shopItem.setViewCount(particalShopItem.getViewCount());
							shopItem.setFavorited(particalShopItem.getFavorited());
							shopItem.setSupported(particalShopItem.getSupported());

							WCShopLocalCache.saveToLocalWithShopItem(shopItem);
						}

						refreshUIAll();
					} else if (jsonObj.getInt("state") == 1001) {
						// 出现CSUT相等情况
						loadFailed = false;

						// The shop data is kept as it is, and the screen is redrawn from it, which
						// shows cached data loaded in the first onResume.
						refreshUIAll();
					} else {
						loadFailed = true;
					}
				}

			} catch (JSONException e1) {
				// 数据JSON转换失败！
			}

			if (loadFailed) {
				// 网络受阻
				netErrorRelativeLayout.setVisibility(View.VISIBLE);
				rlMain.setVisibility(View.GONE);
			} else {
				// 网络可用
				netErrorRelativeLayout.setVisibility(View.GONE);
				rlMain.setVisibility(View.VISIBLE);
			}

			// Loading end...
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes only for broadcasts about this shop (a missing shop id reads as -1); the item rows
	 * are redrawn only when the sender asks for it, but the bottom cart bar always is.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"kBroadcast_ShoppingCartDidClickedPlusOrMinus")) {
				int currentHandlerPlusOrMinus_ShopId = intent.getIntExtra(
						"currentHandlerPlusOrMinus_ShopId", -1);
				if (currentHandlerPlusOrMinus_ShopId == shopId) {
					boolean isFromItemDetail_shouldRefreshItems = intent
							.getBooleanExtra(
									"isFromItemDetail_shouldRefreshItems",
									false);
					if (isFromItemDetail_shouldRefreshItems) {
						refreshUIItemsForCurrentSelectedCategory();
					}
					refreshUIForBottomShoppingCartView();
				}
			}
		}
	}
}

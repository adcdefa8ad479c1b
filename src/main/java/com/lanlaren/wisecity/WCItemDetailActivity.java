/*
 * Shows one product's detail screen: a swipeable photo header, title, prices, stock, a quantity
 * stepper, and at the bottom either a direct-buy button or a shopping-cart bar for the shop.
 * onCreate reads the shop id and the serialized item from the intent extras, builds the image
 * options, binds every widget in getAllWidgets and only then fills them in setData. The item's
 * handlerCurrentCount field is the quantity shared by the stepper listeners and the refresh
 * methods. In cart mode each step is also written to the singleton WCShoppingCartManager entry for
 * shopId, the bottom bar is refreshed and a broadcast goes out. Tapping a photo opens
 * ImagePagerActivity for a result, and the returned page index moves the pager to match.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCShoppingCartItem;
import com.lanlaren.wisecity.model.item.WCShoppingCartManager;
import com.lanlaren.wisecity.model.item.WCShoppingCartProductItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class WCItemDetailActivity extends Activity implements OnClickListener {
	private final String TAG = "WCItemDetailActivity";
	/**
	 * Request code for the full-screen image pager; onActivityResult compares requestCode against
	 * it to recognise that result.
	 */
	private final int Request_Code_Shop_Album_ImagePager = 1000;
	/**
	 * Image options shared by every pager page; they are built in onCreate before setData creates
	 * the adapter that reads them.
	 */
	DisplayImageOptions options;
	private ViewPager viewpagerPhoto;
	private RelativeLayout rlHeaderPhoto;
	private TextView tvItemTitle;
	private TextView tvItemPrice;
	private TextView tvItemOriginPrice;
	private View viewLineAboveDesc;
	private TextView tvItemDesc;
	private TextView tvItemTotalCount;
	private ImageView ivCountHandlerMinus;
	private TextView tvCountHandlerCount;
	private ImageView ivCountHandlerPlus;
	private Button btnDirectBuy;
	private TextView tvNoPrice;
	private TextView tvNoItemTip;
	private LinearLayout llCountHandlerMain;
	private TextView tvPhotoIndex;
	private PhotoPagerAdapter photoPageAdapter;
	/**
	 * Zero-based index of the visible photo; the counter text shows it plus one.
	 */
	private int curPhotoIndex = 0;

	/**
	 * Item from the "itemItem" extra; its handlerCurrentCount field holds the stepper quantity. It
	 * stays null when there are no extras, and setData then returns at once.
	 */
	private WCItemItem mItemItem;
	/**
	 * Shop key for every cart lookup; it stays 0 without extras, and setDataForCountHandlerView
	 * skips its work when it is 0 or less.
	 */
	private int shopId;

	private RelativeLayout shoppingCartBottomViewRelativeLayoutMain;
	private TextView shoppingCartBottomViewTextViewItemCount;
	private TextView shoppingCartBottomViewTextViewCostNoneTip;
	private TextView shoppingCartBottomViewTextViewCurrentCost;
	private TextView shoppingCartBottomViewTextViewDeliveryCost;
	private Button shoppingCartBottomViewButtonHandler;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and its layout set
		// with setFeatureInt after it, or the nav_title_common views looked up later would not
		// exist.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_item_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		// get info from view-controller which will redirect
		Bundle bundle = getIntent().getExtras();
		// Without extras, shopId stays 0 and mItemItem stays null.
		if (bundle != null) {
			shopId = bundle.getInt("shopId");
			mItemItem = (WCItemItem) bundle.getSerializable("itemItem");
		}

		// init universal image
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)
				.showImageOnFail(R.drawable.default_pic600400_3dot2)
				.delayBeforeLoading(0).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();

		// Widgets must be bound before setData writes to them.
		getAllWidgets();

		setData();
        // if is directbuy,set default count is 1
        if (isDirectBuyModule() && mItemItem.getPrice() > 0 && mItemItem.getTotalCount() > 0) {
            mItemItem.handlerCurrentCount = 1;
            setCurrentCount(mItemItem.handlerCurrentCount);
        }
	}

	@Override
	protected void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();

	}

	@Override
	protected void onPause() {
		GLog.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Back only finishes; no result is set.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply is handled, and only from the image pager; a missing
		// "curPageIndex" extra falls back to page 0.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Shop_Album_ImagePager:
				if (data != null) {
					curPhotoIndex = data.getIntExtra("curPageIndex", 0);
					viewpagerPhoto.setCurrentItem(curPhotoIndex, true);
					// The counter is refreshed directly from the index just stored.
					resetTextViewForPhotoIndex();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pager adapter that inflates one page per image URL; the page object it returns is the page
	 * view itself.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {
		private String[] images;
		private LayoutInflater inflater;

		PhotoPagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		/**
		 * Removes the same view that instantiateItem added and returned as the page object.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			// A null image array gives zero pages, so setData can hand getImages() over without
			// checking it.
			return images == null ? 0 : images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			// Tapping a page opens the full-screen viewer for a result, passing the item's whole
			// image array and this page's position. The fast-click check prevents a double launch.
			// The array passed is the same one setData gave the adapter.
			imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!FastClickUtil.isFastDoubleClick()) {
						Intent intent = new Intent(WCItemDetailActivity.this,
								ImagePagerActivity.class);
						intent.putExtra("com.lanlaren.wisecity.Images",
								mItemItem.getImages());
						intent.putExtra("com.lanlaren.wisecity.Image_Position",
								position);
						intent.putExtra("com.lanlaren.wisecity.Show_Bottom",
								true);
						startActivityForResult(intent,
								Request_Code_Shop_Album_ImagePager);
					}
				}
			});

			// The spinner shows while loading and hides on both failure and success; on failure
			// the options show the default placeholder picture.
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

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own views, matching what instantiateItem returns.
			return view == object;
		}

	}

	/**
	 * Fills every detail view from mItemItem. It ends by loading the stepper count from the cart
	 * twice, first through resetShoppingCountHandlerView and then through
	 * setDataForCountHandlerView, and the second call can override the first.
	 */
	private void setData() {
		if (mItemItem == null) {
			return;
		}

		// With no images the header is hidden, but an adapter is still set, giving zero pages.
		if (mItemItem.getImages() != null && mItemItem.getImages().length > 0) {
			rlHeaderPhoto.setVisibility(View.VISIBLE);
		}
		else {
			rlHeaderPhoto.setVisibility(View.GONE);
		}
		photoPageAdapter = new PhotoPagerAdapter(mItemItem.getImages());
		viewpagerPhoto.setAdapter(photoPageAdapter);
		resetTextViewForPhotoIndex();

		if (mItemItem.getTitle() != null && mItemItem.getTitle().length() > 0) {
			tvItemTitle.setVisibility(View.VISIBLE);
			tvItemTitle.setText(mItemItem.getTitle());
		}
		else {
			tvItemTitle.setVisibility(View.GONE);
		}

		// A price of 0 or less means not for sale: the "no price" label replaces the price, and
		// the stock label, the stepper and the direct-buy button are then hidden or disabled
		// further down.
		if (mItemItem.getPrice() <= 0) {
			tvNoPrice.setVisibility(View.VISIBLE);
			tvItemPrice.setVisibility(View.GONE);
		}
		else {
			tvNoPrice.setVisibility(View.GONE);
			tvItemPrice.setText("\u00A5"
					+ GlobalUtils
							.getShownTextWithOrderItemPrice(mItemItem.getPrice()));
		}

		// The struck-through original price shows only when the item is priced, has sales from 1
		// to 99, and has a positive original price; sales of 150, for example, hide it.
		if (mItemItem.getPrice() > 0 && mItemItem.getSales() > 0 && mItemItem.getSales() < 100 && mItemItem.getOriginPrice() > 0) {
			tvItemOriginPrice.setVisibility(View.VISIBLE);
			tvItemOriginPrice.setText("\u00A5"
					+ GlobalUtils
					.getShownTextWithOrderItemPrice(mItemItem.getOriginPrice()));
		}
		else {
			tvItemOriginPrice.setVisibility(View.GONE);
		}

		if (mItemItem.getPrice() <= 0 || mItemItem.getTotalCount() <= 0) {
			tvItemTotalCount.setVisibility(View.GONE);
		}
		else {
			tvItemTotalCount.setVisibility(View.VISIBLE);
			// Stock of 1000 or more shows a "stock sufficient" label; lower stock shows the exact
			// count, so 37 becomes "库存: 37".
			if (mItemItem.getTotalCount() >= 1000)
				tvItemTotalCount.setText("库存充足");
			else
				tvItemTotalCount.setText("库存: " + mItemItem.getTotalCount());
		}

		if (mItemItem.getPrice() <= 0) {
			llCountHandlerMain.setVisibility(View.GONE);
		}
		else {
			// A priced item with no stock hides the stepper and shows the out-of-stock tip
			// instead.
			if (mItemItem.getTotalCount() <= 0) {
				llCountHandlerMain.setVisibility(View.GONE);
				tvNoItemTip.setVisibility(View.VISIBLE);
			}
			else {
				llCountHandlerMain.setVisibility(View.VISIBLE);
				tvNoItemTip.setVisibility(View.GONE);
			}
		}
		// Loads the count from the shop's cart entry; this happens in direct-buy mode too.
		resetShoppingCountHandlerView();

		if (mItemItem.getDesc() != null	&& mItemItem.getDesc().length() > 0) {
			viewLineAboveDesc.setVisibility(View.VISIBLE);
			tvItemDesc.setVisibility(View.VISIBLE);
			tvItemDesc.setText(mItemItem.getDesc());
		}
		else {
			viewLineAboveDesc.setVisibility(View.GONE);
			tvItemDesc.setVisibility(View.GONE);
		}

		if (isDirectBuyModule()) {	// 直接购买模式，底部显示直接购
			btnDirectBuy.setVisibility(View.VISIBLE);
			shoppingCartBottomViewRelativeLayoutMain.setVisibility(View.GONE);
			
			// Direct buy is enabled only for a priced item that is in stock.
			if (mItemItem.getPrice() > 0 && mItemItem.getTotalCount() > 0) {
				btnDirectBuy.setEnabled(true);
			}
			else {
				btnDirectBuy.setEnabled(false);
			}
		}
		else {	// 非直接购买模式，底部显示购物车
			btnDirectBuy.setVisibility(View.GONE);
			shoppingCartBottomViewRelativeLayoutMain.setVisibility(View.VISIBLE);
			
			refreshUIForBottomShoppingCartView();
		}
		// Runs last, so when the shop has a cart entry its count decides the stepper, including
		// the per-order limit check on the plus button.
		setDataForCountHandlerView();
	}

	private void refreshUIForBottomShoppingCartView() {
		// The entry returned for shopId is used without a null check.
		WCShoppingCartItem shoppingCartItem = WCShoppingCartManager.sharedInstance().cartItemWithShopId(shopId);

		if (shoppingCartItem.itemTotalCount > 0) {	// 购物车不为空
			shoppingCartBottomViewTextViewItemCount.setVisibility(View.VISIBLE);
			shoppingCartBottomViewTextViewItemCount.setText(shoppingCartItem.itemTotalCount + "");

			shoppingCartBottomViewTextViewCostNoneTip.setVisibility(View.GONE);
			shoppingCartBottomViewTextViewCurrentCost.setVisibility(View.VISIBLE);
			shoppingCartBottomViewTextViewDeliveryCost.setVisibility(View.VISIBLE);

			shoppingCartBottomViewTextViewCurrentCost.setText("共 \u00A5" + GlobalUtils.getShownTextWithOrderItemPrice(shoppingCartItem.totalCost));
			// The saving amount reuses the delivery-cost text view and shows only when it is
			// positive.
			if (shoppingCartItem.totalSavingCost() > 0) {
				shoppingCartBottomViewTextViewDeliveryCost.setVisibility(View.VISIBLE);
				shoppingCartBottomViewTextViewDeliveryCost.setText("已优惠 \u00A5" + GlobalUtils.getShownTextWithOrderItemPrice(shoppingCartItem.totalSavingCost()));
			}
			else {
				shoppingCartBottomViewTextViewDeliveryCost.setVisibility(View.GONE);
			}

			// shopPlayPrice is the shop's minimum order. For example, a minimum of 2000 with a
			// total of 1500 gives 500, so the button is disabled and reads "还差¥" followed by 500
			// formatted; a total of 2000 or more enables "选好了".
			int needMoreMoney = shoppingCartItem.shopPlayPrice - shoppingCartItem.totalCost;
			if (needMoreMoney <= 0) {
				shoppingCartBottomViewButtonHandler.setEnabled(true);
				shoppingCartBottomViewButtonHandler.setText("选好了");
			}
			else {
				shoppingCartBottomViewButtonHandler.setEnabled(false);
				shoppingCartBottomViewButtonHandler.setText("还差\u00A5"
						+ GlobalUtils.getShownTextWithOrderItemPrice(needMoreMoney));
			}
		}
		else {	// 购物车为空
			shoppingCartBottomViewTextViewItemCount.setVisibility(View.GONE);
			shoppingCartBottomViewTextViewCostNoneTip.setVisibility(View.VISIBLE);
			shoppingCartBottomViewTextViewCurrentCost.setVisibility(View.GONE);
			shoppingCartBottomViewTextViewDeliveryCost.setVisibility(View.GONE);

			shoppingCartBottomViewButtonHandler.setEnabled(false);
			// When the cart is empty, the disabled button shows the minimum order followed by
			// "起购".
			shoppingCartBottomViewButtonHandler.setText("\u00A5"
					+ GlobalUtils.getShownTextWithOrderItemPrice(shoppingCartItem.shopPlayPrice)
					+ "起购");
		}
	}

	/**
	 * Unlike resetShoppingCountHandlerView, this reads the cart map directly and leaves the
	 * stepper untouched when the shop has no entry. It also clamps negative counts to 0 and
	 * applies the per-order limit to the plus button.
	 */
	private void setDataForCountHandlerView() {
		if (mItemItem.getPrice() <= 0 || mItemItem.getTotalCount() <= 0
				|| shopId <= 0)
			return;

		// The cart map is keyed by the shop id as a decimal string, and each shop's products are
		// keyed by getIdd() as a string.
		String shopIdStr = shopId + "";
		if (!WCShoppingCartManager.sharedInstance().getCartDic()
				.containsKey(shopIdStr)) {
			return;
		}

		WCShoppingCartItem shoppingCartItem = WCShoppingCartManager
				.sharedInstance().getCartDic().get(shopIdStr);
		WCShoppingCartProductItem productItem = shoppingCartItem.cartItemsDic
				.get(mItemItem.getIdd() + "");
		if (productItem != null) {
			mItemItem.handlerCurrentCount = Math.max(0, productItem.getCount());
			setCurrentCount(mItemItem.handlerCurrentCount);
			tvCountHandlerCount.setText(mItemItem.handlerCurrentCount + "");
			// Plus becomes INVISIBLE, so it still keeps its layout space, once the stored count
			// reaches the stock or the limit; for example, limit 3 with count 3 hides it.
			ivCountHandlerPlus
					.setVisibility(productItem.getCount() >= mItemItem
							.getTotalCount()
							|| productItem.getCount() >= mItemItem.getLimitCount() ? View.INVISIBLE
							: View.VISIBLE);
		}
		else {
			mItemItem.handlerCurrentCount = 0;
			setCurrentCount(0);
			tvCountHandlerCount.setText("0");
			ivCountHandlerPlus.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reloads the stepper from cartItemWithShopId. Here the plus button is checked only against
	 * stock, not the limit, and the count is not clamped. It is called from setData and after the
	 * cart is cleared.
	 */
	private void resetShoppingCountHandlerView() {
		WCShoppingCartItem shoppingCartItem = WCShoppingCartManager
				.sharedInstance().cartItemWithShopId(shopId);
		WCShoppingCartProductItem productItem = shoppingCartItem.cartItemsDic
				.get(mItemItem.getIdd() + "");
		if (productItem != null) {
			mItemItem.handlerCurrentCount = productItem.getCount();
			setCurrentCount(mItemItem.handlerCurrentCount);
			ivCountHandlerPlus.setVisibility(productItem.getCount() >= mItemItem.getTotalCount() ? View.INVISIBLE : View.VISIBLE);
		}
		else {
			mItemItem.handlerCurrentCount = 0;
			setCurrentCount(mItemItem.handlerCurrentCount);
			ivCountHandlerPlus.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows or hides only the count text and the minus button. The zero branch forces plus
	 * visible, so callers set plus visibility after calling this.
	 */
	private void setCurrentCount(int currentCount) {
		if (currentCount <= 0) {
			tvCountHandlerCount.setVisibility(View.GONE);
			ivCountHandlerMinus.setVisibility(View.GONE);
			ivCountHandlerPlus.setVisibility(View.VISIBLE);
		}
		else {
			tvCountHandlerCount.setVisibility(View.VISIBLE);
			ivCountHandlerMinus.setVisibility(View.VISIBLE);
			tvCountHandlerCount.setText(currentCount + "");
		}
	}

	private void resetTextViewForPhotoIndex() {
		if (mItemItem == null || mItemItem.getImages() == null || mItemItem.getImages().length <= 0) {
			tvPhotoIndex.setVisibility(View.GONE);
			return;
		}
		tvPhotoIndex.setVisibility(View.VISIBLE);
		// With curPhotoIndex 0 and 4 images this shows "1/4".
		tvPhotoIndex.setText((curPhotoIndex + 1) + "/" + mItemItem.getImages().length);
	}

	/**
	 * Binds every widget field and attaches the click listeners. The title-bar views come from the
	 * custom title layout set in onCreate.
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("商品详情");
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText("分享");
		btnRight.setOnClickListener(this);

		// 图片区域高度与屏幕宽度一致
		rlHeaderPhoto = (RelativeLayout) findViewById(R.id.item_detail_photo_header_relativelayout);
		// The photo area is made as tall as the screen is wide, giving a square header.
		ViewGroup.LayoutParams lp = rlHeaderPhoto.getLayoutParams();  
		lp.height = SystemUtil.getScreenWidthIntPx();
		rlHeaderPhoto.setLayoutParams(lp);

		tvPhotoIndex = (TextView) findViewById(R.id.item_detail_photo_header_textview_photo);
		viewpagerPhoto = (ViewPager) findViewById(R.id.item_detail_photo_header_viewpager);
		viewpagerPhoto.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// Keeps the index in step with swipes so the counter stays correct.
				curPhotoIndex = position;
				resetTextViewForPhotoIndex();
			}
		});
		
		tvItemTitle = (TextView) findViewById(R.id.item_detail_textview_title);
		tvItemPrice = (TextView) findViewById(R.id.item_detail_textview_price);
		tvItemOriginPrice = (TextView) findViewById(R.id.item_detail_textview_originprice);
		// setFlags replaces all paint flags, so anti-aliasing is switched back on by the next
		// line.
		tvItemOriginPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvItemOriginPrice.getPaint().setAntiAlias(true);
		viewLineAboveDesc = findViewById(R.id.item_detail_view_line_abovedesc);
		tvItemDesc = (TextView) findViewById(R.id.item_detail_textview_desc);

		llCountHandlerMain = (LinearLayout) findViewById(R.id.shopping_count_handler_view_linearlayout_main);
		tvCountHandlerCount = (TextView) findViewById(R.id.shopping_count_handler_view_textview_shopping_count);
		ivCountHandlerMinus = (ImageView) findViewById(R.id.shopping_count_handler_view_imageview_shopping_minus);
		ivCountHandlerPlus = (ImageView) findViewById(R.id.shopping_count_handler_view_imageview_shopping_plus);
		// The stepper views must be found before their listeners are attached.
		setCountHandlerButtonClickListener();

		tvNoItemTip = (TextView) findViewById(R.id.item_detail_textview_no_item_tip);
		tvNoPrice = (TextView) findViewById(R.id.item_detail_textview_noprice);
		tvItemTotalCount = (TextView) findViewById(R.id.item_detail_textview_total_count);
		btnDirectBuy = (Button) findViewById(R.id.item_detail_bottom_btn_directbuy);
		btnDirectBuy.setOnClickListener(this);

		shoppingCartBottomViewRelativeLayoutMain = (RelativeLayout) findViewById(R.id.item_detail_bottom_shopping_cart_bottom_view);
		shoppingCartBottomViewTextViewItemCount = (TextView) findViewById(R.id.shopping_cart_bottom_view_textview_count);
		shoppingCartBottomViewTextViewCostNoneTip = (TextView) findViewById(R.id.shopping_cart_bottom_view_textview_costnonetip);
		shoppingCartBottomViewTextViewCurrentCost = (TextView) findViewById(R.id.shopping_cart_bottom_view_textview_currentcost);
		shoppingCartBottomViewTextViewDeliveryCost = (TextView) findViewById(R.id.shopping_cart_bottom_view_textview_deliverycost);
		
		shoppingCartBottomViewButtonHandler = (Button) findViewById(R.id.shopping_cart_bottom_view_btn_confirm);
		shoppingCartBottomViewButtonHandler.setOnClickListener(this);

		ImageView shoppingCartBottomViewImageViewCart = (ImageView) findViewById(R.id.shopping_cart_bottom_view_imageview_cart);
		// Cart icon: a logged-in user with a non-empty cart gets a confirmation dialog that clears
		// this shop's cart.
		shoppingCartBottomViewImageViewCart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(WCItemDetailActivity.this);
					return;
				}

				WCShoppingCartItem shoppingCartItem = WCShoppingCartManager.sharedInstance().cartItemWithShopId(shopId);
				if (shoppingCartItem.itemTotalCount <= 0) {
					return;
				}

				new AlertDialog.Builder(WCItemDetailActivity.this)
						.setTitle("确定要清空购物车吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Zero the in-memory count, empty the cart, refresh the
										// bar, reload the stepper from the now-empty cart, then
										// notify other screens.
										mItemItem.handlerCurrentCount = 0;
										WCShoppingCartManager.sharedInstance().emptyWithShopId(shopId);
										refreshUIForBottomShoppingCartView();
										resetShoppingCountHandlerView();
										sendNotificationAfterPlusOrMinus();
									}
								})
						.setNegativeButton("取消", null).show();
			}
		});
	}

	/**
	 * Broadcasts app-wide through the application object, carrying the shop id and a flag marking
	 * the detail screen as the source of the change.
	 */
	private void sendNotificationAfterPlusOrMinus() {
		Intent local = new Intent();
		local.setAction("kBroadcast_ShoppingCartDidClickedPlusOrMinus");
		local.putExtra("currentHandlerPlusOrMinus_ShopId", shopId);
		local.putExtra("isFromItemDetail_shouldRefreshItems", true);
		WCApplication.getApplication().sendBroadcast(local);
	}

	private void setCountHandlerButtonClickListener() {
		ivCountHandlerMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The floor is 1 in direct-buy mode and 0 in cart mode.
				boolean couldMinus;
                if (isDirectBuyModule()) {
                    // 直接购模式，数量最少为1
                    couldMinus = (mItemItem.handlerCurrentCount > 1);
                }
                else {
                    couldMinus = (mItemItem.handlerCurrentCount > 0);
                }
				if (couldMinus) {
					int currentCount = mItemItem.handlerCurrentCount - 1;
					if (currentCount < 0)
						return;

					mItemItem.handlerCurrentCount = currentCount;
					setCurrentCount(mItemItem.handlerCurrentCount);
					// After one step down the count is below both caps, so plus is shown again.
					ivCountHandlerPlus.setVisibility(View.VISIBLE);
					if (!isDirectBuyModule()) {
						// 非直接购模式，选购在购物车中去除商品
						WCShoppingCartItem shoppingCartItem = WCShoppingCartManager.sharedInstance().cartItemWithShopId(shopId);
						// Cart mode mirrors the step into the shop's cart entry, refreshes the bar
						// and broadcasts; direct-buy mode changes only the local count.
						shoppingCartItem.removeFromCartWithItem(mItemItem);
						refreshUIForBottomShoppingCartView();

						// 发送ShoppingCartDidClickedPlusOrMinus通知
						sendNotificationAfterPlusOrMinus();
					}
				}
			}

		});
		ivCountHandlerPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plus works only while the count is below both the stock and the per-order limit.
				// For example, with stock 5 and limit 2, count 1 goes to 2 and plus is hidden.
				if (mItemItem.handlerCurrentCount < mItemItem.getTotalCount()	&& mItemItem.handlerCurrentCount < mItemItem.getLimitCount()) {
					++mItemItem.handlerCurrentCount;
					setCurrentCount(mItemItem.handlerCurrentCount);
					if (mItemItem.handlerCurrentCount >= mItemItem.getTotalCount()	|| mItemItem.handlerCurrentCount >= mItemItem.getLimitCount()) {
						ivCountHandlerPlus.setVisibility(View.INVISIBLE);
					}
					
					if (!isDirectBuyModule()) {
						// 非直接购模式，选购增加商品至购物车
						WCShoppingCartItem shoppingCartItem = WCShoppingCartManager.sharedInstance().cartItemWithShopId(shopId);
						shoppingCartItem.addToCartWithItem(mItemItem);
						refreshUIForBottomShoppingCartView();
						
						// 发送ShoppingCartDidClickedPlusOrMinus通知
						sendNotificationAfterPlusOrMinus();
					}
				}
				else {
					// At a cap the tap only hides the button.
					ivCountHandlerPlus.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * A positive direct-buy flag selects direct-buy mode; a null item counts as cart mode.
	 */
	private boolean isDirectBuyModule() {
		return (mItemItem != null && mItemItem.getDirectBuy() > 0);
	}

	@Override
	public void onClick(View v) {
		// Every click handled here is ignored when it follows too closely on the previous one.
		if (FastClickUtil.isFastDoubleClick())
			return;

		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
        case R.id.nav_title_btn_right:
            GlobalUtils.shareToThirdParty(this, mItemItem.getShare());
            break;
		case R.id.item_detail_bottom_btn_directbuy: {
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(WCItemDetailActivity.this);
				return;
			}
			// Direct purchase needs at least one unit; the dialog explains why nothing happens.
			if (mItemItem.handlerCurrentCount <= 0) {
				new AlertDialog.Builder(WCItemDetailActivity.this).setTitle("请选购至少一件商品哦~")
						.setNegativeButton("确定", null).show();
				return;
			}

			// The order string is "id,count"; for example, id 57 with count 2 gives "57,2".
			String ordersForSending = mItemItem.getIdd() + "," + mItemItem.handlerCurrentCount;
			Intent intent = new Intent();
			intent.setClass(WCItemDetailActivity.this, PayingBillActivity.class);
			// A direct purchase leaves the cart alone after a successful order, while cart
			// checkout below passes true.
			intent.putExtra("initialShouldClearCartWhenOrderSuccess", false);
			intent.putExtra("initialShopId", shopId);
			intent.putExtra("ordersForSending", ordersForSending);
			startActivity(intent);
		}
			break;
		case R.id.shopping_cart_bottom_view_btn_confirm: {
			// 判断用户是否已经登录
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(WCItemDetailActivity.this);
				return;
			}

			Intent intent = new Intent();
			intent.setClass(WCItemDetailActivity.this, PayingBillActivity.class);
			intent.putExtra("initialShouldClearCartWhenOrderSuccess", true);
			intent.putExtra("initialShopId", shopId);
			// The cart checkout's order string is built by the cart manager from this shop's
			// entry.
			intent.putExtra("ordersForSending",	WCShoppingCartManager.sharedInstance().ordersForSendingWithShopId(shopId));
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}
}

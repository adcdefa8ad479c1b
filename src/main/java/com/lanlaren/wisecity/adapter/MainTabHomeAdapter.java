/*
 * Binds a list of shops to rows that each show the shop's name, its logo and up to three of its
 * goods, each with picture, title, price and a struck-through original price. The list ends with
 * one extra row past the data: getCount adds it, getItem returns null for it, and getView hides
 * that row's content. Each inflated row caches its views in a holder stored as the view's tag.
 * Because rows are recycled, every bind overwrites every field it shows. Pictures come from the
 * shared image loader through two option sets built once in the constructor, one for logos and one
 * for goods.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

@SuppressLint("ViewConstructor")
public class MainTabHomeAdapter extends ArrayAdapter<WCShopItem> {
	public static final String TAG = "MainTabHomeAdapter";
	
	
	// UI
	protected LayoutInflater inflater;
	protected Context context;
	
	/**
	 * Process-wide loader instance; every displayImage and cancelDisplayTask call below goes
	 * through it, with the options passed per call.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	// 显示设置
    private DisplayImageOptions optionsShopLogo;
    private DisplayImageOptions optionsItems;
	
	/**
	 * The logo options show the same placeholder when the URI is empty, while loading and on
	 * failure, so a recycled row never keeps showing a stale logo. The goods options only set a
	 * failure picture and fade new bitmaps in over 100 ms. Both sets decode to RGB_565 (2 bytes
	 * per pixel), scale exactly to the view and cache on disk.
	 */
	public MainTabHomeAdapter(Activity activity, List<WCShopItem> items_) {
		super(activity, 0, items_);
		
		inflater = activity.getLayoutInflater();
		context = activity;
		
		// optionsShopLogo
		optionsShopLogo = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_pic70_3dot2)
			.showImageOnFail(R.drawable.default_pic70_3dot2)
			.showImageOnLoading(R.drawable.default_pic70_3dot2)
			.delayBeforeLoading(0)
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.build();
		// optionsItems
		optionsItems = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.default_pic100b_3dot2)
		    .resetViewBeforeLoading(true)
		    .cacheOnDisc(true)
		    .imageScaleType(ImageScaleType.EXACTLY)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .considerExifParams(true)
		    .displayer(new FadeInBitmapDisplayer(100))
		    .build();
	}
	
	/**
	 * Built once per inflated row; the three-element arrays are indexed by goods slot 0 to 2,
	 * matching the three item layouts in the row.
	 */
	private class ViewHolderNoticeBoard {
		LinearLayout rlMain;
		ImageView ivShopLogo;
		TextView tvShopName;
		LinearLayout llItemsMain;
		
		private RelativeLayout[] rlItems = new RelativeLayout[3];
		private ImageView[] rlItemIvLogos = new ImageView[3];
		private TextView[] rlItemTvTitles = new TextView[3];
		private TextView[] rlItemTvPrices = new TextView[3];
		private TextView[] rlItemTvOriginPrices = new TextView[3];
	}
	
	
	/**
	 * With 5 shops this returns 6, and position 5 is the blank trailing row.
	 */
	@Override
	public int getCount() {
		// 底部空白行加入
		return super.getCount() + 1;
	}
	
	// 重写该方法，因为在getCount方法中，多加了一行，position为getCount()的时候，就可能会出现数据越界，原因在于，position = getCount()的行并未创建content
	// 这里加入越界处理
	@Override
	public WCShopItem getItem(int position) {
		// With 5 shops, getCount() - 1 is 5, so position 5 yields null instead of reaching past
		// the end of the backing list.
		if(position >= getCount() - 1) {
			return null;
		} else {
			return super.getItem(position);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard viewHolder = null;
		
		// A row is inflated only when no recycled view is offered; otherwise the holder stored as
		// its tag at creation is reused.
		if(convertView == null) {
			// 初始化
			convertView = inflater.inflate(R.layout.listview_main_tab_home_shopitem, null);
			
			viewHolder = new ViewHolderNoticeBoard();
			viewHolder.rlMain = (LinearLayout) convertView.findViewById(R.id.main_tab_home_shopitem_linearlayout_maincontent);
			viewHolder.ivShopLogo = (ImageView) convertView.findViewById(R.id.main_tab_home_shopitem_imageview_shoplogo);
			viewHolder.tvShopName = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_textview_shopname);
			viewHolder.llItemsMain = (LinearLayout) convertView.findViewById(R.id.main_tab_home_shopitem_linearlayout_items);
			
			viewHolder.rlItems[0] = (RelativeLayout) convertView.findViewById(R.id.main_tab_home_shopitem_items_rl_item1_main);
			viewHolder.rlItems[1] = (RelativeLayout) convertView.findViewById(R.id.main_tab_home_shopitem_items_rl_item2_main);
			viewHolder.rlItems[2] = (RelativeLayout) convertView.findViewById(R.id.main_tab_home_shopitem_items_rl_item3_main);
			
			viewHolder.rlItemIvLogos[0] = (ImageView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item1_iv_pic);
			viewHolder.rlItemIvLogos[1] = (ImageView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item2_iv_pic);
			viewHolder.rlItemIvLogos[2] = (ImageView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item3_iv_pic);
			
			viewHolder.rlItemTvTitles[0] = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item1_tv_title);
			viewHolder.rlItemTvTitles[1] = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item2_tv_title);
			viewHolder.rlItemTvTitles[2] = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item3_tv_title);
			
			viewHolder.rlItemTvPrices[0] = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item1_tv_price);
			viewHolder.rlItemTvPrices[1] = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item2_tv_price);
			viewHolder.rlItemTvPrices[2] = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item3_tv_price);
			
			viewHolder.rlItemTvOriginPrices[0] = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item1_tv_originprice);
			viewHolder.rlItemTvOriginPrices[1] = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item2_tv_originprice);
			viewHolder.rlItemTvOriginPrices[2] = (TextView) convertView.findViewById(R.id.main_tab_home_shopitem_items_item3_tv_originprice);
			
			// pic
			for(ImageView rlTmp : viewHolder.rlItemIvLogos) {
				// Integer arithmetic sets each goods picture's height to a third of the screen
				// width minus 20 dp; e.g. on a 1080 px screen where dip2px(20) returns 60, the
				// height is 360 - 60 = 300 px.
				int widthTmp = SystemUtil.getScreenWidthIntPx() / 3 - SystemUtil.dip2px(20);
				
				ViewGroup.LayoutParams lpTmp = rlTmp.getLayoutParams();
				lpTmp.height = widthTmp;
				rlTmp.setLayoutParams(lpTmp);
			}
			// 原价栏的删除线
			for(TextView tvTmp : viewHolder.rlItemTvOriginPrices) {
				// setFlags replaces all paint flags with strike-through alone, which is why
				// antialiasing is switched back on right after.
				tvTmp.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				tvTmp.getPaint().setAntiAlias(true);
			}
			
			// The else branch below depends on this tag being set at inflation.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		// 数据绑定
		WCShopItem shopItem = getItem(position);
		// Hiding the content instead of returning a different view keeps the blank row the same
		// kind of view as the others, so it can be recycled like them.
		if (shopItem == null) { // 超出最底部
			viewHolder.rlMain.setVisibility(View.GONE);
		} else {
			// A recycled view that last served as the blank row arrives hidden, so it has to be
			// made visible again here.
			viewHolder.rlMain.setVisibility(View.VISIBLE);
			
			// shop
			viewHolder.tvShopName.setText(shopItem.getName());
			if(shopItem == null || shopItem.getLogo() == null || shopItem.getLogo().length() <= 0) {
				// logo
				viewHolder.ivShopLogo.setTag("");
				viewHolder.ivShopLogo.setImageResource(R.drawable.default_pic70_3dot2);
				
			} else {
				// logo
				viewHolder.ivShopLogo.setTag(shopItem.getLogo());
				// Final copy so the anonymous listener can reach this row's holder when the load
				// finishes.
				final ViewHolderNoticeBoard board = viewHolder;
				imageLoader.displayImage(shopItem.getLogo(), viewHolder.ivShopLogo, optionsShopLogo, new SimpleImageLoadingListener() {
			        @Override
			        public void onLoadingStarted(String imageUri, View view) {

			        }

			        @Override
			        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			        }

			        @Override
			        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// If the finished URL is not the one this view now expects, the row was
						// recycled and the bitmap belongs to another shop, so the placeholder is
						// shown instead.
						if(!imageUri.equals(board.ivShopLogo.getTag())) {
							board.ivShopLogo.setImageResource(R.drawable.default_pic70_3dot2);
						}
			        }
			    });
			}
			
			// Shops whose goods list is null or empty hide the whole goods strip.
			if(shopItem.getShopItems() == null || shopItem.getShopItems().size() <= 0) {
				viewHolder.llItemsMain.setVisibility(View.GONE);
				
			} else {
				viewHolder.llItemsMain.setVisibility(View.VISIBLE);
				
				// item
				for (int i = 0; i < 3; i++) {
					// Every child is set visible again because the previous bind of this recycled
					// row may have hidden it.
					if(i < shopItem.getShopItems().size()) {
						viewHolder.rlItems[i].setVisibility(View.VISIBLE);
						viewHolder.rlItemIvLogos[i].setVisibility(View.VISIBLE);
						viewHolder.rlItemTvTitles[i].setVisibility(View.VISIBLE);
						viewHolder.rlItemTvPrices[i].setVisibility(View.VISIBLE);
						viewHolder.rlItemTvOriginPrices[i].setVisibility(View.VISIBLE);
						
						WCItemItem itemItem = shopItem.getShopItems().get(i);
						
						// item logo
						if(itemItem.getImages() != null && itemItem.getImages().length > 0) {
							// Only the first image of a goods item is shown.
							imageLoader.displayImage(itemItem.getImages()[0], viewHolder.rlItemIvLogos[i], optionsItems, null);
						} else {
							// Cancelling stops an earlier load on this recycled view from
							// replacing the placeholder later.
							imageLoader.cancelDisplayTask(viewHolder.rlItemIvLogos[i]);
							viewHolder.rlItemIvLogos[i].setImageResource(R.drawable.default_pic100b_3dot2);
						}
						
						viewHolder.rlItemTvTitles[i].setText(itemItem.getTitle());
						// price
						if(itemItem.getPrice() > 0) {
							viewHolder.rlItemTvPrices[i].setText(
									"¥" + GlobalUtils.getShownTextWithOrderItemPrice(itemItem.getPrice()));
						} else {
							viewHolder.rlItemTvPrices[i].setText("价格面议");
						}
						// origin price
						// 在销售量大于0且小于100的时候，显示原价(如果设置了原价)
						if(itemItem.getSales() > 0 && itemItem.getSales() < 100 && itemItem.getOriginPrice() > 0) {
							viewHolder.rlItemTvOriginPrices[i].setVisibility(View.VISIBLE);
							viewHolder.rlItemTvOriginPrices[i].setText(
									"¥" + GlobalUtils.getShownTextWithOrderItemPrice(itemItem.getOriginPrice()));
						} else {
							viewHolder.rlItemTvOriginPrices[i].setVisibility(View.GONE);
						}
						
					} else {
						// Empty slots keep their container visible but their children invisible,
						// so each slot still takes its place in the strip; with two goods, the
						// third slot is left blank.
						viewHolder.rlItems[i].setVisibility(View.VISIBLE);
						viewHolder.rlItemIvLogos[i].setVisibility(View.INVISIBLE);
						viewHolder.rlItemTvTitles[i].setVisibility(View.INVISIBLE);
						viewHolder.rlItemTvPrices[i].setVisibility(View.INVISIBLE);
						viewHolder.rlItemTvOriginPrices[i].setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		
		return convertView;
	}
}

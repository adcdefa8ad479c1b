/*
 * Adapts recommended items into list rows showing the shop's name and logo, the item's first
 * picture, its title, and either a sales period or a price. Two image option sets are built once:
 * small rounded images for shop logos and full-size unrounded ones for item pictures, each with
 * its own matching placeholder. Rows are recycled through a view holder kept in the row's tag, and
 * the per-row layout work (picture height, strike-through paint) happens only when a row is first
 * inflated. As in the other list rows, each image view's tag carries the URI it was last bound to,
 * so a load finishing after the row was rebound is replaced by the placeholder. Every visibility
 * toggle is set in both directions because recycled rows carry over the previous item's state.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ItemRecommendAdapter extends ArrayAdapter<WCItemItem>{
	public static final String TAG = "ItemRecommendAdapter";

	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Options for shop logos: small placeholder and 3dp rounded corners.
	 */
	DisplayImageOptions options;
	/**
	 * Options for item pictures: the large placeholder and no rounded displayer.
	 */
	DisplayImageOptions optionsPic;
	
	public ItemRecommendAdapter(Activity activity, List<WCItemItem> noticeList) {
		super(activity, 0, noticeList);
		
		inflater = activity.getLayoutInflater();
			
		{
			// The same small placeholder covers empty URI, failure and loading;
			// resetViewBeforeLoading clears a recycled row's old bitmap before the new load, and
			// RGB_565 takes 2 bytes per pixel.
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic70_3dot2)
					.showImageOnFail(R.drawable.default_pic70_3dot2)
					.showImageOnLoading(R.drawable.default_pic70_3dot2)
					.delayBeforeLoading(0)
					.resetViewBeforeLoading(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(3)))
					.build();
					
			// Built like the logo options but with the large placeholder and no corner rounding,
			// since these fill the row width.
			optionsPic = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)
					.showImageOnFail(R.drawable.default_pic600400_3dot2)
					.showImageOnLoading(R.drawable.default_pic600400_3dot2)
					.delayBeforeLoading(0)
					.resetViewBeforeLoading(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.build();
		}
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolderNoticeBoard viewHolder;
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.listview_item_recommend, null);
		
			viewHolder = new ViewHolderNoticeBoard();
			
			viewHolder.ivShopAvatar = (ImageView) convertView.findViewById(R.id.listview_item_recommend_imageview_shop_logo);
			viewHolder.tvShopName = (TextView) convertView.findViewById(R.id.listview_item_recommend_textview_shop_name);
			
			viewHolder.ivItemPic = (ImageView) convertView.findViewById(R.id.listview_item_recommend_imageview_pic);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.listview_item_recommend_textview_title);
			
			viewHolder.tvSalesTime = (TextView) convertView.findViewById(R.id.listview_item_recommend_sales_textview_time);
			
			viewHolder.llItemPrice = (LinearLayout) convertView.findViewById(R.id.listview_item_recommend_item_linearlayout_price);
			viewHolder.tvItemPrice = (TextView) convertView.findViewById(R.id.listview_item_recommend_item_textview_price);
			viewHolder.tvItemOriginPrice = (TextView) convertView.findViewById(R.id.listview_item_recommend_item_textview_originprice);
			
			// Sets the picture height to the screen width minus 40dp; for example, on a 1080 px
			// wide screen where dip2px(40) returns 120, the height is 960 px. This runs only on
			// inflation because the screen width is the same for every row.
			android.view.ViewGroup.LayoutParams lp = viewHolder.ivItemPic.getLayoutParams();
			lp.height = (SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(40)) * 1;
			viewHolder.ivItemPic.setLayoutParams(lp);
			
			// setFlags replaces all paint flags with strike-through alone, which also clears
			// anti-aliasing; that is why the next line turns anti-aliasing back on.
			viewHolder.tvItemOriginPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);	//中划线
			viewHolder.tvItemOriginPrice.getPaint().setAntiAlias(true);//抗锯齿
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		// The item is assumed non-null, while its shop may be missing and is checked before each
		// use.
		final WCItemItem item = getItem(position);
		WCShopItem shopItem = item.getShop();
		
		viewHolder.tvShopName.setText(shopItem != null ? shopItem.getName() : "");
		// The logo is loaded only for a non-empty URI; otherwise the tag is cleared and the
		// placeholder set so a pending load for an earlier URI is discarded on completion.
		if(shopItem != null && shopItem.getLogo() != null && shopItem.getLogo().length() > 0)
		{
			viewHolder.ivShopAvatar.setTag(shopItem.getLogo());
			final ViewHolderNoticeBoard board = viewHolder;
			imageLoader.displayImage(shopItem.getLogo(), viewHolder.ivShopAvatar, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) 
						{
							// A completion for a view since rebound to a different URI puts the
							// placeholder back.
							if(!imageUri.equals(board.ivShopAvatar.getTag()))
							{
								board.ivShopAvatar.setImageResource(R.drawable.default_pic70_3dot2);
							}
						}
					});
		}
		else
		{
			viewHolder.ivShopAvatar.setTag("");
			viewHolder.ivShopAvatar.setImageResource(R.drawable.default_pic70_3dot2);
		}
		
		// The picture is shown only when the item has at least one image, and only the first is
		// used; otherwise it is hidden and reset so a recycled row shows no stale picture.
		if(item.getImages() != null && item.getImages().length > 0)
		{
			viewHolder.ivItemPic.setVisibility(View.VISIBLE);
			viewHolder.ivItemPic.setTag(item.getImages()[0]);
			final ViewHolderNoticeBoard board = viewHolder;
			imageLoader.displayImage(item.getImages()[0], viewHolder.ivItemPic, optionsPic,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) 
						{
							// A mismatch means the row was rebound before this load finished, so
							// the large placeholder, matching optionsPic, is restored.
							if(!imageUri.equals(board.ivItemPic.getTag()))
							{
								board.ivItemPic.setImageResource(R.drawable.default_pic600400_3dot2);
							}
						}
					});
		}
		else
		{
			viewHolder.ivItemPic.setVisibility(View.GONE);
			viewHolder.ivItemPic.setTag("");
			viewHolder.ivItemPic.setImageResource(R.drawable.default_pic600400_3dot2);
		}
		
		// A null or empty title hides the view; its old text stays set but is not visible.
		if(item.getTitle() != null && item.getTitle().toString().length() > 0)
		{
			viewHolder.tvTitle.setVisibility(View.VISIBLE);
			viewHolder.tvTitle.setText(item.getTitle());
		}
		else
		{
			viewHolder.tvTitle.setVisibility(View.GONE);
		}
		
		// Kind 3 shows a date range, start and end joined by a separator, in place of the price
		// block; both views are toggled so a recycled row switches cleanly between the two forms.
		if(item.getKind() == 3)
		{
			viewHolder.tvSalesTime.setVisibility(View.VISIBLE);
			viewHolder.llItemPrice.setVisibility(View.GONE);
			
			viewHolder.tvSalesTime.setText(DateUtil.getSalesDateStr(item.getStartTime())+" 至 "+DateUtil.getSalesDateStr(item.getEndTime()));
		}
		else
		{
			viewHolder.tvSalesTime.setVisibility(View.GONE);
			viewHolder.llItemPrice.setVisibility(View.VISIBLE);
			
			// Prices are kept in fen: 1234 shows as ¥12.34.
			viewHolder.tvItemPrice.setText("¥" + GlobalUtils.getShownTextWithOrderItemPrice(item.getPrice()));
			// The original price appears only when sales is between 1 and 99 and the original
			// price is positive: sales 50 with original price 2000 shows it, while sales 0 or 100
			// hides it.
			if(item.getSales() > 0 && item.getSales() < 100 && item.getOriginPrice() > 0)
			{
				viewHolder.tvItemOriginPrice.setVisibility(View.VISIBLE);
				viewHolder.tvItemOriginPrice.setText("¥" + GlobalUtils.getShownTextWithOrderItemPrice(item.getOriginPrice()));
			}
			else
			{
				viewHolder.tvItemOriginPrice.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	/**
	 * Caches the row's views after the first lookup so recycled rows skip findViewById.
	 */
	class ViewHolderNoticeBoard {
		ImageView ivShopAvatar;
		TextView tvShopName;
		
		ImageView ivItemPic;
		TextView tvTitle;
		
		TextView tvSalesTime;
		
		LinearLayout llItemPrice;
		TextView tvItemPrice;
		TextView tvItemOriginPrice;
	}

}

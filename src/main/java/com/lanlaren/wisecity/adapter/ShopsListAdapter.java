/*
 * Shows shops as rows with a rounded logo, name, brief and an optional VIP badge. A shop whose
 * status is not 1 gets a prefixed title, an empty subtitle, no badge and the placeholder logo,
 * with no image request. For open shops the logo loads asynchronously, and the logo view's tag
 * records the URL of the current binding, so an image that finishes after the row was reused is
 * swapped for the placeholder.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ShopsListAdapter extends ArrayAdapter<WCShopItem>{
	public static final String TAG = "ShopsListAdapter";
	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	
	public ShopsListAdapter(Activity activity, List<WCShopItem> noticeList) {
        super(activity, 0, noticeList);
        inflater = activity.getLayoutInflater();
        
        // One options object serves every row: the placeholder covers empty URLs, failures and
        // loading, and the view is reset before each load so a recycled row starts from the
        // placeholder.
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
				.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(3.0F))) // 圆角
				.build();
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_shops_list, null);

            viewHolder = new ViewHolderNoticeBoard();
            viewHolder.ivLogo = (ImageView) convertView
					.findViewById(R.id.listview_shops_list_iv_pic);
            viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.listview_shops_list_tv_title);
            viewHolder.tvSubTitle = (TextView) convertView
					.findViewById(R.id.listview_shops_list_tv_sub_title);
            viewHolder.tvVip = (TextView) convertView
					.findViewById(R.id.listview_shops_list_tv_vip);
            
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
        }

        // Both branches below write the badge, title, subtitle and logo, because a recycled row
        // would otherwise keep the previous shop's values.
        final WCShopItem shopItem = getItem(position);
        // status 1 means the shop is open
        if (shopItem.getStatus() != 1){
        	viewHolder.tvVip.setVisibility(View.GONE);
        	viewHolder.tvTitle.setText("店铺关门 - " + shopItem.getName());
			viewHolder.tvSubTitle.setText("");
        	// Clearing the tag makes a logo load still in flight from this row's earlier binding
        	// fail the tag check when it completes.
        	viewHolder.ivLogo.setTag("");
        	viewHolder.ivLogo.setImageResource(R.drawable.default_pic70_3dot2);
        	
        }else{
        	// Any vip below 1 hides the badge: vip 0 gives GONE, while vip 1 or 2 gives VISIBLE.
        	viewHolder.tvVip.setVisibility(shopItem.getVip() < 1 ? View.GONE : View.VISIBLE);
        	viewHolder.tvTitle.setText(shopItem.getName());
			viewHolder.tvSubTitle.setText(shopItem.getBrief());
            if (shopItem != null && shopItem.getLogo() != null && shopItem.getLogo().length() > 0){
            	// Set before displayImage so the completion callback compares against this
            	// binding's URL, not an older one.
            	viewHolder.ivLogo.setTag(shopItem.getLogo());
            	final ViewHolderNoticeBoard board = viewHolder;
        		imageLoader.displayImage(shopItem.getLogo(), viewHolder.ivLogo, options,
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
        							Bitmap loadedImage) {
        						// An image arriving for an earlier binding is replaced by the
        						// placeholder.
        						if (!imageUri.equals(board.ivLogo.getTag())) {
        							board.ivLogo.setImageResource(R.drawable.default_pic70_3dot2);
        						}
        					}
        				});
            }else{
            	// Open shops without a logo URL get the placeholder and an empty tag, the same as
            	// closed shops.
            	viewHolder.ivLogo.setTag("");
            	viewHolder.ivLogo.setImageResource(R.drawable.default_pic70_3dot2);
            }
        }
		
		return convertView;
	}
	
	class ViewHolderNoticeBoard {
        ImageView ivLogo;
        TextView tvTitle;
        TextView tvSubTitle;
        TextView tvVip;
	}
}

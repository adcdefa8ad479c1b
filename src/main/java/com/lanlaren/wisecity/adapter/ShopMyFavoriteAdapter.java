/*
 * Lists favorited shops with a rounded logo and the shop name, plus a control to drop each
 * favorite. A shop whose status is not 1 gets a red title with an offline prefix and the
 * placeholder instead of its logo. Logos load asynchronously, and the logo view's tag holds the
 * URL of the current binding so stale results can be spotted. Unfavoriting is confirmed by a
 * dialog and then announced as a broadcast with the shop id; the list is not edited here.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCShopFavoriteItem;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ShopMyFavoriteAdapter extends ArrayAdapter<WCShopFavoriteItem>{
	public static final String TAG = "ShopMyFavoriteAdapter";
	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private Context context;
	
	public ShopMyFavoriteAdapter(Activity activity, List<WCShopFavoriteItem> noticeList) {
        super(activity, 0, noticeList);
        inflater = activity.getLayoutInflater();
        context = activity;
        
        // One drawable stands in for empty URLs, failures and the loading phase, so a row never
        // sits blank while waiting; the view is also reset before each load.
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
            convertView = inflater.inflate(R.layout.listview_shop_my_favorite, null);

            viewHolder = new ViewHolderNoticeBoard();
            viewHolder.ivLogo = (ImageView) convertView
					.findViewById(R.id.listview_shop_my_favorite_imageview_logo);
            viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.listview_shop_my_favorite_textview_name);
            viewHolder.llFavorited = (LinearLayout) convertView
					.findViewById(R.id.listview_shop_my_favorite_linearlayout_favorited_icon);
            
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
        }

        final WCShopFavoriteItem item = getItem(position);
        WCShopItem shopItem = item.getShop();
        // The listener is set on every bind so that, on a recycled row, the favorite control acts
        // on this row's item rather than the one shown before.
        viewHolder.llFavorited.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
				.setTitle("不再关注该店铺吗？")
				.setMessage(null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only getShopId() is sent, under shopId; removing the entry from the list
						// is left to the receiver of this action.
						Intent intent = new Intent();
						intent.setAction("kBroadcast_MyFavoritedShops_DeleteFavorite");
						intent.putExtra("shopId", item.getShopId());
						context.sendBroadcast(intent);
					}
				}).setNegativeButton("取消", null).show();
			}
		});
        // status 1 means the shop is open
        if (shopItem.getStatus() != 1){
        	// Both branches set the text colour because a recycled row may still carry the red
        	// colour from an offline shop.
        	viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.status_red_color));
        	viewHolder.tvTitle.setText("暂时下线 - [" + item.getShop().getName() + "]");
        }else{
        	viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.black_color));
        	viewHolder.tvTitle.setText(item.getShop().getName());
        }
        // Logos are fetched only for open shops with a non-empty logo URL; an offline shop that
        // has a logo still shows the placeholder.
        if (item.getShop() != null && item.getShop().getStatus() == 1 &&
        		item.getShop().getLogo() != null && item.getShop().getLogo().length() > 0){
        	// Set before displayImage so onLoadingComplete can compare it with the URL that
        	// finished loading.
        	viewHolder.ivLogo.setTag(item.getShop().getLogo());
        	final ViewHolderNoticeBoard board = viewHolder;
    		imageLoader.displayImage(item.getShop().getLogo(), viewHolder.ivLogo, options,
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
    						// A late image for a rebound row is replaced by the placeholder.
    						if (!imageUri.equals(board.ivLogo.getTag())) {
    							board.ivLogo.setImageResource(R.drawable.default_pic70_3dot2);
    						}
    					}
    				});
        }else{
        	// An empty tag makes any load still pending from this row's earlier binding fail the
        	// tag check, so the placeholder stays.
        	viewHolder.ivLogo.setTag("");
        	viewHolder.ivLogo.setImageResource(R.drawable.default_pic70_3dot2);
        }
		
		return convertView;
	}
	
	class ViewHolderNoticeBoard {
        ImageView ivLogo;
        TextView tvTitle;
        LinearLayout llFavorited;
	}
}

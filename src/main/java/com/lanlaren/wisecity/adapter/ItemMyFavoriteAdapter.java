/*
 * Adapts a list of favorited items into list rows, each showing a title, a rounded thumbnail and a
 * tap target that asks for confirmation before requesting removal. Rows are recycled through a
 * view holder kept in the row's tag, and every bind rewrites color, text, image and click listener
 * so nothing leaks from the item the row showed before. Each thumbnail's tag holds the URI it was
 * last bound to, so a load that completes after the row was rebound can be told apart and
 * overwritten with the placeholder. Removal is not done here: the dialog only sends a broadcast
 * carrying the item id, and the list changes only when whatever receives it acts.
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
import com.lanlaren.wisecity.model.item.WCItemFavoriteItem;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ItemMyFavoriteAdapter extends ArrayAdapter<WCItemFavoriteItem> {
	public static final String TAG = "ItemMyFavoriteAdapter";

	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Holds the Activity passed to the constructor; it is used both to build the confirmation
	 * dialog and to look up title colors.
	 */
	private Context context;
	
	public ItemMyFavoriteAdapter(Activity activity, List<WCItemFavoriteItem> noticeList) {
		super(activity, 0, noticeList);
		
		inflater = activity.getLayoutInflater();

		context = activity;
			
		{
			// The same placeholder covers empty URI, failure and in-progress loads;
			// resetViewBeforeLoading clears a recycled row's old bitmap, RGB_565 uses 2 bytes per
			// pixel instead of 4, and corners are rounded by 3dp converted to pixels.
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic100b_3dot2)
					.showImageOnFail(R.drawable.default_pic100b_3dot2)
					.showImageOnLoading(R.drawable.default_pic100b_3dot2)
					.delayBeforeLoading(0)
					.resetViewBeforeLoading(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(3)))
					.build();
		}
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolderNoticeBoard viewHolder;
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.listview_item_my_favorite, null);
		
			viewHolder = new ViewHolderNoticeBoard();
			
			viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.listview_item_my_favorite_imageview_logo);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.listview_item_my_favorite_textview_name);
			
			viewHolder.llFavorited = (LinearLayout) convertView.findViewById(R.id.listview_item_my_favorite_linearlayout_favorited_icon);
			
			// The holder is stored in the tag so the recycled branch below can cast it back; this
			// relies on every convertView handed back coming from this same layout.
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		// Both values are final so the listeners below can capture them; the wrapped item may be
		// null and is checked before use, while the favorite entry itself is assumed non-null.
		final WCItemFavoriteItem item = getItem(position);
		final WCItemItem itemItem = item.getItem();
		
		// The listener is replaced on every bind so a recycled row always acts on the item it
		// currently shows, not the one it was first created for.
		viewHolder.llFavorited.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setTitle("不再关注该商品吗？")
						.setMessage(null)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										
										// The adapter's list is left untouched here; the entry
										// disappears only after a receiver for this action removes
										// it and the adapter is notified.
										Intent intent = new Intent();
										intent.setAction("kBroadcast_MyFavoritedShopItems_DeleteFavorite");
										intent.putExtra("itemId", item.getItemId());
										context.sendBroadcast(intent);
									}
								}).setNegativeButton("取消", null).show();

			}
		});
		
		// A nonzero status marks the item as offline: the title turns red and is wrapped with a
		// prefix. Both branches set the color because a recycled row would otherwise keep red text
		// from an earlier offline item.
		if(itemItem != null && itemItem.getStatus() != 0)
		{
			viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.status_red_color));
			viewHolder.tvTitle.setText("暂时下线 - [" + item.getItem().getTitle() + "]");
		}
		else
		{
			viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.black_color));
			// A missing item yields an empty title rather than leaving the previous row's text.
			viewHolder.tvTitle.setText(itemItem != null ? itemItem.getTitle() : "");
		}
		
		// A picture is loaded only for an item with status 0 and at least one image; offline items
		// show the placeholder even when they have images.
		if(item.getItem() != null && item.getItem().getStatus() == 0 && item.getItem().getImages() != null && item.getItem().getImages().length > 0)
		{
			// The URI is tagged before loading starts so the completion callback can compare it
			// against whatever the view is bound to by then.
			viewHolder.ivLogo.setTag(item.getItem().getImages()[0]);
			final ViewHolderNoticeBoard board = viewHolder;
			imageLoader.displayImage(item.getItem().getImages()[0], viewHolder.ivLogo, options,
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
							// A load that finishes after the view was rebound to another URI is
							// replaced with the placeholder.
							if(!imageUri.equals(board.ivLogo.getTag()))
							{
								board.ivLogo.setImageResource(R.drawable.default_pic100b_3dot2);
							}
						}
					});
		}
		else
		{
			// Clearing the tag makes any still-pending load for this view see a mismatch and
			// restore the placeholder instead of showing a stale picture.
			viewHolder.ivLogo.setTag("");
			viewHolder.ivLogo.setImageResource(R.drawable.default_pic100b_3dot2);
		}

		return convertView;
	}

	class ViewHolderNoticeBoard {
		ImageView ivLogo;
		TextView tvTitle;
		LinearLayout llFavorited;
	}

}

/*
 * Binds picture-and-text items to list rows, each with an optional image and an optional text
 * line. The image height comes from the screen width and the item's height-to-width ratio, and the
 * picture is fetched asynchronously by the shared Universal Image Loader. Each row stores the URI
 * it wants in the image view's tag, so the load callback can tell when a recycled row has moved on
 * to another item. Tapping a picture sends an application-wide broadcast carrying the item, and
 * whichever receiver listens for that action decides what happens.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.model.item.WCPictureWordItem;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

public class PictureWordDetailAdapter extends ArrayAdapter<WCPictureWordItem>
{
	public static final String TAG = "PictureWordDetailAdapter";

	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions optionsPic;

	public PictureWordDetailAdapter(Activity context, List<WCPictureWordItem> noticeList) {
		super(context, 0, noticeList);
		inflater = context.getLayoutInflater();
        // One placeholder drawable covers an empty URI, a failed load and a load in progress.
        // resetViewBeforeLoading clears a recycled row's old bitmap before the new load starts.
        // RGB_565 stores two bytes per pixel instead of the four used by ARGB_8888.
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
	
	private class ViewHolder
	{
        /**
         * 图片
         */
        ImageView ivItemPic;
        /**
         * 图片标题
         */
        TextView tvTitle;
    }

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// A new row is inflated and its child views cached in a ViewHolder only when no recycled
		// view is offered; otherwise the cached holder is read back from the view's tag.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listview_picture_word_detail, null);
			viewHolder = new ViewHolder();
            viewHolder.ivItemPic = (ImageView) convertView.findViewById(R.id.listview_picture_word_detail_imageview_picture);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.listview_picture_word_detail_textview_word);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final WCPictureWordItem item = getItem(position);

        if (item.getImage() != null && item.getImage().length() > 0) {
            viewHolder.ivItemPic.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = viewHolder.ivItemPic.getLayoutParams();
            // The height is the screen width in px minus 30dp converted to px, times the item's
            // ratio, truncated to int; e.g. a 1080 px screen where 30dp gives 90 px, with a ratio
            // of 0.5, yields (1080 - 90) * 0.5 = 495 px. Only the height is changed here, not the
            // width.
            lp.height = (int)((SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(30)) * item.getHeightWidthRatio());

            viewHolder.ivItemPic.setLayoutParams(lp);
            // The tag must be set before displayImage starts, because the completion callback
            // compares the loaded URI against it.
            viewHolder.ivItemPic.setTag(item.getImage());

            // A final copy is needed so the anonymous listener can capture the holder.
            final ViewHolder board = viewHolder;
            imageLoader.displayImage(item.getImage(), viewHolder.ivItemPic, optionsPic, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // If the view now wants another URI (or none), the finished bitmap belongs to
                    // an old item and is replaced by the placeholder. The tag is kept.
                    if (!imageUri.equals(board.ivItemPic.getTag())) {
                        board.ivItemPic.setImageResource(R.drawable.default_pic600400_3dot2);
                    }
                }
            });

            // The listener is replaced on every bind, so it captures this position's item rather
            // than the item a recycled row last showed.
            viewHolder.ivItemPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("kBroadcast_PictureWord_ClickPicture");
                    intent.putExtra("pictureWordItem", item);
                    WCApplication.getApplication().sendBroadcast(intent);
                }
            });
        }
        else {
            // Clearing the tag makes a still-pending completion for the row's previous URI fail
            // the comparison in the callback.
            viewHolder.ivItemPic.setVisibility(View.GONE);
            viewHolder.ivItemPic.setTag("");
            viewHolder.ivItemPic.setImageResource(R.drawable.default_pic600400_3dot2);
        }

        // When there is no content the text view is only hidden; the old text from a recycled row
        // stays in it but is not visible.
        if (item.getContent() != null && item.getContent().toString().length() > 0) {
            viewHolder.tvTitle.setVisibility(View.VISIBLE);
            viewHolder.tvTitle.setText(item.getContent());
        }
        else {
            viewHolder.tvTitle.setVisibility(View.GONE);
        }
		
		return convertView;
	}

}

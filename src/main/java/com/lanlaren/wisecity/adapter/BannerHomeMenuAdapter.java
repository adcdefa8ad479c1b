/*
 * Binds banner menu rows, giving each WCBannerItem a title, a new-message marker and an icon.
 * Icons whose string starts with "http" are fetched through the shared ImageLoader with a fallback
 * drawable. Other strings are turned into a local drawable by CommonUtil. Row views are reused
 * through a ViewHolderNoticeBoard kept in each view's tag.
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
import com.lanlaren.wisecity.model.item.WCBannerItem;
import com.lanlaren.wisecity.utils.CommonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

public class BannerHomeMenuAdapter extends ArrayAdapter<WCBannerItem> {

	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader
			.getInstance();
	DisplayImageOptions options;

	public BannerHomeMenuAdapter(Activity activity, List<WCBannerItem> friendList) {
		super(activity, 0, friendList);
		inflater = activity.getLayoutInflater();

		// Empty or failed URIs show menu2_default, and images are disc-cached, decoded as RGB_565
		// and scaled to the view exactly. With resetViewBeforeLoading false, a reused row keeps
		// its previous icon until the new one arrives.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.menu2_default)
				.showImageOnFail(R.drawable.menu2_default)
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(false).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.banner_home_menu,
					null);
			viewHolder = new ViewHolderNoticeBoard();
			viewHolder.ivIcon = (ImageView) convertView
					.findViewById(R.id.banner_home_menu_imageview_icon);
			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.banner_home_menu_textview_title);
			viewHolder.viewNewMessage = convertView
					.findViewById(R.id.banner_home_menu_view_new_message);
			// The holder rides in the tag so that recycled views skip the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}

		// Any exception while binding, such as a null image string, is dropped, and the view is
		// returned as far as it was bound.
		try {
			WCBannerItem bannerItem = getItem(position);

			viewHolder.tvTitle.setText(bannerItem.getBoardTitle());
			viewHolder.viewNewMessage.setVisibility(bannerItem.isHasNew()?View.VISIBLE:View.GONE);
			if(bannerItem.getImage().startsWith("http")){
				// The tag records which URL this view now wants, and the completion callback
				// compares against it.
				viewHolder.ivIcon.setTag(bannerItem.getImage());
				final ViewHolderNoticeBoard board = viewHolder;
				imageLoader.displayImage(bannerItem.getImage(),
						viewHolder.ivIcon, options, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// the view may have been recycled for another row meanwhile
								if(!imageUri.equals(board.ivIcon.getTag())){
									// On a mismatch the icon falls back to menu2_default instead
									// of keeping an image meant for another row.
									board.ivIcon.setImageResource(R.drawable.menu2_default);
								}
							}
						});
			}else{
				// Clearing the tag makes any download still pending for this view fail the URL
				// check.
				viewHolder.ivIcon.setTag("");
				viewHolder.ivIcon.setImageDrawable(CommonUtil.getResourceDrawableFromString(bannerItem.getImage()));
			}
		} catch (Exception ex) {
		}
		return convertView;
	}

	private class ViewHolderNoticeBoard {
		ImageView ivIcon;
		TextView tvTitle;
		View 	viewNewMessage;
	}

}

/*
 * Binds a list of reply comments to rows of listview_comment_my_reply, showing each row's author
 * avatar, sex icon, name, level badge, module tag, time and content. The ArrayAdapter base holds
 * the list, and getView reuses recycled rows through a ViewHolderEvaluateAll kept in each row's
 * tag. Avatars load asynchronously through the shared Universal Image Loader instance with the
 * options built once in the constructor. Every field is written on each bind, including when the
 * user is missing, so a recycled row never keeps an earlier comment's values.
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
import com.lanlaren.wisecity.model.item.WCCommentItem;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

public class WCCommentMyReplyAdapter extends ArrayAdapter<WCCommentItem>{
	public static final String TAG = "WCCommentMyReplyAdapter";

	private LayoutInflater inflater;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * for image data
	 */
	DisplayImageOptions options;

	public WCCommentMyReplyAdapter(Activity context, List<WCCommentItem> friendList) {
		super(context, 0, friendList);
		inflater = context.getLayoutInflater();
		
		// Empty URIs and failed loads both fall back to the default avatar. resetViewBeforeLoading
		// clears the view first, so a recycled row does not show the previous row's avatar while
		// loading. RGB_565 uses two bytes per pixel, which is enough for opaque avatars.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_user_avatar40b)
				.showImageOnFail(R.drawable.icon_user_avatar40b)
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
	}

	/**
	 * Inflates and caches the child views only when no recycled row is given. Otherwise it takes
	 * them back from the row's tag, then fills every field from the item at position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderEvaluateAll holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_comment_my_reply, null);
			holder = new ViewHolderEvaluateAll();
			holder.ivUserAvatar = (ImageView) convertView.findViewById(R.id.comment_my_reply_item_imageview_user_avatar);
			holder.ivUserSex = (ImageView) convertView.findViewById(R.id.comment_my_reply_item_imageview_user_sex);
			holder.tvUserName = (TextView) convertView.findViewById(R.id.comment_my_reply_item_textview_user_name);
			holder.tvUserLevel = (TextView) convertView.findViewById(R.id.user_level_view_textview_level);
			holder.tvType = (TextView) convertView.findViewById(R.id.comment_my_reply_item_textview_type);
			holder.tvTime = (TextView) convertView.findViewById(R.id.comment_my_reply_item_textview_add_time);
			holder.tvContent = (TextView) convertView.findViewById(R.id.comment_my_reply_item_textview_content);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolderEvaluateAll) convertView.getTag();
		}
		WCCommentItem comment = getItem(position);
		
	    //显示头像
	    if (comment.getUser() != null && comment.getUser().getAvatar() != null && comment.getUser().getAvatar().length() > 0) {
	    	// The URL stored as the view's tag marks which avatar this row currently wants, and
	    	// the completion callback checks against it.
	    	holder.ivUserAvatar.setTag(comment.getUser().getAvatar());
	    	final ViewHolderEvaluateAll all = holder;
	    	imageLoader.displayImage(comment.getUser().getAvatar(), holder.ivUserAvatar, options, new SimpleImageLoadingListener() {
	    		
	    		@Override
	    		public void onLoadingStarted(String imageUri, View view) {
	    			
	    		}
	    		@Override
	    		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	    			
	    		}
	    		@Override
	    		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    			// If the row was recycled for another comment before this load finished, the
	    			// tag no longer equals the loaded URI, and the default avatar is shown instead
	    			// of the stale image.
	    			if (!imageUri.equals(all.ivUserAvatar.getTag())) {
						all.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
					}
	    		}
	    	});
		}else {
			// Clearing the tag makes any still-running load for a previous URL fail the tag
			// comparison above.
			holder.ivUserAvatar.setTag("");
			holder.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
		}
		
		if (comment.getUser() != null) {
			// Any sex value above zero picks icon_sex_1; zero and negative values pick icon_sex_0.
			holder.ivUserSex.setImageResource(comment.getUser().getSex() > 0 ? R.drawable.icon_sex_1 : R.drawable.icon_sex_0);
			//用户名
			holder.tvUserName.setText(comment.getUser().getUsername());
			//等级
			holder.tvUserLevel.setText("Lv." + GlobalUtils.getLevelWithScore(comment.getUser().getScore()));
			holder.tvUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(comment.getUser().getScore()));
		}else {
			// With no user, each user field is blanked explicitly, because a recycled row would
			// otherwise keep another user's name, level and background.
			holder.ivUserSex.setImageDrawable(null);
			holder.tvUserName.setText("");
			holder.tvUserLevel.setText("");
			holder.tvUserLevel.setBackgroundResource(0);
		}
		//时间
		holder.tvTime.setText(DateUtil.getForumDateStr(comment.getAddTime()));
		//模块类型
		holder.tvType.setText(GlobalUtils.moduleNameWithCommentModuleId(comment.getModuleId()));
		// The tag chip appears only when GlobalUtils returns a non-empty module name for the
		// module id, and only then is its module colour applied; an unknown module hides it.
		if (holder.tvType.getText().length() > 0) {
			holder.tvType.setVisibility(View.VISIBLE);
			holder.tvType.setBackgroundResource(GlobalUtils.themeColorWithCommentModuleId(comment.getModuleId()));
		}else {
			holder.tvType.setVisibility(View.GONE);
		}
		//内容
		holder.tvContent.setText(comment.getContent());
		return convertView;
	}

	/**
	 * Caches the row's child views so that findViewById runs once per inflated row, not on every
	 * bind.
	 */
	private class ViewHolderEvaluateAll {
		ImageView ivUserAvatar;
		ImageView ivUserSex;
		TextView tvUserName;
		TextView tvUserLevel;
		TextView tvType;
		TextView tvTime;
		TextView tvContent;
	}

}

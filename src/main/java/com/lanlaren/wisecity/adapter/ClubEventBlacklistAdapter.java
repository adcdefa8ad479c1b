/*
 * Binds the rows of a club event blacklist, one WCClubEventBlacklistItem per row, into the
 * listview_user_item layout. Each row shows the item's user: an avatar loaded through ImageLoader,
 * the name, a sex icon and a level badge computed from the user's score. The follow label and role
 * badge are always hidden and the arrow is always shown. Every field is set on each call,
 * including when the user is null, so a recycled row never keeps another user's data.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCClubEventBlacklistItem;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ClubEventBlacklistAdapter extends ArrayAdapter<WCClubEventBlacklistItem> {
	public static final String TAG = "ClubEventBlacklistAdapter";

	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public ClubEventBlacklistAdapter(Activity activity, List<WCClubEventBlacklistItem> noticeList) {
		super(activity, 0, noticeList);
		inflater = activity.getLayoutInflater();

		// Every avatar state (loading, empty URI, failure) shows icon_user_avatar40b.
		// resetViewBeforeLoading clears a reused view first, so an old avatar never lingers while
		// the new one loads.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_user_avatar40b)
				.showImageOnFail(R.drawable.icon_user_avatar40b)
				.showImageOnLoading(R.drawable.icon_user_avatar40b)
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_user_item, null);
			viewHolder = new ViewHolderNoticeBoard();
			viewHolder.ivUserAvatar = (ImageView) convertView
					.findViewById(R.id.listview_user_item_imageview_user_avatar);
			viewHolder.tvUserName = (TextView) convertView
					.findViewById(R.id.listview_user_item_textview_user_name);
			viewHolder.ivUserSex = (ImageView) convertView
					.findViewById(R.id.listview_user_item_imageview_user_sex);
			viewHolder.tvUserLevel = (TextView) convertView
					.findViewById(R.id.user_level_view_textview_level);
			viewHolder.tvFollow = (TextView) convertView
					.findViewById(R.id.listview_user_item_textview_follow);
			// The role badge and arrow are looked up too, because ClubEventMembersAdapter uses the
			// same layout and shows the role.
			viewHolder.tvMemberRole = (TextView) convertView.findViewById(R.id.listview_user_item_textview_member_role);
			viewHolder.ivArrow = (ImageView) convertView.findViewById(R.id.listview_user_item_imageview_arrow);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}

		WCClubEventBlacklistItem blacklistItem = getItem(position);
		// The user may be null, and both branches below handle that case.
		WCUserItem userItem = blacklistItem.getUser();

		// Only a non-null, non-empty avatar string starts a download; otherwise the default avatar
		// is set directly.
		if(userItem!=null && userItem.getAvatar()!=null && userItem.getAvatar().length()>0) {
			// Tagging the view with the URL lets the completion callback detect that the row has
			// been reused for another user.
			viewHolder.ivUserAvatar.setTag(userItem.getAvatar());
			final ViewHolderNoticeBoard board = viewHolder;
			imageLoader.displayImage(userItem.getAvatar(), viewHolder.ivUserAvatar, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// the view may have been recycled for another row meanwhile
					if (!imageUri.equals(board.ivUserAvatar.getTag())) {
						board.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
					}
				}
			});
		}else{
			// An empty tag makes any in-flight load for the old URL fail the check and fall back
			// to the default.
			viewHolder.ivUserAvatar.setTag("");
			viewHolder.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
		}

		if(userItem!=null) {
			viewHolder.ivUserSex.setImageResource(
					userItem.getSex()>0? R.drawable.icon_sex_1 : R.drawable.icon_sex_0);
			viewHolder.tvUserName.setText(userItem.getUsername());
			// The level number and its badge colour both come from GlobalUtils and the user's
			// score; for example, the text reads "Lv.3" when getLevelWithScore returns 3.
			viewHolder.tvUserLevel.setText("Lv."+
					GlobalUtils.getLevelWithScore(userItem.getScore()));
			viewHolder.tvUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(userItem.getScore()));
		}else{
			viewHolder.ivUserSex.setImageDrawable(null);
			viewHolder.tvUserName.setText("");
			viewHolder.tvUserLevel.setText("");
			// Resource 0 removes the badge background.
			viewHolder.tvUserLevel.setBackgroundResource(0);
		}
		// These are set on every call, not only on inflate, because the views are recycled.
		viewHolder.tvFollow.setVisibility(View.GONE);
		viewHolder.tvMemberRole.setVisibility(View.GONE);
		viewHolder.ivArrow.setVisibility(View.VISIBLE);

		return convertView;
	}

	private class ViewHolderNoticeBoard {
		ImageView ivUserAvatar;
		TextView tvUserName;
		ImageView ivUserSex;
		TextView tvUserLevel;
		TextView tvFollow;
		TextView tvMemberRole;
		ImageView ivArrow;
	}

}

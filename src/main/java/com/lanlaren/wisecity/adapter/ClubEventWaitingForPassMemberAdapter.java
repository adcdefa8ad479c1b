/*
 * Binds each WCClubEventAddMemberItem to a row showing the requesting user's avatar, sex icon,
 * level badge and name, plus a status badge and the request message. Avatars load asynchronously
 * through the shared ImageLoader with the options built in the constructor. The avatar URL is
 * written to the ImageView tag before each load, so the completion callback can tell whether the
 * row still shows the same item. When an item has no user, every user field is cleared so a
 * recycled row keeps nothing from its earlier item.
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
import com.lanlaren.wisecity.model.item.WCClubEventAddMemberItem;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ClubEventWaitingForPassMemberAdapter extends ArrayAdapter<WCClubEventAddMemberItem> {

	@SuppressWarnings("unused")
	public static final String TAG = "ClubEventWaitingForPassMemberAdapter";

	private LayoutInflater inflater;
	/**
	 * Built once and shared by every avatar load: the same placeholder covers empty URIs, failures
	 * and loading, and resetViewBeforeLoading blanks a recycled row's old image before the new one
	 * arrives.
	 */
	DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public ClubEventWaitingForPassMemberAdapter(Activity context , List<WCClubEventAddMemberItem> noticeList) {
		super(context, 0, noticeList);

		inflater = context.getLayoutInflater() ;

		//通用的头像显示设置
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder ;
		if(convertView ==null) {
			convertView = inflater.inflate(R.layout.listview_clubevent_waiting_for_pass_member_item, null) ;
			viewHolder = new ViewHolder() ;

			viewHolder.ivUserAvatar = (ImageView) convertView.findViewById(R.id.listview_clubevent_waitingforpass_member_item_imageview_user_avatar) ;
			viewHolder.ivUserSex = (ImageView) convertView.findViewById(R.id.listview_clubevent_waitingforpass_member_item_imageview_user_sex) ;
			viewHolder.tvUserLevel = (TextView) convertView.findViewById(R.id.listview_clubevent_waitingforpass_member_item_textview_level) ;
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.listview_clubevent_waitingforpass_member_item_textview_user_name) ;
			viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.listview_clubevent_waitingforpass_member_item_textview_status) ;

			viewHolder.tvSubTitle = (TextView) convertView.findViewById(R.id.listview_clubevent_waitingforpass_member_item_textview_subtitle) ;

			convertView.setTag(viewHolder) ;
		}else {
			viewHolder = (ViewHolder) convertView.getTag() ;
		}

		WCClubEventAddMemberItem addMemberItem = getItem(position) ;
		final WCUserItem userItem = addMemberItem.getUser() ;
		// An avatar is loaded only for a user with a non-empty URL; otherwise the tag becomes ""
		// and the placeholder is set directly, so a load still pending from an earlier item sees a
		// mismatched tag when it completes and falls back to the placeholder.
		if(userItem != null && userItem.getAvatar() != null && userItem.getAvatar().length() > 0) {
			// The tag must be set before displayImage so the callback compares against the URL
			// this bind requested.
			viewHolder.ivUserAvatar.setTag(userItem.getAvatar()) ;

			// Final copy so the anonymous listener can reach the holder after getView returns.
			final ViewHolder board = viewHolder ;
			imageLoader.displayImage(userItem.getAvatar(),
					viewHolder.ivUserAvatar, options, new SimpleImageLoadingListener() {
				public void onLoadingStarted(String imageUri, View view) {
				}
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// If the row was rebound to another item before this load finished, the tag no
					// longer matches and the placeholder replaces the late image.
					if(!imageUri.equals(board.ivUserAvatar.getTag())) {
						board.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b) ;
					}
				}
			});
		}else {
			viewHolder.ivUserAvatar.setTag("") ;
			viewHolder.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b) ;
		}

		if(userItem != null) {
			// Any sex value above 0 selects icon_sex_1; zero or a negative value selects
			// icon_sex_0.
			viewHolder.ivUserSex.setImageResource(userItem.getSex() > 0 ?R.drawable.icon_sex_1 : R.drawable.icon_sex_0) ;
			// Level text and badge colour are both derived from the same score through
			// GlobalUtils, so they always match.
			viewHolder.tvUserLevel.setText("Lv." + GlobalUtils.getLevelWithScore(userItem.getScore())) ;
			viewHolder.tvUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(userItem.getScore())) ;
			viewHolder.tvUserName.setText(userItem.getUsername()) ;
		}else {
			viewHolder.ivUserSex.setImageDrawable(null) ;
			viewHolder.tvUserLevel.setText("") ;
			// Resource 0 removes the background, matching the emptied level text.
			viewHolder.tvUserLevel.setBackgroundResource(0) ;
			viewHolder.tvUserName.setText("") ;
		}
		switch(addMemberItem.getStatus()){
		case 1:
			viewHolder.tvStatus.setBackgroundResource(R.color.status_yellow_color) ;
			viewHolder.tvStatus.setText("等待验证") ;

			break;
		case 2:
			viewHolder.tvStatus.setBackgroundResource(R.color.status_green_color) ;
			viewHolder.tvStatus.setText("已同意") ;
			break;
		case 3:
			viewHolder.tvStatus.setBackgroundResource(R.color.status_red_color) ;
			viewHolder.tvStatus.setText("被拒绝") ;
			break;
		// Statuses other than 1, 2 and 3 get a transparent badge with no text, which also clears a
		// recycled row.
		default:
			viewHolder.tvStatus.setBackgroundResource(R.color.clear_color) ;
			viewHolder.tvStatus.setText("") ;
			break;
		}
		// Here the subtitle always shows getMessage whatever the status, unlike the reject-message
		// case in ClubEventMyApplyForMemberAdapter.
		viewHolder.tvSubTitle.setText(Constants.VALID_STRING(addMemberItem.getMessage())) ;

		return convertView ;
	}

	private class ViewHolder {
		ImageView ivUserAvatar ;
		ImageView ivUserSex ;
		TextView tvUserLevel ;
		TextView tvUserName ;
		TextView tvStatus ;
		TextView tvSubTitle ;
	}
}

/*
 * Binds a list of follow records to rows that show the related user's avatar, name, sex icon,
 * level badge and a follow-state button. getView reuses rows through a holder kept in each row's
 * tag. It loads the avatar asynchronously with the shared image loader and fills the other widgets
 * from the record's user. Tapping the follow button changes nothing here: it sends a broadcast
 * with the row position and a follow-or-unfollow flag, and whichever receiver registers for that
 * action does the work.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCFollowItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

@SuppressLint("ViewConstructor")
public class UserFollowsAdapter extends ArrayAdapter<WCFollowItem> {

	public static final String TAG = "MyVisitorsAdapter";
	
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Set to true in the constructor and never changed in this class, so the follow button appears
	 * for every listed user who is not the logged-in user.
	 */
	private boolean showFollowButton;
	
	/**
	 * The same default avatar is used while loading, on failure and for an empty URI. Resetting
	 * before each load keeps a recycled row from briefly showing the previous picture. Images are
	 * disc-cached and decoded as RGB_565 to save memory.
	 */
	DisplayImageOptions options;
	
	public UserFollowsAdapter( Activity activity,
			List<WCFollowItem> noticeList) {
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default view creation.
		super(activity, 0, noticeList);
		inflater = activity.getLayoutInflater();
		context = activity;
		showFollowButton = true;
		
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri( R.drawable.icon_user_avatar40b)
				.showImageOnFail( R.drawable.icon_user_avatar40b)
				.showImageOnLoading(R.drawable.icon_user_avatar40b)
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType( ImageScaleType.EXACTLY )
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard holder;
		
		// Child views are looked up only when a new row is inflated. Recycled rows carry their
		// holder in the tag, which avoids repeated findViewById calls.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.listview_user_item, null);
			holder = new ViewHolderNoticeBoard();
			holder.ivUserAvatar = (ImageView) convertView.findViewById(R.id.listview_user_item_imageview_user_avatar);
			holder.tvUserName = (TextView) convertView.findViewById(R.id.listview_user_item_textview_user_name);
			holder.ivUserSex = (ImageView) convertView.findViewById(R.id.listview_user_item_imageview_user_sex);
			holder.tvUserLevel = (TextView) convertView.findViewById(R.id.user_level_view_textview_level);
			holder.tvFollow = (TextView) convertView.findViewById(R.id.listview_user_item_textview_follow);
			holder.tvMemberRole = (TextView) convertView.findViewById(R.id.listview_user_item_textview_member_role);
			holder.ivArrow = (ImageView) convertView.findViewById(R.id.listview_user_item_imageview_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderNoticeBoard) convertView
					.getTag();
		}
				
		WCFollowItem followItem = getItem(position);
		final WCUserItem userItem = followItem.getUser();
		// Copied into a final local so the click listener created below can capture the bind-time
		// position.
		final int handlePosition = position;
		
		// 1) avatar
		if (userItem != null && userItem.getAvatar() != null
				&& userItem.getAvatar().length() > 0) {
			// The URL stored as the tag lets the load callback check whether the view still
			// belongs to this user when the image arrives.
			holder.ivUserAvatar.setTag(userItem.getAvatar());
			final ViewHolderNoticeBoard holder0 = holder;
			imageLoader.displayImage(userItem.getAvatar(),
					holder.ivUserAvatar, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// the view was reused for another user meanwhile
							if (!imageUri
									.equals(holder0.ivUserAvatar.getTag())) {
								holder0.ivUserAvatar
										.setImageResource(R.drawable.icon_user_avatar40b);
							}
						}
					});
		} else {
			// An empty tag makes any load still running for this view's earlier user fail the tag
			// comparison, so that load resets the view to the default avatar.
			holder.ivUserAvatar.setTag("");
			holder.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
		}

		// A record without a user blanks the row and returns early. The follow button, role label
		// and arrow are hidden so nothing from the view's earlier use remains visible.
		if (userItem == null) {
			holder.ivUserSex.setImageDrawable(null);
			holder.tvUserName.setText("");
			holder.tvUserLevel.setText("");
			holder.tvFollow.setVisibility(View.GONE);
			holder.tvMemberRole.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.GONE);
			return convertView;
		}

		// sex
		holder.ivUserSex.setImageResource((userItem.getSex() > 0 ? R.drawable.icon_sex_1
				: R.drawable.icon_sex_0));

		// 2) username
		holder.tvUserName.setText(userItem.getUsername());
		
		// 3) level
		holder.tvUserLevel.setText("Lv." + GlobalUtils.getLevelWithScore(userItem.getScore()));
		// Text and background colour both come from the same score, so the badge label and its
		// colour stay consistent.
		holder.tvUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(userItem.getScore()));
		
		// 4) follow
		if (showFollowButton && !WCUser.user().isCurrentLogonUserWithUserId(userItem.getIdd())) {
			// The button appears only when follow buttons are enabled and the row's user is not
			// the logged-in user.
			holder.tvFollow.setVisibility(View.VISIBLE);
			
			// Kinds 1 and 2 get their own label and style. Every other value, including 0, falls
			// to the default follow style.
			switch (userItem.getFollowKind()) {
			case 1: // 已关注
				holder.tvFollow.setText("已关注");
				holder.tvFollow.setBackgroundResource(R.drawable.border_corner2_status_yellowcolor);
				holder.tvFollow.setTextColor(context.getResources().getColor(R.color.status_yellow_color));
				break;

			case 2: // 相互关注
				holder.tvFollow.setText("相互关注");
				holder.tvFollow.setBackgroundResource(R.drawable.border_corner2_graycolor);
				holder.tvFollow.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color));
				break;

			default:// 关注
				holder.tvFollow.setText("关注");
				holder.tvFollow.setBackgroundResource(R.drawable.border_corner2_flat_green);
				holder.tvFollow.setTextColor(context.getResources().getColor(R.color.status_green_color));
				break;
			}
			
			// A new listener is attached on every bind so a recycled button acts on the current
			// row's user and position, not the row it was first created for.
			holder.tvFollow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// is login
					if (!WCUser.user().isLogon()) {
						GlobalUtils.alertLogin(context);
						return;
					}
					
					Intent intent = new Intent();
					intent.setAction("kBroadcast_UserFollowButtonInCell");
					// The follow kind is read at click time. Kind 1 or 2 sends followOrUnfollow 0,
					// and any other kind sends 1; for example, kind 2 gives 0 and kind 0 gives 1.
					if (userItem.getFollowKind() == 1
							|| userItem.getFollowKind() == 2) {
						intent.putExtra("followOrUnfollow", 0);
					} else {
						intent.putExtra("followOrUnfollow", 1);
					}
					// The position lets the receiver find the record in the adapter's list. It is
					// the position captured when the row was bound.
					intent.putExtra("handlePosition", handlePosition);
					context.sendBroadcast(intent);
				}
			});
		} else {
			holder.tvFollow.setVisibility(View.GONE);
		}
		
		// The role label and arrow are never used in this list, so they are hidden on every bind,
		// whatever the reused row showed before.
		holder.tvMemberRole.setVisibility(View.GONE);
		holder.ivArrow.setVisibility(View.GONE);
		
		return convertView;
	}

	/**
	 * Holds the child views of one inflated row, stored in that row's tag.
	 */
	private class ViewHolderNoticeBoard {
		ImageView ivUserAvatar;
		TextView tvUserName;
		ImageView ivUserSex;
		TextView tvUserLevel;
		TextView tvFollow;
		TextView tvMemberRole;
		ImageView ivArrow;
	}

	/**
	 * Process-wide singleton from the image library, the same instance the comment list adapter
	 * obtains.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

}

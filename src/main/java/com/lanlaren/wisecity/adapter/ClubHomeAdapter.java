/*
 * Binds each WCEventItem to an event row: the event's user (avatar, sex icon, name and level),
 * then the event title, formatted start time, address, a coloured status tip, and member and view
 * counts. Avatars load asynchronously, and the URL is kept in the ImageView tag so the completion
 * callback can detect a row rebound to another event. Tapping the avatar or the name starts
 * MyHomePageActivity with that user's id and name as extras. The activity given to the constructor
 * is kept as the context for reading colours and starting that activity.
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

import com.lanlaren.wisecity.MyHomePageActivity;
import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCEventItem;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ClubHomeAdapter extends ArrayAdapter<WCEventItem> {

	@SuppressWarnings("unused")
	public static final String TAG = "ClubHomeAdapter";

	protected LayoutInflater inflater;
	/**
	 * Same object as the activity passed in; getView uses it to read colour resources and, from
	 * click listeners, to start MyHomePageActivity.
	 */
	protected Context context ;
	/**
	 * Built once in the constructor; one placeholder drawable covers empty URIs, failures and the
	 * loading state, and resetViewBeforeLoading clears a recycled row's old avatar.
	 */
	DisplayImageOptions optionsUserAvatar;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public ClubHomeAdapter(Activity activity, List<WCEventItem> items_) {
		super(activity, 0, items_);

		inflater = activity.getLayoutInflater() ;
		context = activity ;
		optionsUserAvatar = new DisplayImageOptions.Builder()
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
		// Views are looked up only when a row is inflated; recycled rows reuse the holder stored
		// in their tag.
		if(convertView ==null) {
			convertView = inflater.inflate(R.layout.listview_event_item, null) ;
			viewHolder = new ViewHolder() ;
			viewHolder.ivUserAvatar = (ImageView) convertView.findViewById(R.id.listview_event_item_imageview_user_avatar) ;
			viewHolder.ivUserSex = (ImageView) convertView.findViewById(R.id.listview_event_item_imageview_user_sex) ;
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.listview_event_item_textview_user_name) ;
			viewHolder.tvUserLevel = (TextView) convertView.findViewById(R.id.user_level_view_textview_level) ;
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.listview_event_item_textview_title) ;

			viewHolder.tvStartTime = (TextView) convertView.findViewById(R.id.listview_event_item_textview_starttime) ;
			viewHolder.tvStatusTip = (TextView) convertView.findViewById(R.id.listview_event_item_textview_statustip) ;

			viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.listview_event_item_textview_location) ;
			viewHolder.tvMemberCount = (TextView) convertView.findViewById(R.id.listview_event_item_textview_membercount) ;
			viewHolder.tvViewCount = (TextView) convertView.findViewById(R.id.listview_event_item_textview_viewcount) ;
			convertView.setTag(viewHolder) ;
		}else {
			viewHolder = (ViewHolder) convertView.getTag() ;
		}

		WCEventItem eventItem = getItem(position) ;

		final WCUserItem userItem = eventItem.getUser() ;
		// A load starts only for a user with a non-empty avatar URL; the else branch sets an empty
		// tag so an earlier pending load for this row falls back to the placeholder when it
		// completes.
		if(userItem != null && userItem.getAvatar() != null && userItem.getAvatar().length() > 0) {
			viewHolder.ivUserAvatar.setTag(userItem.getAvatar()) ;

			// Final copy so the anonymous listener can reach the holder after getView returns.
			final ViewHolder board = viewHolder ;
			imageLoader.displayImage(userItem.getAvatar(),
					viewHolder.ivUserAvatar, optionsUserAvatar, new SimpleImageLoadingListener() {
				public void onLoadingStarted(String imageUri, View view) {
				}
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// A mismatch means the row now shows a different event, so the late image is
					// replaced by the placeholder.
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
			// Sex values above 0 select icon_sex_1, all others icon_sex_0; level text and badge
			// colour both come from the user's score.
			viewHolder.ivUserSex.setImageResource(userItem.getSex() > 0 ?R.drawable.icon_sex_1 : R.drawable.icon_sex_0) ;
			viewHolder.tvUserName.setText(userItem.getUsername()) ;
			viewHolder.tvUserLevel.setText("Lv." + GlobalUtils.getLevelWithScore(userItem.getScore())) ;
			viewHolder.tvUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(userItem.getScore())) ;
		}else {
			viewHolder.ivUserSex.setImageDrawable(null) ;
			viewHolder.tvUserName.setText("") ;
			viewHolder.tvUserLevel.setText("") ;
			// Resource 0 removes the level background when there is no user, so nothing from a
			// recycled row shows through.
			viewHolder.tvUserLevel.setBackgroundResource(0) ;
		}

		viewHolder.tvTitle.setText(eventItem.getTitle()) ;
		// DateUtil turns the raw start time into the display string for this row.
		viewHolder.tvStartTime.setText(DateUtil.getDateStringForClubEventStartTime(eventItem.getStartTime())) ;
		viewHolder.tvLocation.setText(eventItem.getAddress()) ;
		
		// Statuses 3 to 8 each set their own label and text colour; any other status only empties
		// the text and leaves the colour from the last bind, which no longer matters because
		// nothing is shown.
		switch(eventItem.getStatus()) {
		case 3:
			viewHolder.tvStatusTip.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color)) ;
			viewHolder.tvStatusTip.setText("(报名已结束)") ;
			break;
		case 4:
			viewHolder.tvStatusTip.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color)) ;
			viewHolder.tvStatusTip.setText("(活动已结束)") ;
			break;
		case 5:
			viewHolder.tvStatusTip.setTextColor(context.getResources().getColor(R.color.status_yellow_color)) ;
			viewHolder.tvStatusTip.setText("(等待审核)") ;
			break;
		case 6:
			viewHolder.tvStatusTip.setTextColor(context.getResources().getColor(R.color.status_red_color)) ;
			viewHolder.tvStatusTip.setText("(审核被拒)") ;
			break;
		case 7:
			viewHolder.tvStatusTip.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color)) ;
			viewHolder.tvStatusTip.setText("(已取消)") ;
			break;
		case 8:
			viewHolder.tvStatusTip.setTextColor(context.getResources().getColor(R.color.status_red_color)) ;
			viewHolder.tvStatusTip.setText("(被举报)") ;
			break;
		default:
			viewHolder.tvStatusTip.setText("") ;
			break;
		}
		// Appending "" turns the int into a String; passing the int alone would make setText look
		// it up as a string resource id.
		viewHolder.tvMemberCount.setText(eventItem.getMemberCount() + "") ;
		viewHolder.tvViewCount.setText(eventItem.getViewCount() + "") ;

		// Listeners are replaced on every bind, so a recycled row opens the profile of the event
		// it currently shows, using the userItem captured for this call.
		viewHolder.ivUserAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(context, MyHomePageActivity.class) ;
				// The user's getIdd value goes under the key "userId" and the username under
				// "username".
				in.putExtra("userId", userItem.getIdd()) ;
				in.putExtra("username", userItem.getUsername()) ;
				context.startActivity(in) ;
			}
		}) ;
		// Same action as the avatar listener, so tapping the name or the picture opens the same
		// profile.
		viewHolder.tvUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(context, MyHomePageActivity.class) ;
				in.putExtra("userId", userItem.getIdd()) ;
				in.putExtra("username", userItem.getUsername()) ;
				context.startActivity(in) ;
			}
		}) ;

		return convertView ;
	}

	private class ViewHolder {
		ImageView ivUserAvatar ;
		ImageView ivUserSex ;
		TextView tvUserName ;
		TextView tvUserLevel ;
		TextView tvTitle ;
		TextView tvStartTime ;
		TextView tvStatusTip ;
		TextView tvLocation ;
		TextView tvMemberCount ;
		TextView tvViewCount ;
	}
}

/*
 * Binds each WCClubItem to a row showing a round logo, member count, title, area and slogan, and
 * optionally a badge for the current user's role in that club. Logos load asynchronously, with the
 * URL kept in the ImageView tag so the completion callback can detect a row rebound to another
 * club. The showUserClubRole flag, fixed at construction, decides whether the role badge can
 * appear at all.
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
import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ClubListAdapter extends ArrayAdapter<WCClubItem> {

	@SuppressWarnings("unused")
	public static final String TAG = "ClubListAdapter";

	protected LayoutInflater inflater;
	/**
	 * When false, the role badge is hidden on every row whatever getUserCRole returns.
	 */
	protected boolean showUserClubRole = false ;

	private DisplayImageOptions optionsLogo;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public ClubListAdapter(Activity activity, List<WCClubItem> items_, boolean showUserClubRole_) {
		super(activity, 0, items_);
		inflater = activity.getLayoutInflater() ;
		showUserClubRole = showUserClubRole_ ;

		// One circle placeholder covers the empty, failed and loading states;
		// RoundedBitmapDisplayer rounds the loaded logo with a 30 dp radius converted to pixels by
		// SystemUtil.dip2px.
		optionsLogo = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_pic100b_circle_3dot2)
		.showImageOnFail(R.drawable.default_pic100b_circle_3dot2)
		.showImageOnLoading(R.drawable.default_pic100b_circle_3dot2)
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(30)))
		.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder ;
		// A new row inflates the layout and caches its six views in a holder; a recycled row
		// reuses the holder from its tag.
		if(convertView ==null) {
			convertView = inflater.inflate(R.layout.listview_club_item, null) ;
			viewHolder = new ViewHolder() ;

			viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.listview_club_item_iv_logo) ;
			viewHolder.tvMemberCount = (TextView) convertView.findViewById(R.id.listview_club_item_textview_membercount) ;
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.listview_club_item_textview_title) ;
			viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.listview_club_item_textview_location) ;
			viewHolder.tvSlogan = (TextView) convertView.findViewById(R.id.listview_club_item_textview_desc) ;

			viewHolder.tvMemberRoleTip = (TextView) convertView.findViewById(R.id.listview_club_item_textview_memberrole) ;

			convertView.setTag(viewHolder) ;
		}else {
			viewHolder = (ViewHolder) convertView.getTag() ;
		}

		WCClubItem clubItem = getItem(position) ;
		// A load starts only when the club has a non-empty logo URL; otherwise an empty tag makes
		// any earlier pending load for this row fall back to the placeholder when it completes.
		if(clubItem != null && clubItem.getLogo() != null && clubItem.getLogo().length() > 0) {
			viewHolder.ivLogo.setTag(clubItem.getLogo()) ;

			// Final copy so the anonymous listener can reach the holder after getView returns.
			final ViewHolder board = viewHolder ;
			imageLoader.displayImage(clubItem.getLogo(),
					viewHolder.ivLogo, optionsLogo, new SimpleImageLoadingListener() {
				public void onLoadingStarted(String imageUri, View view) {
				}
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// The row now shows another club, so the late logo is swapped back to the
					// placeholder.
					if(!imageUri.equals(board.ivLogo.getTag())) {
						board.ivLogo.setImageResource(R.drawable.default_pic100b_circle_3dot2) ;
					}
				}
			});
		}else {
			viewHolder.ivLogo.setTag("") ;
			viewHolder.ivLogo.setImageResource(R.drawable.default_pic100b_circle_3dot2) ;
		}
		// The member count is shown with the "人" suffix; for example, 12 members shows "12人".
		viewHolder.tvMemberCount.setText(clubItem.getMemberCount() + "人") ;
		viewHolder.tvTitle.setText(clubItem.getTitle()) ;
		// Area and slogan are prefixed with fixed labels and shown as returned by the item.
		viewHolder.tvLocation.setText("区域: " + clubItem.getAddress()) ;
		viewHolder.tvSlogan.setText("口号: " + clubItem.getBrief()) ;
		
		if(showUserClubRole) {
			// Role 2 shows a green badge and role 3 a club-coloured badge; any other role hides
			// it. Visibility is set in every case because a recycled row may still carry an
			// earlier club's badge.
			switch(clubItem.getUserCRole()) {
			case 2:
				viewHolder.tvMemberRoleTip.setVisibility(View.VISIBLE) ;
				viewHolder.tvMemberRoleTip.setText("管理") ;
				viewHolder.tvMemberRoleTip.setBackgroundResource(R.color.forum_level1_green_color) ;
				break;
			case 3:
				viewHolder.tvMemberRoleTip.setVisibility(View.VISIBLE) ;
				viewHolder.tvMemberRoleTip.setText("创建") ;
				viewHolder.tvMemberRoleTip.setBackgroundResource(R.color.theme_club_color) ;
				break;
			default:
				viewHolder.tvMemberRoleTip.setVisibility(View.GONE) ;
				break;
			}
		}else {
			// With the flag off, the badge is forced to GONE so recycled rows never show one.
			viewHolder.tvMemberRoleTip.setVisibility(View.GONE) ;
		}
		return convertView ;
	}

	private class ViewHolder {
		TextView tvMemberCount ;
		TextView tvTitle ;
		TextView tvLocation ;
		TextView tvSlogan ;
		TextView tvMemberRoleTip ;
		ImageView ivLogo ;
	}
}

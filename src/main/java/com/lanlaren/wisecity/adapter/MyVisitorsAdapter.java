/*
 * Binds user records to visitor list rows showing an avatar, a sex icon, a name and a level badge
 * derived from score. Rows are recycled through a holder kept in each view's tag. Avatars load
 * asynchronously through the shared ImageLoader, with the image view's tag holding the latest
 * requested URI. The row layout also has follow, member-role and arrow views, which this adapter
 * sets to hidden, hidden and shown on every bind.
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
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

@SuppressLint("ViewConstructor")
public class MyVisitorsAdapter extends ArrayAdapter<WCUserItem> {
	public static final String TAG = "MyVisitorsAdapter";
	private LayoutInflater inflater;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One placeholder drawable covers an empty URI, a failed load and the loading state;
     * resetViewBeforeLoading clears a recycled row's old avatar before the new request.
     */
    private DisplayImageOptions options;
	
	public MyVisitorsAdapter(Activity activity, List<WCUserItem> noticeList) {
		// Resource id 0 because rows come only from getView's own inflation.
		super(activity, 0, noticeList);
		inflater = activity.getLayoutInflater();
		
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
	
	private class ViewHolderNoticeBoard {
		ImageView ivUserAvatar;
		
		ImageView ivUserSex;
		
		TextView tvUserName;
		
		TextView tvUserLevel;
		
		TextView tvFollow;
		
		TextView tvMemberRole;
		
		ImageView ivArrow;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final so the load listener can reach the same holder; the holder stays tied to
        // this row view, so its image view's tag reflects the row's latest bind.
        final ViewHolderNoticeBoard viewHolder;
        if (null == convertView) {
        	convertView = inflater.inflate(R.layout.listview_user_item, null);
            viewHolder = new ViewHolderNoticeBoard();
            
            viewHolder.ivUserAvatar = (ImageView) convertView.findViewById(R.id.listview_user_item_imageview_user_avatar);
            viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.listview_user_item_textview_user_name);
            viewHolder.ivUserSex = (ImageView) convertView.findViewById(R.id.listview_user_item_imageview_user_sex);
            
            viewHolder.tvUserLevel = (TextView) convertView.findViewById(R.id.user_level_view_textview_level);
            viewHolder.tvFollow = (TextView) convertView.findViewById(R.id.listview_user_item_textview_follow);
            
            viewHolder.tvMemberRole = (TextView) convertView.findViewById(R.id.listview_user_item_textview_member_role);
            viewHolder.ivArrow = (ImageView) convertView.findViewById(R.id.listview_user_item_imageview_arrow);
            
        	convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
        }
        
        WCUserItem userItem = getItem(position);
        
        if (null != userItem && null != userItem.getAvatar() && userItem.getAvatar().length() > 0) {
        	// The tag records the requested avatar URI. On completion, a mismatch means the view
        	// was rebound to another visitor, and the placeholder is put back instead of the old
        	// image.
        	viewHolder.ivUserAvatar.setTag(userItem.getAvatar());
			imageLoader.displayImage(userItem.getAvatar(), viewHolder.ivUserAvatar, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
							// An equal URI means the finished image is still this row's, so it is
							// kept.
							if (imageUri.equals(viewHolder.ivUserAvatar.getTag())) {

							} else {
								viewHolder.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
							}
						}
					});
		} else {
			// An empty tag makes any earlier pending request for this view fail the check above on
			// completion, which restores the placeholder.
			viewHolder.ivUserAvatar.setTag("");
			viewHolder.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
		}
        //SET USER SEX
        if (userItem.getSex() > 0) {
        	viewHolder.ivUserSex.setImageResource(R.drawable.icon_sex_1);
		} else {
			viewHolder.ivUserSex.setImageResource(R.drawable.icon_sex_0);
		}
        viewHolder.tvUserName.setText(userItem.getUsername());
        //SET USER LEVEL
        viewHolder.tvUserLevel.setText("Lv." + GlobalUtils.getLevelWithScore(userItem.getScore()));
        viewHolder.tvUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(userItem.getScore()));
        // These three are set on every bind, so a recycled row cannot keep another state for them.
        viewHolder.tvFollow.setVisibility(View.GONE);
        viewHolder.tvMemberRole.setVisibility(View.GONE);
        viewHolder.ivArrow.setVisibility(View.VISIBLE);
		return convertView;
    }
	
}

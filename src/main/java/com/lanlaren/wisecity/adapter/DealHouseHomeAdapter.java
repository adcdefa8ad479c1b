/*
 * Renders each house deal as a list row, reusing inflated rows through a view holder kept in the
 * row's tag. getView casts the item to a house deal and shows or hides the picture according to
 * its kind. For the first image it starts an asynchronous load and stores that URL in the picture
 * view's own tag, so a late load can be detected. It then sets the time, a colored status label
 * and, for status 1 only, a comment count.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCDealHouseItem;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

@SuppressLint("ViewConstructor")
public class DealHouseHomeAdapter extends DealHomeAdapter {
	public static final String TAG = "DealHouseHomeAdapter";
	/**
	 * The options below show the same placeholder for an empty URI, on failure and while loading.
	 * They clear the view before each load, cache on disc and round the corners by 3 dp converted
	 * to pixels.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_pic70_3dot2)
			.showImageOnFail(R.drawable.default_pic70_3dot2)
			.showImageOnLoading(R.drawable.default_pic70_3dot2)
			.delayBeforeLoading(0).resetViewBeforeLoading(true).cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(3))).build();
	/**
	 * The list must hold WCDealHouseItem objects, because getView casts each item to that type and
	 * any other subtype throws ClassCastException.
	 */
	public DealHouseHomeAdapter(Activity activity, List<WCDealItem> noticeList,
			boolean showStatus_) {
		super(activity, noticeList, showStatus_);
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard holder;
		// A new row is inflated and its views are looked up once; a recycled row gets its holder
		// back from the tag set below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_deal_house, null);
			holder = new ViewHolderNoticeBoard();
			holder.tvIsTop = (TextView) convertView.findViewById(R.id.listview_deal_house_home_textview_top);
			holder.ivPic =  (ImageView) convertView.findViewById(R.id.listview_deal_house_home_iv_pic);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.listview_deal_house_home_textview_title);
			holder.tvSubTitle = (TextView) convertView.findViewById(R.id.listview_deal_house_home_textview_subtitle);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.listview_deal_house_home_textview_price);
			
			holder.tvType = (TextView) convertView.findViewById(R.id.listview_deal_house_home_textview_type);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.listview_deal_house_home_textview_status);
			holder.tvAddTime = (TextView) convertView.findViewById(R.id.listview_deal_house_home_textview_addtime);
			holder.ivCommentIcon =  (ImageView) convertView.findViewById(R.id.listview_deal_house_home_imageview_commentcount);
			holder.tvCommentCount = (TextView) convertView.findViewById(R.id.listview_deal_house_home_textview_commentcount);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		WCDealHouseItem dealHouse = (WCDealHouseItem) getItem(position);
		// The top marker shows for any power above zero, so 1 shows it and 0 removes it.
		holder.tvIsTop.setVisibility(dealHouse.getPower() > 0 ? View.VISIBLE : View.GONE);
		// Category id 2 and the item's kind select the type label; the job adapter passes 3.
		holder.tvType.setText(GlobalUtils.getInstance().getDealTypeNameWithCategoryId(2,dealHouse.getKind()));
		holder.tvTitle.setText(dealHouse.getTitle());
		// Kinds 2 and 4 get a text-only row: no picture, the description as subtitle and an empty
		// price.
		if (dealHouse.getKind()==2 || dealHouse.getKind()==4) {
			// Clearing the tag makes any load still pending for this view mismatch in
			// onLoadingComplete.
			holder.ivPic.setTag("");
			holder.ivPic.setVisibility(View.GONE);
			holder.tvSubTitle.setText(dealHouse.getDesc());
			holder.tvPrice.setText("");
		}else {
			holder.ivPic.setVisibility(View.VISIBLE);
			// Other kinds show the area with a square-metre suffix, so an area of 80 becomes
			// "80平米".
			holder.tvSubTitle.setText(dealHouse.getHouseArea()+"平米");
			holder.tvPrice.setText(dealHouse.getPrice());
			if (dealHouse.getImages()!=null && dealHouse.getImages().length>0) {
				// The tag records the URL this row now wants, and the listener compares against
				// it.
				holder.ivPic.setTag(dealHouse.getImages()[0]);
				final ViewHolderNoticeBoard board = holder;
				// Example: a row bound to URL A is recycled for URL B before A finishes, so the
				// tag is now B and A's completion puts the placeholder back. The start and failure
				// hooks do nothing, because the failure image comes from the options.
				imageLoader.displayImage(dealHouse.getImages()[0] , holder.ivPic, options, new SimpleImageLoadingListener(){
		            @Override
		            public void onLoadingStarted(String imageUri, View view) {}
		            @Override
		            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
		            @Override
		            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		            	String url = imageUri;
		            	// If the row was rebound to another URL while this one loaded, the
		            	// placeholder replaces the late image.
		            	if(!url.equals(board.ivPic.getTag())){
		            		board.ivPic.setImageResource(R.drawable.default_pic70_3dot2);
		            	}
		            }
		        });
			}else{
				// With no images no load starts, so the placeholder is set directly and the empty
				// tag voids any earlier pending load.
				holder.ivPic.setTag("");
				holder.ivPic.setImageResource(R.drawable.default_pic70_3dot2);
			}
		}
		holder.tvAddTime.setText(DateUtil.getAddTimeDateStringForDealCell(dealHouse.getAddTime()));
		// Statuses 2, 3 and 101 to 105 are grey, and 4 and 5 are red; 101 to 105 all share one
		// label.
		switch (dealHouse.getStatus()) {
		case 2: // 已取消
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			holder.tvStatus.setText("已取消");
			break;
		case 3: // 已结束
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			holder.tvStatus.setText("已结束");
			break;
		case 4: // 审核被拒
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			holder.tvStatus.setText("审核被拒");
			break;
		case 5: // 被举报
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			holder.tvStatus.setText("被举报");
			break;
		case 101:// 已过期
		case 102:
		case 103:
		case 104:
		case 105:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			holder.tvStatus.setText("已过期");
			break;
		// Any other status, including 1, clears the text and leaves the last color, which then has
		// no text to show.
		default:
			holder.tvStatus.setText("");
			break;
		}
		holder.tvStatus.setVisibility(View.VISIBLE);
		
		
		// The count shows only for status 1 with at least one comment. For example, status 1 with
		// 3 comments shows "3", while status 2 with 3 comments hides both views.
		if(dealHouse.getStatus()==1 && dealHouse.getCommentCount()>0){
			holder.ivCommentIcon.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setText(""+dealHouse.getCommentCount());
		}else{
			holder.ivCommentIcon.setVisibility(View.GONE);
			holder.tvCommentCount.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Caches the row's ten views so that a recycled row skips findViewById.
	 */
	private class ViewHolderNoticeBoard {
		TextView tvIsTop;
		ImageView ivPic;
		TextView tvTitle;
		TextView tvSubTitle;
		TextView tvPrice;
		TextView tvType;
		TextView tvStatus;
		TextView tvAddTime;
		ImageView ivCommentIcon;
		TextView tvCommentCount;
	}
}

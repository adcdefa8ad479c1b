/*
 * Serves a fixed list of banner views to a ViewPager, filling each page with the title and image
 * of the banner at the same index in one of three banner lists. The action string given to the
 * constructor does double duty: it selects which banner list to read and is also the action of the
 * broadcast sent when a page is tapped. Pages are the views themselves, so instantiateItem returns
 * the view as its key and isViewFromObject compares by identity. Because titles and images are
 * looked up by index, the view list must line up entry-for-entry with the selected banner list.
 */
package com.lanlaren.wisecity.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCBannerItem;
import com.lanlaren.wisecity.utils.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MainBannerPagerAdapter extends PagerAdapter {
	// 界面列表
	private ArrayList<View> listViews;
	/**
	 * Compared against three fixed action names to choose the banner list, and later sent as the
	 * broadcast action when a page is tapped.
	 */
	private String String_BannerClicked = "";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions optionsBanner;

	public MainBannerPagerAdapter(ArrayList<View> listViewsT, String String_BannerClickedT) {
		listViews = listViewsT;

		String_BannerClicked = String_BannerClickedT;
		
		{
			// Banners share the large placeholder for empty, failed and loading states and are not
			// corner-rounded.
			optionsBanner = new DisplayImageOptions.Builder()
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
	}

	/**
	 * Only swaps the backing list; the pager sees the new count once notifyDataSetChanged is
	 * called on this adapter.
	 */
	public void setListViews(ArrayList<View> listViewsT) {
		listViews = listViewsT;
	}

	@Override
	public int getCount() {
		return listViews != null ? listViews.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key.
		return view == object;
	}

	// 销毁position位置的界面
	@Override
	public void destroyItem(View collection, int position, Object view) {
		// The size check avoids taking a modulo by zero; with getCount returning the list size,
		// the modulo leaves the position unchanged.
		if(listViews.size() > 0)
		{
			int index = position % listViews.size();
			((ViewPager) collection).removeView(listViews.get(index));
		}
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		// With an empty list there is no page to build, so no key is returned.
		if(listViews.size() <= 0)
		{
			return null;
		}
		else
		{
			final int index = position % listViews.size();
			
			
			// The view is detached from the pager before being added again below, since a View
			// that still has a parent cannot be added a second time.
			View viewTmp = listViews.get(index);
			
			((ViewPager) collection).removeView(viewTmp);
			
			
			WCBannerItem banner = null;
			
			// Each action reads the banner at the same index, so the chosen banner list needs at
			// least index + 1 entries.
			if(String_BannerClicked.equals("kBroadcast_BannerAppHomeClicked"))
			{
				banner = WCBanner.banner().getAppHomeBanner().get(index);
			}
			else if(String_BannerClicked.equals("kBroadcast_BannerShopHomeClicked"))
			{
				banner = WCBanner.banner().getShopHomeBanner().get(index);
			}
			else if(String_BannerClicked.equals("kBroadcast_BannerYellowPageClicked"))
			{
				banner = WCBanner.banner().getYellowPHomeBanner().get(index);
			}
			
			final ImageView ivPicBanner = (ImageView) viewTmp.findViewById(R.id.banner_item_imageview_pic);
			
			TextView tvPageindexBanner = (TextView) viewTmp.findViewById(R.id.main_banner_textview_pageindex);
			TextView tvTitleBanner = (TextView) viewTmp.findViewById(R.id.main_banner_textview_title);
			
			// Shows a 1-based counter: position 0 of 3 pages reads 「1/3」.
			tvPageindexBanner.setText("「" + (position+1) + "/" + listViews.size()
					+ "」");
			tvTitleBanner.setText(Constants.VALID_STRING(banner.getBoardTitle()));
			
			// Any exception while starting the image load is swallowed, leaving the page with its
			// title but no loaded picture.
			try {
				
				ivPicBanner.setTag(banner.getImage());
				imageLoader.displayImage(banner.getImage(), ivPicBanner, optionsBanner,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								
								if(!imageUri.equals(ivPicBanner.getTag()))
								{
									ivPicBanner.setImageResource(R.drawable.default_pic600400_3dot2);
								}
							}
						});
			} catch (Exception e) {
			}
			
			// A tap broadcasts the constructor's action with the page index, leaving it to
			// receivers to look up the banner and respond.
			viewTmp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent();
					intent.setAction(String_BannerClicked);
					intent.putExtra("bannerIndex", index);
					WCApplication.getApplication().sendBroadcast(intent);
				}
			});
			
			((ViewPager) collection).addView(viewTmp);

			// Returns the same view that was added, which is the key isViewFromObject and
			// destroyItem work with.
			return listViews.get(index);
		}
		
	}

}

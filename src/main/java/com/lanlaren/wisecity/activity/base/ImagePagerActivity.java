/*
 * Shows image URLs full screen in a swipeable pager, starting at a given position, with an
 * optional "n / total" counter at the bottom. onCreate reads the URLs, start index and bottom-bar
 * flag from the intent extras, lets saved instance state override the start index, then builds the
 * adapter. The adapter loads each page through the shared ImageLoader and shows a spinner while it
 * loads. curPageIndex follows page changes and goes back to the caller as the result whenever the
 * screen finishes, by a back press or by tapping an image. A MediaScannerConnection opens on first
 * use to add a saved file to the media library and is disconnected in onDestroy.
 */
package com.lanlaren.wisecity.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ImagePagerActivity extends Activity implements View.OnClickListener, MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * Key under which onSaveInstanceState stores the current page; onCreate reads it back to
	 * restore the position after recreation.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	DisplayImageOptions options;

	private ViewPager mViewPager;
	private RelativeLayout rlBottom;
	private TextView tvCurrentPage;
	private ImageButton ibSaveToLocal;
	
	private String[] imageUrls;
	
	/**
	 * pageCount equals imageUrls.length. curPageIndex is zero-based and shows one higher in the
	 * counter.
	 */
	private int pageCount;
	private int curPageIndex;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private String imgUrl = null;
	/**
	 * Created on the first scan request and kept for later ones; savedImgFilePath holds the path
	 * to scan once it connects.
	 */
	private MediaScannerConnection mScannerConn = null;
	private String savedImgFilePath = null;

	private void getAllWidgets() {
		mViewPager = (ViewPager) findViewById(R.id.image_pager_viewpager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Keeps curPageIndex current for the counter and for the result sent by finish;
				// with 5 images, selecting position 2 shows "3 / 5".
				ImagePagerActivity.this.curPageIndex = position;
				ImagePagerActivity.this.tvCurrentPage.setText((ImagePagerActivity.this.curPageIndex+1) + " / " + ImagePagerActivity.this.pageCount);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		rlBottom = (RelativeLayout) findViewById(R.id.image_pager_bottom_relativelayout);
		tvCurrentPage = (TextView) findViewById(R.id.image_pager_bottom_tv_current_page);
		ibSaveToLocal = (ImageButton) findViewById(R.id.image_pager_bottom_imagebtn_save_to_local);
		ibSaveToLocal.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			default:
				break;
		}
	}
	
	/* 调用系统扫描sd卡，更新媒体库，这样在相册中就能立即查找到图片 */
	public void notifySystemToPickPicture(String imgFilePath) {
		// The first call only connects. The scan then runs in onMediaScannerConnected, which uses
		// savedImgFilePath, set here from this argument.
		savedImgFilePath = imgFilePath;
		if (mScannerConn == null) {
			mScannerConn = new MediaScannerConnection(this, this);
			mScannerConn.connect();
		} else {
			// A connection that exists but is not connected reconnects, and the scan then runs in
			// onMediaScannerConnected.
			if (mScannerConn.isConnected()) {
				mScannerConn.scanFile(imgFilePath, null);
			} else {
				mScannerConn.connect();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		
		Bundle bundle = getIntent().getExtras();
		assert bundle != null;
		// The launching intent must supply this array; its length fixes the page count.
		imageUrls = bundle.getStringArray("com.lanlaren.wisecity.Images");
		pageCount = imageUrls.length;
		curPageIndex = bundle.getInt("com.lanlaren.wisecity.Image_Position", 0);
		final boolean showBottom = bundle.getBoolean("com.lanlaren.wisecity.Show_Bottom", false);
		
		// A recreated activity returns to the page it was showing, not the one first requested.
		if (savedInstanceState != null) {
			curPageIndex = savedInstanceState.getInt(STATE_POSITION);
		}

		// Empty and failed URLs show the same placeholder. Images are cached on disc, decoded as
		// RGB_565 at two bytes per pixel, and fade in over 300 ms.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_pic600400_3dot2)
				.showImageOnFail(R.drawable.default_pic600400_3dot2).resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		getAllWidgets();
		mViewPager.setAdapter(new ImagePagerAdapter(imageUrls));
		// Runs after the adapter is set, so the pager has pages to select from.
		mViewPager.setCurrentItem(curPageIndex);
		
		if(showBottom) {
			rlBottom.setVisibility(View.VISIBLE);
			tvCurrentPage.setVisibility(View.VISIBLE);
			// Whenever the bottom bar is shown, the save button is hidden and only the counter
			// appears.
			ibSaveToLocal.setVisibility(View.GONE);
			
			tvCurrentPage.setText((curPageIndex+1) + " / " + imageUrls.length);
		} else {
			rlBottom.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pager's current item so that onCreate can restore it.
		outState.putInt(STATE_POSITION, mViewPager.getCurrentItem());
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the page root view returned by instantiateItem, so removing it undoes
			// that call.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.activity_image_pager_item, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image_pager_item_iv);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.image_pager_item_progressbar);
			
			// Tapping anywhere on a page closes the viewer, which also returns the current index
			// through finish.
			imageLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ImagePagerActivity.this.finish();
				}
			});

			// The spinner shows while loading and hides on success or failure; a failure also
			// shows a toast.
			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					WCApplication.showToast("加载失败");

					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});

			// Adds the page and returns the same view as its key, which isViewFromObject matches
			// by equality.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No adapter state is saved; the position survives through STATE_POSITION instead.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

	}
	
	/**
	 * Every exit from this screen goes through here, so the caller always gets RESULT_OK with the
	 * zero-based curPageIndex extra.
	 */
	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("curPageIndex", curPageIndex);
		setResult(Activity.RESULT_OK, data);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disconnects only a connection that is still open.
		if (mScannerConn != null && mScannerConn.isConnected()) {
			mScannerConn.disconnect();
		}
	}

	@Override
	public void onMediaScannerConnected() {
		// Scans the path stored by notifySystemToPickPicture and skips it when it is null or
		// empty.
		if (mScannerConn != null && mScannerConn.isConnected() && savedImgFilePath != null && savedImgFilePath.length() > 0) {
			mScannerConn.scanFile(savedImgFilePath, null);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
	}
}

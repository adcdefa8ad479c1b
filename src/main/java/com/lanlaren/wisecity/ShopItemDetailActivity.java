/*
 * Shows one shop item loaded from the server by the item id in the launch extras: a square
 * swipeable photo header, prices, description, counters, and a bottom bar to favorite, like, call
 * the shop, comment and share. All requests go through a bound HttpConnectionService. onCreate
 * forces a pull-to-refresh whose listener calls loadDataFromNet, and each callback updates
 * mItemItem and then the views. mItemItem is the shared state that setData, resetHeaderCount and
 * the click handlers read, and the favorite and like callbacks flip its flags locally. Closing
 * always runs the overridden finish, so a launch from a notification returns to MainTabActivity.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCItemItemParser;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the nav bar, the bottom buttons and the comment header through one onClick
 * that switches on the view id.
 */
public class ShopItemDetailActivity extends Activity implements View.OnClickListener{
	private final String TAG = "ShopItemDetailActivity";
	
	/**
	 * Set from the launch extras; when true, finish first starts MainTabActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP before closing this screen.
	 */
	private boolean fromNotificationClicked = false;
	
	/**
	 * Pager photo options built in onCreate: a placeholder drawable for empty or failed URIs, disk
	 * caching, RGB_565 decoding and a 100 ms fade-in.
	 */
	DisplayImageOptions options;
	/**
	 * Same decoding setup without placeholders, drawn with rounded corners of 17 dp converted to
	 * pixels.
	 */
	DisplayImageOptions optionsEvaluate;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Sent with startActivityForResult when a photo opens ImagePagerActivity; onActivityResult
	 * matches it to restore the page the viewer ended on.
	 */
	private final int Request_Code_Shop_Album_ImagePager = 1000;
	
	private RelativeLayout netErrorRelativeLayout;
	private LinearLayout llMain;
	private RelativeLayout rlBottomBar;
	
	/**
	 * Time of the last successful load, shown as the pull-to-refresh last-updated label.
	 */
	private Date lastUpdateTime;
	private PullToRefreshScrollView mScrollView;
	
	private RelativeLayout rlHeaderPhoto;
	private ViewPager viewpagerPhoto;
	private TextView tvPhotoIndex;
	/**
	 * Zero-based page of the photo pager; the index label shows it plus one.
	 */
	private int curPhotoIndex = 0;
	private PhotoPagerAdapter photoPageAdapter;
	
	private TextView tvSalesTitle;
	private TextView tvItemPrice;
	private TextView tvItemOriginPrice;
	private TextView tvSalesTime;
	private TextView tvSalesContent;
	private TextView tvCommentTipTitle;

	private TextView tvHeaderFavoriteCount;
	private TextView tvHeaderSupportCount;
	private TextView tvHeaderViewCount;
	
	private ImageButton ibBottomFavorite;
	private ImageButton ibBottomSupport;
	private ImageButton ibBottomReport;
	private ImageButton ibBottomComment;
	private ImageButton ibBottomEvaluate;
	
	/**
	 * True only from onCreate until the first onResume, so onResume binds the service on the first
	 * resume only.
	 */
	private boolean isInitial = false;
	/**
	 * Null until onServiceConnected delivers the binder, and null again after a disconnect; every
	 * request method checks it before calling doConnServer.
	 */
	private HttpConnectionService mService;
	
	/**
	 * Non-null while a binding is held; setCurrentConnService uses it to avoid binding twice, and
	 * onDestroy unbinds it.
	 */
	private MConnService mConnService;
	/**
	 * Read from the launch extras; a missing extra reads as 0, and any value of 0 or less makes
	 * onResume finish the activity.
	 */
	private int itemId;
	/**
	 * Starts from the extras and is replaced by the shop data of each successful load; passed to
	 * the comment list as the author id.
	 */
	private int shopUserId;
	private int shopId;
	/**
	 * Item from the last successful load; while it is null, setData shows the network-error layout
	 * instead of the content.
	 */
	private WCItemItem mItemItem;
	
	/**
	 * Launch flag that makes getAllWidgets show the right nav button, which opens the shop's home
	 * page with shopId.
	 */
	private boolean showNaviRightShop = false;

	/**
	 * The only progress dialog; it is created and dismissed through showPd alone.
	 */
	private ProgressDialog pd;

	/**
	 * Receives the HttpConnectionService binder and stores the service; it does not send any
	 * request itself.
	 */
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder) service;
			mService = binder.getService();
			GLog.d(TAG, "on Service onServiceConnected " );
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			GLog.d(TAG, "on Service Disconnected " );
			// The binding stays registered and reconnects when the service restarts; onDestroy
			// still unbinds it.
			mService = null;
		}
	}
	
	/**
	 * Binds the service at most once per held connection: the early return stops onResume and the
	 * unbound-request branches from adding bindings. BIND_AUTO_CREATE creates the service if it is
	 * not running.
	 */
	private void setCurrentConnService(){
		if(mConnService != null){
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Requests item/viewApi for itemId, with the reply going to MCallBack. If mService is still
	 * null, it only starts the binding and sends nothing.
	 */
	private void loadDataFromNet(){
		Bundle bundle = new Bundle();
		bundle.putInt("itemId", itemId);
		if(mService != null){
			mService.doConnServer(
				"item/viewApi",
				HttpConnectionUtils.Verb.GET,
				bundle,
				new MCallBack()
			);
		}else{
			setCurrentConnService();
		}
	}
	
	/**
	 * Handles item/viewApi. State 0 parses and stores the item, 1001 means the item has no sale
	 * and closes the screen with a result, and any other reply shows a load error.
	 */
	class MCallBack extends HttpAcceptCallBack{

		@Override
		public void onAcceptData(String jsonStrResult) {
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
					ShopItemDetailActivity.this,
					jsonStrResult
				);
				// jsonObj is checked for null before state is read, so an unusable response falls
				// through to the error toast instead of throwing.
				if(jsonObj !=null && jsonObj.getInt("state") == 0){
					JSONObject jsonData = jsonObj.getJSONObject("data");
					
					mItemItem = WCItemItemParser.parseItem(jsonData);
					
					// The shop's user id and shop id from the response override the launch values;
					// they feed the comment screen and the shop button.
					shopUserId = mItemItem.getShop().getUserId();
					shopId = mItemItem.getShopId();
					
					lastUpdateTime = new Date();
					mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtil.getDateStr(lastUpdateTime)
					);
				}else if(jsonObj != null && jsonObj.getInt("state") == 1001){
					WCApplication.showToast("暂无促销");
					Intent data = new Intent();
					Bundle mybundle = new Bundle();
					mybundle.putBoolean("hasSales", false);
					data.putExtras(mybundle);
					ShopItemDetailActivity.this.setResult(RESULT_OK, data);
					finish();
				}else{
					WCApplication.showToast("加载错误");
				}
			} catch (JSONException e) {
				WCApplication.showToast("加载错误");
			} finally{
				mScrollView.onRefreshComplete();
				setData();
			}
		}
		
	}
	
	/**
	 * Chooses the direction from the current flag: not favorited (0 or less) sends doType 1 and
	 * favorited sends -1, both to item/favoriteApi. The progress dialog opens first and is closed
	 * again when the service is unbound.
	 */
	private void doFavoriteFromNet(){
		showPd(true,"请稍等");
		boolean toDoFavorite = false;
		if(mItemItem.getFavorited() <= 0){
			toDoFavorite = true;
			
		}
		GlobalUtils.onEvent(this, toDoFavorite?"ItemDoFav":"ItemCancelFav");
		Bundle bundle = new Bundle();
		bundle.putInt("itemId", itemId);
		bundle.putInt("doType", toDoFavorite ? 1 : -1);
		if(mService != null){
			mService.doConnServer(
				"item/favoriteApi",
				HttpConnectionUtils.Verb.POST,
				bundle,
				new MFavoriteCallBack()
			);
		}else{
			showPd(false,null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * On state 0, the data field is the new favorite count (0 when it is null). The local
	 * favorited flag is flipped instead of read from the response, and then the header counters
	 * are redrawn.
	 */
	class MFavoriteCallBack extends HttpAcceptCallBack{

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false,null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
					ShopItemDetailActivity.this,
					jsonStrResult
				);
				if(jsonObj !=null && jsonObj.getInt("state") == 0){
					int favoriteCountResult = 0;
					if(!jsonObj.isNull("data")){
						favoriteCountResult = jsonObj.getInt("data");
					}
					mItemItem.setFavoriteCount(favoriteCountResult);
					// The flip is relative to the state before the request: favorited 1 becomes 0
					// with the button deselected, and 0 becomes 1 with it selected.
					if(mItemItem.getFavorited() > 0){
						mItemItem.setFavorited(0);
						WCApplication.showToast("取消收藏");
						ibBottomFavorite.setSelected(false);
					}else{
						mItemItem.setFavorited(1);
						WCApplication.showToast("已收藏");
						ibBottomFavorite.setSelected(true);
					}
					resetHeaderCount();
				}else{
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			} finally{
				mScrollView.onRefreshComplete();
			}
			
		}
		
	}
	
	/**
	 * Same flow as doFavoriteFromNet on the same endpoint, with doType 2 to like and -2 to cancel.
	 */
	private void doSupportFromNet(){
		showPd(true,"请稍等");
		boolean toDoSupport = false;
		if(mItemItem.getSupported() <= 0){
			toDoSupport = true;
		}
		GlobalUtils.onEvent(this, toDoSupport?"ItemDoSupport":"ItemCancelSupport");
		Bundle bundle = new Bundle();
		bundle.putInt("itemId", itemId);
		bundle.putInt("doType", toDoSupport ? 2 : -2);//1.收藏 2.点赞 
		if(mService != null){
			mService.doConnServer(
				"item/favoriteApi",
				HttpConnectionUtils.Verb.POST,
				bundle,
				new MSupportCallBack()
			);
		}else{
			showPd(false,null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Mirror of MFavoriteCallBack for likes: data holds the new like count and the supported flag
	 * is toggled locally.
	 */
	class MSupportCallBack extends HttpAcceptCallBack{

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false,null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
					ShopItemDetailActivity.this,
					jsonStrResult
				);
				if(jsonObj !=null && jsonObj.getInt("state") == 0){
					int supportCountResult = 0;
					if(!jsonObj.isNull("data")){
						supportCountResult = jsonObj.getInt("data");
					}
					mItemItem.setSupportCount(supportCountResult);
					if(mItemItem.getSupported() > 0){
						mItemItem.setSupported(0);
						ibBottomSupport.setSelected(false);
						WCApplication.showToast("取消赞");
					}else{
						mItemItem.setSupported(1);
						ibBottomSupport.setSelected(true);
						WCApplication.showToast("已赞");
					}
					resetHeaderCount();
				}else{
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			} finally{
				mScrollView.onRefreshComplete();
			}
		}
		
	}
	
	/**
	 * Redraws every section from mItemItem; the error layout and the content are shown
	 * exclusively, decided only by whether an item has been loaded.
	 */
	private void setData(){
		if(mItemItem == null){
			netErrorRelativeLayout.setVisibility(View.VISIBLE);
			
			mScrollView.setVisibility(View.GONE);
			llMain.setVisibility(View.GONE);
			rlBottomBar.setVisibility(View.GONE);
		}else{
			netErrorRelativeLayout.setVisibility(View.GONE);
			
			mScrollView.setVisibility(View.VISIBLE);
			llMain.setVisibility(View.VISIBLE);
			rlBottomBar.setVisibility(View.VISIBLE);
		
			//相册
			if(mItemItem.getImages() != null && mItemItem.getImages().length > 0){
				rlHeaderPhoto.setVisibility(View.VISIBLE);
			}else{
				rlHeaderPhoto.setVisibility(View.GONE);
			}
			
			// A new adapter is set on every redraw, so the pager follows the current image array;
			// a null array gives zero pages.
			photoPageAdapter = new PhotoPagerAdapter(mItemItem.getImages());
			viewpagerPhoto.setAdapter(photoPageAdapter);
			resetTextViewForPhotoIndex();
			
			if(mItemItem.getTitle() != null && mItemItem.getTitle().length() > 0){
				tvSalesTitle.setVisibility(View.VISIBLE);
				tvSalesTitle.setText(mItemItem.getTitle());
			}else{
				tvSalesTitle.setVisibility(View.GONE);
			}
			
			// Prices are kept in fen, so a stored 1299 shows as "¥12.99".
			tvItemPrice.setText("¥"+GlobalUtils.getShownTextWithOrderItemPrice(mItemItem.getPrice()));
			
			// The struck-through original price shows only when sales is from 1 to 99 and an
			// original price is set. For example, sales 50 with origin price 1500 shows it, while
			// sales 0 or 100 hides it.
			if(mItemItem.getSales() > 0 && mItemItem.getSales() < 100 && mItemItem.getOriginPrice() > 0){
				tvItemOriginPrice.setVisibility(View.VISIBLE);
				tvItemOriginPrice.setText("¥"+GlobalUtils.getShownTextWithOrderItemPrice(mItemItem.getOriginPrice()));
			}else{
				tvItemOriginPrice.setVisibility(View.GONE);
			}
			
			if(mItemItem.getDesc() != null && mItemItem.getDesc().length() > 0){
				tvSalesContent.setVisibility(View.VISIBLE);
				tvSalesContent.setText(mItemItem.getDesc());
			}else{
				tvSalesContent.setVisibility(View.GONE);
			}
			
			resetHeaderCount();
			// With 12 comments the header reads 人气留言（12）.
			tvCommentTipTitle.setText("人气留言（"+mItemItem.getCommentCount()+"）");
			
			// The time text changes only when both start and end times exist, and it then shows
			// the add time formatted by getEvaluateDateStr; otherwise the layout's text stays.
			if(mItemItem.getStartTime() != null && mItemItem.getEndTime() != null){
				tvSalesTime.setText(DateUtil.getEvaluateDateStr(mItemItem.getAddTime()));
			}
			// Button selection follows the loaded flags so the bottom bar matches the server
			// state.
			ibBottomFavorite.setSelected(mItemItem.getFavorited() > 0);
			ibBottomSupport.setSelected(mItemItem.getSupported() > 0);
		}
	}
	
	/**
	 * Needs a non-null mItemItem; it is called after a load and after each favorite or like
	 * response.
	 */
	private void resetHeaderCount(){
		tvHeaderFavoriteCount.setText(mItemItem.getFavoriteCount()+"");
		tvHeaderSupportCount.setText(mItemItem.getSupportCount()+"");
		tvHeaderViewCount.setText(mItemItem.getViewCount()+"");
	}
	
	/**
	 * Label is the page plus one over the image count, so page index 2 of 5 images reads 3/5. It
	 * is hidden when there is no item or no image.
	 */
	private void resetTextViewForPhotoIndex(){
		if(mItemItem != null && mItemItem.getImages() != null && mItemItem.getImages().length > 0){
			tvPhotoIndex.setVisibility(View.VISIBLE);
			tvPhotoIndex.setText((curPhotoIndex+1)+"/"+mItemItem.getImages().length);
		}else{
			tvPhotoIndex.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Finds and wires every view. It must run after setContentView and before any code uses these
	 * fields, which is why onCreate calls it before forcing the first refresh.
	 */
	private void getAllWidgets(){
		ImageButton btnBack = ((ImageButton)findViewById(R.id.nav_title_imagebtn_back));
		btnBack.setOnClickListener(this);
		
		TextView tv_title = ((TextView)findViewById(R.id.nav_title_title_text));
		tv_title.setText("商品详情");
		
		if(showNaviRightShop){
			Button btnRight = ((Button)findViewById(R.id.nav_title_btn_right));
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText("店铺");
			btnRight.setOnClickListener(this);
		}
		
		netErrorRelativeLayout = (RelativeLayout)findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		// Tapping the error layout hides it, shows the scroll view again and forces a refresh to
		// retry the load.
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				netErrorRelativeLayout.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				mScrollView.forceRefreshing();
			}
		});	
		
		llMain = (LinearLayout)findViewById(R.id.shop_item_detail_linearlayout_main);
		llMain.setVisibility(View.GONE);
		
		rlBottomBar = (RelativeLayout)findViewById(R.id.shop_item_detail_relativelayout_bottom_bar);
		rlBottomBar.setVisibility(View.GONE);
		
		mScrollView = (PullToRefreshScrollView)findViewById(R.id.shop_item_detail_pulltorefresh_scrollview);
		mScrollView
			.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(
					com.handmark.pulltorefresh.library.PullToRefreshBase<ScrollView> refreshView
				) {
					loadDataFromNet();
				}
			});
		
		rlHeaderPhoto = (RelativeLayout)findViewById(R.id.shop_item_detail_photo_header);
		// Sets the header height to the screen width in pixels, making the photo area square.
		ViewGroup.LayoutParams lp = rlHeaderPhoto.getLayoutParams();
		lp.height = SystemUtil.getScreenWidthIntPx();
		rlHeaderPhoto.setLayoutParams(lp);
	
		viewpagerPhoto = (ViewPager)findViewById(R.id.shop_item_detail_viewpager_photo);
		viewpagerPhoto.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Stores the selected page so the index label and the viewer's start position stay
				// in step.
				curPhotoIndex = position;
				resetTextViewForPhotoIndex();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		
		tvPhotoIndex = (TextView)findViewById(R.id.shop_item_detail_tv_photo_index);
	
		
		tvSalesTitle = (TextView)findViewById(R.id.shop_item_detail_tv_title);
		tvItemPrice = (TextView)findViewById(R.id.shop_item_detail_tv_price);
		tvItemOriginPrice = (TextView)findViewById(R.id.shop_item_detail_tv_originprice);
		// setFlags replaces all paint flags, so anti-aliasing is turned back on in the next line
		// after the strike-through is set.
		tvItemOriginPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
		tvItemOriginPrice.getPaint().setAntiAlias(true);// 抗锯齿  
		tvSalesTime = (TextView)findViewById(R.id.shop_item_detail_tv_time);
		tvSalesContent = (TextView)findViewById(R.id.shop_item_detail_tv_content);
		tvCommentTipTitle = (TextView)findViewById(R.id.common_detail_comment_tip_view_textview_title);
		
		int themeColor = GlobalUtils.getThemeColorResourceId(2);
		tvCommentTipTitle.setTextColor(themeColor);
		LinearLayout llCommentTipTitle = (LinearLayout)findViewById(R.id.common_detail_comment_tip_view_linearlayout);
		llCommentTipTitle.setOnClickListener(this);
		
		tvHeaderFavoriteCount = (TextView)findViewById(R.id.shop_detail_count_tv_favoritecount);
		tvHeaderSupportCount = (TextView)findViewById(R.id.shop_detail_count_tv_supportcount);
		tvHeaderViewCount = (TextView)findViewById(R.id.shop_detail_count_tv_viewcount);
		
		ibBottomFavorite = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_favorite);
		ibBottomSupport = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_support);
		// In onClick, the _tel view opens the shop's contact list and the _share view shares the
		// item.
		ibBottomReport = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_tel);
		ibBottomComment = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_comment);
		ibBottomEvaluate = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_share);
		ibBottomFavorite.setOnClickListener(this);
		ibBottomSupport.setOnClickListener(this);
		ibBottomReport.setOnClickListener(this);
		ibBottomComment.setOnClickListener(this);
		ibBottomEvaluate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Drops clicks that FastClickUtil reports as too close together, so a double tap cannot
		// send two toggle requests.
		if(FastClickUtil.isFastDoubleClick()){
			return;
		}
		switch(v.getId()){
		case R.id.nav_title_btn_right:
			GlobalUtils.onEvent(ShopItemDetailActivity.this, "ItemToShop");
			Intent intentShop = new Intent(ShopItemDetailActivity.this,ShopHomePageActivity.class);
			intentShop.putExtra("shopId", shopId);
			startActivity(intentShop);
			break;
		case R.id.nav_title_imagebtn_back:
			ShopItemDetailActivity.this.finish();
			break;
		case R.id.shop_detail_bottom_ib_favorite:
			// Favoriting needs a logged-in user; otherwise a login prompt opens and nothing is
			// sent.
			if(!WCUser.user().isLogon()){
				GlobalUtils.alertLogin(ShopItemDetailActivity.this);
				return;
			}
			// mItemItem is non-null here because the bottom bar stays hidden until setData has an
			// item. Only cancelling asks for confirmation; adding is sent at once.
			if(mItemItem.getFavorited() > 0){
				new AlertDialog.Builder(this)
				.setTitle("确定要取消关注该商品吗？")
				.setPositiveButton(
					"确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							doFavoriteFromNet();
						}
					})
				.setNegativeButton("取消", null)
				.show();
			}else{
				doFavoriteFromNet();
			}
			break;
		case R.id.shop_detail_bottom_ib_support:
			if(!WCUser.user().isLogon()){
				GlobalUtils.alertLogin(ShopItemDetailActivity.this);
				return;
			}
			if(mItemItem.getSupported() > 0){
				new AlertDialog.Builder(this)
				.setTitle("确定要取消赞吗？")
				.setPositiveButton(
					"确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							doSupportFromNet();
						}
					})
				.setNegativeButton("取消", null)
				.show();
			}else{
				doSupportFromNet();
			}
			break;
		case R.id.shop_detail_bottom_ib_tel:
			// Contacts are one comma-separated string: 123,456 gives two dialog rows, and choosing
			// the second opens the dialer with tel:456. ACTION_DIAL only fills in the number.
			// Without contacts, nothing is shown.
			if(mItemItem != null && mItemItem.getShop() != null && mItemItem.getShop().getContacts() != null && mItemItem.getShop().getContacts().length() > 0){
				final String[] contactsArray = mItemItem.getShop().getContacts().split(",");
				AlertDialog dialogContacts = new AlertDialog.Builder(this)
				.setTitle("电话预约、咨询")
				.setItems(contactsArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which >= 0 && which < contactsArray.length){
							Intent intent=new Intent();
							intent.setAction(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:"+contactsArray[which]));
							startActivity(intent);
						}
					}
				}).create();
				dialogContacts.show();
			}
			break;
		case R.id.shop_detail_bottom_ib_comment:
		// The bottom comment button and the comment header both open the comment list for this
		// item, with the shop's user id as the author.
		case R.id.common_detail_comment_tip_view_linearlayout:
			Intent intentMainToComment = new Intent(ShopItemDetailActivity.this,WCCommentListActivity.class);
			intentMainToComment.putExtra("moduleId", 2);
			intentMainToComment.putExtra("objectId", mItemItem.getIdd());
			intentMainToComment.putExtra("authorUserId", shopUserId);
			startActivity(intentMainToComment);
			break;
		case R.id.shop_detail_bottom_ib_share:
			GlobalUtils.shareToThirdParty(ShopItemDetailActivity.this,mItemItem.getShare());
			break;
		default:break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FEATURE_CUSTOM_TITLE must be requested before setContentView, and its title layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_item_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		// Without extras every value keeps its default, and itemId 0 then makes onResume finish.
		Bundle mybundle = this.getIntent().getExtras();
        if(mybundle != null){
        	fromNotificationClicked = mybundle.getBoolean("fromNotificationClicked",false);
        	showNaviRightShop = mybundle.getBoolean("showNaviRightShop", false);
        	shopUserId = mybundle.getInt("shopUserId");
        	shopId = mybundle.getInt("shopId");
        	itemId = mybundle.getInt("itemId");
        }
		
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)	//设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.default_pic600400_3dot2)		//设置图片加载/解码过程中错误时候显示的图片
			.delayBeforeLoading(0)
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)					//设置图片的解码类型（降低内存开销）
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(100))				//渐入渐出类
			.build();
		
		optionsEvaluate = new DisplayImageOptions.Builder()
			.delayBeforeLoading(0)
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型（降低内存开销）
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(17)))			//圆角
			.build();
		
		getAllWidgets();
		
		// Set before the refresh so the following onResume binds the service.
		isInitial = true;
		// Starts the first load; if the binder has not arrived yet, loadDataFromNet only starts
		// the binding.
		mScrollView.forceRefreshing();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        GlobalUtils.onResumeAndPageStart(ShopItemDetailActivity.this, "商品详情");
        // A missing or non-positive item id closes the screen on resume.
        if(itemId <= 0){
        	finish();
        }else if(isInitial){
        	setCurrentConnService();
        }
        // Cleared after the first resume, so later resumes skip the binding step.
        isInitial = false;
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(ShopItemDetailActivity.this, "商品详情");
	}	
	
	@Override
	protected void onDestroy() {
		GLog.d(TAG,"onDestroy()"  );
		// Unbinds only a connection that is still held; it is null before binding.
		if(mConnService != null){
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
    public void onBackPressed() {
		// Goes through finish so a notification launch still opens MainTabActivity on back.
		this.finish();
	}
	
	@Override
	public void startActivity(Intent intent) {
	 	super.startActivity(intent);
	}
	
	@Override
	public void finish() {
		// CLEAR_TOP brings an existing MainTabActivity forward and removes the activities above it
		// in its task before this one closes.
		if(fromNotificationClicked){
			GLog.d(TAG,"从点击通知而来！");
			Intent intent=new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the image viewer moves the pager; the returned page is 0 when the
        // extra is absent.
        if (resultCode == Activity.RESULT_OK) {
        	switch (requestCode) {
			case Request_Code_Shop_Album_ImagePager:
				if(data != null){
					curPhotoIndex = data.getIntExtra("curPageIndex", 0);
					viewpagerPhoto.setCurrentItem(curPhotoIndex,true);
					resetTextViewForPhotoIndex();
				}
				break;
			default:break;
        	}
        }
    }
	
	/**
	 * Pages are built from the image URL array given at construction. Each page object is its own
	 * view, so isViewFromObject compares identity and destroyItem removes that view.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		 PhotoPagerAdapter(String[] images) {
			 this.images = images;
			 inflater = getLayoutInflater();
		 }

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return images==null?0:images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// Inflated without attaching so it can be added at index 0 below; the image loader
			// fills the ImageView asynchronously.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			
			imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(FastClickUtil.isFastDoubleClick()){
						return;
					}
					
					Intent intent = new Intent(ShopItemDetailActivity.this, ImagePagerActivity.class);
					// The viewer gets the whole image array and the tapped position, and its
					// result brings the final page back through onActivityResult.
					intent.putExtra("com.lanlaren.wisecity.Images",mItemItem.getImages());
					intent.putExtra("com.lanlaren.wisecity.Image_Position", position);
					intent.putExtra("com.lanlaren.wisecity.Show_Bottom", true);
					startActivityForResult(intent, Request_Code_Shop_Album_ImagePager);
				}
			});
			
			// The spinner is visible only while loading: starting shows it, and completion or
			// failure hides it.
			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * Always dismisses the current dialog first, so at most one exists, and showPd(false, null)
	 * just closes it. New dialogs are not cancelable, so they stay until a response callback or
	 * the unbound-service branch calls showPd(false, null).
	 */
	private void showPd(boolean isShow,String str){
		if(pd != null){
			pd.dismiss();
			pd = null;
		}
		if(isShow){
			pd = DialogUtils.getProgressDialogWithMessage(this,str);
		    pd.setCancelable(false);
		    pd.show();
		}
	}
}

/*
 * Shows the details of one shop, which arrives as a serialized WCShopItem under the extra
 * "shopItem", and lets the user favorite, like, call, share or open related screens. onCreate
 * builds the image options, looks up and sizes the widgets in getAllWidgets, then fills every
 * section through resetData and its resetDataShop* helpers. The first onResume binds
 * HttpConnectionService, and onDestroy unbinds it. Favorite and like toggles post to
 * "shop/favoriteApi" through the bound service, and their callbacks write the server's new count
 * and the flipped flag back into shopItem before redrawing the header counts. onActivityResult
 * keeps the photo pager and sales section in step with the screens opened for a result.
 */
package com.lanlaren.wisecity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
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
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.BaseActivity;
import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.activity.base.WCMapShowActivity;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.StringUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopBaseinfoActivity extends BaseActivity implements View.OnClickListener {

	public final String TAG = "ShopBaseinfoActivity";
	
	/**
	 * Set true by onCreate and cleared by the first onResume, so the service is bound once per
	 * instance rather than on every resume.
	 */
	private boolean isInitial = false;

	/**
	 * Stays null when the intent has no "shopItem" extra; resetData then only hides the title user
	 * bar.
	 */
	private WCShopItem shopItem;
	/**
	 * User id of the home page that opened this screen, or 0 when the extra is absent. onClick
	 * compares it with the owner's id to go back instead of opening that home page again.
	 */
	private int fromUserHomePage_UserId;
	
	private ViewPager viewpagerPhoto;
	/**
	 * Replaced with a new adapter each time resetDataShopHeader runs, so the pager always shows
	 * shopItem's current image list.
	 */
	private PhotoPagerAdapter photoPageAdapter;
	
	// 顶部-店铺信息
	// header
	private ImageView ivHeaderShopAvatar;
	private TextView tvHeaderShopName;
	/**
	 * Shows "验" and is selected when the shop has a valid license; otherwise it shows "未" and is
	 * unselected.
	 */
	Button btnShopLicenseStatus;
	private TextView tvHeaderShopVip;
	private TextView tvHeaderShopProfile;
	
	// header - count(favorite, support, view)
	private TextView tvHeaderFavoriteCount;
	private TextView tvHeaderSupportCount;
	private TextView tvHeaderViewCount;
	
	// Notice
	private TextView tvNoticeContent;
	
	// 折扣销售
	private LinearLayout llSalesDetail;
	private TextView tvSalesTitle;
	private TextView tvSalesTime;
	private ImageView ivSalesPic;
	// basic information
	private TextView tvBaseinfoBusinesshour;
	private TextView tvBaseinfoContacts;
	private TextView tvBaseinfoDesc;
	private TextView tvBaseinfoAddress;
	private ImageView ivBaseinfoAddressPic;
	
	/****** 标题栏 ***********/
	private LinearLayout llTitleUser;
	private ImageView ivTitleAvatar;
	private TextView tvTitleName;
	
	/***********评论、评价提示栏 ****/
	private TextView tvEvaluateTipTitle;
	private TextView tvCommentTipTitle;
    
    // bottom
	private ImageButton ibBottomFavorite;
	private ImageButton ibBottomSupport;
	private ImageButton ibBottomReport;
	private ImageButton ibBottomComment;
	private ImageButton ibBottomEvaluate;
	
	/**
	 * onActivityResult dispatches on these codes: 1000 comes back from the photo pager opened by a
	 * pager page, 1004 from the sales detail screen.
	 */
	private static final int Request_Code_Shop_Album_ImagePager = 1000;
	private static final int Request_Code_Shop_Sales_View = 1004;
	
	// 进度对话框
	private ProgressDialog pd;
	
	/**
	 * Any open dialog is dismissed first, so at most one progress dialog exists. Passing false
	 * only hides it. The dialog cannot be cancelled, so it stays up until a callback or the
	 * no-service branch hides it.
	 */
	private void showPd(boolean isShow, String message)
	{
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, message);
			pd.setCancelable(false);
			pd.show();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // The page label passed here is the same one onPause passes to onPauseAndPageEnd.
        GlobalUtils.onResumeAndPageStart(this, "店铺详情");
        
        if (isInitial) {
        	setCurrentConnService();
		}
        // Binding happens only on the first resume after onCreate, which sets isInitial; later
        // resumes reuse the existing binding, and doFavoriteFromNet and doSupportFromNet bind
        // again when mService is still null and no binding is held.
        isInitial = false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    	GlobalUtils.onPauseAndPageEnd(this, "店铺详情");
    }
	
    /*********响应网络请求的受体*********/ 
    class  MFavoriteCallBack extends HttpAcceptCallBack
    {

		/**
		 * A state of 0 means success, and "data" carries the shop's new favorite count (0 when it
		 * is null). Because the request toggled the flag, the local flag is flipped from its
		 * pre-request value. Example: favorited 1, response data 4 gives favorited 0, an
		 * unselected button, the "取消收藏" toast, and a header count of 4.
		 */
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			
			int favoriteCountResult = 0;
			try {
				// A null result is handled like a non-zero state, with the retry toast and
				// shopItem left unchanged.
				JSONObject jsonObj = JSONUtils.isValidate(ShopBaseinfoActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) { // 有结果
					if (!jsonObj.isNull("data"))
						favoriteCountResult = jsonObj.getInt("data");
					
					shopItem.setFavoriteCount(favoriteCountResult);
					// This reads the flag as it was before the request. doFavoriteFromNet sent -1
					// in that case, so clearing it here mirrors what was asked for.
					if (shopItem.getFavorited() > 0) {
						shopItem.setFavorited(0);
						
						WCApplication.showToast(ShopBaseinfoActivity.this, "取消收藏");
						ibBottomFavorite.setSelected(false);
					}
					else {
						shopItem.setFavorited(1);
						
						WCApplication.showToast(ShopBaseinfoActivity.this, "已收藏");
						ibBottomFavorite.setSelected(true);
					}
					
					resetHeaderCount();
					
				}else {
					WCApplication.showToast(ShopBaseinfoActivity.this, "请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast(ShopBaseinfoActivity.this, "请重试");
			}
			
		}
    	
    }
    
    /**
     * Fills the title bar with the owner's name and a rounded avatar. With no owner it shows "?"
     * and passes an empty URI instead of an avatar URL.
     */
    private void resetDataShopBossInNavi() {
    	if (null == shopItem.getUser()) {
    		tvTitleName.setText("?");
    		imageLoader.displayImage("", ivTitleAvatar, optionsShopUserAvatar, null);
		} else {
			tvTitleName.setText(shopItem.getUser().getUsername());
			imageLoader.displayImage(shopItem.getUser().getAvatar(), ivTitleAvatar, optionsShopUserAvatar, null);
		}
	}
    
    class  MSupportCallBack extends HttpAcceptCallBack
    {

		/**
		 * Same flow as the favorite callback, applied to the support count and the supported flag
		 * with the "取消赞" and "已赞" toasts.
		 */
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			
			int supportCountResult = 0;
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopBaseinfoActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) { // 有结果
					if (!jsonObj.isNull("data"))
						supportCountResult = jsonObj.getInt("data");
					
					shopItem.setSupportCount(supportCountResult);
					if (shopItem.getSupported() > 0) {
						shopItem.setSupported(0);
						ibBottomSupport.setSelected(false);
						
						WCApplication.showToast(ShopBaseinfoActivity.this, "取消赞");
					}
					else {
						shopItem.setSupported(1);
						ibBottomSupport.setSelected(true);
						
						WCApplication.showToast(ShopBaseinfoActivity.this, "已赞");
					}
					
					resetHeaderCount();
					
				}else {
					WCApplication.showToast(ShopBaseinfoActivity.this, "请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast(ShopBaseinfoActivity.this, "请重试");
			}
		}
    	
    }
    
    /**
     * The direction comes from the current flag. Not yet favorited sends doType 1 and logs
     * "ShopDoFav"; already favorited sends -1 and logs "ShopCancelFav". The progress dialog is
     * shown before the service check, so the no-service branch has to hide it again.
     */
    private void doFavoriteFromNet() {
		showPd(true, "请稍等");
		boolean toDoFavorite = shopItem.getFavorited() > 0 ? false : true;
		GlobalUtils.onEvent(this, toDoFavorite ? "ShopDoFav" : "ShopCancelFav");
		Bundle params = new Bundle();
		params.putInt("shopId", shopItem.getIdd());
		params.putInt("doType", toDoFavorite ? 1 : -1);
		// mService is filled asynchronously by onServiceConnected after bindService, so it can
		// still be null right after the first resume.
		if (null != mService)
			mService.doConnServer("shop/favoriteApi", HttpConnectionUtils.Verb.POST, params, new MFavoriteCallBack());
		else {
			showPd(false, null);
			WCApplication.showToast(ShopBaseinfoActivity.this, "请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Uses the same endpoint and shopId as doFavoriteFromNet; only doType (2 or -2 here), the
	 * analytics event and the callback differ.
	 */
	private void doSupportFromNet() {
		showPd(true, "请稍等");
		boolean toDoSupport = shopItem.getSupported() > 0 ? false : true;
		GlobalUtils.onEvent(this, toDoSupport ? "ShopDoSupport" : "ShopCancelSupport");
		Bundle params = new Bundle();
		params.putInt("shopId", shopItem.getIdd());
		params.putInt("doType", toDoSupport ? 2 : -2);
		if (null != mService)
			mService.doConnServer("shop/favoriteApi", HttpConnectionUtils.Verb.POST, params, new MSupportCallBack());
		else {
			showPd(false, null);
			WCApplication.showToast(ShopBaseinfoActivity.this, "请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * With a shop, each section is refreshed in turn from the same shopItem. With null, the title
	 * user bar is hidden and the other views keep their layout defaults.
	 */
	private void resetData()
	{
		if (null == shopItem)
			llTitleUser.setVisibility(View.GONE);
		else {
			llTitleUser.setVisibility(View.VISIBLE);
			
			resetDataShopBossInNavi();
			
			resetDataShopHeader();

			resetDataShopNotice();
			
			resetDataShopSales();

			resetDataShopBaseinfo();
			
			// Counts are embedded in the tip titles; for example, an evaluate count of 12 gives
			// "客户评价（12）".
			tvEvaluateTipTitle.setText("客户评价（" + shopItem.getEvaluateCount() + "）");
			tvCommentTipTitle.setText("人气留言（" + shopItem.getCommentCount() + "）");
			
			// Any positive flag counts as on, matching the checks in onClick and both callbacks.
			ibBottomFavorite.setSelected(shopItem.getFavorited() > 0 ? true : false);
			ibBottomSupport.setSelected(shopItem.getSupported() > 0 ? true : false);
		}
	}
	
	/**
	 * With no sales, the placeholder "暂无促销活动" is shown and the click listener is removed, so the
	 * section no longer opens the detail screen. With sales, the listener is restored, the title
	 * is hidden if empty, and the date range and first image are shown.
	 */
	private void resetDataShopSales() {
		if (shopItem != null) {
			if (null == shopItem.getSales()) {
				llSalesDetail.setOnClickListener(null);
				tvSalesTitle.setVisibility(View.VISIBLE);
				tvSalesTitle.setText("暂无促销活动");
				tvSalesTime.setVisibility(View.GONE);
				ivSalesPic.setVisibility(View.GONE);
			} else {
				llSalesDetail.setOnClickListener(this);
				tvSalesTime.setVisibility(View.VISIBLE);
				
				if (shopItem.getSales().getTitle() != null && shopItem.getSales().getTitle().toString().length() > 0) {
					tvSalesTitle.setVisibility(View.VISIBLE);
					tvSalesTitle.setText(shopItem.getSales().getTitle());
				} else {
					tvSalesTitle.setVisibility(View.GONE);
				}
				// Builds the period text as the start date, " 至 ", then the end date, each
				// formatted by DateUtil.getSalesDateStr.
				tvSalesTime.setText(DateUtil.getSalesDateStr(shopItem.getSales().getStartTime())
						+ " 至 "
						+ DateUtil.getSalesDateStr(shopItem.getSales().getEndTime()));
				// Only the first sales image is shown, and the picture is hidden when the array is
				// null or empty.
				if (shopItem.getSales().getImages() != null && shopItem.getSales().getImages().length > 0) {
					ivSalesPic.setVisibility(View.VISIBLE);
					imageLoader.displayImage(shopItem.getSales().getImages()[0], ivSalesPic, optionsSalesPic, null);
				} else {
					ivSalesPic.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Each text falls back to "暂无" through noNullDefault. A latitude within 0.001 of zero is
	 * treated as no location: latitude 0.0 hides the map picture, while 30.5 shows a static map
	 * for the coordinates.
	 */
	private void resetDataShopBaseinfo() {
		if (shopItem != null) {
			tvBaseinfoBusinesshour.setText(StringUtils.noNullDefault(shopItem.getBusinessHours(), "暂无"));
			tvBaseinfoContacts.setText(StringUtils.noNullDefault(shopItem.getContacts(), "暂无"));
			tvBaseinfoDesc.setText(StringUtils.noNullDefault(shopItem.getDesc(), "暂无"));
			tvBaseinfoAddress.setText(StringUtils.noNullDefault(shopItem.getAddress(), "暂无"));
			if (Math.abs(shopItem.getLatitude()) > 0.001) {
				ivBaseinfoAddressPic.setVisibility(View.VISIBLE);
				String imageUrl = GlobalUtils.generateStaicMapUrl(shopItem.getLatitude(), shopItem.getLongitude());
				// Loaded with the sales image options, so the map gets the same placeholder,
				// fade-in and exact scaling.
				imageLoader.displayImage(imageUrl, ivBaseinfoAddressPic, optionsSalesPic, null);
			} else {
				ivBaseinfoAddressPic.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the photo pager, logo, name, license badge, VIP label and profile text, then the
	 * counts. The VIP label shows only when getVip() is 1 or more, and an empty brief shows
	 * "暂无签名".
	 */
	private void resetDataShopHeader() {
		photoPageAdapter = new PhotoPagerAdapter(shopItem.getImages());
		viewpagerPhoto.setAdapter(photoPageAdapter);
	
		imageLoader.displayImage(shopItem.getLogo(), ivHeaderShopAvatar, optionsShopLogo, null);
		tvHeaderShopName.setText(shopItem.getName());
		if (shopItem.getValidLicense() > 0) {
			btnShopLicenseStatus.setText("验");
			btnShopLicenseStatus.setSelected(true);
		} else {
			btnShopLicenseStatus.setText("未");
			btnShopLicenseStatus.setSelected(false);
		}
	
		if (shopItem.getVip() < 1) {
			tvHeaderShopVip.setVisibility(View.GONE);
		} else {
			tvHeaderShopVip.setVisibility(View.VISIBLE);
		}
		
		tvHeaderShopProfile.setText(shopItem.getBrief().length() > 0 ? shopItem.getBrief() : "暂无签名");
	
		resetHeaderCount();
	}

	/**
	 * Concatenating with "" turns the int counts into text. This runs after both network callbacks
	 * as well as from the header reset.
	 */
	private void resetHeaderCount() {
		tvHeaderFavoriteCount.setText("" + shopItem.getFavoriteCount());
		tvHeaderSupportCount.setText("" + shopItem.getSupportCount());
		tvHeaderViewCount.setText("" + shopItem.getViewCount());
	}
	
	private void resetDataShopNotice() {
	    // Null or empty notice text, or a null shop, shows "暂无公告".
	    tvNoticeContent.setText((shopItem == null || shopItem.getNotice() == null || shopItem.getNotice().length() == 0) ? "暂无公告" : shopItem.getNotice());
	}

	/******************************************/
	// set current connService
	private MConnService mConnService;
	/**
	 * Handle to the bound service; network actions use it only when it is non-null.
	 */
	private HttpConnectionService mService;
	/**
	 * Casts the binder to HttpConnectionService.MBinder, which works only because the service
	 * hands back that local binder type.
	 */
	public class MConnService implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets the next setCurrentConnService call bind again.
			mConnService = null;
		}
		
	}
	
	/**
	 * The mConnService check keeps this to one binding at a time. BIND_AUTO_CREATE creates the
	 * service if it is not running.
	 */
	private void setCurrentConnService()
	{
		if (mConnService != null)
			return;
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}


	/**
	 * These three option sets are built in onCreate before any image is displayed and stay null
	 * until then.
	 */
	DisplayImageOptions optionsSalesPic;
	DisplayImageOptions optionsShopLogo;
	DisplayImageOptions optionsShopUserAvatar;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	// 点击监听器
	@Override
	public void onClick(View v) {
		// Every click goes through this dispatcher. A tap that FastClickUtil reports as a fast
		// double click is dropped before any branch runs.
		if (FastClickUtil.isFastDoubleClick()) {
            return;
        }
		switch (v.getId()) {
		// The title button and the title user bar share this branch. Nothing happens when the shop
		// has no owner or the owner id is not positive.
		case R.id.nav_title_btn_behind_titletext:
		case R.id.nav_title_user_ll:
			if (shopItem == null || shopItem.getUser() == null || shopItem.getUser().getIdd() <= 0) {
				// 店铺未配置用户信息
			} else {
				// 点击店主用户信息，返回还原
				if (fromUserHomePage_UserId == shopItem.getUser().getIdd()) {
					// Finishing returns to the owner's home page that opened this shop, instead of
					// stacking a second copy of it.
					finish();
				} else {
					// 进入用户主页
					Intent intent = new Intent();
					intent.setClass(ShopBaseinfoActivity.this,
							MyHomePageActivity.class);
					intent.putExtra("userId", shopItem.getUser().getIdd());
					intent.putExtra("username", shopItem.getUser().getUsername());
					// fromType 1 tells MyHomePageActivity it was opened from a shop, with
					// fromObjectId carrying the shop id.
					intent.putExtra("fromType", 1);// 1： 来自店铺
					intent.putExtra("fromObjectId", shopItem.getIdd());// 当fromType时，此字段有效
					startActivity(intent);
				}
			}
			break;
		case R.id.nav_title_imagebtn_back: // 返回
			finish();
			break;
		case R.id.shop_baseinfo_iv_shop_avatar: { // shop avatar
			// Opens the image viewer with just the logo, at position 0 and with its bottom bar
			// hidden. Nothing happens when the logo is empty.
			if (shopItem != null && shopItem.getLogo() != null && shopItem.getLogo().length() > 0) {
				GlobalUtils.onEvent(ShopBaseinfoActivity.this, "ShopAvatar");
				Intent intent = new Intent(this, ImagePagerActivity.class);
				String[] arrImage = new String[1];
				arrImage[0] = shopItem.getLogo();
				intent.putExtra("com.lanlaren.wisecity.Images", arrImage);
				intent.putExtra("com.lanlaren.wisecity.Image_Position", 0);
				intent.putExtra("com.lanlaren.wisecity.Show_Bottom", false);
				startActivity(intent);
			}
			break;
		}
		case R.id.shop_detail_module_baseinfo_iv_address_pic: {
			// The map picture is visible only when resetDataShopBaseinfo found a non-zero
			// latitude, and these coordinates are passed on to WCMapShowActivity.
			GlobalUtils.onEvent(ShopBaseinfoActivity.this, "ShopClickMap");
			Intent intent = new Intent();
			intent.setClass(this, WCMapShowActivity.class);
			intent.putExtra("currentThemeColor", this.getResources().getColor(R.color.theme_map_color));
			intent.putExtra("pinName", "地点");
			intent.putExtra("latitude", shopItem.getLatitude());
			intent.putExtra("longitude", shopItem.getLongitude());
			startActivity(intent);
			break;
		}
		case R.id.shop_detail_bottom_ib_favorite: // favorite
			// Users who are not logged in get the login prompt, and no request is sent.
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(this);
				return;
			}
			// Cancelling a favorite asks for confirmation first; adding one sends the request
			// straight away.
			if (shopItem.getFavorited() > 0) {
				new AlertDialog.Builder(ShopBaseinfoActivity.this)
				.setTitle("确定要取消关注该店面吗？")   
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int whichButton) {  
						doFavoriteFromNet();  
					}   
				})   
				.setNegativeButton("取消", null)   
				.show();   
			} else {
				doFavoriteFromNet();
			}
			break;
		case R.id.shop_detail_bottom_ib_support: // support
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(this);
				return;
			}
			// Same confirm-before-cancel rule as favorite, applied to the like flag.
			if (shopItem.getSupported() > 0) {
				new AlertDialog.Builder(ShopBaseinfoActivity.this)
				.setTitle("确定要取消赞吗？")   
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int whichButton) {  
						doSupportFromNet();
					}   
				})   
				.setNegativeButton("取消", null)   
				.show();   
			} else {
				doSupportFromNet();
			}
			break;
		case R.id.shop_detail_bottom_ib_tel: // tel
			// Contacts hold comma-separated numbers, and each becomes one dialog item; two numbers
			// joined by a comma give two items. With no contacts, the tap does nothing.
			if (shopItem != null && shopItem.getContacts() != null && shopItem.getContacts().length() > 0) {
				final String[] contactsArray = shopItem.getContacts().split(",");
				new AlertDialog.Builder(this).setTitle("电话预约、咨询")//设置对话框标题  
		        .setItems(contactsArray, new DialogInterface.OnClickListener() {  
		                public void onClick(DialogInterface dialog, int which) {  
		                	if (which >= 0 && which < contactsArray.length) {
		                		Intent intent = new Intent();
		                		// ACTION_DIAL opens the dialer with the number filled in and
		                		// leaves placing the call to the user.
		                		intent.setAction(Intent.ACTION_DIAL);
		                		intent.setData(Uri.parse("tel:"+contactsArray[which]));
		                		ShopBaseinfoActivity.this.startActivity(intent);
							}
		                }  
		            }).show();// 在按键响应事件中显示此对话框
			}
			break;
		// With no break, the comment button falls through to the comment tip bar case, and both
		// open the comment list.
		case R.id.shop_detail_bottom_ib_comment: // comment
			
		case R.id.common_detail_comment_tip_view_linearlayout: {
			Intent intent = new Intent(this, WCCommentListActivity.class);
			// Passes module id 1, the shop id as the object, and the owner's user id as the
			// author.
			intent.putExtra("moduleId", 1);
			intent.putExtra("objectId", shopItem.getIdd());
			intent.putExtra("authorUserId", shopItem.getUserId());
			startActivity(intent);
			break;
		}
		case R.id.shop_detail_bottom_ib_share: // share
			GlobalUtils.shareToThirdParty(this, shopItem.getShare());
			
			break;
		case R.id.shop_detail_module_sales_ll: {
			GlobalUtils.onEvent(ShopBaseinfoActivity.this, "ShopSales");
			Intent activity = new Intent(this, ShopSalesDetailActivity.class);
			activity.putExtra("shopId", shopItem.getIdd());
			// Opened for a result so that onActivityResult can clear the sales section if the
			// detail screen reports none left.
			startActivityForResult(activity, Request_Code_Shop_Sales_View);
			break;
		}
		case R.id.common_detail_evaluate_tip_view_linearlayout: {
			// Opens all evaluations for this shop, with itemId 0.
			if (shopItem != null) {
				GlobalUtils.onEvent(ShopBaseinfoActivity.this, "ShopAllEvaluate");
				Intent intent = new Intent(this, WCEvaluateAllActivity.class);
				intent.putExtra("shopId", shopItem.getIdd());
				intent.putExtra("itemId", 0);
				startActivity(intent);
			}
			break;
		}
		default:
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView, with
		// setFeatureInt applied after it; this order must be kept.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// 设置当前界面
		setContentView(R.layout.activity_shop_baseinfo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		//取得Intent中的参数  
	    Intent intent = getIntent();  
	  
	    // Both extras are optional: shopItem stays null and fromUserHomePage_UserId stays 0 when
	    // missing.
	    if (null != intent) {
	    	Bundle bundle = intent.getExtras();  
		    if (null != bundle) {
		    	// 有待显示的数据：店铺信息
		    	if (bundle.containsKey("shopItem"))
		    		shopItem = (WCShopItem)bundle.getSerializable("shopItem");
		    	// 获取数据来源：用户信息页
			    if (bundle.containsKey("fromUserHomePage_UserId"))
		    		fromUserHomePage_UserId = bundle.getInt("fromUserHomePage_UserId");
		    }
	    }
		
		// Used for the pager photos, the sales picture and the static map. Empty or failed URIs
		// show the default picture, and loaded images fade in over 300 ms.
		optionsSalesPic = new DisplayImageOptions.Builder()
        	.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)
        	.showImageOnFail(R.drawable.default_pic600400_3dot2)
        	.resetViewBeforeLoading(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();
		
		// The logo options have no placeholder, so an empty or failed logo leaves the view reset.
		optionsShopLogo = new DisplayImageOptions.Builder()
	    	.resetViewBeforeLoading(true)
	        .cacheOnDisc(true)
	        .imageScaleType(ImageScaleType.EXACTLY)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .considerExifParams(true)
	        .build();
		
		// Avatars are drawn with corners rounded to 18 dp, converted to pixels.
		optionsShopUserAvatar = new DisplayImageOptions.Builder()
        .delayBeforeLoading(0)
        .resetViewBeforeLoading(true)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true)
        .displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(18.0F)))
        .build();
		
		// Widgets must exist before resetData writes into them. isInitial is set here so the
		// coming onResume binds the network service.
		getAllWidgets();
		
		isInitial = true;
		resetData();
	}

	/**
	 * Looks up and sizes the views, hides the title and management controls that this read-only
	 * screen does not use, and sets this activity as the click listener.
	 */
	private void getAllWidgets() {

		RelativeLayout rlHeader = (RelativeLayout)findViewById(R.id.shop_baseinfo_relativelayout_header);
		ViewGroup.LayoutParams lpHeader = rlHeader.getLayoutParams();
		// The header height is 11/16 of the screen width with integer division; for example, a
		// width of 1080 gives 11880/16 = 742.
		lpHeader.height = SystemUtil.getScreenWidthIntPx()*11/16;
		rlHeader.setLayoutParams(lpHeader);
		
		ivSalesPic = (ImageView)findViewById(R.id.shop_detail_module_sales_iv_pic);
		ViewGroup.LayoutParams lp = ivSalesPic.getLayoutParams();
		// The sales picture is square, its width minus 40 dp. For example, a width of 1080 with
		// dip2px(40) of 120 gives 960.
		lp.height = (SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(40.0F))*1;
		ivSalesPic.setLayoutParams(lp);
		
		ivBaseinfoAddressPic = (ImageView)findViewById(R.id.shop_detail_module_baseinfo_iv_address_pic);
		ivBaseinfoAddressPic.setOnClickListener(this);
		ViewGroup.LayoutParams lpAddress = ivBaseinfoAddressPic.getLayoutParams();
		// The map picture is three quarters of the same inner width; 960 in that example becomes
		// 720.
		lpAddress.height = (int)((SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(40.0F))*0.75);
		ivBaseinfoAddressPic.setLayoutParams(lpAddress);
		
		llTitleUser = (LinearLayout)findViewById(R.id.nav_title_user_ll);
		ivTitleAvatar = (ImageView)findViewById(R.id.nav_title_user_iv_avatar);
		tvTitleName = (TextView)findViewById(R.id.nav_title_user_tv_name);
		// Stays hidden until resetData has a shop to show.
		llTitleUser.setVisibility(View.GONE);
		llTitleUser.setOnClickListener(this);
		
		Button btnTitleRight = (Button)findViewById(R.id.nav_title_btn_right);
		btnTitleRight.setVisibility(Button.GONE);
		
		ImageButton btnTitleLeft = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnTitleLeft.setOnClickListener(this);
		
		TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvTitle.setVisibility(View.GONE);
		
		Button btnBehindTitle = (Button)findViewById(R.id.nav_title_btn_behind_titletext);
		btnBehindTitle.setVisibility(Button.VISIBLE);
		btnBehindTitle.setOnClickListener(this);
		
		viewpagerPhoto = (ViewPager)findViewById(R.id.shop_baseinfo_viewpager_shop_photo);
		viewpagerPhoto.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageSelected(int pageId) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
		});
		((Button)findViewById(R.id.shop_baseinfo_btn_manage_shop_album)).setVisibility(View.GONE);
		
		ivHeaderShopAvatar = (ImageView)findViewById(R.id.shop_baseinfo_iv_shop_avatar);
		ivHeaderShopAvatar.setOnClickListener(this);
		tvHeaderShopName = (TextView)findViewById(R.id.shop_baseinfo_tv_shop_name);
		tvHeaderShopVip 	= (TextView)findViewById(R.id.shop_baseinfo_tv_vip);
		btnShopLicenseStatus = (Button)findViewById(R.id.shop_baseinfo_btn_shop_license_status);
		((LinearLayout)findViewById(R.id.shop_baseinfo_linearlayout_modify_shop_info)).setVisibility(View.GONE);
		tvHeaderShopProfile = (TextView)findViewById(R.id.shop_baseinfo_tv_shop_profile);
		
		tvHeaderFavoriteCount = (TextView)findViewById(R.id.shop_detail_count_tv_favoritecount);
		tvHeaderSupportCount = (TextView)findViewById(R.id.shop_detail_count_tv_supportcount);
		tvHeaderViewCount = (TextView)findViewById(R.id.shop_detail_count_tv_viewcount);
		
		((LinearLayout)findViewById(R.id.shop_detail_module_notice_linearlayout_manage)).setVisibility(View.GONE);
		tvNoticeContent = (TextView)findViewById(R.id.shop_detail_module_notice_tv_content);
		
		((Button)findViewById(R.id.shop_detail_module_sales_btn_view_or_manage)).setVisibility(View.GONE);
		llSalesDetail = (LinearLayout)findViewById(R.id.shop_detail_module_sales_ll);
		llSalesDetail.setOnClickListener(this);
		tvSalesTitle = (TextView)findViewById(R.id.shop_detail_module_sales_tv_title);
		tvSalesTime = (TextView)findViewById(R.id.shop_detail_module_sales_tv_time);
		
		((LinearLayout)findViewById(R.id.shop_detail_module_baseinfo_linearlayout_manage)).setVisibility(View.GONE);
		tvBaseinfoBusinesshour = (TextView)findViewById(R.id.shop_detail_module_baseinfo_tv_businesshour);
		tvBaseinfoContacts = (TextView)findViewById(R.id.shop_detail_module_baseinfo_tv_contacts);
		tvBaseinfoDesc = (TextView)findViewById(R.id.shop_detail_module_baseinfo_tv_desc);
		tvBaseinfoAddress = (TextView)findViewById(R.id.shop_detail_module_baseinfo_tv_address);
		
		((RelativeLayout)findViewById(R.id.shop_detail_module_baseinfo_relativelayout_license)).setVisibility(View.GONE);
		((RelativeLayout)findViewById(R.id.shop_detail_module_baseinfo_relativelayout_members)).setVisibility(View.GONE);
		
		// The theme color for id 1 tints both tip titles, and the tip bars open the evaluation and
		// comment lists through onClick.
		int themeColor = GlobalUtils.getThemeColorResourceId(1);
		tvEvaluateTipTitle = (TextView)findViewById(R.id.common_detail_evaluate_tip_view_textview_title);
		tvEvaluateTipTitle.setTextColor(themeColor);
		LinearLayout llEvaluateTipTitle = (LinearLayout)findViewById(R.id.common_detail_evaluate_tip_view_linearlayout);
		llEvaluateTipTitle.setOnClickListener(this);
		
		tvCommentTipTitle = (TextView)findViewById(R.id.common_detail_comment_tip_view_textview_title);
		tvCommentTipTitle.setTextColor(themeColor);
		LinearLayout llCommentTipTitle = (LinearLayout)findViewById(R.id.common_detail_comment_tip_view_linearlayout);
		llCommentTipTitle.setOnClickListener(this);
		
		ibBottomFavorite = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_favorite);
		ibBottomSupport = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_support);
		// The names stand as they are: ibBottomReport holds the tel button and ibBottomEvaluate
		// holds the share button, which is what onClick switches on.
		ibBottomReport = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_tel); // tel
		ibBottomComment = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_comment);
		ibBottomEvaluate = (ImageButton)findViewById(R.id.shop_detail_bottom_ib_share); // share
		
		ibBottomFavorite.setOnClickListener(this);
		ibBottomSupport.setOnClickListener(this);
		ibBottomReport.setOnClickListener(this);
		ibBottomComment.setOnClickListener(this);
		ibBottomEvaluate.setOnClickListener(this);
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	@Override
	protected void  onDestroy()
	{
        // 解绑网络服务
		if (mConnService != null) {
			// Unbinding here balances the binding made in setCurrentConnService. It is skipped
			// when no binding is held.
			unbindService(mConnService);
			mConnService = null;
		}
        
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onReceiveAction(Intent intent) {	
		
	}

	// 返回按钮点击事件
	@Override
	protected void onReturnBack() {
		// Same double-click guard as onClick before closing the screen.
		if (FastClickUtil.isFastDoubleClick()) {
            return;
        }
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results are acted on; other result codes leave the screen as it was.
		if (resultCode == RESULT_OK) {
			 switch (requestCode) {
			   case Request_Code_Shop_Album_ImagePager: // 店铺相册点击大图后，修改当前的大图标值
				   if (data != null) {
					   // The image viewer reports the page it ended on, and the pager scrolls
					   // there with animation; a missing extra gives page 0.
					   int curPageIndex = data.getIntExtra("curPageIndex", 0);
					   viewpagerPhoto.setCurrentItem(curPageIndex, true);
				   }
				   break;
			   case Request_Code_Shop_Sales_View: // 查看优惠销售详情
				   if (data != null) {
					   // A false "hasSales" clears the shop's sales and redraws only that section.
					   // True, or a missing key treated as false, decides whether it is cleared.
					   boolean hasSales = data.getExtras().getBoolean("hasSales", false);
					   if (!hasSales) {
						   shopItem.setSales(null);
						   resetDataShopSales();
					   }
				   }
				   break;
			   default:
                   break;
			 }
		}
	}
	
	/**
	 * Pages the shop photos, one page per image URL. Tapping a page opens the full-screen viewer
	 * at that position.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		PhotoPagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		/**
		 * Removes the page view that instantiateItem added for this position.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			// A null image array gives an empty pager rather than an error.
			return images == null ? 0 : images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// Inflated without attaching, because the view is added to the container explicitly
			// below.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			imageLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (FastClickUtil.isFastDoubleClick()) {
			            return;
			        }
					Intent intent = new Intent(ShopBaseinfoActivity.this, ImagePagerActivity.class);
					// Passes the whole image list and the tapped position, with the bottom bar
					// shown. Request code 1000 lets the returned page index move this pager.
					intent.putExtra("com.lanlaren.wisecity.Images", shopItem.getImages());
					intent.putExtra("com.lanlaren.wisecity.Image_Position", position);
					intent.putExtra("com.lanlaren.wisecity.Show_Bottom", true);
					startActivityForResult(intent, Request_Code_Shop_Album_ImagePager);
				}
			});
			// The spinner shows while the image loads and hides on both success and failure.
			imageLoader.displayImage(images[position], imageView, optionsSalesPic, new SimpleImageLoadingListener() {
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
						}}
					);

			// The added view is also the key object, which isViewFromObject matches by identity.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
}

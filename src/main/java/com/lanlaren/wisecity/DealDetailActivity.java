/*
 * Shows one classified post and lets the viewer favorite, call, comment, share or report it. The
 * post is used goods, house, job or carpool, chosen by the integer dealKind from the launching
 * intent. As owner, the viewer can also delete the post or change a carpool seat count. onCreate
 * picks the layout and theme color by kind, getAllWidgets binds views and listeners, and
 * refreshDataShown fills them from the WCDealItem through one per-kind method that casts the item
 * to its subtype. Every server call goes through a bound HttpConnectionService; when none is bound
 * yet, the call starts binding instead of sending. Each request has its own HttpAcceptCallBack
 * subclass, which treats a "state" of 0 as success and then updates the item or screen, or
 * broadcasts and finishes.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.activity.base.WCMapShowActivity;
import com.lanlaren.wisecity.activity.base.WCMapShowCarpoolStartAndEndPlaceActivity;
import com.lanlaren.wisecity.model.item.WCDealCarpoolItem;
import com.lanlaren.wisecity.model.item.WCDealHouseItem;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCDealJobItem;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsItem;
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
import com.lanlaren.wisecity.view.PickSingle;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick switch on view id handles most of the buttons
 * wired in getAllWidgets.
 */
public class DealDetailActivity extends Activity implements View.OnClickListener {
	
	private final String TAG = "DealDetailActivity";
	/**
	 * Service instance taken from the binder. It stays null until onServiceConnected runs, and
	 * every request method checks it before sending.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null from the moment bindService is called until onDestroy unbinds, so
	 * setCurrentConnService registers at most one connection per activity.
	 */
	private MConnService mConnService;
	
	/**
	 * Post being shown, read from the intent extra "dealItem". Its runtime subclass must match
	 * dealKind, because the per-kind refresh methods cast it.
	 */
	private WCDealItem dealItem;
	/**
	 * 1 used goods, 2 house, 3 job, 5 carpool, matching the layouts chosen in onCreate. It stays 0
	 * when the intent has no extras, and then no kind switch matches.
	 */
	private int dealKind;
	
	private PullToRefreshScrollView mScrollView;
	/**
	 * Set only when a pull-to-refresh succeeds, then formatted into the refresh header's
	 * last-updated label.
	 */
	private Date lastUpdateTime;
	private RelativeLayout photoHeaderRelativeLayout;
	private ViewPager photoViewPager;
	private TextView photoIndexTextView;
	private ImageView ivTitleAvatar;
	private TextView tvTitleName;
	private TextView tvDealType;
	private TextView tvDealTitle;
	private LinearLayout usedGoodsLinearLayout;
	private TextView usedGoodsTvPrice;
	private TextView usedGoodsTvPriceType;
	private TextView usedGoodsTvKind;
	private TextView usedGoodsTvNewOldPercent;
	private LinearLayout houseLinearLayout;
	private TextView houseTvPriceHeader;
	private TextView houseTvPrice;
	private TextView houseTvHouseArea;
	
	private LinearLayout jobLinearLayout;
	private TextView jobTvCompany;
	private TextView jobTvSalary;
	private TextView jobTvTotalNumber;
	private TextView jobTvJobAddress;
	private TextView jobTvEducation;
	private TextView jobTvExperience;
	private Button btnNaviRight;
	DisplayImageOptions options;
	DisplayImageOptions optionsShopUserAvatar;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private LinearLayout carpoolLinearLayout;
	private TextView carpoolTvCarmodel;
	private TextView carpoolTvSupplyRemainingSeatNum;
	private TextView carpoolTvDemandSeatNum;
	private TextView carpoolTvSupplyPrice;
	private TextView carpoolTvSupplyPriceHeader;
	private TextView carpoolTvStartTime;
	private TextView carpoolTvStartPlace;
	private TextView carpoolTvEndPlace;
	private PickSingle mPickCarpoolSeatNumber;
	/**
	 * Seat count sent in the latest update request, stored before sending so the success callback
	 * can broadcast it without reading the response.
	 */
	private int currentRemainingSeatNumberForCarpool;
	
	private TextView tvCommentTipTitle;
	
	private TextView tvAddTime;
	private TextView tvDescHeader;
	private TextView tvDesc;
	private LinearLayout addressLinearLayout;
	private TextView tvAddressHeader;
	private TextView tvAddress;
	private ImageView ivAddressPic;
	
	private ImageButton ibBottomFavorite;

	/**
	 * Resolved color value for the kind, set in onCreate before getAllWidgets reads it for the
	 * report button; it is also passed to the map screen.
	 */
	private int currentThemeColor;
	
	/**
	 * Request code for the full-screen image pager; onActivityResult uses it to move the inline
	 * pager to the page the user ended on.
	 */
	private final int Request_Code_Shop_Album_ImagePager = 8000;
	private PhotoPagerAdapter photoPageAdapter;
	/**
	 * Zero-based page of the photo pager, shown one-based by resetTextViewForPhotoIndex.
	 */
	private int curPhotoIndex = 0;
	
	/**
	 * Last seat count picked in the carpool picker, copied from the shared pick index when the
	 * picker closes with a choice.
	 */
	private int indexCarpoolSeatNumber = -1;
	
    /**
     * True only between onCreate and the first onResume, so the service is bound on the first
     * resume and not again on later ones.
     */
    private boolean isInitial = false;
    
    /**
     * From the intent extra "fromFavorite", defaulting to false when absent.
     */
    private boolean fromFavorite = false;
	
	/**
	 * Progress dialog currently shown, or null; showPd keeps at most one alive.
	 */
	private ProgressDialog pd;
	private static final int Request_Code_Update_Deal = 1000;
	
	/**
	 * Binds the HTTP service once; the early return stops a second call from registering another
	 * connection. mService is filled in later and asynchronously by MConnService.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent intentMBIntent = new Intent(DealDetailActivity.this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(intentMBIntent, mConnService, BIND_AUTO_CREATE);
	}
	
	/**
	 * Asks the server for the post by kind and id, and MCallBack applies the reply. If the service
	 * is not bound yet, no request is sent and only binding starts.
	 */
	private void loadDataFromNet() {
		Bundle bundle = new Bundle();
		bundle.putInt("dealKind", dealKind);
		bundle.putInt("dealId", dealItem.getIdd());
		if(mService != null) {
			mService.doConnServer("deal/viewApi", HttpConnectionUtils.Verb.POST, bundle, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	/**
	 * Toggles the favorite. A positive favorited value means the post is already saved, so the
	 * request cancels with doType 3; otherwise it adds with doType 1. The analytics event name
	 * follows the same choice and the kind. Without a bound service, the dialog is closed, a retry
	 * toast is shown and binding starts.
	 */
	private void doFavoriteFromNet() {
		showPd(true, "请稍等...");
		boolean toDoFavorite = dealItem.getFavorited() > 0 ? false:true;
		switch (dealKind) {
		case 1:
			GlobalUtils.onEvent(this, toDoFavorite?"UGDoFav":"UGCancelFav");
			break;
		case 2:
			GlobalUtils.onEvent(this, toDoFavorite?"HouseDoFav":"HouseCancelFav");
			break;
		case 3:
			GlobalUtils.onEvent(this, toDoFavorite?"JobDoFav":"JobCancelFav");
			break;
		case 5:
			GlobalUtils.onEvent(this, toDoFavorite?"CarDoFav":"CarCancelFav");
			break;
		default:
			break;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("dealKind", dealKind);
		bundle.putInt("dealId", dealItem.getIdd());
		bundle.putInt("doType", toDoFavorite?1:3);
		if(mService != null) {
			mService.doConnServer("deal/favoriteApi", HttpConnectionUtils.Verb.POST, bundle, new MFavoriteCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	/**
	 * Sends the new seat count with status 1 for the carpool post. Without a bound service it
	 * closes the dialog, asks for a retry and starts binding, as the other request methods do.
	 */
	private void doUpdateCarpoolRemainingSeatNumberFromNet(int remainingSeatNum) {
		showPd(true, "请稍等...");
		Bundle bundle = new Bundle();
		bundle.putInt("dealKind", dealKind);
		bundle.putInt("dealId", dealItem.getIdd());
		bundle.putInt("status", 1);
		bundle.putInt("remainingSeatNum", remainingSeatNum);
		currentRemainingSeatNumberForCarpool = remainingSeatNum;
		if(mService != null) {
			mService.doConnServer("deal/updateStatusApi", HttpConnectionUtils.Verb.POST, bundle, new MUpdateCarpoolSeatNumberCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Requests deletion of the post by kind and id with status 6; MDeleteCallBack broadcasts and
	 * closes the screen on success.
	 */
	private void doDeleteFromNet() {
		showPd(true, "正在删除...");
		Bundle bundle = new Bundle();
		bundle.putInt("dealKind", dealKind);
		bundle.putInt("dealId", dealItem.getIdd());
		bundle.putInt("status", 6);
		if(mService != null) {
			mService.doConnServer("deal/deleteApi", HttpConnectionUtils.Verb.POST, bundle, new MDeleteCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Shows the top-right delete label only for the owner, and picks the favorite icon: the kind's
	 * filled icon when favorited, the plain icon otherwise. For a favorited post of a kind outside
	 * the switch, the icon is left as it was.
	 */
	private void refreshNaviRightFavoriteButton() {
		if(dealItem == null) {
			btnNaviRight.setVisibility(View.GONE);
			return;
		}
		
		if(isMyDeal()) {
			btnNaviRight.setVisibility(View.VISIBLE);
			btnNaviRight.setText("删除");
		} else {
			btnNaviRight.setVisibility(View.GONE);
		}
		
		if(dealItem.getFavorited() > 0) {
			switch (dealKind) {
			case 1:
				ibBottomFavorite.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorited_ug));
				break;
			case 2:
				ibBottomFavorite.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorited_house));
				break;
			case 3:
				ibBottomFavorite.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorited_job));
				break;
			case 5:
				ibBottomFavorite.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorited_car));
				break;
			default:
				break;
			}
		} else {
			ibBottomFavorite.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorite));
		}
	}
	
	/**
	 * Fills the shared and per-kind views from dealItem; a null item leaves the screen untouched.
	 * It runs from onCreate and again after each successful refresh, so its branches set views
	 * both visible and gone, letting a later pass reflect new data.
	 */
	private void refreshDataShown() {
		
		if(dealItem == null) {
			return;
		}
		
		refreshNaviTitleShown();
		refreshNaviRightFavoriteButton();
		
		//Bottom
        tvCommentTipTitle.setText("人气留言（" + dealItem.getCommentCount() + "）");
		
		//Photos (used goods and house only)
        if(dealKind == 1 || dealKind == 2) {
        	// A new adapter is built on each refresh so the pager uses the current image list; the
        	// index label is then recomputed from curPhotoIndex.
        	if(dealItem.getImageCount() > 0) {
        		photoHeaderRelativeLayout.setVisibility(View.VISIBLE);
        		
        		photoPageAdapter = new PhotoPagerAdapter(dealItem.getImages());
        		photoViewPager.setAdapter(photoPageAdapter);
        		
        		resetTextViewForPhotoIndex();
        	} else {
        		photoHeaderRelativeLayout.setVisibility(View.GONE);
        	}
        } else {
        	photoHeaderRelativeLayout.setVisibility(View.GONE);
        }
        
        //Detail
        tvAddTime.setText("发布于: " + DateUtil.getAddTimeDateStringForDealCell(dealItem.getAddTime()));
        // supplyOrDemand 1 means an offer; any other value is treated as a request, which changes
        // the headers and hides the address for kinds 1 to 3.
        boolean isSupply = dealItem.getSupplyOrDemand() == 1;
        String descHeader = "详细描述:";
        boolean isShowAddress = false;
        String addressHeader = "地    址:";
        // Only this switch calls a per-kind filler. For a kind outside 1, 2, 3 and 5, the defaults
        // above stay and no subtype cast happens.
        switch (dealKind) {
		case 1:
			descHeader = isSupply ? "详细描述:":"求购信息:";
			isShowAddress = isSupply;
			addressHeader = "联系地址:";
			refreshDealUsedGoodsDataShown();
			break;
		case 2:
			descHeader = isSupply ? "房屋介绍:":"需求描述:";
			isShowAddress = isSupply;
			addressHeader = "地    址:";
			refreshDealHouseDataShown();
			break;
		case 3:
			descHeader = isSupply ? "职位描述:":"自我介绍:";
			isShowAddress = isSupply;
			addressHeader = "单位地址:";
			refreshDealJobDataShown();
			break;
		case 5:
			descHeader = "补充信息:";
			isShowAddress = false;
			refreshDealCarpoolDataShown();
			break;
		}
        tvDescHeader.setText(descHeader);
        // A null or empty description shows "无" rather than a blank line; the address below uses
        // the same rule.
        tvDesc.setText((dealItem.getDesc() != null && dealItem.getDesc().length() > 0) ? dealItem.getDesc() : "无");
        
        if(isShowAddress) {
        	addressLinearLayout.setVisibility(View.VISIBLE);
        	
        	tvAddressHeader.setText(addressHeader);
        	tvAddress.setText((dealItem.getAddress() != null && dealItem.getAddress().length() > 0) ? dealItem.getAddress() : "无");
        	
        	// A latitude within 0.001 of zero is taken as no location. For example, 0.0 hides the
        	// static map while 31.2 shows it.
        	if(Math.abs(dealItem.getLatitude()) > 0.001) {
        		ivAddressPic.setVisibility(View.VISIBLE);
        		
        		String picUrl = GlobalUtils.generateStaicMapUrl(dealItem.getLatitude(), dealItem.getLongitude());
        		// The URL is stored as the view's tag so the completion callback can compare the
        		// finished load against it.
        		ivAddressPic.setTag(picUrl);
        		imageLoader.displayImage(picUrl, ivAddressPic, options, new SimpleImageLoadingListener(){
        			@Override
        			public void onLoadingStarted(String imageUri, View view) {
        				
        			}
        		    @Override
        		    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        		    	
        		    }
        		    @Override
        		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        		    	// When the finished URI differs from the tag, the placeholder is set over
        		    	// the view; the tag is then cleared in both cases.
        		    	if(!imageUri.equals(ivAddressPic.getTag())) {
             				   ivAddressPic.setImageResource(R.drawable.default_pic600400_3dot2);	
             			   }
        		    	ivAddressPic.setTag("");
        		    }
        		});
        	} else {
        		ivAddressPic.setVisibility(View.GONE);
        	}
        } else {
    		addressLinearLayout.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Header name and rounded avatar come from the post's user, so getUser() must be non-null
	 * here.
	 */
	private void refreshNaviTitleShown() {
		tvTitleName.setText(dealItem.getUser().getUsername());
        imageLoader.displayImage(dealItem.getUser().getAvatar(), ivTitleAvatar, optionsShopUserAvatar, null);
	}
	
	/**
	 * Offer posts show price, price type, category and condition; request posts hide that block. A
	 * null or empty price shows "无".
	 */
	private void refreshDealUsedGoodsDataShown() {
		WCDealUsedGoodsItem usedGoodsItem = (WCDealUsedGoodsItem) dealItem;
		boolean isSupply = usedGoodsItem.getSupplyOrDemand() == 1;
        tvDealType.setText(isSupply?"出售":"求购");
		
        tvDealTitle.setText(usedGoodsItem.getTitle());
        
        usedGoodsLinearLayout.setVisibility(isSupply?View.VISIBLE:View.GONE);
        if(isSupply) {
        	usedGoodsTvPrice.setText((usedGoodsItem.getPrice() != null && usedGoodsItem.getPrice().length() > 0) ? usedGoodsItem.getPrice() : "无");
        	usedGoodsTvPriceType.setText(GlobalUtils.getInstance().getUsedGoodsPriceTypeString(usedGoodsItem.getPriceType()));
        	usedGoodsTvKind.setText(GlobalUtils.getInstance().getUsedGoodsKindString(usedGoodsItem.getpCategoryId()));
        	usedGoodsTvNewOldPercent.setText(GlobalUtils.getInstance().getUsedGoodsNewOldPercentString(usedGoodsItem.getNewOldPercent()));
        }
	}
	
	private void refreshDealHouseDataShown() {
		WCDealHouseItem houseItem = (WCDealHouseItem) dealItem;
		boolean isSupply = houseItem.getSupplyOrDemand() == 1;
		// The house kind drives both the tag text and the price header: 1 renting out, 2 wanting
		// to rent, 3 selling, 4 wanting to buy. Only 1 and 3 set a price header, and unknown kinds
		// hide the tag.
		switch (houseItem.getKind()) {
		case 1:
			tvDealType.setVisibility(View.VISIBLE);
			tvDealType.setText("出租");
			houseTvPriceHeader.setText("租    金:");
			break;
		case 2:
			tvDealType.setVisibility(View.VISIBLE);
			tvDealType.setText("求租");
			break;
		case 3:
			tvDealType.setVisibility(View.VISIBLE);
			tvDealType.setText("卖房");
			houseTvPriceHeader.setText("售    价:");
			break;
		case 4:
			tvDealType.setVisibility(View.VISIBLE);
			tvDealType.setText("买房");
			break;
		default:
			tvDealType.setVisibility(View.GONE);
			break;
		}
		
        tvDealTitle.setText(houseItem.getTitle());
        
        houseLinearLayout.setVisibility(isSupply?View.VISIBLE:View.GONE);
        if(isSupply) {
        	houseTvPrice.setText((houseItem.getPrice() != null && houseItem.getPrice().length() > 0) ? houseItem.getPrice() : "无");
        	// The area gets the square-metre unit appended, so 80 becomes "80（平米）".
        	houseTvHouseArea.setText(houseItem.getHouseArea() + "（平米）");
        }
	}
	
	private void refreshDealJobDataShown() {
		// Job offers show the company, salary, headcount, address, education and experience block;
		// job-seeker posts hide it.
		WCDealJobItem jobItem = (WCDealJobItem) dealItem;
		boolean isSupply = jobItem.getSupplyOrDemand() == 1;
        tvDealType.setText(isSupply?"招聘":"求职");
        
        tvDealTitle.setText(jobItem.getJobTitle());
        
        jobLinearLayout.setVisibility(isSupply?View.VISIBLE:View.GONE);
        if(isSupply) {
        	jobTvCompany.setText(jobItem.getCompany());
        	jobTvSalary.setText(jobItem.getSalary());
        	jobTvTotalNumber.setText(jobItem.getTotalNumber());
        	jobTvJobAddress.setText(jobItem.getJobAddress());
        	jobTvEducation.setText(jobItem.getEducation());
        	jobTvExperience.setText(jobItem.getExperience());
        }
	}
	
	/**
	 * Carpool posts hide the title and always show the route block. supplyOrDemand 2 shows the
	 * wanted seat count; any other value shows car model, price and remaining seats.
	 */
	private void refreshDealCarpoolDataShown() {
		WCDealCarpoolItem carpoolItem = (WCDealCarpoolItem)dealItem;
		boolean isSupply = carpoolItem.getSupplyOrDemand() == 1;
		tvDealType.setText(isSupply?"找乘客":"求拼车");
		tvDealTitle.setVisibility(View.GONE);
		
		carpoolLinearLayout.setVisibility(View.VISIBLE);
    	
        carpoolTvStartTime.setText("出发时间: "+DateUtil.getDateStringForCarpoolStartTime(carpoolItem.getStartTime()) + carpoolItem.getStartTimeMessage());
        carpoolTvStartPlace.setText(carpoolItem.getStartPlace());
        carpoolTvEndPlace.setText(carpoolItem.getEndPlace());
        
        if(carpoolItem.getSupplyOrDemand() == 2) {
        	carpoolTvCarmodel.setVisibility(View.GONE);
            carpoolTvSupplyPrice.setVisibility(View.GONE);
            carpoolTvSupplyPriceHeader.setVisibility(View.GONE);
            carpoolTvSupplyRemainingSeatNum.setVisibility(View.GONE);
            carpoolTvDemandSeatNum.setVisibility(View.VISIBLE);
            
            carpoolTvDemandSeatNum.setText("求" + carpoolItem.getRemainingSeatNum() + "座");
        } else {
            carpoolTvCarmodel.setVisibility(View.VISIBLE);
            // For example, seatNum 4 with model X gives "提供4座(X)".
            carpoolTvCarmodel.setText("提供" + carpoolItem.getSeatNum() + "座(" + carpoolItem.getCarModel() + ")");
            carpoolTvSupplyPrice.setVisibility(View.VISIBLE);
            carpoolTvSupplyPriceHeader.setVisibility(View.VISIBLE);
            carpoolTvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
            carpoolTvDemandSeatNum.setVisibility(View.GONE);
            
            carpoolTvSupplyPrice.setText("" + carpoolItem.getPrice());
        }
        
        // Status 1 is the only case that lights the demand count and price labels in the carpool
        // theme color; every other status grays them.
        boolean lightPriceLabel = false;
        switch (carpoolItem.getStatus()) {
		case 1:
			lightPriceLabel = true;
			// For an active request post, the remaining-seat label stays hidden; the break leaves
			// the switch here.
			if(carpoolItem.getSupplyOrDemand() == 2) {
				carpoolTvSupplyRemainingSeatNum.setVisibility(View.GONE);
        		break;
			}
			carpoolTvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			carpoolTvSupplyRemainingSeatNum.setTextColor(getResources().getColor(R.color.theme_carpool_color));
        	carpoolTvSupplyRemainingSeatNum.setText("余"+carpoolItem.getRemainingSeatNum()+"座");
			break;
		// From status 2 on, the status text reuses the remaining-seat label and makes it visible
		// even on a request post, overriding the hiding above. The codes are 2 cancelled, 3 ended,
		// 4 rejected in review and 5 reported.
		case 2:
			carpoolTvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			carpoolTvSupplyRemainingSeatNum.setTextColor(getResources().getColor(R.color.status_gray_color));
        	carpoolTvSupplyRemainingSeatNum.setText("已取消");
			break;
		case 3:
			carpoolTvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			carpoolTvSupplyRemainingSeatNum.setTextColor(getResources().getColor(R.color.status_gray_color));
        	carpoolTvSupplyRemainingSeatNum.setText("已结束");
			break;
		case 4:
			carpoolTvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			carpoolTvSupplyRemainingSeatNum.setTextColor(getResources().getColor(R.color.flat_red_color));
        	carpoolTvSupplyRemainingSeatNum.setText("审核被拒");
			break;
		case 5:
			carpoolTvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			carpoolTvSupplyRemainingSeatNum.setTextColor(getResources().getColor(R.color.flat_red_color));
        	carpoolTvSupplyRemainingSeatNum.setText("被举报");
			break;
		// Codes 101 to 105 all display as expired.
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
			carpoolTvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			carpoolTvSupplyRemainingSeatNum.setTextColor(getResources().getColor(R.color.status_gray_color));
        	carpoolTvSupplyRemainingSeatNum.setText("已过期");
			break;
		// Unknown statuses hide the label.
		default:
			carpoolTvSupplyRemainingSeatNum.setVisibility(View.GONE);
			break;
		}
        
        
        if(lightPriceLabel) {
        	carpoolTvDemandSeatNum.setTextColor(getResources().getColor(R.color.theme_carpool_color));
        	carpoolTvSupplyPrice.setTextColor(getResources().getColor(R.color.theme_carpool_color));
        	carpoolTvSupplyPriceHeader.setTextColor(getResources().getColor(R.color.theme_carpool_color));
        } else {
        	carpoolTvDemandSeatNum.setTextColor(getResources().getColor(R.color.status_gray_color));
        	carpoolTvSupplyPrice.setTextColor(getResources().getColor(R.color.status_gray_color));
        	carpoolTvSupplyPriceHeader.setTextColor(getResources().getColor(R.color.status_gray_color));
        }
	}
	
	/**
	 * Looks up views and wires listeners. It needs dealKind and currentThemeColor set first, since
	 * it fetches only the current kind's views and leaves the other kinds' fields null.
	 */
	private void getAllWidgets() {
        ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        LinearLayout llTitleUser = (LinearLayout)findViewById(R.id.nav_title_user_ll);
        llTitleUser.setOnClickListener(this);
        llTitleUser.setVisibility(View.VISIBLE);
		ivTitleAvatar = (ImageView)findViewById(R.id.nav_title_user_iv_avatar);
        tvTitleName = (TextView)findViewById(R.id.nav_title_user_tv_name);
        btnNaviRight = (Button) findViewById(R.id.nav_title_btn_right);
        // The delete confirmation listener is attached only here, when the viewer owns the post at
        // setup time.
        if(isMyDeal()) {
        	btnNaviRight.setVisibility(View.VISIBLE);
        	btnNaviRight.setText("删除");
        	btnNaviRight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(DealDetailActivity.this)
					.setTitle("确定要删除这条内容吗？")
					.setMessage("删除之后不可恢复哦")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								doDeleteFromNet();
							}
						})
				.setNegativeButton("取消", null).show();
				}
			});
        } else {
        	btnNaviRight.setVisibility(View.GONE);
        }
        
        mScrollView = (PullToRefreshScrollView) findViewById(R.id.deal_detail_pulltorefresh_scrollview);
		// Pulling down sends a fresh view request, and MCallBack ends the refresh animation.
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						loadDataFromNet();
					}
				});
		
        photoHeaderRelativeLayout = (RelativeLayout)findViewById(R.id.deal_detail_photo_header);
		photoViewPager = (ViewPager)findViewById(R.id.deal_detail_viewpager_photo);
	    photoIndexTextView = (TextView)findViewById(R.id.deal_detail_tv_photo_index);
        photoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	public void onPageScrollStateChanged(int state) {
			}
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			// Keeps curPhotoIndex in step with swipes, so the "n/total" label and the full-screen
			// pager start at the visible page.
			public void onPageSelected(int position) {
				curPhotoIndex = position;
				resetTextViewForPhotoIndex();
			}
		});
        
		tvDealTitle = (TextView)findViewById(R.id.deal_detail_textview_title);
		tvDealType = (TextView)findViewById(R.id.deal_detail_textview_type);
		tvAddTime = (TextView)findViewById(R.id.deal_detail_textview_addtime);
		tvDescHeader = (TextView)findViewById(R.id.deal_detail_textview_desc_header);
		tvDesc = (TextView)findViewById(R.id.deal_detail_textview_desc);
		
		addressLinearLayout = (LinearLayout)findViewById(R.id.deal_detail_address_linearlayout);
		tvAddressHeader = (TextView)findViewById(R.id.deal_detail_textview_address_header);
		tvAddress = (TextView)findViewById(R.id.deal_detail_textview_address);
		ivAddressPic = (ImageView)findViewById(R.id.deal_detail_imageview_address_pic);
		ivAddressPic.setOnClickListener(this);
		
		// The photo header height equals the screen width, making it square.
		ViewGroup.LayoutParams lp = photoHeaderRelativeLayout.getLayoutParams();
		lp.height = SystemUtil.getScreenWidthIntPx() * 1;
		photoHeaderRelativeLayout.setLayoutParams(lp);
		
		lp = ivAddressPic.getLayoutParams();
		// The map height is three quarters of the width left after a 40dp margin. Multiplication
		// comes before the integer division: with a 1080px width and 120px for 40dp, (960*3)/4 =
		// 720.
		lp.height = (SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(40)) * 3/4;
		ivAddressPic.setLayoutParams(lp);
		
		switch (dealKind) {
		case 1:
			usedGoodsLinearLayout = (LinearLayout)findViewById(R.id.deal_detail_usedgoods_linearlayout);
			usedGoodsTvPrice = (TextView)findViewById(R.id.deal_detail_usedgoods_textview_price);
			usedGoodsTvPriceType = (TextView)findViewById(R.id.deal_detail_usedgoods_textview_pricetype);
			usedGoodsTvKind = (TextView)findViewById(R.id.deal_detail_usedgoods_textview_kind);
			usedGoodsTvNewOldPercent = (TextView)findViewById(R.id.deal_detail_usedgoods_textview_newoldpercent);
			break;
		case 2:
			houseLinearLayout = (LinearLayout)findViewById(R.id.deal_detail_house_linearlayout);
			houseTvPriceHeader = (TextView)findViewById(R.id.deal_detail_house_textview_price_header);
			houseTvPrice = (TextView)findViewById(R.id.deal_detail_house_textview_price);
			houseTvHouseArea = (TextView)findViewById(R.id.deal_detail_house_textview_housearea);
			break;
		case 3:
			jobLinearLayout = (LinearLayout)findViewById(R.id.deal_detail_job_linearlayout);
			jobTvCompany = (TextView)findViewById(R.id.deal_detail_job_textview_company);
			jobTvSalary = (TextView)findViewById(R.id.deal_detail_job_textview_salary);
			jobTvTotalNumber = (TextView)findViewById(R.id.deal_detail_job_textview_totalnumber);
			jobTvJobAddress = (TextView)findViewById(R.id.deal_detail_job_textview_jobaddress);
			jobTvEducation = (TextView)findViewById(R.id.deal_detail_job_textview_education);
			jobTvExperience = (TextView)findViewById(R.id.deal_detail_job_textview_experience);
			break;
		case 5:
			carpoolLinearLayout = (LinearLayout)findViewById(R.id.deal_detail_carpool_linearlayout);
			
			carpoolTvCarmodel = (TextView)findViewById(R.id.deal_detail_carpool_textview_carmodel);
			carpoolTvSupplyPrice = (TextView)findViewById(R.id.deal_detail_carpool_textview_supply_price);
			carpoolTvSupplyPriceHeader = (TextView)findViewById(R.id.deal_detail_carpool_textview_supply_price_header);
			carpoolTvSupplyRemainingSeatNum = (TextView)findViewById(R.id.deal_detail_carpool_textview_supply_remainingseatnum);
			carpoolTvDemandSeatNum = (TextView)findViewById(R.id.deal_detail_carpool_textview_demand_seatnum);
			carpoolTvStartTime = (TextView)findViewById(R.id.deal_detail_carpool_textview_starttime);
			carpoolTvStartPlace = (TextView)findViewById(R.id.deal_detail_carpool_textview_startplace);
			carpoolTvEndPlace = (TextView)findViewById(R.id.deal_detail_carpool_textview_endplace);
			
			break;

		default:
			break;
		}
        
        
        // Theme color for the comment header. Kinds 1, 2, 3 and 5 pass ids 6, 5, 7 and 4, the same
        // numbers used as moduleId for comments in onClick; other kinds keep 9.
        int themeColor = GlobalUtils.getThemeColorResourceId(9);
    	switch (dealKind) {
		case 1:
			themeColor = GlobalUtils.getThemeColorResourceId(6);
			break;
		case 2:
			themeColor = GlobalUtils.getThemeColorResourceId(5);
			break;
		case 3:
			themeColor = GlobalUtils.getThemeColorResourceId(7);
			break;
		case 5:
			themeColor = GlobalUtils.getThemeColorResourceId(4);
			break;

		default:
			break;
		}
        tvCommentTipTitle = (TextView) findViewById(R.id.common_detail_comment_tip_view_textview_title);
    	tvCommentTipTitle.setTextColor(themeColor);
    	LinearLayout llCommentTipTitle = (LinearLayout) findViewById(R.id.common_detail_comment_tip_view_linearlayout);
    	llCommentTipTitle.setOnClickListener(this);
    	
    	LinearLayout llOperation = (LinearLayout) findViewById(R.id.deal_detail_linearlayout_operation);
    	// Owner tools appear only for the owner while status is 1: pin to top always, and the seat
    	// update for carpool.
    	if(isMyDeal() && dealItem.getStatus() == 1) {
    		llOperation.setVisibility(View.VISIBLE);
    		
    		Button btnSetToTop = (Button) findViewById(R.id.deal_detail_btn_set_to_top);
    		btnSetToTop.setOnClickListener(this);
    		
    		Button btnUpdate = (Button) findViewById(R.id.deal_detail_btn_update);
    		if(dealKind == 5 && dealItem.getStatus() == 1) {
    			btnUpdate.setText("更新座位数");
    			
    			btnUpdate.setVisibility(View.VISIBLE);
    			btnUpdate.setOnClickListener(this);
    		} else {
    			btnUpdate.setVisibility(View.GONE);
    		}
    	} else {
    		llOperation.setVisibility(View.GONE);
    	}
    	
    	// Owners get no report button for their own post; other viewers get one styled by kind.
    	LinearLayout llReport = (LinearLayout) findViewById(R.id.common_detail_report_linearlayout);
        if(isMyDeal()) {
            llReport.setVisibility(View.GONE);
        } else {
            llReport.setVisibility(View.VISIBLE);

            TextView tvReportBtnTip = (TextView) findViewById(R.id.common_detail_report_textview_report);
            tvReportBtnTip.setOnClickListener(this);
            tvReportBtnTip.setTextColor(currentThemeColor);

            switch (dealKind) {
                case 1:
                    tvReportBtnTip.setBackgroundResource(R.drawable.cell_type_bg_dealusedgoods_corner3);
                    break;
                case 2:
                    tvReportBtnTip.setBackgroundResource(R.drawable.cell_type_bg_dealhouse_corner3);
                    break;
                case 3:
                    tvReportBtnTip.setBackgroundResource(R.drawable.cell_type_bg_dealjob_corner3);
                    break;
                case 5:
                    tvReportBtnTip.setBackgroundResource(R.drawable.cell_type_bg_dealcarpool_corner3);
                    break;
            }
        }
        
		View viewBottom1PxLine = findViewById(R.id.common_detail_bottom_view_1px_line);
    	ibBottomFavorite = (ImageButton)findViewById(R.id.common_detail_bottom_ib_favorite);
    	ImageButton ibBottomTel = (ImageButton)findViewById(R.id.common_detail_bottom_ib_tel);
    	ImageButton ibBottomComment = (ImageButton)findViewById(R.id.common_detail_bottom_ib_comment);
    	ImageButton ibBottomShare = (ImageButton)findViewById(R.id.common_detail_bottom_ib_share);
    	
    	ibBottomFavorite.setOnClickListener(this);
    	ibBottomTel.setOnClickListener(this);
    	ibBottomComment.setOnClickListener(this);
    	ibBottomShare.setOnClickListener(this);
    	
    	// The bottom divider and share icon follow the kind; kinds outside the switch keep the
    	// layout defaults.
    	switch (dealKind) {
		case 1:
			viewBottom1PxLine.setBackgroundResource(R.color.theme_usedgoods_color);
			ibBottomShare.setImageDrawable(getResources().getDrawable(R.drawable.icon_share_ug));
			break;
		case 2:
			viewBottom1PxLine.setBackgroundResource(R.color.theme_house_color);
			ibBottomShare.setImageDrawable(getResources().getDrawable(R.drawable.icon_share_house));
			break;
		case 3:
			viewBottom1PxLine.setBackgroundResource(R.color.theme_job_color);
			ibBottomShare.setImageDrawable(getResources().getDrawable(R.drawable.icon_share_job));
			break;
		case 5:
			viewBottom1PxLine.setBackgroundResource(R.color.theme_carpool_color);
			ibBottomShare.setImageDrawable(getResources().getDrawable(R.drawable.icon_share_car));
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Taps for which FastClickUtil.isFastDoubleClick reports true are ignored entirely.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.nav_title_user_ll: {
				Intent intent = new Intent();
				intent.setClass(this, MyHomePageActivity.class);
				intent.putExtra("userId", dealItem.getUser().getIdd());
				intent.putExtra("username", dealItem.getUser().getUsername());
				startActivity(intent);
			}
				break;
			case R.id.common_detail_bottom_ib_favorite:
				if (!FastClickUtil.isFastDoubleClick()) {
					// Favoriting needs a login; without one, the login prompt is shown and nothing
					// is sent.
					if(!WCUser.user().isLogon()) {
						GlobalUtils.alertLogin(this);
						return;
					}
					// Cancelling a favorite asks for confirmation first, while adding one sends at
					// once.
					if(dealItem.getFavorited() > 0) {
						new AlertDialog.Builder(this)
						.setTitle("确定取消收藏吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									doFavoriteFromNet();
								}
							})
					.setNegativeButton("取消", null).show();
					} else {
						doFavoriteFromNet();
					}
				}
				break;
			case R.id.common_detail_bottom_ib_tel: {
				// Calling is refused unless the status is 1, with a toast saying the post has
				// expired.
				if(dealItem.getStatus() != 1){
					WCApplication.showToast("已过期");
					return;
				}
				switch (dealKind) {
				case 1:
					GlobalUtils.onEvent(this, "UGCall");
					break;
				case 2:
					GlobalUtils.onEvent(this, "HouseCall");
					break;
				case 3:
					GlobalUtils.onEvent(this, "JobCall");
					break;
				case 5:
					GlobalUtils.onEvent(this, "CarCall");
					break;
				default:
					break;
				}
				// The dialog lists one entry, "person:phone". Choosing it opens the dialer with
				// the number filled in, without placing the call.
				AlertDialog builder = new AlertDialog.Builder(DealDetailActivity.this)
					    .setTitle("【一县天】生活必备的手机软件")
					    .setItems(new String[] {dealItem.getDealPerson() + ':' + dealItem.getDealPhone()}, new DialogInterface.OnClickListener() {
					          public void onClick(DialogInterface dialog, int which) {
					            if (which >= 0) {
					                Intent intent = new Intent();
						            intent.setAction(Intent.ACTION_DIAL);
						            intent.setData(Uri.parse("tel:"+dealItem.getDealPhone()));
						            startActivity(intent);
					          }
					        }})
					        .show();
			}
				break;
			case R.id.common_detail_comment_tip_view_linearlayout:
			case R.id.common_detail_bottom_ib_comment: {
				// Both the comment header and the comment button open the list. moduleId is chosen
				// per kind, and objectId and authorUserId identify the post and its author.
				Intent intentComment = new Intent(DealDetailActivity.this, WCCommentListActivity.class);
				switch (dealKind) {
				case 1:
					intentComment.putExtra("moduleId", 6);
					break;
				case 2:
					intentComment.putExtra("moduleId", 5);
					break;
				case 3:
					intentComment.putExtra("moduleId", 7);
					break;
				case 5:
					intentComment.putExtra("moduleId", 4);
					break;
				}
                intentComment.putExtra("objectId", dealItem.getIdd());
                intentComment.putExtra("authorUserId", dealItem.getUserId());
                DealDetailActivity.this.startActivity(intentComment);
			}
				break;
			case R.id.common_detail_bottom_ib_share: {
				GlobalUtils.shareToThirdParty(this, dealItem.getShare());
			}
				break;
			case R.id.deal_detail_imageview_address_pic: {
				switch (dealKind) {
    			case 1:
    				GlobalUtils.onEvent(this, "UGClickMap");
    				break;
    			case 2:
    				GlobalUtils.onEvent(this, "HouseClickMap");
    				break;
    			case 3:
    				GlobalUtils.onEvent(this, "JobClickMap");
    				break;
    			case 5:
    				GlobalUtils.onEvent(this, "CarClickMap");
    				break;
    			default:
    				break;
    			}
				// Opens a single-pin map at the post's coordinates in the kind's theme color.
				Intent intentMapShow = new Intent();
				intentMapShow.setClass(this, WCMapShowActivity.class);
				intentMapShow.putExtra("currentThemeColor", currentThemeColor);
				intentMapShow.putExtra("pinName", "地点");
				intentMapShow.putExtra("latitude", dealItem.getLatitude());
				intentMapShow.putExtra("longitude", dealItem.getLongitude());
				startActivity(intentMapShow);
			}
				break;
			case R.id.common_detail_report_textview_report: {
				// Reporting requires a login. The report screen receives the author id, the post
				// id and a per-kind report kind: 6, 7, 8 or 10.
				if (!WCUser.user().isLogon()) {
                	GlobalUtils.alertLogin(this);
                }
                else {
                    Intent intent = new Intent(this, WCReportActivity.class);
                    intent.putExtra("userId2", dealItem.getUserId());
                    intent.putExtra("objectId", dealItem.getIdd());

                    switch (dealKind) {
                        case 1:
                            intent.putExtra("kind", 6);
                            break;
                        case 2:
                            intent.putExtra("kind", 7);
                            break;
                        case 3:
                            intent.putExtra("kind", 8);
                            break;
                        case 5:
                            intent.putExtra("kind", 10);
                            break;
                    }

                    startActivity(intent);
                }
			}
			break;
			case R.id.deal_detail_btn_set_to_top:
				// Pin to top is not done here; it opens the contact screen flagged with
				// isSetToTop.
				Intent intent = new Intent(this, ContactUsActivity.class);
				intent.putExtra("isSetToTop", true);
                startActivity(intent);
				break;
			case R.id.deal_detail_btn_update:
				if(dealKind == 5) {
					clickedChooseCarpoolSeatNumber();
				}
				break;
			case R.id.deal_detail_carpool_imageview_startandend_pic:
				// Opens a map of the carpool start and end points; the cast requires a carpool
				// item.
				WCDealCarpoolItem carpoolItem = (WCDealCarpoolItem)dealItem;
				Intent intentMapShowStartEnd = new Intent();
				intentMapShowStartEnd.setClass(this, WCMapShowCarpoolStartAndEndPlaceActivity.class);
				intentMapShowStartEnd.putExtra("currentThemeColor", getResources().getColor(R.color.theme_carpool_color));
				intentMapShowStartEnd.putExtra("startLatitude", carpoolItem.getStartLatitude());
				intentMapShowStartEnd.putExtra("startLongitude", carpoolItem.getStartLongitude());
				intentMapShowStartEnd.putExtra("endLatitude", carpoolItem.getEndLatitude());
				intentMapShowStartEnd.putExtra("endLongitude", carpoolItem.getEndLongitude());
				startActivity(intentMapShowStartEnd);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds a seat picker for the owner of a carpool post. Choices run from 0 to seatNum, so
	 * seatNum 4 yields "0" to "4", and the picked index equals the seat count.
	 */
	private void clickedChooseCarpoolSeatNumber() {
		if(!(isMyDeal() && dealKind == 5)) {
			return;
		}
		
		final WCDealCarpoolItem carpoolItem = (WCDealCarpoolItem)dealItem;
		String[] pickSingleStringList = new String[carpoolItem.getSeatNum() + 1];
		for (int i = 0; i <= carpoolItem.getSeatNum(); i++) {
			pickSingleStringList[i] = "" + i;
		}
		
		// The shared pick index is reset to -1 first, so closing the picker without choosing reads
		// as no choice on dismiss.
		GlobalUtils.getInstance().pickDoubleIndex0 = -1;
		mPickCarpoolSeatNumber = new PickSingle(
				DealDetailActivity.this, 
				carpoolItem.getSupplyOrDemand() == 1?"更新剩余座位数":"更新需求座位数", pickSingleStringList);
		mPickCarpoolSeatNumber.showAtLocation(findViewById(R.id.deal_detail_linearlayout_main),
				Gravity.NO_GRAVITY);
		mPickCarpoolSeatNumber.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// A non-negative index means a pick, and a confirm dialog then sends it. The value
				// is copied into a final local because the inner listener needs it.
				if (GlobalUtils.getInstance().pickDoubleIndex0 >= 0) {
					indexCarpoolSeatNumber = GlobalUtils.getInstance().pickDoubleIndex0;
					final int seatNumberTmp = indexCarpoolSeatNumber;
					new AlertDialog.Builder(DealDetailActivity.this)
					.setTitle("确定更新座位数为" + seatNumberTmp + "？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											android.content.DialogInterface dialog,
											int which) {
										doUpdateCarpoolRemainingSeatNumberFromNet(seatNumberTmp);
									}
								})
						.setNegativeButton("取消", null).show();
				}
			}
		});
	}
	
  /**
   * Setup order matters. The kind and color come first, then the image options, then
   * getAllWidgets, then refreshDataShown, which needs the looked-up views and the options.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      Bundle bundle = getIntent().getExtras();
      if(bundle != null) {
    	  dealItem = (WCDealItem) bundle.getSerializable("dealItem");
    	  dealKind = bundle.getInt("dealKind");

    	  fromFavorite = bundle.getBoolean("fromFavorite", false);
      }
      
      // requestWindowFeature has to run before setContentView, and setFeatureInt after it installs
      // the shared title bar.
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      switch (dealKind) {
      case 1:
    	  setContentView(R.layout.activity_deal_detail_usedgoods);
    	  currentThemeColor = getResources().getColor(R.color.theme_usedgoods_color);
          break;
      case 2:
    	  setContentView(R.layout.activity_deal_detail_house);
    	  currentThemeColor = getResources().getColor(R.color.theme_house_color);
          break;
      case 3:
    	  setContentView(R.layout.activity_deal_detail_job);
    	  currentThemeColor = getResources().getColor(R.color.theme_job_color);
          break;
      case 5:
    	  setContentView(R.layout.activity_deal_detail_carpool);
    	  currentThemeColor = getResources().getColor(R.color.theme_carpool_color);
          break;
      }
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common); 
      
		// Post images and the static map use one placeholder while loading, on failure and for
		// empty URIs. RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.default_pic600400_3dot2) // 设置图片加载/解码过程中错误时候显示的图片
		.showImageOnLoading(R.drawable.default_pic600400_3dot2)
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		.build(); // 构建完成
		// Avatar options have no placeholders and round the corners with an 18dp radius.
		optionsShopUserAvatar = new DisplayImageOptions.Builder()
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(18)))
		.build(); // 构建完成
      getAllWidgets();
      isInitial = true;
      // The first display uses only the intent's data; server data arrives only after a
      // pull-to-refresh.
      refreshDataShown();

      if (!fromFavorite) {
          isMyDeal();
      }
  }

    @Override
    protected void onResume() {
        super.onResume();

        // Page analytics start on resume under a per-kind page name, matched by the same names on
        // pause.
        switch (dealKind) {
            case 1:
                GlobalUtils.onResumeAndPageStart(this, "二手详情");
                break;
            case 2:
                GlobalUtils.onResumeAndPageStart(this, "房产详情");
                break;
            case 3:
                GlobalUtils.onResumeAndPageStart(this, "工作详情");
                break;
            case 5:
                GlobalUtils.onResumeAndPageStart(this, "拼车详情");
                break;
            default:
                break;
        }

        if(isInitial) {
            setCurrentConnService();
        }
        isInitial = false;
    }

    @Override
    protected void onPause() {

        super.onPause();

        switch (dealKind) {
            case 1:
                GlobalUtils.onPauseAndPageEnd(this, "二手详情");
                break;
            case 2:
                GlobalUtils.onPauseAndPageEnd(this, "房产详情");
                break;
            case 3:
                GlobalUtils.onPauseAndPageEnd(this, "工作详情");
                break;
            case 5:
                GlobalUtils.onPauseAndPageEnd(this, "拼车详情");
                break;
            default:
                break;
        }
    }

  @Override
  protected void onDestroy() {
	  GLog.d(TAG, "onDestroy()");
	  // Unbinds only if a binding was made, and clears the field so the same connection is not
	  // unbound twice.
	  if (mConnService != null) {
		  this.unbindService(mConnService);
		  mConnService = null;
	  }
	  super.onDestroy();
  }

  @Override
  public void onBackPressed() {

	  finish();
  }

  @Override
  public void startActivity(Intent intent) {

	  super.startActivity(intent);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {

	  super.startActivityForResult(intent, requestCode);
  }

  @Override
  public void finish() {

	  super.finish();
  }
  
  /**
   * Only the image pager result is handled. Its page index, defaulting to 0, moves the inline
   * pager with animation and refreshes the label.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) { 	  
	  super.onActivityResult(requestCode, resultCode, data); 
	  if (resultCode == RESULT_OK) {
		  switch (requestCode) {
          case Request_Code_Shop_Album_ImagePager:
          	if(data != null) { 
          		curPhotoIndex = data.getIntExtra("curPageIndex", 0);
              	photoViewPager.setCurrentItem(curPhotoIndex, true);
              	resetTextViewForPhotoIndex();
	        }  
              break;
		  }
	  }
  }
  
  //network
  
  class MCallBack extends HttpAcceptCallBack {

		/**
		 * Only the favorited flag is taken from the reply; the rest of the post stays as passed
		 * in. Every path ends the refresh animation, including a JSON error.
		 */
		@Override
		public void onAcceptData(String jsonStrResult) {

			try {

				JSONObject jsonObj = JSONUtils.isValidate(DealDetailActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {

					JSONObject data = jsonObj.getJSONObject("data");
					int favorited = data.getInt("favorited");

					dealItem.setFavorited(favorited);

					refreshDataShown();

					// The last-updated label is set only on success.
					lastUpdateTime = new Date();
					String label = DateUtil.getDateStr(lastUpdateTime);
					mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					mScrollView.onRefreshComplete();

				} else {

					WCApplication.showToast("请重试");

					mScrollView.onRefreshComplete();
				}

			} catch (JSONException e) {
				mScrollView.onRefreshComplete();
			}
		}
	}
  
  /**
   * Receives the binder, whose MBinder type exposes the service instance stored in mService.
   */
  public class MConnService implements ServiceConnection{

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				HttpConnectionService.MBinder tempMBinder = (HttpConnectionService.MBinder) service;
			    mService = tempMBinder.getService();
			    GLog.d(TAG, "on Service onServiceConnected ");
            }

		    @Override
		    public void onServiceDisconnected(ComponentName name) {
		    	GLog.d(TAG, "on Service Disconnected ");
		        // The binding stays registered after the system reports it lost, so mConnService is
		        // kept and onDestroy still unbinds it.
		    } 
	    }
  
  /**
   * True only when the post exists and its userId equals the value currentUserIdOrNoUser returns
   * for the current session.
   */
  private boolean isMyDeal() {
	  if(dealItem != null && dealItem.getUserId() == WCUser.user().currentUserIdOrNoUser()) {
		  return true;
	  }
	  return false;
  }
  
  /**
   * Any existing dialog is dismissed first, so repeated calls never stack dialogs. A shown dialog
   * cannot be cancelled with back.
   */
  private void showPd(boolean isShow, String message) {
		if(pd != null) {
			pd.dismiss();
			pd = null;
		}
		if(isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(DealDetailActivity.this, message);
			pd.setCancelable(false);
			pd.show();
		}
  }
  
  /**
   * Hides the label when there are no images. Otherwise it shows the one-based position, so index
   * 0 of 3 images gives "1/3".
   */
  private void resetTextViewForPhotoIndex() {
      if(dealItem == null || dealItem.getImages() == null || dealItem.getImages().length <= 0) {
          photoIndexTextView.setVisibility(View.GONE);
          return;
      }

      photoIndexTextView.setVisibility(View.VISIBLE);
      photoIndexTextView.setText((curPhotoIndex+1) + "/" + dealItem.getImages().length);
  }
  
  class MUpdateCarpoolSeatNumberCallBack extends HttpAcceptCallBack {

	/**
	 * Closes the dialog before parsing. On success it toasts and broadcasts
	 * kBroadcast_UpdateDealSuccess with the post id and the seat count stored before sending, then
	 * finishes; otherwise it asks for a retry.
	 */
	@Override
	public void onAcceptData(String jsonStrResult) {
		showPd(false, null);

		try {
			JSONObject jsonObj = JSONUtils.isValidate(DealDetailActivity.this, jsonStrResult);
			if (jsonObj != null && jsonObj.getInt("state") == 0) {
				WCApplication.showToast("更新成功");
				
				Intent intent = new Intent();
				intent.setAction("kBroadcast_UpdateDealSuccess");
				intent.putExtra("toUpdateDealItemIdd", dealItem.getIdd());
				intent.putExtra("currentRemainingSeatNumberForCarpool", currentRemainingSeatNumberForCarpool);
				sendBroadcast(intent);
				
				finish();
			} else {
				WCApplication.showToast("请重试");
			}
		} catch (JSONException e) {
			
		}
	}
}
  
  class MDeleteCallBack extends HttpAcceptCallBack {

		/**
		 * Closes the dialog first. On success it broadcasts kBroadcast_DeleteDealSuccess with the
		 * post id and finishes; otherwise it shows a failure toast and the screen stays open.
		 */
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);

			try {
				JSONObject jsonObj = JSONUtils.isValidate(DealDetailActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("删除成功");
					
					Intent intent = new Intent();
					intent.setAction("kBroadcast_DeleteDealSuccess");
					intent.putExtra("toDeleteDealItemIdd", dealItem.getIdd());
					sendBroadcast(intent);
					
					finish();
				} else {
					WCApplication.showToast("删除失败");
				}
			} catch (JSONException e) {
				
			}
		}
	}
  
  class MFavoriteCallBack extends HttpAcceptCallBack {

		/**
		 * The server's favorited value replaces the local one. Only a cancel broadcasts, carrying
		 * the post id, and then just the header and the favorite icon are redrawn.
		 */
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);

			try {
				JSONObject jsonObj = JSONUtils.isValidate(DealDetailActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					JSONObject data = jsonObj.getJSONObject("data");
					dealItem.setFavorited(data.getInt("favorited"));

					if (dealItem.getFavorited() > 0) {
						WCApplication.showToast("已收藏");
					} else {
						WCApplication.showToast("取消收藏");
						
						Intent intent = new Intent();
						intent.setAction("kBroadcast_CancelFavoriteDeal");
						intent.putExtra("toCancelFavoriteDealItemIdd", dealItem.getIdd());
						sendBroadcast(intent);
					}

					refreshNaviRightFavoriteButton();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				
			}
		}
	}
  
  /**
   * Pager adapter over image URLs; a null array gives zero pages.
   */
  private class PhotoPagerAdapter extends PagerAdapter {

	  private String[] images;
	  private LayoutInflater inflater;

	  PhotoPagerAdapter(String[] _images) {
		  images = _images;
		  inflater = getLayoutInflater();
	  }

	  /**
	   * Removes the page view that instantiateItem returned.
	   */
	  @Override
	  public void destroyItem(View container, int position, Object object) {
		  ((ViewPager) container).removeView((View) object);
	  }

	  @Override
	  public int getCount() {
		  return images == null?0:images.length;
	  }

	  @Override
	  public Object instantiateItem(ViewGroup view, final int position) {
		  // The page is inflated without attaching; addView below attaches it. The view itself is
		  // returned as the page key, which isViewFromObject compares by identity.
		  View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
		  assert imageLayout != null;
		  ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
		  final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

		  // Tapping a page opens the full-screen pager at that position and waits for a result, so
		  // returning moves the inline pager to match.
		  imageLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!FastClickUtil.isFastDoubleClick()) {
						Intent intent = new Intent(DealDetailActivity.this,
								ImagePagerActivity.class);
						intent.putExtra("com.lanlaren.wisecity.Images", dealItem.getImages());
						intent.putExtra("com.lanlaren.wisecity.Image_Position", position);
						intent.putExtra("com.lanlaren.wisecity.Show_Bottom", true );
		                startActivityForResult(intent, Request_Code_Shop_Album_ImagePager); 
					}
				}
			});
		  
		  // The spinner shows while the image loads and is hidden on success or failure.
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
}

/*
 * Runs one screen that creates or edits a shop item, or updates or deletes a shop's sales
 * promotion; the "isCreate", "isSales" and "itemId" extras pick the mode. onCreate reads the
 * extras, builds the widgets and fills them for an existing record, and the first onResume binds
 * HttpConnectionService. Each submit path validates the fields, asks for confirmation, then posts
 * a Bundle through the bound service. A callback parses the JSON reply, sets the activity result
 * and finishes. Photo URLs live in imageUrls, which the album manager's result replaces and the
 * ViewPager adapter reads. finish() turns an album change on an existing record into a result even
 * when nothing was submitted.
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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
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
import com.lanlaren.wisecity.view.PickYMDDate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button and time field; onClick dispatches on the view id.
 */
public class ShopItemCreateActivity extends Activity implements View.OnClickListener {
	private final String TAG = "ShopIdentifyActivity";
	
	public static final int Intent_Request_Code_Camera_License1 = 1;
	public static final int Intent_Request_Code_Camera_License2 = 2;
	/**
	 * Request code for the full-screen image pager, whose result carries the page index last
	 * viewed.
	 */
	private static final int Request_Code_Shop_Album_ImagePager = 1000;	
	/**
	 * Request code for the album manager, whose result carries the new ";"-joined photo list.
	 */
	private static final int Request_Code_Shop_Manage_Photo = 1001;	
	
	private ProgressDialog pd;
	/**
	 * Set when the album manager returns RESULT_OK and read in finish(); a successful delete
	 * clears it so finish keeps the delete result.
	 */
	private boolean shouldRefreshForAlbumChanged = false;
	
	/**
	 * True only between the end of onCreate and the first onResume, so the service is bound once
	 * per creation and not on every resume.
	 */
	private boolean isInitial = false;	
	/**
	 * When true no existing data is loaded and the title stays editable; when false finish may
	 * report album changes.
	 */
	private boolean isCreate = false;
	/**
	 * Chooses promotion mode or item mode for the layout, the validation, the endpoint and the
	 * result extras.
	 */
	private boolean isSales = false;
	
	private int shopId = 0;
	
	/**
	 * A value above zero means an existing item is edited, so the item submit goes to the update
	 * endpoint and the button reads as update.
	 */
	private int itemId = 0;
	/**
	 * List position supplied by the caller and echoed back unchanged in the item result.
	 */
	private int itemOriginPosition;
	/**
	 * Forwarded to the album manager; onCreate overwrites it from the extras, where a missing key
	 * gives 0.
	 */
	private int itemKind = 1;
	
	/**
	 * Starts empty but can become null, when the album result is empty or the "item_images" extra
	 * is absent, so every reader checks for null.
	 */
	private String[] imageUrls = new String[0];
		
    private ViewPager viewpagerPhoto;
    private int curPhotoIndex = 0;
    private PhotoPagerAdapter photoPageAdapter;
    private TextView tvPhotoIndex;
    private Button btnManageAlbum;
	private EditText etItemTitle; 
	private EditText etItemPrice; 
	private EditText etItemOriginPrice;
	private EditText etItemContent; 
	private Button btnDoCreate; 
	private Button btnSalesDoDelete;
	private Button btnSalesDoUpdate;
	
	private LinearLayout llItemPrice;
	private LinearLayout llItemSalesTime;
	private LinearLayout llItemSalesBtns;
	private RelativeLayout rlSalesStartTime;
	private RelativeLayout rlSalesEndTime;
	private EditText etSalesStartTime; 
	private EditText etSalesEndTime; 
	/**
	 * Raw picker values, null until picked or loaded; validation checks these, while the EditTexts
	 * show a converted form from DateUtil.salesStrFromMMDDToDot.
	 */
	private String strSalesStartTime;
	private String strSalesEndTime;
	private PickYMDDate mPickYMDDate;		
	private PickYMDDate mPickYMDDateEnd;		
    
    DisplayImageOptions options;         
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Null until onServiceConnected runs; each doHttp method sends nothing while it is null.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null means a bind was requested; onServiceDisconnected and onDestroy set it back to
	 * null.
	 */
	private MConnService mConnService;

	/**
	 * Only sets the result; the caller finishes. Reports a photos-only refresh with the current
	 * list split back into an array, and leaves "item_images" out when there are no photos.
	 */
	private void setResultDataFinishWithUpdateSales(){
		Intent data = new Intent();
		Bundle extras = new Bundle();
		
		extras.putBoolean("isDelete", false);		
		extras.putBoolean("refreshPhotosOnly", true);
				
		String strImageUrlsTmp = getImageUrlsStr();
		if (strImageUrlsTmp != null && strImageUrlsTmp.length() > 0) {
			extras.putStringArray("item_images", strImageUrlsTmp.split(";"));			
		}
		
		data.putExtras(extras);
		setResult(RESULT_OK, data);
	}
	
	/**
	 * Builds the full edited-item result. It is used by the update callback on success and by
	 * finish after an album change, so it reads the fields as they stand at that moment.
	 */
	private void setResultDataFinishWithUpdateItem(){
		String strPrice = etItemPrice.getText().toString().trim();
		String strOriginPrice = etItemOriginPrice.getText().toString().trim();
		

		int intPrice;
		int intOriginPrice;
		int sales;
		
		// Prices travel as integer cents: "12.5" becomes 1250. A price text that does not parse
		// returns the prices the screen was opened with.
		try {
			intPrice = Math.round(Float.parseFloat(strPrice) * 100);
			intOriginPrice = 0;
			if (strOriginPrice.length() > 0) {
				intOriginPrice = Math.round(Float.parseFloat(strOriginPrice) * 100);
			}
		} catch (NumberFormatException e) {
			intPrice = getIntent().getIntExtra("item_price", 0);
			intOriginPrice = getIntent().getIntExtra("item_origin_price", 0);
		}
		// Discount as a percentage of the original price: price 8000 and original 10000 give
		// 8000*100/10000 = 80. A blank original price is 0 and gives 100. The long cast keeps
		// intPrice*100 from overflowing int before the division.
		sales = intOriginPrice == 0 ? 100 : (int) ((long) intPrice * 100 / intOriginPrice);
		
		Intent data = new Intent();
		Bundle extras = new Bundle();
		
		// The caller can use this index to find which row of its list to update.
		extras.putInt("item_origin_index", itemOriginPosition);
		
		extras.putBoolean("isCreate", false);		
		extras.putString("item_title", etItemTitle.getText().toString().trim());
		extras.putString("item_content", etItemContent.getText().toString().trim());
		extras.putInt("item_price", intPrice);
		extras.putInt("item_origin_price", intOriginPrice);
		extras.putInt("item_sales", sales);
		
		String strImageUrlsTmp = getImageUrlsStr();
		if (strImageUrlsTmp != null && strImageUrlsTmp.length() > 0) {
			extras.putStringArray("item_images", strImageUrlsTmp.split(";"));			
		}
		
		// sales info 			
		extras.putBoolean("isSales", false);
		extras.putInt("shopId", shopId);
		extras.putInt("itemId", itemId);
		// Always reports kind 1 here, whatever the itemKind field holds.
		extras.putInt("itemKind", 1);
				
		data.putExtras(extras);
		setResult(RESULT_OK, data);
	}
	/**
	 * Binds only while no connection object is held, so onDestroy unbinds the only one.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * On connect, casts the binder to HttpConnectionService.MBinder and stores its service in
	 * mService, which the doHttp methods need before they can post.
	 */
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
			GLog.d(TAG, "on Service onServiceConnected ");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			GLog.d(TAG, "on Service Disconnected ");
			// Clearing the connection object lets the next setCurrentConnService call bind again.
			mConnService = null;
		}
	}

	/**
	 * Joins the URLs with ";" by prefixing each one and dropping the first character: ["a","b"]
	 * gives ";a;b", then "a;b". Null or empty input returns "", so callers leave out the images
	 * key.
	 */
	private String getImageUrlsStr(){
		String strTmp = "";
		if (imageUrls != null && imageUrls.length > 0) {
			for (String url : imageUrls) {
				strTmp += ";" + url;
			}
			strTmp = strTmp.substring(1);
		}
		return strTmp;
	}
	/**
	 * Checks run in order and stop at the first failure, which shows a toast and reopens the field
	 * at fault. The trimmed title must be 1 to 30 characters, both dates must be picked, and
	 * DateUtil.salesTimeInterval must accept the pair. Only then does a confirm dialog lead to
	 * doHttpSales.
	 */
	private void doCheckForSalesCreateDo(){
		String strTitle = etItemTitle.getText().toString().trim();
		
		if (strTitle.length() < 1) {
			WCApplication.showToast(ShopItemCreateActivity.this, "请填写标题");
			SystemUtil.showKeyboard(etItemTitle);
			return;
		}
		if (strTitle.length() > 30) {
			WCApplication.showToast(ShopItemCreateActivity.this, "标题最多30个字");
			SystemUtil.showKeyboard(etItemTitle);
			return;
		}
		if (strSalesStartTime == null) {
			WCApplication.showToast(ShopItemCreateActivity.this, "请选择开始时间");
			salesShowStartTime();
			return;
		}
		if (strSalesEndTime == null) {
			WCApplication.showToast(ShopItemCreateActivity.this, "请选择结束时间");
			salesShowEndTime();
			return;
		}
		if (!DateUtil.salesTimeInterval(strSalesStartTime, strSalesEndTime)) {
			WCApplication.showToast(ShopItemCreateActivity.this, "结束时间错误");
			salesShowEndTime();
			return;
		}
				
		SystemUtil.hideKeyboard(etItemTitle);

		new AlertDialog.Builder(this).setTitle("确定发布促销活动吗？").setMessage("促销活动信息将显示在您的店面主页")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						doHttpSales();
					}
				}).setNegativeButton("取消", null).show();		
	}
	/**
	 * Posts doType 1 with kind 3 to item/updateSalesApi; the same endpoint with doType 2 deletes
	 * the promotion.
	 */
	private void doHttpSales(){
		// collect data
		showPd(true, "请稍等");			
		
		String strTitle = etItemTitle.getText().toString().trim();
		String strContent = etItemContent.getText().toString().trim();
		
		// Sends the displayed date text with every "." turned into "-", not the raw picker value
		// that was validated.
		String strStartTime = etSalesStartTime.getText().toString().trim().replace(".", "-");
		String strEndTime = etSalesEndTime.getText().toString().trim().replace(".", "-");

		Bundle params = new Bundle();
		params.putInt("doType", 1);
		params.putInt("kind", 3);
		params.putInt("shopId", shopId);
		params.putString("title", strTitle);
		params.putString("description", strContent);
		params.putString("startTime", strStartTime);
		params.putString("endTime", strEndTime);	
		String strImageUrlsTmp = getImageUrlsStr();
		if (strImageUrlsTmp != null && strImageUrlsTmp.length() > 0) {
			params.putString("images", strImageUrlsTmp);		
		}
		
	    if (mService != null) {    	    	        		
			mService.doConnServer("item/updateSalesApi", 
					HttpConnectionUtils.Verb.POST, params, 
					new MUpdateSalesCallBack());		
	    } else {
	        showPd(false);
	        setCurrentConnService();
	    }
	}	
	/**
	 * Sends only doType 2 and shopId, so the server is left to pick the promotion from the shop
	 * alone.
	 */
	private void doHttpDeleteSales(){
		showPd(true, "请稍等");			
		
		Bundle params = new Bundle();
		
		params.putInt("doType", 2);
		params.putInt("shopId", shopId);
			
	    if (mService != null) {    	    	        		
			mService.doConnServer("item/updateSalesApi", 
					HttpConnectionUtils.Verb.POST, params, 
					new MDeleteSalesCallBack());		
	    } else {
	        showPd(false);
	        setCurrentConnService();
	    }
	}	
	/**
	 * Validates the item form in order: title 1 to 30 characters, a non-empty price, both prices
	 * parseable as cents, the original price not below the current price, and each price text at
	 * most 9 characters. The first failure toasts and shows the keyboard. Then itemId decides
	 * between the update and create dialogs.
	 */
	private void doCheckForItemCreateDo(){
		String strTitle = etItemTitle.getText().toString().trim();
		String strPrice = etItemPrice.getText().toString().trim();
		String strOriginPrice = etItemOriginPrice.getText().toString().trim();
		int intPrice;
		int intOriginPrice;
		
		if (strTitle.length() < 1) {
			WCApplication.showToast(ShopItemCreateActivity.this, "请填写标题");
			SystemUtil.showKeyboard(etItemTitle);
			return;
		}
		if (strTitle.length() > 30) {
			WCApplication.showToast(ShopItemCreateActivity.this, "标题最多30个字");
			SystemUtil.showKeyboard(etItemTitle);
			return;
		}
		if (strPrice.length() < 1) {
			WCApplication.showToast(ShopItemCreateActivity.this, "请填写商品现价");
			SystemUtil.showKeyboard(etItemPrice);
			return;
		}
		
		try {
			intPrice = Math.round(Float.parseFloat(strPrice) * 100);
			intOriginPrice = 0;
			if (strOriginPrice.length() > 0) {
				intOriginPrice = Math.round(Float.parseFloat(strOriginPrice) * 100);
			}
		} catch (NumberFormatException e) {
			WCApplication.showToast(ShopItemCreateActivity.this, "价格输入错误");
			SystemUtil.showKeyboard(etItemPrice);
			return;
		}
		// An original price is optional, but if given it must be at least the current price: price
		// "50" and original "40" give 5000 and 4000 and are rejected.
		if (strOriginPrice.length() > 0 && ( intOriginPrice < intPrice)) {
			WCApplication.showToast(ShopItemCreateActivity.this, "价格输入错误");
			SystemUtil.showKeyboard(etItemPrice);
			return;
		}		
		// The length limits run after parsing, so "1234567890" parses but is still refused for
		// being 10 characters.
		if (strPrice.length() > 9) {
			WCApplication.showToast(ShopItemCreateActivity.this, "价格输入错误");
			SystemUtil.showKeyboard(etItemPrice);
			return;
		}
		if (strOriginPrice.length() > 9) {
			WCApplication.showToast(ShopItemCreateActivity.this, "价格输入错误");
			SystemUtil.showKeyboard(etItemOriginPrice);
			return;
		}
		
		SystemUtil.hideKeyboard(etItemTitle);
		if(itemId > 0){
			new AlertDialog.Builder(this).setTitle("确定修改该商品吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doHttpUpdateItem();
				}
			}).setNegativeButton("取消", null).show();
			
		}else{
			new AlertDialog.Builder(this).setTitle("确定上传商品吗？").setMessage("将被展示在您的店面")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doHttpCreateItem();
				}
			}).setNegativeButton("取消", null).show();
		}
	}
	/**
	 * Parses the prices again without a try block, so it relies on doCheckForItemCreateDo having
	 * passed; reach it only through that method's confirm dialog.
	 */
	private void doHttpCreateItem(){
		String strTitle;
		String strPrice;
		String strOriginPrice;
		int intPrice;
		int intOriginPrice;
		int sales;
		// collect data
		showPd(true, "请稍等");			
		
		strTitle = etItemTitle.getText().toString().trim();
		strPrice = etItemPrice.getText().toString().trim();
		strOriginPrice = etItemOriginPrice.getText().toString().trim();
		intPrice = Math.round(Float.parseFloat(strPrice) * 100);
		intOriginPrice = 0;
		if (strOriginPrice.length() > 0) {
			intOriginPrice = Math.round(Float.parseFloat(strOriginPrice) * 100);
		}
		sales = intOriginPrice == 0 ? 100 : (int) ((long) intPrice * 100 / intOriginPrice);
		
		String strContent = etItemContent.getText().toString().trim();
		
		Bundle params = new Bundle();
		// Creation names the shop and kind 1; the update request instead names only itemId.
		params.putInt("kind", 1);
		params.putInt("shopId", shopId);
		params.putString("title", strTitle);
		params.putString("description", strContent);
		params.putInt("price", intPrice);
		params.putInt("originPrice", intOriginPrice);
		params.putInt("sales", sales);
		String strImageUrlsTmp = getImageUrlsStr();
		if (strImageUrlsTmp != null && strImageUrlsTmp.length() > 0) {
			params.putString("images", strImageUrlsTmp);
		}
		
	    if (mService != null) {    	    	        		
			mService.doConnServer("item/create3dot0Api", 
					HttpConnectionUtils.Verb.POST, params, 
					new MCreateItemCallBack());		
	    } else {
	        showPd(false);
	        setCurrentConnService();
	    }
	}	
	/**
	 * Computes price, original price and discount exactly as creation does, but posts to
	 * item/update3dot0Api keyed by itemId.
	 */
	private void doHttpUpdateItem(){
		String strTitle;
		String strPrice;
		String strOriginPrice;
		int intPrice;
		int intOriginPrice;
		int sales;
		// collect data
		showPd(true, "请稍等");			
		
		strTitle = etItemTitle.getText().toString().trim();
		strPrice = etItemPrice.getText().toString().trim();
		strOriginPrice = etItemOriginPrice.getText().toString().trim();
		intPrice = Math.round(Float.parseFloat(strPrice) * 100);
		intOriginPrice = 0;
		if (strOriginPrice.length() > 0) {
			intOriginPrice = Math.round(Float.parseFloat(strOriginPrice) * 100);
		}
		sales = intOriginPrice == 0 ? 100 : (int) ((long) intPrice * 100 / intOriginPrice);
		
		String strContent = etItemContent.getText().toString().trim();
		
		Bundle params = new Bundle();
		params.putInt("itemId", itemId);
		params.putString("title", strTitle);
		params.putString("description", strContent);
		params.putInt("price", intPrice);
		params.putInt("originPrice", intOriginPrice);
		params.putInt("sales", sales);
		String strImageUrlsTmp = getImageUrlsStr();
		if (strImageUrlsTmp != null && strImageUrlsTmp.length() > 0) {
			params.putString("images", strImageUrlsTmp);
		}
		
	    if (mService != null) {    	    	        		
			mService.doConnServer("item/update3dot0Api", 
					HttpConnectionUtils.Verb.POST, params, 
					new MUpdateItemCallBack());		
	    } else {
	        showPd(false);
	        setCurrentConnService();
	    }
	}	
	/**
	 * Looks up the views, registers this activity for clicks, and shows either the price fields
	 * and create button or the date fields and promotion buttons. It must run after isSales and
	 * itemId are read, since both shape the labels and visibility.
	 */
	private void getAllWidgets(){
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvTitle.setText(isSales ? "管理促销活动" : "管理商品");		
		
		RelativeLayout rlHeaderPhoto = (RelativeLayout) findViewById(R.id.shop_item_create_relativelayout_photo);
		ViewGroup.LayoutParams lp = rlHeaderPhoto.getLayoutParams();
		// Setting the height to the screen width makes the photo header square.
		lp.height = SystemUtil.getScreenWidthIntPx();
		rlHeaderPhoto.setLayoutParams(lp);
		
		btnManageAlbum = (Button)findViewById(R.id.shop_item_create_btn_manage_album);
		btnManageAlbum.setOnClickListener(this);
		
		tvPhotoIndex = (TextView) findViewById(R.id.shop_item_create_tv_photo_index);
	    viewpagerPhoto = (ViewPager) findViewById(R.id.shop_item_create_viewpager_photo);
	    // Keeps curPhotoIndex in step with swipes so the counter shows, for example, "2/5" on the
	    // second of five photos.
	    viewpagerPhoto.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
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
	    
		etItemTitle = (EditText)findViewById(R.id.shop_item_create_tv_title);	    
		
		llItemPrice = (LinearLayout)findViewById(R.id.shop_item_price_linearlayout);
		etItemPrice = (EditText)findViewById(R.id.shop_item_create_et_price);
		etItemOriginPrice = (EditText)findViewById(R.id.shop_item_create_et_origin_price);
		
		llItemSalesTime = (LinearLayout)findViewById(R.id.shop_item_sales_start_end_time_linearlayout);
		rlSalesStartTime = (RelativeLayout)findViewById(R.id.shop_item_create_sales_relativelayout_start_time);
		rlSalesEndTime = (RelativeLayout)findViewById(R.id.shop_item_create_sales_relativelayout_end_time);
		etSalesStartTime = (EditText)findViewById(R.id.shop_item_create_sales_et_start_time_header);
	    etSalesEndTime = (EditText)findViewById(R.id.shop_item_create_sales_et_end_time_header);		
		rlSalesStartTime.setOnClickListener(this);
		rlSalesEndTime.setOnClickListener(this);
		etSalesStartTime.setOnClickListener(this);
		etSalesEndTime.setOnClickListener(this);
		
		etItemContent = (EditText)findViewById(R.id.shop_item_create_et_content);
		
		btnDoCreate = (Button) findViewById(R.id.shop_item_create_btn_do);
		btnDoCreate.setOnClickListener(this);		
		
		llItemSalesBtns = (LinearLayout)findViewById(R.id.shop_item_sales_linearlayout_btns);
		btnSalesDoDelete = (Button) findViewById(R.id.shop_item_sales_manage_btn_delete);
		btnSalesDoDelete.setOnClickListener(this);		
		btnSalesDoUpdate = (Button) findViewById(R.id.shop_item_sales_manage_btn_update);
		btnSalesDoUpdate.setOnClickListener(this);		

		if(isSales) {
			btnManageAlbum.setText("点击管理促销活动相册");
			
			etItemTitle.setHint("请填写促销活动标题（1~30个字）");
			etItemContent.setHint("请填写促销活动的详细描述...");			
			llItemPrice.setVisibility(View.GONE);
			llItemSalesTime.setVisibility(View.VISIBLE);
			
			btnDoCreate.setVisibility(View.GONE);
			llItemSalesBtns.setVisibility(View.VISIBLE);
		} else {
			btnManageAlbum.setText("点击管理商品相册");
			
			etItemTitle.setHint("请填写商品名称（1~30个字）");
			etItemContent.setHint("请填写商品的详细描述...");
			btnDoCreate.setText(itemId > 0 ? "更 新 商 品" : "上 传 商 品");
			llItemPrice.setVisibility(View.VISIBLE);
			llItemSalesTime.setVisibility(View.GONE);

			btnDoCreate.setVisibility(View.VISIBLE);
			llItemSalesBtns.setVisibility(View.GONE);
		}
	}
	/**
	 * The counter is hidden when there are no photos, because "1/0" would be meaningless.
	 */
	private void resetTextViewForPhotoIndex(){
		if (imageUrls != null && imageUrls.length > 0) {
			tvPhotoIndex.setVisibility(View.VISIBLE);
			tvPhotoIndex.setText(String.valueOf((curPhotoIndex + 1)) + "/"
					+ String.valueOf(imageUrls.length));			
		} else {
			tvPhotoIndex.setVisibility(View.GONE);
		}
	}
	/**
	 * Builds a new adapter over the current array instead of notifying the old one; the index
	 * resets to 0 because the new list may be shorter.
	 */
	private void resetDataShopHeader(){
		curPhotoIndex = 0;
		resetTextViewForPhotoIndex();
		photoPageAdapter = new PhotoPagerAdapter(imageUrls);
		viewpagerPhoto.setAdapter(photoPageAdapter);		
	}

	/**
	 * Opens the picker preset with the current value. The chosen date comes back through the
	 * shared GlobalUtils.strDateTmpForChoose, read on dismiss and then set to null. A dismissal
	 * without a pick leaves it null and keeps the old value, and the next picker never sees a
	 * stale date.
	 */
	private void salesShowStartTime(){
		SystemUtil.hideKeyboard(etItemTitle);
		mPickYMDDate = new PickYMDDate(this, "开始时间");
		mPickYMDDate.showAtLocation(findViewById(R.id.shop_item_create_scrollview_main), strSalesStartTime);	
		mPickYMDDate.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (GlobalUtils.getInstance().strDateTmpForChoose != null) {
					strSalesStartTime = GlobalUtils.getInstance().strDateTmpForChoose;
					etSalesStartTime.setText(DateUtil.salesStrFromMMDDToDot(strSalesStartTime));
					GlobalUtils.getInstance().strDateTmpForChoose = null;
				}
			}
		});
	}
	/**
	 * Works like the start picker but writes the end date; both share the same global slot, so
	 * only one picker should be open at a time.
	 */
	private void salesShowEndTime(){
		SystemUtil.hideKeyboard(etItemTitle);
		mPickYMDDateEnd = new PickYMDDate(this, "结束时间");
		mPickYMDDateEnd.showAtLocation(findViewById(R.id.shop_item_create_scrollview_main), strSalesEndTime);	
		mPickYMDDateEnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (GlobalUtils.getInstance().strDateTmpForChoose != null) {
					strSalesEndTime = GlobalUtils.getInstance().strDateTmpForChoose;
					etSalesEndTime.setText(DateUtil.salesStrFromMMDDToDot(strSalesEndTime));
					GlobalUtils.getInstance().strDateTmpForChoose = null;
				}
			}
		});
	}	
	@Override
	public void onClick(View v) {
		// Drops taps that FastClickUtil judges too quick, which prevents duplicate dialogs or
		// requests.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finishBeforeBack();
			break;
		case R.id.shop_item_create_sales_relativelayout_start_time:
		case R.id.shop_item_create_sales_et_start_time_header:
			salesShowStartTime();
			break;
		case R.id.shop_item_create_sales_relativelayout_end_time:
		case R.id.shop_item_create_sales_et_end_time_header:
			salesShowEndTime();
			break;			
		case R.id.shop_item_create_btn_manage_album:
			SystemUtil.hideKeyboard(etItemTitle);
			// The album manager gets item mode (IsShop false), the kind, the id and the current
			// photos; its result arrives under Request_Code_Shop_Manage_Photo.
			Intent intent = new Intent(this, WCShopManageAlbumActivity.class);
			intent.putExtra("ShopAlbumManage_IsShop", false);	
			intent.putExtra("ShopAlbumManage_ItemKind", itemKind);	
			intent.putExtra("ShopAlbumManage_ShopOrItemId", itemId);	
			intent.putExtra("ShopAlbumManage_Images", imageUrls);
			startActivityForResult(intent, Request_Code_Shop_Manage_Photo);
			break;
		case R.id.shop_item_create_btn_do:
			doCheckForItemCreateDo();
			break;
		case R.id.shop_item_sales_manage_btn_delete:
			// Deletion needs a confirm before doHttpDeleteSales runs.
			new AlertDialog.Builder(this).setTitle("确定删除促销活动吗？")
			.setMessage("您的店面主页将不再显示促销活动")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doHttpDeleteSales();
				}
			}).setNegativeButton("取消", null).show();		
			break;
		case R.id.shop_item_sales_manage_btn_update:
			doCheckForSalesCreateDo();
			break;	
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_item_create);
		
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
 
		// Without extras every mode flag stays false, so the screen opens as an item edit with no
		// data loaded.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			isCreate = bundle.getBoolean("isCreate", false);
			isSales = bundle.getBoolean("isSales", false);
			shopId = bundle.getInt("shopId");
			itemId = bundle.getInt("itemId");
			itemKind = bundle.getInt("itemKind");
		}	

        // Page images are cached on disk, decoded as RGB_565, scaled exactly and faded in over 300
        // ms.
        options = new DisplayImageOptions.Builder()
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();		
		
		// Widgets must exist before the loaded values are written into them below.
		getAllWidgets();		
		if (!isCreate && bundle != null) {
			imageUrls = bundle.getStringArray("item_images");
			resetDataShopHeader();
			
			etItemTitle.setText(bundle.getString("item_title"));			
			etItemContent.setText(bundle.getString("item_content"));	
			if (isSales) {
				// Loaded dates are normalized by DateUtil.salesDateStrInitial into the picker
				// form, then shown in dot form like a freshly picked date.
				strSalesStartTime = DateUtil.salesDateStrInitial(bundle.getString("item_starttime"));
				etSalesStartTime.setText(DateUtil.salesStrFromMMDDToDot(strSalesStartTime));
				
				strSalesEndTime = DateUtil.salesDateStrInitial(bundle.getString("item_endtime"));				
				etSalesEndTime.setText(DateUtil.salesStrFromMMDDToDot(strSalesEndTime));
				
				btnSalesDoDelete.setEnabled(true);
			} else {
				itemOriginPosition = bundle.getInt("item_origin_index");
				int priceTmp, originPriceTmp;
				priceTmp = bundle.getInt("item_price");
				originPriceTmp = bundle.getInt("item_origin_price");
				
				// Prices arrive in cents: 1250 / 100f shows "12.5". An original price of 0 shows
				// blank, which the submit paths treat as having no original price.
				etItemPrice.setText("" + (Math.round(priceTmp)) / 100f);
				etItemOriginPrice.setText( originPriceTmp > 0 ? "" + (Math.round(originPriceTmp)) / 100f : "");				
			}
		}
			
		if (!isCreate) {
			// An existing record's title is locked, and the keyboard goes to the description
			// instead.
			etItemTitle.setEnabled(false);
			etItemTitle.setTextColor(getResources().getColor(R.color.theme_main_color));	  
			SystemUtil.showKeyboard(etItemContent);
		} 
		
		isInitial = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binds only on the first resume after onCreate; later resumes rely on the existing
		// binding or on a submit retrying it.
		if (isInitial) {
			setCurrentConnService();				
		}
		isInitial = false;
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy and clears the field so the connection is released once.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}		
		super.onDestroy();
	}	

	@Override
	public void startActivity(Intent i) {
		super.startActivity(i);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}  

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen leaves the photos and page index as they were.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		switch (requestCode) {
		case Request_Code_Shop_Album_ImagePager:
			if (data != null) {
				// The image pager returns the page last viewed, and the header jumps to it.
				curPhotoIndex = data.getIntExtra("curPageIndex", 0);
				viewpagerPhoto.setCurrentItem(curPhotoIndex, true);
				resetTextViewForPhotoIndex();
			}
			break;
		case Request_Code_Shop_Manage_Photo:
			if (data != null) {
				// An empty or missing "photos" string empties the album: imageUrls becomes null,
				// the adapter shows 0 pages and the counter hides.
				String strPhotosTmp = data.getStringExtra("photos");
				if (strPhotosTmp != null && strPhotosTmp.length() > 0) {
					imageUrls = strPhotosTmp.split(";");
				} else {
					imageUrls = null;
				}
				shouldRefreshForAlbumChanged = true;
				resetDataShopHeader();
			}
			break;	
		default:
			break;
		}		
	}		
	
    /**
     * Dismisses any open dialog first so at most one is shown; it cannot be cancelled, which keeps
     * the user from acting while a request runs.
     */
    private void showPd(boolean isShow){
    	if (pd != null) {
    		pd.dismiss();
    		pd = null;
    	}
    	if (isShow) {
    		pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
    		pd.setCancelable(false);
    		pd.show();
    	}
    }
	@Override
	public void onBackPressed() {
		finishBeforeBack();
		return;		
	}
	private void finishBeforeBack(){
		new AlertDialog.Builder(this).setTitle("真的要退出吗？").setMessage("您在本页填写的内容将不会被保存哦")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton("取消", null).show();
	}
	/**
	 * This runs after any setResult made by a callback. When an existing record's album changed
	 * and it was not deleted, this branch replaces that result with its own. Leaving without an album change keeps
	 * whatever result was set before, or none.
	 */
	@Override
	public void finish() {
		if (!isCreate && shouldRefreshForAlbumChanged) {
			if (isSales) {
				setResultDataFinishWithUpdateSales();
			} else {
				setResultDataFinishWithUpdateItem();
			}
		}	
		super.finish();
	}

	/**
	 * Holds the array given at construction; a changed photo list gets a new adapter from
	 * resetDataShopHeader.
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
			// A null array gives zero pages, so the pager stays empty.
			return images == null ? 0 : images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// Inflates without attaching, then adds the page at index 0 and returns the view
			// itself as the page key.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			// Tapping a page opens the full-screen pager at that position over the activity's
			// current imageUrls; the page viewed there comes back under
			// Request_Code_Shop_Album_ImagePager.
			imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FastClickUtil.isFastDoubleClick()) {
						return;
					}
					
					Intent intent = new Intent(ShopItemCreateActivity.this, ImagePagerActivity.class);
					intent.putExtra("com.lanlaren.wisecity.Images", imageUrls);
					intent.putExtra("com.lanlaren.wisecity.Image_Position", position);
					intent.putExtra("com.lanlaren.wisecity.Show_Bottom", true);
					startActivityForResult(intent, Request_Code_Shop_Album_ImagePager);
				}
			});			
			
			// The spinner shows while loading and hides on both success and failure.
			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches because instantiateItem returns the page view itself as its key object.
			return view.equals(object);
		}

	}
	
	/**
	 * Same as the one-argument form, but with a caller-supplied message.
	 */
	private void showPd(boolean isShow, String message){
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
	/**
	 * A null result from JSONUtils.isValidate or a nonzero state shows a failure toast and keeps
	 * the screen open. On state 0 the album flag is cleared before finish so the "isDelete" result
	 * is not replaced. A JSONException is swallowed after the progress dialog is already hidden.
	 */
	class MDeleteSalesCallBack extends HttpAcceptCallBack {
		
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemCreateActivity.this, jsonStrResult);
				if (jsonObj != null) {
					int iResultStateCode = jsonObj.getInt("state");					
					if (iResultStateCode == 0)	{	// success
						WCApplication.showToast(ShopItemCreateActivity.this, "删除成功");
						shouldRefreshForAlbumChanged = false;
						
						Intent data = new Intent();
						Bundle extras = new Bundle();
						extras.putBoolean("isDelete", true);						
						data.putExtras(extras);
						setResult(RESULT_OK, data);
						finish();						
					} else {	// failed scenario
						WCApplication.showToast(ShopItemCreateActivity.this, "删除失败");
					}
				} else {
					WCApplication.showToast(ShopItemCreateActivity.this, "删除失败");
				}
			} catch (JSONException e) {
			}			
		}
	}			
	/**
	 * On state 0, hands the raw JSON reply back to the caller with refreshPhotosOnly false and
	 * finishes; any other outcome only toasts.
	 */
	class MUpdateSalesCallBack extends HttpAcceptCallBack {
		
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemCreateActivity.this, jsonStrResult);
				if (jsonObj != null) {
					int iResultStateCode = jsonObj.getInt("state");
					
					if (iResultStateCode == 0)	{	// success
						WCApplication.showToast(ShopItemCreateActivity.this, "上传成功");

						Intent data = new Intent();
						Bundle extras = new Bundle();
						
						extras.putBoolean("isDelete", false);		
						extras.putBoolean("refreshPhotosOnly", false);
						extras.putString("jsonStrResult", jsonStrResult);
						
						data.putExtras(extras);
						setResult(RESULT_OK, data);
						finish();						
					} else {	// failed scenario
						WCApplication.showToast(ShopItemCreateActivity.this, "上传失败");
					}
				} else {
					WCApplication.showToast(ShopItemCreateActivity.this, "上传失败");
				}
			} catch (JSONException e) {
			}			
		}
	}	
	/**
	 * State 0 returns the raw reply under "items_jsonStrResult" and finishes. State 1001 with a
	 * non-null "data" shows that text in a dialog whose confirm opens ContactUsActivity, and the
	 * form stays open for retry.
	 */
	class MCreateItemCallBack extends HttpAcceptCallBack {
		
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemCreateActivity.this, jsonStrResult);
				if (jsonObj != null) {
					int iResultStateCode = jsonObj.getInt("state");
					
					if (iResultStateCode == 0)	{	// success
						WCApplication.showToast(ShopItemCreateActivity.this, "上传成功");
						Intent data = new Intent();
						Bundle extras = new Bundle();
												
						extras.putString("items_jsonStrResult", jsonStrResult);
						
						data.putExtras(extras);
						setResult(RESULT_OK, data);												
						finish();
					} else if(iResultStateCode == 1001){
						if(jsonObj.isNull("data")){
							WCApplication.showToast("上传失败");
						}else{
							new AlertDialog.Builder(ShopItemCreateActivity.this).setTitle("温馨提示")
							.setMessage(jsonObj.getString("data")).setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//跳到联系客服
									Intent intent = new Intent(ShopItemCreateActivity.this, ContactUsActivity.class);
									intent.putExtra("isSetToTop", false);
									startActivity(intent);
								}
							}).setNegativeButton("取消", null).show();
						}
						
					}else {	// failed scenario
						WCApplication.showToast("上传失败");
					}
				}else{
					WCApplication.showToast("上传失败");
				}
			} catch (JSONException e) {
			}			
		}
	}	
	/**
	 * State 0 builds the edited-item result and finishes. State 1001 with "data" only shows the
	 * server's message, and other states toast and keep the edits on screen.
	 */
	class MUpdateItemCallBack extends HttpAcceptCallBack {
		
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemCreateActivity.this, jsonStrResult);
				if (jsonObj != null) {
					int iResultStateCode = jsonObj.getInt("state");					
					
					if (iResultStateCode == 0)	{	// success
						WCApplication.showToast(ShopItemCreateActivity.this, "更新成功");

						setResultDataFinishWithUpdateItem();
						finish();	
					} else if(iResultStateCode == 1001){
						if(jsonObj.isNull("data")){
							WCApplication.showToast("上传失败");
						}else{
							new AlertDialog.Builder(ShopItemCreateActivity.this).setTitle("温馨提示")
							.setMessage(jsonObj.getString("data")).setNegativeButton("确定", null).show();
						}
					} else {	// failed scenario
						WCApplication.showToast("更新失败");
					}
				} else {
					WCApplication.showToast("更新失败");
				}
			} catch (JSONException e) {
			}			
		}
	}		    
}

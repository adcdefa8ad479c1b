/*
 * Runs a form that either opens a new shop or edits an existing one, depending on the "isCreate"
 * extra. In edit mode the fields are prefilled from a shop item held in the GlobalUtils singleton.
 * All requests go through HttpConnectionService, which is bound on the first resume and answers
 * through callback classes. A logo comes from the camera or the album and goes through the system
 * crop intent at 640x640. It is then passed to ImageCompress, uploaded, and the server's file name
 * is kept for the later create or update request. The location comes from a map activity, and
 * success returns RESULT_OK with reload flags before finishing.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.ImageCompress;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopCreateActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Kept apart from the 7000-range photo request codes so that onActivityResult can tell a map
	 * result from a photo result.
	 */
	private final static int Request_Code_Shop_Create_Map_Select_LatLong = 1000;
	
	/**
	 * Stays null until onServiceConnected runs, so every request method checks it before use.
	 */
	private HttpConnectionService mService;
	private MConnService mConnService;
	private ProgressDialog pd;
	
	/**
	 * True only between onCreate and the first onResume, so the service is bound once per creation
	 * and not on every resume.
	 */
	private boolean isInitial = false;
	/**
	 * Set only after a successful logo upload; creating a shop requires it, and it decides whether
	 * "logo" is sent.
	 */
	private boolean hasShopLogo = false;
	private boolean isCreate = true;
	/**
	 * Holds the edited shop's id, or 0 when no shop item was passed in.
	 */
	private int shopId = 0;
	
	private WCShopItem mShopItem;
	
	private View viewShopNameBg;
	private TextView tvTopTip;
	private ImageView ivShopAvatar;
	private EditText etShopName;
	private EditText etShopContacts;
	private EditText etShopBusinessHour;
	private EditText etShopAddress;
	private ImageView ivShopAddressTip;
	private EditText etShopBrief;
	private EditText etShopDesc;
	private LinearLayout llShopCheckboxOwnerEntity;
	private CheckBox checkboxHasEntity;
	private Button btnDoCreate;
	
	/**
	 * A latitude within 0.01 of zero means "no location chosen"; the map result handler stores
	 * exactly 0 for that case.
	 */
	private double latitude = 0;
	private double longitude = 0;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	
	/**
	 * Returns early if a connection object already exists, so retry paths never bind twice.
	 * mService is filled later and asynchronously, so a caller that just triggered the bind still
	 * sees null and the user has to tap again.
	 */
	private void setCurrentConnService()
    {
    	if (mConnService != null)
    		return;
    	Intent service = new Intent(ShopCreateActivity.this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(service, mConnService, Context.BIND_AUTO_CREATE);
    }
    /**
     * onServiceConnected casts the binder to HttpConnectionService.MBinder to reach the service
     * instance that all requests use.
     */
    public class MConnService implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder) service; 
        	mService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName className)
        {
        	// Clearing the connection object lets a later setCurrentConnService call bind again.
        	mConnService = null;
        }
    }
    
    /**
     * Checks the trimmed fields in a fixed order and stops at the first failure, showing a toast
     * and then focusing that field or opening its picker. Only when every check passes is the
     * request built, and it is sent only after the confirmation dialog. For example, a name of "
     * A " trims to "A", has length 1, and is rejected as too short.
     */
    private void doCheckBeforeHttp()	{
    	SystemUtil.hideKeyboard(etShopBusinessHour);
		
		String strName = etShopName.getText().toString().trim();
		String strContacts = etShopContacts.getText().toString().trim();
		String strBusinessHours = etShopBusinessHour.getText().toString().trim();
		String strAddress = etShopAddress.getText().toString().trim();
		String strBrief = etShopBrief.getText().toString().trim();
		String strDescription = etShopDesc.getText().toString().trim();
		
		if (strName.length() < 2)	{
			WCApplication.showToast(ShopCreateActivity.this, "店名至少2个字");
			SystemUtil.showKeyboard(etShopName);
		}	else if (strName.length() > 15)	{
			WCApplication.showToast(ShopCreateActivity.this, "店名最多15个字");
			SystemUtil.showKeyboard(etShopName);
		}	else if (isCreate && !hasShopLogo)	{
			WCApplication.showToast(ShopCreateActivity.this, "请添加店面形象");
			clickedIvShopAvatar();
		}	else if(strContacts.length() < 1)	{
			WCApplication.showToast(ShopCreateActivity.this, "请填写联系电话");
			SystemUtil.showKeyboard(etShopContacts);
		}	else if(strContacts.length() > 60)	{
			WCApplication.showToast(ShopCreateActivity.this, "联系电话最多60位");
			SystemUtil.showKeyboard(etShopContacts);
		}	else if(strBusinessHours.length() < 1)	{
			WCApplication.showToast(ShopCreateActivity.this, "请填写营业时间");
			SystemUtil.showKeyboard(etShopBusinessHour);
		}	else if(strBusinessHours.length() > 60)	{
			WCApplication.showToast(ShopCreateActivity.this, "营业时间最多60位");
			SystemUtil.showKeyboard(etShopBusinessHour);
		}	else if(strAddress.length() < 1)	{
			WCApplication.showToast(ShopCreateActivity.this, "请填写店面地址");
			SystemUtil.showKeyboard(etShopAddress);
		}	else if(strAddress.length() > 120)	{
			WCApplication.showToast(ShopCreateActivity.this, "地址最多120个字");
			SystemUtil.showKeyboard(etShopAddress);
		}	else if(Math.abs(latitude) < 0.01)	{
			WCApplication.showToast(ShopCreateActivity.this, "请点选店面位置");
			clickIvShopAddressTip();
		}	else if(strBrief.length() < 1)	{
			WCApplication.showToast(ShopCreateActivity.this, "请给您的店铺写一句话签名吧");
			SystemUtil.showKeyboard(etShopBrief);
		}	else if(strBrief.length() > 30)	{
			WCApplication.showToast(ShopCreateActivity.this, "签名最多30个字");
			SystemUtil.showKeyboard(etShopBrief);
		}	else if(strDescription.length() < 1)	{
			WCApplication.showToast(ShopCreateActivity.this, "请填写详细描述");
			SystemUtil.showKeyboard(etShopDesc);
		}	else	{
			final Bundle params = new Bundle();
			// The name is sent only on create, because edit mode disables the name field and the
			// create dialog says the name cannot be changed.
			if (isCreate)
				params.putString("name", strName);
			params.putString("contacts", strContacts);
			params.putString("businessHours", strBusinessHours);
			params.putString("address", strAddress);
			// Coordinates are sent as integers scaled by one million, with the cast cutting toward
			// zero: 31.2304167 becomes 31230416. Values up to ±180 degrees still fit in an int.
			params.putInt("latitude", (int)(latitude * 1000000));
			params.putInt("longitude", (int)(longitude * 1000000));
			params.putString("brief", strBrief);
			params.putString("description", strDescription);
			// remotePath is the file name the server returned for the uploaded logo.
			if (hasShopLogo)
				params.putString("logo", remotePath);
			
			// A create request adds isBoss=1 and the entity checkbox as 1 or 0; an update request
			// adds shopId instead.
			if (isCreate)	{//Create Shop
				params.putInt("isBoss", 1);
				params.putInt("entity", checkboxHasEntity.isChecked() ? 1 : 0);
				
				//Show Dialog for Create Shop
				new AlertDialog.Builder(this)
				.setTitle("确定要开店吗？")
				.setMessage("创建之后不可删除该店面，并且不可修改店面名字")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// params is final so the dialog listener can capture it; nothing is sent
						// unless the user confirms.
						doHttpCreate(params);
					}
				})
				.setNegativeButton("取消", null)
				.show();
				
			}	else	{//Update Shop 
				params.putInt("shopId", shopId);
				
				//Show Dialog for Update Shop
				new AlertDialog.Builder(this)
				.setTitle("确定要修改吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doHttpUpdate(params);
					}
				})
				.setNegativeButton("取消", null)
				.show();
			}
		}
    }
    
    /**
     * If the service is not bound yet, the request is dropped rather than queued: a retry toast
     * appears, binding starts, and the user must submit again. The progress dialog shown here is
     * dismissed by MCreateCallBack.
     */
    private void doHttpCreate(Bundle params)	{
    	if (mService != null){
    		showPd(true, "请稍等...");
    		mService.doConnServer("shop/createApi", HttpConnectionUtils.Verb.POST, params, new MCreateCallBack());
        }
        else{
        	WCApplication.showToast(ShopCreateActivity.this, "请重试");
        	setCurrentConnService();
        }
    }
    /**
     * Mirrors doHttpCreate, but posts to the update endpoint and its reply goes to
     * MUpdateCallBack.
     */
    private void doHttpUpdate(Bundle params)	{
    	if (mService != null){
    		showPd(true, "请稍等...");
    		mService.doConnServer("shop/updateApi", HttpConnectionUtils.Verb.POST, params, new MUpdateCallBack());
        }
        else{
        	WCApplication.showToast(ShopCreateActivity.this, "请重试");
        	setCurrentConnService();
        }
    }
    
    /**
     * Must run after setContentView and after isCreate is read, since the title, tip, name field,
     * checkbox row and button text all depend on the mode. It ends by filling in the existing shop
     * data.
     */
    private void getAllWidgets()	{
    	ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText(isCreate ? "手机开店" : "店面修改");
		
		tvTopTip = (TextView) findViewById(R.id.shop_create_tv_top_tip);
		tvTopTip.setText("您最多可以开2个店面");
		tvTopTip.setVisibility(isCreate ? View.VISIBLE : View.GONE);
		
		ivShopAvatar = (ImageView) findViewById(R.id.shop_create_iv_avatar);
		ivShopAvatar.setOnClickListener(this);
		
		viewShopNameBg = findViewById(R.id.shop_create_view_shop_name_bg);
		etShopName = (EditText) findViewById(R.id.shop_create_et_shop_name);
		// In edit mode the name field can be neither edited nor focused.
		etShopName.setEnabled(isCreate);
		etShopName.setFocusable(isCreate);
		etShopContacts = (EditText) findViewById(R.id.shop_create_et_shop_contacts);
		etShopBusinessHour = (EditText) findViewById(R.id.shop_create_et_shop_businesshour);
		etShopAddress = (EditText) findViewById(R.id.shop_create_et_shop_address);
		ivShopAddressTip = (ImageView) findViewById(R.id.shop_create_iv_shop_address_tip);
		ivShopAddressTip.setOnClickListener(this);
		// The tip icon's selected state shows whether a location has been chosen.
		ivShopAddressTip.setSelected(false);
		etShopBrief = (EditText) findViewById(R.id.shop_create_et_shop_brief);
		etShopDesc = (EditText) findViewById(R.id.shop_create_et_shop_desc);
		
		llShopCheckboxOwnerEntity = (LinearLayout) findViewById(R.id.shop_create_linearlayout_checkbox);
		llShopCheckboxOwnerEntity.setVisibility(isCreate ? View.VISIBLE : View.GONE);
		checkboxHasEntity = (CheckBox) findViewById(R.id.shop_create_checkbox_hasentity);
		
		btnDoCreate = (Button) findViewById(R.id.shop_create_btn_do);
		btnDoCreate.setText(isCreate ? "立 即 开 店" : "立 即 修 改");
		btnDoCreate.setOnClickListener(this);

		setDataInitial();
    }
    
    /**
     * Fills the form only in edit mode when a shop item exists. The coordinates are copied so
     * validation passes without reopening the map. hasShopLogo stays false, so the shown logo is
     * not re-sent unless a new one is uploaded.
     */
    private void setDataInitial()	{
    	if ((!isCreate) && (mShopItem != null))	{
    		viewShopNameBg.setVisibility(View.GONE);
			etShopName.setText(mShopItem.getName());
			imageLoader.displayImage(mShopItem.getLogo(), ivShopAvatar, options, null);
			etShopContacts.setText(mShopItem.getContacts());
			etShopBusinessHour.setText(mShopItem.getBusinessHours());
			etShopAddress.setText(mShopItem.getAddress());
			latitude = mShopItem.getLatitude();
			longitude = mShopItem.getLongitude();
			ivShopAddressTip.setSelected(true);
			etShopBrief.setText(mShopItem.getBrief());
			etShopDesc.setText(mShopItem.getDesc());
    	}	else	{
    		viewShopNameBg.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Passes the theme colour, plus the current coordinates when one is set, so the map can start
     * there. The 0.01 threshold matches the check in doCheckBeforeHttp.
     */
    private void clickIvShopAddressTip()	{
    	Intent intent = new Intent(ShopCreateActivity.this, WCMapLatLongSelectActivity.class);
		intent.putExtra("currentThemeColor", ShopCreateActivity.this.getResources().getColor(R.color.theme_map_color));
		if (Math.abs(latitude) > 0.01)	{
			intent.putExtra("hasInitialData", true);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
		}	else	{
			intent.putExtra("hasInitialData", false);
		}
		startActivityForResult(intent, Request_Code_Shop_Create_Map_Select_LatLong);
    }
    
	@Override
	public void onClick(View v) {
		// Taps that FastClickUtil reports as a fast double click are ignored entirely.
		if (FastClickUtil.isFastDoubleClick()) return;
		
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finishBeforeBack();
			break;
		case R.id.shop_create_iv_avatar:
			clickedIvShopAvatar();
			break;
		case R.id.shop_create_iv_shop_address_tip:
			clickIvShopAddressTip();
			break;
		case R.id.shop_create_btn_do:
			doCheckBeforeHttp();
			break;

		default:
			break;
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the custom title bar to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_create);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		// Default image URI; the camera and album paths replace it with a new MediaStore entry.
		photoUri = Uri.parse(IMAGE_FILE_LOCATION);
		
		Intent intentCreate = getIntent();
		if (intentCreate != null)	{
			Bundle bundleCreate = intentCreate.getExtras();
			if (bundleCreate != null)	{
				// isCreate defaults to true, and when the intent carries no extras the field keeps
				// its initial true.
				isCreate = bundleCreate.getBoolean("isCreate", true);
				mShopItem = GlobalUtils.getInstance().shopItemForCreateActivity;
				shopId = (mShopItem == null) ? 0 :  mShopItem.getIdd();
			}
		}

		// Loader options for the existing logo in edit mode: no delay, view cleared first, disc
		// cache, exact scaling, RGB_565 bitmaps, EXIF handling and a 300 ms fade.
		options = new DisplayImageOptions.Builder()
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
		getAllWidgets();
		
		// Set last so the onResume that follows performs the one-time bind.
		isInitial = true;
	}
	
	@Override
	protected void onResume()	{	
		super.onResume();
		
		if (isInitial)	{
			setCurrentConnService();
		}
		
		isInitial = false;
	}
	
	@Override
    protected void onDestroy() {
        // Unbinds only while a connection object is held, then drops it.
        if (mConnService != null){
        	unbindService(mConnService);
        	mConnService = null;
        }

        super.onDestroy();
    }
	
	@Override
    public void startActivity(Intent intent) {

        super.startActivity(intent);
    }
    /**
     * Only delegates to Activity; the pickers and the map screen in this class start through it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        super.startActivityForResult(intent, requestCode);
    }
    
    private Uri photoUri;
    private Uri cropSourceUri;
    /**
     * Codes for the camera capture, crop and album results handled in onActivityResult.
     */
    private static final int INTENT_REQUEST_CODE_CAMERA_Circle = 7000;
	private static final int INTENT_REQUEST_CODE_CAMERA_Circle_Crop = 7001;
	private static final int INTENT_REQUEST_CODE_ALBUM_Circle = 7002;
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/imguploadtmp.jpg";
	
	/**
	 * Returns null for a null URI, a missing file, or a stream BitmapFactory cannot decode. The
	 * stream is closed in finally, and errors on close are ignored.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri){  
        Bitmap bitmap = null;  
        InputStream in = null;
        try {  
            in = uri == null ? null : getContentResolver().openInputStream(uri);
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);  
        } catch (FileNotFoundException e) {  
            return null;  
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }
        return bitmap;  
   }  

    /**
     * The back key uses the same confirmation as the title bar's back button.
     */
    @Override  
    public void onBackPressed() {
    	finishBeforeBack();
    } 
    
    /**
     * Finishes only when the user confirms; the form content is never saved.
     */
    private void finishBeforeBack()	{
    	new AlertDialog.Builder(this)
		.setTitle("真的要退出吗？")
		.setMessage("您在本页填写的内容将不会被保存哦")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShopCreateActivity.this.finish();
			}
		})
		.setNegativeButton("取消", null)
		.show();
    }
    
    @Override
    public void finish() {

        super.finish();
    }
    
    /**
     * Any current dialog is dismissed first, so at most one is held; calling with isShow false
     * just dismisses it.
     */
    private void showPd(boolean isShow, String str)	{
    	if (pd != null){
			pd.dismiss();
			pd = null;
		}
		if (isShow)	{
			pd = DialogUtils.getProgressDialogWithMessage(ShopCreateActivity.this, str);
			pd.setCancelable(false);
			pd.show();
		}
    }
 
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
               super.onActivityResult(requestCode, resultCode, data);  
             // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored.
             if (resultCode == RESULT_OK) {  
                       switch (requestCode) { 
                       case Request_Code_Shop_Create_Map_Select_LatLong:
                    	   if (data != null)	{
                    		   // The returned address replaces the typed one even when the
                    		   // coordinates turn out unusable.
                    		   etShopAddress.setText(data.getStringExtra("address"));
                    		   latitude = data.getDoubleExtra("latitude", 0);
                    		   longitude = data.getDoubleExtra("longitude", 0);
                    		   // A latitude below the threshold resets both coordinates to 0, so
                    		   // the pair counts as unset and the tip shows unselected.
                    		   if (Math.abs(latitude) > 0.01)	{
                    			   ivShopAddressTip.setSelected(true);
                    		   }	else	{
                    			   ivShopAddressTip.setSelected(false);
                    			   latitude = 0;
                    			   longitude = 0;
                    		   }
                    	   }
                    	   break;
                       // The camera wrote the photo to photoUri, so that URI becomes the crop
                       // source, and the crop writes its output back to the same URI.
                       case INTENT_REQUEST_CODE_CAMERA_Circle:  
                            cropSourceUri = photoUri;
                            cropImageAfterCamera();
                            break;
                       case INTENT_REQUEST_CODE_CAMERA_Circle_Crop:
                    	    // If the cropped image cannot be decoded nothing happens, and the user
                    	    // can pick again.
                    	    Bitmap tmpBm = decodeUriAsBitmap(photoUri);
                            if (tmpBm != null)  {
                              String targetPath = ImageCompress.compressCircleBitmap(this, tmpBm); 
                              // Stored in the field because MUploadImageCallBack later reads
                              // targetPath to show the local picture.
                              this.targetPath = targetPath;
                              
                              doUploadImage();
                            }
                            break;
                       case INTENT_REQUEST_CODE_ALBUM_Circle:  
                            try {  
                                     // For an album pick, the chosen image is the crop source,
                                     // and the crop writes to a new media entry. If data is null, the
                                     // exception is swallowed and nothing further happens.
                                     cropSourceUri = data.getData();
                                     photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                                     cropImageAfterCamera();
                            } catch (Exception e) {
                            }  
                            break;  
                       default:  
                            break;  
                       }  
             }  
      }
    
    /**
     * Index 0 of the chooser starts the camera and index 1 starts the album.
     */
    private void clickedIvShopAvatar()	{
    	new AlertDialog.Builder(this)
		.setTitle("设置店面形象照片")
		.setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					startPickPhotoCamera();
					break;
				case 1:
					startPickPhotoAlbum();
					break;

				default:
					break;
				}
			}
		})
		.show();
    }
    
    /** 
	 * 开启摄像头拍照 
	 */

	private void startPickPhotoCamera() {

	         // An empty MediaStore image row is inserted, and the camera is told to write the full
	         // photo to it.
	         Intent  mIntent = new Intent();  
	         ContentValues values = new ContentValues();
	         photoUri = ShopCreateActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	         mIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);  
	         mIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);  
	         startActivityForResult(mIntent, INTENT_REQUEST_CODE_CAMERA_Circle);
	}
	
	/** 
	 * 拍照后剪切图片 
	 */

	private void cropImageAfterCamera() {

	         // Requests a 1:1 crop scaled to 640x640 JPEG, written to a URI and not returned as
	         // intent data.
	         Intent intent = new Intent("com.android.camera.action.CROP");
	         
	         intent.setDataAndType(cropSourceUri, "image/*");
	         intent.putExtra("crop", "true");  
	         intent.putExtra("aspectX", 1);  
	         intent.putExtra("aspectY", 1);  
	         intent.putExtra("outputX", 640);  
	         intent.putExtra("outputY", 640);
	         intent.putExtra("scale", true);
	         // The crop writes its result to photoUri. The crop result handler then
	         // decodes that URI, so both steps must keep using this one field.
	         intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	         intent.putExtra("return-data", false);
	         intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	         intent.putExtra("noFaceDetection", true);

	         startActivityForResult(intent,INTENT_REQUEST_CODE_CAMERA_Circle_Crop);

	}
	
	/** 
	 * 本地相册选择图片 
	 */

	private void startPickPhotoAlbum() {

	         // Picks an existing image from external storage; its URI comes back in the result
	         // data.
	         Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	         intent.setType("image/*");
	         startActivityForResult(intent, INTENT_REQUEST_CODE_ALBUM_Circle);

	}
	
	/**
	 * On state 0 it stores the server file name, marks the logo as present and shows the local
	 * compressed file. Any other state, a null validation result or a JSON error only shows a
	 * retry toast and leaves hasShopLogo unchanged.
	 */
	private class MUploadImageCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {

			if (pd != null){
				pd.dismiss();
				pd = null;
			}

			try	{
				JSONObject jsonResult = JSONUtils.isValidate(ShopCreateActivity.this, jsonStrResult);
				if (jsonResult != null && jsonResult.getInt("state") == 0)	{
					WCApplication.showToast("上传成功");
					remotePath = jsonResult.getJSONObject("data").getString("file_name");

					//DISPLAY LOCAL PICTURE
					hasShopLogo = true;
					// The parsed-and-restored string is used directly as a file path for decoding.
					Bitmap tmpBm = BitmapFactory.decodeFile(Uri.parse(targetPath).toString());
					ivShopAvatar.setImageBitmap(tmpBm);
				}
				else{
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
/**
 * targetPath is the local compressed image file, and remotePath is the name the server gave it
 * after upload.
 */
private String targetPath, remotePath;
    
    /**
     * Does nothing when there is no compressed file. If the service is unbound it starts binding,
     * but the upload is not retried automatically. Otherwise it makes a file name from the prefix
     * and sends the name and the local file as two separate bundles.
     */
    private void doUploadImage()	{
    	if (targetPath != null)	{
    		if (mService == null){
            	WCApplication.showToast(ShopCreateActivity.this, "请重试");
            	setCurrentConnService();	
        	}
        	else{
        		final String FILE_BIRD = "/p/sl/l_";
        		String fileName = GlobalUtils.generateFileName(FILE_BIRD);
				pd =  DialogUtils.getProgressDialogWithMessage(ShopCreateActivity.this, "请稍等...");
				pd.setCancelable(false);
				pd.show();
	    		
	    		Bundle infoMap = new Bundle();
	    		infoMap.putString("file_name", fileName);
	    		Bundle fileMap = new Bundle();
	    		fileMap.putString("file_from_app", targetPath);
        		mService.doConnServerUpload("/uploadFile/uploadApi", HttpConnectionUtils.Verb.POST, infoMap, fileMap, new MUploadImageCallBack());
        	}
    	}
    }
    /**
     * State 0 returns RESULT_OK with shouldReloadMyShop true and finishes. State 1001 shows the
     * server's "data" text in a dialog, or a generic failure toast if that text is null. Anything
     * else, including a null validation result, shows a retry toast.
     */
    private class MCreateCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);

			try	{		
				JSONObject jsonResult = JSONUtils.isValidate(ShopCreateActivity.this, jsonStrResult);
				/*
				 * state 成功 0
				 * 1001 data["data"]内为提示描述
				 */
				if (jsonResult != null && jsonResult.getInt("state") == 0)	{
					WCApplication.showToast(ShopCreateActivity.this, "上传成功\n请等待审核");
					Intent intent = new Intent();
					intent.putExtra("shouldReloadMyShop", true);
					ShopCreateActivity.this.setResult(Activity.RESULT_OK, intent);
					ShopCreateActivity.this.finish();
				}	else if (jsonResult != null && jsonResult.getInt("state") == 1001)	{
					if (jsonResult.isNull("data"))
						WCApplication.showToast("创建失败");
					else	{
						new AlertDialog.Builder(ShopCreateActivity.this)
						.setTitle("温馨提示")
						.setMessage(jsonResult.getString("data"))
						.setNegativeButton("确定", null)
						.show();
					}
				}	else	{
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
				
			}
		}
	}
    /**
     * On state 0 it returns RESULT_OK with shouldReloadMyShop false and shouldRefreshShopDetail
     * true, then finishes. Every other outcome shows a retry toast and keeps the form open.
     */
    private class MUpdateCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);

			try	{		
				JSONObject jsonResult = JSONUtils.isValidate(ShopCreateActivity.this, jsonStrResult);
				/*
				 * state 成功 0
				 */
				if (jsonResult != null && jsonResult.getInt("state") == 0)	{
					WCApplication.showToast(ShopCreateActivity.this, "修改成功");
					Intent intent = new Intent();
					intent.putExtra("shouldReloadMyShop", false);
					intent.putExtra("shouldRefreshShopDetail", true);
					ShopCreateActivity.this.setResult(Activity.RESULT_OK, intent);
					ShopCreateActivity.this.finish();
				}	else	{
					WCApplication.showToast(ShopCreateActivity.this, "请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast(ShopCreateActivity.this, "请重试");
				
			}
		}
	}
}

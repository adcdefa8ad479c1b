/*
 * Runs a form that creates a new club, or edits an existing one when the launching Intent carries
 * a serialized "clubItem" extra. onCreate reads that extra, then builds and fills the widgets, and
 * the first onResume binds HttpConnectionService. Its connection callback sets mService, which
 * every upload and create or update request needs. A logo goes from camera or album through the
 * system crop screen, is compressed and uploaded, and the server's file name is kept for the
 * submit. Submitting validates the fields, asks for confirmation, and posts to the create or
 * update API; on state 0 the activity finishes with RESULT_OK.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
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

import com.lanlaren.wisecity.model.item.WCClubItem;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建或者修改俱乐部的界面。 如果传进来的Intent里面带有一个clubItem的对象
 * 就直接当做是修改Club的，否则就是新建。
 * 新建：上传本地Logo文件，输入法标题描述，勾选加入俱乐部是否需要审核，调用接口建立新的俱乐部
 * 修改：更新Logo，更新地址，更新描述，更新是否需要审核加入，调用接口更新
 *
 */
public class ClubCreateActivity extends Activity implements View.OnClickListener{
	/**
	 * Non-null means edit mode, which isUpdateModule tests; it is read from the Intent before any
	 * widget is set up.
	 */
	private WCClubItem _originClubItem;
	/**
	 * Where the camera and the crop screen write their image; after cropping it is decoded from
	 * here.
	 */
	private Uri photoUri;
	/**
	 * When non-null, the crop reads this album image instead of photoUri; a camera result sets it
	 * back to null.
	 */
	private Uri cropSourceUri;
	/**
	 * True only from onCreate to the first onResume, so binding starts once for each creation.
	 */
	private boolean isInitial = false;
	private final static int INTENT_REQUEST_CODE_CAMERA_Circle = 7000;
	private final static int INTENT_REQUEST_CODE_CAMERA_Circle_Crop = 7001;
	private final static int INTENT_REQUEST_CODE_ALBUM_Circle = 7002;
	/**
	 * Null until MConnService connects and again after a disconnect; every network method checks
	 * it first.
	 */
	private HttpConnectionService mService;
	private MConnService mConnService;
	private ProgressDialog pd;
	/**
	 * Local path of the compressed logo returned by ImageCompress; this is the file that gets
	 * uploaded.
	 */
	private String targetPath;
	private String remotePath;
	/**
	 * Set only after an upload succeeds; a logo is required to create a club but optional when
	 * editing.
	 */
	private boolean hasClubLogo = false;
	
	
	private ImageView ivClubLogo;
	private EditText etClubTitle;
	private EditText etClubLocation;
	private EditText etClubBrief;
	private EditText etClubDesc;
	private CheckBox checkboxClubJoinLimit;
	private TextView tvClubJoinLimitTip;
	private Button btnDoCreate;
	
	private DisplayImageOptions optionsLogo;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * If a connection object exists, binding has already started and this returns. mService is set
	 * later by the connection callback, so a call made just after this one still sees null, which
	 * is why callers only ask the user to retry.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(service, mConnService, Service.BIND_AUTO_CREATE);
	}
	

	/**
	 * Checks run in order and stop at the first failure, which shows a toast and opens the
	 * keyboard on that field. Trimmed lengths must be title 1–15, location 1–20, brief 1–30 and
	 * description 1–3000. For example, a 16-character title fails at the second title check even
	 * if other fields are also bad. Creating without an uploaded logo reopens the logo picker.
	 */
	private void doCheckBeforeHttp() {
		SystemUtil.hideKeyboard(etClubTitle);
		final String strTitle = etClubTitle.getText().toString().trim();
		final String strLocation = etClubLocation.getText().toString().trim();
		final String strBrief = etClubBrief.getText().toString().trim();
		final String strDescription = etClubDesc.getText().toString().trim();
		if (!isUpdateModule() && !hasClubLogo) {
			WCApplication.showToast(ClubCreateActivity.this, "请设置俱乐部Logo");
			clickedIvClubLogo();
		} else if (strTitle.length() < 1) {
			WCApplication.showToast(ClubCreateActivity.this, "请填写俱乐部名");
			SystemUtil.showKeyboard(etClubTitle);
		} else if (strTitle.length() > 15) {
			WCApplication.showToast(ClubCreateActivity.this, "俱乐部名最多15个字");
			SystemUtil.showKeyboard(etClubTitle);
		} else if (strLocation.length() < 1) {
			WCApplication.showToast(ClubCreateActivity.this, "请填写活动区域");
			SystemUtil.showKeyboard(etClubLocation);
		} else if (strLocation.length() > 20) {
			WCApplication.showToast(ClubCreateActivity.this, "活动区域最多20个字");
			SystemUtil.showKeyboard(etClubLocation);
		} else if (strBrief.length() < 1) {
			WCApplication.showToast(ClubCreateActivity.this, "请填写俱乐部的口号");
			SystemUtil.showKeyboard(etClubBrief);
		} else if (strBrief.length() > 30) {
			WCApplication.showToast(ClubCreateActivity.this, "口号最多30个字");
			SystemUtil.showKeyboard(etClubBrief);
		} else if (strDescription.length() < 1) {
			WCApplication.showToast(ClubCreateActivity.this, "请填写俱乐部的介绍内容");
			SystemUtil.showKeyboard(etClubDesc);
		} else if (strDescription.length() > 3000) {
			WCApplication.showToast(ClubCreateActivity.this, "介绍内容不超过3000字");
			SystemUtil.showKeyboard(etClubDesc);
		} else {
			final Bundle params = new Bundle();
	    	// Title is sent only on create, because an existing club's name cannot be changed.
	    	if (!isUpdateModule()) {
	    		params.putString("title", strTitle);
	    	}
	    	params.putString("brief", strBrief);
	    	params.putString("address", strLocation);
	    	params.putString("description", strDescription);
	    	// A checked box sends 0 and an unchecked box sends 1, matching the tip text: checked
	    	// means joining needs no review.
	    	params.putInt("joinLimit", checkboxClubJoinLimit.isChecked()?0:1);
	    	// The logo is included only after an upload in this session, so an edit without a new
	    	// logo leaves the server's logo as it is.
	    	if (hasClubLogo) {
	    		params.putString("logo", remotePath);
	    	}
	    	if (!isUpdateModule()) {
		    	new AlertDialog.Builder(ClubCreateActivity.this)
	    		.setTitle("确定要创建吗？")
	    		.setMessage("温馨提示：创建成功后，俱乐部的名字不可修改哦")
	    		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				doHttpCreate(params);
	    			}
	    		}).setNegativeButton("取消", null).show();
	    	} else {
	    		// Update requests name the club by the id of the item passed in.
	    		params.putInt("id", _originClubItem.getIdd());
	    		new AlertDialog.Builder(ClubCreateActivity.this)
	    		.setTitle("确定要修改吗？")
	    		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				doHttpUpdate(params);
	    			}
	    		}).setNegativeButton("取消", null).show();
	    	}
		} 
	}
	
	/**
	 * The progress dialog is shown first. If the service is not bound yet, the dialog is closed
	 * and a bind is attempted; the params are dropped, so the user must tap the button again.
	 */
	private void doHttpCreate(Bundle params) {
		showPd(true, "请稍等...");
		if (mService != null) {
			mService.doConnServer("club/createApi", HttpConnectionUtils.Verb.POST, params, new MCreateCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast(ClubCreateActivity.this, "请重试");
			setCurrentConnService();
		}
	}
	
	private void doHttpUpdate(Bundle params) {
		showPd(true, "请稍等...");
		if (mService != null) {
			mService.doConnServer("club/updateApi", HttpConnectionUtils.Verb.POST, params, new MUpdateCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast(ClubCreateActivity.this, "请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * State 0 ends the activity with RESULT_OK. State 1001 shows the server's "data" text in a
	 * dialog, or a generic failure toast when it is absent. Any other state, a null result from
	 * JSONUtils.isValidate, or a parse error asks the user to retry.
	 */
	private class MCreateCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubCreateActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast(ClubCreateActivity.this, "上传成功");
					Intent data = new Intent();
					ClubCreateActivity.this.setResult(RESULT_OK, data);
					ClubCreateActivity.this.finish();
				} else if (jsonObj != null && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("创建失败");
					} else {
						new AlertDialog.Builder(ClubCreateActivity.this)
						.setTitle("温馨提示")
						.setMessage(jsonObj.getString("data"))
						.setNegativeButton("确定", null)
						.show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast(ClubCreateActivity.this, "请重试");
			}
		}
	}
	
	/**
	 * Only state 0 counts as success here; every other outcome, null included, shows the retry
	 * toast and keeps the form open.
	 */
	private class MUpdateCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubCreateActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast(ClubCreateActivity.this, "修改成功");
					Intent data = new Intent();
					ClubCreateActivity.this.setResult(RESULT_OK, data);
					ClubCreateActivity.this.finish();
				} else {
					WCApplication.showToast(ClubCreateActivity.this, "请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast(ClubCreateActivity.this, "请重试");
			}
		}
	}
	
	/**
	 * Must run after setContentView and after _originClubItem is set, because the title and button
	 * labels depend on the mode. It ends by filling the fields.
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvTitle.setText(isUpdateModule()?"俱乐部修改":"创建俱乐部");
		
		TextView tvTopTip = (TextView)findViewById(R.id.club_create_tv_top_tip);
		tvTopTip.setText("各种民间组织的掌上乐园！\n\n为你定制专属的俱乐部空间：沉淀俱乐部活动，宣扬俱乐部文化，发展俱乐部粉丝！");
		
		ivClubLogo = (ImageView)findViewById(R.id.club_create_iv_logo);
		ivClubLogo.setOnClickListener(this);
		
		etClubTitle = (EditText)findViewById(R.id.club_create_et_club_title);
		etClubLocation = (EditText)findViewById(R.id.club_create_et_club_location);
		etClubBrief = (EditText)findViewById(R.id.club_create_et_club_brief);
		etClubDesc = (EditText)findViewById(R.id.club_create_et_club_desc);
		
		LinearLayout clubJoinLimitLinearLayout = (LinearLayout)findViewById(R.id.club_create_linearlayout_joinlimit);
		clubJoinLimitLinearLayout.setOnClickListener(this);
		checkboxClubJoinLimit = (CheckBox)findViewById(R.id.club_create_checkbox_joinlimit);
		tvClubJoinLimitTip = (TextView)findViewById(R.id.club_create_textview_joinlimit_tip);
		
		btnDoCreate = (Button)findViewById(R.id.club_create_btn_do);
		btnDoCreate.setText(isUpdateModule()?"立 即 修 改":"立 即 创 建");
		btnDoCreate.setOnClickListener(this);
		
		setDataInitial();
	}
	
	/**
	 * In create mode only the tip is set, to match the checkbox's initial state. In edit mode the
	 * stored logo, texts and join rule are loaded.
	 */
	private void setDataInitial() {
		if (_originClubItem == null) {
			refreshJoinLimitCheckboxTip();
		} else {
			if (_originClubItem != null 
					&& _originClubItem.getLogo() != null && _originClubItem.getLogo().length() > 0) {
				// The tag records which URL this view is waiting for. When loading completes with
				// a different URL, the default picture is shown instead, and the tag is then
				// cleared.
				ivClubLogo.setTag(_originClubItem.getLogo());
				imageLoader.displayImage(_originClubItem.getLogo(), ivClubLogo, optionsLogo, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (!imageUri.equals(ivClubLogo.getTag())) {
							ivClubLogo.setImageResource(R.drawable.default_pic100b_3dot2);
						}
						ivClubLogo.setTag("");
					}});
			} else {
				ivClubLogo.setTag("");
				ivClubLogo.setImageResource(R.drawable.default_pic100b_3dot2);
			}
			etClubTitle.setText(_originClubItem.getTitle());
			etClubLocation.setText(_originClubItem.getAddress());
			etClubBrief.setText(_originClubItem.getBrief());
			etClubDesc.setText(_originClubItem.getDesc());
			
			//不允许修改标题
			etClubTitle.setEnabled(!isUpdateModule());
			etClubTitle.setFocusable(!isUpdateModule());
			
			// A stored joinLimit above 0 leaves the box unchecked (review needed). For example, 1
			// gives unchecked and 0 gives checked, so the value sent at submit matches what was
			// loaded.
			checkboxClubJoinLimit.setChecked(_originClubItem.getJoinLimit()>0?false:true);
			refreshJoinLimitCheckboxTip();
		}
	}
	
	private void refreshJoinLimitCheckboxTip() {
		if (checkboxClubJoinLimit.isChecked()) {
			tvClubJoinLimitTip.setText("其他人申请加入俱乐部，不需要审核");
		} else {
			tvClubJoinLimitTip.setText("其他人申请加入俱乐部，需要审核");
		}
	}
	
	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped, so a double tap cannot open two dialogs or start two
		// requests.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finishBeforeBack();
				break;
			case R.id.club_create_iv_logo:
				clickedIvClubLogo();
				break;
			case R.id.club_create_btn_do:
				doCheckBeforeHttp();
				break;
			case R.id.club_create_linearlayout_joinlimit:
				// Tapping anywhere on the row flips the checkbox, and the tip text is refreshed to
				// match.
				checkboxClubJoinLimit.setChecked(!checkboxClubJoinLimit.isChecked());
				refreshJoinLimitCheckboxTip();
				break;
			default:
				break;
			}
		}
		
	}

	private boolean isUpdateModule() {
		return _originClubItem!=null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature must be requested before setContentView, and its layout is set
		// afterward.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_club_create);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		String IMAGE_FILE_LOCATION = "file:///sdcard/imguploadtmp.jpg";
		// This default target is replaced by a MediaStore entry as soon as the camera or album
		// flow starts.
		photoUri = Uri.parse(IMAGE_FILE_LOCATION);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("clubItem")) {
				_originClubItem = (WCClubItem)bundle.getSerializable("clubItem");
			}
		}
		// The same placeholder drawable is used for an empty URI, a failed load and an image still
		// loading.
		optionsLogo = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_pic100b_3dot2)
		.showImageOnFail(R.drawable.default_pic100b_3dot2)
		.showImageOnLoading(R.drawable.default_pic100b_3dot2)
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
		getAllWidgets();
		isInitial = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume after creation binds; later resumes rely on the network methods
		// calling setCurrentConnService again when mService is null.
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}
	
	@Override
	protected void onDestroy() {
		// mConnService is null only when binding never started. In that case unbinding is skipped here.
		if (mConnService != null) {
			this.unbindService(mConnService);
			// Clearing the reference keeps a second onDestroy pass from unbinding twice.
			mConnService = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * The binder is cast to HttpConnectionService.MBinder, so the bound service must return that
	 * binder type.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Returns null for a null uri, a stream that cannot be opened, an IOException
	 * (FileNotFoundException included) or data that does not decode. The stream is closed in
	 * finally even when decoding throws.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri){
		Bitmap bitmap = null;
		try {
			InputStream in = uri == null ? null : getContentResolver().openInputStream(uri);
			if (in != null) {
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e){
			
		}
		return bitmap;
	}
	
	@Override
	public void onBackPressed() {
		finishBeforeBack();
	}
	
	/**
	 * The back arrow and the system back key both lead here, and the activity finishes only when
	 * the user confirms.
	 */
	private void finishBeforeBack() {
		new AlertDialog.Builder(ClubCreateActivity.this)
		.setTitle("真的要退出吗？")
		.setMessage("您在本页填写的内容将不会被保存哦")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton("取消", null).show();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * Any open dialog is dismissed first, so at most one is shown; passing false only dismisses.
	 */
	private void showPd(boolean isShow, String message) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(ClubCreateActivity.this, message);
			pd.setCancelable(false);
			pd.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK) {
        	switch (requestCode) {
			case INTENT_REQUEST_CODE_CAMERA_Circle:
				// Clearing this makes the crop read photoUri, which the camera has just written.
				cropSourceUri = null;
				cropImageAfterCamera();
				break;
			case INTENT_REQUEST_CODE_CAMERA_Circle_Crop:
				bitmap = decodeUriAsBitmap(photoUri);
				if (bitmap != null) {
					// The decoded crop is compressed to a file whose path is then uploaded.
					targetPath = ImageCompress.compressCircleBitmap(this, bitmap);
					doUploadImage();
				}
				break;
			case INTENT_REQUEST_CODE_ALBUM_Circle:
				try {
					// An album pick gives the crop step the chosen image as its input, and photoUri
					// becomes a new MediaStore entry for the cropped output. If data is null, the
					// exception is caught and nothing changes.
					cropSourceUri = data.getData();
					photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
					cropImageAfterCamera();
				} catch(Exception e) {

				}
				break;
			default:
				break;
			}
        }
	}
	
	/**
	 * The click index follows the array order: 0 opens the camera and 1 opens the album.
	 */
	private void clickedIvClubLogo() {
		new AlertDialog.Builder(ClubCreateActivity.this).setTitle("设置俱乐部Logo")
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
		}).show();
	}
	
	private void startPickPhotoCamera() {
		Intent intent = new Intent();
		ContentValues values = new ContentValues();  
		// An empty MediaStore entry gives the camera a place to write the full image through
		// EXTRA_OUTPUT.
		photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, INTENT_REQUEST_CODE_CAMERA_Circle);
	}
	
	/**
	 * The input is the album image when one was picked, otherwise photoUri. The output goes to
	 * photoUri, so a camera photo is cropped in place. It asks for a 1:1 crop scaled to 640×640,
	 * and return-data false means the result is read back from photoUri, not from the returned
	 * Intent.
	 */
	private void cropImageAfterCamera() {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(cropSourceUri != null ? cropSourceUri : photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 640);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, INTENT_REQUEST_CODE_CAMERA_Circle_Crop);
	}
	
	private void startPickPhotoAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, INTENT_REQUEST_CODE_ALBUM_Circle);
	}
	
	/**
	 * Does nothing when no compressed file exists. Without a bound service it asks the user to
	 * retry and starts a bind. Otherwise it sends a generated name under "file_name" and the file
	 * under "file_from_app", showing a non-cancelable dialog that the callback dismisses.
	 */
	private void doUploadImage() {
		if (targetPath != null) {
			if (mService == null) {
				WCApplication.showToast(ClubCreateActivity.this, "请重试");
				setCurrentConnService();
			} else {
				String prefix = "/p/ca/a_";
            	String remotePath = GlobalUtils.generateFileName(prefix);
    			pd = DialogUtils.getProgressDialogWithMessage(ClubCreateActivity.this, "请稍等...");
    			pd.setCancelable(false);
    			pd.show();
        		Bundle params = new Bundle();
        		params.putString("file_name", remotePath);
        		Bundle fileParams = new Bundle();
        		fileParams.putString("file_from_app", targetPath);
				mService.doConnServerUpload("/uploadFile/uploadApi", HttpConnectionUtils.Verb.POST, params, 
						fileParams, new MUploadImageCallBack());
			}
		}
	}
	
	/**
	 * On state 0 the server's file name is kept for the submit, the logo is marked as set, and the
	 * local compressed file is shown. On any failure, the previous logo state is kept.
	 */
	private class MUploadImageCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubCreateActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("上传成功");
					remotePath = jsonObj.getJSONObject("data").getString("file_name");
					hasClubLogo = true;
					Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(targetPath).toString());
					ivClubLogo.setImageBitmap(bitmap);
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
}

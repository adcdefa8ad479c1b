/*
 * Edits the signed-in user's profile: sex, a custom location of at most 10 characters, an avatar
 * and hobby tags, all prefilled from WCUser. On its first resume the screen binds
 * HttpConnectionService, and the binder's service is kept in mService. A request made before the
 * service connects only starts or waits for the binding and sends nothing. An avatar goes from the
 * camera or the album through the system crop into photoUri, is compressed to targetPath and
 * uploaded, and the file name the server returns is kept in remotePath for the later update POST.
 * A successful update copies the returned fields into WCUser, saves them, broadcasts a refresh and
 * finishes with RESULT_OK.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.ImageCompress;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WCPersonalUpdateActivity extends Activity implements View.OnClickListener {

	/*********** 全局变量 --- 视图 ***********/
	private EditText etUserCustomLocation;
	private RadioGroup radioGroupSex;
	private TextView tvUserTags;
	private ImageView ivUserAvatar;
	
	/*********** 全局变量 --- 网络 ***********/
	private HttpConnectionService mService;
	/**
	 * Non-null from the moment a binding is requested until onDestroy or a service disconnect.
	 * setCurrentConnService checks it so the service is not bound twice.
	 */
	private MConnService mConnService;
	
	/*********** 全局变量 --- 其他 ***********/
	private boolean isInitial = false;
	/**
	 * Only one progress dialog is referenced at a time. showPd dismisses the old one before it
	 * creates another.
	 */
	private ProgressDialog pd;
	/**
	 * Set only after an avatar upload succeeds. Only then does doCheckBeforeHttp add the avatar
	 * parameter.
	 */
	private boolean hasUserAvatar = false;
	/**
	 * Shared by camera, album and crop. The crop step writes its output to it.
	 */
	private Uri photoUri;
	/**
	 * Image the crop step reads from.
	 */
	private Uri cropSourceUri;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate before getAllWidgets because setDataInitial passes it to the image loader.
	 * It shows a rounded avatar, with a placeholder for empty or failed URIs.
	 */
	DisplayImageOptions options;

	/**
	 * Returns at once while a binding exists, so calls from onResume, doHttpUpdate and
	 * doUploadImage never bind twice. mService is filled in later, by
	 * MConnService.onServiceConnected.
	 */
	private void setCurrentConnService() {
		if(mConnService != null) {
			return;
		}
		Intent service = new Intent(WCPersonalUpdateActivity.this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(service,mConnService, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * The location is trimmed before the length check, so surrounding spaces do not count toward
	 * the limit. If the text is over 10 characters, a toast is shown, the keyboard is reopened for
	 * correction and nothing is sent.
	 */
	private void doCheckBeforeHttp() {
		SystemUtil.hideKeyboard(etUserCustomLocation);
		String strCustomLocation = etUserCustomLocation.getText().toString().trim();
		if(strCustomLocation.length() > 10) {			
			WCApplication.showToast(this, "最多10个字");
			SystemUtil.showKeyboard(etUserCustomLocation);
			return;
		}
		Bundle params = new Bundle();

		// 设置性别
		if(radioGroupSex.getCheckedRadioButtonId() == R.id.personal_update_radiobtn_sex_female) {
			// Female sends 0, and anything else sends 1, including the case where no button is
			// checked. This matches setDataInitial, which treats any sex above 0 as male.
			params.putInt("sex", 0);
		}else {
			params.putInt("sex", 1);
		}
		
		// 设置自定义地址
		params.putString("customLocation", strCustomLocation);

		// 设置头像
		if(hasUserAvatar) {			
			// remotePath holds the file_name returned by the upload callback, so an avatar is sent
			// only after its upload succeeded on this screen.
			params.putString("avatar", remotePath);
		}
		
		doHttpUpdate(params);
	}

	/**
	 * Server-side file name from the last successful avatar upload; null until then.
	 */
	private String remotePath;
	/**
	 * Posts to user/updateApi and handles the reply in MUpdateCallBack. If the service is not
	 * connected yet, it only requests the binding, so the user has to press confirm again after
	 * the service connects.
	 */
	private void doHttpUpdate(Bundle params) {
		if(this.mService != null) {			
			showPd(true, "请稍等...");
			this.mService.doConnServer("user/updateApi", HttpConnectionUtils.Verb.POST, params, new MUpdateCallBack());
		}else {
			setCurrentConnService();
		}
	}
	
	/**
	 * Back and confirm share onClick with the avatar and tag views. After the lookups, the form is
	 * filled from the current user.
	 */
	private void getAllWidgets() {
		// initialize nav bar
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        tvTitle.setText("修改个人资料");
        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText("确定");
        btnRight.setOnClickListener(this);

        // get other widgets
        ivUserAvatar = (ImageView)findViewById(R.id.personal_update_iv_avatar);
        ivUserAvatar.setOnClickListener(this);
        radioGroupSex = (RadioGroup)findViewById(R.id.personal_update_radiogroup_sex);
		etUserCustomLocation = (EditText)findViewById(R.id.personal_update_et_user_custom_location);
		tvUserTags = (TextView)findViewById(R.id.personal_update_et_user_tags);
		tvUserTags.setOnClickListener(this);

		// set data
		setDataInitial();
	}

	private void setDataInitial() {
		// An empty or failing avatar URI falls back to the placeholder set in options.
		this.imageLoader.displayImage(WCUser.user().getItem().getAvatar(), ivUserAvatar, options, null);
		radioGroupSex.check((WCUser.user().getItem().getSex() > 0) ? R.id.personal_update_radiobtn_sex_male : R.id.personal_update_radiobtn_sex_female);
		if (Constants.CHECK_VALID_STRING(WCUser.user().getItem().getCustomLocation())) {
			etUserCustomLocation.setText(Constants.VALID_STRING(WCUser.user().getItem().getCustomLocation()));
		}

		this.setDataMyPersonTags();
	}

	private void setDataMyPersonTags() {
		// Null or empty tags show a prompt. Otherwise the tags are joined with ", ", so tags a and
		// b read 【爱好】a, b.
		if (WCUser.user().getItem().getTags() == null || WCUser.user().getItem().getTags().length <= 0) {
			tvUserTags.setText("点击设置爱好");
		}else {
			tvUserTags.setText("【爱好】" + Constants.ComponentsJoinedByString(WCUser.user().getItem().getTags(), ", "));
		}
	}

	@Override
	public void onClick(View v) {
		// Any click for which FastClickUtil.isFastDoubleClick returns true is ignored entirely.
		if(!FastClickUtil.isFastDoubleClick()) {
			
			switch (v.getId()) {
				case R.id.nav_title_imagebtn_back:
					this.finish();
					break;
				case R.id.nav_title_btn_right:
					doCheckBeforeHttp();
					break;
				case R.id.personal_update_iv_avatar:
					this.clickedIvUserAvatar();
					break;
				case R.id.personal_update_et_user_tags:
					this.clickedEditUserTags();
					break;
				default:
					break;
			}
			
		}
	}

	/**
	 * Request code for the tag editor. Its RESULT_OK return refreshes the tag line and sends a
	 * broadcast.
	 */
	private static final int INTENT_REQUEST_CODE_EditMyPersonTag = 9000;
	private void clickedEditUserTags() {
		Intent intent = new Intent(this, MyPersonTagActivity.class);
		this.startActivityForResult(intent, INTENT_REQUEST_CODE_EditMyPersonTag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.activity_personal_update);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
	    
	    /*********** 设置图片 ***********/
		String IMAGE_FILE_LOCATION = "file:///sdcard/imguploadtmp.jpg";//扔个临时目录下
	    // Default target for photoUri. The camera and album flows replace it with a new MediaStore
	    // row before they use it.
	    photoUri = Uri.parse(IMAGE_FILE_LOCATION);
	    options = new DisplayImageOptions.Builder()
	    	.showImageForEmptyUri(R.drawable.icon_user_avatar40b_cir)
	    	.showImageOnFail(R.drawable.icon_user_avatar40b_cir)
	    	.delayBeforeLoading(0)
		    .resetViewBeforeLoading(true)
	    	.cacheOnDisc(true)
	    	.imageScaleType(ImageScaleType.EXACTLY)
	    	.bitmapConfig(Bitmap.Config.RGB_565)
	    	.considerExifParams(true)
	    	.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(70)))
	    	.build();
	    
        // getAllWidgets looks up the nav_title views, so it runs after setFeatureInt has installed
        // the title layout.
        getAllWidgets();
        isInitial = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "更新头像");
		// isInitial is true only on the first resume after onCreate, so the binding is requested
		// here once. Later calls come from doHttpUpdate and doUploadImage.
		if(isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "更新头像");
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds only if a binding was requested. After a service disconnect,
		// onServiceDisconnected has already cleared mConnService, so no unbind happens here.
		if(mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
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
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * Always dismisses the current dialog first. With isShow true it then shows a new
	 * non-cancelable dialog, which stays up until a callback hides it.
	 */
	private void showPd(boolean isShow, String str) {
		if(pd != null) {
			pd.dismiss();
			pd = null;
		}
		
		if(isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, str);
			pd.setCancelable(false);
			pd.show();
		}
	}

	/*********** 相册处理 ***********/
	private static final int INTENT_REQUEST_CODE_CAMERA_Circle = 7000;
	/**
	 * The camera result leads to the crop, the album result also leads to the crop, and the crop
	 * result leads to compression and upload.
	 */
	private static final int INTENT_REQUEST_CODE_CAMERA_Circle_Crop = 7001;
	private static final int INTENT_REQUEST_CODE_ALBUM_Circle = 7002;
	/**
	 * Local path of the compressed avatar. It is set after a crop and read by doUploadImage and by
	 * the upload callback.
	 */
	private String targetPath;
	
	/**
	 * Returns null for a null URI, a missing source or data that cannot be decoded. The stream is
	 * closed whenever it was opened.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = uri == null ? null : getContentResolver().openInputStream(uri);
			bitmap = in == null ? null :
				BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException e) {
			
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results from the camera, album, crop and tag editor are all ignored.
		if(resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// Album flow: the picked image URI is the crop source and a new MediaStore row becomes
		// photoUri for the crop output. A null intent throws here and is swallowed, so nothing happens.
		case INTENT_REQUEST_CODE_ALBUM_Circle:
			try {
				cropSourceUri = data.getData();
				photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
				cropImageAfterCamera();
			}catch (Exception e) {
			}
			break;
		case INTENT_REQUEST_CODE_CAMERA_Circle_Crop:
			// The crop writes its output to photoUri, and return-data is false, so the image is
			// read from that URI and not from the returned intent.
			Bitmap bm = decodeUriAsBitmap(photoUri);
			if(bm != null) {		
				// 将targetPath设置为默认压缩后的文件路径
				targetPath = ImageCompress.compressCircleBitmap(this, bm);
				// 上传
				doUploadImage();
			}
			break;
		case INTENT_REQUEST_CODE_CAMERA_Circle:
			// The camera wrote the full photo to photoUri, so that URI becomes the crop input and
			// is also reused as the crop output.
			cropSourceUri = photoUri;
			cropImageAfterCamera();
			break;
		case INTENT_REQUEST_CODE_EditMyPersonTag:
			// The tags are reread from WCUser, not from the result intent.
			this.setDataMyPersonTags();

			// Broadcast 更新个人信息
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("kBroadcast_Login_New_User");
			sendBroadcast(broadcastIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Item 0 starts the camera and item 1 the album; both paths end in the crop step.
	 */
	private void clickedIvUserAvatar() {
	    new AlertDialog.Builder(this)
	    .setTitle("设置个人头像")
	    .setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener(){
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
			}})
	    .show();
	}
	
	private void startPickPhotoCamera() {
		Intent intent = new Intent();
        ContentValues values = new ContentValues();
        // A new, empty MediaStore row receives the camera output, and its URI stays in photoUri
        // for the crop step.
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, INTENT_REQUEST_CODE_CAMERA_Circle);
	}
	
	/**
	 * Requests a square crop at 640 x 640 px. Input is cropSourceUri and output is photoUri.
	 */
	private void cropImageAfterCamera() {
		// Crop Photo
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setDataAndType(cropSourceUri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 640);
	    intent.putExtra("outputY", 640);
	    intent.putExtra("scale", true);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	    // With return-data false, the cropped image exists only in photoUri, which the crop result
	    // case decodes.
	    intent.putExtra("return-data", false);
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    intent.putExtra("noFaceDetection", true); // disable face detection
	    startActivityForResult(intent, INTENT_REQUEST_CODE_CAMERA_Circle_Crop);
	}
	
	private void startPickPhotoAlbum() {
	    // The picked image comes back as the data URI of the result intent.
	    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    intent.setType("image/*");
	    this.startActivityForResult(intent, INTENT_REQUEST_CODE_ALBUM_Circle);
	}
	
	/**
	 * Does nothing when there is no targetPath. Without a connected service it only requests the
	 * binding, so this image is not uploaded until the user crops again.
	 */
	private void doUploadImage() {
		if(targetPath != null) {
			if(this.mService == null) {
				setCurrentConnService();
			}else {
                // This client-built name under /p/ua/a_ is sent as file_name. The name kept for
                // the profile update is the one the server returns.
                String prefix = "/p/ua/a_";
                String remotePath = GlobalUtils.generateFileName(prefix);

				// Shown directly rather than through showPd. MUploadImageCallBack dismisses it
				// when the response arrives.
				this.pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
				this.pd.setCancelable(false);
				this.pd.show();
				
				Bundle params = new Bundle();
				params.putString("file_name", remotePath);
				
				Bundle fileParams = new Bundle();
				fileParams.putString("file_from_app", targetPath);
				this.mService.doConnServerUpload("/uploadFile/uploadApi", HttpConnectionUtils.Verb.POST, params, fileParams, new MUploadImageCallBack());
			}
		}
	}

	/**
	 * On connect, stores the service taken from the binder. On disconnect it clears only
	 * mConnService, so mService keeps its old reference and a later setCurrentConnService can bind
	 * again.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
			mService = mBinder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mConnService = null;
		}
	};
	
	
	/**
	 * State 0 with non-null data applies and saves the returned profile fields, broadcasts, and
	 * finishes with shouldReloadPersonal. Any other reply, including a null from isValidate, shows
	 * the retry toast.
	 */
	private class MUpdateCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(WCPersonalUpdateActivity.this, jsonStrResult);
				if(jsonObj != null) {
					if(jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")) {
						
						WCApplication.showToast(WCPersonalUpdateActivity.this, "修改成功");

						// 解析数据
						JSONObject jsonObjData = jsonObj.getJSONObject("data");
						WCUser.user().getItem().setAvatar(jsonObjData.getString("avatar"));
						WCUser.user().getItem().setSex(jsonObjData.getInt("sex"));
						WCUser.user().getItem().setAreaId(jsonObjData.getInt("areaId"));
						WCUser.user().getItem().setAreaParentId(jsonObjData.getInt("areaParentId"));
						WCUser.user().getItem().setCustomLocation(jsonObjData.getString("customLocation"));
						WCUser.user().getItem().setProfile(jsonObjData.getString("profile"));
						// Saving happens only after all six fields have parsed. A missing field
						// throws first, so nothing is saved and no toast is shown, but the setters
						// that already ran have changed the in-memory user.
						WCUser.user().saveToLocalForce();
						
						// Broadcast 更新个人信息
						Intent intent = new Intent();
						intent.setAction("kBroadcast_Login_New_User");
						sendBroadcast(intent);

						// Intent重新加载个人界面
						Intent data = new Intent();
						data.putExtra("shouldReloadPersonal", true);
						setResult(Activity.RESULT_OK,data);
						
						finish();
						return;
					}
				}
				
				// Reached when isValidate returns null or when the state or data check fails.
				WCApplication.showToast(WCPersonalUpdateActivity.this, "请重试");
			} catch (JSONException e) {
				
			}
		}
	}
	
	/**
	 * On state 0 it stores the server's file_name, sets hasUserAvatar and shows the compressed
	 * image as a circle. The avatar reaches the profile only when confirm is pressed.
	 */
	private class MUploadImageCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if(pd != null) {
				pd.dismiss();
				pd = null;
			}
			
			JSONObject jsonObj;
			try {
				jsonObj = JSONUtils.isValidate(WCPersonalUpdateActivity.this, jsonStrResult);
				if(jsonObj != null) {
					if(jsonObj.getInt("state") == 0) {
						WCApplication.showToast("上传成功");
						
						JSONObject jsonData = jsonObj.getJSONObject("data");
						remotePath = jsonData.getString("file_name");
						hasUserAvatar = true;
						Bitmap bm = BitmapFactory.decodeFile(Uri.parse(targetPath).toString());
						// Load image, decode it to Bitmap and display Bitmap in ImageView (or any other view)
						ivUserAvatar.setImageBitmap(SystemUtil.toCircleFromRec(bm));
					}else {
						WCApplication.showToast("请重试");
					}
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
}

/*
 * Runs the real-name identity check screen: it shows the stored verified details, or fetches the
 * user's status from the server and lets them fill in a name, an ID number and two camera photos.
 * Each photo is compressed, uploaded through a bound HttpConnectionService, and the server's file
 * name is kept. Submitting sends the name, the number and both file names in one request. The HTTP
 * service binds asynchronously, so every network action first checks mService and asks the user to
 * retry while it is still null. The shared flag isToTakeIdentityCard1 decides which of the two
 * slots an arriving photo and upload result fill.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.ImageCompress;
import com.lanlaren.wisecity.utils.StringUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class WCUserIdentifyActivity extends Activity implements View.OnClickListener {
	private EditText etName;
	private EditText etCode;
	private ImageView ivIdentityCard1;
	private ImageView ivIdentityCard2;	
	private TextView tvTakePhotoTip1;
	private TextView tvTakePhotoTip2;
	private TextView tvPhoto1Tip;
	private TextView tvPhoto2Tip;
	private Button btnRight;
	private TextView tvTitle;	
	
	/**
	 * Progress dialog shared by the load task, submission and photo upload; showPd and the upload
	 * callback dismiss it and set it back to null.
	 */
	private ProgressDialog pd;
	/**
	 * True once the identity is verified; photo taps then open the stored image instead of the
	 * camera.
	 */
	private boolean hasPass = false;
	
	DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Both request codes are handled the same way in onActivityResult; the target slot comes from
	 * isToTakeIdentityCard1, not from the code.
	 */
	public static final int Intent_Request_Code_Camera_IdentityCard1 = 1;
	public static final int Intent_Request_Code_Camera_IdentityCard2 = 2;
	/**
	 * Set before each camera launch and read again only when the upload response arrives, so it
	 * must still name the slot the pending photo belongs to.
	 */
	private boolean isToTakeIdentityCard1 = true;
	/**
	 * Path of the last compressed photo, used both for the upload and for the local preview after
	 * a successful upload.
	 */
	private String targetPath;
	/**
	 * Server-side file names, null until that slot's upload succeeds; doUserIdentify refuses to
	 * submit while either one is null.
	 */
	private String identityCard1PathForUpload;
	private String identityCard2PathForUpload;
	private MConnService mConnService;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect, so each caller checks
	 * it first.
	 */
	private HttpConnectionService mService;
	/**
	 * MediaStore row created before the camera starts; onActivityResult queries it for the file
	 * path. Each new capture overwrites it.
	 */
	private Uri photoUri;
	
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The cast assumes the bound service returns its own MBinder type.
			HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder) service;
			mService = binder.getService();
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}
	
	/**
	 * Binds at most once: mConnService stays non-null until onDestroy unbinds it, so later retries
	 * return at once.
	 */
	private void setCurrentConnService() {
		if(mConnService != null) return;
		Intent service = new Intent(this, HttpConnectionService.class);			
		mConnService = new MConnService();						
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);		
	}
	
	private LoadViewTask mViewTask;
	
	private class LoadViewTask extends AsyncTask<Void, Void, String> {		
		
		@Override
		protected void onPreExecute() {
			// Binding starts while the status loads, so the service is usually connected before
			// the user can submit or upload.
			setCurrentConnService();			
			
			pd = DialogUtils.getProgressDialogWithMessage(WCUserIdentifyActivity.this, "\u52a0\u8f7d\u4e2d...");
			// Cancelling the loading dialog closes the whole screen rather than leaving an empty
			// form.
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					WCUserIdentifyActivity.this.finish();
				}
			});
			pd.show();			
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String jsonStrResult = null;
			try {				
				// No request parameters; a timeout or I/O error leaves the result null, which
				// onPostExecute handles like any other failed load.
				jsonStrResult = HttpConnectionUtils.doPost("userIdentify/viewApi", null);				
			} catch (TimeoutException e) {				
			} catch (IOException e) {				
			}
			
			return jsonStrResult;			
		}
		@Override
		protected void onPostExecute(String jsonStrResult) {			
			showPd(false);
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(WCUserIdentifyActivity.this, jsonStrResult);
				// Each branch also needs a non-null parsed object, so a null or invalid response
				// falls through to the failure toast. State 0 reveals the empty form and the
				// submit button.
				if(jsonObj != null && jsonObj.getInt("state") == 0) {
				// 0未申请
					setDataWaitInitial(false);
					btnRight.setVisibility(View.VISIBLE);	
				} else if(jsonObj != null && jsonObj.getInt("state") == 1001) {
				// 1001已通过		
					setDataWaitInitial(false);
					JSONObject jsonData = jsonObj.getJSONObject("data");
					// Server values are copied into the shared user item and saved before
					// setDataAlreadyIdentify reads them back from that item.
					WCUser.user().getItem().setRealname(StringUtils.noNull(jsonData.getString("realname")));
					WCUser.user().getItem().setIdentityCode(StringUtils.noNull(jsonData.getString("identityCode")));
					WCUser.user().getItem().setIdentityCard1(StringUtils.noNull(jsonData.getString("identityCard1")));
					WCUser.user().getItem().setIdentityCard2(StringUtils.noNull(jsonData.getString("identityCard2")));
					WCUser.user().saveToLocalForce();
					
					hasPass = true;
					setDataAlreadyIdentify();
				} else if(jsonObj != null && jsonObj.getInt("state") == 1002) {
				// 1002待审核
					setDataWaitInitial(false);
					JSONObject jsonData = jsonObj.getJSONObject("data");
					// Status 2 leaves the form empty and shows the submit button so the user can
					// apply again; any other status shows the submitted data.
					if(jsonData.getInt("status") == 2) {
					// 拒绝	
						btnRight.setVisibility(View.VISIBLE);
						new AlertDialog.Builder(WCUserIdentifyActivity.this)
								.setTitle("\u5ba1\u6838\u88ab\u62d2\u7edd")										
								.setMessage("\u8bf7\u91cd\u65b0\u8ba4\u8bc1")
								.setCancelable(false)
								.setNegativeButton("\u786e\u5b9a",null).show();
					} else {
					// 审核中	
						tvTitle.setText("\u7b49\u5f85\u5ba1\u6838");
						btnRight.setText("\u91cd\u65b0\u4e0a\u4f20");
						btnRight.setVisibility(View.VISIBLE);
						etName.setText(jsonData.getString("message"));
						etCode.setText(jsonData.getString("identityCode"));
						imageLoader.displayImage(StringUtils.noNull(jsonData.getString("identityCard1")),
								ivIdentityCard1, options, null);
						imageLoader.displayImage(StringUtils.noNull(jsonData.getString("identityCard2")),
								ivIdentityCard2, options, null);
						WCApplication.showToast(WCUserIdentifyActivity.this, "\u7b49\u5f85\u5ba1\u6838");
					}								
				} else { 
					WCApplication.showToast(WCUserIdentifyActivity.this, "\u52a0\u8f7d\u5931\u8d25");	
				}
			} catch (JSONException e) {								
				WCApplication.showToast(WCUserIdentifyActivity.this, "\u52a0\u8f7d\u5931\u8d25");
			} finally { 
				// Runs on every outcome, so mViewTask becomes null again and doView can start a
				// fresh load.
				clearTask();
			
			}
		}
	}
	
	/**
	 * Used both when the load task ends and from finish; cancel(true) interrupts a running
	 * doInBackground, and cancelling a finished task has no effect.
	 */
	private void clearTask() {
		if(mViewTask != null) {
			if(!mViewTask.isCancelled()) {
				mViewTask.cancel(true);
			}				
			mViewTask = null;
		}
	}
	
	private void doView() {
		// The null check keeps a second load from starting while one is running.
		if(mViewTask == null) {
			mViewTask = new LoadViewTask();
			mViewTask.execute();
		}
	}
	
	private void doUserIdentify() {
		// Trimmed name length must be 1–4 and the ID number 15–20 characters; an 18-character
		// number passes and a 21-character one fails. The keyboard is opened on the first field
		// that fails.
		if(etName.getText().toString().trim().length() < 1 ||
				etName.getText().toString().trim().length() > 4) {
			SystemUtil.showKeyboard(etName);
			WCApplication.showToast(this,"\u8bf7\u8f93\u5165\u771f\u5b9e\u59d3\u540d");
		} else if(etCode.getText().toString().trim().length() < 15 ||
				etCode.getText().toString().trim().length() > 20) {
			SystemUtil.showKeyboard(etCode);				
			WCApplication.showToast(this,"\u8bf7\u8f93\u5165\u8eab\u4efd\u8bc1\u53f7\u7801");
		} else {
			SystemUtil.hideKeyboard(etName);
			// 身份证照片
			if(identityCard1PathForUpload == null) {
				WCApplication.showToast(this,"\u8bf7\u62cd\u6444\u672c\u4eba\u534a\u8eab\u7167");
			} else if(identityCard2PathForUpload == null) {
				WCApplication.showToast(this,"\u8bf7\u62cd\u6444\u624b\u6301\u8eab\u4efd\u8bc1\u7684\u7167\u7247");
			} else {
				// Only the server file names of the uploaded photos are sent; the images
				// themselves went up earlier in doUploadImage.
				showPd(true);
				Bundle params = new Bundle();						
				params.putString("realname", etName.getText().toString().trim());
				params.putString("identityCode", etCode.getText().toString().trim());
				params.putString("identityCard1", identityCard1PathForUpload);
				params.putString("identityCard2", identityCard2PathForUpload);
				// With no connected service the dialog is closed and binding is retried; the user
				// has to tap submit again.
				if(mService != null) {
					mService.doConnServer("userIdentify/createApi", HttpConnectionUtils.Verb.POST, 
							params, new MCallBack());				
				} else {
					showPd(false);
					WCApplication.showToast(this, "\u8bf7\u91cd\u8bd5");
					setCurrentConnService();
				}	
			}
		}
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back); 
		btnBack.setOnClickListener(this);
		btnRight = (Button)findViewById(R.id.nav_title_btn_right);
		btnRight.setText("\u786e\u5b9a");
		btnRight.setOnClickListener(this);
		// Hidden until the load result decides whether the user may submit.
		btnRight.setVisibility(View.GONE);
		
		etName = (EditText)findViewById(R.id.user_identify_et_name);		
		etCode = (EditText)findViewById(R.id.user_identify_et_code);		
		ivIdentityCard1 = (ImageView)findViewById(R.id.user_identify_iv_identityCard_1);
		ivIdentityCard1.setOnClickListener(this);
		ivIdentityCard2 = (ImageView)findViewById(R.id.user_identify_iv_identityCard_2);
		ivIdentityCard2.setOnClickListener(this);
		tvTakePhotoTip1 = (TextView)findViewById(R.id.user_identify_tv_take_photo_tip1);
		tvTakePhotoTip2 = (TextView)findViewById(R.id.user_identify_tv_take_photo_tip2);
		tvPhoto1Tip = (TextView)findViewById(R.id.user_identify_tv_photo1_tip);
		tvPhoto2Tip = (TextView)findViewById(R.id.user_identify_tv_photo2_tip);
		
		tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		tvTitle.setText("\u8eab\u4efd\u8ba4\u8bc1");
	}
	
	/**
	 * true hides every input while the status loads; false shows them again.
	 */
	private void setDataWaitInitial(boolean isWait) {
		etName.setVisibility(isWait ? View.GONE : View.VISIBLE);
		etCode.setVisibility(isWait ? View.GONE : View.VISIBLE);
		ivIdentityCard1.setVisibility(isWait ? View.GONE : View.VISIBLE);
		ivIdentityCard2.setVisibility(isWait ? View.GONE : View.VISIBLE);
		tvTakePhotoTip1.setVisibility(isWait ? View.GONE : View.VISIBLE);
		tvTakePhotoTip2.setVisibility(isWait ? View.GONE : View.VISIBLE);
		tvPhoto1Tip.setVisibility(isWait ? View.GONE : View.VISIBLE);
		tvPhoto2Tip.setVisibility(isWait ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onClick(View view) {        
		// Rapid repeated taps are dropped, so one tap cannot start two camera launches or two
		// submissions.
		if (FastClickUtil.isFastDoubleClick()) return;	
        switch (view.getId()){  
        	case R.id.nav_title_imagebtn_back: {
        		finish();
        		break;
        	}
        	case R.id.nav_title_btn_right: {
        		doUserIdentify();
        		break;
        	}
        	case R.id.user_identify_iv_identityCard_1: {        		
        		SystemUtil.hideKeyboard(etName);
        		// Once verified the images come from the stored user item, not from local files.
        		if(hasPass) {
        			showLargePic(WCUser.user().getItem().getIdentityCard1());
        		} else {        			
        			isToTakeIdentityCard1 = true;
        			toTakePic(Intent_Request_Code_Camera_IdentityCard1);
        		}
        		break;
        	}
        	case R.id.user_identify_iv_identityCard_2: {
        		SystemUtil.hideKeyboard(etName);
        		if(hasPass) {
        			showLargePic(WCUser.user().getItem().getIdentityCard2());
        		} else {
        			isToTakeIdentityCard1 = false;
        			toTakePic(Intent_Request_Code_Camera_IdentityCard2);
        		}
        		break;
        	}
        }
    }
	
	/**
	 * Inserting empty ContentValues creates a new MediaStore image row; EXTRA_OUTPUT makes the
	 * camera write the full picture into that row.
	 */
	private void toTakePic(int code) {
		Intent intent = new Intent();
		ContentValues values = new ContentValues(); 
		photoUri = getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);    
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);  		
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, code);
	}				
	
	private void showLargePic(String url) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
    	// The pager receives a one-element array and starts at position 0.
    	String[] urls = new String[]{url};
    	intent.putExtra("com.lanlaren.wisecity.Images", urls);
    	intent.putExtra("com.lanlaren.wisecity.Image_Position", 0);
    	intent.putExtra("com.lanlaren.wisecity.Show_Bottom", false);
    	startActivity(intent);
	}
	
	/**
	 * Puts the screen in read-only mode: the fields can't be edited, the submit button and photo
	 * hints are hidden, and the stored values are shown.
	 */
	private void setDataAlreadyIdentify() {		
		tvTitle.setText("\u8ba4\u8bc1\u901a\u8fc7");
		btnRight.setVisibility(View.GONE);
		etName.setEnabled(false);
		etName.setFocusable(false);
		etCode.setEnabled(false);
		etCode.setFocusable(false);				
		etName.setText(StringUtils.noNull(WCUser.user().getItem().getRealname()));
		etCode.setText(StringUtils.noNull(WCUser.user().getItem().getIdentityCode()));
		tvTakePhotoTip1.setVisibility(View.GONE);
		tvTakePhotoTip2.setVisibility(View.GONE);
		imageLoader.displayImage(WCUser.user().getItem().getIdentityCard1(), ivIdentityCard1, options, null);
		imageLoader.displayImage(WCUser.user().getItem().getIdentityCard2(), ivIdentityCard2, options, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_user_identify);
		//扩展常用标题导航栏
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		// Used by every displayImage call here: no delay, view cleared first, disk cache, exact
		// scaling, RGB_565 bitmaps and a 300 ms fade-in.
		options = new DisplayImageOptions.Builder()
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
		getAllWidgets();
		
		// A locally known verification skips the network load entirely.
		if(GlobalUtils.getInstance().alreadyIdentify()) {			
			hasPass = true;
			setDataAlreadyIdentify();
		} else {			
			hasPass = false;
			setDataWaitInitial(true);
			doView();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds only if setCurrentConnService actually bound, and clears the field so no second
		// unbind can happen.
		if(mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed capture is ignored, leaving the earlier photo state for that slot
		// unchanged.
		if (resultCode==RESULT_OK) { 
			switch(requestCode) {
				case Intent_Request_Code_Camera_IdentityCard1:					
				case Intent_Request_Code_Camera_IdentityCard2: {
					try {
				          ContentResolver cr = getContentResolver();
				          //通过URI查询该照片对应的ContentProvider中的数据库表中的数据
				          Cursor cursor = cr.query(photoUri, null, null, null, null);
				          String filePath;
				          try {
				          // The URI names a single image, so the first row holds its data.
				          cursor.moveToFirst();
				          // The DATA column of the full-projection row is read as the file path.
				          filePath=cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				          } finally {
				          cursor.close();
				          }
				          // Compression and upload start right away; the result arrives later in
				          // MUploadImageCallBack.
				          operateAfterChoosePhoto(filePath);				          
					} catch (Exception e) {
						new AlertDialog.Builder(WCUserIdentifyActivity.this)
								.setTitle("\u6e29\u99a8\u63d0\u793a")										
								.setMessage("\u62cd\u7167\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u8054\u7cfb\u6211\u4eec")
								.setCancelable(true)
								.setNegativeButton("\u786e\u5b9a",null).show();					
					}

					break;
				}
			}
		}		
	}
	
	/**
	 * Handles the submission response: state 0 shows a dialog that can't be dismissed by tapping
	 * outside, whose button closes the screen; anything else only asks the user to retry.
	 */
	private class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false);
			try {				
				JSONObject jsonObj = JSONUtils.isValidate(WCUserIdentifyActivity.this, jsonStrResult);
				if(jsonObj != null && jsonObj.getInt("state") == 0) {					
					new android.app.AlertDialog.Builder(WCUserIdentifyActivity.this)
					.setTitle("\u4e0a\u4f20\u6210\u529f")								
					.setMessage("\u8bf7\u7b49\u5f85\u5ba1\u6838")
					.setCancelable(false)
					.setNegativeButton("\u786e\u5b9a",new DialogInterface.OnClickListener(){
						@Override
						public void onClick( DialogInterface dialog, int which) {							
							finish();
						}
					}).show();	
				} else { 
					WCApplication.showToast(WCUserIdentifyActivity.this, "\u8bf7\u91cd\u8bd5");	
				}
			} catch (JSONException e) {								
				WCApplication.showToast(WCUserIdentifyActivity.this, "\u8bf7\u91cd\u8bd5");
			}			
		}
	}
	
	/**
	 * Always closes the current dialog first; true then opens a new one that the user can't
	 * cancel.
	 */
	private void showPd(boolean isShow) {
		if(pd != null) {
			pd.dismiss();
			pd = null;
		}
		if(isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, "\u8bf7\u7a0d\u7b49...");
			pd.setCancelable(false);
			pd.show();
		}		
	}
	
	private void operateAfterChoosePhoto(String photoPath) {
		// If compression gives no path, doUploadImage does nothing and no upload starts.
		targetPath = ImageCompress.compress(this, photoPath);
		doUploadImage();
	} 	
	
	private void doUploadImage() {
		if(targetPath != null) { 
			// Without a connected service the compressed photo is not sent; the user has to take
			// it again after binding finishes.
			if(mService == null) {
				setCurrentConnService();
				WCApplication.showToast(this, "\u8bf7\u91cd\u8bd5");
			} else {
				String photoName = null;
				if(isToTakeIdentityCard1) {
					// The prefix keeps the two slots' server files apart.
					photoName = GlobalUtils.generateFileName("/p/ui/iCard1_");
				} else {
					photoName = GlobalUtils.generateFileName("/p/ui/iCard2_");
				}
				pd = DialogUtils.getProgressDialogWithMessage(this, "\u8bf7\u7a0d\u7b49...");
				pd.setCancelable(false);
				pd.show();
				
				Bundle params = new Bundle();
				params.putString("file_name", photoName);
				
				Bundle fileParams = new Bundle();
				fileParams.putString("file_from_app",targetPath);
				// The server's answer goes to MUploadImageCallBack, which records the returned
				// file name for the current slot.
				mService.doConnServerUpload("/uploadFile/uploadApi", 
						HttpConnectionUtils.Verb.POST, 
						params,					
						fileParams,
						new MUploadImageCallBack());	
			}						
		}
	}
	
	private class MUploadImageCallBack extends HttpAcceptCallBack {	
		@Override
		public void onAcceptData(String jsonStrResult) {
			// Closes the upload dialog directly instead of through showPd.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(WCUserIdentifyActivity.this, jsonStrResult);
				if(jsonObj != null && jsonObj.getInt("state") == 0) {	
					WCApplication.showToast("\u4e0a\u4f20\u6210\u529f");
					JSONObject jsonData = jsonObj.getJSONObject("data");
					String file_name = jsonData.getString("file_name");
					// The slot is chosen from the flag's value when the response arrives, not when
					// the photo was taken.
					if(isToTakeIdentityCard1) {
						identityCard1PathForUpload = file_name;
						// The preview shows the local compressed file, not the uploaded copy.
						ivIdentityCard1.setImageURI(Uri.parse(targetPath));
					} else {
						identityCard2PathForUpload = file_name;
						ivIdentityCard2.setImageURI(Uri.parse(targetPath));
					}
				} else { 
					WCApplication.showToast("\u8bf7\u91cd\u8bd5");	
				}
			} catch (JSONException e) {
				WCApplication.showToast("\u8bf7\u91cd\u8bd5");
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Goes through the overridden finish so the load task is cleared.
		finish();
	}
	
    @Override
    public void finish() { 
    	// Stops a running status load so its onPostExecute won't update a closed screen.
    	clearTask();
        super.finish();
    }
}

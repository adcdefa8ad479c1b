/*
 * Runs the screen for checking a shop's business license. Unless it is opened with hasPass already
 * true, LoadViewTask first asks the server for the shop's current verification state and reveals
 * the form. Each tap on an image view opens the camera. The result is compressed in
 * operateAfterChoosePhoto, uploaded through the bound HttpConnectionService, and the server path
 * is stored for that slot. doShopIdentify then posts the message with both stored paths. mService
 * is filled only after the asynchronous bind completes, and isToTakeLicense1 and targetPath carry
 * the chosen slot and file from the tap through to the upload callback.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.ImageCompress;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopIdentifyActivity extends Activity implements View.OnClickListener {

	private final String TAG = "ShopIdentifyActivity";

	private EditText etContent;// 验证信息
	private ImageView ivLicense1,// 营业执照照片
			ivLicense2;// 手持营业执照照片
	private TextView tvTakePhotoTip1,// 营业执照拍摄提示
			tvTakePhotoTip2,// 营业执照拍摄提示
			tvPhoto1Tip,// 营业执照照片提示
			tvPhoto2Tip;// 手持营业执照照片提示
	private TextView tvTitle;
	private Button btnRight;

	private ProgressDialog pd;

	/**
	 * Both request codes are handled the same way in onActivityResult; which image gets filled is
	 * decided by isToTakeLicense1, not by the code.
	 */
	public static final int Intent_Request_Code_Camera_License1 = 1;
	public static final int Intent_Request_Code_Camera_License2 = 2;

	/**
	 * MediaStore row created just before the camera starts; it is saved in onSaveInstanceState so
	 * onActivityResult can still query it if the activity is recreated while the camera is open.
	 */
	private Uri photoUri;

	private LoadViewTask mViewTask;
	/**
	 * Sent with both the view and create requests; any value other than 2 or 3, including 0 when
	 * the extra is absent, gets the default license title.
	 */
	private int type;// 1：验证营业执照 2：认领店面 3：申请店主
	private int shopId;
	/**
	 * Set on each tap and read again when the upload response arrives, so the slot filled is the
	 * one chosen by the most recent tap.
	 */
	private boolean isToTakeLicense1 = true;
	/**
	 * Output of ImageCompress; used both as the upload source and, through Uri.parse, as the local
	 * preview after a successful upload.
	 */
	private String targetPath;// 待上传的本地图片路径

	// 图1上传后的服务器路径
	private String license1PathForUpload;
	// 图2上传后的服务器路径
	private String license2PathForUpload;

	// 图一路径
	private String license1;
	// 图二路径
	private String license2;
	// 原本是否通过验证
	private boolean hasPassOrigin = false;
	// 是否通过验证
	private boolean hasPass = false;

	/**
	 * Non-null from the moment binding is requested, which keeps setCurrentConnService from
	 * binding twice; onDestroy unbinds it.
	 */
	private MConnService mConnService;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so every service call
	 * checks it first.
	 */
	private HttpConnectionService mService;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	/**
	 * Binding is asynchronous: mService is still null when this returns, and callers that find it
	 * null just start the bind and give up on the current request.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}

	/**
	 * Only one load task at a time; clearTask resets mViewTask to null when the task ends, so a
	 * later call would start a fresh one.
	 */
	private void doView() {
		if (mViewTask == null) {
			mViewTask = new LoadViewTask();
			mViewTask.execute();
		}
	}

	/**
	 * Checks run in order (message text, first upload path, second upload path), and the first one
	 * that fails shows a toast and stops. For example, with text entered but only the first photo
	 * uploaded, the user is told to take the hand-held photo.
	 */
	private void doShopIdentify() {
		if (etContent.getText().toString().trim().length() <= 0) {
			SystemUtil.showKeyboard(etContent);
			WCApplication.showToast("请输入验证信息");
		} else {
			SystemUtil.hideKeyboard(etContent);
			if (license1PathForUpload == null) {
				WCApplication.showToast("请拍摄营业执照");
			} else if (license2PathForUpload == null) {
				WCApplication.showToast("请拍摄手持营业执照的照片");
			} else {
				showPd(true);
				Bundle params = new Bundle();
				params.putInt("type", type);
				params.putInt("shopId", shopId);
				params.putString("message", etContent.getText().toString().trim());// 验证信息
				params.putString("license1", license1PathForUpload);// 营业执照照片地址
				params.putString("license2", license2PathForUpload);// 手持营业执照照片地址
				// When the service is not bound yet, this only starts binding and nothing is sent;
				// the progress dialog is closed and the user has to tap again once the connection
				// is made.
				if (mService != null) {
					mService.doConnServer("shopIdentify/createApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
				} else {
					setCurrentConnService();
					showPd(false);
					WCApplication.showToast("请重试");
				}
			}
		}
	}

	/**
	 * On state 0 it keeps the returned URLs and shows a non-cancelable dialog whose button
	 * finishes the activity; hasPass stays false, so finish() sets no result.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false);
			// A malformed reply lands in the empty catch: the dialog is already closed and no
			// toast is shown.
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopIdentifyActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					JSONObject jsonData = jsonObj.getJSONObject("data");
					license1 = jsonData.getString("license1");// 获取图一地址
					license2 = jsonData.getString("license2");// 获取图二地址
					new AlertDialog.Builder(ShopIdentifyActivity.this).setTitle("上传成功").setMessage("请等待审核").setCancelable(false)
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * The right button starts hidden and becomes visible only when LoadViewTask receives state 0
	 * or a 1002 reply whose status is not 1.
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setText("确定");
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.GONE);
		etContent = (EditText) findViewById(R.id.shop_identify_et_content);
		ivLicense1 = (ImageView) findViewById(R.id.shop_identify_iv_license_1);
		ivLicense1.setOnClickListener(this);
		ivLicense2 = (ImageView) findViewById(R.id.shop_identify_iv_license_2);
		ivLicense2.setOnClickListener(this);
		tvTakePhotoTip1 = (TextView) findViewById(R.id.shop_identify_tv_take_photo_tip1);
		tvTakePhotoTip2 = (TextView) findViewById(R.id.shop_identify_tv_take_photo_tip2);
		tvPhoto1Tip = (TextView) findViewById(R.id.shop_identify_tv_photo1_tip);
		tvPhoto2Tip = (TextView) findViewById(R.id.shop_identify_tv_photo2_tip);
		tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
	}

	/**
	 * 
	 * @param isWait
	 *            是否等待初始化
	 */
	private void setDataWaitInitial(boolean isWait) {
		// Toggles only the form widgets; the title and the right button are handled separately by
		// the callers.
		etContent.setVisibility(isWait ? View.GONE : View.VISIBLE);
		ivLicense1.setVisibility(isWait ? View.GONE : View.VISIBLE);
		ivLicense2.setVisibility(isWait ? View.GONE : View.VISIBLE);
		tvTakePhotoTip1.setVisibility(isWait ? View.GONE : View.VISIBLE);
		tvTakePhotoTip2.setVisibility(isWait ? View.GONE : View.VISIBLE);
		tvPhoto1Tip.setVisibility(isWait ? View.GONE : View.VISIBLE);
		tvPhoto2Tip.setVisibility(isWait ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Taps inside the debounce window are dropped completely, including the back button.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			// 返回按钮
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			// "确定"按钮
			case R.id.nav_title_btn_right:
				doShopIdentify();
				break;
			// 图片１
			case R.id.shop_identify_iv_license_1:
				// Once verification has passed, the images open full size instead of being
				// retaken.
				if (hasPass) {
					showLargePic(license1);
				} else {
					isToTakeLicense1 = true;
					toTakePic(Intent_Request_Code_Camera_License1);
				}
				break;
			// 图片２
			case R.id.shop_identify_iv_license_2:
				if (hasPass) {
					showLargePic(license2);
				} else {
					isToTakeLicense1 = false;
					toTakePic(Intent_Request_Code_Camera_License2);
				}
				break;
			}
		}
	}

	/**
	 * Inserts an empty MediaStore row for the camera to write into; onActivityResult later reads
	 * the file path back from that row's DATA column.
	 */
	private void toTakePic(int requestCode) {
		Intent intent = new Intent();
		ContentValues values = new ContentValues();
		photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Passes a single-image array at position 0 with the bottom bar turned off.
	 */
	private void showLargePic(String url) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("com.lanlaren.wisecity.Images", new String[] { url });
		intent.putExtra("com.lanlaren.wisecity.Image_Position", 0);
		intent.putExtra("com.lanlaren.wisecity.Show_Bottom", false);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the MediaStore URI in case the activity was destroyed while the camera app had
		// the foreground.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		// The custom title feature must be requested before setContentView, and its layout set
		// after it, or the window throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_identify);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		Bundle bundle = getIntent().getExtras();
		// With hasPass true, shopId and type stay 0 and no server load runs; the images come only
		// from the extras.
		if (bundle != null) {
			hasPass = bundle.getBoolean("hasPass", false);
			// Keeps the entry state so finish() can tell whether a pass was discovered during this
			// visit.
			hasPassOrigin = hasPass;
			if (hasPass) {
				license1 = bundle.getString("license1");// 获取图一地址
				license2 = bundle.getString("license2");// 获取图二地址
			} else {
				shopId = bundle.getInt("shopId");
				type = bundle.getInt("type");
			}
		}

		options = new DisplayImageOptions.Builder().delayBeforeLoading(0).resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300))
				.build();

		getAllWidgets();
		if (hasPass) {
			tvTitle.setText("验证通过");
			etContent.setVisibility(View.GONE);
			tvTakePhotoTip1.setVisibility(View.GONE);
			tvTakePhotoTip2.setVisibility(View.GONE);
			imageLoader.displayImage(license1, ivLicense1, options, null);
			imageLoader.displayImage(license2, ivLicense2, options, null);
		} else {
			etContent.setVisibility(View.VISIBLE);
			tvTakePhotoTip1.setVisibility(View.VISIBLE);
			tvTakePhotoTip2.setVisibility(View.VISIBLE);
			switch (type) {
			case 2:
				tvTitle.setText("认领店面");
				break;
			case 3:
				tvTitle.setText("申请成为店主");
				break;
			default:
				tvTitle.setText("验证营业执照");
				break;
			}
			// The form stays hidden until LoadViewTask reports what the server holds.
			setDataWaitInitial(true);
			doView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		if (mConnService != null) {
			// 如果service存在，将解绑
			this.unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed capture is ignored, so nothing is uploaded and the slot keeps its
		// previous content.
		if (resultCode == RESULT_OK) {
			String filePath;
			switch (requestCode) {
			case Intent_Request_Code_Camera_License1: // 营业执照1
			case Intent_Request_Code_Camera_License2: // 营业执照2
				ContentResolver cr = this.getContentResolver();
				// Looks up the row that toTakePic inserted; the camera has written the photo into
				// the file that row points to.
				Cursor cursor = cr.query(photoUri, null, null, null, null);
				cursor.moveToFirst();
				filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)); // 获取照片路径
				cursor.close();
				operateAfterChoosePhoto(filePath);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Always dismisses and drops any current dialog first, so passing false just closes it and
	 * passing true replaces it.
	 */
	private void showPd(boolean isShow) {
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

	// 图片拍摄后操作
	private void operateAfterChoosePhoto(String filePath) {
		// If compression returns null, doUploadImage does nothing and no message is shown.
		targetPath = ImageCompress.compress(this, filePath);
		doUploadImage();
	}

	// 上传图片至服务器
	private void doUploadImage() {
		if (targetPath != null) {
			// When the service is not bound yet, this only starts binding; nothing retries the
			// upload once the connection is made, so the photo has to be taken again.
			if (mService == null) {// 服务未绑定
				setCurrentConnService();
			} else {// 已经绑定上
				String remotePath;
				if (isToTakeLicense1) {
					// The prefix separates the two images; the name the server sends back, not
					// this one, is what gets submitted later.
					remotePath = GlobalUtils.generateFileName("/p/si/li1_");
				} else {
					remotePath = GlobalUtils.generateFileName("/p/si/li2_");
				}

				// The dialog cannot be cancelled and stays until MUploadImageCallBack dismisses
				// it.
				pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
				pd.setCancelable(false);
				pd.show();

				Bundle params = new Bundle();
				params.putString("file_name", remotePath);
				Bundle fileParams = new Bundle();
				fileParams.putString("file_from_app", targetPath);
				mService.doConnServerUpload("/uploadFile/uploadApi", HttpConnectionUtils.Verb.POST, params, fileParams, new MUploadImageCallBack());
			}
		}
	}

	/**
	 * On state 0 it records the server's file_name for the slot selected at response time and
	 * previews the local compressed file; any other state or a JSON error only shows a retry
	 * toast.
	 */
	private class MUploadImageCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopIdentifyActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("上传成功");
					JSONObject jsonObjData = jsonObj.getJSONObject("data");
					String remotePath = jsonObjData.getString("file_name");
					if (isToTakeLicense1) {
						license1PathForUpload = remotePath;
						ivLicense1.setImageURI(Uri.parse(targetPath));
					} else {
						license2PathForUpload = remotePath;
						ivLicense2.setImageURI(Uri.parse(targetPath));
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}

	/**
	 * Casts the binder to HttpConnectionService.MBinder to reach the service instance for later
	 * requests.
	 */
	public class MConnService implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();

			GLog.d(TAG, "on Service onServiceConnected ");
		}

		// service 奔溃的时候调用
		public void onServiceDisconnected(ComponentName className) {
			GLog.d(TAG, "on Service Disconnected ");
			// The binding stays, so only mService is cleared until the service reconnects.
			mService = null;
		}
	};

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		clearTask();
		if (!hasPassOrigin && hasPass && license1 != null && license2 != null) {
			Intent data = new Intent();
			Bundle extras = new Bundle();
			extras.putString("license1", license1);
			extras.putString("license2", license2);
			data.putExtras(extras);
			setResult(RESULT_OK, data);
		}

		super.finish();
	}

	/**
	 * Starts the service bind in parallel, but the view request itself goes through
	 * HttpConnectionUtils.doPost directly, so it does not wait for mService.
	 */
	private class LoadViewTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			setCurrentConnService();
			pd = DialogUtils.getProgressDialogWithMessage(ShopIdentifyActivity.this, "加载中...");
			// Cancelling the loading dialog finishes the whole activity, and that also cancels
			// this task through clearTask.
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// 发送请求
			Bundle paramsUpload = new Bundle();
			paramsUpload.putInt("shopId", shopId);
			paramsUpload.putInt("type", type);
			// Timeouts and IO errors leave the result null, which is passed to
			// JSONUtils.isValidate unchanged.
			String jsonStrResult = null;
			try {
				jsonStrResult = HttpConnectionUtils.doPost("shopIdentify/viewApi", paramsUpload);
			} catch (TimeoutException e) {
			} catch (IOException e) {
			}
			return jsonStrResult;
		}

		@Override
		protected void onPostExecute(String jsonStrResult) {
			showPd(false);
			try {
				// Any state other than 0, 1002 or 1001, or a null reply, leaves the form hidden
				// and the button gone; only the dialog is closed.
				JSONObject jsonObj = JSONUtils.isValidate(ShopIdentifyActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					// State 0 shows the empty form together with the submit button.
					setDataWaitInitial(false);
					// 显示确定按钮
					btnRight.setVisibility(View.VISIBLE);
				} else if (jsonObj != null && jsonObj.getInt("state") == 1002) {
					setDataWaitInitial(false);
					JSONObject jsonData = jsonObj.getJSONObject("data");
					int status = jsonData.getInt("status");
					switch (status) {
					case 1:
						// setDataWaitInitial(false) has just made the message field and tips
						// visible, so they are hidden again here.
						hasPass = true;
						tvTitle.setText("验证通过");
						btnRight.setVisibility(View.GONE);
						etContent.setVisibility(View.GONE);
						tvTakePhotoTip1.setVisibility(View.GONE);
						tvTakePhotoTip2.setVisibility(View.GONE);
						license1 = jsonData.getString("license1");// 获取图一地址
						license2 = jsonData.getString("license2");// 获取图二地址
						imageLoader.displayImage(license1, ivLicense1, options, null);
						imageLoader.displayImage(license2, ivLicense2, options, null);
						break;
					case 2:
						btnRight.setVisibility(View.VISIBLE);

						new AlertDialog.Builder(ShopIdentifyActivity.this).setTitle("审核被拒绝").setMessage("请重新认证").setCancelable(false)
								.setNegativeButton("确定", null).show();
						break;
					default:
						tvTitle.setText("等待审核");
						// The upload paths are still null, so resubmitting requires two new photos
						// even though the old images are shown.
						btnRight.setText("重新上传");
						etContent.setText(jsonData.getString("message"));
						// 显示重新上传按钮
						btnRight.setVisibility(View.VISIBLE);
						license1 = jsonData.getString("license1");// 获取图一地址
						license2 = jsonData.getString("license2");// 获取图二地址
						imageLoader.displayImage(license1, ivLicense1, options, null);
						imageLoader.displayImage(license2, ivLicense2, options, null);
						break;
					}
				} else if (jsonObj != null && jsonObj.getInt("state") == 1001) {
					setDataWaitInitial(false);
					JSONObject jsonData = jsonObj.getJSONObject("data");
					int status = jsonData.getInt("status");
					switch (status) {
					case 1:
						hasPass = true;
						tvTitle.setText("验证通过");
						btnRight.setVisibility(View.GONE);
						etContent.setVisibility(View.GONE);
						tvTakePhotoTip1.setVisibility(View.GONE);
						tvTakePhotoTip2.setVisibility(View.GONE);
						license1 = jsonData.getString("license1");// 获取图一地址
						license2 = jsonData.getString("license2");// 获取图二地址
						imageLoader.displayImage(license1, ivLicense1, options, null);
						imageLoader.displayImage(license2, ivLicense2, options, null);
						break;
					default:
						break;
					}
				}
			} catch (JSONException e) {
			} finally {
				// Drops the task reference after every outcome; calling cancel on a task that has
				// already finished has no effect.
				clearTask();
			}
		}
	}

	/**
	 * cancel(true) may interrupt a running background request, and a cancelled AsyncTask calls
	 * onCancelled instead of onPostExecute.
	 */
	private void clearTask() {
		if (mViewTask != null) {
			if (!mViewTask.isCancelled()) {
				mViewTask.cancel(true);
			}
			mViewTask = null;
		}
	}
}

/*
 * Builds a compose screen whose title text, visible modules and request fields depend on doType
 * from the launching intent: 1 posts a new topic with a category and photos, 2 replies to the
 * original post with photos, and 3 replies to a reply with neither. The first onResume binds
 * HttpConnectionService, and the bound mService then carries two kinds of request: photo uploads,
 * whose callback appends each uploaded picture to choosePhotoImageItems, and the final create
 * request. Submitting validates the title and content, builds a Bundle that includes the
 * semicolon-joined remote photo paths, and posts it after the user confirms. MCreateCallBack then
 * broadcasts success for new topics or sets RESULT_OK for replies, and finishes the activity.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ChoosePictureAdapter;
import com.lanlaren.wisecity.adapter.ChoosePictureItem;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.ImageCompress;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.view.PickSingle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 发帖，包括发表话题、回复楼主、回复话题；参数有传值则部分参数不可修改；title、categoryId、forumMainId、forumReplyToId、reply_to_userid、images
public class ForumCreateActivity extends Activity implements View.OnClickListener {

	/**
	 * Log tag for GLog when resolving a camera or album result fails.
	 */
	public final String TAG = "ForumCreateActivity";
	/**
	 * Created afresh on each category tap; its choice comes back through
	 * GlobalUtils.getInstance().pickDoubleIndex0, not through a return value.
	 */
	private PickSingle mPickCategory;
	
	/**
	 * Zero-based index into naviRightCategoryForCreateAForum; it is sent as categoryId plus one,
	 * so index 2 is sent as categoryId 3.
	 */
	private int initialCategoryIndex;
	/**
	 * Zero means no club; only values above zero are sent as cid and put into the success
	 * broadcast.
	 */
	private int initialClubId;
	/**
	 * Zero means no event; only values above zero are sent as eid and put into the success
	 * broadcast.
	 */
	private int initialEventId;
	/**
	 * Mode 1, 2 or 3 as described above; any other value leaves the title empty, shows neither
	 * module and sends only content and type.
	 */
	private int doType;
	/**
	 * Read for doType 2 and 3: in mode 2 its id becomes forumMainId, in mode 3 its id becomes
	 * forumReplyToId and its own forumMainId is passed through.
	 */
	private WCForumItem originForum;
	/**
	 * Used only for doType 3, for the read-only title text and for reply_to_userid.
	 */
	private WCUserItem replyToUser;

	/**
	 * Null until onServiceConnected runs; both network paths check it and request a bind instead
	 * of sending while it is null.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null once a bind has been requested, which keeps setCurrentConnService from binding
	 * twice and tells onDestroy whether to unbind.
	 */
	private MConnService mConnService;
	/**
	 * Current progress dialog, shared by the create and upload paths and dismissed by both
	 * callbacks.
	 */
	private ProgressDialog pd;

	/**
	 * Category names whose positions match initialCategoryIndex and the picker's returned index.
	 */
	private String[] naviRightCategoryForCreateAForum;

	private EditText etTitle;
	private EditText etContent;
	private TextView categoryTextView;

	private GridView choosePhotoGridView;
	private ChoosePictureAdapter choosePhotoAdapter;
	/**
	 * Pictures already uploaded to the server; created only when the photo module is shown (doType
	 * 1 or 2), otherwise null.
	 */
	private List<ChoosePictureItem> choosePhotoImageItems;
	
	
	/**
	 * True only between onCreate and the first onResume, so the service is bound once per creation
	 * rather than on every resume.
	 */
	private boolean isInitial = false;

	/**
	 * Request codes matched in onActivityResult to tell a camera result from an album pick.
	 */
	public static final int INTENT_REQUEST_CODE_CAMERA = 0;
	public static final int INTENT_REQUEST_CODE_ALBUM = 2;
	/**
	 * Empty MediaStore row inserted before launching the camera; the camera writes into it and
	 * onActivityResult queries it for the file path.
	 */
	private Uri photoUri;
	/**
	 * Compressed local file of the photo being uploaded; the upload callback reads it again to
	 * build the picture item.
	 */
	private String targetPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_forum_create);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// A key missing from the extras reads as 0, so absent values fall back to mode 0 and
			// category index 0.
			initialCategoryIndex = bundle.getInt("initialCategoryIndex");
			doType = bundle.getInt("doType");
			originForum = (WCForumItem) bundle.getSerializable("originForum");
			replyToUser = (WCUserItem) bundle.getSerializable("replyToUser");

			initialClubId = 0;
			initialEventId = 0;
			if (bundle.containsKey("initialClubId")) {
				initialClubId = bundle.getInt("initialClubId");
			}
			if (bundle.containsKey("initialEventId")) {
				initialEventId = bundle.getInt("initialEventId");
			}
		}
		
		// Makes the coming onResume bind the HTTP service.
		isInitial = true;
		naviRightCategoryForCreateAForum = Constants.kForumCategoryNames;

		// Must run after doType, originForum, replyToUser and the category names are set, because
		// it reads all of them.
		this.getAllWidgets();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "话吧发布");
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "话吧发布");
		if (isInitial) {
			this.setCurrentConnService();
		}
		// Cleared after the first resume so later resumes do not attempt another bind.
		isInitial = false;
	}

	@Override
	protected void onDestroy() {
		// Unbinds only if a bind was requested, and nulls the field so the connection is not
		// released twice.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		this.finishBeforeBack();
	}

	/**
	 * Both the hardware back key and the title-bar back button come here, so unsaved input is
	 * dropped only after the user confirms.
	 */
	private void finishBeforeBack() {
		new AlertDialog.Builder(this)
				.setTitle("真的要退出吗？")
				.setMessage("您在本页填写的内容将不会被保存哦")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ForumCreateActivity.this.finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, leaving the photo list unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Reads the DATA column, the file path, of the row inserted for the camera; any
			// failure is only logged and no photo is added.
			case INTENT_REQUEST_CODE_CAMERA:
				try {
					ContentResolver cr = this.getContentResolver();
					Cursor cursor = cr.query(photoUri, null, null, null, null);
					cursor.moveToFirst();
					String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					this.operateAfterChoosePhoto(filePath);
				} catch (Exception e) {
					GLog.e(TAG, e.toString());
				}
				break;
			// Resolves the picked content URI to a file path by calling loadInBackground directly,
			// which runs the query synchronously here.
			case INTENT_REQUEST_CODE_ALBUM:
				try {
					Uri originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					CursorLoader cursorLoader = new CursorLoader(this,
							originalUri, proj, null, null, null);
					Cursor cursor = cursorLoader.loadInBackground();
					cursor.moveToFirst();
					String filePath = cursor.getString(cursor
							.getColumnIndex(proj[0]));
					cursor.close();
					
					this.operateAfterChoosePhoto(filePath);
				} catch (Exception e) {
					GLog.e(TAG, e.toString());
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Drops rapid repeat taps so a double tap cannot open two dialogs or submit twice.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			this.finishBeforeBack();
			break;
		case R.id.forum_create_btn_do:
			this.doCheckBeforeHttp();
			break;
		case R.id.forum_create_category_linearlayout:
			this.clickedCategory();
			break;
		case R.id.forum_create_choosephoto_module_relativelayout_pick:
			this.clickedImageViewAvatar();
			break;
		default:
			break;
		}
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);

		LinearLayout choosePhotoLinearLayout = (LinearLayout) findViewById(R.id.forum_create_choosephoto_module_linearlayout);
		LinearLayout categoryLinearLayout = (LinearLayout) findViewById(R.id.forum_create_category_linearlayout);
		categoryTextView = (TextView) findViewById(R.id.forum_create_category_textview);
		etTitle = (EditText) findViewById(R.id.forum_create_et_title);
		etContent = (EditText) findViewById(R.id.forum_create_et_content);
		
		boolean hasPhotoModule = false;
		boolean hasCategoryModule = false;
		// Mode 1 shows both the category and photo modules, mode 2 only photos, and mode 3
		// neither.
		switch (doType) {
		case 1:
			tvTitle.setText("发表话题");
			hasPhotoModule = true;
			hasCategoryModule = true;
			break;
		case 2:
			tvTitle.setText("回复楼主");
			hasPhotoModule = true;
			hasCategoryModule = false;
			break;
		case 3:
			tvTitle.setText("回复话题");
			hasPhotoModule = false;
			hasCategoryModule = false;
			break;
		default:
			tvTitle.setText("");
			break;
		}
		
		if (hasCategoryModule) {
			categoryLinearLayout.setVisibility(View.VISIBLE);
			categoryLinearLayout.setOnClickListener(this);
		} else {
			categoryLinearLayout.setVisibility(View.GONE);
		}

		// The grid, its list and its adapter exist only when this module is shown.
		if (hasPhotoModule) {
			choosePhotoLinearLayout.setVisibility(View.VISIBLE);
			RelativeLayout choosePhotoRelativeLayout = (RelativeLayout) findViewById(R.id.forum_create_choosephoto_module_relativelayout_pick);
			choosePhotoRelativeLayout.setOnClickListener(this);
			
			choosePhotoGridView = (GridView) findViewById(R.id.forum_create_choosephoto_module_gridview);
			choosePhotoImageItems = new ArrayList<ChoosePictureItem>();
			choosePhotoAdapter = new ChoosePictureAdapter(this, choosePhotoImageItems);
			choosePhotoGridView.setAdapter(choosePhotoAdapter);
			choosePhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    new AlertDialog.Builder(ForumCreateActivity.this).setTitle("确定删除这张图片吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The tapped position is captured at click time; after removal
                                    // the grid is resized and redrawn.
                                    choosePhotoImageItems.remove(position);
                                    resetChoosePhotoGridViewWidthAndAdapterNotify();
                                }
                            }).setNegativeButton("取消", null).show();
                }
            });
		} else {
			choosePhotoLinearLayout.setVisibility(View.GONE);
		}
		
		Button btnDoCreate = (Button) findViewById(R.id.forum_create_btn_do);
		btnDoCreate.setOnClickListener(this);

		// Modes 2 and 3 fill in and lock the title because doCheckBeforeHttp sends a title only
		// for mode 1.
		switch (doType) {
		case 1:
			categoryTextView
					.setText(naviRightCategoryForCreateAForum[initialCategoryIndex]);
			btnDoCreate.setText("立 即 发 表");
			break;
		case 2:
			btnDoCreate.setText("立 即 回 复");
			etTitle.setEnabled(false);
			etTitle.setText("回复楼主: " + originForum.getTitle());
			break;
		case 3:
			btnDoCreate.setText("立 即 回 复");
			etTitle.setEnabled(false);
			etTitle.setText("回复 " + replyToUser.getUsername() + ":");
			break;
		default:
			break;
		}
	}

	private void clickedCategory() {
		SystemUtil.hideKeyboard(etContent);
		
		// Reset to -1 so dismissing the picker without a choice leaves the current category
		// unchanged, since onDismiss applies only values of 0 or more.
		GlobalUtils.getInstance().pickDoubleIndex0 = -1;
		mPickCategory = new PickSingle(this, "选择板块",
				naviRightCategoryForCreateAForum);
		mPickCategory.showAtLocation(
				this.findViewById(R.id.forum_create_scrollview_main),
				0);
		// 设置PopupWindow的OnDismissListener对象
		mPickCategory.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (GlobalUtils.getInstance().pickDoubleIndex0 >= 0) {
					initialCategoryIndex = GlobalUtils.getInstance().pickDoubleIndex0;
					categoryTextView
							.setText(naviRightCategoryForCreateAForum[initialCategoryIndex]);
				}
			}
		});
	}

	/**
	 * Checks run in order, title then content; the first failure shows a toast, reopens the
	 * keyboard on that field and returns without any request.
	 */
	private void doCheckBeforeHttp() {
		SystemUtil.hideKeyboard(etContent);
		final Bundle params = new Bundle();
		// title
		if (doType == 1) {
			String strTitle = etTitle.getText().toString().trim();
			// The trimmed title must be 1 to 30 characters, so a title of only spaces trims to
			// length 0 and is rejected.
			if (strTitle.length() < 1) {
				WCApplication.showToast(this, "请填写标题");
				SystemUtil.showKeyboard(etTitle);
				return;
			} else if (strTitle.length() > 30) {
				WCApplication.showToast(this, "标题最多30个字");
				SystemUtil.showKeyboard(etTitle);
				return;
			} else {
				params.putString("title", strTitle);
			}
		}

		// content
		String strDescription = etContent.getText().toString().trim();
		// The trimmed content must be 1 to 3000 characters.
		if (strDescription.length() < 1) {
			WCApplication.showToast(this, "请填写内容");
			SystemUtil.showKeyboard(etContent);
			return;
		} else if (strDescription.length() > 3000) {
			WCApplication.showToast(this, "内容太长了吧");
			SystemUtil.showKeyboard(etContent);
			return;
		} else {
			params.putString("content", strDescription);

			// The server receives the same 1/2/3 mode number as type.
			params.putInt("type", doType);
			
			switch (doType) {
			case 1:
				// Converts the zero-based picker index into the category id the request uses.
				params.putInt("categoryId", initialCategoryIndex + 1);
				params.putInt("forumMainId", 0);
				params.putInt("forumReplyToId", 0);
				if (initialClubId > 0) {
					params.putInt("cid", initialClubId);
				}
				if (initialEventId > 0) {
					params.putInt("eid", initialEventId);
				}
				break;
			case 2:
				params.putInt("categoryId", originForum.getCategoryId());
				params.putInt("forumMainId", originForum.getIdd());
				params.putInt("forumReplyToId", 0);
				break;
			case 3:
				params.putInt("categoryId", originForum.getCategoryId());
				params.putInt("forumMainId", originForum.getForumMainId());
				params.putInt("forumReplyToId", originForum.getIdd());
				params.putInt("reply_to_userid", replyToUser.getIdd());
				break;
			default:
				break;
			}
			
			// images
			String strImages = this.generateAllChoosePhotoUrls();
			// No photos yields an empty string, so the images key is then left out entirely.
			if (strImages != null && strImages.length() > 0) {
			    params.putString("images", strImages);
			}
			
			// params is final so the dialog listener can send it; nothing is sent unless the user
			// confirms.
			new AlertDialog.Builder(this).setTitle("确定要发表吗？")
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	doHttpCreate(params);
	                
	            }
	        }).setNegativeButton("取消", null).show();
		}
	}

	private void doHttpCreate(final Bundle params) {
		this.showPd(true, "请稍等...");

		// If the service is not bound yet, nothing is sent; a bind is requested and the user must
		// tap submit again.
		if (mService != null) {
			mService.doConnServer("forum/createApi", HttpConnectionUtils.Verb.POST, params,
					new MCreateCallBack());
		} else {
			// no request is sent, so the non-cancelable dialog must not stay
			this.showPd(false, null);
			this.setCurrentConnService();
		}
	}

	/**
	 * Dismisses any existing dialog first, so at most one is referenced; passing false only
	 * dismisses.
	 */
	private void showPd(boolean isShow, String message) {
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

	public void clickedImageViewAvatar() {
		// The limit of 8 counts only photos that finished uploading.
		if (choosePhotoImageItems.size() >= 8) {
			new AlertDialog.Builder(this).setTitle("亲~最多8张哦")
			.setNegativeButton("确定", null).show();
			return;
		}
		
		new AlertDialog.Builder(this)
				.setTitle("添加照片")
				.setItems(new String[] { "拍照", "相册" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// The camera gets an empty MediaStore row as EXTRA_OUTPUT so the
							// result can be found again through photoUri.
							Intent intent = new Intent();  
							ContentValues values = new ContentValues();  
							photoUri = ForumCreateActivity.this.getContentResolver().insert(  
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);  
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent,
									INTENT_REQUEST_CODE_CAMERA);
							break;
						case 1:
							Intent intent2 = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent2,
									INTENT_REQUEST_CODE_ALBUM);
							break;
						default:
							break;
						}
					}
				}).show();
	}

	/**
	 * Compresses the picked file, then uploads the compressed copy stored in targetPath.
	 */
	private void operateAfterChoosePhoto(String filePath) {
		this.targetPath = ImageCompress.compress(this, filePath);
		this.doUploadImage();
	}
	
	private void doUploadImage() {
		// With no compressed path, nothing is uploaded.
		if (targetPath != null) {
			// While the service is unbound this only requests a bind; this photo is not uploaded
			// and must be picked again.
			if (mService == null) {
				this.setCurrentConnService();
			} else {
				// Local name for the upload; the grid item later stores the file_name returned by
				// the server.
				final String remotePath = GlobalUtils.generateFileName("/p/f/f_");

				// show pd
				pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
				pd.setCancelable(false);
				pd.show();

				// prepare bundles
				Bundle params = new Bundle();
				params.putString("file_name", remotePath);

				Bundle fileParams = new Bundle();
				fileParams.putString("file_from_app", targetPath);

				mService.doConnServerUpload("/uploadFile/uploadApi",
						HttpConnectionUtils.Verb.POST, params, fileParams,
						new MUploadImageCallBack());
			}
		}
	}
	
	private void resetChoosePhotoGridViewWidthAndAdapterNotify() {
		// Width is 90dp per photo, so three photos give a width of dip2px(90) times 3, then the
		// grid scrolls to the end.
		int allWidth = SystemUtil.dip2px(90.0F) * choosePhotoImageItems.size();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		choosePhotoGridView.setLayoutParams(params);
		choosePhotoGridView.smoothScrollToPosition(choosePhotoImageItems.size());
		choosePhotoAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Joins the remote paths with ";", giving "a;b" for two photos, or an empty string when the
	 * list is empty or was never created.
	 */
	private String generateAllChoosePhotoUrls() {
		if (choosePhotoImageItems != null && choosePhotoImageItems.size() > 0) {
			boolean isFirstItem = true;
			StringBuffer choosePhotoUrls = new StringBuffer();
			for (ChoosePictureItem item : this.choosePhotoImageItems) {
				if (!isFirstItem) {
					choosePhotoUrls.append(";");
				}
				isFirstItem = false;
				choosePhotoUrls.append(item.getRemotePath());
			}
			return choosePhotoUrls.toString();
		} else {
			return "";
		}
		
	}

	/**
	 * Returns at once while a bind is pending or active, so repeated calls bind only once.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent it = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(it, mConnService, BIND_AUTO_CREATE);
	}

	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			// From here on, both upload and create requests can be sent.
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field lets the next setCurrentConnService call bind again.
			mConnService = null;
		}

	}

	/**
	 * Server state 0 means success; state 1001 shows the server's data text, or a generic failure
	 * toast when data is null; any other state or a JSON error asks the user to retry.
	 */
	private class MCreateCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// Despite the name, this is true only for mode 1, so successful replies take the else
			// branch.
			boolean IsCreateForumSuccess = true;
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ForumCreateActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					IsCreateForumSuccess = doType == 1;

					if (IsCreateForumSuccess) {
						WCApplication.showToast("发表成功");
						
						Intent intent = new Intent();
						intent.putExtra("IsCreateForumSuccess", IsCreateForumSuccess);
						if (initialClubId > 0) {
							intent.putExtra("clubId", initialClubId);
						}
						if (initialEventId > 0) {
							intent.putExtra("eventId", initialEventId);
						}
						// Broadcasts new-topic success with the club and event ids so listeners
						// can refresh.
						intent.setAction("kBroadcast_CreateForumSuccess");
						sendBroadcast(intent);
					} else {
						WCApplication.showToast("回复成功");
						// Replies report RESULT_OK to the activity that started this screen.
						Intent data = new Intent();
						setResult(RESULT_OK, data);
					}
					
					finish();
				} else if (jsonObj != null && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("发表失败");
					} else {
						new AlertDialog.Builder(ForumCreateActivity.this).setTitle("温馨提示")
					        .setMessage(jsonObj.getString("data"))
					        .setNegativeButton("确定", null).show();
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
	 * On state 0, builds a picture item from targetPath plus the server's file_name and
	 * fileFullPath; that file_name is what generateAllChoosePhotoUrls later joins into images.
	 */
	private class MUploadImageCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			
			// Dismisses the upload dialog before parsing, so it closes whether or not the upload
			// succeeded.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ForumCreateActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("上传成功");

					String fileFullPath = jsonObj.getJSONObject("data")
							.getString("fileFullPath");
					String remotePath = jsonObj.getJSONObject("data")
							.getString("file_name");
					ChoosePictureItem picture = new ChoosePictureItem(targetPath, remotePath, fileFullPath);
					choosePhotoImageItems.add(picture);
					ForumCreateActivity.this.resetChoosePhotoGridViewWidthAndAdapterNotify();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}

	}

}

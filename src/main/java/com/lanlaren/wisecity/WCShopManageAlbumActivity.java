/*
 * Lets the user manage the photo album of a shop or an item. Image URLs from the launching intent
 * are shown in a draggable grid. In edit mode, a tap deletes an image and a long press reorders
 * it. Outside edit mode, a trailing "add" tile lets the user take a photo or pick one from the
 * gallery; it is compressed, uploaded and registered through the bound HttpConnectionService.
 * curImageUrls must stay index-aligned with the grid's children. The service is bound in onResume
 * and unbound in onStop, and the pending flags replay requests that were made before binding
 * finished. On finish, the joined URL list is returned as the result when shouldRefreshPhotos is
 * set.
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
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.ImageCompress;
import com.lanlaren.wisecity.view.GDragViewGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WCShopManageAlbumActivity extends Activity implements View.OnClickListener{
    /**
     * Image cap: once 12 images exist, addImageView removes the add tile and
     * clickedImageViewAvatar shows a limit dialog instead of the source picker.
     */
    private final static int kMaxImage_Count = 12;
    /**
     * Request codes routed back through onActivityResult; the camera uses 0 and the gallery uses
     * 2.
     */
    public final static int INTENT_REQUEST_CODE_CAMERA = 0;
    public final static int INTENT_REQUEST_CODE_ALBUM = 2;
    
    /**
     * Set when the server accepted a change or when running in create mode; finish returns the
     * joined URL list only while this is true.
     */
    private boolean shouldRefreshPhotos = false;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private GDragViewGroup mDragGridView;
    private TextView tvBottomTip;
    private ImageView ivAddAImage;
    private boolean isShop;
    private int itemKind;
    /**
     * A value of 0 or below means create mode (isFromCreate): edits are not sent to the server and
     * are only handed back on finish.
     */
    private int shopOrItemId = 0;
    private String[] imageUrls;
    /**
     * Entry i is the URL of grid child i, and the add tile always sits after the last image, so
     * every insert or removal must touch both together.
     */
    ArrayList<String> curImageUrls = new ArrayList<String>();
    private boolean isEditing = false;
    /**
     * Snapshot of the joined list taken on entering edit mode; doUpload compares against it,
     * ignoring case, to skip unchanged albums.
     */
    private String strImageUrlsBeforeEditing;
    private ImageButton ibBack;
    private Button btnRight;
    /**
     * MediaStore row the camera writes into; it is saved in onSaveInstanceState so the camera
     * result can still be resolved if the activity is recreated meanwhile.
     */
    private Uri photoUri;
    private HttpConnectionService mService;
    private MConnService mConnService;
    /**
     * Shared by showPd and doUploadImage, so at most one progress dialog is referenced at a time.
     */
    private ProgressDialog pd;
    private String targetPath;
    /**
     * Set when a request is attempted before the service is bound; onServiceConnected clears it
     * and runs the request.
     */
    private boolean pendingUpload;
    private boolean pendingImageUpload;

    /**
     * A non-null mConnService means a bind was already requested, so repeated calls (onResume, the
     * upload paths) do not bind twice.
     */
    private void setCurrentConnService(){
        if(mConnService != null){
            return;
        }
        Intent service = new Intent(this,HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(service,mConnService,Context.BIND_AUTO_CREATE);
    }
    
    public class MConnService implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own MBinder to reach the service instance
            // directly; mService stays null until this callback runs.
            HttpConnectionService.MBinder mBinder =(HttpConnectionService.MBinder)service;
            mService = mBinder.getService();
            // If both are pending, the reorder/delete request is sent before the image upload.
            if(pendingUpload){
                pendingUpload = false;
                doUpload();
            }
            if(pendingImageUpload){
                pendingImageUpload = false;
                doUploadImage();
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the connection object lets the next setCurrentConnService bind again.
            mConnService = null;
        }
    }

    /**
     * Sends the new order and deletions only when the joined list differs from the snapshot taken
     * on entering edit mode. When the service is not bound yet, the request is sent once the binding connects.
     */
    private void doUpload(){
        // For curImageUrls [a, b], this is "a;b", and it is sent as the "urls" parameter in the
        // new order.
        String strCurImageUrls = getImageUrlsStr();
        if(!strCurImageUrls.equalsIgnoreCase(strImageUrlsBeforeEditing)){
            Bundle params = new Bundle();
            params.putString("urls", strCurImageUrls);
            // The id key and the endpoint both follow isShop, so shop and item albums share this
            // code.
            params.putInt(isShop?"shopId":"itemId", shopOrItemId);
            // Shown before sending or queueing; MUpdatePhotoCallBack dismisses it.
            showPd(true, "请稍等...");

            if(mService != null){
            	 mService.doConnServer((isShop?"shop/updatePhotoApi":"item/updatePhotoApi"),HttpConnectionUtils.Verb.POST,params,new MUpdatePhotoCallBack());
            }
            else{
                pendingUpload = true;
                setCurrentConnService();
            }
        }
    }

    private void getAllWidgets(){
        ibBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
        ibBack.setOnClickListener(this);
        
        btnRight = (Button)findViewById(R.id.nav_title_btn_right);
        btnRight.setText("编辑");
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);
        
        TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
        // itemKind 3 selects the promotion-album title; the same value selects the "/p/is/s_"
        // upload prefix in doUploadImage.
        String title = isShop?"管理店面相册":(itemKind==3?"管理促销活动相册":"管理商品相册");
        tvTitle.setText(title);

        tvBottomTip = (TextView)findViewById(R.id.shop_manage_album_tv_top);

        mDragGridView = (GDragViewGroup)findViewById(R.id.shop_manage_album_gdrag_viewgroup);
        // Keeps the URL list in the grid's new order. Example: [a, b, c] moving 0 to 2 removes a
        // to give [b, c], then inserts at 2 to give [b, c, a].
        mDragGridView.setOnRearrangeListener(new GDragViewGroup.OnRearrangeListener() {
            @Override
            public void onRearrange(int oldIndex, int newIndex) {
                String url = curImageUrls.remove(oldIndex);
                if(oldIndex < newIndex){
                    curImageUrls.add(newIndex, url);
                }
                else{
                    curImageUrls.add(newIndex, url);
                }
            }
        });
        mDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                // Only the add tile can have a position past the last URL, and it is present only
                // outside edit mode; taps on images outside edit mode do nothing.
                if(position >= curImageUrls.size()){
                    clickedImageViewAvatar();
                }
                else{
                    if(isEditing){
                        AlertDialog.Builder mDialog = new AlertDialog.Builder(WCShopManageAlbumActivity.this);
                        mDialog.setTitle("确定要删除吗？");
                        mDialog.setMessage("图片将被彻底删除");
                        mDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The view and the URL are removed at the same index to keep them
                                // aligned; the deletion reaches the server only when edit mode
                                // ends through doUpload.
                                mDragGridView.removeViewAt(position);
                                curImageUrls.remove(position);
                            }  
                        });
                        mDialog.setNegativeButton("取消",null);  
                        mDialog.show();
                    }
                }
            }
        });
    }

    public void clickedImageViewAvatar(){
        // Counted from curImageUrls, so the add tile itself is never counted.
        if(curImageUrls.size() >= kMaxImage_Count){
            new AlertDialog.Builder(this).setTitle("最多12张照片")
            .setNegativeButton("确定", null)
            .show();
        }
        else{
            new AlertDialog.Builder(this).setTitle("添加照片").setItems(new String[]{"拍照","相册"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // 系统常量， 启动相机的关键
                            Intent intent = new Intent();
                            // An empty MediaStore row supplies a URI for the camera to write the
                            // full-size photo to; onActivityResult later reads that row's DATA
                            // column to get the file path.
                            ContentValues values = new ContentValues();
                            photoUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    photoUri);

                            // 照相操作
                            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(intent, INTENT_REQUEST_CODE_CAMERA);
                            break;
                        case 1:
                            // The gallery returns the chosen image's content URI in the result
                            // intent, which onActivityResult resolves to a file path.
                            Intent intent2 = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent2, INTENT_REQUEST_CODE_ALBUM);
                            break;
                        default:
                            break;
                    }
                }
            }).show();
        }
    }

    private void operateAfterChoosePhoto(String filePath){
        // The compressed copy's path is kept in targetPath so doUploadImage can run now or be
        // replayed after binding.
        targetPath = ImageCompress.compress(this, filePath);
        doUploadImage();
    }

    /**
     * Adding a photo is a chain: upload the file, then register the returned file name through
     * addAPhotoApi in MUploadImageCallBack, then show it in MCallBack. When the service is not
     * bound, the upload starts once the binding connects.
     */
    private void doUploadImage() {
        if(targetPath != null){
            if(mService == null){
                pendingImageUpload = true;
                setCurrentConnService();
            }
            else{
            	// The remote folder depends on the album: a shop album, a promotion item (itemKind
            	// 3) or any other item. The generated name is sent as file_name.
            	String prefix = null;
            	if (isShop) {
            		prefix = "/p/sp/p_";
				} else {
					if (itemKind == 3) {
						prefix = "/p/is/s_";
					} else {
						prefix = "/p/ip/p_";
					}
				}
                String remotePath = GlobalUtils
                        .generateFileName(prefix);
                
                // Not cancelable, so the user cannot act until MUploadImageCallBack dismisses it.
                pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
                pd.setCancelable(false);
                pd.show();
                
                Bundle params = new Bundle();
                params.putString("file_name", remotePath);
                
                Bundle fileParams = new Bundle();
                fileParams.putString("file_from_app", targetPath);
                mService.doConnServerUpload("/uploadFile/uploadApi",HttpConnectionUtils.Verb.POST, params, fileParams, new MUploadImageCallBack());
            }
        }
    }

    /**
     * First step after the file upload: it reads the stored file name and registers it with the
     * album through addAPhotoApi, whose reply MCallBack handles.
     */
    private class MUploadImageCallBack extends HttpAcceptCallBack{
        @Override
        public void onAcceptData(String jsonStrResult) {
            if(pd != null){
                pd.dismiss();
                pd = null;
            }
            
            try {
                JSONObject jsonObj = JSONUtils.isValidate(WCShopManageAlbumActivity.this,
                        jsonStrResult);
                // A state of 0 is the success check used by every callback here; any other state
                // or a parse error only shows a retry toast.
                if (jsonObj != null && jsonObj.getInt("state") == 0) {
                    WCApplication.showToast( "上传成功");
                    JSONObject objData = jsonObj.getJSONObject("data");
                    // The name echoed back by the server is registered, not the one generated
                    // locally.
                    String remotePath = objData.getString("file_name");
                    
                    Bundle params = new Bundle();
                    params.putInt(isShop?"shopId":"itemId", shopOrItemId);
                    params.putString("url", remotePath);
                    
                    if(mService != null){
                        mService.doConnServer((isShop ? "shop/addAPhotoApi" : "item/addAPhotoApi"),HttpConnectionUtils.Verb.POST, params, new MCallBack());
                    }
                    else{
                        setCurrentConnService();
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
     * Each URL is prefixed with ";" and the leading separator is then dropped: [a, b] gives
     * ";a;b", then "a;b". An empty list gives "".
     */
    private String getImageUrlsStr(){
        String strTmp = "";
        if(curImageUrls != null && curImageUrls.size() > 0){
            for (String url : curImageUrls) {
                strTmp += (";" + url);
            }
            strTmp = strTmp.substring(1);
            return strTmp;
        }
        return strTmp;
    }

    /**
     * Applies the UI for the current isEditing value. Entering edit mode hides back, enables
     * long-press dragging, removes the add tile and takes the snapshot. Leaving restores these and
     * re-adds the tile only below the cap.
     */
    private void resetNaviRightBtn(){
        if(isEditing){
        	ibBack.setVisibility(View.GONE);
            btnRight.setText("完成");
            tvBottomTip.setText("点击图片可删除，长按图片可拖动排序");
            mDragGridView.enableLongClickListener(true);
            if(curImageUrls.size() < kMaxImage_Count){
                removeAddPhotoView();
            }
            // Taken after the tile is removed; the tile never has an entry in curImageUrls, so the
            // snapshot holds image URLs only.
            strImageUrlsBeforeEditing = this.getImageUrlsStr();
        }
        else
        {
        	ibBack.setVisibility(View.VISIBLE);
            btnRight.setText("编辑");
            tvBottomTip.setText("点击右上角按钮‘编辑’");
            mDragGridView.enableLongClickListener(false);
            if(curImageUrls.size() < kMaxImage_Count){
                addAddPhotoView();
            }
        }
    }

    private boolean isFromCreate(){
        return shopOrItemId <= 0;
    }
    
    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped so edit mode cannot flip twice or trigger double
        // uploads.
        if (FastClickUtil.isFastDoubleClick()) {
            return;
        }
        
        switch (v.getId()) {
            case R.id.nav_title_imagebtn_back:
                finish();
                break;
            case R.id.nav_title_btn_right:
                // The flag is toggled first so resetNaviRightBtn and the check below see the new
                // mode.
                isEditing = !isEditing;
                resetNaviRightBtn();
                
                if(!isEditing)
                {
                    // In create mode there is no id to send, so changes only mark the result for
                    // finish.
                    if(isFromCreate()){
                        shouldRefreshPhotos = true;
                    }
                    else{
                        doUpload();
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target so a camera result can still be resolved after the activity
        // was recreated.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        // A custom title must be requested before setContentView, and its layout set with
        // setFeatureInt afterwards.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shop_manage_album);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
        isEditing = false;
        // A placeholder is shown while loading and on failure. Images are cached on disk only, and
        // RGB_565 uses 2 bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.default_pic100b_3dot2)
        .showImageOnFail(R.drawable.default_pic100b_3dot2)
        .cacheInMemory(false).cacheOnDisc(true)
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
        
        // Without extras, the defaults apply: item album, kind 0, id 0 (create mode) and no
        // images.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            isShop = bundle.getBoolean("ShopAlbumManage_IsShop");
            itemKind = bundle.getInt("ShopAlbumManage_ItemKind");
            shopOrItemId = bundle.getInt("ShopAlbumManage_ShopOrItemId");
            imageUrls = bundle.getStringArray("ShopAlbumManage_Images");
        }
        
        this.getAllWidgets();
        
        // Each URL is added in order, which fills curImageUrls and the grid together;
        // resetNaviRightBtn then appends the add tile after them.
        if (imageUrls != null) {
            for (String url : imageUrls) {
                addImageView(url);
            }
        }
        
        resetNaviRightBtn();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalUtils.onResumeAndPageStart(this, "编辑相册");
        // Paired with the unbind in onStop, so the service is rebound each time the activity
        // returns.
        this.setCurrentConnService();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        GlobalUtils.onPauseAndPageEnd(this, "编辑相册");
    }
    
    @Override
    protected void onStop() {
        // Unbinds and clears the connection so the next onResume binds afresh.
        if (mConnService != null) {
            this.unbindService(mConnService);
            mConnService = null;
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Routes back navigation through finish so the result logic runs.
        finish();
    }
    
    @Override
    public void finish() {
        // Clears the grid before leaving; the result is built from curImageUrls, not from the
        // views.
        mDragGridView.removeAllViews();
        // Without the flag, no result is set, so the caller receives the default RESULT_CANCELED.
        if(shouldRefreshPhotos)
        {
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("photos", getImageUrlsStr());
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled camera or gallery results are ignored, and nothing is uploaded.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case INTENT_REQUEST_CODE_CAMERA:
                String selectedImagePath = null;
                ContentResolver cr = this.getContentResolver();
                // Looks up the row created before the camera was launched; its DATA column holds
                // the written file's path.
                Cursor cursor = cr.query(photoUri, null, null, null, null);
                cursor.moveToFirst();
                selectedImagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
                operateAfterChoosePhoto(selectedImagePath);
                break;
            case INTENT_REQUEST_CODE_ALBUM:
                // Reads the file path from the DATA column of the picked image. On any failure a
                // retry hint is shown, and nothing is uploaded.
                try {
                    Uri originalUri = data.getData();
                    String[] proj = { MediaStore.Images.Media.DATA };
                    CursorLoader cursorLoader = new CursorLoader(this,
                            originalUri, proj, null, null, null);
                    // Called directly, so the query runs on the calling thread rather than in a
                    // loader.
                    Cursor cursor2 = cursorLoader.loadInBackground();
                    String filePath;
                    try {
                        cursor2.moveToFirst();
                        int column_index = cursor2
                                .getColumnIndex(proj[0]);
                        filePath = cursor2.getString(column_index);
                    } finally {
                        cursor2.close();
                    }
                    operateAfterChoosePhoto(filePath);
                } catch (Exception e) {
                    WCApplication.showToast("请重试");
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Handles the addAPhotoApi reply. Its data is the album's ";"-joined list, and only the last
     * entry is appended to the grid as the new photo. For example, "x;y;z" adds z.
     */
    private class MCallBack extends HttpAcceptCallBack{
        @Override
        public void onAcceptData(String jsonStrResult) {
            // pd was already dismissed by MUploadImageCallBack; this also clears any other dialog
            // still showing.
            showPd(false, null);
            try {
                JSONObject json = JSONUtils.isValidate(WCShopManageAlbumActivity.this, jsonStrResult);
                if(json != null && json.getInt("state")==0)
                {
                    shouldRefreshPhotos = true;
                    String strUrls = json.getString("data");
                    String[] arrUrls = strUrls.split(";");
                    String strLastUrl = arrUrls[arrUrls.length - 1];
                    addImageView(strLastUrl);
                }
                else
                    WCApplication.showToast(WCShopManageAlbumActivity.this, "请重试");
            } catch (JSONException e) {
                WCApplication.showToast(WCShopManageAlbumActivity.this, "请重试");
            }
        }
    }
    
    /**
     * Handles the updatePhotoApi reply. On success it marks the result so the caller receives the
     * reordered list on finish.
     */
    private class MUpdatePhotoCallBack extends HttpAcceptCallBack{
        @Override
        public void onAcceptData(String jsonStrResult) {
            showPd(false, null);
            try {
                JSONObject json = JSONUtils.isValidate(WCShopManageAlbumActivity.this, jsonStrResult);
                if(json != null && json.getInt("state")==0)
                {
                    shouldRefreshPhotos = true;
                    WCApplication.showToast(WCShopManageAlbumActivity.this, "更新成功");
                }
                else
                    WCApplication.showToast(WCShopManageAlbumActivity.this, "请重试");
            } catch (JSONException e) {
                WCApplication.showToast(WCShopManageAlbumActivity.this, "请重试");
            }
        }
    }

    private void showPd(boolean isShow, String str) {
        this.showPd(isShow, str, false);
    }

    /**
     * Any existing dialog is dismissed first, so successive calls never stack dialogs. The cancel
     * listener does nothing, so a cancelable dialog only disappears when cancelled.
     */
    private void showPd(boolean isShow, String str, boolean cancelable) {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        if (isShow) {
            pd = DialogUtils.getProgressDialogWithMessage(this, str);
            pd.setCancelable(cancelable);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            pd.show();
        }
    }

    /**
     * The image loads asynchronously, and the view is placed at once.
     */
    private void addImageView(String url){
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        imageLoader.displayImage(url, iv, options, new SimpleImageLoadingListener(){

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                    Bitmap loadedImage) {
            }

        });
        
        // Inserting at the current count places the image just before the add tile and keeps grid
        // index i equal to list index i.
        mDragGridView.addView(iv,curImageUrls.size());
        curImageUrls.add(url);

        // When the count reaches the cap, the add tile is removed, so no further adds can be
        // started.
        if(curImageUrls.size() >= kMaxImage_Count){
            removeAddPhotoView();
        }
    }
    
    /**
     * The tile is created once and reused. The parent check avoids adding it twice, because adding
     * a view that already has a parent throws.
     */
    private void addAddPhotoView(){
        if(ivAddAImage == null){
            ivAddAImage = new ImageView(this);
            ivAddAImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivAddAImage.setImageResource(R.drawable.pic_shop_manage_album_add_image);
        }
        if(ivAddAImage.getParent() == null){
            mDragGridView.addView(ivAddAImage);
        }
    }
    
    /**
     * Removal only happens while the tile is attached, so calling this when it is absent is
     * harmless.
     */
    private void removeAddPhotoView(){
        if(ivAddAImage != null && ivAddAImage.getParent() != null){
            mDragGridView.removeView(ivAddAImage);
        }
    }
}

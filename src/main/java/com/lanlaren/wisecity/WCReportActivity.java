/*
 * Sends a user report. The caller passes kind, userId2 and objectId as extras, the user types a
 * reason, and after a confirmation dialog the screen posts all four to report/createApi. The
 * HttpConnectionService binding is requested on the first resume. If the service is not connected
 * when the user confirms, the request is dropped with a retry toast and the binding is requested
 * again. A state 0 reply thanks the user and closes the screen.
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
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WCReportActivity extends Activity implements View.OnClickListener {

    /*********** 全局变量 --- 常量 ***********/
    public static final int WCReportKindNone = 0;
    public static final int WCReportKindUser = 1;
    public static final int WCReportKindShop = 2;
    public static final int WCReportKindItem = 3;
    public static final int WCReportKindForum = 4;
    public static final int WCReportKindYellowPage = 5;
    public static final int WCReportKindUsedGoods = 6;
    public static final int WCReportKindHouse = 7;
    public static final int WCReportKindJob = 8;
    public static final int WCReportKindService = 9;
    public static final int WCReportKindCarpool = 10;
    public static final int WCReportKindComment = 11;
    public static final int WCReportKindClub = 12;
    public static final int WCReportKindEvent = 13;

    /*********** 全局变量 --- 视图 ***********/
    private EditText etContent;
    private Button btnDoHttp;

    /*********** 全局变量 --- 网络 ***********/
    private HttpConnectionService mService;
    /**
     * Non-null from the moment a binding is requested. It keeps setCurrentConnService from binding
     * twice.
     */
    private MConnService mConnService;

    /*********** 全局变量 --- 其他 ***********/
    private boolean isInitial = false;
    private ProgressDialog pd;

    /*********** 全局变量 --- 传值 ***********/
    private int kind;
    /**
     * Read from the extras in onCreate. A missing key or a missing bundle leaves the value at 0.
     */
    private int userId2;
    private int objectId;


    /**
     * Returns at once if a binding already exists. mService is set later, in
     * MConnService.onServiceConnected.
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
     * Called only from the positive button of the confirm dialog. The content is trimmed, the same
     * way as in the empty check in onClick.
     */
    private void loadDataFromNet() {
        showPd(true, "请稍等...");

        Bundle paramsUpload = new Bundle();
        paramsUpload.putInt("kind", kind);
        paramsUpload.putInt("userId2", userId2);
        paramsUpload.putInt("objectId", objectId);
        paramsUpload.putString("content", etContent.getText().toString().trim());

        if (mService != null) {
            mService.doConnServer("report/createApi", HttpConnectionUtils.Verb.POST, paramsUpload, new WCReportActivity.MCallBack());
        } else {
            showPd(false, null);
            WCApplication.showToast("请重试");
            setCurrentConnService();
        }
    }

    /**
     * Back and submit both use onClick, which dispatches on the view id.
     */
    private void getAllWidgets() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        tvTitle.setText("我要举报");

        etContent = (EditText) findViewById(R.id.report_create_et_content);
        btnDoHttp = (Button) findViewById(R.id.report_create_btn_do);
        btnDoHttp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click for which FastClickUtil.isFastDoubleClick returns true is ignored.
        if (!FastClickUtil.isFastDoubleClick()) {

            switch (v.getId()) {
                case R.id.nav_title_imagebtn_back:
                    this.finish();
                    break;
                case R.id.report_create_btn_do:
                    // 必须填写
                    if (etContent.getText().toString().trim().length() < 1) {
                        WCApplication.showToast("请填写举报原因");
                        return;
                    }

                    // 开始上传
                    new AlertDialog.Builder(this)
                            .setTitle("确定要举报吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button sends; the negative button just
                                    // closes the dialog.
                                    loadDataFromNet();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();

                    break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_report);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        // get bundle data
        Bundle bundle = getIntent().getExtras();
        // Without extras, all three values stay 0.
        if (bundle != null) {
            userId2 = bundle.getInt("userId2");
            objectId = bundle.getInt("objectId");
            kind = bundle.getInt("kind");
        }

        getAllWidgets();
        isInitial = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalUtils.onResumeAndPageStart(this, "举报");
        // Runs only on the first resume, because the flag is cleared right after.
        if (isInitial) {
            setCurrentConnService();
        }
        isInitial = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalUtils.onPauseAndPageEnd(this, "举报");
    }

    @Override
    protected void onDestroy() {
        // onServiceDisconnected may already have cleared mConnService, in which case no unbind
        // happens.
        if (mConnService != null) {
            unbindService(mConnService);
            mConnService = null;
        }
        super.onDestroy();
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
     * Keeps the service taken from the binder. On disconnect it clears only mConnService, so a
     * later setCurrentConnService binds again while mService still holds the old reference.
     */
    public class MConnService implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mConnService = null;
        }
    }

    /**
     * Replaces any existing dialog. It is non-cancelable, so it stays up until MCallBack hides it,
     * or loadDataFromNet does when the service is not bound.
     */
    private void showPd(boolean isShow, String str) {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

        if (isShow) {
            pd = DialogUtils.getProgressDialogWithMessage(this, str);
            pd.setCancelable(false);
            pd.show();
        }
    }

    /**
     * Hides the dialog first, then closes the screen only on state 0.
     */
    class MCallBack extends HttpAcceptCallBack {
        @Override
        public void onAcceptData(String jsonStrResult) {
            showPd(false, null);
            try {
                JSONObject jsonObj = JSONUtils.isValidate(WCReportActivity.this, jsonStrResult);
                if (jsonObj != null) {
                    // Only state 0 closes the screen. A null result from isValidate or any other
                    // state shows the retry toast, and so does a JSONException.
                    if (jsonObj.getInt("state") == 0) {

                        WCApplication.showToast("感谢您的举报\n我们尽快处理");

                        finish();
                        return;
                    }
                }

                WCApplication.showToast("请重试");
            } catch (JSONException e) {
                WCApplication.showToast("请重试");
            }
        }
    }
}

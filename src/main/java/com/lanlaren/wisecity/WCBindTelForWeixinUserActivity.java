/*
 * Binds a phone number to the signed-in user in two steps. First it asks SMSSDK to place a voice
 * call carrying a verification code for the entered number, then it posts phone, code and password
 * to the bound HttpConnectionService. SDK results pass from the EventHandler to resultHandler,
 * which dismisses the shared progress dialog and starts a button countdown. onCreate registers the
 * SDK handler and onDestroy unregisters it, while onResume binds the service and onStop unbinds
 * it. On a successful bind, MCallBack copies the returned phone onto the current WCUser, saves it
 * and closes the screen.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.item.WCUserParser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信用户绑定手机号码
 */
public class WCBindTelForWeixinUserActivity extends Activity implements OnClickListener {
    public final String TAG = WCBindTelForWeixinUserActivity.class.getSimpleName();

    /**
     * One progress dialog is shared by every request; each step dismisses the previous one before
     * creating a new one, so at most one is on screen.
     */
    private ProgressDialog pd;
    private Button btnGetCode;
    private EditText etPhone;
    private EditText etCode;
    private EditText etPassword;

    /**
     * Null until onServiceConnected runs; doNextStep checks it before sending.
     */
    private HttpConnectionService mService;
    /**
     * Non-null means a bind has been requested and not yet released; setCurrentConnService and
     * onStop both rely on this.
     */
    private MConnService mConnService;

    private void getAllWidgets() {
        ImageButton btnBack = (ImageButton) this.findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back button bypasses the fast-click check in onClick, so it always
                // hides the keyboard and closes.
                SystemUtil.hideKeyboard(etPhone);
                WCBindTelForWeixinUserActivity.this.finish();
            }
        });
        TextView tvTitle = (TextView) this.findViewById(R.id.nav_title_title_text);
        tvTitle.setText("绑定手机号");

        TextView tvNotReceivedCode = (TextView) this.findViewById(R.id.bind_tel_for_weixinuser_tv_not_received_code);
        // setFlags replaces every existing paint flag with the underline flag alone, which is why
        // anti-aliasing is switched back on in the next line.
        tvNotReceivedCode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNotReceivedCode.getPaint().setAntiAlias(true);
        tvNotReceivedCode.setOnClickListener(this);

        btnGetCode = (Button) this.findViewById(R.id.bind_tel_for_weixinuser_btn_get_code);
        btnGetCode.setOnClickListener(this);
        etPhone = (EditText) this.findViewById(R.id.bind_tel_for_weixinuser_et_phonenum);
        etCode = (EditText) this.findViewById(R.id.bind_tel_for_weixinuser_et_code);
        etPassword = (EditText) this.findViewById(R.id.bind_tel_for_weixinuser_et_pwd);

        Button btnNext = (Button) this.findViewById(R.id.bind_tel_for_weixinuser_btn_next_step);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and setFeatureInt can
        // only set the title layout afterwards, so these three calls must stay in this order.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_bind_tel_for_weixinuser);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        getAllWidgets();
        // Registers the SDK listener once per activity instance; it is released in onDestroy.
        initialSMSData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding happens on every resume because onStop clears mConnService, so returning to the
        // screen reconnects.
        setCurrentConnService();
    }

    @Override
    protected void onStop() {
        if (mConnService != null) {
            unbindService(mConnService);
            mConnService = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destorySMSData();
        // Stops a pending countdown tick from touching btnGetCode after the activity is gone.
        sendCodeCountDownHandler.removeCallbacks(sendCodeCountDownRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onClick(View v) {
        // Taps that FastClickUtil judges too quick are dropped before any branch below runs.
        if (FastClickUtil.isFastDoubleClick())
            return;

        switch (v.getId()) {
            case R.id.bind_tel_for_weixinuser_tv_not_received_code:
                SystemUtil.hideKeyboard(etPhone);
                new AlertDialog.Builder(this)
                        .setTitle("温馨提示")
                        .setMessage("如果您长时间收不到验证码电话，请联系我们。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(WCBindTelForWeixinUserActivity.this, ContactUsActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消", null).show();
                break;
            case R.id.bind_tel_for_weixinuser_btn_get_code:
                // The phone check shows its own toast and keyboard on failure, so nothing else is
                // needed here.
                boolean ret = checkPhoneBeforeGetSecurityCode();
                if (ret) {
                    doGetSecurityCode();
                }
                break;
            case R.id.bind_tel_for_weixinuser_btn_next_step:
                // Reuses ret from the previous case; it is always reassigned before being read.
                ret = checkInputBeforeNext();
                if (ret) {
                    doNextStep();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives the binder for HttpConnectionService and keeps the service in mService so
     * doNextStep can send requests through it.
     */
    public class MConnService implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service returns its own MBinder; binding any other service here
            // would throw ClassCastException.
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the connection lets the next setCurrentConnService call bind again.
            mConnService = null;
        }
    }

    /**
     * Returns early while a connection object exists, so repeated resumes or retries never bind
     * twice.
     */
    private void setCurrentConnService() {
        if (mConnService != null) {
            return;
        }
        Intent intent = new Intent(this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(intent, mConnService, BIND_AUTO_CREATE);
    }

    /**
     * 用于控制获取验证码按钮的点击等待时间
     */
    private static int curCountDown = 0;
    //  发送验证码倒计时间隔（毫秒）
    private int kTime_Interval_SendCodeCountDown = 1000;
    /**
     * Kept in a field so destorySMSData unregisters the same instance that initialSMSData
     * registered.
     */
    private EventHandler handler;

    /**
     * 获取验证码之前判断手机好吗的方法
     */
    private boolean checkPhoneBeforeGetSecurityCode() {
        boolean ret = false;
        String strPhone = etPhone.getText().toString().trim();
        // Only a trimmed 11-character string starting with "1" passes; for example "13800000000"
        // passes, while "23800000000" or a 10-digit number shows the toast.
        if (strPhone.length() == 11 && strPhone.startsWith("1")) {
            ret = true;
        } else {
            SystemUtil.showKeyboard(etPhone);
            WCApplication.showToast("请填写11位手机号码");
        }
        return ret;
    }

    /**
     * 执行获取验证码的方法
     */
    private void doGetSecurityCode() {
        if (pd != null) {
            pd.dismiss();
        }
        // Not cancelable, so the user waits until resultHandler dismisses it when the SDK reports
        // back.
        pd = DialogUtils.getProgressDialogWithMessage(this, "正在发送...");
        pd.setCancelable(false);
        pd.show();
        String DEFAULT_COUNTRY_ID = "86";
        // The call returns at once; its outcome arrives later through the EventHandler registered
        // in initialSMSData.
        SMSSDK.getVoiceVerifyCode(DEFAULT_COUNTRY_ID, etPhone.getText().toString().trim());
    }

    /**
     * 短信验证
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed first for every event, success or not.
            if (pd != null) {
                pd.dismiss();
            }
            super.handleMessage(msg);
            // The event, result and data fields come from the Message fields that afterEvent
            // packed.
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            //  语音验证码发送成功
            if (result == -1 && event == 8) {
                new AlertDialog.Builder(WCBindTelForWeixinUserActivity.this)
                        .setTitle("请接听电话(接听免费哦)").setMessage("请输入电话中听到的验证码")
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SystemUtil.showKeyboard(etCode);
                            }
                        }).show();
                // Starts a 60-step countdown: the button shows "60s", then one tick per second
                // brings it down to "1s", and the next tick re-enables it, about 60 seconds in
                // all.
                curCountDown = 60;
                btnGetCode.setEnabled(false);
                btnGetCode.setText(curCountDown + "s 后重发");
                sendCodeCountDownHandler.postDelayed(sendCodeCountDownRunnable, kTime_Interval_SendCodeCountDown);
            } else {
                // Any other event and result pair, including other events the SDK reports through
                // this handler, ends up here.
                WCApplication.showToast("获取验证码失败");
            }
        }
    };

    private void initialSMSData() {
        try {
            // If initialisation or registration throws, the stack trace is printed, the activity
            // carries on, and no code results will arrive.
            SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
            handler = new EventHandler() {
                @Override
                public void afterEvent(int event, int result, Object data) {
                    // Forwarding through resultHandler moves the SDK callback onto resultHandler's
                    // thread before any dialog or button is touched.
                    Message msg = new Message();
                    msg.arg1 = event;
                    msg.arg2 = result;
                    msg.obj = data;
                    resultHandler.sendMessage(msg);
                }
            };
            SMSSDK.registerEventHandler(handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void destorySMSData() {
        SMSSDK.unregisterEventHandler(handler);
    }

    /**
     * Created on the activity's thread, so the countdown runnable updates btnGetCode there.
     */
    private Handler sendCodeCountDownHandler = new Handler();

    private Runnable sendCodeCountDownRunnable = new Runnable() {
        public void run() {
            try {
                // Each tick reposts itself while the counter is above 1; for example, at 2 it
                // drops to 1 and schedules one more tick, and that tick takes the else branch.
                if (curCountDown > 1) {
                    curCountDown--;
                    btnGetCode.setEnabled(false);
                    btnGetCode.setText(curCountDown + "s 后重发");
                    sendCodeCountDownHandler.postDelayed(this, kTime_Interval_SendCodeCountDown);
                } else {
                    btnGetCode.setEnabled(true);
                    btnGetCode.setText("获取验证码");
                }
            } catch (Exception e) {
            }
        }
    };

    private boolean checkInputBeforeNext() {
        boolean ret = false;

        // Repeats the phone rule, so a bad number stops here with that method's toast before the
        // code and password are examined.
        boolean b = checkPhoneBeforeGetSecurityCode();
        if (!b)
            return ret;

        String strCode = etCode.getText().toString().trim();
        // Any non-empty trimmed code passes; its length and digits are not checked here.
        if (strCode.length() < 1) {
            WCApplication.showToast("请填写验证码");
            SystemUtil.showKeyboard(etCode);
            return ret;
        }

        String strPwd = etPassword.getText().toString().trim();
        if (strPwd.length() < 1) {
            SystemUtil.showKeyboard(etPassword);
            WCApplication.showToast("请输入密码");
            return ret;
        }
        // Together with the next check, this accepts trimmed passwords of 6 to 16 characters
        // inclusive; 5 or 17 characters are rejected with a toast.
        if (strPwd.length() < 6) {
            SystemUtil.showKeyboard(etPassword);
            WCApplication.showToast("密码最短6位");

            return ret;
        }
        if (strPwd.length() > 16) {
            SystemUtil.showKeyboard(etPassword);
            WCApplication.showToast("密码最长16位");
            return ret;
        }
        ret = true;
        return ret;
    }

    private void doNextStep() {
        if (pd != null) {
            pd.dismiss();
        }
        SystemUtil.hideKeyboard(etPhone);
        pd = DialogUtils.getProgressDialogWithMessage(this,"请稍等...");
        pd.setCancelable(false);
        pd.show();
        // The same trimmed values that passed checkInputBeforeNext are sent.
        Bundle params = new Bundle();
        params.putString("phone", etPhone.getText().toString().trim());
        params.putString("code", etCode.getText().toString().trim());
        params.putString("pwd", etPassword.getText().toString().trim());
        // If the service is not bound yet, nothing is sent: the dialog closes, a bind is
        // requested, and the user must tap again once it connects.
        if(mService != null){
            // The response comes back through MCallBack, which dismisses pd.
            mService.doConnServer("userASec/bindingTelApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
        }else{
            pd.dismiss();
            setCurrentConnService();
        }
    }

    /**
     * Handles the bind response: state 0 saves the new phone and closes, state 1001 shows the
     * server's data text in a dialog, and any other state or a JSON error shows a retry toast.
     */
    class MCallBack extends HttpAcceptCallBack{
        @Override
        public void onAcceptData(String jsonStrResult) {
            if (pd != null) {
                pd.dismiss();
            }
            try {
                JSONObject jsonCheck = JSONUtils
                        .isValidate(WCBindTelForWeixinUserActivity.this,
                                jsonStrResult);
                // JSONUtils.isValidate returning null is treated as a failed response, and the raw
                // string is not parsed.
                if (jsonCheck == null) {
                    WCApplication.showToast("请重试");
                } else {
                    JSONObject jsonResult = new JSONObject(jsonStrResult);
                    int state = jsonResult.getInt("state");
                    switch (state) {
                        case 0:
                            WCApplication.showToast("绑定成功");
                            // The phone is taken from the parsed data object; if the parser
                            // returns null, the local user is left unchanged but the screen still
                            // closes.
                            WCUserItem userItem = WCUserParser.parseItem(jsonResult.getJSONObject("data"));
                            if(userItem != null) {
                                WCUser.user().getItem().setPhone(userItem.getPhone());
                                // Saves the updated user locally at once, so the new phone number
                                // persists after this screen closes.
                                WCUser.user().saveToLocalForce();
                            }
                            finish();
                            break;
                        case 1001:
                            // A 1001 reply without a data message gives only the retry toast.
                            if (jsonResult.isNull("data")) {
                                WCApplication.showToast("请重试");
                            } else {
                                new AlertDialog.Builder(WCBindTelForWeixinUserActivity.this)
                                        .setTitle("温馨提示")
                                        .setMessage(jsonResult
                                                .getString("data"))
                                        .setNegativeButton(
                                                "确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                    }
                                                }).show();
                            }
                            break;
                        default:
                            WCApplication.showToast("请重试");
                            break;
                    }
                }
            } catch (JSONException e1) {
                // Covers a missing or mistyped state, data or JSON body; the screen stays open so
                // the user can retry.
                WCApplication.showToast("请重试");
                return;
            }
        }
    }

    /**
     * Handles a code-request response in the same way as MCallBack, except that state 0 prompts
     * the user to enter the received code and focuses etCode, and 1001 refocuses etPhone after the
     * dialog.
     */
    class GetSecurityCodeCallBack extends HttpAcceptCallBack{
        @Override
        public void onAcceptData(String jsonStrResult) {
            if (pd != null) {
                pd.dismiss();
            }
            try {
                JSONObject jsonCheck = JSONUtils
                        .isValidate(WCBindTelForWeixinUserActivity.this,
                                jsonStrResult);
                if (jsonCheck == null) {
                    WCApplication.showToast("请重试");
                } else {
                    JSONObject jsonResult = new JSONObject(jsonStrResult);
                    // getInt throws JSONException when state is absent or not numeric, which leads
                    // to the retry toast below.
                    int state = jsonResult.getInt("state");
                    switch (state) {
                        case 1001:
                            if (jsonResult.isNull("data")) {
                                WCApplication.showToast("请重试");
                            } else {
                                new AlertDialog.Builder(WCBindTelForWeixinUserActivity.this)
                                        .setTitle("温馨提示")
                                        .setMessage(jsonResult
                                                .getString("data"))
                                        .setNegativeButton(
                                                "确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        SystemUtil
                                                                .showKeyboard(etPhone);
                                                    }
                                                }).show();
                            }

                            break;
                        case 0:
                            new AlertDialog.Builder(WCBindTelForWeixinUserActivity.this)
                                    .setTitle("温馨提示")
                                    .setMessage(
                                            "请输入收到的短信验证码，然后点击‘绑定’按钮")
                                    .setNegativeButton(
                                            "确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    SystemUtil
                                                            .showKeyboard(etCode);
                                                }
                                            }).show();

                            break;
                        default:
                            WCApplication.showToast("请重试");
                            break;
                    }
                }
            } catch (JSONException e1) {
                WCApplication.showToast("请重试");
                return;
            }
        }
    }

}

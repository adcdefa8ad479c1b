/*
 * Lets the user change their username once. The title's right button checks the trimmed name, asks
 * for confirmation in a dialog, then posts it through HttpConnectionService, which is bound on the
 * first onResume. MUpdateCallBack reads the reply: on state 0 it stores the new name in the local
 * WCUser, saves it, sends a broadcast and finishes with RESULT_OK; on state 1001 it shows the
 * server's message. showPd keeps at most one non-cancelable progress dialog while the request
 * runs.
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

import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.SystemUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNameActivity extends Activity implements View.OnClickListener
{
    /**
     * Current progress dialog, or null; only showPd creates or dismisses it.
     */
    private ProgressDialog pd;
    private EditText etName;

    /**
     * Set when binding starts and cleared in onDestroy; while it exists, a second bind is skipped.
     */
    private MConnService mConnService;
    private HttpConnectionService mService;

    /**
     * True only until the first onResume, so binding happens once per creation.
     */
    private boolean isInitial = false;

    /******************************* 功能函数 *********************************/

    /** 2.设置当前的连接服务 */
    private void setCurrentConnService()
    {
        if (mConnService != null)
        {
            return;
        }
        Intent it = new Intent(UpdateNameActivity.this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(it, mConnService, Context.BIND_AUTO_CREATE);
    }

    /** 判断是否带有特殊字符
     *  若有,则返回true
     **/
    public static boolean hasCrossScriptRisk(String qString)
    {
        // Returns false for null input; otherwise true as soon as any character from the class
        // appears anywhere in the trimmed text.
        boolean result = false;
        if(qString != null)
        {
            qString = qString.trim();
            // The class holds ASCII punctuation and full-width Chinese punctuation. Example:
            // "ab#c" matches on "#", while "张三" and "abc_1" do not match, since letters, digits
            // and underscore are not in the class.
            String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
            Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(qString);
            result = m.find();
        }
        return result;
    }
 
    /** 3.向服务器发出请求 */
    private void doChangePwdHttp()
    {
        // Trimmed once here and captured as final for the confirm dialog's click handler.
        final String strName = etName.getText().toString().trim();
        // Checks run in order: special characters, then at least 2 and at most 10 characters; each
        // failure reopens the keyboard, shows a toast and sends nothing. Example: "a" fails the
        // minimum, "张三" passes with length 2, and an 11-letter name fails the maximum.
        if (hasCrossScriptRisk(strName))
        {
            SystemUtil.showKeyboard(etName);
            WCApplication.showToast("用户名不能包含特殊字符");
            return ;
        }
        if (strName.length() < 2)
        {
            SystemUtil.showKeyboard(etName);
            WCApplication.showToast("用户名最少2个字符");
            return ;
        }
        if (strName.length() > 10)
        {
            SystemUtil.showKeyboard(etName);
            WCApplication.showToast("用户名最多10个字符");
            return ;
        }

        SystemUtil.hideKeyboard(etName);
        // The request is sent only after the user confirms, since the name can be changed just
        // once; Cancel does nothing.
        new AlertDialog.Builder(UpdateNameActivity.this).setTitle("特别注意").setMessage("用户名只能修改一次，请慎重！")
            .setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showPd(true);

                    Bundle params = new Bundle();
                    params.putString("name", strName);

                    // Without a bound service, the progress dialog is closed, the user is asked to
                    // retry, and binding is started for the next attempt.
                    if (null != mService)
                    {
                        mService.doConnServer("usernameUpdate/updateNameApi", HttpConnectionUtils.Verb.POST, params, new MUpdateCallBack());
                    } else
                    {
                        showPd(false);
                        WCApplication.showToast("请重试");
                        setCurrentConnService();
                    }
                }
            }).setNegativeButton("取消", null).show();

    }

    /******************************* 初始化功能 *********************************/

    /** 32.获取所有控件 : 包括数据监听 */
    private void getAllWidgets()
    {
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        tvTitle.setText("修改用户名");
        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText("确定");
        btnRight.setOnClickListener(this);

        etName = (EditText) findViewById(R.id.update_name_et_name);
    }

    /******************************* 事件监听 回调函数 *********************************/

    /** 61.控件的点击事件 */
    @Override
    public void onClick(View v)
    {
        // Ignores a tap that FastClickUtil counts as a rapid repeat.
        if (FastClickUtil.isFastDoubleClick())
            return;

        switch (v.getId())
        {
            case R.id.nav_title_imagebtn_back:
                finish();
                break;
            case R.id.nav_title_btn_right: // 确定
                doChangePwdHttp();
                break;
        }
    }

    /** 91.Activity生命周期方法 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_update_name);

        // 自定义Title部分!!!
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        getAllWidgets(); // getAllWidgets And SetOnListeners

        isInitial = true;
    }
    @Override
    protected void onResume()
    {
        super.onResume();

        if (isInitial)
        {
            // Binds only on the first resume after onCreate.
            setCurrentConnService();
        }
        isInitial = false;
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onDestroy()
    {
        // 取消通讯服务的绑定
        if (mConnService != null)
        {
            // Releases the binding started in setCurrentConnService.
            unbindService(mConnService);
            mConnService = null;
        }

        super.onDestroy();
    }

    public class MConnService implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast expects HttpConnectionService's own binder, which hands back the service
            // object.
            HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder) service;
            mService = binder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing mService makes the confirm handler show the retry toast instead of calling
            // a lost service.
            mService = null;
        }
    }

    /** 按键 : 监听back */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /** HttpConnection : 修改用户名
     **/
    class MUpdateCallBack extends HttpAcceptCallBack {
        @Override
        public void onAcceptData(String jsonStrResult)
        {
            // Dismissed first so the progress dialog closes on every reply, including error ones.
            showPd(false);
            try
            {
                JSONObject jsonObj = JSONUtils.isValidate(UpdateNameActivity.this, jsonStrResult);
                // A missing state makes getInt throw, which is caught below and shown as the retry
                // toast, the same as any state other than 0 or 1001.
                if (jsonObj != null && jsonObj.getInt("state") == 0)
                {
                    WCApplication.showToast("修改成功");

                    // 服务器用户名修改成功,更改本地用户名
                    WCUser.user().getItem().setUsername(etName.getText().toString().trim());
                    // The local user is updated from the edit text and written to local storage
                    // through saveToLocalForce.
                    WCUser.user().saveToLocalForce();

                    // 通知我的主界面更新数据
                    Intent intent = new Intent();
                    intent.setAction("kBroadcast_Login_New_User");
                    sendBroadcast(intent);

                    Intent intent2 = new Intent();
                    UpdateNameActivity.this.setResult(RESULT_OK, intent2); // RESULT_OK应该为-1
                    // Closes the screen after the result is set, so the caller receives RESULT_OK
                    // with an empty Intent.
                    finish();
                } else if (jsonObj != null && jsonObj.getInt("state") == 1001)
                {
                    // State 1001 carries the reason in data; the server's text is shown in a
                    // dialog, or a retry toast when data is null.
                    if (jsonObj.isNull("data"))
                    {
                        WCApplication.showToast("请重试");
                    } else
                    {
                        new AlertDialog.Builder(UpdateNameActivity.this).setTitle("温馨提示").setMessage(jsonObj.getString("data"))
                            .setNegativeButton("确定", null).show();
                    }
                } else
                {
                    WCApplication.showToast("请重试");
                }
            } catch (JSONException e)
            {
                WCApplication.showToast("请重试");
            }
        }
    }
    
    private void showPd(boolean isShow)
    {
        // Any existing dialog is dismissed before a new one is made, so repeated calls never stack
        // dialogs.
        if (pd != null)
        {
            pd.dismiss();
            pd = null;
        }
        if (isShow)
        {
            pd = DialogUtils.getProgressDialogWithMessage(UpdateNameActivity.this, "请稍等...");
            // Non-cancelable, so it stays until the reply callback, or the missing-service branch,
            // calls showPd(false).
            pd.setCancelable(false);
            pd.show();
        }
    }

}

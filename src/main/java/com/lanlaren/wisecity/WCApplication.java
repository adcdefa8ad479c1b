/*
 * Holds the process-wide application instance and helpers used across the app: toasts that appear
 * only while the main process is in the foreground, process-name lookup, image loader setup, soft
 * keyboard hiding and process exit. onCreate stores the instance first, then initializes the
 * RongIM chat library in the main and push processes. It then fetches the ActivityManager that
 * isForeground relies on, configures Universal Image Loader and registers the connectivity
 * receiver. The static showToast methods depend on onCreate having run, since appContext and
 * activityManager are both set there.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lanlaren.wisecity.net.NetworkChangeReceiver;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.StringUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.utils.WCRCManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.rong.app.RongCloudEvent;
import io.rong.imkit.RongIM;
import io.rong.imlib.ipc.RongExceptionHandler;

import java.util.List;

public class WCApplication extends Application {

    //显示toast信息
    private static Toast mToast = null;

    //应用实例
    private static WCApplication appContext;
    public final String TAG = WCApplication.class.getSimpleName();

    public static void showToast(String text) {
        if (getApplication().isForeground()) {
            showToast(appContext, text);
        }
    }

    public static void showToast(Context context, String text) {
        if (getApplication().isForeground()) {
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
            }
            // The toast is always built on the application instance, whatever context is passed;
            // StringUtils.noNull guards against a null text.
            mToast = Toast.makeText(appContext, StringUtils.noNull(text), Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /** 获取WCApplication实例 ,提供给外部调用*/
    public static WCApplication getApplication() {
        return appContext;
    }

    @Override/** 打开app时最先执行的方法*/
    public void onCreate() {
        super.onCreate();
        //保存当前上下文
        appContext = this;
        //只在主进程和融云推送进程中初始化
        if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext())) || "io.rong.push".equals(getCurProcessName(getApplicationContext()))) {
            /*融云IM初始化*/
            RongIM.init(this);
            // Event handling and the uncaught-exception handler are installed only in the main
            // process; any exception while installing the handler is ignored.
            if(getApplicationInfo().packageName.equals(WCApplication.getCurProcessName(getApplicationContext()))){
                RongCloudEvent.init(this);

                //添加未捕获异常处理
                try {
                    Thread.setDefaultUncaughtExceptionHandler(new RongExceptionHandler(this));
                } catch (Exception e) {
                }
            }
            // The RongIM login runs in both the main and the push process.
            WCRCManager.getInstance().doLogin_RC_WithCompletion();
        }

        // isForeground reads this field, so it must be set before any showToast call.
        activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

        GLog.i(TAG, "【屏幕 px】" + SystemUtil.getScreenWidthIntPx() + ", " + SystemUtil.getScreenHeightIntPx());
        GLog.i(TAG, "【屏幕 dp】" + SystemUtil.getScreenWidthInDp(appContext) + ", " + SystemUtil.getScreenHeightInDp(appContext));

        initImageLoader(getApplicationContext());

        // the no-network bar of BaseActivity's screens hears connectivity changes through this receiver
        registerReceiver(NetworkChangeReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** 获得当前进程的名字*/
    public static String getCurProcessName(Context context) {

        // Scans the running processes for the one with this process's pid and returns its name, or
        // null when none matches.
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {

            if (appProcess.pid == pid) {

                return appProcess.processName;
            }
        }
        return null;
    }

    /** 对于第三方框架Universal Image Loader设置参数*/
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
        ImageLoader.getInstance().init(config);
    }

    private ActivityManager activityManager = null;
    private InputMethodManager inputMethodManager = null;
    public Activity firstFrontActivity = null;

    public boolean isForeground() {
        boolean bRuning = false;
        // The main process is the entry whose name equals the package name. The result is true
        // only if its importance is IMPORTANCE_FOREGROUND, and false when the list is null or no
        // entry matches.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if(appProcesses != null){
            String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
                if (appProcess.processName.equals(packageName)){
                    bRuning = appProcess.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    break;
                }
            }
        }
        return bRuning;
    }

    public void hideSoftInputFromWindow(IBinder token){
        // The input method manager is fetched on first use and reused afterwards.
        if(inputMethodManager ==null){
            inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(token, 0);
        }
    }

    /** 退出应用程序：结束当前进程*/
    public void exitApp() {
        // The static instance is cleared before System.exit(0) ends the whole process.
        appContext = null;
        System.exit(0);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}

/*
 * Base for activities that show a no-network banner and react to connectivity changes through one
 * shared NetworkChangeReceiver. Each onResume reinstalls this activity's listener on that receiver
 * and sets the banner from the receiver's static availability flag, so the activity in front gets
 * the callbacks. The static sListenerOwner records which activity last installed the listener, and
 * a destroyed activity clears the listener only if it still owns it. Subclasses supply rlNoNet and
 * handle back presses in onReturnBack.
 */
package com.lanlaren.wisecity.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.net.NetworkChangeReceiver;
import com.lanlaren.wisecity.utils.GLog;

public abstract class BaseActivity extends Activity {

	private boolean isFirst;
	protected final String GTAG = "BaseActivity";
	protected NetworkChangeReceiver receiver = NetworkChangeReceiver.getInstance();
	protected Toast mToast = null;
	protected RelativeLayout rlNoNet;
	protected Button btnNetSetting;
	// Activity whose listener is currently set on the shared receiver.
	private static BaseActivity sListenerOwner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirst = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		initNetworkReminding();
		// 重置网络切换的回调函数
		resetNetworkChangeListener();
		// 检查网络，不包括网络恢复后自动刷新数据
		checkNetwork();
		WCApplication.getApplication().firstFrontActivity = this;
	}

	/**
	 * Does nothing until a subclass sets rlNoNet. The banner follows the static flag that the
	 * listener callbacks update.
	 */
	private void checkNetwork() {
		if (rlNoNet != null) {
			if (NetworkChangeReceiver.networkIsAvailable) {
				rlNoNet.setVisibility(View.GONE);
			} else {
				rlNoNet.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initNetworkReminding() {
	}

	@Override
	public void onBackPressed() {
		onReturnBack();
	}

	// 自定义一个统一的Toast显示
	public void toastHintText(String hintText, int duration) {
		// Cancels any toast still showing so the new hint replaces it instead of waiting behind
		// it.
		if (mToast == null) {
			mToast = Toast.makeText(BaseActivity.this, hintText, duration);
		} else {
			mToast.cancel();
			mToast = null;
			mToast = Toast.makeText(BaseActivity.this, hintText, duration);
		}
		mToast.show();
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
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mToast != null) {
			mToast.cancel();
		}
		// Only the current owner removes the listener. If another activity resumed later and
		// installed its own, this check leaves that listener in place.
		if (sListenerOwner == this) {
			receiver.setChangeNetworkListener(null);
			sListenerOwner = null;
		}
	}

	protected void resetNetworkChangeListener() {
		isFirst = true;
		// Clears the old listener before recording this activity as owner and installing a new
		// one.
		receiver.setChangeNetworkListener(null);
		sListenerOwner = this;
		receiver.setChangeNetworkListener(new NetworkChangeReceiver.ChangeNetworkListener() {

			@Override
			public void onDisconnectNetwork() {
				GLog.d(GTAG, "网络已断开");
				// Sets the flag in order with the other callbacks. disconnectNetwork then posts the
				// view change to the UI thread.
				NetworkChangeReceiver.networkIsAvailable = false;
				disconnectNetwork();
			}

			@Override
			public void onActiveWifi() {
				GLog.d(GTAG, "已切换到wifi网络");
				NetworkChangeReceiver.networkIsAvailable = true;
				connectNetworkByWifi();
			}

			@Override
			public void onActiveMobile() {
				GLog.d(GTAG, "已切换到mobile网络");
				NetworkChangeReceiver.networkIsAvailable = true;
				connectNetworkByMobile();
			}
		});
	}

	protected void disconnectNetwork() {
		// Posts the change with runOnUiThread, so the banner is touched only on the UI thread,
		// whatever thread the receiver calls from.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (rlNoNet != null) {
					rlNoNet.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	protected void connectNetworkByWifi() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (rlNoNet != null) {
					rlNoNet.setVisibility(View.GONE);
				}
			}

		});
	}

	protected void connectNetworkByMobile() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (rlNoNet != null) {
					rlNoNet.setVisibility(View.GONE);
				}
			}

		});
	}

	protected abstract void onReceiveAction(Intent intent);

	protected abstract void onReturnBack();
}

/*
 * Logs each broadcast intent it receives, together with its action, under the PushMessageReceiver
 * tag, and does nothing else with it.
 */
package com.lanlaren.wisecity.activity.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlaren.wisecity.utils.GLog;

public class PushMessageReceiver extends BroadcastReceiver {
	public static final String TAG = "PushMessageReceiver";

	AlertDialog.Builder builder;

	@Override
	public void onReceive(Context context, Intent intent) {
		GLog.i(TAG, ">>> Receive intent: \r\n" + intent + "【"
				+ intent.getAction() + "】");
	}
}

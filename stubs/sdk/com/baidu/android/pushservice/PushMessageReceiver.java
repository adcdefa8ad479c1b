/*
 * Stand-in for com.baidu.android.pushservice.PushMessageReceiver of the Baidu Push SDK (not served
 * on Maven Central). Written from the callbacks the app's receiver (com.baidu.push
 * .MyPushMessageReceiver) overrides.
 *
 * A BroadcastReceiver: onReceive dispatches each push broadcast to the matching callback, as the
 * push service would. Declare the app's receiver in the manifest with these actions:
 *   ACTION_BIND                  onBind(ctx, error_code, app_id, user_id, channel_id, request_id)
 *   ACTION_UNBIND                onUnbind(ctx, error_code, request_id)
 *   ACTION_SET_TAGS              onSetTags(ctx, error_code, success_tags, fail_tags, request_id)
 *   ACTION_DEL_TAGS              onDelTags(ctx, error_code, success_tags, fail_tags, request_id)
 *   ACTION_LIST_TAGS             onListTags(ctx, error_code, tags, request_id)
 *   ACTION_MESSAGE               onMessage(ctx, message, custom_content)
 *   ACTION_NOTIFICATION_ARRIVED  onNotificationArrived(ctx, title, description, custom_content)
 *   ACTION_NOTIFICATION_CLICKED  onNotificationClicked(ctx, title, description, custom_content)
 * The words after ctx are the extra names: error_code is an int extra (0 = success, missing = 0),
 * the tag lists are String ArrayList extras, the others String extras.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_BIND = "com.baidu.android.pushservice.action.BIND";
	public static final String ACTION_UNBIND = "com.baidu.android.pushservice.action.UNBIND";
	public static final String ACTION_SET_TAGS = "com.baidu.android.pushservice.action.SET_TAGS";
	public static final String ACTION_DEL_TAGS = "com.baidu.android.pushservice.action.DEL_TAGS";
	public static final String ACTION_LIST_TAGS = "com.baidu.android.pushservice.action.LIST_TAGS";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_NOTIFICATION_ARRIVED = "com.baidu.android.pushservice.action.NOTIFICATION_ARRIVED";
	public static final String ACTION_NOTIFICATION_CLICKED = "com.baidu.android.pushservice.action.NOTIFICATION_CLICKED";

	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_SUCCESS_TAGS = "success_tags";
	public static final String EXTRA_FAIL_TAGS = "fail_tags";
	public static final String EXTRA_TAGS = "tags";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
		String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
		if (ACTION_BIND.equals(action)) {
			onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_USER_ID),
					intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
		} else if (ACTION_UNBIND.equals(action)) {
			onUnbind(context, errorCode, requestId);
		} else if (ACTION_SET_TAGS.equals(action)) {
			onSetTags(context, errorCode, tags(intent, EXTRA_SUCCESS_TAGS), tags(intent, EXTRA_FAIL_TAGS), requestId);
		} else if (ACTION_DEL_TAGS.equals(action)) {
			onDelTags(context, errorCode, tags(intent, EXTRA_SUCCESS_TAGS), tags(intent, EXTRA_FAIL_TAGS), requestId);
		} else if (ACTION_LIST_TAGS.equals(action)) {
			onListTags(context, errorCode, tags(intent, EXTRA_TAGS), requestId);
		} else if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		} else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
			onNotificationArrived(context, intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		} else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		}
	}

	private static List<String> tags(Intent intent, String name) {
		ArrayList<String> tags = intent.getStringArrayListExtra(name);
		return tags != null ? tags : new ArrayList<String>();
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationArrived(Context context, String title, String description,
			String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);
}

/*
 * Stand-in for the RongCloud push notification manager (the RongCloud SDK and its push service are
 * not to be had here): posts a status-bar notification for a push message that opens the
 * conversation list (rong://<package>/conversationlist), as the kit does.
 */
package io.rong.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import io.rong.imkit.RongContext;

public class PushNotificationManager {
	private static final String CHANNEL_ID = "rong_push";
	private static final int NOTIFICATION_ID = 1000;
	private static PushNotificationManager instance;

	public static synchronized PushNotificationManager getInstance() {
		if (instance == null) {
			instance = new PushNotificationManager();
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public void onReceivePush(PushNotificationMessage message) {
		Context context = RongContext.getInstance();
		if (context == null || message == null) return;
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("rong://" + context.getPackageName()).buildUpon().appendPath("conversationlist").build());
		intent.setPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "IM", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		String text = message.getPushContent() != null ? message.getPushContent() : message.getObjectName();
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}

/*
 * Stand-in for the RongCloud IM kit's entry point (the RongCloud SDK and its cloud are not to be had
 * here). What the kit does for the app is done locally:
 * - init keeps the application context (RongContext); getInstance is null before it.
 * - connect and the message store are RongIMClient's (see there).
 * - start*Chat / startConversationList start the app's own screens with ACTION_VIEW intents whose
 *   data carries the conversation, as the kit does:
 *   rong://<package>/conversation/<type name>?targetId=<id>&title=<title> and
 *   rong://<package>/conversationlist; the manifest routes them to the app's activities.
 * - the user- and group-info providers the app sets are asked, off the main thread, when a
 *   conversation or the conversation list is shown (the target, the current user and each sender);
 *   answers are kept when the provider was set with caching on.
 * - the behaviour listeners the app sets are told of clicks in the conversation screens.
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RongIM {

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface GroupInfoProvider {
		Group getGroupInfo(String groupId);
	}

	public interface ConversationBehaviorListener {
		boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

		boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

		boolean onMessageClick(Context context, View view, Message message);

		boolean onMessageLongClick(Context context, View view, Message message);

		boolean onMessageLinkClick(Context context, String link);
	}

	public interface ConversationListBehaviorListener {
		boolean onConversationClick(Context context, View view, UIConversation conversation);

		boolean onConversationLongClick(Context context, View view, UIConversation conversation);

		boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId);

		boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String targetId);
	}

	public interface OnSendMessageListener {
		Message onSend(Message message);

		boolean onSent(Message message, SentMessageErrorCode errorCode);
	}

	public interface LocationProvider {
		interface LocationCallback {
		}

		void onStartLocation(Context context, LocationCallback callback);
	}

	public enum SentMessageErrorCode {
		NOT_IN_DISCUSSION, NOT_IN_GROUP, NOT_IN_CHATROOM, REJECTED_BY_BLACKLIST
	}

	private static RongIM instance;
	private static UserInfoProvider userInfoProvider;
	private static boolean cacheUserInfo;
	private static GroupInfoProvider groupInfoProvider;
	private static boolean cacheGroupInfo;
	private static ConversationBehaviorListener conversationBehaviorListener;
	private static ConversationListBehaviorListener conversationListBehaviorListener;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "RongIM-info");
			t.setDaemon(true);
			return t;
		}
	});
	private final Map<String, UserInfo> userInfoCache = new HashMap<String, UserInfo>();
	private final Map<String, Group> groupCache = new HashMap<String, Group>();
	private boolean messageAttachedUserInfo;

	public static synchronized void init(Context context) {
		if (instance == null) {
			RongContext.init(context);
			instance = new RongIM();
		}
	}

	/** Null until init has run. */
	public static synchronized RongIM getInstance() {
		return instance;
	}

	public static RongIM connect(String token, RongIMClient.ConnectCallback callback) {
		RongIMClient.getInstance().connect(token, callback);
		return getInstance();
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		userInfoProvider = provider;
		cacheUserInfo = isCacheUserInfo;
	}

	public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
		groupInfoProvider = provider;
		cacheGroupInfo = isCacheGroupInfo;
	}

	public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
		conversationBehaviorListener = listener;
	}

	public static void setConversationListBehaviorListener(ConversationListBehaviorListener listener) {
		conversationListBehaviorListener = listener;
	}

	public static ConversationBehaviorListener getConversationBehaviorListener() {
		return conversationBehaviorListener;
	}

	public static ConversationListBehaviorListener getConversationListBehaviorListener() {
		return conversationListBehaviorListener;
	}

	/** When on, messages the current user sends carry the user's info for the receivers. */
	public void setMessageAttachedUserInfo(boolean state) {
		messageAttachedUserInfo = state;
	}

	public boolean isMessageAttachedUserInfo() {
		return messageAttachedUserInfo;
	}

	public void disconnect() {
		RongIMClient.getInstance().disconnect();
	}

	public void startPrivateChat(Context context, String targetUserId, String title) {
		startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
	}

	public void startGroupChat(Context context, String targetGroupId, String title) {
		startConversation(context, Conversation.ConversationType.GROUP, targetGroupId, title);
	}

	public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		Uri.Builder uri = base(context).appendPath("conversation").appendPath(type.getName())
				.appendQueryParameter("targetId", targetId);
		if (title != null) {
			uri.appendQueryParameter("title", title);
		}
		view(context, uri.build());
	}

	public void startConversationList(Context context) {
		view(context, base(context).appendPath("conversationlist").build());
	}

	public void startPublicServiceProfile(Context context, Conversation.ConversationType type, String targetId) {
		view(context, base(context).appendPath("publicServiceProfile").appendPath(type.getName())
				.appendQueryParameter("targetId", targetId).build());
	}

	/** The user's info: from the cache, else from the app's provider off the main thread; answered on the main thread. */
	public void fetchUserInfo(final String userId, final RongIMClient.ResultCallback<UserInfo> answer) {
		synchronized (userInfoCache) {
			if (userInfoCache.containsKey(userId)) {
				answer.onSuccess(userInfoCache.get(userId));
				return;
			}
		}
		final UserInfoProvider provider = userInfoProvider;
		if (provider == null || userId == null) return;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				final UserInfo info = provider.getUserInfo(userId);
				if (info != null && cacheUserInfo) {
					synchronized (userInfoCache) {
						userInfoCache.put(userId, info);
					}
				}
				answerOnMain(answer, info);
			}
		});
	}

	/** The group's info: from the cache, else from the app's provider off the main thread; answered on the main thread. */
	public void fetchGroupInfo(final String groupId, final RongIMClient.ResultCallback<Group> answer) {
		synchronized (groupCache) {
			if (groupCache.containsKey(groupId)) {
				answer.onSuccess(groupCache.get(groupId));
				return;
			}
		}
		final GroupInfoProvider provider = groupInfoProvider;
		if (provider == null || groupId == null) return;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				final Group info = provider.getGroupInfo(groupId);
				if (info != null && cacheGroupInfo) {
					synchronized (groupCache) {
						groupCache.put(groupId, info);
					}
				}
				answerOnMain(answer, info);
			}
		});
	}

	private <T> void answerOnMain(final RongIMClient.ResultCallback<T> answer, final T info) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (info != null) answer.onSuccess(info);
			}
		});
	}

	private static Uri.Builder base(Context context) {
		return Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon();
	}

	private static void view(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(context.getPackageName());
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}

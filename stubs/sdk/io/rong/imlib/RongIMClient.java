/*
 * Stand-in for the RongCloud IM library client and, behind it, the RongCloud IM cloud (neither is
 * to be had here). It keeps the cloud's part locally, in memory, for the life of the process:
 * - connect(token) succeeds for any token that names a user: the RongCloud user id is the token's
 *   text before the first ':' (the whole token if it has none), so a backend that issues
 *   "<user id>:<anything>" tokens gets that user connected; an empty token, or one starting with
 *   ':', is refused through onTokenIncorrect. Callbacks arrive on the main thread, as the SDK's do.
 * - messages sent by the connected user are stored per conversation; a private conversation is one
 *   store shared by its two users, so what one sends is there, unread, for the other; a group,
 *   discussion or chat room is one store shared by everyone who opened or wrote to it.
 * - getUnreadCount counts, for the connected user, messages from others they have not yet seen in
 *   an opened conversation.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.notification.PushNotificationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RongIMClient {

	public enum ErrorCode {
		/** The call needs a connected user and there is none. */
		NOT_CONNECTED
	}

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class ConnectCallback extends ResultCallback<String> {
		public abstract void onTokenIncorrect();
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	public interface OnReceivePushMessageListener {
		boolean onReceivePushMessage(PushNotificationMessage message);
	}

	public interface ConnectionStatusListener {
		enum ConnectionStatus {
			CONNECTED("connected"), DISCONNECTED("disconnected");

			private final String message;

			ConnectionStatus(String message) {
				this.message = message;
			}

			public String getMessage() {
				return message;
			}
		}

		void onChanged(ConnectionStatus status);
	}

	/** One stored conversation: its messages and, for a private one, its two users. */
	private static final class Talk {
		final Conversation.ConversationType type;
		final String targetId;
		final String[] users;
		final List<Message> messages = new ArrayList<Message>();

		Talk(Conversation.ConversationType type, String targetId, String[] users) {
			this.type = type;
			this.targetId = targetId;
			this.users = users;
		}

		String targetFor(String userId) {
			if (users == null) return targetId;
			return users[0].equals(userId) ? users[1] : users[0];
		}
	}

	private static RongIMClient instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, Talk> talks = new LinkedHashMap<String, Talk>();
	/** Per user: how many messages of each conversation they have seen. */
	private final Map<String, Map<String, Integer>> seen = new HashMap<String, Map<String, Integer>>();
	private String currentUserId;

	public static synchronized RongIMClient getInstance() {
		if (instance == null) {
			instance = new RongIMClient();
		}
		return instance;
	}

	public void connect(String token, final ConnectCallback callback) {
		int colon = token == null ? -1 : token.indexOf(':');
		final String userId = token == null ? null : (colon >= 0 ? token.substring(0, colon) : token).trim();
		synchronized (this) {
			if (userId != null && userId.length() > 0) {
				currentUserId = userId;
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback == null) return;
				if (userId == null || userId.length() == 0) {
					callback.onTokenIncorrect();
				} else {
					callback.onSuccess(userId);
				}
			}
		});
	}

	public synchronized void disconnect() {
		currentUserId = null;
	}

	/** The connected user's id, or null when none is connected. */
	public synchronized String getCurrentUserId() {
		return currentUserId;
	}

	public void getUnreadCount(Conversation.ConversationType[] conversationTypes, final ResultCallback<Integer> callback) {
		final Integer count;
		synchronized (this) {
			if (currentUserId == null) {
				count = null;
			} else {
				int n = 0;
				List<Conversation.ConversationType> types = Arrays.asList(conversationTypes);
				for (Map.Entry<String, Talk> e : talks.entrySet()) {
					Talk talk = e.getValue();
					if (!types.contains(talk.type) || !takesPart(e.getKey(), talk, currentUserId)) continue;
					List<Message> messages = talk.messages;
					for (int i = seenCount(currentUserId, e.getKey()); i < messages.size(); i++) {
						if (!currentUserId.equals(messages.get(i).getSenderUserId())) n++;
					}
				}
				count = n;
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (count == null) {
					callback.onError(ErrorCode.NOT_CONNECTED);
				} else {
					callback.onSuccess(count);
				}
			}
		});
	}

	/**
	 * Stores a message from the connected user in the conversation with the target and returns it,
	 * or returns null when no user is connected.
	 */
	public synchronized Message sendMessage(Conversation.ConversationType type, String targetId, MessageContent content) {
		if (currentUserId == null) return null;
		Message message = new Message(type, targetId, currentUserId, content, System.currentTimeMillis());
		String key = key(type, targetId, currentUserId);
		Talk talk = talk(key, type, targetId, currentUserId);
		talk.messages.add(message);
		seenMap(currentUserId).put(key, talk.messages.size());
		return message;
	}

	/** The messages of the connected user's conversation with the target, oldest first. */
	public synchronized List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId) {
		if (currentUserId == null) return new ArrayList<Message>();
		Talk talk = talks.get(key(type, targetId, currentUserId));
		return talk == null ? new ArrayList<Message>() : new ArrayList<Message>(talk.messages);
	}

	/** Marks every message of the connected user's conversation with the target as seen. */
	public synchronized void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
		if (currentUserId == null) return;
		String key = key(type, targetId, currentUserId);
		seenMap(currentUserId).put(key, talk(key, type, targetId, currentUserId).messages.size());
	}

	/** The connected user's conversations that hold messages, latest first. */
	public synchronized List<Conversation> getConversationList() {
		List<Conversation> list = new ArrayList<Conversation>();
		if (currentUserId == null) return list;
		for (Map.Entry<String, Talk> e : talks.entrySet()) {
			Talk talk = e.getValue();
			if (talk.messages.isEmpty() || !takesPart(e.getKey(), talk, currentUserId)) continue;
			list.add(new Conversation(talk.type, talk.targetFor(currentUserId), talk.messages.get(talk.messages.size() - 1)));
		}
		Collections.sort(list, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				return Long.compare(b.getLatestMessage().getSentTime(), a.getLatestMessage().getSentTime());
			}
		});
		return list;
	}

	private static String key(Conversation.ConversationType type, String targetId, String userId) {
		if (type == Conversation.ConversationType.PRIVATE) {
			return userId.compareTo(targetId) < 0 ? "private/" + userId + "/" + targetId : "private/" + targetId + "/" + userId;
		}
		return type.getName() + "/" + targetId;
	}

	private Talk talk(String key, Conversation.ConversationType type, String targetId, String userId) {
		Talk talk = talks.get(key);
		if (talk == null) {
			talk = new Talk(type, targetId, type == Conversation.ConversationType.PRIVATE ? new String[] { userId, targetId } : null);
			talks.put(key, talk);
		}
		return talk;
	}

	private boolean takesPart(String key, Talk talk, String userId) {
		return talk.users != null ? Arrays.asList(talk.users).contains(userId) : seenMap(userId).containsKey(key);
	}

	private Map<String, Integer> seenMap(String userId) {
		Map<String, Integer> map = seen.get(userId);
		if (map == null) {
			map = new HashMap<String, Integer>();
			seen.put(userId, map);
		}
		return map;
	}

	private int seenCount(String userId, String key) {
		Integer n = seenMap(userId).get(key);
		return n == null ? 0 : n;
	}
}

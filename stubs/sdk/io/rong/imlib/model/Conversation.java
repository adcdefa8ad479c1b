/*
 * Stand-in for the RongCloud IM library's conversation (the RongCloud SDK and its cloud are not to
 * be had here): a conversation of the current user with one target (a user or a group) and its
 * latest message, as RongIMClient's local store lists them.
 */
package io.rong.imlib.model;

import java.util.Locale;

public class Conversation {

	public enum ConversationType {
		PRIVATE, DISCUSSION, GROUP, CHATROOM, SYSTEM, PUBLIC_SERVICE, APP_PUBLIC_SERVICE;

		/** The name used in the kit's conversation URIs: the constant's name in lower case. */
		public String getName() {
			return name().toLowerCase(Locale.US);
		}
	}

	private final ConversationType conversationType;
	private final String targetId;
	private final Message latestMessage;

	public Conversation(ConversationType conversationType, String targetId, Message latestMessage) {
		this.conversationType = conversationType;
		this.targetId = targetId;
		this.latestMessage = latestMessage;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public Message getLatestMessage() {
		return latestMessage;
	}
}

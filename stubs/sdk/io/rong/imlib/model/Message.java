/*
 * Stand-in for the RongCloud IM library's message (the RongCloud SDK and its cloud are not to be
 * had here): one message of a conversation, as RongIMClient's local store keeps it.
 */
package io.rong.imlib.model;

public class Message {

	public enum SentStatus {
		SENT, FAILED
	}

	private final Conversation.ConversationType conversationType;
	private final String targetId;
	private final String senderUserId;
	private final MessageContent content;
	private final long sentTime;
	/** The local store takes every message it is given, so each is sent. */
	private final SentStatus sentStatus = SentStatus.SENT;

	public Message(Conversation.ConversationType conversationType, String targetId, String senderUserId,
			MessageContent content, long sentTime) {
		this.conversationType = conversationType;
		this.targetId = targetId;
		this.senderUserId = senderUserId;
		this.content = content;
		this.sentTime = sentTime;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public MessageContent getContent() {
		return content;
	}

	public long getSentTime() {
		return sentTime;
	}

	public SentStatus getSentStatus() {
		return sentStatus;
	}
}

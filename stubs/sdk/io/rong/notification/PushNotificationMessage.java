/*
 * Stand-in for the RongCloud push notification message (the RongCloud SDK and its push service are
 * not to be had here): an offline message as the push service announces it.
 */
package io.rong.notification;

import io.rong.imlib.model.Conversation;

public class PushNotificationMessage {
	private final Conversation.ConversationType conversationType;
	private final String objectName;
	private final String pushContent;

	public PushNotificationMessage(Conversation.ConversationType conversationType, String objectName, String pushContent) {
		this.conversationType = conversationType;
		this.objectName = objectName;
		this.pushContent = pushContent;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	/** The message's type name. */
	public String getObjectName() {
		return objectName;
	}

	public String getPushContent() {
		return pushContent;
	}
}

/*
 * Stand-in for the RongCloud IM kit's conversation-list row model (the RongCloud SDK is not to be
 * had here): one conversation as the conversation list shows it.
 */
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

public class UIConversation {
	private final Conversation conversation;

	public UIConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	/** The content of the conversation's latest message, or null. */
	public MessageContent getMessageContent() {
		return conversation.getLatestMessage() == null ? null : conversation.getLatestMessage().getContent();
	}
}

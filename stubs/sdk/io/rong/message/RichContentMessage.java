/*
 * Stand-in for the RongCloud rich-content (link card) message (the RongCloud SDK is not to be had
 * here).
 */
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class RichContentMessage extends MessageContent {
	private final String content;

	public RichContentMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}

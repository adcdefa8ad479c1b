/*
 * Stand-in for the RongCloud image message (the RongCloud SDK is not to be had here): a picture
 * held at a local URI, a remote one, or both.
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
	private final Uri localUri;
	private final Uri remoteUri;

	public ImageMessage(Uri localUri, Uri remoteUri) {
		this.localUri = localUri;
		this.remoteUri = remoteUri;
	}

	public Uri getLocalUri() {
		return localUri;
	}

	public Uri getRemoteUri() {
		return remoteUri;
	}
}

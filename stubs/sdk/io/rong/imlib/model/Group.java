/*
 * Stand-in for the RongCloud IM library's group info (the RongCloud SDK is not to be had here):
 * what the app's GroupInfoProvider answers for a group id.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class Group {
	private final String id;
	private final String name;
	/** Kept as given; this stand-in draws no portraits. */
	private final Uri portraitUri;

	public Group(String id, String name, Uri portraitUri) {
		this.id = id;
		this.name = name;
		this.portraitUri = portraitUri;
	}

	public String getName() {
		return name;
	}
}

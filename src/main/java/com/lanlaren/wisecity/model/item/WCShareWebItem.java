/*
 * Four string fields, stored and returned as given with no URL check; all stay null until set.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * Share block (title, content, url, image url) of a shareable object.
 */
public class WCShareWebItem implements Serializable {

	/**
	 * Fixed version id; a WCYellowPageItem written with a share block carries this class in its
	 * stream too, so changing the id breaks reading such entries back.
	 */
	private static final long serialVersionUID = 1L;

	private String content;
	private String imageUrl;
	private String title;
	private String url;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

/*
 * Plain serializable holder for one block's text content, image string, height-to-width ratio and
 * integer id; each getter and setter stores or returns its field unchanged.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * One picture and text block of a picture-word article. Filled by WCPictureWordItemParser.
 */
public class WCPictureWordItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	/**
	 * A double that is 0.0 until set; the setter accepts any value, including zero or a negative
	 * one.
	 */
	private double heightWidthRatio;
	private String image;
	private int idd;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public double getHeightWidthRatio() {
		return heightWidthRatio;
	}

	public void setHeightWidthRatio(double heightWidthRatio) {
		this.heightWidthRatio = heightWidthRatio;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}
}

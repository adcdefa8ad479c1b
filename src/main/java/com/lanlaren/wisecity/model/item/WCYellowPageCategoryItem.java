/*
 * Id and name pair; the empty constructor leaves idd 0 and name null, and the two-argument one
 * sets both.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * A fixed yellow-page category (id and name) listed by WCYellowPageCategory.
 */
public class WCYellowPageCategoryItem implements Serializable {

	/**
	 * Fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private int idd;
	private String name;

	public WCYellowPageCategoryItem() {
	}

	public WCYellowPageCategoryItem(int idd, String name) {
		this.idd = idd;
		this.name = name;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

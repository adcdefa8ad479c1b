/*
 * Serializable record of one saved deal, holding the entry's own idd, the deal's id and the add
 * time as text; subclasses add the parsed deal object.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

public class WCDealFavoriteItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int idd;
	private int dealId;
	
	private String addTime;

	@Override
	public String toString() {

		// For idd 5 and dealId 12 this gives 【5:12】.
		return "【"+idd+":"+dealId+"】";
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getDealId() {
		return dealId;
	}

	public void setDealId(int dealId) {
		this.dealId = dealId;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
}

/*
 * Serializable bean for one shop earning record. It holds ids, a type code, a linked order with
 * its identifier string, the earned amount, notes and two time strings.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

public class WCShopEarningItem implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private int idd;
	
	private int type;
	
	private int shopId;
	
	/**
	 * Stored as a string, unlike the integer ids above.
	 */
	private String orderIdOrEOrR;
	
	/**
	 * Nested order object. Serializing this record with a non-null order requires WCOrderItem to
	 * be Serializable as well.
	 */
	private WCOrderItem order;
	
	/**
	 * Kept as an int; the unit is not defined here.
	 */
	private int earning;
	
	private String notes;
	
	/**
	 * Stored as a raw string, like addTime, and not parsed into a date.
	 */
	private String postingTime;
	
	private String addTime;

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public String getOrderIdOrEOrR() {
		return orderIdOrEOrR;
	}

	public void setOrderIdOrEOrR(String orderIdOrEOrR) {
		this.orderIdOrEOrR = orderIdOrEOrR;
	}

	public WCOrderItem getOrder() {
		return order;
	}

	public void setOrder(WCOrderItem order) {
		this.order = order;
	}

	public int getEarning() {
		return earning;
	}

	public void setEarning(int earning) {
		this.earning = earning;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getPostingTime() {
		return postingTime;
	}

	public void setPostingTime(String postingTime) {
		this.postingTime = postingTime;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	
}

/*
 * Serializable record of one favorite entry: its own id, the id of the favorited yellow page,
 * optionally the full page object, and the time it was added as a string.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

public class WCYellowPageFavoriteItem implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private int idd;
	private int yellowPageId;
	private WCYellowPageItem yellowPage;
	private String addTime;
	
	@Override
	public String toString() {
		// Prints both ids; for example, idd 5 and yellowPageId 12 give 【5:12】.
		return "【"+idd+":"+yellowPageId+"】";
	}
	
	public int getIdd() {
		return idd;
	}
	
	public void setIdd(int idd) {
		this.idd = idd;
	}
	
	public int getYellowPageId() {
		return yellowPageId;
	}
	
	public void setYellowPageId(int yellowPageId) {
		this.yellowPageId = yellowPageId;
	}
	
	public WCYellowPageItem getYellowPage() {
		return yellowPage;
	}
	
	public void setYellowPage(WCYellowPageItem yellowPage) {
		this.yellowPage = yellowPage;
	}
	
	public String getAddTime() {
		return addTime;
	}
	
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}	
}

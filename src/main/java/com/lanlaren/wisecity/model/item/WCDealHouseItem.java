package com.lanlaren.wisecity.model.item;

/**
 * House deal (kind 2): title, price and area on top of the common deal fields. Filled
 * by WCDealHouseItemParser.
 */
public class WCDealHouseItem extends WCDealItem {

	private static final long serialVersionUID = 1L;

	private int houseArea;
	private int kind;
	private String price;
	private String title;

	public int getHouseArea() {
		return houseArea;
	}

	public void setHouseArea(int houseArea) {
		this.houseArea = houseArea;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

/*
 * Adds carpool data to the shared deal fields through plain get/set pairs; nothing here derives
 * one field from another, so whatever fills an instance decides whether the values agree.
 */
package com.lanlaren.wisecity.model.item;

/**
 * Carpool deal (kind 5): seats, price, car model, start and end place with coordinates
 * and start time on top of the common deal fields. Filled by WCDealCarpoolItemParser.
 */
public class WCDealCarpoolItem extends WCDealItem {

	private static final long serialVersionUID = 1L;

	private String carModel;
	/**
	 * End coordinates are doubles that default to 0.0, so an item whose coordinates were never set
	 * reads as latitude 0, longitude 0 rather than as missing.
	 */
	private double endLatitude;
	private double endLongitude;
	private String endPlace;
	/**
	 * Price is an int here, unlike the String price of the house and used-goods deals, so a
	 * fractional or textual price cannot be stored.
	 */
	private int price;
	/**
	 * Remaining and total seats are set separately with no bound check; a caller can store
	 * remainingSeatNum 5 with seatNum 3, or negative values.
	 */
	private int remainingSeatNum;
	private int seatNum;
	private double startLatitude;
	private double startLongitude;
	private String startPlace;
	private String startTime;
	/**
	 * Start time and its message are two unrelated Strings; setting startTime does not update
	 * startTimeMessage.
	 */
	private String startTimeMessage;
	/**
	 * This kind is the subclass's own field, since WCDealItem declares none; it reads 0 until
	 * setKind is called.
	 */
	private int kind;

	public String getCarModel() {
		return carModel;
	}

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public double getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}

	public String getEndPlace() {
		return endPlace;
	}

	public void setEndPlace(String endPlace) {
		this.endPlace = endPlace;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getRemainingSeatNum() {
		return remainingSeatNum;
	}

	public void setRemainingSeatNum(int remainingSeatNum) {
		this.remainingSeatNum = remainingSeatNum;
	}

	public int getSeatNum() {
		return seatNum;
	}

	public void setSeatNum(int seatNum) {
		this.seatNum = seatNum;
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public String getStartPlace() {
		return startPlace;
	}

	public void setStartPlace(String startPlace) {
		this.startPlace = startPlace;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStartTimeMessage() {
		return startTimeMessage;
	}

	public void setStartTimeMessage(String startTimeMessage) {
		this.startTimeMessage = startTimeMessage;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}
}

/*
 * Holds one address with its coordinates, contact data and shop-relative values; every value is
 * stored as given, and nothing here computes distance, delivery price or scope from the
 * coordinates.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * A delivery address of the user, with its distance and delivery price for the current
 * shop. Filled by WCMyAddressItemParser.
 */
public class WCMyAddressItem implements Serializable {

	/**
	 * Fixed at 1 so serialized copies stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String address;
	/**
	 * Delivery price and distanceToShop are ints set independently; changing the shop or the
	 * coordinates does not refresh them, so they hold whatever was last set.
	 */
	private int currentDeliveryPriceAccordingToDistance;
	/**
	 * address and detailAddress are two separate strings; neither is built from the other.
	 */
	private String detailAddress;
	private int distanceToShop;
	private int idd;
	/**
	 * inDistributionScope and isDefault are ints rather than booleans, and this class does not
	 * limit them to 0 or 1.
	 */
	private int inDistributionScope;
	private int isDefault;
	/**
	 * Unset coordinates read 0.0, which cannot be told apart from a real zero value.
	 */
	private double latitude;
	private double longitude;
	private String phone;
	private String username;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getCurrentDeliveryPriceAccordingToDistance() {
		return currentDeliveryPriceAccordingToDistance;
	}

	public void setCurrentDeliveryPriceAccordingToDistance(int currentDeliveryPriceAccordingToDistance) {
		this.currentDeliveryPriceAccordingToDistance = currentDeliveryPriceAccordingToDistance;
	}

	public String getDetailAddress() {
		return detailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}

	public int getDistanceToShop() {
		return distanceToShop;
	}

	public void setDistanceToShop(int distanceToShop) {
		this.distanceToShop = distanceToShop;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getInDistributionScope() {
		return inDistributionScope;
	}

	public void setInDistributionScope(int inDistributionScope) {
		this.inDistributionScope = inDistributionScope;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}

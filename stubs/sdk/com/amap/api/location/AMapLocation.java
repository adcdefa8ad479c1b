/*
 * Stand-in for the AMap location SDK's location (the AMap SDK and the device's positioning are not
 * to be had here): an android Location with the address the positioning found.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String address;

	public AMapLocation(String provider, double latitude, double longitude, String address) {
		super(provider);
		setLatitude(latitude);
		setLongitude(longitude);
		setTime(System.currentTimeMillis());
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}

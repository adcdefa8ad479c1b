/*
 * Stand-in for the AMap maps SDK's geographic point (the AMap SDK is not to be had here).
 */
package com.amap.api.maps.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}

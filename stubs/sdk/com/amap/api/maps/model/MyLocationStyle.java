/*
 * Stand-in for the AMap maps SDK's my-location style (the AMap SDK is not to be had here): the icon
 * the map view draws at the device's location; the outline colour and width are kept as set (the
 * stand-in view draws no accuracy circle).
 */
package com.amap.api.maps.model;

public class MyLocationStyle {
	private BitmapDescriptor icon;
	private int strokeColor = 0xFF3A8EE6;
	private float strokeWidth = 1f;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public BitmapDescriptor getMyLocationIcon() {
		return icon;
	}
}

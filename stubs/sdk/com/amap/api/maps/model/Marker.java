/*
 * Stand-in for the AMap maps SDK's placed marker (the AMap SDK is not to be had here): a pin the
 * map keeps and its view draws.
 */
package com.amap.api.maps.model;

public class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}
}

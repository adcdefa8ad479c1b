/*
 * Stand-in for the AMap maps SDK's marker description (the AMap SDK is not to be had here): where a
 * pin goes and its title; AMap.addMarker places it.
 */
package com.amap.api.maps.model;

public class MarkerOptions {
	private LatLng position;
	private String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}

/*
 * Stand-in for the AMap maps SDK's icon handle (the AMap SDK is not to be had here): names a
 * drawable resource the map view draws.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}

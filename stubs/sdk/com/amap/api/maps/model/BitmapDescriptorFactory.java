/*
 * Stand-in for the AMap maps SDK's icon factory (the AMap SDK is not to be had here).
 */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}

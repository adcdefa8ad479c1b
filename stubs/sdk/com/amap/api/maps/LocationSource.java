/*
 * Stand-in for the AMap maps SDK's location source (the AMap SDK is not to be had here): what the
 * app hands the map so the map can show the device's location. The map activates it with a
 * listener that the source tells each location.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}

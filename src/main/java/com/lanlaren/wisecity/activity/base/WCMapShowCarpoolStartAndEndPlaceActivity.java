/*
 * Reuses the parent's screen setup and replaces showPlaces. It drops a start marker and an end
 * marker and centres the camera on their midpoint at zoom 12.
 */
package com.lanlaren.wisecity.activity.base;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

/**
 * Shows a carpool's start and end on the map: extras "startLatitude", "startLongitude",
 * "endLatitude", "endLongitude" and "currentThemeColor".
 */
public class WCMapShowCarpoolStartAndEndPlaceActivity extends WCMapShowActivity {

	@Override
	protected void showPlaces() {
		LatLng start = new LatLng(getIntent().getDoubleExtra("startLatitude", 0), getIntent().getDoubleExtra("startLongitude", 0));
		LatLng end = new LatLng(getIntent().getDoubleExtra("endLatitude", 0), getIntent().getDoubleExtra("endLongitude", 0));
		aMap.addMarker(new MarkerOptions().position(start).title("起点"));
		aMap.addMarker(new MarkerOptions().position(end).title("终点"));
		// The midpoint is the plain average of each coordinate. A start of (30.0, 120.0) and an
		// end of (30.2, 120.4) centre at (30.1, 120.2).
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng((start.latitude + end.latitude) / 2,
				(start.longitude + end.longitude) / 2)));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
	}
}

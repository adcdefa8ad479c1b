/*
 * Stand-in for the AMap maps SDK's map fragment (the AMap SDK is not to be had here): a support-v4
 * Fragment, declared in the app's layout, whose view is a MapView showing its AMap. getMap() works
 * from creation on; lifecycle calls go on to the MapView.
 */
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final AMap map = new AMap();
	private MapView mapView;

	public AMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(inflater.getContext(), null, map);
		mapView.onCreate(savedInstanceState);
		return mapView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		if (mapView != null) mapView.onDestroy();
		mapView = null;
		super.onDestroyView();
	}
}

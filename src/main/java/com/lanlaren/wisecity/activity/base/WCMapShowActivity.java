/*
 * Sets up the title bar, colours it from the intent when a colour is given, takes the AMap from
 * the layout's SupportMapFragment, then calls showPlaces. showPlaces is protected and reads only
 * intent extras, so a subclass changes what is drawn by overriding it and keeps this onCreate.
 */
package com.lanlaren.wisecity.activity.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.utils.GlobalUtils;

/**
 * Shows one place on the map: extras "latitude", "longitude", "pinName" and, for the title bar,
 * "currentThemeColor".
 */
public class WCMapShowActivity extends FragmentActivity {

	/**
	 * Assigned in onCreate before showPlaces runs. Subclasses draw on it from their own
	 * showPlaces.
	 */
	protected AMap aMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_map_show);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

		((TextView) findViewById(R.id.nav_title_title_text)).setText("查看地图");
		findViewById(R.id.nav_title_imagebtn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The hasExtra check keeps the layout's own background when no colour is passed, so the 0
		// default is never applied.
		if (getIntent().hasExtra("currentThemeColor")) {
			findViewById(R.id.nav_title_rl).setBackgroundColor(getIntent().getIntExtra("currentThemeColor", 0));
		}
		// The fragment must be in activity_map_show under map_show_map, or this cast and call
		// fail.
		aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_show_map)).getMap();
		showPlaces();
	}

	protected void showPlaces() {
		// A missing latitude or longitude each defaults to 0.
		LatLng place = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
		aMap.addMarker(new MarkerOptions().position(place).title(getIntent().getStringExtra("pinName")));
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(place));
		// These are two separate camera moves: first the centre, then zoom level 16.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "查看地图");
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "查看地图");
	}
}

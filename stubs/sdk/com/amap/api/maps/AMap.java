/*
 * Stand-in for the AMap maps SDK's map object (the AMap SDK, its map engine and map server are not
 * to be had here). It keeps what a map keeps: the camera (centre, zoom), the markers, the
 * my-location settings and the last location its LocationSource gave; a MapView draws it.
 * - moveCamera changes the camera at once and reports it to the OnCameraChangeListener on the main
 *   thread: onCameraChange then onCameraChangeFinish, once for moves made in the same turn of the
 *   main loop. Dragging the view reports onCameraChange while it moves and both when it stops.
 * - setMyLocationEnabled(true) with a LocationSource set activates the source; the first location
 *   it gives centres the camera there (as the map's locate mode does), later ones move the dot.
 * - onMapLoaded is told once, after the map's view is first laid out.
 */
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 20f;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10f, 0f, 0f);
	private OnMapLoadedListener mapLoadedListener;
	private OnCameraChangeListener cameraChangeListener;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean locationActive;
	private MyLocationStyle myLocationStyle = new MyLocationStyle();
	private float myLocationRotateAngle;
	private Location myLocation;
	private boolean reportPending;
	private boolean loaded;
	private View view;

	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location == null) return;
			boolean first = myLocation == null;
			myLocation = location;
			if (first) {
				moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			} else {
				invalidate();
			}
		}
	};

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
		invalidate();
	}

	public void setMyLocationRotateAngle(float angle) {
		myLocationRotateAngle = angle;
		invalidate();
	}

	public void setLocationSource(LocationSource source) {
		if (locationActive && locationSource != null) {
			locationSource.deactivate();
			locationActive = false;
		}
		locationSource = source;
		updateLocationActivation();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateLocationActivation();
		invalidate();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.applyTo(camera));
		reportCameraSettled();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		invalidate();
		return marker;
	}

	// ---- for MapView ----

	List<Marker> markers() {
		return markers;
	}

	Location myLocation() {
		return myLocationEnabled ? myLocation : null;
	}

	MyLocationStyle myLocationStyle() {
		return myLocationStyle;
	}

	float myLocationRotateAngle() {
		return myLocationRotateAngle;
	}

	void attach(View view) {
		this.view = view;
	}

	/** The view was laid out: the map counts as loaded from the first time. */
	void onLaidOut() {
		if (loaded) return;
		loaded = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
			}
		});
	}

	/** A drag moved the centre: reported at once, as onCameraChange. */
	void dragTo(LatLng target) {
		setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
		if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
	}

	void reportCameraSettled() {
		if (reportPending) return;
		reportPending = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				reportPending = false;
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(camera);
					cameraChangeListener.onCameraChangeFinish(camera);
				}
			}
		});
	}

	private void setCamera(CameraPosition position) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		double lat = Math.max(-85, Math.min(85, position.target.latitude));
		double lng = position.target.longitude;
		if (lng < -180 || lng >= 180) lng = ((lng + 180) % 360 + 360) % 360 - 180;
		camera = new CameraPosition(new LatLng(lat, lng), zoom, position.tilt, position.bearing);
		invalidate();
	}

	private void updateLocationActivation() {
		if (myLocationEnabled && locationSource != null && !locationActive) {
			locationActive = true;
			locationSource.activate(locationListener);
		} else if (!myLocationEnabled && locationActive) {
			locationActive = false;
			locationSource.deactivate();
		}
	}

	private void invalidate() {
		if (view != null) view.postInvalidate();
	}
}

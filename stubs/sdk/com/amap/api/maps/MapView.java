/*
 * Stand-in for the AMap maps SDK's map view (the AMap SDK and its map engine are not to be had
 * here). A plain renderer for its AMap: a flat background, the markers as red dots with their titles
 * and the device location (the my-location icon, else a dot), placed by the Web Mercator
 * projection around the camera centre; dragging pans the camera. Works inflated from XML. Its
 * lifecycle calls (onCreate/onResume/onPause/onDestroy/onSaveInstanceState) only note the state.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

/**
 * Shares one AMap with the caller: drawing and dragging both convert between screen pixels and
 * LatLng through the camera that AMap holds, and dragTo runs on each move while
 * reportCameraSettled runs once on release or cancel, and only after a real drag. Unlike the AMap
 * SDK's view, it draws no map tiles and tracks one pointer only, so there is no pinch zoom or
 * rotation.
 */
public class MapView extends View {
	/** Lifecycle state, as last told: created, resumed, paused or destroyed. */
	private String state = "new";
	private final AMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();
	private float lastX, lastY;
	private boolean dragged;

	public MapView(Context context) {
		this(context, null, new AMap());
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, new AMap());
	}

	MapView(Context context, AttributeSet attrs, AMap map) {
		super(context, attrs);
		this.map = map;
		map.attach(this);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		state = "created";
	}

	public void onResume() {
		state = "resumed";
	}

	public void onPause() {
		state = "paused";
	}

	public void onDestroy() {
		state = "destroyed";
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) map.onLaidOut();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE9, 0xEE, 0xE4));
		float r = 6 * getResources().getDisplayMetrics().density;
		for (Marker marker : map.markers()) {
			if (marker.getPosition() == null) continue;
			PointF p = toScreen(marker.getPosition());
			paint.setColor(Color.rgb(0xD9, 0x30, 0x25));
			canvas.drawCircle(p.x, p.y - r, r, paint);
			if (marker.getTitle() != null) {
				paint.setColor(Color.BLACK);
				canvas.drawText(marker.getTitle(), p.x + r * 1.5f, p.y - r, paint);
			}
		}
		Location location = map.myLocation();
		if (location != null) {
			PointF p = toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
			Bitmap icon = icon(map.myLocationStyle().getMyLocationIcon());
			if (icon != null) {
				canvas.save();
				canvas.rotate(map.myLocationRotateAngle(), p.x, p.y);
				canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, null);
				canvas.restore();
			} else {
				paint.setColor(Color.rgb(0x1E, 0x6F, 0xC8));
				canvas.drawCircle(p.x, p.y, r, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				dragged = false;
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - lastX, dy = event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
				if (dx != 0 || dy != 0) {
					dragged = true;
					map.dragTo(fromScreen(getWidth() / 2f - dx, getHeight() / 2f - dy));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragged) map.reportCameraSettled();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private Bitmap icon(BitmapDescriptor descriptor) {
		if (descriptor == null) return null;
		int id = descriptor.getResourceId();
		if (icons.indexOfKey(id) < 0) {
			icons.put(id, BitmapFactory.decodeResource(getResources(), id));
		}
		return icons.get(id);
	}

	/** Size of the whole world in pixels at the camera's zoom. */
	private double worldSize() {
		return 256 * getResources().getDisplayMetrics().density * Math.pow(2, map.getCameraPosition().zoom);
	}

	private static double mercatorX(double lng) {
		return (lng + 180) / 360;
	}

	private static double mercatorY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private PointF toScreen(LatLng point) {
		LatLng centre = map.getCameraPosition().target;
		double size = worldSize();
		return new PointF((float) (getWidth() / 2.0 + (mercatorX(point.longitude) - mercatorX(centre.longitude)) * size),
				(float) (getHeight() / 2.0 + (mercatorY(point.latitude) - mercatorY(centre.latitude)) * size));
	}

	private LatLng fromScreen(float x, float y) {
		LatLng centre = map.getCameraPosition().target;
		double size = worldSize();
		double mx = mercatorX(centre.longitude) + (x - getWidth() / 2.0) / size;
		double my = mercatorY(centre.latitude) + (y - getHeight() / 2.0) / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new LatLng(lat, mx * 360 - 180);
	}
}

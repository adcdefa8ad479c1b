/*
 * Stand-in for the AMap location SDK's location manager (the AMap SDK and the device's positioning
 * are not to be had here). The device's position comes from a setting, read when updates are
 * requested:
 *   system property wisecity.location.lat      latitude in degrees, e.g. 31.2304
 *   system property wisecity.location.lng      longitude in degrees, e.g. 121.4737
 *   system property wisecity.location.address  the address text (optional; "" when unset)
 * With both coordinates set, the listener gets that location once on the main thread, as an
 * AMapLocation; without them (or with a number that does not parse) positioning fails and the
 * listener is told onProviderDisabled(provider) instead.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
	public static final String PROPERTY_LATITUDE = "wisecity.location.lat";
	public static final String PROPERTY_LONGITUDE = "wisecity.location.lng";
	public static final String PROPERTY_ADDRESS = "wisecity.location.address";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void requestLocationUpdates(final String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		listeners.add(listener);
		final AMapLocation location = fromSetting(provider);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!listeners.contains(listener)) return;
				if (location != null) {
					listener.onLocationChanged(location);
				} else {
					listener.onProviderDisabled(provider);
				}
			}
		});
	}

	public void removeUpdates(AMapLocationListener listener) {
		listeners.remove(listener);
	}

	/** Stops every request of this manager (the SDK's own spelling). */
	public void destory() {
		listeners.clear();
	}

	private static AMapLocation fromSetting(String provider) {
		String lat = System.getProperty(PROPERTY_LATITUDE);
		String lng = System.getProperty(PROPERTY_LONGITUDE);
		if (lat == null || lng == null) return null;
		try {
			return new AMapLocation(provider, Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()),
					System.getProperty(PROPERTY_ADDRESS, ""));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

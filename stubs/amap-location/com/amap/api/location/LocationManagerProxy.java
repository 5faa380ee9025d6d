// Stand-in for the AMap legacy location SDK (com.amap.api.location), which no package registry
// serves: only the members this app calls, handing on to Android's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** "lbs" (network positioning) maps to Android's network provider; a negative minTime asks for one fix. */
	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		String p = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		LocationListener l = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location, getAddress(location)));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
		removeUpdates(listener);
		listeners.put(listener, l);
		if (minTime < 0) {
			locationManager.requestSingleUpdate(p, l, Looper.getMainLooper());
		} else {
			locationManager.requestLocationUpdates(p, minTime, minDistance, l, Looper.getMainLooper());
		}
	}

	/**
	 * The address comes from Android's Geocoder and is null when it finds nothing or throws,
	 * unlike AMap, which fills the address from its own location service.
	 */
	private String getAddress(Location location) {
		try {
			List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (list != null && !list.isEmpty()) {
				return list.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
		}
		return null;
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener l = listeners.remove(listener);
		if (l != null) {
			locationManager.removeUpdates(l);
		}
	}

	public void destroy() {
		for (LocationListener l : listeners.values()) {
			locationManager.removeUpdates(l);
		}
		listeners.clear();
	}
}

// Stand-in for the AMap legacy location SDK (com.amap.api.location), which no package registry
// serves: only the members this app calls, handing on to Android's LocationManager.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String address;

	public AMapLocation(Location location, String address) {
		super(location);
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	/** A fix handed on from Android is always a good one, so the error code is 0. */
	public AMapLocException getAMapException() {
		return new AMapLocException();
	}

	public static class AMapLocException {
		public int getErrorCode() {
			// Always 0 in this stub; the AMap SDK reports a nonzero code when locating fails.
			return 0;
		}
	}
}

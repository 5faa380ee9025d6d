// Stand-in for the AMap legacy location SDK (com.amap.api.location), which no package registry
// serves: only the members this app calls, handing on to Android's LocationManager.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}

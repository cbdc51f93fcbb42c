package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK's listener: receives a location fix.
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}

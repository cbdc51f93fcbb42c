package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.PlaceData;

import org.json.JSONObject;

/**
 * Stand-in for the AMap location SDK's client: startLocation() reports one fix, the current
 * location of the stand-in data (places.json), to the listener through the main looper.
 */
public class AMapLocationClient {

    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        JSONObject here = PlaceData.get().optJSONObject("location");
        final AMapLocation location = new AMapLocation(here.optString("address"), here.optString("city"),
                here.optDouble("lat"), here.optDouble("lng"));
        new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(location));
    }
}

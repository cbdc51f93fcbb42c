package com.amap.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Part of the AMap SDK stand-in: the data the location and POI search stand-ins answer from,
 * places.json beside this class on the class path ("location": the device's current location;
 * "pois": city name → places with name/address/tel/lat/lng/type).
 */
public final class PlaceData {

    private static JSONObject data;

    private PlaceData() {
    }

    public static synchronized JSONObject get() {
        if (data == null) {
            try (InputStream in = PlaceData.class.getResourceAsStream("places.json")) {
                if (in == null) throw new IllegalStateException("places.json is not on the class path");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                data = new JSONObject(bytes.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("places.json not readable", e);
            }
        }
        return data;
    }
}

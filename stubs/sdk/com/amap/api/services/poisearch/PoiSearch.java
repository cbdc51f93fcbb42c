package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.PlaceData;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Stand-in for the AMap search SDK's POI search: searches the places of the stand-in data
 * (places.json). A place matches when its name or type contains the keyword, its type contains
 * the type, it lies in the city (empty: any city; "市" may be left off) and, with a bound,
 * within the radius of the centre; then the results come nearest first with their distance.
 * Reported through the main looper with code 1000 (success).
 */
public class PoiSearch {

    public static class Query {
        final String keyword;
        final String type;
        final String city;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final PoiResult result = new PoiResult(search());
        new Handler(Looper.getMainLooper()).post(() -> listener.onPoiSearched(result, 1000));
    }

    private ArrayList<PoiItem> search() {
        ArrayList<PoiItem> found = new ArrayList<>();
        JSONObject cities = PlaceData.get().optJSONObject("pois");
        for (Iterator<String> it = cities.keys(); it.hasNext(); ) {
            String city = it.next();
            // "北京" 与 "北京市" 都算
            if (!isEmpty(query.city) && !city.equals(query.city) && !city.equals(query.city + "市")) continue;
            JSONArray places = cities.optJSONArray(city);
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.optJSONObject(i);
                String name = place.optString("name");
                String type = place.optString("type");
                if (!isEmpty(query.keyword) && !name.contains(query.keyword) && !type.contains(query.keyword)) continue;
                if (!isEmpty(query.type) && !type.contains(query.type)) continue;
                LatLonPoint point = new LatLonPoint(place.optDouble("lat"), place.optDouble("lng"));
                int distance = -1;
                if (bound != null) {
                    distance = distance(bound.center, point);
                    if (distance > bound.radius) continue;
                }
                found.add(new PoiItem(name, place.optString("address"), place.optString("tel"), point, distance));
            }
        }
        if (bound != null) {
            Collections.sort(found, new Comparator<PoiItem>() {
                @Override
                public int compare(PoiItem a, PoiItem b) {
                    return Integer.compare(a.getDistance(), b.getDistance());
                }
            });
        }
        return found;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** great-circle distance in metres */
    private static int distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }
}

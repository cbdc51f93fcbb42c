/*
 * Gets the device location and runs place searches through AMap, turning results into the app's
 * own PoiItem and NearbyItem models. init stores a location fix in AppState, and searchRestaurants
 * reads it to centre the search on the user when the requested city is the current one. Each
 * search builds a PoiSearch query, bounds it to a circle when a centre is known, and turns the
 * listener result into either a non-empty list or an error code. A place name in a restaurant
 * search chains two searches: first for the place, then for restaurants around its first hit.
 */
package com.pelledor.baiyimei.audio;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.model.NearbyItem;
import com.pelledor.baiyimei.model.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Location and place search through AMap. Results and errors go to the callbacks on the main
 * thread. Error codes: -3 = nothing found there, -1 = no current location, others = AMap's
 * search code.
 */
public class MapService {

    /** AMap's success code */
    private static final int SEARCH_OK = 1000;
    /** search radius around a place or the current location, in metres */
    private static final int RADIUS = 3000;
    /**
     * Category passed as the type of every restaurant query, so only results of that kind come
     * back.
     */
    private static final String RESTAURANT_TYPE = "餐厅";

    public interface RestaurantCallback {
        void onResult(List<PoiItem> resultList);

        void onError(int errorCode);
    }

    public interface NearbyCallback {
        void onResult(List<NearbyItem> resultList);

        void onError(int errorCode);
    }

    /**
     * locates the device once and keeps the fix in AppState.location ("longitude,latitude") and
     * AppState.currentCity.
     */
    public static void init() {
        // AppState.location stays null until the first fix arrives, so restaurant searches started
        // earlier fall back to searching the whole city.
        requestLocation(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // Stored longitude first, which is the order toPoint expects, e.g. "116.4,39.9".
                AppState.location = location.getLongitude() + "," + location.getLatitude();
                AppState.currentCity = location.getCity();
            }
        });
    }

    public static void requestLocation(AMapLocationListener listener) {
        // A new client is created on every call, and the result reaches the app only through the
        // given listener.
        AMapLocationClient client = new AMapLocationClient(AppState.applicationContext);
        client.setLocationListener(listener);
        client.startLocation();
    }

    /**
     * restaurants matching keyword (any if empty) near poi in city; without poi near the current
     * location when city is the current city, else anywhere in city. city defaults to the
     * current city.
     */
    public static void searchRestaurants(final String keyword, String poi, String city,
                                         final RestaurantCallback callback) {
        // An empty city becomes the current city, which is still null until init has received a
        // fix.
        final String searchCity = isEmpty(city) ? AppState.currentCity : city;
        if (!isEmpty(poi)) {
            // 先找到这个地点，再查它附近的餐馆
            search(new PoiSearch.Query(poi, "", searchCity), null, new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int rCode) {
                    if (rCode != SEARCH_OK) {
                        callback.onError(rCode);
                    } else if (result.getPois().isEmpty()) {
                        // The place search succeeded but matched nothing; this is reported as -3,
                        // the same code as an empty restaurant result.
                        callback.onError(-3);
                    } else {
                        // Only the top-ranked place becomes the centre, and the restaurant search
                        // stays in the same city.
                        searchRestaurantsNear(keyword, searchCity,
                                result.getPois().get(0).getLatLonPoint(), callback);
                    }
                }
            });
        } else if (AppState.location != null
                && searchCity.replace("市", "").equals(AppState.currentCity.replace("市", ""))) {
            searchRestaurantsNear(keyword, searchCity, toPoint(AppState.location), callback);
        } else {
            // With no centre, search sets no bound, so results come from anywhere in the city.
            searchRestaurantsNear(keyword, searchCity, null, callback);
        }
    }

    private static void searchRestaurantsNear(String keyword, String city, LatLonPoint center,
                                              final RestaurantCallback callback) {
        search(new PoiSearch.Query(keyword, RESTAURANT_TYPE, city), center, new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int rCode) {
                if (rCode != SEARCH_OK) {
                    callback.onError(rCode);
                    return;
                }
                List<PoiItem> list = new ArrayList<>();
                for (com.amap.api.services.core.PoiItem item : result.getPois()) {
                    list.add(new PoiItem(item.getTitle(), item.getSnippet(), item.getTel(), item.getDistance()));
                }
                if (list.isEmpty()) {
                    callback.onError(-3);
                } else {
                    callback.onResult(list);
                }
            }
        });
    }

    /**
     * places of the kind poi (e.g. 银行, 加油站) near location ("longitude,latitude"), nearest first.
     */
    public static void searchNearby(String poi, String location, final NearbyCallback callback) {
        if (isEmpty(location)) {
            callback.onError(-1);
            return;
        }
        // With an empty city, the circle around location alone decides the area, so this works
        // outside the current city.
        search(new PoiSearch.Query(poi, "", ""), toPoint(location), new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int rCode) {
                if (rCode != SEARCH_OK) {
                    callback.onError(rCode);
                    return;
                }
                List<NearbyItem> list = new ArrayList<>();
                for (com.amap.api.services.core.PoiItem item : result.getPois()) {
                    list.add(new NearbyItem(item.getTitle(), item.getSnippet(), item.getDistance()));
                }
                if (list.isEmpty()) {
                    callback.onError(-3);
                } else {
                    callback.onResult(list);
                }
            }
        });
    }

    /**
     * searchPOIAsyn returns at once; the listener is called later with AMap's result code.
     */
    private static void search(PoiSearch.Query query, LatLonPoint center, PoiSearch.OnPoiSearchListener listener) {
        PoiSearch search = new PoiSearch(AppState.applicationContext, query);
        if (center != null) {
            search.setBound(new PoiSearch.SearchBound(center, RADIUS));
        }
        search.setOnPoiSearchListener(listener);
        search.searchPOIAsyn();
    }

    /** "longitude,latitude" → point */
    private static LatLonPoint toPoint(String location) {
        String[] parts = location.split(",");
        // LatLonPoint takes latitude first, so the parts are swapped: "116.4,39.9" becomes
        // latitude 39.9, longitude 116.4. location must hold two comma-separated numbers, or
        // parsing throws.
        return new LatLonPoint(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim()));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

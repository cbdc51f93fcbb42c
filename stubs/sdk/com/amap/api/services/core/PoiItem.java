package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK's place: name (title), address (snippet), phone, position and
 * distance in metres from the search centre (-1 when the search had no centre).
 */
public class PoiItem {
    private final String title;
    private final String snippet;
    private final String tel;
    private final LatLonPoint latLonPoint;
    private final int distance;

    public PoiItem(String title, String snippet, String tel, LatLonPoint latLonPoint, int distance) {
        this.title = title;
        this.snippet = snippet;
        this.tel = tel;
        this.latLonPoint = latLonPoint;
        this.distance = distance;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTel() {
        return tel;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public int getDistance() {
        return distance;
    }
}

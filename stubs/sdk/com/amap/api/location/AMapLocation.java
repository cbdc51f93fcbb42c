package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK's location fix: coordinates, city and street address.
 */
public class AMapLocation {
    private final String address;
    private final String city;
    private final double latitude;
    private final double longitude;

    AMapLocation(String address, String city, double latitude, double longitude) {
        this.address = address;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

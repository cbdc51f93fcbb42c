package com.pelledor.baiyimei.model;

/**
 * 附近查询结果中的一个地点
 */
public class NearbyItem {
    private String name;
    private String address;
    private int distance;

    public NearbyItem(String name, String address, int distance) {
        this.name = name;
        this.address = address;
        this.distance = distance;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getDistance() {
        return distance;
    }
}

package com.pelledor.baiyimei.model;

/**
 * 餐馆查询结果中的一个地点
 */
public class PoiItem {
    private String name;
    private String address;
    private String tel;
    private int distance;

    public PoiItem(String name, String address, String tel, int distance) {
        this.name = name;
        this.address = address;
        this.tel = tel;
        this.distance = distance;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getTel() {
        return tel;
    }

    public int getDistance() {
        return distance;
    }
}

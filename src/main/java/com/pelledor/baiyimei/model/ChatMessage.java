package com.pelledor.baiyimei.model;

import org.json.JSONObject;

import java.util.List;

/**
 * 聊天列表中的一条消息。type 决定显示方式，data 是卡片消息的服务器数据。
 */
public class ChatMessage {
    public static final int TYPE_USER = -1;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_WEATHER = 11;
    public static final int TYPE_MUSIC = 12;
    public static final int TYPE_NEWS = 13;
    public static final int TYPE_FINANCE = 14;
    public static final int TYPE_WEB = 16;
    public static final int TYPE_CANDIDATES = 18;
    public static final int TYPE_FM = 19;
    public static final int TYPE_ACTION = 20;
    public static final int TYPE_CALLING = 21;
    public static final int TYPE_CHILD_SONGS = 23;
    public static final int TYPE_RESTAURANT = 30;
    public static final int TYPE_NEARBY = 31;

    private int type;
    private String text;
    private JSONObject data;
    private List<PoiItem> pois;
    private List<NearbyItem> nearbyItems;
    private String poi;
    private String action;

    public ChatMessage(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public ChatMessage(int type, String text, JSONObject data) {
        this.type = type;
        this.text = text;
        this.data = data;
    }

    // 餐馆查询结果
    public ChatMessage(List<PoiItem> pois) {
        this.type = TYPE_RESTAURANT;
        this.text = "";
        this.pois = pois;
    }

    // 附近查询结果，poi 是查询的地点类别
    public ChatMessage(List<NearbyItem> items, String poi) {
        this.type = TYPE_NEARBY;
        this.text = "";
        this.nearbyItems = items;
        this.poi = poi;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public JSONObject getData() {
        return data;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    public List<NearbyItem> getNearbyItems() {
        return nearbyItems;
    }

    public String getPoi() {
        return poi;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

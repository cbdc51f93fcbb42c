package com.pelledor.baiyimei.model;

import org.json.JSONObject;

/**
 * 电话/短信的一个候选联系人，取自服务器返回的 candidates 中的一项
 * （name、num、id；短信另有 content、type、index）。
 */
public class ContactCandidate {
    private String name;
    private String number;
    private String id;
    private String content;
    private String type;
    private int index;

    public ContactCandidate(JSONObject object) {
        this.name = object.optString("name", "");
        this.number = object.optString("num", "");
        this.id = object.optString("id", "");
        this.content = object.optString("content", "");
        this.type = object.optString("type", "");
        this.index = object.optInt("index", -1);
    }
}

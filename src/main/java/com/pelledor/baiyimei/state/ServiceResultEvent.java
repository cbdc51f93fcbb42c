/*
 * Records an action and value pair together with a numeric request source; the getters return all
 * three unchanged.
 */
package com.pelledor.baiyimei.state;

/**
 * 一次服务结果（用户行为统计的一条）：action 是操作，value 是服务，
 * source 是请求来源（0 语音，2 文字，3 界面）。
 */
public class ServiceResultEvent {
    private String action;
    private String value;
    private int source;

    /**
     * Leaves source at its int default of 0, which the class description lists as voice, so events
     * built here count as voice requests.
     */
    public ServiceResultEvent(String action, String value) {
        this.action = action;
        this.value = value;
    }

    public ServiceResultEvent(String action, String value, int source) {
        this.action = action;
        this.value = value;
        this.source = source;
    }

    public String getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    public int getSource() {
        return source;
    }
}

/*
 * Immutable carrier for a start place, a destination and the city of each. All four are set once
 * in the constructor and read back through getters; none is checked, so any of them may be null.
 */
package com.pelledor.baiyimei.state;

/**
 * 导航中又收到新的导航请求：MapNavigationActivity 按新的起点和终点重新规划路线。
 */
public class NavigationEvent {
    private String from;
    private String fromCity;
    private String to;
    private String toCity;

    public NavigationEvent(String from, String fromCity, String to, String toCity) {
        this.from = from;
        this.fromCity = fromCity;
        this.to = to;
        this.toCity = toCity;
    }

    public String getFrom() {
        return from;
    }

    public String getFromCity() {
        return fromCity;
    }

    public String getTo() {
        return to;
    }

    public String getToCity() {
        return toCity;
    }
}

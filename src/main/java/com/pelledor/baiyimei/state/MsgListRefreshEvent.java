/*
 * Keeps a found flag and a count in static fields behind a single lazily created instance.
 * configure replaces both and returns that instance, so the getters always report the pair from
 * the most recent call, whoever made it.
 */
package com.pelledor.baiyimei.state;

public class MsgListRefreshEvent {
    private static MsgListRefreshEvent instance = null;
    private static boolean found;
    private static int count;

    private MsgListRefreshEvent() {}

    /**
     * Both values are static and replaced on every call, so every caller reads the latest pair.
     */
    public static MsgListRefreshEvent configure(boolean found, int count) {
        MsgListRefreshEvent.found = found;
        MsgListRefreshEvent.count = count;
        if (instance == null) {
            instance = new MsgListRefreshEvent();
        }
        return instance;
    }

    public boolean isFound() {
        return found;
    }

    public int getCount() {
        return count;
    }
}

/*
 * Exposes one shared enabled flag through a single lazily created instance. configure writes the
 * static field and getEnabled reads it back, so every holder sees the last written value, whether
 * it came from configure or a direct assignment.
 */
package com.pelledor.baiyimei.state;

public class ScrollChangeEvent {
    private static ScrollChangeEvent instance = null;
    public static boolean enabled = false;
    private ScrollChangeEvent() {}
    /**
     * Overwrites the public static flag on every call. Code can also assign enabled directly
     * without calling this.
     */
    public static ScrollChangeEvent configure(boolean enabled) {
        ScrollChangeEvent.enabled = enabled;
        if (instance == null) {
            instance = new ScrollChangeEvent();
        }
        return instance;
    }
    public boolean getEnabled() {
        return enabled;
    }
}
